/*
 * Runs the sending side of a socket link to a peer: a handshake, a per-file open request that
 * learns the resume offset, byte streaming, heartbeats and teardown. connect does the handshake
 * first; openFileRequest then asks the peer where a file should resume and builds the FileInfo
 * that writeFile streams from that offset. receiveLoop and ClientHeartbeatTask share lastHeartbeat
 * and heartbeatTimeoutCount: the loop refreshes them whenever an action 108 message arrives, and
 * the task sends action 107 each tick and drops the client after repeated stale checks. Results go
 * to ShareEventDispatcher rather than being thrown.
 */
package com.dorrorex.transport;

import android.content.Intent;
import android.os.Build;

import com.dorrorex.ShareConfig;
import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.database.SettingsPrefs;
import com.dorrorex.model.FileInfo;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.UserInfo;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.IoUtils;
import com.dorrorex.util.StringUtils;
import com.dorrorex.wifi.ApStateManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 连接管理类
 */
public final class ConnectionManager {
    /**
     * 所有客户端[客户端就是连接 热点的另一端设备]
     */
    ConcurrentHashMap<String, PeerInfo> clients = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the last action 108 message read by receiveLoop; volatile because
     * receiveLoop writes it on its own thread while ClientHeartbeatTask reads it on an executor
     * thread. A value of 0 means none seen since the last reset, and the heartbeat task never
     * counts that as stale.
     */
    volatile long lastHeartbeat = 0L;
    /**
     * Counts heartbeat checks that found lastHeartbeat more than 5000 ms old; each action 108
     * message and each reset sets it back to 0.
     */
    AtomicInteger heartbeatTimeoutCount = new AtomicInteger();

    /**
     * 初始化连接信息
     *
     * @param toIp 对端ip地址
     * @return 是否连接成功
     */
    final boolean connect(OutputStream output, InputStream input, Intent intent, String toIp, int middleLocalPort) {
        // 判断对接的文件传输流是否正常
        if (output == null || input == null) {
            // Missing streams fail the handshake before anything is written or dispatched.
            return false;
        }
        // 从intent中获取握手所需的信息
        String userName = intent.getStringExtra("user_name");
        String serverUserId = intent.getStringExtra("server_user_id");
        // With transferStarted set the local address is ShareConfig.hostIp, otherwise the current
        // Wi-Fi address; openFileRequest chooses fromip the same way.
        boolean isConnectService = SwofManager.getInstance().transferStarted;
        String fromIp;
        if (isConnectService) {
            fromIp = ShareConfig.hostIp;
        } else {
            fromIp = CommonUtils.getWifiIpAddress(AppContextHolder.context);
        }
        try {
            Message2 sendMsg = new Message2();
            // The handshake request uses action 101 and also advertises ReceiveService.listenPort
            // as serverPort.
            sendMsg.setAction(101);
            sendMsg.json.put("utdid", CommonUtils.getUniqueId());
            sendMsg.json.put("username", userName);
            sendMsg.json.put("fromip", fromIp);
            sendMsg.json.put("toip", toIp);
            sendMsg.json.put("brand", Build.BRAND);
            sendMsg.json.put("model", Build.MODEL);
            sendMsg.json.put("headColorIndex", SwofManager.getInstance().errorCount);
            sendMsg.json.put("SwofVersion", "1.0.5");
            sendMsg.json.put("minSwofVersion", "1.0.2");
            sendMsg.json.put("hostCode", CommonUtils.getHostCode());
            SwofManager.getInstance();
            sendMsg.json.put("serverPort", ReceiveService.listenPort);
            sendMsg.json.put("avatarIndex", SwofManager.getInstance().getUserInfo().avatarIndex);
            sendMsg.json.put("features", 2L);
            // The lookup key is "avatarHash" plus serverUserId, the same key pattern receiveLoop
            // writes after saving a received avatar, so a hash stored earlier is sent in later
            // handshakes.
            String avatarHash = SettingsPrefs.getString("avatarHash" + serverUserId);
            // 有头像hash时才附带
            if (!StringUtils.isBlank(avatarHash)) {
                sendMsg.json.put("avatarHash", avatarHash);
            }
            new StringBuilder("===Ap==Connect= userName:").append(userName).append(", LocalHostCode:")
                    .append(CommonUtils.getHostCode());
            // 通过控制流发一个初始化连接包
            Message2.writeMessage(output, sendMsg);
            // 阻塞等待对端返回
            Message2 result = Message2.readMessage(input);
            // 没有返回值，说明连接异常
            if (result == null) {
                // No reply reports event 111 and fails the handshake.
                ShareEventDispatcher.getInstance().notifyTransferEvent(isConnectService, 111, null);
                return false;
            }
            int responseCode = result.getResponseCode();
            // Only response code 1000001 counts as success; any other code is passed on unchanged
            // as the event code below.
            if (responseCode == 1000001) {
                String remoteUserName = result.json.optString("username");
                CommonUtils.cacheUserName(serverUserId, remoteUserName);
                String remoteHostCode = result.json.optString("hostCode");
                String remoteSwofVersion = result.json.optString("SwofVersion");
                Map<String, PeerInfo> remoteClients = Message2.parseClients(result.json.optJSONObject("allclients"));
                // The flag in the reply selects which address is reported: fromIp when set, toIp
                // otherwise.
                if (result.json.optBoolean("responsefromserver")) {
                    new StringBuilder("===Ap==connect to service username:").append(remoteUserName).append(" ip:")
                            .append(fromIp).append(", RemoteHostCode:").append(remoteHostCode)
                            .append(", RemoteSwofVersion:").append(remoteSwofVersion);
                    // 保存当前的客户端列表
                    this.clients.clear();
                    // Clearing first makes the map equal the peer's list instead of merging into
                    // it; the other branch leaves clients as it was.
                    this.clients.putAll(remoteClients);
                    ShareEventDispatcher.getInstance().notifyTransferStateChanged(isConnectService, fromIp, remoteClients);
                    new StringBuilder("broadcast to all devices ").append(fromIp).append(" is joined!");
                } else {
                    ShareEventDispatcher.getInstance().notifyTransferStateChanged(isConnectService, toIp, remoteClients);
                    new StringBuilder("===Ap==connect to client username:").append(remoteUserName).append(" ip:")
                            .append(toIp).append(", RemoteHostCode:").append(remoteHostCode)
                            .append(", RemoteSwofVersion:").append(remoteSwofVersion);
                }
                // The peer's hostCode replaces the local one, which later calls to
                // CommonUtils.getHostCode return.
                CommonUtils.setHostCode(remoteHostCode);
                long remoteFeatures = result.json.optLong("features");
                // The peer's avatarHash and features are handed on asynchronously, so connect
                // returns true without waiting on that exchange.
                TransferMessages.sendMessageAsync(result.json.optString("avatarHash"), remoteFeatures, toIp, middleLocalPort);
                return true;
            }
            ShareEventDispatcher.getInstance().notifyTransferEvent(isConnectService, responseCode, null);
        } catch (Throwable e) {
            // Any exception, from JSON building or the streams, becomes event 99 carrying its
            // message, and connect returns false.
            ShareEventDispatcher.getInstance().notifyTransferEvent(isConnectService, 99, e.getMessage());
        }
        return false;
    }

    /**
     * 控制流打开通道，准备文件传输，获取数据流是否续传，是否要发送数据等信息
     */
    static FileInfo openFileRequest(
            TransferManager.ConnectTask connectTask, OutputStream output, InputStream input, Intent intent) {
        // 获取入参
        String fileName = intent.getStringExtra("file_name");
        String filePath = intent.getStringExtra("file_path");
        // Missing extras fall back to task_id 0, fileType -1, file_size -1, resume_state 0 and
        // ratio 0.0.
        int taskId = intent.getIntExtra("task_id", 0);
        String packageId = intent.getStringExtra("packageId");
        int fileType = intent.getIntExtra("fileType", -1);
        long fileSize = intent.getLongExtra("file_size", -1);
        int resumeState = intent.getIntExtra("resume_state", 0);
        String fileSuffix = intent.getStringExtra("file_suffix");
        double widthHeightRatio = intent.getDoubleExtra("w_h_ration", 0.0);
        ArrayList fileInfoList = (ArrayList) intent.getSerializableExtra("file_infos");
        // TODO 为什么FileInfo里面是remoteUtdid
        PeerInfo remotePeer = SwofManager.getInstance().remoteDevice;
        // Without a remote device the FileInfo gets an empty utdid instead of failing.
        String remoteUtdId = remotePeer != null ? remotePeer.utdid : "";
        FileInfo fileInfo = new FileInfo(fileName, filePath, packageId, fileType, remoteUtdId, taskId);
        fileInfo.widthHeightRatio = widthHeightRatio;
        fileInfo.resumeState = resumeState;
        // Outcome code for the finally block: it stays 200 when an exception is thrown, becomes
        // 210, 209 or the peer's response code on failure, and only success sets
        // Integer.MIN_VALUE, which suppresses the error notification.
        int middleErrorCode = 200;
        String errorMessage = null;
        boolean finished = false;
        try {
            // 控制流发送打开文件请求给服务端, 询问是否要续传
            Message2 sendMsg = new Message2();
            new StringBuilder("notify server to open file fileName:").append(fileName)
                    .append(" filePath:").append(filePath).append(" fileSize:").append(fileSize);
            String fromIp = SwofManager.getInstance().transferStarted ? ShareConfig.hostIp : CommonUtils.getWifiIpAddress(AppContextHolder.context);
            sendMsg.json.put("action", 102);
            sendMsg.json.put("fromip", fromIp);
            sendMsg.json.put("filename", fileName);
            sendMsg.json.put("filesize", fileSize);
            sendMsg.json.put("filesuffix", fileSuffix);
            sendMsg.json.put("packageId", packageId);
            sendMsg.json.put("fileType", fileType);
            sendMsg.json.put("taskId", taskId);
            sendMsg.json.put("resumeState", resumeState);
            // The ratio is sent only when positive, so the default 0.0 leaves the key out.
            if (widthHeightRatio > 0.0) {
                sendMsg.json.put("w2HRatio", widthHeightRatio);
            }
            // 添加发送的文件List
            TransferMessages.putFileInfos(fileInfoList, sendMsg.json);
            // 写数据到控制流，发送打开文件请求
            Message2.writeMessage(output, sendMsg);
            // 阻塞监听返回值
            Message2 result = Message2.readMessage(input);
            if (result == null) {
                // No reply to the open request is recorded as 210.
                middleErrorCode = 210;
                return null;
            }
            int responseCode = result.getResponseCode();
            if (responseCode == 1000001) {
                // 获取文件偏移量
                fileInfo.offset = result.json.optLong("offset");
                // 判断是否传送完毕
                finished = fileInfo.offset == fileSize;
                // 文件偏移量大于文件size视为异常
                if (fileInfo.offset > fileSize) {
                    // Example: an offset of 2048 for a 1024-byte file is error 209 and returns
                    // null, while an offset of 1024 sets finished and returns the FileInfo, which
                    // writeFile then completes without sending bytes.
                    middleErrorCode = 209;
                    return null;
                }
                // 完成文件信息的初始化
                fileInfo.fileSize = fileSize;
                fileInfo.fileSuffix = fileSuffix;
                // Marks success so the finally block reports the file but no error.
                middleErrorCode = Integer.MIN_VALUE;
                return fileInfo;
            }
            middleErrorCode = responseCode;
            return null;
        } catch (Throwable e) {
            errorMessage = e.getMessage();
            return null;
        } finally {
            // 通知文件打开结果
            if (connectTask.state == 0) {
                // Runs on every return path, but only notifies while connectTask.state is 0; on
                // failure paths offset and fileSize of fileInfo may still be unset.
                ShareEventDispatcher.getInstance().notifyFileReceived(true, fileName, fileInfo, finished);
                if (middleErrorCode != Integer.MIN_VALUE) {
                    ShareEventDispatcher.getInstance().notifyErrorDetail(
                            true, fileInfo.id, fileName, middleErrorCode, errorMessage, finished);
                }
            }
        }
    }

    /**
     * 写入文件任务
     *
     * @param connectTask connectTask
     * @param output      dataOutputStream for data
     * @param fileInfo    fileInfo
     * @return success or failed
     */
    static boolean writeFile(TransferManager.ConnectTask connectTask, OutputStream output, FileInfo fileInfo) {
        RandomAccessFile raf = null;
        new StringBuilder("handleWriteFile fileSize:").append(fileInfo.fileSize);
        // A file whose peer already holds every byte is reported at 100.0f and finishes without
        // opening the file or touching the stream.
        if (fileInfo.offset == fileInfo.fileSize) {
            ShareEventDispatcher.getInstance().notifyProgressUpdate(true, fileInfo.id, fileInfo.fileName, 100.0f);
            return true;
        }
        File file = new File(fileInfo.filePath);
        // 大文件IO
        byte[] buf = new byte[524288];
        // 当前写入的data大小
        int len;
        long seek;
        // milTime throttles progress events, while begin measures the whole transfer time.
        long milTime = System.currentTimeMillis();
        long fileSize;
        long begin = System.currentTimeMillis();
        try {
            // 读取文件
            raf = new RandomAccessFile(file.getAbsoluteFile(), "r");
            seek = fileInfo.offset;
            // Reading starts at the offset the peer returned, so only the missing tail is sent.
            raf.seek(seek);
            // 写数据
            while (connectTask.state != 2
                    && (len = raf.read(buf)) != -1
                    && SwofManager.getInstance().remoteDevice != null) {
                // The cancel state is checked before each read, so state 2 stops before reading
                // another chunk; remoteDevice is checked after the read, so a chunk read when the
                // peer is gone is dropped unwritten.
                seek += len;
                output.write(buf, 0, len);
                // 每隔300毫秒更新一次进度信息
                if (System.currentTimeMillis() - milTime > 300 || seek == fileInfo.fileSize) {
                    // Progress is a fraction of the file: 262144 bytes sent of 1048576 gives 0.25,
                    // and the final chunk always reports because seek then equals fileSize.
                    float progress = seek * 1.0f / fileInfo.fileSize;
                    ShareEventDispatcher.getInstance().notifyProgressUpdate(
                            true, fileInfo.id, fileInfo.fileName, progress);
                    milTime = System.currentTimeMillis();
                }
            }
            // Cancellation with state 2 returns false without any error event.
            if (connectTask.state == 2) {
                return false;
            }
            if (SwofManager.getInstance().remoteDevice == null) {
                // Losing the remote device mid-transfer is reported as error 208.
                ShareEventDispatcher.getInstance().notifyErrorDetail(true, fileInfo.id,
                        fileInfo.fileName, 208, null, false);
                return false;
            }
            // Flushed only after every byte was written and neither stop condition hit.
            output.flush();
            // 调试
            fileSize = fileInfo.fileSize;
            float convertRatio = fileSize * 1.0f / 1024 / 1024;
            float proTime = (System.currentTimeMillis() - begin) * 1.0f / 1000;
            new StringBuilder("handleWriteFile complete time:").append(proTime).append("s  fileSize:")
                    .append(convertRatio).append("M speed:").append(convertRatio / proTime).append(" m/s");
            return true;
        } catch (Throwable e) {
            // Errors are reported only while state is 0: 208 when the manager is no longer
            // connected, 207 otherwise.
            if (connectTask.state == 0) {
                if (!SwofManager.getInstance().isConnected) {
                    ShareEventDispatcher.getInstance().notifyErrorDetail(true, fileInfo.id,
                            fileInfo.fileName, 208, e.getMessage(), false);
                } else {
                    ShareEventDispatcher.getInstance().notifyErrorDetail(true, fileInfo.id,
                            fileInfo.fileName, 207, e.getMessage(), false);
                }
            }
            return false;
        } finally {
            // The file is closed on every path; the output stream is left open for the caller.
            IoUtils.closeQuietly(raf);
        }
    }

    /**
     * 连接断开之后的善后工作！
     */
    final void disconnect(String mark, boolean finish) {
        // Once transferStarted is set, teardown is delegated to ConnectionHandler and nothing
        // below runs.
        if (SwofManager.getInstance().transferStarted) {
            ConnectionHandler.getInstance().disconnect(mark, finish);
        } else {
            // Locking on this means that when several threads disconnect at once only the first
            // sees a non-null socket and runs the cleanup; later calls do nothing.
            synchronized (this) {
                if (TransferManager.currentSocket != null) {
                    // The socket is closed only if connected, but the reference is cleared either
                    // way so the cleanup cannot repeat.
                    if (TransferManager.currentSocket.isConnected()) {
                        IoUtils.closeQuietly(TransferManager.currentSocket);
                    }
                    TransferManager.currentSocket = null;
                    SwofManager.getInstance().stopTransport();
                    ShareEventDispatcher.getInstance().notifyTransferStateUpdated(false, null, null);
                    // The stage report uses 0 with no message for a finished transfer and 118 with
                    // "abnormal disconnect" otherwise.
                    ApStateManager.getInstance().disconnectStage.reportStage("t_ap_ds",
                            finish ? 0 : 118, finish ? null : "abnormal disconnect");
                }
            }
        }
    }

    /**
     * 接收客户端数据信息
     */
    final void receiveLoop(Socket socket, InputStream input, OutputStream output) {
        // Any exception, such as a read from a closed stream, leaves the loop silently through the
        // empty catch.
        try {
            // 当链接未关闭时
            while (!socket.isClosed()) {
                // 读取dis中存储的data
                Message2 msg = Message2.readMessage(input);
                // Only action 107 gets list and avatar handling plus a 108 reply; action 108 only
                // refreshes the heartbeat state, and every other action is skipped.
                if (msg.getAction() != 107) {
                    if (msg.getAction() == 108) {
                        this.lastHeartbeat = System.currentTimeMillis();
                        this.heartbeatTimeoutCount.set(0);
                    }
                    continue;
                }
                JSONObject clientsObj = msg.json.optJSONObject("allclients");
                if (clientsObj != null) {
                    Map<String, PeerInfo> remoteClients = Message2.parseClients(clientsObj);
                    // A list of a different size always notifies; with equal sizes the entries are
                    // compared one by one and at most one notification fires.
                    if (remoteClients.size() == this.clients.size()) {
                        for (Map.Entry<String, PeerInfo> entry : this.clients.entrySet()) {
                            if (remoteClients.containsKey(entry.getKey())
                                    && !entry.getValue().equals(remoteClients.get(entry.getKey()))) {
                                continue;
                            }
                            ShareEventDispatcher.getInstance().notifyTransferListChanged(remoteClients);
                            break;
                        }
                    } else {
                        ShareEventDispatcher.getInstance().notifyTransferListChanged(remoteClients);
                    }
                }
                String avatarData = msg.json.optString("avatarData");
                if (!StringUtils.isBlank(avatarData)) {
                    String avatarUtdid = msg.json.optString("utdid");
                    // A rejected id still gets the 108 reply so the exchange continues, but
                    // nothing is written to disk.
                    if (!isValidAvatarId(avatarUtdid)) {
                        Message2 respond = new Message2();
                        respond.setAction(108);
                        Message2.writeMessage(output, respond);
                        continue;
                    }
                    // The avatar file is named after the checked utdid, and the callback stores
                    // avatarHash under the key connect reads back during later handshakes.
                    CommonUtils.decodeBase64ToFile(avatarData, UserInfo.getAvatarFile(avatarUtdid), new Runnable() {
                        @Override
                        public final void run() {
                            ShareEventDispatcher.getInstance().notifyCompletionReached();
                            String avatarHash = msg.json.optString("avatarHash");
                            if (!StringUtils.isBlank(avatarHash)) {
                                SettingsPrefs.putString("swof_setting", "avatarHash" + avatarUtdid, avatarHash);
                            }
                        }
                    });
                }
                // Each accepted 107 message ends with a 108 reply.
                Message2 respond = new Message2();
                respond.setAction(108);
                Message2.writeMessage(output, respond);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * 头像文件名所用的utdid不能包含上级目录
     */
    private static boolean isValidAvatarId(String utdid) {
        // Blank ids, ids holding ".." such as "a/../b", and ids with a NUL character are refused,
        // so the avatar path cannot climb out of its directory.
        return !StringUtils.isBlank(utdid) && !utdid.contains("..") && utdid.indexOf('\0') < 0;
    }

    /**
     * 重置心跳变量
     */
    final void reset() {
        // Called from ClientHeartbeatTask.stop, so a new client starts from "no heartbeat seen".
        this.lastHeartbeat = 0L;
        this.heartbeatTimeoutCount.set(0);
    }

    /**
     * Repeating task bound to one client's streams and socket; it stops itself, and its executor,
     * once the client is gone or unresponsive.
     */
    static final class ClientHeartbeatTask implements Runnable {
        final ConnectionManager connectionManager;
        final String clientKey;
        final ScheduledExecutorService heartbeatExecutor;
        final InputStream input;
        final OutputStream output;
        final Socket socket;

        ClientHeartbeatTask(ConnectionManager manager, String clientKey, ScheduledExecutorService heartbeatExecutor, InputStream input, OutputStream output, Socket socket) {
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
                    // The task only keeps going while the client is still in the map and
                    // TransferManager holds a socket; otherwise it tears down at once.
                    if (((PeerInfo)connectionManager.clients.get(clientKey)) != null && TransferManager.currentSocket != null) {
                        long time = connectionManager.lastHeartbeat;
                        // A heartbeat older than 5000 ms counts as stale.
                        long expired = System.currentTimeMillis() -5000L;
                        if (time != 0L) {
                            if (time < expired) {
                                // Example: with no replies, stale ticks raise the count to 1, 2
                                // and 3, and the fourth stale tick sees 3 and drops the client;
                                // any 108 in between sets the count back to 0.
                                if (connectionManager.heartbeatTimeoutCount.get() >= 3) {
                                    ShareEventDispatcher.getInstance().notifyConnectionChanged(SwofManager.getInstance().transferStarted);
                                    ConnectionHandler.getInstance().removeClient(clientKey);
                                    stop();
                                    return;
                                }
                                new StringBuilder("heart time out count : ").append(connectionManager.heartbeatTimeoutCount.get());
                                connectionManager.heartbeatTimeoutCount.incrementAndGet();
                            }
                        }
                        // A ping is sent on every tick the client survives, including stale ticks
                        // below the limit.
                        Message2 msg = new Message2();
                        msg.setAction(107);
                        Message2.writeMessage(output, msg);
                        return;
                    }
                    stop();
                    return;
            }
            catch (Exception e) {
                // A write or close failure means the peer is gone, so the task stops, the streams are
                // closed and the client is dropped.
                stop();
                // The client is dropped only when a key exists, after the streams are already
                // closed by stop.
                if (clientKey != null) {
                    ShareEventDispatcher.getInstance().notifyConnectionChanged(SwofManager.getInstance().transferStarted);
                    ConnectionHandler.getInstance().removeClient(clientKey);
                }
                return;
            }
        }

        /**
         * Clears the liveness state and ends this task; shutdownNow ends this repeating task, so no
         * further ticks use the closed streams.
         */
        private void stop() {
            // The state is reset before shutdown, and the streams and socket close only after the
            // executor stops scheduling further ticks.
            connectionManager.reset();
            heartbeatExecutor.shutdownNow();
            IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(output);
            IoUtils.closeQuietly(socket);
        }
    }
}
