/*
 * Reads and controls the device's Wi-Fi hotspot by calling hidden WifiManager methods through
 * reflection, and trims Wi-Fi scan results to one entry per network. The reflective helpers turn
 * any failure, including a missing method or a null manager, into a fallback result of false, 4 or
 * null instead of throwing. filterScanResults keeps the strongest result per SSID, then on API 17
 * and later the newest per BSSID.
 */
package com.dorrorex.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WifiApUtil {

    private final static String TAG = WifiApUtil.class.getSimpleName();

    // check whether wifi ap is enabled
    private static boolean isHotspotEnabled(WifiManager wifiManager) {
        // Any failure, from a missing method to a null manager, reports the hotspot as off.
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        }
        catch (NoSuchMethodException e) {
        }
        catch (Exception e) {
        }
        return false;
    }

    public static int getHotspotState(Context context) {
        // get wifi ap state
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // If the service lookup gives null, the call inside getApState throws and is caught, so
        // the result is 4.
        return getApState(wifiManager);
    }

    // reads the wifi ap state by reflection, 4 when it can't be read
    private static int getApState(WifiManager wifiManager) {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            method.setAccessible(true);
            return (Integer) method.invoke(wifiManager);
        }
        catch (NoSuchMethodException e) {
        }
        catch (Exception e) {
        }
        return 4;
    }

    public static boolean disableHotspot(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return closeHotspot(wifiManager);
    }

    public static boolean closeHotspot(WifiManager wifiManager) {
        // Only an enabled hotspot is touched: the current hotspot config is read and passed back
        // to setWifiApEnabled with false, and that call's own boolean result is returned.
        if (isHotspotEnabled(wifiManager)) {
            try {
                Method methodGetConfig = wifiManager.getClass().getMethod("getWifiApConfiguration");
                methodGetConfig.setAccessible(true);
                WifiConfiguration config = (WifiConfiguration) methodGetConfig.invoke(wifiManager);

                Method methodSetWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                return (boolean) methodSetWifiApEnabled.invoke(wifiManager, config, false);
            } catch (Exception eSet) {
            }
        }
        return false;
    }

    /**
     * 过滤重复wifi ssid，只保留信号最强的一个
     * 过滤重复wifi bssid，只保留时间戳最近的一个
     */
    public static List<ScanResult> filterScanResults(List<ScanResult> hotsList) {
        // On any exception, such as a null list or a result with a null SSID, the method returns
        // null rather than a partial list.
        List<ScanResult> wifilist = new ArrayList<ScanResult>();
        try {
            HashMap<String, Integer> ssid2Index = new HashMap<String, Integer>();
            for (int i = 0; i < hotsList.size(); i++) {
                ScanResult wifi = hotsList.get(i);
                if (wifi.SSID.isEmpty()) {
                    continue;
                }
                String ssid = wifi.SSID;
                // The first pass keeps first-seen order and swaps a stronger entry in place: A at
                // -70, B at -50, then A at -40 gives [A(-40), B(-50)].
                if (!ssid2Index.containsKey(ssid)) {
                    wifilist.add(wifi);
                    ssid2Index.put(ssid, wifilist.size() - 1);
                } else {
                    int oldIndex = ssid2Index.get(ssid);
                    ScanResult oldWifi = wifilist.get(oldIndex);
                    if (oldWifi.level < wifi.level) {
                        wifilist.set(oldIndex, wifi);
                        continue;
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // since API 17
                HashMap<String, ScanResult> bssid2Wifi = new HashMap<String, ScanResult>();
                for (int i = 0; i < wifilist.size(); i++) {
                    ScanResult wifi = wifilist.get(i);
                    // Entries with an empty BSSID are skipped here, so they drop out of the result
                    // whenever at least one BSSID is kept.
                    if (wifi.BSSID.isEmpty()) {
                        continue;
                    }
                    if (!bssid2Wifi.containsKey(wifi.BSSID)) {
                        bssid2Wifi.put(wifi.BSSID, wifi);
                    } else {
                        ScanResult oldWifi = bssid2Wifi.get(wifi.BSSID);
                        if (oldWifi.timestamp < wifi.timestamp) {
                            bssid2Wifi.put(wifi.BSSID, wifi);
                        }
                    }
                }
                // If no entry had a BSSID, the SSID pass result is kept; otherwise the list is
                // rebuilt from the map, so its order is not the scan order.
                if (bssid2Wifi.size() > 0) {
                    wifilist = new ArrayList<>(bssid2Wifi.values());
                }
            }

        } catch (Exception e) {
            wifilist = null;
        }
        return wifilist;
    }

    public static WifiConfiguration getHotspotConfig(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return getApConfig(wifiManager);
    }

    private static WifiConfiguration getApConfig(WifiManager wifiManager) {
        // Returns null when there is no manager, the hotspot is off or the reflective call fails.
        if (wifiManager == null) {
            return null;
        }
        if (isHotspotEnabled(wifiManager)) {
            try {
                Method methodGetConfig = wifiManager.getClass().getMethod("getWifiApConfiguration");
                methodGetConfig.setAccessible(true);
                return (WifiConfiguration) methodGetConfig.invoke(wifiManager);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Open means key management bit 0 is set. A null config is never open.
     */
    public static boolean isOpenNetwork(WifiConfiguration config) {
        return (config != null) && config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE);
    }

}
