/*
 * Tracks the peers connected to this device and answers their control messages on the receiving
 * side. handleHello checks a peer's handshake against capacity and version limits, records the
 * peer in clientMap and replies with the full client list. handleFileRequest turns a send request
 * into a FileInfo whose temp file name avoids clashes, or reuses the earlier name when resuming;
 * writeFileData then streams the bytes into that temp file. handleConnection and HeartbeatTask
 * share heartbeatTimes and heartbeatMisses, keyed by peer IP: the loop here records replies and
 * answers pings, while HeartbeatTask reads the maps to close silent peers. disconnect and
 * removeClient undo a connection and notify listeners through ShareEventDispatcher.
 */
package com.dorrorex.transport;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.dorrorex.ShareConfig;
import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.image.BitmapCache;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.database.SettingsPrefs;
import com.dorrorex.model.FileInfo;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.TransportTask;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.IoUtils;
import com.dorrorex.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * 连接控制中心
 * <p>
 * 管理每个连接的建立以及断开关闭逻辑
 */
public final class ConnectionHandler {
    private static ConnectionHandler instance;
    /**
     * Peers keyed by IP, including an entry for this device under ShareConfig.hostIp once a
     * transfer has started; also read by HeartbeatTask.
     */
    ConcurrentHashMap<String, PeerInfo> clientMap = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the last heartbeat reply (action 108) from each IP; written by
     * handleConnection, read by HeartbeatTask.
     */
    ConcurrentHashMap<String, Long> heartbeatTimes = new ConcurrentHashMap<>();
    /**
     * Consecutive late heartbeat rounds per IP; reset to 0 on each reply and incremented by
     * HeartbeatTask.
     */
    ConcurrentHashMap<String, Integer> heartbeatMisses = new ConcurrentHashMap<>();

    /**
     * 获取ConnectionHandler实例
     *
     * @return ConnectionHandler
     */
    public static ConnectionHandler getInstance() {
        // The holder class is initialised on first access, so the single instance is created
        // lazily; the static field only caches it.
        if (null == instance) {
            instance = SingletonHolder.instance;
        }
        return instance;
    }

    /**
     * 处理客户端发来的握手连接
     */
    final boolean handleHello(OutputStream output, Message2 message) {
        // Returns true only when the peer was accepted and the success response was written;
        // rejections and exceptions return false, and exceptions are reported as transfer event 1.
        boolean transferStarted = SwofManager.getInstance().transferStarted;

        try {
            String targetIp = message.json.optString("toip");

            String remoteUsername = message.json.optString("username");
            CommonUtils.cacheUserName(message.json.optString("utdid"), remoteUsername);

            String ip = message.json.optString("fromip");

            String model = message.json.optString("model");
            String brand = message.json.optString("brand");
            int headColorIndex = message.json.optInt("headColorIndex");
            String version = message.getSwofVersion();
            String minimumVersion = message.getMinSwofVersion();
            String remoteHostCode = message.json.optString("hostCode");
            int remoteServerPort = message.json.optInt("serverPort", -1);
            int avatarIndex = message.json.optInt("avatarIndex");
            long features = message.json.optLong("features");
            new StringBuilder("===Ap==a client connected -> username:")
                    .append(remoteUsername)
                    .append(" fromIp:")
                    .append(ip)
                    .append("")
                    .append(targetIp)
                    .append(", RemoteHostCode:")
                    .append(remoteHostCode)
                    .append("")
                    .append(version)
                    .append(", remoteServerPort:")
                    .append(remoteServerPort);

            Message2 response = new Message2();

            // Peers are refused with code 112 once clientMap already holds two entries, which may
            // include the local host entry.
            if (clientMap.size() >= 2) {
                response.setResponseCode(112);
                Message2.writeMessage(output, response);
                return false;
            }

            // 版本兼容性检查
            if (Message2.compareVersions("1.0.5", minimumVersion) < 0) {
                // Code 113: compareVersions ranks this side's 1.0.5 below the peer's minimum, e.g.
                // a minimum of 1.0.6.
                response.setResponseCode(113);
                Message2.writeMessage(output, response);
                return false;
            }

            if (Message2.compareVersions(version, "1.0.2") < 0) {
                // Code 114: the peer's own version is below 1.0.2, the oldest this side accepts.
                response.setResponseCode(114);
                Message2.writeMessage(output, response);
                return false;
            }

            response.setResponseCode(1000001);
            response.json.put("username", SwofManager.getInstance().getUserInfo().name);

            // Tells the peer whether this device had already started a transfer when the hello
            // arrived; the same flag decides isServer and the host entry below.
            response.json.put("responsefromserver", transferStarted);

            response.json.put("hostCode", CommonUtils.getHostCode());

            response.json.put("SwofVersion", "1.0.5");

            response.json.put("features", 2L);

            String utdid = message.json.optString("utdid");
            String oldAvatarHash = SettingsPrefs.getString("avatarHash" + utdid);
            if (!StringUtils.isBlank(oldAvatarHash)) {
                response.json.put("avatarHash", oldAvatarHash);
            }

            PeerInfo clientInfo = new PeerInfo();
            clientInfo.utdid = utdid;
            // Without a utdid, the peer's model and brand are concatenated as its id, e.g. model
            // M1 and brand B2 give M1B2.
            if (TextUtils.isEmpty(clientInfo.utdid) && (model != null || brand != null)) {
                clientInfo.utdid = "" + model + brand;
            }

            clientInfo.ip = ip;
            clientInfo.brand = brand;
            clientInfo.model = model;
            clientInfo.name = remoteUsername != null ? remoteUsername : model;

            // A peer that connects before any transfer has started is marked as the server side.
            clientInfo.isServer = !transferStarted;

            clientInfo.headColorIndex = headColorIndex;
            clientInfo.serverPort = remoteServerPort;
            clientInfo.avatarIndex = avatarIndex;

            clientInfo.features = features;

            // Once a transfer is running, this device is added to clientMap under
            // ShareConfig.hostIp so the client list sent back includes it; the entry is created
            // once, then refreshed with the current name and avatar.
            if (transferStarted) {
                PeerInfo host = clientMap.get(ShareConfig.hostIp);

                if (null == host) {
                    host = new PeerInfo();
                    host.utdid = CommonUtils.getUniqueId();
                    host.ip = targetIp;
                    host.brand = Build.BRAND;
                    host.model = Build.MODEL;
                    host.isServer = true;
                    host.headColorIndex = SwofManager.getInstance().errorCount;
                    SwofManager.getInstance();
                    host.serverPort = ReceiveService.listenPort;
                    host.features = 2L;

                    clientMap.put(ShareConfig.hostIp, host);
                }

                host.name = SwofManager.getInstance().getUserInfo().name;
                host.avatarIndex = SwofManager.getInstance().getUserInfo().avatarIndex;
            }

            // A repeated hello from the same IP keeps the first PeerInfo rather than replacing it.
            if (!clientMap.containsKey(ip)) {
                clientMap.put(ip, clientInfo);
            }
            ShareEventDispatcher.getInstance().notifyTransferStateChanged(transferStarted, ip, clientMap);

            response.putClients("allclients", clientMap);

            Message2.writeMessage(output, response);

            TransferMessages.sendMessageAsync(message.json.optString("avatarHash"), features, ip, remoteServerPort);

            return true;
        } catch (Throwable e) {
            ShareEventDispatcher.getInstance().notifyTransferEvent(transferStarted, 1, e.getMessage());
            return false;
        }
    }

    /**
     * 处理来自发送端的发送文件的请求
     * <p>
     * 响应码：1000001成功，200出错，203不完整的文件参数，204没有足够空间，205创建临时文件失败
     *
     * @return 接收文件的信息，出错时为null
     */
    final static FileInfo handleFileRequest(OutputStream output, Message2 message) {
        // Codes 203, 204 and 205 do not stop processing: the response carrying that code and an
        // offset is still written, and the final check below then reports the error and returns
        // null.
        FileInfo file;
        int code = 1000001;
        String name = "";
        boolean recreateTask = false;
        try {
            name = message.json.optString("filename");

            final long size = message.json.optLong("filesize");
            final int fileType = message.json.optInt("fileType", -1);
            final String packageId = message.json.optString("packageId");
            final String extension = message.json.optString("filesuffix");
            final JSONArray array = message.json.optJSONArray("fileinfos");
            if (TextUtils.isEmpty(name) || size == 0) {
                code = 203;
            }

            int taskId = message.json.optInt("taskId");
            // 断点续传，拿回之前的文件名字
            int resumeState = message.json.optInt("resumeState", 0);
            String oldName = null;
            // For a resumed task, the stored transfer name plus the incoming suffix replaces the
            // sent filename, so the existing temp file is found again.
            if (resumeState != 0) {
                oldName = RecordDbManager.getInstance().getTransferName(taskId);
                if (!StringUtils.isBlank(oldName)) {
                    name = oldName + extension;
                }
            }

            // 根据文件名获取本机的地址
            String directory = SwofManager.getInstance().getFilePathFor(name);
            // Received bytes go to name.tmp beside the final target, and the .tmp file's length
            // becomes the resume offset.
            File target = new File(directory, name);
            File tempFile = new File(directory, name + ".tmp");

            // 断点重传时，文件名不能修改
            if (StringUtils.isBlank(oldName)) {
                // 拿到不带后缀的文件名
                String shortName = FileUtils.stripExtension(name);
                // 避免文件重名
                int nameCount = 0;
                String newName = null;
                // Both the target and its temp file must be free; e.g. with shortName photo and
                // suffix .jpg, an existing photo.jpg leads to photo_1.jpg, then photo_2.jpg, until
                // neither file exists.
                while (target.exists() || tempFile.exists()) {
                    newName = shortName + '_' + (++nameCount) + extension;
                    target = new File(directory, newName);
                    tempFile = new File(directory, newName + ".tmp");
                }

                if (nameCount > 0) {
                    name = newName;
                }
            }

            // Canonical paths must stay under directory, so a filename with separators or .. that
            // resolves elsewhere aborts the request with code 200.
            if (!isInsideDirectory(directory, target) || !isInsideDirectory(directory, tempFile)) {
                throw new IOException("invalid file name: " + name);
            }

            String filePath = FileUtils.buildStoragePath(name);
            File receiveDir = new File(filePath);

            long fileTransferredBytes;
            // A file already at filePath with exactly the announced size counts as fully received,
            // so the offset equals size and no temp file is made.
            if (receiveDir.exists() && receiveDir.length() == size) {
                fileTransferredBytes = size;
            } else {
                // 创建临时文件
                if (!tempFile.getParentFile().exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    tempFile.getParentFile().mkdirs();
                }
                try {
                    //noinspection ResultOfMethodCallIgnored
                    tempFile.createNewFile();
                } catch (IOException e) {
                    // createNewFile returning false for an existing temp file is not an error;
                    // only an IOException sets 205.
                    code = 205;
                }
                new StringBuilder("create temp file successful:")
                        .append(tempFile.getAbsolutePath());

                // The temp file's current length is the resume point, which is 0 for a fresh file.
                fileTransferredBytes = tempFile.length();

                final long fileSize = size;
                final long availableStorage = CommonUtils.getAvailableStorageSize();
                // The full size, not the remaining bytes, is compared with free storage.
                if (fileSize > availableStorage) {
                    code = 204;
                }
            }

            PeerInfo host = SwofManager.getInstance().remoteDevice;
            // Without a connected remote device, the error is reported as 208 and null is returned
            // before any response is written.
            if (host == null) {
                ShareEventDispatcher.getInstance().notifyErrorDetail(false, -1, name, 208, null, false);

                return null;
            }

            file = new FileInfo(name, filePath, packageId, fileType, host.utdid, taskId);
            file.bytesSent = fileTransferredBytes;
            file.fileSize = size;
            file.fileSuffix = extension;
            file.tempPath = tempFile.getAbsolutePath();

            if (fileType == 5 || fileType == 2) {
                file.widthHeightRatio = message.json.optDouble("w2HRatio", 0);
            }
            String icon = message.json.optString("icon");
            if (!StringUtils.isBlank(icon)) {
                int iconSize = CommonUtils.dpToPx(60.0F);
                // A Base64 icon is decoded into a 60 dp square bitmap and cached under filePath.
                BitmapCache.putBitmap(filePath, CommonUtils.decodeBitmapBytes(iconSize, iconSize, Base64.decode(icon, android.util.Base64.DEFAULT)));
            }
            file.batchFiles = TransferMessages.parseFileInfos(file, array, packageId, host.utdid);

            // recreateTask is true when nothing remains to receive; it is passed to listeners and
            // to the error report.
            recreateTask = fileTransferredBytes == size;
            try {
                ShareEventDispatcher.getInstance().notifyFileReceived(false, file.fileName, file, recreateTask);

                Message2 responseMessage = new Message2();
                responseMessage.setResponseCode(code);

                // offset tells the sender where to resume, as the count of bytes already received.
                responseMessage.json.put("offset", fileTransferredBytes);
                Message2.writeMessage(output, responseMessage);
            } catch (Throwable e) {
                // If notifying or writing the response fails, the request is treated as failed
                // with code 200.
                file = null;
                code = 200;
            }
        } catch (Throwable e) {
            recreateTask = false;
            file = null;
            code = 200;
        }

        // Any code other than 1000001 is reported with the file's id when known, and the request
        // yields null.
        if (code != 1000001) {
            ShareEventDispatcher.getInstance().notifyErrorDetail(false, null == file ? -1 : file.id, name, code, null, recreateTask);

            file = null;
        }

        return file;
    }

    /**
     * Appends a separator to the canonical base before the prefix test, so a sibling such as
     * /data/in2 is not taken as inside /data/in; the directory itself also fails the test.
     */
    private static boolean isInsideDirectory(String directory, File file) throws IOException {
        String base = new File(directory, "").getCanonicalPath();
        String path = file.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return path.startsWith(base);
    }

    /**
     * 接收文件数据
     *
     * @param input    接收连接的InputStream
     * @param fileInfo 当前最新的FileInfo
     * @return 文件接收是否成功
     */
    static boolean writeFileData(InputStream input, FileInfo fileInfo) {
        new StringBuilder("start write file in ")
                .append(fileInfo.tempPath)
                .append(" fileSize:")
                .append(fileInfo.fileSize)
                .append("originSize:")
                .append(fileInfo.bytesSent);

        // When nothing is left to receive, progress is reported as 100 and true is returned
        // without touching the temp file.
        if (fileInfo.bytesSent == fileInfo.fileSize) {
            ShareEventDispatcher.getInstance().notifyProgressUpdate(false, fileInfo.id, fileInfo.fileName, 100f);
            return true;
        }

        File tempFile = new File(fileInfo.tempPath);
        // Without the temp file, the stream is left unread and false is returned.
        if (!tempFile.exists()) {
            return false;
        }

        RandomAccessFile targetFile = null;
        try {
            targetFile = new RandomAccessFile(tempFile, "rw");

            // Writing starts at bytesSent, appending after the bytes kept from an earlier attempt.
            targetFile.seek(fileInfo.bytesSent);

            long updatePageInterval = System.currentTimeMillis();

            long startTime = System.currentTimeMillis();

            byte[] byteBuffer = new byte[512 * 1024];
            int byteCount;

            // This fileSize counts bytes written so far, starting from the resume offset, not the
            // total size.
            long fileSize = fileInfo.bytesSent;

            TransportTask task = LinkedTaskManager.getInstance().getReceiveTask(fileInfo.id);

            // Reading stops when the receive task reaches state 5, the remote device is cleared,
            // the stream ends or the announced size is reached.
            while ((null == task || task.state != 5) && SwofManager.getInstance().remoteDevice != null) {
                byteCount = input.read(byteBuffer);

                if (byteCount == -1) {
                    break;
                } else {
                    targetFile.write(byteBuffer, 0, byteCount);
                    fileSize += byteCount;

                    // Progress is sent once more than 300 ms have passed since the last update,
                    // and always at completion, as a fraction: 5 MB written of 20 MB gives 0.25.
                    if (System.currentTimeMillis() - updatePageInterval > 300 || fileSize == fileInfo.fileSize) {
                        float percent = (float) fileSize * 1.0f / (float) fileInfo.fileSize;
                        ShareEventDispatcher.getInstance().notifyProgressUpdate(false, fileInfo.id, fileInfo.fileName, percent);
                        updatePageInterval = System.currentTimeMillis();
                    }
                    if (fileSize == fileInfo.fileSize) {
                        break;
                    }

                    // The task can be null when streaming starts, so it is looked up again after
                    // each chunk until found, letting a later state 5 stop the loop.
                    if (null == task) {
                        task = LinkedTaskManager.getInstance().getReceiveTask(fileInfo.id);
                    }
                }
            }
            // 任务已不在传输状态时，接收不算成功
            if (null != task && task.state == 5) {
                return false;
            }
            if (SwofManager.getInstance().remoteDevice == null) {
                ShareEventDispatcher.getInstance().notifyErrorDetail(false, fileInfo.id, fileInfo.fileName, 208, null, false);
                return false;
            }

            long endTime = System.currentTimeMillis();
            float time = (endTime - startTime) * 1.0f / 1000;
            float fileSizeMb = (fileInfo.fileSize * 1.0f) / 1024 / 1024;
            new StringBuilder("handleWriteFile complete time:").append(time).append("s ").append(" fileSize:").append(fileSizeMb).append("M").append(" speed:").append(fileSizeMb / time).append("");

            return true;
        } catch (Throwable e) {
            // Exceptions are reported as 208 when the connection flag is already down, and as 207
            // otherwise.
            if (!SwofManager.getInstance().isConnected) {
                ShareEventDispatcher.getInstance().notifyErrorDetail(false, fileInfo.id, fileInfo.fileName, 208, e.getMessage(), false);
            } else {
                ShareEventDispatcher.getInstance().notifyErrorDetail(false, fileInfo.id, fileInfo.fileName, 207, e.getMessage(), false);
            }
            return false;
        } finally {
            IoUtils.closeQuietly(targetFile);
        }
    }

    /**
     * 用于处理来自socket的消息
     */
    final void handleConnection(final Socket socket, final OutputStream output, final InputStream input, Message2 message) {
        // Heartbeat state is keyed by the fromip of the message that opened this connection.
        String targetIp = message.json.optString("fromip");

        try {
            // Loops until the socket closes or a read fails, and any exception ends the loop
            // silently. Action 108 is a reply to this side's ping and resets the miss count;
            // action 107 is the peer's ping, answered with 108.
            while (!socket.isClosed()) {
                Message2 receive = Message2.readMessage(input);
                if (receive.getAction() == 108) {
                    long currentTime = System.currentTimeMillis();
                    heartbeatTimes.put(targetIp, currentTime);
                    heartbeatMisses.put(targetIp, 0);
                } else if (receive.getAction() == 107) {
                    Message2 response = new Message2();
                    response.setAction(108);
                    Message2.writeMessage(output, response);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Acknowledges with 1000001 before handing the socket and streams to the channel for targetIp;
     * failures are swallowed.
     */
    final static void startSession(Socket socket, InputStream input, OutputStream output, String targetIp) {
        try {
            Message2 response = new Message2();
            response.setResponseCode(1000001);
            Message2.writeMessage(output, response);

            ChannelManager.getInstance().getChannel(targetIp).startSession(socket, input, output);
        } catch (Throwable e) {
        }
    }

    final void removeClient(String ip) {
        // Listeners are notified only when an entry was actually removed.
        if (clientMap.containsKey(ip)) {
            clientMap.remove(ip);

            ShareEventDispatcher.getInstance().notifyTransferStateUpdated(false, ip, clientMap);
        }
    }

    final void clearHeartbeat(String ip) {
        heartbeatTimes.remove(ip);
        heartbeatMisses.remove(ip);
    }

    final synchronized void disconnect(String ip, boolean byUser) {
        if (SwofManager.getInstance().transferStarted && ReceiveService.clientSockets.containsKey(ip)) {
            // Measured before removal: a size of 1 means this IP holds the last socket, so
            // transport stops and listeners get a state update.
            boolean empty = ReceiveService.clientSockets.size() == 1;
            Socket socket = ReceiveService.clientSockets.remove(ip);
            if (socket.isConnected()) {
                IoUtils.closeQuietly(socket);
            }

            // 最后一个连接断开时停止传输
            if (empty) {
                SwofManager.getInstance().stopTransport();

                ShareEventDispatcher.getInstance().notifyTransferStateUpdated(true, null, null);
            }

            // Disconnects not requested by the user are logged as abnormal.
            if (!byUser) {
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "event";
                builder.action = "t_error";
                builder.error = "abnormal disconnect";
                builder.send();
            }
        }
    }

    private static final class SingletonHolder {
        public static final ConnectionHandler instance = new ConnectionHandler();
    }
}
