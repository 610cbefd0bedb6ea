package com.dorrorex.transport;

import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.util.IoUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Periodic heartbeat task for one client: it sends 107 and drops the client after repeated missed
 * replies.
 */
final class ConnectionManager$1 implements Runnable {
    final ConnectionManager connectionManager;
    final String clientKey;
    final ScheduledExecutorService heartbeatExecutor;
    final InputStream input;
    final OutputStream output;
    final Socket socket;

    ConnectionManager$1(ConnectionManager manager, String clientKey, ScheduledExecutorService heartbeatExecutor, InputStream input, OutputStream output, Socket socket) {
        this.connectionManager = manager;
        this.clientKey = clientKey;
        this.heartbeatExecutor = heartbeatExecutor;
        this.input = input;
        this.output = output;
        this.socket = socket;
    }

    @Override
    public final void run() {
        String clientKey = this.clientKey;
        try {
                // Once the client leaves the map or the socket is cleared, the task stops itself
                // and closes the streams.
                if (((PeerInfo)connectionManager.clients.get(clientKey)) != null && TransferManager.currentSocket != null) {
                    long time = connectionManager.lastHeartbeat;
                    // A reply older than 5 seconds counts as one miss.
                    long expired = System.currentTimeMillis() -5000L;
                    // No reply yet (0) never counts as a miss, so the first heartbeats go out
                    // without penalty.
                    if (time != 0L) {
                        if (time < expired) {
                            // The client is dropped once three misses have already been counted,
                            // that is, on the fourth stale check.
                            if (connectionManager.heartbeatTimeoutCount.get() >= 3) {
                                ShareEventDispatcher.getInstance().notifyConnectionChanged(SwofManager.getInstance().transferStarted);
                                ConnectionHandler.getInstance().removeClient(clientKey);
                                connectionManager.lastHeartbeat = 0L;
                                connectionManager.heartbeatTimeoutCount.set(0);
                                // shutdownNow ends this repeating task, so no further ticks use
                                // the closed streams.
                                heartbeatExecutor.shutdownNow();
                                IoUtils.closeQuietly(input);
                                IoUtils.closeQuietly(output);
                                IoUtils.closeQuietly(socket);
                                return;
                            }
                            new StringBuilder("heart time out count : ").append(connectionManager.heartbeatTimeoutCount.get());
                            connectionManager.heartbeatTimeoutCount.incrementAndGet();
                        }
                    }
                    Message2 msg = new Message2();
                    msg.setAction(107);
                    Message2.writeMessage(output, msg);
                    return;
                }
                connectionManager.lastHeartbeat = 0L;
                connectionManager.heartbeatTimeoutCount.set(0);
                heartbeatExecutor.shutdownNow();
                IoUtils.closeQuietly(input);
                IoUtils.closeQuietly(output);
                IoUtils.closeQuietly(socket);
                return;
        }
        catch (Exception e) {
            // A write or close failure means the peer is gone, so the task stops, the streams are
            // closed and the client is dropped.
            connectionManager.lastHeartbeat = 0L;
            connectionManager.heartbeatTimeoutCount.set(0);
            heartbeatExecutor.shutdownNow();
            IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(output);
            IoUtils.closeQuietly(socket);
            if (clientKey != null) {
                ShareEventDispatcher.getInstance().notifyConnectionChanged(SwofManager.getInstance().transferStarted);
                ConnectionHandler.getInstance().removeClient(clientKey);
            }
            return;
        }
    }

}
