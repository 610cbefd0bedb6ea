/*
 * Runs one heartbeat round for the peer that sent request, using the heartbeat maps of the shared
 * ConnectionHandler. If the peer has left clientMap, or its replies stayed late over repeated
 * rounds, the scheduler is shut down and the streams and socket are closed. Otherwise a ping
 * (action 107) carrying the client list, and sometimes this user's avatar, is written. Replies are
 * recorded by ConnectionHandler.handleConnection.
 */
package com.dorrorex.transport;

import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.util.IoUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ScheduledExecutorService;

final class HeartbeatTask implements Runnable {
    final ConnectionHandler handler;
    final Message2 request;
    final ScheduledExecutorService scheduler;
    final InputStream input;
    final OutputStream output;
    final Socket socket;

    HeartbeatTask(final ConnectionHandler handler, final Message2 request, final ScheduledExecutorService scheduler, final InputStream input, final OutputStream output, final Socket socket) {
        this.handler = handler;
        this.request = request;
        this.scheduler = scheduler;
        this.input = input;
        this.output = output;
        this.socket = socket;
    }

    @Override
    public final void run() {
        String targetIp = null;

        try {
            targetIp = request.json.optString("fromip");

            PeerInfo peerInfo = handler.clientMap.get(targetIp);
            if (null == peerInfo) {
                scheduler.shutdownNow();

                IoUtils.closeQuietly(input);
                IoUtils.closeQuietly(output);
                IoUtils.closeQuietly(socket);

                return;
            } else {
                long remoteReplyTime;
                // No recorded reply yet gives 0, which disables the late check until the first
                // reply arrives.
                if (null == handler.heartbeatTimes.get(targetIp) ) {
                    remoteReplyTime = 0L;
                } else {
                    remoteReplyTime = handler.heartbeatTimes.get(targetIp).longValue();
                }

                int currentMisses;
                if (null == handler.heartbeatMisses.get(targetIp) ) {
                    currentMisses = 0;
                } else {
                    currentMisses = handler.heartbeatMisses.get(targetIp).intValue();
                }

                long currentTime = System.currentTimeMillis();
                // A round counts as late when the last reply is over 5000 ms old. Example: with a
                // reply at 0 s, rounds at 6, 7 and 8 s raise misses to 3, and the next late round
                // closes the connection, unless a reply first resets misses to 0.
                if (remoteReplyTime != 0L && 5000L < currentTime - remoteReplyTime) {
                    if (currentMisses >= 3) {
                        // Listeners get a connection change with the current transferStarted flag
                        // before the socket is torn down.
                        ShareEventDispatcher.getInstance().notifyConnectionChanged(SwofManager.getInstance().transferStarted);
                        scheduler.shutdownNow();

                        IoUtils.closeQuietly(input);
                        IoUtils.closeQuietly(output);
                        IoUtils.closeQuietly(socket);

                        return;
                    }

                    currentMisses += 1;
                    handler.heartbeatMisses.put(targetIp, currentMisses);
                }

                Message2 response = new Message2();
                response.setAction(107);
                response.putClients("allclients", handler.clientMap);

                // Avatar data is attached only for peers whose features lack the FeatureFlags
                // flag, and only when this user's cache key differs from the hash last known for
                // the peer.
                if (!FeatureFlags.isFlagSet(request.json.optLong("features"))) {
                    try {
                        if (SwofManager.getInstance().getUserInfo().hasAvatar()) {
                            String pictureName = SwofManager.getInstance().getUserInfo().userId;
                            String targetPictureName = SwofManager.getInstance().getUserInfo().avatarCacheKey;
                            if (targetPictureName != null && !targetPictureName.equals(request.json.optString("avatarHash"))) {
                                String pictureData = SwofManager.getInstance().getUserInfo().avatarBase64;
                                if (pictureData != null) {
                                    response.json.put("avatarData", pictureData);
                                    response.json.put("avatarHash", targetPictureName);
                                    response.json.put("utdid", pictureName);

                                    // Storing the sent hash in the request means later rounds see
                                    // a match and do not resend the avatar.
                                    request.json.put("avatarHash", targetPictureName);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                Message2.writeMessage(output, response);
            }
        } catch (Exception e) {
            // Any failure, including a failed write, drops this IP's heartbeat entries, so the
            // next round starts with no reply time and no misses.
            if (targetIp != null) {
                handler.heartbeatTimes.remove(targetIp);
                handler.heartbeatMisses.remove(targetIp);
            }
        }
    }
}
