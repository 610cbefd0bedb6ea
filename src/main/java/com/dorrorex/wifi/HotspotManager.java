/*
 * Drives Android Wi-Fi for both sides of a hotspot link, with SwofManager's transferStarted flag
 * selecting the host path. On the host side, connectToHost runs configureAndConnect on a
 * single-thread executor. That call reuses a running hotspot whose SSID and key management match
 * the configuration built for peerName, or else restarts the hotspot with it. On the client side,
 * connectToAp saves a configuration for the target SSID and schedules a RetryTask that reconnects
 * until the saved network id is active or attempts run out. changeConnectState is the shared point
 * that records connectState and informs the listener or the host. release undoes the receiver
 * registration, executors and Wi-Fi lock set up along the way.
 */
package com.dorrorex.wifi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.listener.LoadListener;
import com.dorrorex.listener.MessageListener;
import com.dorrorex.stats.WaLog;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.transport.ReceiveService;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.WifiApUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class HotspotManager implements ApController {
    /**
     * Names for Wi-Fi and hotspot state codes, read through stateName.
     */
    private static final SparseArray<String> stateNames = new SparseArray();
    /**
     * One thread, so queued configureAndConnect calls run one at a time in submission order.
     */
    private final Executor executor = Executors.newFixedThreadPool(1);
    String localIp;
    String serverIp;
    WifiManager wifiManager;
    WifiApManager apHelper;
    private LoadListener callback;
    MessageListener listener;
    private Context context;
    String peerName = "";
    String groupOwnerIp;
    /**
     * Values used here: 0 reset by connectToHost, 1 when enabling Wi-Fi fails, 2 while a client
     * connects, 3 once connected. RetryTask keeps reconnecting only while this is 2.
     */
    int connectState;
    private Handler handler = new Handler();
    /**
     * -1 means no saved network. It is set by createConfiguration or from the current connection,
     * and isConnectedToAp compares against it.
     */
    private int networkId = -1;
    private final ScheduledExecutorService scheduler;
    /**
     * The periodic RetryTask. It is cancelled before a new one is scheduled, so only one retry
     * loop runs at a time.
     */
    private ScheduledFuture retryFuture;
    private int port;
    private String ssid = "";
    private String password;
    private boolean receiverRegistered;
    private ApStateReceiver receiver;
    private WifiManager.WifiLock hotspotLock;
    /**
     * While this is null, RetryTask stops and reports failure 116.
     */
    WifiConfiguration apConfig;

    static {
        stateNames.put(WifiManager.WIFI_STATE_DISABLING, "WIFI_STATE_DISABLING");
        stateNames.put(WifiManager.WIFI_STATE_DISABLED, "WIFI_STATE_DISABLED");
        stateNames.put(WifiManager.WIFI_STATE_ENABLING, "WIFI_STATE_ENABLING");
        stateNames.put(WifiManager.WIFI_STATE_ENABLED, "WIFI_STATE_ENABLED");
        stateNames.put(WifiManager.WIFI_STATE_UNKNOWN, "WIFI_STATE_UNKNOWN");
        stateNames.put(10, "WIFI_AP_STATE_DISABLING");
        stateNames.put(11, "WIFI_AP_STATE_DISABLED");
        stateNames.put(12, "WIFI_AP_STATE_ENABLING");
        stateNames.put(13, "WIFI_AP_STATE_ENABLED");
        stateNames.put(14, "WIFI_AP_STATE_FAILED");
    }

    /**
     * A null context falls back to AppContextHolder.context, logging each null. With no
     * WifiManager, no receiver is registered and apHelper stays null, so later connect calls fail
     * at once.
     */
    public HotspotManager(Context context) {
        this.context = context;
        if (this.context == null) {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "event";
            builder.action = "t_error";
            builder.error = "connector context null";
            builder.send();
            this.context = AppContextHolder.context;
            if (this.context == null) {
                WaLog.Builder builder2 = new WaLog.Builder();
                builder2.logType = "event";
                builder2.action = "t_error";
                builder2.error = "connector context2 null";
                builder2.send();
            }
        }
        if (this.context != null) {
            this.wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (this.wifiManager != null) {
                // Null when the hotspot API is unsupported; connectToAp then reports 116 and
                // configureAndConnect returns false.
                this.apHelper = WifiApManager.isApSupported() ? new WifiApManager(this.wifiManager) : null;
                this.receiver = new ApStateReceiver(this);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.wifi.STATE_CHANGE");
                intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
                intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
                this.context.registerReceiver(this.receiver, intentFilter);
                this.context.startService(new Intent(this.context, ReceiveService.class));
                this.receiverRegistered = true;
            }
        }
        this.scheduler = Executors.newScheduledThreadPool(2);
        this.localIp = "192.168.43." + ((int) ((Math.random() * 252.0d) + 2.0d));
        this.groupOwnerIp = com.dorrorex.ShareConfig.hostIp;
        this.serverIp = com.dorrorex.ShareConfig.hostIp;
    }

    @Override
    public final void connectToHost(String hostName, MessageListener listener) {
        // connectState is reset to 0 so that the later change to 3 counts as a change in
        // changeConnectState, which ignores a repeated state.
        this.listener = listener;
        this.peerName = hostName;
        this.connectState = 0;
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                HotspotManager.this.configureAndConnect();
            }
        });
    }

    @Override
    public final void startScanning(LoadListener callback) {
        this.callback = callback;
        int targetSdkVersion = CommonUtils.getTargetSdkVersion(this.context);
        // Only on API 23 and above with target SDK 23 or more, and location services off, is
        // onLoadStarted called; the scan below still starts either way.
        if (targetSdkVersion >= 23 && Build.VERSION.SDK_INT >= 23 && !CommonUtils.isLocationEnabled(this.context)) {
            new StringBuilder("WifiReceiver -> targetSdkVersion:").append(targetSdkVersion).append(", api version:").append(Build.VERSION.SDK_INT);
            callback.onLoadStarted();
        }
        if (this.wifiManager != null) {
            WifiScanThread.startScan(callback);
        }
    }

    @Override
    public final void stopScanning() {
        // Clearing the callback here does not touch the one held by the scan thread, which the
        // static stopScan ends.
        this.callback = null;
        WifiScanThread.stopScan();
    }

    @Override
    public final void resumeScanning() {
        WifiScanThread.resumeScan();
    }

    @Override
    public final void pauseScanning() {
        WifiScanThread.pause();
    }

    @Override
    public final void connectToAp(String ssid, String name, int port, String password) {
        boolean isServer = SwofManager.getInstance().transferStarted;
        if (this.apHelper == null) {
            reportFailure(isServer, 116, "WifiApManager is null");
            return;
        }
        WifiScanThread.pause();
        this.ssid = ssid;
        this.port = port;
        this.password = password;
        // State 2 marks a client connect in progress; RetryTask reconnects only while it holds.
        this.connectState = 2;
        WifiInfo connectionInfo = this.wifiManager.getConnectionInfo();
        // WifiInfo reports the SSID wrapped in double quotes, so "swof-x" is compared as
        // "\"swof-x\"". A match skips configuration and goes straight to the connected path below.
        if (connectionInfo == null || !("\"" + this.ssid + "\"").equals(connectionInfo.getSSID())) {
            if (!this.apHelper.setWifiEnabled(this.wifiManager, this.apHelper, true)) {
                // If Wi-Fi cannot be enabled, state 1 is recorded and no configuration is saved.
                changeConnectState(1, 0);
                return;
            }
            // True is passed to createConfiguration only when the second argument is non-empty.
            WifiConfiguration createConfiguration = createConfiguration(!TextUtils.isEmpty(name));
            ApStateManager instance = ApStateManager.getInstance();
            boolean isOpenNetwork = WifiApUtil.isOpenNetwork(createConfiguration);
            instance.connectStage.markConnected(isOpenNetwork);
            if (createConfiguration != null) {
                this.apConfig = createConfiguration;
                try {
                    // Any earlier retry loop is cancelled so only one RetryTask runs.
                    if (this.retryFuture != null) {
                        this.retryFuture.cancel(true);
                    }
                    // The Motorola G4 check adds a disconnect first; both branches then schedule
                    // retries whose first run is immediate.
                    if (CommonUtils.isMotorolaG4()) {
                        this.wifiManager.disconnect();
                        scheduleRetry();
                        return;
                    }
                    scheduleRetry();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            // A null configuration means no valid network id was obtained, reported as 116.
            reportFailure(isServer, 116, null);
            return;
        }
        // Already connected to the requested network.
        WifiApManager.connectAsync(this.wifiManager, this.context);
        changeConnectState(3, 0);
        this.apConfig = findConfigByNetId(connectionInfo);
        // The current network id is stored so that isConnectedToAp matches this connection.
        this.networkId = WifiApManager.getNetworkId(connectionInfo);
        ApStateManager.getInstance();
        ApStateManager.reportAppEventAgain();
    }

    @Override
    public final void sendStatus(String action, int what) {
        CommonUtils.sendActionToHost(action, what);
    }

    @Override
    public final void removeConfiguredNetworks() {
        int i = 0;
        // The host side only turns its hotspot off. The client side removes every saved network
        // whose quoted SSID equals the last joined ssid.
        if (SwofManager.getInstance().transferStarted) {
            if (this.apHelper != null) {
                this.apHelper.setApEnabled(null, false);
            }
        } else {
            WifiManager wifiManager = this.wifiManager;
            CharSequence charSequence = this.ssid;
            List configuredNetworks = wifiManager.getConfiguredNetworks();
            ArrayList arrayList;
            if (configuredNetworks != null) {
                arrayList = new ArrayList();
                Iterator it = configuredNetworks.iterator();
                while (it.hasNext()) {
                    WifiConfiguration wifiConfiguration = (WifiConfiguration) it.next();
                    if (!TextUtils.isEmpty(wifiConfiguration.SSID) && wifiConfiguration.SSID.equals("\"" + charSequence + "\"")) {
                        arrayList.add(wifiConfiguration);
                    }
                }
            } else {
                arrayList = null;
            }
            if (arrayList != null) {
                int size = arrayList.size();
                if (size > 0) {
                    while (i < size) {
                        WifiConfiguration wifiConfiguration2 = (WifiConfiguration) arrayList.get(i);
                        if (wifiConfiguration2 != null) {
                            removeNetworkById(wifiConfiguration2.networkId);
                        }
                        i++;
                    }
                }
            }
        }
        // Clearing ssid means a later changeConnectState(3) on the client will not take the Wi-Fi
        // lock.
        this.ssid = "";
    }

    @Override
    public final void release() {
        // All teardown sits in one try block, so an exception at any step skips the steps after it
        // and is discarded.
        try {
            if (this.receiverRegistered) {
                if (this.receiver != null) {
                    this.context.unregisterReceiver(this.receiver);
                }
                this.receiverRegistered = false;
            }
            this.listener = null;
            // Removing handler callbacks drops a pending message-15 post from configureAndConnect.
            this.handler.removeCallbacksAndMessages(null);
            cancelRetry();
            // shutdownNow interrupts a RetryTask that is running and drops any queued run.
            this.scheduler.shutdownNow();
            ((ExecutorService) this.executor).shutdown();
            setWifiLockHeld(false);
        } catch (Exception e) {
        }
    }

    /**
     * Used with 116 when there is no helper or configuration and with 117 when retries fail. The
     * code also goes to the dispatcher and into the "t_coa_fail" stage report.
     */
    static void reportFailure(boolean isServer, int error, String message) {
        ShareEventDispatcher.getInstance().notifyTransferEvent(isServer, error, message);
        ApStateManager.getInstance().createStage.reportStage("t_coa_fail", error, message);
    }

    @Override
    public final void clearListener() {
        this.listener = null;
    }

    /**
     * Acts only on an actual change of state. Server: state 3 is reported to the listener as
     * message 13, the hotspot closing after it was up (304) as 11, and any other state as 14.
     * Client: reaching 3 with an SSID holds the Wi-Fi lock and sends a connect request to the
     * host; any other state releases the lock.
     */
    final void changeConnectState(final int state, final int status) {
        if (this.connectState != state) {
            this.connectState = state;
            boolean isServer = SwofManager.getInstance().transferStarted;
            new StringBuilder("changeConnectState, isServer:").append(isServer).append(", state:").append(state);
            if (isServer) {
                // The listener is read when the runnable runs on the main thread, so clearing it
                // after posting suppresses the message.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (HotspotManager.this.listener != null) {
                            HotspotManager.this.listener.onMessage(state == 3 ? 13 : status == 304 ? 11 : 14, HotspotManager.this.peerName, status);
                        }
                    }
                });
            } else if (state != 3 || TextUtils.isEmpty(this.ssid)) {
                setWifiLockHeld(false);
            } else {
                setWifiLockHeld(true);
                ApStateManager instance = ApStateManager.getInstance();
                instance.createStage.reportStage("t_coa_ok", 0, null);
                instance.disconnectStage.markConnected(instance.createStage.connected);
                // Uses the port and password stored by the last connectToAp call.
                CommonUtils.sendConnectRequest(com.dorrorex.ShareConfig.hostIp, this.port, this.password);
            }
        }
    }

    final void cancelRetry() {
        try {
            if (this.retryFuture != null) {
                // cancel(true) interrupts a run in progress; nulling the field lets the next
                // scheduleRetry start fresh.
                this.retryFuture.cancel(true);
                this.retryFuture = null;
            }
        } catch (Throwable th) {
        }
    }

    final boolean isConnectedToAp() {
        int networkId = WifiApManager.getNetworkId(this.wifiManager.getConnectionInfo());
        // True only when the current network id is not -1 and equals the saved one. For example,
        // saved 7 and current 7 gives true; current -1 gives false.
        if (networkId == -1 || networkId != this.networkId) {
            return false;
        }
        return true;
    }

    // Uses the hidden connect APIs where available, falling back to enableNetwork.
    final boolean reconnect() {
        boolean connected = true;
        // On API 16–17, connect(int, ActionListener) is called by reflection with a null listener.
        // A successful call leaves the result true; any exception falls back to enableNetwork.
        if (Build.VERSION.SDK_INT == 16 || Build.VERSION.SDK_INT == 17) {
            try {
                WifiManager.class.getMethod("connect", new Class[]{Integer.TYPE, Class.forName("android.net.wifi.WifiManager$ActionListener")})
                        .invoke(this.wifiManager, new Object[]{Integer.valueOf(this.networkId), null});
            } catch (Exception th) {
                new StringBuilder().append(th);
                connected = this.wifiManager.enableNetwork(this.networkId, true);
            }
        } else if (Build.VERSION.SDK_INT < 11) {
            connected = this.wifiManager.enableNetwork(this.networkId, true);
        } else if (Build.VERSION.SDK_INT <= 15) {
            try {
                // On API 11–15 the one-argument connectNetwork is tried by reflection the same
                // way.
                WifiManager.class.getMethod("connectNetwork", new Class[]{Integer.TYPE}).invoke(this.wifiManager, new Object[]{Integer.valueOf(this.networkId)});
            } catch (Exception e) {
                connected = this.wifiManager.enableNetwork(this.networkId, true);
            }
        } else {
            // On API 18 and above, enableNetwork with disableOthers true is the only route.
            connected = this.wifiManager.enableNetwork(this.networkId, true);
        }
        return connected;
    }

    private boolean configureAndConnect() {
        if (this.apHelper == null) {
            return false;
        }
        // Stops a client retry loop before the hotspot is set up.
        cancelRetry();
        int i = this.networkId;
        // The previously joined network is forgotten; only the disable step is skipped on API 21.
        if (i != -1) {
            if (Build.VERSION.SDK_INT != 21) {
                this.wifiManager.disableNetwork(i);
            }
            removeNetworkById(i);
        }
        this.apHelper.setWifiEnabled(this.wifiManager, this.apHelper, false);
        boolean z = false;
        if (this.apHelper != null) {
            WifiConfiguration apConfig = this.apHelper.getApConfig();
            // State 13 is the enabled hotspot state in stateNames, so reuse is considered only
            // while the hotspot is up.
            if (apConfig != null && this.apHelper.getApState() == 13) {
                WifiConfigurationHelper instance = WifiConfigurationHelper.getInstance();
                String str = this.peerName;
                // 0 when the running hotspot already matches the wanted configuration
                int i2 = 1;
                if (apConfig != null) {
                    WifiConfiguration wifiConfiguration = new WifiConfiguration();
                    instance.configureNetwork(wifiConfiguration, str);
                    // The running hotspot is reused only if both its SSID and its key management
                    // match a fresh configuration built for peerName.
                    if (apConfig.SSID.equals(wifiConfiguration.SSID) && apConfig.allowedKeyManagement.equals(wifiConfiguration.allowedKeyManagement)) {
                        i2 = 0;
                    }
                }
                if (i2 == 0) {
                    z = true;
                }
            }
        }
        if (z) {
            changeConnectState(3, 0);
            ApStateManager.getInstance();
            ApStateManager.reportAppEvent();
            return true;
        } else if (this.apHelper == null) {
            return false;
        } else {
            // Otherwise the hotspot is turned off if on, Wi-Fi is disabled, and the hotspot is
            // started with the fresh configuration.
            if (this.apHelper != null && WifiApManager.isApEnabled(this.wifiManager)) {
                this.apHelper.setApEnabled(null, false);
            }
            WifiApManager.disableWifi(this.wifiManager);
            WifiApManager wifiApManager = this.apHelper;
            WifiConfiguration wifiConfiguration2 = new WifiConfiguration();
            WifiConfigurationHelper.getInstance().configureNetwork(wifiConfiguration2, this.peerName);
            boolean apEnabled = wifiApManager.setApEnabled(wifiConfiguration2, true);
            // On API 25 and above, message 15 is also posted to the listener through the handler.
            if (Build.VERSION.SDK_INT >= 25) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (HotspotManager.this.listener != null) {
                            HotspotManager.this.listener.onMessage(15, HotspotManager.this.peerName, 0);
                        }
                    }
                });
            }
            return apEnabled;
        }
    }

    private WifiConfiguration findConfigByNetId(WifiInfo wifiInfo) {
        int networkId = WifiApManager.getNetworkId(wifiInfo);
        List<WifiConfiguration> configuredNetworks = this.wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                if (networkId == wifiConfiguration.networkId) {
                    return wifiConfiguration;
                }
            }
        }
        return null;
    }

    private WifiConfiguration createConfiguration(boolean hasValidPassword) {
        WifiConfigurationHelper.getInstance();
        // Every saved network with this SSID is removed first, so the new configuration does not
        // sit beside stale copies.
        for (Integer intValue : (List<Integer>) WifiConfigurationHelper.findNetworkIds(this.wifiManager, this.ssid)) {
            removeNetworkById(intValue.intValue());
        }
        WifiConfigurationHelper.getInstance();
        WifiConfiguration buildConfiguration = WifiConfigurationHelper.buildConfiguration(this.wifiManager, this.ssid, hasValidPassword);
        WifiApManager.setStaticIp(buildConfiguration, this);
        WifiConfigurationHelper.getInstance();
        int num = -1;
        // After building, the last matching id found, if any, is kept and updated in place. If the
        // update returns -1, that earlier id is kept.
        for (Integer intValue2 : (List<Integer>) WifiConfigurationHelper.findNetworkIds(this.wifiManager, this.ssid)) {
            num = intValue2;
        }
        if (num != -1) {
            buildConfiguration.networkId = num;
            num = this.wifiManager.updateNetwork(buildConfiguration);
            if (num == -1) {
                num = buildConfiguration.networkId;
                new StringBuilder("updated network:").append(num).append(" failed");
            }
        }
        // addNetwork runs only when no existing id was assigned above.
        if (buildConfiguration.networkId == -1) {
            num = this.wifiManager.addNetwork(buildConfiguration);
        }
        buildConfiguration.networkId = num;
        this.networkId = num;
        // A negative id returns null, which connectToAp reports as failure 116. For example, if
        // addNetwork returns 5, networkId becomes 5 and the configuration is returned.
        return this.networkId < 0 ? null : buildConfiguration;
    }

    private void removeNetworkById(int netId) {
        this.wifiManager.removeNetwork(netId);
        WifiApManager.forgetNetwork(this.wifiManager, netId);
        // Saving makes the removal persist in the system's stored networks.
        this.wifiManager.saveConfiguration();
    }

    private void scheduleRetry() {
        // The first run is immediate, then runs repeat every 8 seconds on the two-thread scheduler
        // until cancelRetry.
        this.retryFuture = this.scheduler.scheduleAtFixedRate(new RetryTask(this), 0, 8, TimeUnit.SECONDS);
    }

    private void setWifiLockHeld(boolean hold) {
        if (hold) {
            if (this.hotspotLock == null) {
                this.hotspotLock = this.wifiManager.createWifiLock("SwofHotspotLock");
            }
            // Acquiring only when not held keeps a single hold on the lock, so one release frees
            // it.
            if (this.hotspotLock != null && !this.hotspotLock.isHeld()) {
                this.hotspotLock.acquire();
            }
        } else if (this.hotspotLock != null && this.hotspotLock.isHeld()) {
            this.hotspotLock.release();
            // The released lock is dropped, so the next hold creates a new one.
            this.hotspotLock = null;
        }
    }

    static String stateName(int state) {
        // Returns null for a code not in the table.
        return (String) stateNames.get(state);
    }

}
