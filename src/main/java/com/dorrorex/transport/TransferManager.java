/*
 * Runs outgoing socket work on background threads. handleIntent reads an action code and a target
 * IP from an Intent and submits a ConnectTask: action 102 goes to a single-thread executor and
 * every other action to a cached pool. Each ConnectTask makes up to three connection attempts,
 * then runs one exchange chosen by its action: a long-lived session with heartbeat for 101, one
 * request and reply for 105 and 109, or a file send for 102. Action-102 tasks are registered in
 * taskMap by task id, so message callbacks from ChannelManager can change their volatile state,
 * which makes a task skip its work or its error reports. handledIps allows one action-101 task per
 * IP, and that task's cleanup shuts down the connect executor, which handleIntent recreates on
 * next use.
 */
package com.dorrorex.transport;

import android.content.Intent;
import android.text.TextUtils;

import com.dorrorex.ShareConfig;
import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.model.FileInfo;
import com.dorrorex.model.TransportTask;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Class for transfer manager
 */

public final class TransferManager implements MessageListener {
    /**
     * Filled lazily from InstanceHolder by getInstance.
     */
    private static TransferManager instance;
    /**
     * Single-thread pool for action-102 tasks, so they run one at a time in submit order. It is
     * not final because shutdownConnectExecutor can shut it down and handleIntent then replaces
     * it.
     */
    private static ExecutorService connectExecutor;
    /**
     * Cached pool for all actions other than 102, so a blocking 101 session does not hold up other
     * requests.
     */
    private static final ExecutorService cachedExecutor;
    private ConnectionManager connectionManager;
    /**
     * Maps a task id to its 102 task; dispatchMessage looks tasks up here to change their state.
     */
    private Map<Integer, ConnectTask> taskMap;
    Map<String, List<TransportTask>> pendingFiles;
    /**
     * IPs that have an action-101 task queued or running, used as a set with empty-string values;
     * the entry is removed in that task's finally block.
     */
    private Map<String, String> handledIps;
    /**
     * Socket of the most recent action-101 connection whose handshake succeeded.
     */
    public static volatile Socket currentSocket;

    final class ConnectTask implements Runnable {
        private int action;
        private Intent intent;
        private String ip;
        /**
         * 0 while the task may proceed, and dispatchMessage sets it to 1 or 2. run returns at once
         * if it is nonzero on entry, and a 102 task drops its error notifications once it is
         * nonzero.
         */
        volatile int state = 0;
        /**
         * Heartbeat scheduler, created only after a successful 101 handshake and shut down in the
         * finally block.
         */
        ScheduledExecutorService scheduler;
        /**
         * Nonzero only for 102 tasks whose intent carries a task_id extra; the finally block uses
         * it to unregister the task.
         */
        private volatile int taskId;

        public ConnectTask(int action, Intent intent, String ip) {
            this.action = action;
            this.intent = intent;
            this.ip = ip;
            // Registration happens at construction, before submission, so a message that arrives
            // while the task waits in the queue can already set its state.
            if (action == 102) {
                this.taskId = intent.getIntExtra("task_id", 0);
                TransferManager.getInstance().taskMap.put(this.taskId, this);
            }
        }

        @Override
        public final void run() {
            Socket socket = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                if (state != 0) return;
                // -1 means the intent has no port extra; only in that case does a refused
                // connection step the port.
                int p = intent.getIntExtra("port", -1);
                int port = p != -1 ? p : 7878;
                ShareEventDispatcher.getInstance().notifyProgress(action);
                for (int i = 1; i <= 3; i++) {
                    try {
                        // Action 109 connects through MessageChannel; every other action uses
                        // createSocket with its fixed timeouts.
                        if (this.action == 109) {
                            socket = MessageChannel.connect(this.ip, port);
                        } else {
                            socket = createSocket(this.ip, port);
                        }

                        new StringBuilder("try connect ip:").append(this.ip).append(" port:")
                                .append(port).append(" count:").append(i);
                        // Reports i - 1, the number of failed attempts before this success, so 0
                        // for a first-try connection.
                        ShareEventDispatcher.getInstance().notifyRangeChanged(this.action, i - 1);
                        new StringBuilder("client connect ip:").append(this.ip).append(" port:")
                                .append(p).append(" successful!");
                        break;
                    } catch (Throwable t) {
                        // Closes the partly opened socket before the next attempt.
                        IoUtils.closeQuietly(socket);
                        boolean transferStarted = SwofManager.getInstance().transferStarted;
                        String ms;
                        int status;
                        if (t instanceof ConnectException) {
                            if (t.getMessage() != null && t.getMessage().contains("Connection refused")) {
                                // With the default port, each refusal moves the next attempt ten
                                // ports higher: 7878, then 7888, then 7898. A refusal on the third
                                // attempt fails with status 100.
                                if (p == -1) port += 10;
                                ms = null;
                                status = 100;
                            } else {
                                status = 102;
                                ms = t.getMessage();
                            }
                        } else if (t instanceof SocketTimeoutException) {
                            // a timeout counts as one more attempt
                            if (i >= 3) {
                                ShareEventDispatcher.getInstance().notifyTransferEvent(transferStarted,
                                        101, null);
                                ShareEventDispatcher.getInstance().notifyTaskFailed(action, i,
                                        101, null);
                                return;
                            }
                            // Together with the loop's own increment, a timeout on attempt 1 goes
                            // straight to attempt 3. A timeout on attempt 2 raises i to 3, so the
                            // branch below reports failure with status 102 rather than 101.
                            i++;
                            ms = null;
                            status = 102;
                        } else {
                            ms = t.getMessage();
                            status = 102;
                        }
                        // Failures on attempts 1 and 2 wait one second before retrying. On attempt
                        // 3, or once a timeout has pushed i to 3, the status and message chosen
                        // above are reported and the task ends.
                        if (i < 3) {
                            new StringBuilder("try connect ip:").append(this.ip).append(" port:")
                                    .append(p).append(" failed time:").append(i + 1);
                            try {
                                TimeUnit.MILLISECONDS.sleep(1 * 1000);
                            } catch (InterruptedException e) {
                            }
                        } else {//规定时间内未（成功）连接
                            ShareEventDispatcher.getInstance().notifyTransferEvent(transferStarted,
                                    status, ms);
                            ShareEventDispatcher.getInstance().notifyTaskFailed(action, i,
                                    status, ms);
                            return;
                        }
                    }

                }

                // Reached only with a connected socket, because each failed attempt either retries
                // or returns, and the third always returns.
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                new StringBuilder("transfer  action = ").append(this.action);
                switch (this.action) {
                    case 101:
                        // connect performs the handshake; on false nothing more happens here and
                        // the task falls through to cleanup.
                        if (TransferManager.getInstance().connectionManager.connect(outputStream, inputStream, this.intent, this.ip, port)) {
                            currentSocket = socket;
                            scheduler = Executors.newScheduledThreadPool(1);
                            // The heartbeat starts immediately and repeats every 5000 ms on its
                            // own thread, sharing this socket and its streams.
                            scheduler.scheduleAtFixedRate(new ConnectionManager.ClientHeartbeatTask(TransferManager.getInstance().connectionManager, ip, scheduler, inputStream, outputStream, socket), 0, 5000, TimeUnit.MILLISECONDS);
                            // Blocks this thread for the life of the session; when it returns or
                            // throws, the finally block tears the session down.
                            TransferManager.getInstance().connectionManager.receiveLoop(socket, inputStream, outputStream);
                        }
                        break;
                    case 105:
                        try {
                            // shutdownNow stops any queued or running 102 tasks before this
                            // request is sent.
                            shutdownConnectExecutor();
                            Message2 msg = new Message2();
                            msg.json.put("action", 105);
                            msg.json.put("fromip", this.ip);
                            msg.json.put("username", SwofManager.getInstance().getUserInfo().name);
                            Message2.writeMessage(outputStream, msg);
                            Message2 r = Message2.readMessage(inputStream);
                            // Only reply code 1000001 clears the host code; any other code or
                            // exception leaves it unchanged, and disconnect runs in every case.
                            if (r.getResponseCode() == 1000001) {
                                CommonUtils.setHostCode(null);
                            }
                        } catch (Throwable e) {
                        } finally {
                            TransferManager.getInstance().connectionManager.disconnect(this.ip, true);
                        }
                        break;
                    case 109:
                        try {
                            Message2 msg = new Message2();
                            msg.setAction(109);
                            Message2.writeMessage(outputStream, msg);
                            Message2 r = Message2.readMessage(inputStream);
                            if (r.getResponseCode() == 1000001) {
                                // Hands the connected socket and its streams to this IP's channel;
                                // the outer finally still closes them when run ends.
                                ChannelManager.getInstance().getChannel(this.ip).startSession(socket, inputStream, outputStream);
                            }
                        } catch (Throwable e) {
                        }
                        break;
                    case 102:
                        // A null result skips the transfer and its reports.
                        FileInfo info = TransferManager.getInstance().connectionManager.openFileRequest(this, outputStream, inputStream, this.intent);
                        if (info != null &&
                                TransferManager.getInstance().connectionManager.writeFile(this, outputStream, info)) {
                            // When offset equals fileSize, completion is reported without reading
                            // a reply; otherwise the receiver's reply decides the outcome.
                            if (info.offset == info.fileSize) {
                                ShareEventDispatcher.getInstance().notifyStatusChanged(true, info.id, info.filePath, true);
                            } else {
                                Message2 readMsg = Message2.readMessage(inputStream);
                                // A missing reply is reported as code 1000002, unless the task's
                                // state has become nonzero.
                                if (null == readMsg) {
                                    if (this.state == 0) {
                                        ShareEventDispatcher.getInstance().notifyErrorDetail(true, info.id,
                                                info.filePath, 1000002,
                                                null, false);
                                    }
                                } else {
                                    int resultCode = readMsg.getResponseCode();
                                    if (resultCode == 1000001) {
                                        ShareEventDispatcher.getInstance().notifyStatusChanged(true, info.id,
                                                info.filePath, false);
                                    } else if (this.state == 0) {
                                        ShareEventDispatcher.getInstance().notifyErrorDetail(true, info.id,
                                                info.filePath, resultCode, null, false);
                                    }
                                }
                            }
                        }
                        break;
                }
            } catch (Throwable e) {
            } finally {
                IoUtils.closeQuietly(inputStream);
                IoUtils.closeQuietly(outputStream);
                IoUtils.closeQuietly(socket);
                // Unregisters the 102 task so later messages no longer reach it.
                if (taskId != 0) {
                    TransferManager.getInstance().taskMap.remove(taskId);
                }
                // Cleanup for a 101 session: frees the IP for a new connect, resets the connection
                // manager, stops the heartbeat and the 102 executor, then disconnects and drops
                // the channel.
                if (this.action == 101) {
                    TransferManager.getInstance().handledIps.remove(ip);
                    TransferManager.getInstance().connectionManager.reset();
                    if (scheduler != null) {
                        scheduler.shutdownNow();
                    }
                    shutdownConnectExecutor();
                    TransferManager.getInstance().connectionManager.disconnect(ip, false);
                    ChannelManager.getInstance().removeChannel(ip);
                }
            }

        }
    }

    /**
     * Called by InstanceHolder; the byte argument is ignored.
     */
    TransferManager(byte b) {
        this();
    }

    /**
     * Connecting waits at most 5 s and each later read at most 15 s. Either limit raises
     * SocketTimeoutException, which run counts as an extra attempt.
     */
    private static Socket createSocket(String host, int port) throws IOException {
        Socket socket = new Socket();
        socket.setSoTimeout(15 * 1000);
        socket.connect(new InetSocketAddress(host, port), 5 * 1000);
        return socket;
    }

    /**
     * The JVM creates the instance once, on first access to this holder, under
     * class-initialization locking.
     */
    private static final class InstanceHolder {
        public static final TransferManager instance;

        static {
            instance = new TransferManager((byte) 0);
        }
    }

    /**
     * Registers with ChannelManager so its send and receive callbacks reach dispatchMessage.
     */
    private TransferManager() {
        this.connectionManager = new ConnectionManager();
        this.taskMap = new ConcurrentHashMap<>();
        this.pendingFiles = new ConcurrentHashMap<>();
        this.handledIps = new ConcurrentHashMap<>();
        ChannelManager.getInstance().addListener(this);
    }

    /**
     * Reads the holder's instance on the first call and caches it in the static field; both refer
     * to the same object.
     */
    public static TransferManager getInstance() {
        if (instance == null) {
            instance = InstanceHolder.instance;
        }
        return instance;
    }

    public final void handleIntent(Intent intent) {
        // A missing action_name gives -1, which matches no case in run, so such a task only
        // connects and closes.
        int action = intent.getIntExtra("action_name", -1);
        String connectIp = intent.getStringExtra("transfer_to_ip");
        if (TextUtils.isEmpty(connectIp)) {
            // An empty or missing target IP falls back to the configured host IP.
            connectIp = ShareConfig.hostIp;
        }
        if (action == 101) {
            // State 4 blocks new 101 connects, and state 1 moves to 2 once the connect is accepted
            // below.
            if (SwofManager.getInstance().state == 4) {
                return;
            }

            // The check and the insert happen under one lock, so two intents for the same IP
            // cannot both get through.
            synchronized (this.handledIps) {
                if (this.handledIps.containsKey(connectIp)) {
                    new StringBuilder().append(connectIp).append(" had handled connect...");
                    return;
                } else {
                    this.handledIps.put(connectIp, "");
                }
            }
            if (SwofManager.getInstance().state == 1) {
                SwofManager.getInstance().state = 2;
            }
        }

        // Recreates the single-thread executor after shutdownConnectExecutor, so later 102 tasks
        // still run.
        if (connectExecutor.isShutdown()) {
            connectExecutor = null;
            connectExecutor = Executors.newFixedThreadPool(1);
        }
        if (action == 102) {
            connectExecutor.submit(new ConnectTask(action, intent, connectIp));
        } else {
            cachedExecutor.submit(new ConnectTask(action, intent, connectIp));
        }
    }

    /**
     * shutdownNow interrupts the running 102 task and discards queued ones.
     */
    static void shutdownConnectExecutor() {
        if (!connectExecutor.isShutdown()) {
            connectExecutor.shutdownNow();
        }
    }

    @Override
    public final void onSendMessage(Packet msg) {
        dispatchMessage(msg, true);
    }

    @Override
    public final void onReceiveMessage(Packet msg) {
        dispatchMessage(msg, false);
    }

    /**
     * For msgType 1, when cType matches the direction (1 on send, 0 on receive), each task listed
     * in fIds gets state 1 for a sent message or 2 for a received one; ids with no registered task
     * are ignored. msgType 4 passes fIds, resumeState and fUId to LinkedTaskManager.resume, and
     * other types do nothing.
     */
    private void dispatchMessage(Packet msg, boolean send) {
        int commandType = msg.getInt("msgType");
        if (commandType == 1) {
            int type = msg.getInt("cType");
            if ((send && type == 1) || (!send && type == 0)) {
                int[] ids = msg.getIntArray("fIds");
                for (int id : ids) {
                    ConnectTask t = taskMap.get(id);
                    if (t != null) {
                        t.state = send ? 1 : 2;
                    }
                }
            }
        } else if (commandType == 4) {
            int[] ids = msg.getIntArray("fIds");
            String userId = msg.getString("fUId");
            int type = msg.getInt("resumeState");
            LinkedTaskManager.getInstance().resume(ids, type, userId);
        }
    }

    static {
        // Both pools exist before any handleIntent call, since static initialization finishes
        // before getInstance can return.
        connectExecutor = Executors.newFixedThreadPool(1);
        cachedExecutor = Executors.newCachedThreadPool();
    }
}
