/*
 * Listens for peer connections as the receiving side and dispatches each one by the action in its
 * first message. onHandleIntent binds a server socket, trying up to 20 ports from 7878, then
 * accepts in a loop; each accepted socket's first message is read before routing, so file requests
 * go to a one-thread executor and run one at a time, while hello, disconnect and session requests
 * run on a cached pool. SocketHandler.run does the work for one connection and closes its socket
 * at the end, tearing down heartbeat and client state for hello connections. The service also
 * registers with ChannelManager and forwards every sent or received packet to TransferMessages.
 */
package com.dorrorex.transport;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.model.FileInfo;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.TransportTask;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.IoUtils;
import com.dorrorex.util.MediaScanTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Receive file, work as a server
 */
public class ReceiveService extends IntentService implements MessageListener {
    /**
     * A single thread means a second file request waits in the queue until the current transfer
     * returns.
     */
    private static final ExecutorService transferExecutor =
            Executors.newFixedThreadPool(1);// file receive executor, only one transfor task at the same time
    private static final ExecutorService cachedExecutor =
            Executors.newCachedThreadPool();// non-file receive executor, parse request
    /**
     * Holds sockets of peers that completed a hello while a transfer was started, keyed by the
     * fromip value they sent.
     */
    public static ConcurrentHashMap<String, Socket> clientSockets =
            new ConcurrentHashMap<String, Socket>();// inbound client connecitons
    private boolean stopped = false; // is stopped
    /**
     * Stays -1 until a bind succeeds, then holds the port actually bound, which may differ from
     * 7878.
     */
    public static int listenPort = -1;// listen port number
    private ServerSocket serverSocket = null; // server sockets
    private boolean serverBound = false;// is listen port successfully

    /**
     * construction
     */
    public ReceiveService() {
        // Every constructed instance adds itself, so ChannelManager relays packets from all
        // channels to it.
        super("ReceiveService");
        // register as message listener
        ChannelManager.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the server socket makes a blocked accept throw, and the loop then sees stopped
        // or a closed socket and exits.
        stopped = true;
        closeServerSocket();
    }

    /**
     * 关闭serverSocket
     *
     */
    private void closeServerSocket() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
                // Nulling the field lets a later intent bind a fresh socket.
                serverSocket = null;
            }
        } catch (IOException e) {
            e.getMessage();
        }
    }
    /**
     * whether target resolves to a location below the given directory
     */
    private static boolean isInsideDirectory(File dir, File target) throws IOException {
        // Canonical paths resolve ".." and links; the trailing separator keeps /data/recv from
        // matching /data/recv2. For example /data/recv/../x resolves to /data/x and is rejected.
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return target.getCanonicalPath().startsWith(dirPath);
    }

    /*
     * max attempts to bind the listen port
     */
    private static final int SOCKET_RETRY_TIMES = 20;

    /**
     * IntentService onHandleIntent callback, to be executed synchronously in
     * independent threads
     *
     * @param intent
     *            intent request
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // bind listen port
        int port = 7878;
        // A socket kept from an earlier intent is reused, and serverBound keeps its earlier value.
        if (serverSocket == null) {
        	int retryCount = 1;// retry count
            while (retryCount <= SOCKET_RETRY_TIMES) {
                try {
                    serverSocket = new ServerSocket(port);
                    // The 15 s accept timeout wakes the loop regularly so it can notice stopped.
                    serverSocket.setSoTimeout(15000);
                    new StringBuilder("===Ap===create receiver service success port:").append(port)
                            .append(" retryCount:").append(retryCount);
                    listenPort = port;
                    serverBound = true;
                    break;
                } catch (Exception e) {
                    // exception happens, this port is in using
                    this.serverBound = false;
                    // Failures 1 to 3 step by 10 and later ones by 1, so the ports tried are 7878,
                    // 7888, 7898 and then 7908 through 7924.
                    if (retryCount <= 3) {
                        // try 3 times with transmission step 10
                        port += 10;
                    } else {
                        // otherwise port plus 1
                        port += 1;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception e2) {
                    }
                    retryCount++;
                }
            }
        }
        if (serverBound) {
            // loop for client connections
            Socket clientSocket = null;
            while (!this.stopped && serverSocket != null && !serverSocket.isClosed()) {
                try {
                    clientSocket = serverSocket.accept();

                    // The constructor reads the first message on this accepting thread, so a slow
                    // peer can hold up further accepts for up to 15 s.
                    SocketHandler handler = new SocketHandler(clientSocket);
                    // 102 is ACTION_REQUEST_FILE; a handler whose read failed reports -1 and goes
                    // to the cached pool, where run fails on the null message and closes the
                    // socket.
                    if (handler.getAction() == 102) {
                        this.transferExecutor.execute(handler);
                        continue;
                    } else {
                        this.cachedExecutor.execute(handler);
                    }
                } catch (SocketTimeoutException e) {
                    continue;
                } catch (Exception e) {
                    IoUtils.closeQuietly(clientSocket);
                    new StringBuilder("receive service 2 error happened:").append(e.getMessage()).append(", ")
                            .append(e.toString());
                }
            }
        } else {
        	closeServerSocket();
            new StringBuilder("===Ap===port ").append(port).append(" has used");
        }
    }

    private final class SocketHandler implements Runnable {
        Socket socket;

        private String remoteIp;


        InputStream input = null;

        OutputStream output = null;
        Message2 message;
        ScheduledExecutorService heartbeatExecutor;

        public SocketHandler(Socket clientSocket) {
            socket = clientSocket;

            try {
                output = socket.getOutputStream();
                input = socket.getInputStream();
                socket.setSoTimeout(15000);
                // Only the first message is read under the 15 s limit; the timeout is then cleared
                // so later reads by the handlers can block indefinitely.
                message = Message2.readMessage(input);
                socket.setSoTimeout(0);
                remoteIp = socket.getInetAddress().getHostAddress();
            } catch (Exception e) {
                IoUtils.closeQuietly(input);
                IoUtils.closeQuietly(output);
                IoUtils.closeQuietly(socket);
            }
        }

        /**
         * get request action
         *
         * @return action
         */
        private int getAction() {
            try {
                if (message != null) {
                    return message.getAction();
                }
            } catch (Exception e) {
            }
            // -1 covers both a missing message and one without an action key.
            return -1;
        }

        @Override
        public final void run() {
        	int action = 0;
        	String clientIp = null;
            try {
                action = message.getAction();
                // The client id comes from the fromip field of the message, not from the socket
                // address used for remoteIp.
                clientIp = message.json.optString(Message2.KEY_FROM_IP);
                new StringBuilder("receive ").append(message.json.toString());// we got request for tcp
                switch (action) {
                    case Message2.Action.ACTION_HELLO:

                        // handle hello msg, response reply hello msg, and start heartbeat task
                        if (ConnectionHandler.getInstance().handleHello(output, message)) {
                            // Without a started transfer, a successful hello gets no socket
                            // registration, heartbeat or connection handling, and the socket is
                            // closed in finally.
                            if (SwofManager.getInstance().transferStarted) {
                                ReceiveService.clientSockets.put(clientIp, socket);// save socket to manager
                                // send heartbeat every 5 seconds
                                heartbeatExecutor = Executors.newScheduledThreadPool(1);
                                ConnectionHandler connectionHandler = ConnectionHandler.getInstance();
                                // The first heartbeat runs at once, then every 5000 ms; the task
                                // receives its own executor and the streams.
                                heartbeatExecutor.scheduleAtFixedRate(new HeartbeatTask(connectionHandler,
                                        message, heartbeatExecutor, input, output, socket), 0L, 5000L,
                                        TimeUnit.MILLISECONDS);
                                // handle connection, prepare for transfor, notify ui thread
                                ConnectionHandler.getInstance().handleConnection(socket, output, input, message);
                            }
                        }
                        break;
                    case Message2.Action.ACTION_REQUEST_FILE: {

                        // handle receive file request
                        FileInfo fileInfo = ConnectionHandler.getInstance().handleFileRequest(output, message);
                        if (fileInfo != null) {
                            // Reached only after handleFileRequest accepted the request and
                            // writeFileData returned true.
                            if (ConnectionHandler.getInstance().writeFileData(input, fileInfo)) {
                                ConnectionHandler.getInstance();
                                // A full byte count means the transfer is reported complete with
                                // no response message written here.
                                if (fileInfo.bytesSent == fileInfo.fileSize) {
                                    ShareEventDispatcher.getInstance().notifyStatusChanged(false, fileInfo.id,
                                            fileInfo.fileName, true);
                                } else {
                                    TransportTask task = LinkedTaskManager.getInstance().getReceiveTask(fileInfo.id);
                                    // Compares the task state with 5 to choose between success and
                                    // REQUEST_FILE_NOT_EXIST when the temp file is short.
                                    boolean hasStatus = task != null && task.state == 5;
                                    try {
                                        int code;
                                        // The temp file's length on disk decides completeness;
                                        // only a full-size file is moved to its save location.
                                        if (new File(fileInfo.tempPath).length() == fileInfo.fileSize) {
                                            // move the completed file to its save location
                                            String saveDir = SwofManager.getInstance().getFilePathFor(fileInfo.fileName)
                                                    + File.separator;
                                            String target = saveDir + fileInfo.fileName;
                                            // The containment check runs before the rename, so a
                                            // fileName such as ../x that escapes saveDir yields
                                            // REQUEST_FILE_RENAME_FAILED without moving anything.
                                            if (!isInsideDirectory(new File(saveDir), new File(target))
                                                    || !CommonUtils.renameFile(fileInfo.tempPath, target)) {
                                                code = Message2.ResponseCode.REQUEST_FILE_RENAME_FAILED;
                                            } else {
                                                code = Message2.ResponseCode.ACTION_SUCCESS;
                                            }
                                        } else if (!hasStatus) {
                                            // Short temp file and no task in state 5: the peer is
                                            // told 201.
                                            code = Message2.ResponseCode.REQUEST_FILE_NOT_EXIST;
                                        } else {
                                            code = Message2.ResponseCode.ACTION_SUCCESS;
                                        }
                                        Message2 response = new Message2();
                                        response.setResponseCode(code);
                                        // Success notifies the status listener and queues a media
                                        // scan of filePath; any other code reports an error detail
                                        // carrying that code.
                                        if (code == Message2.ResponseCode.ACTION_SUCCESS) {
                                            ShareEventDispatcher.getInstance().notifyStatusChanged(false, fileInfo.id,
                                                    fileInfo.fileName, false);
                                            File file = new File(fileInfo.filePath);
                                            ThreadUtils.runInBackground(new MediaScanTask(file));
                                        } else {
                                            ShareEventDispatcher.getInstance().notifyErrorDetail(false, fileInfo.id,
                                                    fileInfo.fileName, code, null, false);
                                        }
                                        // The response goes back on the same connection after the
                                        // local notifications.
                                        Message2.writeMessage(output, response);
                                    } catch (Throwable e) {
                                        // Errors in this block are reported with code 200 only
                                        // when the task was not in state 5.
                                        if (!hasStatus) {
                                            ShareEventDispatcher.getInstance().notifyErrorDetail(false, fileInfo.id,
                                                    fileInfo.fileName, 200, e.getMessage(), false);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case Message2.Action.ACTION_DISCONNECT: {
                        ConnectionHandler connectionHandler = ConnectionHandler.getInstance();
                        String hostName = null;
                        try {
                            // With no transfer started the peer simply gets ACTION_SUCCESS and
                            // hostName stays null, so no disconnect follows.
                            if (SwofManager.getInstance().transferStarted) {
                                InetAddress inetAddress = socket.getInetAddress();
                                if (inetAddress != null) {
                                    // getHostName may do a reverse lookup, and the result must
                                    // match the clientMap key for the removal to succeed.
                                    hostName = inetAddress.getHostName();
                                } else {
                                    hostName = null;
                                }
                                PeerInfo removed = connectionHandler.clientMap.remove(hostName);
                                Message2 response = new Message2();
                                response.putClients(Message2.KEY_ALL_CLIENTS, connectionHandler.clientMap);
                                // The reply lists the remaining clients and says whether this peer
                                // was found.
                                response.setResponseCode(removed == null
                                        ? Message2.ResponseCode.ACTION_DISCONNECT_FAILED
                                        : Message2.ResponseCode.ACTION_SUCCESS);
                                new StringBuilder("Server disconnect device ip:").append(hostName)
                                        .append(" success:")
                                        .append(String.valueOf(removed != null));
                                Message2.writeMessage(output, response);
                            } else {
                                Message2 response = new Message2();
                                response.setResponseCode(Message2.ResponseCode.ACTION_SUCCESS);
                                Message2.writeMessage(output, response);
                            }
                        } catch (Throwable e) {
                        }
                        // Runs even when writing the reply failed, since the catch above only
                        // swallows the error.
                        if (!TextUtils.isEmpty(hostName)) {
                            connectionHandler.disconnect(hostName, true);
                        }
                        break;
                    }
                    case Message2.Action.ACTION_START_SESSION:
                        // The streams are closed in finally as soon as startSession returns, so
                        // the session must be complete by then.
                        ConnectionHandler.getInstance().startSession(socket, input, output, remoteIp);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                new StringBuilder("receive service error happened 3:").append(e.getMessage())
                        .append(", excp ").append(e.toString());
            } finally {
                IoUtils.closeQuietly(input);
                IoUtils.closeQuietly(output);
                IoUtils.closeQuietly(socket);

                // Every hello connection, successful or not, clears the heartbeat and client state
                // when clientIp is present and removes the channel for the socket address when run
                // ends.
                if (Message2.Action.ACTION_HELLO == action) {
                    // stop heartbeat, remove client
                    if (clientIp != null) {
                        ConnectionHandler.getInstance().clearHeartbeat(clientIp);
                        ConnectionHandler.getInstance().disconnect(clientIp, false);
                        ConnectionHandler.getInstance().removeClient(clientIp);
                    }
                    // Stops the periodic heartbeat started for this connection.
                    if (heartbeatExecutor != null) {
                        heartbeatExecutor.shutdownNow();
                    }
                    ChannelManager.getInstance().removeChannel(remoteIp);
                }
            }
        }

    }

    @Override
    public final void onSendMessage(Packet message) {
        // true marks a packet being sent and false one received, matching the two ChannelManager
        // callbacks.
        TransferMessages.handleMessage(message, true);
    }

    @Override
    public final void onReceiveMessage(Packet message) {
        TransferMessages.handleMessage(message, false);
    }
}
