/*
 * Central singleton between the transport layer and the UI: it implements TransferCallback, passes
 * its callbacks on to the registered listeners (onEnabledChanged excepted, which does nothing),
 * and holds the connected peer in remoteDevice. The transport must be assigned from outside before
 * the connect, scan and stop calls act; while it is null they are skipped, and connect logs an
 * error event instead. Outgoing files leave through sendTransportTask, which packs a task into an
 * Intent for TransferManager, and the local profile reaches the peer through sendUserInfo. On
 * disconnect it clears the peer, marks in-flight send and receive tasks as failed and persists
 * them. The default configuration and the local user profile are built lazily on first use.
 */
package com.dorrorex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.imageloader.ImageDisplayer;
import com.sdkconfig.SdkConfig;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.listener.LoadListener;
import com.dorrorex.listener.MessageListener;
import com.dorrorex.listener.TransferCallback;
import com.dorrorex.model.FileInfo;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.TransportTask;
import com.dorrorex.model.UserInfo;
import com.dorrorex.stats.WaLog;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.transport.FeatureFlags;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.transport.MessageChannel;
import com.dorrorex.transport.Packet;
import com.dorrorex.transport.ReceiveService;
import com.dorrorex.transport.TransferManager;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.StringUtils;
import com.dorrorex.wifi.ApController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SwofManager implements TransferCallback {
    /**
     * Cached copy of the holder's instance; getInstance fills it on the first call, and the
     * holder's class initialisation creates the object once.
     */
    private static SwofManager instance;
    /**
     * Also reachable through getConfig, which builds a default while this is null; the setTitle,
     * setSubtitle and setIconUrl setters do nothing until a config exists.
     */
    public SdkConfig config;
    public Context context;
    public int errorCount;
    public ImageDisplayer imageLoader;
    /**
     * Set to true in onDeviceStatus and back to false in onDeviceFilesUpdated.
     */
    public boolean isConnected;
    public boolean isConnecting;
    /**
     * Assigned from outside; while it is null, connect only logs an event and the scan, stop,
     * status and access-point calls are skipped.
     */
    public ApController transport;
    /**
     * Set by connect; while it is false, a file status of 101 makes onFileStatus remove the
     * configured networks from the transport.
     */
    public boolean transferStarted;
    /**
     * Volatile because sendUserInfo reads it on a background thread; null means no peer, and
     * sendTransportTask, connectRemote and sendUserInfo then send nothing.
     */
    public volatile PeerInfo remoteDevice = null;
    /**
     * Built once by getUserInfo under double-checked locking, which relies on this field being
     * volatile.
     */
    private volatile UserInfo userInfo = null;
    public int state = 0;
    /**
     * Receivers of the forwarded callbacks, called in registration order on whatever thread
     * delivered the callback; a listener added twice is called twice.
     */
    public ArrayList<TransferCallback> listeners = new ArrayList<>();
    /**
     * Runs ConnectToApTask so that joining an access point does not block the caller.
     */
    public ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The JVM initialises this holder on its first reference, so the instance is created lazily
     * and once.
     */
    private static final class SingletonHolder {
        public static final SwofManager instance = new SwofManager((byte) 0);

        private SingletonHolder() {
        }
    }

    private SwofManager() {
        this.errorCount = 0;
        this.isConnecting = false;
        this.isConnected = false;
        this.transferStarted = false;
    }

    /**
     * Used by the holder; the byte argument is ignored and construction goes through the private
     * constructor.
     */
    SwofManager(byte b) {
        this();
    }

    public static SwofManager getInstance() {
        if (instance == null) {
            instance = SingletonHolder.instance;
        }
        return instance;
    }

    /**
     * These setters write through to an existing config only; before getConfig or an assignment
     * creates one, the value is dropped.
     */
    public final void setTitle(String str) {
        if (this.config != null) {
            this.config.title = str;
        }
    }

    public final void setSubtitle(String str) {
        if (this.config != null) {
            this.config.subtitle = str;
        }
    }

    public final void setIconUrl(String str) {
        if (this.config != null) {
            this.config.iconUrl = str;
        }
    }

    public final void addListener(TransferCallback transferCallback) {
        this.listeners.add(transferCallback);
    }

    public final void removeListener(TransferCallback transferCallback) {
        this.listeners.remove(transferCallback);
    }

    /**
     * Packs the task into an Intent and passes it straight to TransferManager.handleIntent rather
     * than starting a service; nothing happens when no peer is known. Target ip and port come from
     * remoteDevice, the name is given an extension from the path by FileUtils.ensureExtension, and
     * getTaskId may assign the task's id at this point.
     */
    public final void sendTransportTask(TransportTask transportTask, ArrayList<FileInfo> arrayList) {
        if (this.remoteDevice != null) {
            Intent intent = new Intent();
            intent.putExtra("action_name", 102);
            intent.putExtra("transfer_to_ip", this.remoteDevice.ip);
            intent.putExtra("port", this.remoteDevice.serverPort);
            intent.putExtra("file_name", FileUtils.ensureExtension(transportTask.fileName, transportTask.filePath));
            intent.putExtra("file_path", transportTask.filePath);
            intent.putExtra("file_size", transportTask.fileSize);
            // The width-to-height ratio extra is added only for file types 5 and 2; other types
            // carry no such extra.
            if (transportTask.fileType == 5 || transportTask.fileType == 2) {
                intent.putExtra("w_h_ration", transportTask.widthHeightRatio);
            }
            intent.putExtra("task_id", transportTask.getTaskId());
            intent.putExtra("packageId", transportTask.sessionId);
            intent.putExtra("fileType", transportTask.fileType);
            intent.putExtra("file_suffix", FileUtils.getFileExtension(transportTask.filePath, true));
            // The ArrayList of Serializable FileInfo objects travels as a Serializable extra.
            intent.putExtra("file_infos", arrayList);
            intent.putExtra("resume_state", transportTask.resumeState);
            TransferManager.getInstance().handleIntent(intent);
        }
    }

    /**
     * When the flag is false the peer is looked up under ShareConfig.hostIp, otherwise under the
     * given key; the result, which is null if the map lacks that key, becomes remoteDevice and is
     * saved as a connection record before listeners are told, so they already see the new peer.
     */
    @Override
    public final void onDeviceStatus(boolean z, String str, Map<String, PeerInfo> map) {
        PeerInfo peerInfo;
        this.isConnected = true;
        if (!z) {
            peerInfo = map.get(ShareConfig.hostIp);
        } else {
            peerInfo = map.get(str);
        }
        this.remoteDevice = peerInfo;
        RecordDbManager.getInstance().saveConnect(this.remoteDevice);
        Iterator<TransferCallback> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onDeviceStatus(z, str, map);
        }
    }

    /**
     * Not forwarded to listeners; the call has no effect.
     */
    @Override
    public final void onEnabledChanged(boolean z) {
    }

    /**
     * Handles loss of the peer: listeners are notified with remoteDevice already null, then every
     * send and receive task is closed out and persisted, and finally progress counters and active
     * tasks are cleared before a state-change notification with 2, 0 and false.
     */
    @Override
    public final void onDeviceFilesUpdated(boolean z, String str, Map<String, PeerInfo> map) {
        this.isConnected = false;
        this.remoteDevice = null;
        Iterator<TransferCallback> it3 = this.listeners.iterator();
        while (it3.hasNext()) {
            it3.next().onDeviceFilesUpdated(z, str, map);
        }
        LinkedTaskManager linkedTaskManager = LinkedTaskManager.getInstance();
        Iterator<TransportTask> it4 = linkedTaskManager.sendTasks.values().iterator();
        while (it4.hasNext()) {
            TransportTask next = it4.next();
            // Statuses 2 and 3 count as in flight; they become status 1 with elapsed time measured
            // from beginTime, or 0 if it never started.
            if (next.state == 2 || next.state == 3) {
                next.state = 1;
                next.errorMessage = AppContextHolder.context.getString(R.string.swof_transport_error_connect_break);
                next.errorCode = 208;
                next.duration = next.beginTime > 0 ? System.currentTimeMillis() - next.beginTime : 0L;
            }
            // Every send task is saved twice over, asynchronously as a transfer and as a record,
            // whether or not it was just marked failed.
            RecordDbManager.getInstance().saveTransferAsync(next);
            RecordDbManager.getInstance().saveRecord(next);
        }
        Iterator<TransportTask> it5 = linkedTaskManager.receiveTasks.values().iterator();
        while (it5.hasNext()) {
            TransportTask next2 = it5.next();
            if (next2.state == 2 || next2.state == 3) {
                next2.state = 1;
                next2.errorMessage = AppContextHolder.context.getString(R.string.swof_transport_error_connect_break);
                next2.errorCode = 208;
                next2.duration = next2.beginTime > 0 ? System.currentTimeMillis() - next2.beginTime : 0L;
                // Receive tasks also get their retry count reset; send tasks keep theirs.
                next2.retryCount = 0;
            }
            RecordDbManager.getInstance().saveTransferAsync(next2);
            RecordDbManager.getInstance().saveRecord(next2);
        }
        linkedTaskManager.recvProgress = 0;
        linkedTaskManager.sendProgress = 0;
        linkedTaskManager.activeTasks.clear();
        linkedTaskManager.notifyTaskStateChanged(2, 0, false);
    }

    /**
     * Plain forwarder, as are the callbacks below apart from the extra step in onFileStatus:
     * listeners are called in list order, and one that throws stops the rest from being called.
     */
    @Override
    public final void onConnectionResult(boolean z, int i, String str) {
        Iterator<TransferCallback> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onConnectionResult(z, i, str);
        }
    }

    @Override
    public final void onStateChanged(int i) {
        Iterator<TransferCallback> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onStateChanged(i);
        }
    }

    @Override
    public final void onFilesLoaded(Map<String, PeerInfo> map) {
        Iterator<TransferCallback> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onFilesLoaded(map);
        }
    }

    @Override
    public final void onFileStatus(int i, int i2, int i3, String str) {
        Iterator<TransferCallback> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onFileStatus(i, i2, i3, str);
        }
        // getInstance() is this same singleton. Status 101 removes the configured networks only
        // while no connect() has set transferStarted.
        if (i == 101 && !getInstance().transferStarted && this.transport != null) {
            this.transport.removeConfiguredNetworks();
        }
    }

    @Override
    public final void onProgress(int i, int i2) {
        Iterator<TransferCallback> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onProgress(i, i2);
        }
    }

    @Override
    public final void onFinished() {
        Iterator<TransferCallback> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onFinished();
        }
    }

    /**
     * Sends this side's status to the known peer's ip and server port; skipped without a peer or a
     * transport.
     */
    public final void connectRemote() {
        if (this.remoteDevice != null && this.transport != null) {
            this.transport.sendStatus(this.remoteDevice.ip, this.remoteDevice.serverPort);
        }
    }

    public final void connect(String str, MessageListener messageListener) {
        if (this.transport == null) {
            WaLog.Builder event = new WaLog.Builder();
            event.logType = "event";
            event.action = "t_error";
            event.error = "create null";
            event.send();
            return;
        }
        // Set before the hotspot check, so even the hotspot branch stops later 101 statuses from
        // removing networks.
        getInstance().transferStarted = true;
        // In hotspot mode no host connection is made; the listener instead receives message 14
        // with the given string and 300, and a null listener receives nothing.
        if (isHotspotMode()) {
            if (messageListener != null) {
                messageListener.onMessage(14, str, 300);
                return;
            }
            return;
        }
        this.transport.connectToHost(str, messageListener);
    }

    /**
     * Joins a sender's access point on the transport, off the calling thread (ConnectToApTask); the
     * last argument is the sender's user id, sent with the connect request once the link is up.
     */
    public final void connectToWifiAp(String ssid, String password, int port, String extra) {
        if (this.transport != null) {
            // The task reads manager.transport again when it runs, so this check covers only the
            // moment of submission.
            this.executor.execute(new ConnectToApTask(this, ssid, password, port, extra));
        }
    }

    public final void startScanning(LoadListener callback) {
        if (this.transport != null) {
            this.transport.startScanning(callback);
        }
    }

    /**
     * Only scanning is stopped; stopTransfer clears the transport's listener and stopTransport
     * removes its configured networks.
     */
    public final void stopAll() {
        if (this.transport != null) {
            this.transport.stopScanning();
        }
    }

    public final void resumeSocket() {
        if (this.transport != null) {
            this.transport.resumeScanning();
        }
    }

    public final void pauseSocket() {
        if (this.transport != null) {
            this.transport.pauseScanning();
        }
    }

    /**
     * A ReceiveService listen port of -1 counts as hotspot mode, which makes connect answer its
     * listener instead of joining a host.
     */
    public static boolean isHotspotMode() {
        return ReceiveService.listenPort == -1;
    }

    public final void stopTransfer() {
        if (this.transport != null) {
            this.transport.clearListener();
        }
    }

    public final void stopTransport() {
        if (this.transport != null) {
            this.transport.removeConfiguredNetworks();
        }
    }

    /**
     * Joins rootPath, the file separator and the category folder for the given name, so a root of
     * /r and a folder of X give /r/X; getConfig creates the default config if none is set.
     */
    public final String getFilePathFor(String str) {
        return getConfig().rootPath + File.separator + FileUtils.getCategoryFolderName(str);
    }

    /**
     * Lazily builds the local profile: a fresh UserInfo gets a new unique id, then the stored name
     * and avatar index from the private swof_setting preferences are applied when present. An
     * avatarIndex of -1 means absent and leaves the default of 0.
     */
    public final UserInfo getUserInfo() {
        if (this.userInfo == null) {
            synchronized (this) {
                if (this.userInfo == null) {
                    UserInfo userInfo = new UserInfo();
                    SharedPreferences sharedPreferences = AppContextHolder.context.getSharedPreferences("swof_setting", Context.MODE_PRIVATE);
                    String string2 = sharedPreferences.getString("userName", null);
                    if (string2 != null) {
                        userInfo.setName(string2);
                    }
                    int i = sharedPreferences.getInt("avatarIndex", -1);
                    if (i != -1) {
                        userInfo.avatarIndex = i;
                    }
                    // Runs even without a stored name, so the name falls back to the device model
                    // or brand.
                    userInfo.normalizeName();
                    // Starts background Base64 encoding of the avatar only when avatarIndex is 1.
                    userInfo.loadAvatar();
                    // Assigned last, so other threads never see a half-built profile through the
                    // volatile field.
                    this.userInfo = userInfo;
                }
            }
        }
        return this.userInfo;
    }

    /**
     * Lazily creates a default config without locking; all fields are filled in before init is
     * called with the application context.
     */
    public final SdkConfig getConfig() {
        if (this.config == null) {
            HashMap<Integer, Integer> hashMap = new HashMap<>();
            hashMap.put(0, 1);
            hashMap.put(1, 2);
            hashMap.put(2, 5);
            hashMap.put(3, 3);
            hashMap.put(4, 4);
            hashMap.put(5, 6);
            String appName = CommonUtils.getAppName(AppContextHolder.context);
            // One specific app name is replaced by another before it is used as the title prefix,
            // as appName and as the key into the avatar and QR image tables.
            if ("UC Share".equals(appName)) {
                appName = "VShare";
            }
            this.config = new SdkConfig();
            SdkConfig sdkConfig = this.config;
            sdkConfig.themeColor = AppContextHolder.context.getResources().getColor(R.color.swof_main_theme_color);
            sdkConfig.accentColor = AppContextHolder.context.getResources().getColor(R.color.swof_main_theme_color);
            // For example, an app name of A gives the title A_default.
            sdkConfig.title = appName + "_default";
            sdkConfig.tabTypes = hashMap;
            // This loader draws nothing, so images stay blank until another loader is set on the
            // config.
            sdkConfig.imageLoader = new ImageDisplayer() {
                @Override
                public final void displayImage(ImageView imageView, String str) {
                }
            };
            sdkConfig.appName = appName;
            sdkConfig.avatarUrl = ShareConfig.appAvatars.get(appName);
            sdkConfig.qrImageUrl = ShareConfig.appQrImages.get(appName);
            sdkConfig.reportUrl = "https://applog.example/";
            sdkConfig.init(AppContextHolder.context);
            WaLog.Builder event = new WaLog.Builder();
            event.logType = "event";
            event.action = "init_error";
            event.send();
        }
        return this.config;
    }

    /**
     * Sends the local profile only when a peer is known and FeatureFlags.isFlagSet accepts its
     * feature mask; a null user or a blank userId sends nothing. The packet is built on a
     * background thread: message type 5, the id under u, the name under n when not blank, the
     * avatar index under a, and the avatar file's bytes as body when the index is 1.
     */
    public final void sendUserInfo(final UserInfo userInfo) {
        if (this.remoteDevice != null && FeatureFlags.isFlagSet(this.remoteDevice.features)) {
            if (userInfo == null || StringUtils.isBlank(userInfo.userId)) {
                new StringBuilder("createUserInfoMessage error: user is null:").append(userInfo);
            } else {
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public final void run() {
                        Packet packet = new Packet();
                        packet.putInt("msgType", 5);
                        packet.putString("u", userInfo.userId);
                        if (!StringUtils.isBlank(userInfo.name)) {
                            packet.putString("n", userInfo.name);
                        }
                        packet.putInt("a", userInfo.avatarIndex);
                        if (userInfo.avatarIndex == 1) {
                            packet.setBody(CommonUtils.readFileBytes(UserInfo.getAvatarFile(userInfo.userId)));
                        }
                        // remoteDevice is read again on the worker thread and may have become null
                        // by then, so nothing is sent in that case.
                        PeerInfo peer = SwofManager.this.remoteDevice;
                        if (peer != null) {
                            MessageChannel.send(peer.ip, peer.serverPort, packet);
                        }
                    }
                });
            }
        }
    }

    /**
     * Carries the arguments of connectToWifiAp to the executor; run calls whatever
     * manager.transport holds at that moment.
     */
    public static final class ConnectToApTask implements Runnable {
        final SwofManager manager;
        final String ssid;
        final String password;
        final int port;
        final String extra;

        public ConnectToApTask(SwofManager manager, String ssid, String password, int port, String extra) {
            this.manager = manager;
            this.ssid = ssid;
            this.password = password;
            this.port = port;
            this.extra = extra;
        }

        @Override
        public final void run() {
            this.manager.transport.connectToAp(this.ssid, this.password, this.port, this.extra);
        }
    }
}
