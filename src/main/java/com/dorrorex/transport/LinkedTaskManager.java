/*
 * Keeps the singleton registry of files queued for sending, of send and receive tasks, and of
 * session-wide progress and speed. Files enter pendingFiles through addFile or addFileByPath.
 * sendPendingFiles moves them into sendTasks under a new session id, then either hands each one to
 * SwofManager or, for peers with the feature flag, announces them all in one file-list message.
 * The transport reports back through the TaskListener callbacks, which update task state, persist
 * the task via RecordDbManager, keep activeTasks in step and pass an event code to every
 * ResultListener. Progress and speed are recomputed from the tasks whose sessionId matches the
 * current send or receive session, measured against that session's stored total size.
 */
package com.dorrorex.transport;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dorrorex.SwofManager;
import com.dorrorex.image.BitmapCache;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.listener.ListCallback;
import com.dorrorex.listener.ResultListener;
import com.dorrorex.listener.StartListener;
import com.dorrorex.listener.TaskListener;
import com.dorrorex.model.FileInfo;
import com.dorrorex.model.FileInfoBean;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.model.TransportTask;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 管理待发送文件、发送与接收任务及其进度
 */
public final class LinkedTaskManager implements TaskListener {
    /**
     * Cached reference, filled from InstanceHolder on the first getInstance call.
     */
    private static LinkedTaskManager instance;
    /**
     * Files queued but not yet sent, keyed by TransportFileBean.hashCodeOfPath so a path is queued
     * once; insertion order is the order sendPendingFiles walks them.
     */
    public LinkedHashMap<Integer, TransportTask> pendingFiles;
    /**
     * Send tasks keyed by getTaskId; completion and failure leave the entry in place, so resume
     * can still find it.
     */
    public LinkedHashMap<Integer, TransportTask> sendTasks;
    /**
     * Receive tasks keyed by getTaskId, registered by createReceiveTask.
     */
    public LinkedHashMap<Integer, TransportTask> receiveTasks;
    /**
     * Sum of fileSize over pendingFiles: addFile adds, removeFile and sendPendingFiles subtract,
     * clearPendingFiles resets it to 0.
     */
    public long totalPendingSize;
    /**
     * Total byte size of each receive session, keyed by session id; written in onItemChanged when
     * a batch arrives and read by updateSpeed as the receive denominator.
     */
    HashMap<String, Long> sessionSizesByPath;
    /**
     * Total byte size of each send session, keyed by the session id sendPendingFiles creates; read
     * by updateSpeed as the send denominator.
     */
    private HashMap<String, Long> sessionSizes;
    public ArrayList<ResultListener> taskListeners;
    public ArrayList<StartListener> fileListeners;
    public ArrayList<ListCallback> batchListeners;
    /**
     * Tasks in flight, keyed by getTaskId; added when a transfer starts, removed on completion,
     * failure or count update.
     */
    public SparseArray<TransportTask> activeTasks;
    /**
     * Session progress in whole percent, recomputed by updateSpeed and reset to 0 after a failure
     * in that direction.
     */
    public int recvProgress;
    public int sendProgress;
    /**
     * Session that send progress and speed refer to; switching it clears the speed baseline.
     */
    private String sendSessionId;
    private String recvSessionId;
    /**
     * Time of the last speed sample; with sendBytes it forms the baseline for the next
     * measurement.
     */
    private long sendTime;
    private long recvTime;
    /**
     * Send rate in bytes per second, passed to each task's updateSpeed; it starts at 5120000 and
     * updateSpeed falls back to that value.
     */
    public long sendSpeed;
    public long recvSpeed;
    /**
     * Session bytes done at the last speed sample; 0 means no baseline yet.
     */
    private long sendBytes;
    private long recvBytes;

    private LinkedTaskManager() {
        this.pendingFiles = new LinkedHashMap<>();
        this.sendTasks = new LinkedHashMap<>();
        this.receiveTasks = new LinkedHashMap<>();
        this.sessionSizesByPath = new HashMap<>();
        this.sessionSizes = new HashMap<>();
        this.taskListeners = new ArrayList<>();
        this.fileListeners = new ArrayList<>();
        this.batchListeners = new ArrayList<>();
        this.activeTasks = new SparseArray<>();
        this.recvProgress = 0;
        this.sendProgress = 0;
        this.sendSessionId = "";
        this.recvSessionId = "";
        this.sendSpeed = 5120000;
        this.recvSpeed = 5120000;
        this.totalPendingSize = 0;
    }

    /**
     * The holder class is initialised only when first touched, so the class loader builds the
     * instance lazily and once; the static field just caches it.
     */
    public static LinkedTaskManager getInstance() {
        if (instance == null) {
            instance = InstanceHolder.INSTANCE;
        }
        return instance;
    }

    /**
     * Start of a transfer. A send reuses or creates its send task, marks it running (state 2) and
     * stamps beginTime. A receive does the same with its receive task, and a batch list attached
     * by the peer registers every batch file and records the session total. Either way, the task
     * is persisted and activated, and listeners are notified.
     */
    @Override
    public final void onItemChanged(boolean isSend, int taskId, FileInfo fileInfo, boolean isAccept) {
        TransportTask task;
        if (isSend) {
            task = this.sendTasks.get(taskId);
            if (task == null) {
                task = new TransportTask();
                task.fileName = fileInfo.fileName;
                task.utdid = fileInfo.utdid;
                task.filePath = fileInfo.filePath;
                task.direction = 1;
                task.linkState = fileInfo.linkState;
                task.tag = fileInfo.tag;
                this.sendTasks.put(task.getTaskId(), task);
            }
            task.utdid = fileInfo.utdid;
            task.state = 2;
            task.beginTime = System.currentTimeMillis();
            // A different session id clears sendBytes and sendTime, so updateSpeed takes a fresh
            // baseline rather than measuring across sessions.
            if (!StringUtils.sameContent(this.sendSessionId, fileInfo.sessionId)) {
                this.sendSessionId = fileInfo.sessionId;
                this.sendBytes = 0;
                this.sendTime = 0;
            }
        } else {
            task = this.receiveTasks.get(taskId);
            if (task == null) {
                task = createReceiveTask(fileInfo);
            }
            // On a name mismatch, the name (without extension) and the path are taken from the
            // incoming FileInfo.
            if (!StringUtils.sameContent(task.fileName, fileInfo.fileName)) {
                task.fileName = FileUtils.stripExtension(fileInfo.fileName);
                task.filePath = fileInfo.filePath;
            }
            if (fileInfo.batchFiles != null && fileInfo.batchFiles.size() > 0) {
                long addBatchSize = addBatchSizes(fileInfo.fileSize, fileInfo.batchFiles);
                task.sessionId = fileInfo.sessionId;
                String str = fileInfo.sessionId;
                List<FileInfo> list = fileInfo.batchFiles;
                // Listeners get the batch list and the total is stored only when the total is
                // positive and the session id differs from the current receive session.
                if (addBatchSize > 0 && !StringUtils.sameContent(str, this.recvSessionId)) {
                    for (ListCallback onListLoaded : this.batchListeners) {
                        onListLoaded.onListLoaded(list);
                    }
                    this.recvSessionId = str;
                    this.sessionSizesByPath.put(this.recvSessionId, addBatchSize);
                }
            }
            // Same baseline reset as on the send side, for the receive counters.
            if (!StringUtils.sameContent(this.recvSessionId, fileInfo.sessionId)) {
                this.recvSessionId = fileInfo.sessionId;
                this.recvBytes = 0;
                this.recvTime = 0;
            }
            task.state = 2;
            task.beginTime = System.currentTimeMillis();
        }
        // 更新状态
        task.linkState = fileInfo.linkState;
        task.note = fileInfo.note;
        addActiveTask(task);
        RecordDbManager.getInstance().saveTransferAsync(task);
        // A positive linkState sends event code 4 before the usual code 0, so listeners see it
        // first.
        if (task.linkState > 0) {
            notifyTaskStateChanged(4, taskId, !isSend);
        }
        // The third argument is isReceiver, the inverse of isSend.
        notifyTaskStateChanged(0, taskId, !isSend);
        // The analytics event is sent only when isAccept is false.
        if (!isAccept) {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "event";
            builder.module = "linked";
            builder.action = isSend ? "s_start" : "r_start";
            builder.fileType = String.valueOf(task.fileType);
            WaLog.Builder suffix = builder.setSuffix(FileUtils.getFileExtension(task.filePath, false));
            suffix.size = String.valueOf(task.fileSize);
            suffix.send();
        }
    }


    /**
     * Returns totalSize plus the size of every file in fileInfos, registering each file as a
     * receive task on the way: unseen ids get a new task in state 2, known ids reuse theirs, and
     * linkState 2 sets state 3. Example: totalSize 1000 with files of 2000 and 3000 bytes returns
     * 6000. A null or empty list returns totalSize unchanged.
     */
    final long addBatchSizes(long totalSize, List<FileInfo> fileInfos) {
        TransportTask asyncReceiveTask;
        if (fileInfos != null) {
            if (fileInfos.size() > 0) {
                for (FileInfo fileInfo : fileInfos) {
                    totalSize += fileInfo.fileSize;
                    TransportTask transportTask = this.receiveTasks.get(fileInfo.id);
                    if (transportTask == null) {
                        asyncReceiveTask = createReceiveTask(fileInfo);
                        asyncReceiveTask.state = 2;

                    } else {
                        asyncReceiveTask = transportTask;
                    }
                    asyncReceiveTask.tag = fileInfo.tag;
                    asyncReceiveTask.note = fileInfo.note;
                    asyncReceiveTask.linkState = fileInfo.linkState;
                    if (fileInfo.linkState == 2) {
                        asyncReceiveTask.state = 3;
                    }
                    // Each batch task is persisted and marked active before its own start callback
                    // arrives.
                    RecordDbManager.getInstance().saveTransferAsync(asyncReceiveTask);
                    addActiveTask(asyncReceiveTask);
                }
            }
        }
        return totalSize;
    }

    /**
     * Stores percent as the fraction done; updateSpeed multiplies it by fileSize, and completion
     * sets it to 1.0. A task in state 5 is ignored with no notification. An unknown id changes
     * nothing, but code 0 is still sent.
     */
    @Override
    public final void onSpeedUpdate(boolean isSend, int taskId, float percent) {
        if (isSend) {
            TransportTask task = this.sendTasks.get(taskId);
            if (task != null) {
                if (task.state == 5) {
                    return;
                }
                task.state = 2;
                task.progress = percent;
                // Session progress is recomputed before the task reads sendSpeed, because
                // updateSpeed may refresh that speed.
                updateSendProgress();
                task.updateSpeed(this.sendSpeed);
            }
        } else {
            TransportTask task2 = this.receiveTasks.get(taskId);
            if (task2 != null) {
                if (task2.state == 5) {
                    return;
                }
                task2.state = 2;
                task2.progress = percent;
                updateRecvProgress();
                task2.updateSpeed(this.recvSpeed);
            }
        }
        notifyTaskStateChanged(0, taskId, !isSend);
    }

    /**
     * Completion: sets progress 1.0 and state 0, plus a duration from beginTime (0 if never
     * stamped). It then recomputes session progress, clears linkState, saves both the record and
     * the transfer, and drops the task from activeTasks. Code 1 is sent even for an unknown id.
     */
    @Override
    public final void onToggle(boolean isSend, int taskId, boolean isAccept) {
        TransportTask task;
        long j = 0;
        if (isSend) {
            task = this.sendTasks.get(taskId);
            if (task != null) {
                task.progress = 1.0f;
                task.state = 0;
                task.duration = task.beginTime > 0 ? System.currentTimeMillis() - task.beginTime : 0;
            }
            updateSendProgress();
        } else {
            task = this.receiveTasks.get(taskId);
            if (task != null) {
                task.progress = 1.0f;
                task.state = 0;
                if (task.beginTime > 0) {
                    j = System.currentTimeMillis() - task.beginTime;
                }
                task.duration = j;
            }

            updateRecvProgress();
        }
        if (task != null) {
            task.linkState = 0;
            RecordDbManager.getInstance().saveRecord(task);
            RecordDbManager.getInstance().saveTransferAsync(task);
            removeActiveTask(task);
            // 记录传输速度
            if (!isAccept) {
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "event";
                builder.module = "linked";
                builder.action = isSend ? "s_ok" : "r_ok";
                builder.fileType = String.valueOf(task.fileType);
                WaLog.Builder suffix = builder.setSuffix(FileUtils.getFileExtension(task.filePath, false));
                suffix.time = String.valueOf(((float) task.duration) / 1000.0f);
                suffix.mobileRate = String.valueOf(task.mobileRate);
                suffix.screenRate = String.valueOf(task.screenRate);
                // Kilobytes per second: fileSize / 1024 over duration in seconds, e.g. 2,048,000
                // bytes in 4000 ms gives 2000 / 4 = 500.
                suffix.speed = String.valueOf((((float) task.fileSize) / 1024.0f) / (((float) task.duration) / 1000.0f));
                suffix.size = String.valueOf(task.fileSize);
                suffix.send();
            }
        }
        notifyTaskStateChanged(1, taskId, !isSend);
    }

    /**
     * Failure: marks the task state 1 with the result code, the text from
     * CommonUtils.getTransportErrorMessage and a duration, and zeroes that direction's session
     * progress. It logs unless isAccept, then persists, deactivates and sends code 2. The log
     * carries the raw message, and fileType and size fall back to 0 for an unknown task.
     */
    @Override
    public final void onItemResult(boolean isSend, int taskId, int result, String message, boolean isAccept) {
        long j = 0;
        TransportTask task;
        int i;
        String errorTip = CommonUtils.getTransportErrorMessage(result);
        if (isSend) {
            task = this.sendTasks.get(taskId);
            if (task != null) {
                task.state = 1;
                task.errorCode = result;
                task.errorMessage = errorTip;
                task.duration = task.beginTime > 0 ? System.currentTimeMillis() - task.beginTime : 0;
                j = task.fileSize;
                i = task.fileType;
            } else {
                j = 0;
                i = 0;
            }
            this.sendProgress = 0;
        } else {
            task = this.receiveTasks.get(taskId);
            if (task != null) {
                task.state = 1;
                task.errorMessage = errorTip;
                task.errorCode = result;
                task.duration = task.beginTime > 0 ? System.currentTimeMillis() - task.beginTime : 0;
                j = task.fileSize;
                i = task.fileType;
                // A failed receive still caches the task's thumbnail in BitmapCache under the task
                // id as text, when one can be loaded.
                Bitmap bitmap = CommonUtils.loadFileThumbnail(task);
                if (bitmap != null) {
                    BitmapCache.putBitmap("" + task.getTaskId(), bitmap);
                }
            } else {
                i = 0;
            }
            this.recvProgress = 0;
        }
        if (!isAccept) {
            String str = "";
            if (task != null) {
                str = task.filePath;
            }
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "event";
            builder.module = "linked";
            builder.action = isSend ? "s_fail" : "r_fail";
            builder.error = String.valueOf(result);
            builder.errorMsg = CommonUtils.truncateName(message);
            WaLog.Builder suffix = builder.setSuffix(FileUtils.getFileExtension(str, false));
            suffix.fileType = String.valueOf(i);
            suffix.size = String.valueOf(j);
            suffix.send();
        }
        if (task != null) {
            RecordDbManager.getInstance().saveTransferAsync(task);
            RecordDbManager.getInstance().saveRecord(task);
            removeActiveTask(task);
        }
        notifyTaskStateChanged(2, taskId, !isSend);
    }

    // 创建一个新的接收任务
    private TransportTask createReceiveTask(FileInfo rawInfo) {
        // A negative fileType is replaced by the category derived from the path; the task is
        // registered in receiveTasks under getTaskId.
        TransportTask task = new TransportTask();
        task.id = rawInfo.id;
        task.fileName = FileUtils.stripExtension(rawInfo.fileName);
        task.utdid = rawInfo.utdid;
        task.filePath = rawInfo.filePath;
        task.fileSize = rawInfo.fileSize;
        task.sizeText = FileUtils.formatSize(task.fileSize);
        task.direction = 0;
        task.linkState = rawInfo.linkState;
        task.fileType = rawInfo.fileType >= 0 ? rawInfo.fileType : FileUtils.getCategoryType(task.filePath);
        task.sessionId = rawInfo.sessionId;

        this.receiveTasks.put(task.getTaskId(), task);
        return task;
    }

    /**
     * Returns a new list sorted newest first, so changing it leaves sendTasks untouched.
     */
    public final ArrayList<TransportTask> getSortedSendTasks() {
        ArrayList<TransportTask> tasks = new ArrayList<>();
        for (TransportTask task : this.sendTasks.values()) {
            tasks.add(task);
        }
        Collections.sort(tasks, sortComparator);
        return tasks;
    }

    public final TransportTask getSendTask(int taskId) {
        return sendTasks.get(taskId);
    }

    public final TransportTask getReceiveTask(int taskId) {
        return receiveTasks.get(taskId);
    }

    public final ArrayList<TransportTask> getSortedReceiveTasks() {
        ArrayList<TransportTask> tasks = new ArrayList<>();
        for (TransportTask task : this.receiveTasks.values()) {
            tasks.add(task);
        }
        Collections.sort(tasks, sortComparator);
        return tasks;
    }

    /**
     * Codes used in this class: 0 start or progress, 1 completed, 2 failed, 3 count update, 4 link
     * state. Each ResultListener is called synchronously, in registration order.
     */
    public final void notifyTaskStateChanged(int state, int taskId, boolean isReceiver) {
        for (ResultListener resultListener : this.taskListeners) {
            resultListener.onResult(state, taskId, isReceiver);
        }
    }

    public final void addTaskListener(ResultListener listener) {
        this.taskListeners.add(listener);
    }

    public final void removeTaskListener(ResultListener listener) {
        this.taskListeners.remove(listener);
    }

    /**
     * Fired after every change to pendingFiles.
     */
    private void notifyFileListeners() {
        for (StartListener onListener : this.fileListeners) {
            onListener.onStart2();
        }
    }

    public final void addFileListener(StartListener listener) {
        this.fileListeners.add(listener);
    }

    public final void removeFileListener(StartListener listener) {
        this.fileListeners.remove(listener);
    }

    public final void clearPendingFiles() {
        this.pendingFiles.clear();
        this.totalPendingSize = 0;
        notifyFileListeners();
    }

    /**
     * Returns the live map, not a copy.
     */
    public final HashMap<Integer, TransportTask> getTaskMap(boolean isSend) {
        if (isSend) {
            return this.sendTasks;
        }
        return this.receiveTasks;
    }

    /**
     * Ignores empty paths and anything that is not an existing regular file; the name loses its
     * extension, the size comes from disk and the type from the path.
     */
    public final void addFileByPath(String str) {
        if (!TextUtils.isEmpty(str)) {
            File file = new File(str);
            if (file.exists() && file.isFile()) {
                TransportFileBean fileBean = new TransportFileBean();
                fileBean.filePath = str;
                fileBean.fileName = FileUtils.stripExtension(FileUtils.getFileName(str));
                fileBean.fileSize = file.length();
                fileBean.sizeText = FileUtils.formatSize(fileBean.fileSize);
                fileBean.fileType = FileUtils.getCategoryType(str);
                addFile(fileBean);
            }
        }
    }

    /**
     * Does nothing when a file with the same hashCodeOfPath is already queued. For fileType 5 the
     * bean's typeExtra becomes the send extra, otherwise its extra.
     */
    public final void addFile(TransportFileBean fileBean) {
        if (!this.pendingFiles.containsKey(fileBean.hashCodeOfPath())) {
            TransportTask task = new TransportTask();
            if (fileBean.fileType == 5) {
                task.sendExtra = fileBean.typeExtra;
            } else {
                task.sendExtra = fileBean.extra;
            }
            task.fileName = fileBean.fileName;
            task.direction = 1;
            task.filePath = fileBean.filePath;
            task.fileSize = fileBean.fileSize;
            task.sizeText = FileUtils.formatSize(task.fileSize);
            task.tag = fileBean.tag;
            task.fileType = fileBean.fileType;
            task.note = fileBean.note;
            if (fileBean instanceof FileInfoBean) {
                task.beanInfo = ((FileInfoBean) fileBean).info;
            }
            this.pendingFiles.put(fileBean.hashCodeOfPath(), task);
            this.totalPendingSize += fileBean.fileSize;
            notifyFileListeners();
        }
    }

    /**
     * Subtracts the bean's fileSize, so totalPendingSize stays in step only while that matches the
     * size that was added.
     */
    public final void removeFile(TransportFileBean fileBean) {
        if (this.pendingFiles.containsKey(fileBean.hashCodeOfPath())) {
            this.pendingFiles.remove(fileBean.hashCodeOfPath());
            this.totalPendingSize -= fileBean.fileSize;
            notifyFileListeners();
        }
    }

    /**
     * A TransportTask is looked up by its getTaskId, any other bean by hashCodeOfPath.
     */
    public final void removeReceiveTask(TransportFileBean task) {
        int taskId;
        if (task instanceof TransportTask) {
            taskId = ((TransportTask) task).getTaskId();
        } else {
            taskId = task.hashCodeOfPath();
        }
        if (receiveTasks.containsKey(taskId)) {
            receiveTasks.remove(taskId);
        }
    }

    public final boolean containsFile(TransportFileBean fileBean) {
        return this.pendingFiles.containsKey(fileBean.hashCodeOfPath());
    }

    /**
     * Builds one file-list message for the session and sends it through MessageChannel to the
     * current remote device's ip and serverPort.
     */
    public static void sendFiles(List<FileInfo> list, String sessionId, String userName) {
        PeerInfo remoteDevice = SwofManager.getInstance().remoteDevice;
        Packet fileListPacket = TransferMessages.buildFileListMessage(list, sessionId, userName);
        MessageChannel.send(remoteDevice.ip, remoteDevice.serverPort, fileListPacket);
    }

    // 发起发送请求
    public final void sendPendingFiles() {
        // Starts a send session whose id is the current time in milliseconds. A flagged peer gets
        // every task parked in TransferManager.pendingFiles under that id, plus one file-list
        // message; other peers get each task through SwofManager.sendTransportTask. Each queued
        // task with a path moves to sendTasks and activeTasks, and their summed sizes become the
        // session total.
        ArrayList<FileInfo> socketSend;
        String sessionId = String.valueOf(System.currentTimeMillis());
        Iterator<TransportTask> iterator = this.pendingFiles.values().iterator();
        // Built before the loop, while pendingFiles still holds every queued file.
        ArrayList<FileInfo> files = getPendingFileInfos();
        SwofManager swofManager = SwofManager.getInstance();
        boolean supportBatch = swofManager.remoteDevice != null && FeatureFlags.isFlagSet(swofManager.remoteDevice.features);
        List<TransportTask> supportBatchFiles = new ArrayList<>();
        if (supportBatch) {
            socketSend = null;
        } else {
            socketSend = files;
            files = null;
        }
        long j = 0;
        PeerInfo peerInfo = SwofManager.getInstance().remoteDevice;
        while (iterator.hasNext()) {
            TransportTask task = iterator.next();
            if (task.filePath != null) {
                // Size is re-read from disk at send time; this value feeds the session total and
                // the subtraction from totalPendingSize.
                task.fileSize = new File(task.filePath).length();
                task.sizeText = FileUtils.formatSize(task.fileSize);
                task.sessionId = sessionId;
                if (!supportBatch) {
                    SwofManager.getInstance().sendTransportTask(task, socketSend);
                } else {
                    supportBatchFiles.add(task);
                }
                // 文件列表只随第一个任务发出
                socketSend = null;
                j += task.fileSize;
                if (task.utdid == null && peerInfo != null) {
                    task.utdid = peerInfo.utdid;
                }
                this.sendTasks.put(task.getTaskId(), task);
                // Removal goes through the iterator, which allows dropping entries while walking
                // the map.
                iterator.remove();
                this.totalPendingSize -= task.fileSize;
                RecordDbManager.getInstance().saveTransferAsync(task);
                addActiveTask(task);
            }
        }
        if (supportBatch) {
            TransferManager.getInstance().pendingFiles.put(sessionId, supportBatchFiles);
            sendFiles(files, sessionId, SwofManager.getInstance().getUserInfo().userId);
        }
        // Example: queued files of 3000 and 7000 bytes store 10000 under the new session id.
        this.sessionSizes.put(sessionId, j);
        notifyTaskStateChanged(0, 0, false);
        notifyFileListeners();
    }

    /**
     * The peer asked for these send tasks again (msgType 4): they go out as a new session, each
     * with the peer's resume state so that it continues the part it already holds.
     */
    public final void resume(int[] taskIds, int resumeState, String peerId) {
        // Only ids still present in sendTasks get resumeState; unknown ids are skipped here and in
        // SendFilesRunnable.
        for (int id : taskIds) {
            TransportTask task = this.sendTasks.get(id);
            if (task != null) {
                task.resumeState = resumeState;
            }
        }
        // The re-send runs off the calling thread, and SendFilesRunnable receives resumeState as
        // its linkState.
        ThreadUtils.runInBackground(new SendFilesRunnable(this, taskIds, resumeState, SwofManager.getInstance().getUserInfo().userId));
    }

    private void addActiveTask(TransportTask task) {
        if (task != null) {
            activeTasks.put(task.getTaskId(), task);
        }
    }

    private void removeActiveTask(TransportTask task) {
        if (task != null) {
            activeTasks.remove(task.getTaskId());
        }
    }

    /**
     * One FileInfo per queued task with a path, in queue order, with the size read from disk and
     * id set to getTaskId, the key sendPendingFiles uses in sendTasks.
     */
    public final ArrayList<FileInfo> getPendingFileInfos() {
        FileInfo fileInfo;
        Iterator<TransportTask> iterator = this.pendingFiles.values().iterator();
        ArrayList<FileInfo> result = new ArrayList<>();
        PeerInfo peerInfo = SwofManager.getInstance().remoteDevice;
        while (iterator.hasNext()) {
            TransportTask task = iterator.next();
            if (task.filePath != null) {
                fileInfo = new FileInfo();
                File file = new File(task.filePath);
                fileInfo.fileName = FileUtils.ensureExtension(task.fileName, task.filePath);
                fileInfo.fileSize = file.length();
                fileInfo.fileType = task.fileType;
                fileInfo.filePath = task.filePath;
                fileInfo.id = task.getTaskId();
                fileInfo.note = task.note;
                fileInfo.tag = task.tag;
                if (fileInfo.utdid == null && peerInfo != null) {
                    fileInfo.utdid = peerInfo.utdid;
                }
                fileInfo.extra = task.sendExtra;
                result.add(fileInfo);
            }
        }
        return result;
    }

    /**
     * Unlike getPendingFileInfos, carries linkState but no note, utdid or extra, and has no
     * null-path check.
     */
    public static FileInfo toFileInfo(TransportTask task) {
        FileInfo fileInfo = new FileInfo();

        File file = new File(task.filePath);
        fileInfo.fileName = FileUtils.ensureExtension(task.fileName, task.filePath);
        fileInfo.fileSize = file.length();
        fileInfo.fileType = task.fileType;
        fileInfo.filePath = task.filePath;
        fileInfo.id = task.getTaskId();
        fileInfo.tag = task.tag;
        fileInfo.linkState = task.linkState;
        return fileInfo;
    }

    /**
     * Returns the session progress in whole percent and, at most once per second, refreshes that
     * direction's speed. The total is the stored session size minus tasks in state 5; the done
     * bytes are progress times fileSize over the rest. Example: total 10,000,000 with tasks of
     * 6,000,000 at 0.5 and 4,000,000 at 1.0 gives 7,000,000 done, so 70. With no stored total it
     * returns 0.
     */
    private int updateSpeed(boolean isSend, ArrayList<TransportTask> list) {
        Iterator<TransportTask> taskIter = list.iterator();

        Long aLong = null;
        if (isSend) {
            aLong = sessionSizes.get(sendSessionId);
        } else {
            aLong = sessionSizesByPath.get(recvSessionId);
        }
        long sessionSize = 0;
        if (aLong != null) {
            sessionSize = aLong.longValue();
        }
        if (sessionSize == 0) {
            return 0;
        }

        long sentSize = 0;
        while (taskIter.hasNext()) {
            TransportTask task = taskIter.next();
            if (task.state == 5) {
                sessionSize -= task.fileSize;
            } else {
                // The compound assignment truncates the float product to long.
                sentSize += task.progress * task.fileSize;
            }
        }


        int progress = 0;
        if (sessionSize > 0) {

            progress = (int) (((((float) sentSize) / ((float) sessionSize)) * 100.0f));

            new StringBuilder("total mSendProgress  ").append(progress)
                    .append(", sent ")
                    .append(sentSize)
                    .append(", totalSize ")
                    .append(sessionSize);
        }

        // A call with no baseline only records one. Later calls more than 1000 ms after it compute
        // bytes per second, e.g. 2,000,000 then 7,000,000 bytes 2500 ms apart gives 5,000,000 ×
        // 1000 / 2500 = 2,000,000.
        if (isSend) {
            if (sendBytes == 0) {
                sendBytes = sentSize;
                sendTime = System.currentTimeMillis();
            } else {
                long current = System.currentTimeMillis() - sendTime;
                if (current > 1000) {
                    sendSpeed = (long) ((((float) (sentSize - sendBytes)) * 1000.0f) / ((float) current));
                    sendBytes = sentSize;
                    sendTime = System.currentTimeMillis();
                    // A zero or negative rate falls back to the constructor's default.
                    if (sendSpeed <= 0) {
                        sendSpeed = 5120000L;
                    }
                }
            }
        } else if (recvBytes == 0) {
            recvBytes = sentSize;
            recvTime = System.currentTimeMillis();
        } else {
            long current2 = System.currentTimeMillis() - recvTime;
            if (current2 > 1000) {
                recvSpeed = (long) ((((float) (sentSize - recvBytes)) * 1000.0f) / ((float) current2));
                recvBytes = sentSize;
                recvTime = System.currentTimeMillis();
                if (recvSpeed <= 0) {
                    recvSpeed = 5120000L;
                }
            }
        }
        return progress;
    }

    private void updateSendProgress() {
        this.sendProgress = updateSpeed(true, getTasksForSession(true));
    }

    private void updateRecvProgress() {
        this.recvProgress = updateSpeed(false, getTasksForSession(false));
    }

    /**
     * Collects the tasks of one direction whose sessionId matches the current send or receive
     * session.
     */
    private ArrayList<TransportTask> getTasksForSession(boolean isSend) {
        Iterator<TransportTask> it;
        if (isSend) {
            it = this.sendTasks.values().iterator();
        } else {
            it = this.receiveTasks.values().iterator();
        }
        ArrayList<TransportTask> tasks = new ArrayList<>();
        String sessionId = isSend ? this.sendSessionId : this.recvSessionId;
        while (it.hasNext()) {
            TransportTask task = it.next();
            if (StringUtils.sameContent(sessionId, task.sessionId)) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * Sets state 5, which updateSpeed takes out of the session total and onSpeedUpdate ignores. It
     * then deactivates the task, sends code 3, persists it and stores count, so listeners see code
     * 3 before count is set.
     */
    @Override
    public final void onCountUpdate(boolean isSend, int taskId, int count) {
        TransportTask task;
        if (isSend) {
            task = sendTasks.get(taskId);
        } else {
            task = receiveTasks.get(taskId);
        }
        if (task != null) {
            task.state = 5;
        }
        removeActiveTask(task);
        notifyTaskStateChanged(3, taskId, !isSend);
        if (task != null) {
            RecordDbManager.getInstance().saveTransferAsync(task);
            task.count = count;
        }

    }

    /**
     * Larger beginTime sorts first, e.g. 2000 before 1000; equal times keep their order because
     * Collections.sort is stable.
     */
    private static Comparator<TransportTask> sortComparator = new Comparator<TransportTask>() {
        @Override
        public int compare(TransportTask lhs, TransportTask rhs) {
            if (lhs.beginTime > rhs.beginTime) {
                return -1;
            }
            if (lhs.beginTime == rhs.beginTime) {
                return 0;
            }
            return 1;
        }
    };

    private static final class InstanceHolder {
        public static final LinkedTaskManager INSTANCE = new LinkedTaskManager();
    }
}
