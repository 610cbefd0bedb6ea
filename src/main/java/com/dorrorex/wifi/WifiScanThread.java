/*
 * Runs one background thread, kept in the static instance, that repeatedly starts a Wi-Fi scan and
 * waits one second. It then keeps results whose SSID contains "swof-" and merges them into
 * scanResults. When the list changes, a copy is posted to the LoadListener on the main thread. The
 * static startScan, stopScan, pause and resumeScan methods control the instance under the class
 * lock. A pause is honoured by a wait on the instance monitor, which resumeScan and stopScan
 * notify. Before looping, the thread closes an active hotspot and turns Wi-Fi on.
 */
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

public final class WifiScanThread extends Thread {
    /**
     * Volatile because run() on the scan thread may also clear it.
     */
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
     * Only one thread is created; later calls reuse it. A non-null callback replaces the current
     * one and, if results already exist, gets them at once instead of waiting for the next change.
     * A null callback keeps the previous one.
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

    static synchronized void stopScan() {
        if (instance != null) {
            // Clearing paused and notifying wakes a waiting thread so it sees running false and
            // exits. Nulling instance makes the next startScan create a new thread.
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
            // Takes effect at the top of the next loop pass; a scan already under way still
            // completes.
            instance.paused = true;
        }
    }

    public static synchronized void resumeScan() {
        // Notifies only when paused, so a call on a running thread changes nothing.
        if (instance != null && instance.paused) {
            instance.paused = false;
            synchronized (instance) {
                instance.notify();
            }
        }
    }

    @Override
    public final void run() {
        // The manager comes from AppContextHolder.context, not from any caller.
        this.wifiManager = (WifiManager) AppContextHolder.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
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
                synchronized (this) {
                    // Waiting in a loop re-checks paused after every wakeup.
                    while (this.paused) {
                        wait();
                    }
                }
                // running is checked again because stopScan may have ended the pause.
                if (this.running) {
                    this.wifiManager.startScan();
                    // The one-second sleep lets results arrive before they are read, so each pass
                    // takes at least about a second.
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
                // Any error in a pass is followed by a one-second sleep and the loop continues.
                CommonUtils.sleepQuietly(1000);
            }
        }
    }

    /**
     * Synchronized so that the copy taken in notifyResultsChanged never sees scanResults partway
     * through a merge.
     */
    private synchronized boolean scanAndCollect() {
        List<ScanResult> results = WifiApUtil.filterScanResults(this.wifiManager.getScanResults());
        List<WifiConfig> configs = new ArrayList<>();
        for (ScanResult result : results) {
            if (result.SSID.contains("swof-")) {
                WifiConfig wifiConfig = new WifiConfig();
                wifiConfig.ssid = result.SSID;
                wifiConfig.bssid = result.BSSID;
                wifiConfig.ip = com.dorrorex.ShareConfig.hostIp;
                // For example, "swof-Bob-xyz-" splits to ["swof", "Bob", "xyz"] because split
                // drops trailing empty strings. That gives the name "Bob" and parseConfig("xyz",
                // true).
                String[] parts = result.SSID.split("-");
                wifiConfig.name = parts[1];
                if (parts.length > 2) {
                    wifiConfig.parseConfig(parts[2], result.SSID.endsWith("-"));
                }
                // If one scan lists an SSID twice, the later entry replaces the earlier one in
                // place.
                int index = indexBySsid(configs, result.SSID);
                if (index < 0) {
                    configs.add(wifiConfig);
                } else {
                    configs.set(index, wifiConfig);
                }
            }
        }
        return updateResults(configs);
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
    private boolean updateResults(List<WifiConfig> newResults) {
        boolean changed;
        // Decodes names flagged as encoded. Only entries from the fresh scan are decoded, so each
        // name is decoded once.
        for (WifiConfig config : newResults) {
            if (config.isHotspot) {
                config.name = StringUtils.decodeBase64(config.name);
            }
        }
        // An empty list gaining results, or a full list losing them all, is a change. Both empty
        // falls through to the merge and reports no change.
        if (this.scanResults.size() == 0 && newResults.size() != 0) {
            this.scanResults = newResults;
            changed = true;
        } else if (this.scanResults.size() != 0 && newResults.size() == 0) {
            this.scanResults.clear();
            changed = true;
        } else {
            changed = false;
            List previous = new ArrayList(this.scanResults);
            // The loop walks a copy backwards, so removals from scanResults do not disturb the
            // walk. Each old entry whose BSSID is absent from the new scan is removed.
            for (int i = previous.size() - 1; i >= 0; i--) {
                WifiConfig current = (WifiConfig) previous.get(i);
                if (indexByBssid(newResults, current.bssid) != -1) {
                    while (true) {
                        int index = indexByBssid(newResults, current.bssid);
                        if (index == -1) {
                            break;
                        }
                        // Every new entry with the same BSSID is taken out of newResults. One
                        // whose SSID differs replaces the old entry in place, while a same-SSID
                        // match is dropped and the old entry keeps its position.
                        WifiConfig match = newResults.remove(index);
                        if (!current.ssid.equals(match.ssid)) {
                            index = this.scanResults.indexOf(current);
                            if (index >= 0) {
                                this.scanResults.set(index, match);
                                changed = true;
                            }
                        }
                    }
                } else {
                    this.scanResults.remove(current);
                    changed = true;
                }
            }
            if (newResults.size() > 0) {
                changed = true;
                // Leftovers are BSSIDs not seen before and go to the front. For example, old
                // [A(b1), B(b2)] and new [A(b1), C(b3)] give [C, A], with changed true.
                this.scanResults.addAll(0, newResults);
            }
        }
        return changed;
    }

    private static int indexByBssid(List<WifiConfig> list, String bssid) {
        // Linear search returning the first match, or -1 when none matches.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).bssid.equals(bssid)) {
                return i;
            }
        }
        return -1;
    }

    private static int indexBySsid(List<WifiConfig> list, String ssid) {
        // Linear search returning the first match, or -1 when none matches.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).ssid.equals(ssid)) {
                return i;
            }
        }
        return -1;
    }
}
