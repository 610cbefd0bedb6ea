package com.dorrorex.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.dorrorex.listener.LoadListener;
import com.dorrorex.model.WifiConfig;
import com.dorrorex.stats.WaLog;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.StringUtils;
import com.dorrorex.util.WifiApUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A singleton scan loop. It scans once a second, keeps only "swof-" access points, and posts list
 * changes to the callback on the main thread.
 */
public final class WifiScanThread extends Thread {
    private static volatile WifiScanThread instance;
    private boolean running = true;
    private boolean paused = false;
    private WifiManager wifiManager;
    private LoadListener callback;
    private List<WifiConfig> scanResults = new ArrayList();
    private boolean finished;

    private WifiScanThread(LoadListener callback) {
        this.callback = callback;
        this.finished = false;
    }

    /**
     * Reuses the live thread if there is one. A new callback immediately receives any results
     * already collected.
     */
    static synchronized void startScan(LoadListener callback) {
        if (instance == null) {
            instance = new WifiScanThread(callback);
            instance.start();
        } else {
            instance.finished = false;
        }
        if (callback != null) {
            instance.callback = callback;
            if (instance.scanResults.size() > 0) {
                instance.notifyResultsChanged();
            }
        }
    }

    /**
     * Clears running and wakes a paused wait, so the loop exits on its next check. Clearing
     * instance lets the next startScan create a fresh thread.
     */
    static synchronized void stopScan() {
        if (instance != null) {
            instance.running = false;
            instance.paused = false;
            synchronized (instance) {
                instance.notify();
            }
            instance = null;
        }
    }

    static synchronized void pause() {
        if (instance != null) {
            instance.paused = true;
        }
    }

    /**
     * Only wakes the thread if it was paused. A notify while it is not waiting would be lost
     * anyway.
     */
    public static synchronized void resumeScan() {
        if (instance != null && instance.paused) {
            instance.paused = false;
            synchronized (instance) {
                instance.notify();
            }
        }
    }

    @Override
    public final void run() {
        this.wifiManager = (WifiManager) AppContextHolder.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // Scanning needs station mode, so an active hotspot is shut down and Wi-Fi is switched
            // on first.
            if (WifiApManager.isApEnabled(this.wifiManager)) {
                WifiApUtil.closeHotspot(this.wifiManager);
            }
            if (!this.wifiManager.isWifiEnabled()) {
                this.wifiManager.setWifiEnabled(true);
            }
        } catch (Throwable th) {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "event";
            builder.action = "t_error";
            builder.error = "scan error";
            builder.send();
        }
        while (this.running) {
            try {
                // Pause takes effect only at the top of the loop, so a scan already in progress
                // still finishes.
                synchronized (this) {
                    while (this.paused) {
                        wait();
                    }
                }
                // Checked again after waking, because stopScan wakes the thread with running set
                // to false.
                if (this.running) {
                    this.wifiManager.startScan();
                    // Gives the system a second to deliver results from the scan just started.
                    CommonUtils.sleepQuietly(1000);
                    boolean changed = scanAndCollect();
                    if (this.finished) {
                        instance = null;
                        return;
                    } else if (this.callback != null && changed) {
                        notifyResultsChanged();
                    }
                }
            } catch (Throwable th2) {
                // Any failure backs off for one second instead of ending the loop.
                CommonUtils.sleepQuietly(1000);
            }
        }
    }

    private synchronized boolean scanAndCollect() {
        List<ScanResult> filterScanResults = WifiApUtil.filterScanResults(this.wifiManager.getScanResults());
        List<WifiConfig> arrayList = new ArrayList<>();
        for (ScanResult obj : filterScanResults) {
            // SSIDs look like "swof-<name>[-<config>]". For example "swof-Bob-xyz-" gives the name
            // "Bob" and the config "xyz", and the trailing "-" is passed as a flag.
            if (obj.SSID.contains("swof-")) {
                WifiConfig wifiConfig = new WifiConfig();
                wifiConfig.ssid = obj.SSID;
                wifiConfig.bssid = obj.BSSID;
                // The fixed address is used as the host IP for every access point found.
                wifiConfig.ip = com.dorrorex.ShareConfig.hostIp;
                String[] split = obj.SSID.split("-");
                wifiConfig.name = split[1];
                if (split.length > 2) {
                    wifiConfig.parseConfig(split[2], obj.SSID.endsWith("-"));
                }
                // When the same SSID appears more than once, the later result replaces the earlier
                // one.
                int i = indexBySsid(arrayList, obj.SSID);
                if (i < 0) {
                    arrayList.add(wifiConfig);
                } else {
                    arrayList.set(i, wifiConfig);
                }
            }
        }
        return updateResults(arrayList);
    }

    private void notifyResultsChanged() {
        if (this.running) {
            new StringBuilder("===Ap===scan result changed, size:").append(this.scanResults.size());
            // The callback runs on the main thread and receives a copy of the list.
            final List<WifiConfig> snapshot;
            synchronized (this) {
                snapshot = new ArrayList<>(this.scanResults);
            }
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    WifiScanThread.this.callback.onLoaded(snapshot);
                }
            });
        }
    }

    // Merges a fresh scan into the current list and reports whether it changed.
    private boolean updateResults(List<WifiConfig> array) {
        boolean z;
        // Decodes names flagged as encoded. Only entries from the fresh scan are decoded, so each
        // name is decoded once.
        for (WifiConfig wifiConfig2 : array) {
            if (wifiConfig2.isHotspot) {
                wifiConfig2.name = StringUtils.decodeBase64(wifiConfig2.name);
            }
        }
        // An empty list is simply replaced and a list emptied by the scan is cleared; both count
        // as a change. Otherwise the new scan is merged by BSSID.
        if (this.scanResults.size() == 0 && array.size() != 0) {
            this.scanResults = array;
            z = true;
        } else if (this.scanResults.size() != 0 && array.size() == 0) {
            this.scanResults.clear();
            z = true;
        } else {
            z = false;
            List arrayList = new ArrayList(this.scanResults);
            // Walks a copy backwards, so removals from scanResults do not upset the loop.
            for (int size = arrayList.size() - 1; size >= 0; size--) {
                WifiConfig wifiConfig = (WifiConfig) arrayList.get(size);
                if (indexByBssid(array, wifiConfig.bssid) != -1) {
                    // Consumes every entry in the new scan with this BSSID. An SSID change
                    // replaces the old entry in place.
                    while (true) {
                        int indexByBssid = indexByBssid(array, wifiConfig.bssid);
                        if (indexByBssid == -1) {
                            break;
                        }
                        WifiConfig remove = array.remove(indexByBssid);
                        if (!wifiConfig.ssid.equals(remove.ssid)) {
                            indexByBssid = this.scanResults.indexOf(wifiConfig);
                            if (indexByBssid >= 0) {
                                this.scanResults.set(indexByBssid, remove);
                                z = true;
                            }
                        }
                    }
                } else {
                    // An access point missing from the new scan is dropped.
                    this.scanResults.remove(wifiConfig);
                    z = true;
                }
            }
            if (array.size() > 0) {
                z = true;
                // Access points not seen before go to the front of the list.
                this.scanResults.addAll(0, array);
            }
        }
        return z;
    }

    private static int indexByBssid(List<WifiConfig> list, String bssid) {
        for (int i = 0; i < list.size(); i++) {
            if (((WifiConfig) list.get(i)).bssid.equals(bssid)) {
                return i;
            }
        }
        return -1;
    }

    private static int indexBySsid(List<WifiConfig> list, String ssid) {
        for (int i = 0; i < list.size(); i++) {
            if (((WifiConfig) list.get(i)).ssid.equals(ssid)) {
                return i;
            }
        }
        return -1;
    }
}
