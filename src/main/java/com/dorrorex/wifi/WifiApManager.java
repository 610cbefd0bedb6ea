/*
 * Drives the device's hotspot through hidden WifiManager methods reached by reflection, and writes
 * static IP details into a client network configuration. isApSupported has to run first: it looks
 * up the hidden methods once and stores them in the static cachedMethods map. getApState,
 * getApConfig, setApConfig, startAp and isApEnabled then read from that map; until it is filled,
 * their reflective calls fail inside their try blocks and return defaults. Starting the hotspot
 * saves the existing hotspot configuration in a WifiConfigHolder, and stopping it writes that
 * configuration back and logs whether the restore matched. Start attempts are timed and logged
 * through ApStateManager's create stage.
 */
package com.dorrorex.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorrorex.stats.WaLog;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.WifiApUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class WifiApManager {
    /**
     * Filled only by isApSupported and keyed by hidden method name; being static, the cached
     * methods are shared by every instance.
     */
    private static final Map<String, Method> cachedMethods = new HashMap();
    /**
     * Caches the answer of isApSupported: null means not yet checked. It is set to false before
     * any check, so a failed or excluded check stays false on later calls.
     */
    private static Boolean apProfileSplit = null;
    /**
     * Result of checkApProfileSplit, recorded only once isApSupported has found every required
     * method.
     */
    private static boolean apSplitChecked = false;
    public static final String[] excludedModels = {""};
    private final WifiManager wifiManager;

    /**
     * Holds the hotspot configuration that was in place before startAp, so stopAp can put it back;
     * its config is null when nothing is saved.
     */
    private WifiConfigHolder apHolder;

    /**
     * Returns 4 when the hidden getter is not cached or its call throws, for example before
     * isApSupported has run.
     */
    public final int getApState() {
        int result = 4;
        try {
            result = ((Integer) ((Method) cachedMethods.get("getWifiApState")).invoke(this.wifiManager, new Object[0])).intValue();
        } catch (Exception e) {
        }
        return result;
    }

    // True when the AP profile type lacks the IP address or subnet mask fields.
    private static boolean checkApProfileSplit() {
        // A missing mWifiApProfile field lands in the outer catch and gives false; only a profile
        // type that lacks one of the two fields gives true.
        boolean z = false;
        Class classType;
        try {
            classType = WifiConfiguration.class.getDeclaredField("mWifiApProfile").getType();
            if (classType == null) {
                return false;
            }
            try {
                classType.getDeclaredField("ipAddress");
                classType.getDeclaredField("dhcpSubnetMask");
            } catch (Exception e) {
                z = true;
            }
            return z;
        } catch (Exception e2){
        }
        return z;
    }

    /**
     * Returns -1 for a null WifiInfo or when reading the id throws.
     */
    public static int getNetworkId(WifiInfo wifiInfo) {
        int networkId = -1;
        if (wifiInfo != null) {
            try {
                networkId = wifiInfo.getNetworkId();
            } catch (Exception e) {
            }
        }
        return networkId;
    }

    /**
     * Writes config as the system hotspot configuration. Where the configuration carries an
     * mWifiApProfile object, its SSID, BSSID, security type and DHCP flag are copied in first;
     * secureType is "open" only when KeyMgmt.NONE is allowed. The setWifiApConfig variant reports
     * success as an integer above zero, while setWifiApConfiguration reports a boolean. With
     * neither cached, or on any exception, the result is false.
     */
    private boolean setApConfig(WifiConfiguration config) {
        boolean bool = false;
        try {
            String.valueOf(config);
            Object profile = CommonUtils.getFieldValue(config, "mWifiApProfile");
            if (profile != null) {
                CommonUtils.setFieldValue(profile, "SSID", config.SSID);
                CommonUtils.setFieldValue(profile, "BSSID", config.BSSID);
                CommonUtils.setFieldValue(profile, "secureType", config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) ? "open" : "");
                CommonUtils.setFieldValue(profile, "dhcpEnable", Integer.valueOf(1));
            }
        } catch (Throwable e) {
        }
        // Reached even when copying into the profile failed. isApSupported caches setWifiApConfig
        // only where the profile field exists and caches setWifiApConfiguration only when the
        // first is absent, so at most one of these branches can find a method.
        Method m = (Method) cachedMethods.get("setWifiApConfig");
        if (m != null) {
            try {
                bool = ((Integer) m.invoke(this.wifiManager, new Object[]{config})).intValue() > 0;
            } catch (Exception e2) {
            }
        } else {
            m = (Method) cachedMethods.get("setWifiApConfiguration");
            if (m != null) {
                try {
                    return ((Boolean) m.invoke(this.wifiManager, new Object[]{config})).booleanValue();
                } catch (Exception e3) {
                }
            }
        }
        return bool;
    }

    /**
     * True starts the hotspot with config; false stops it and ignores config.
     */
    public final boolean setApEnabled(WifiConfiguration config, boolean v) {
        if (v) {
            return startAp(config);
        }
        return stopAp();
    }

    /**
     * Below API 25, calls the hidden setWifiApEnabled up to three times and keeps the last
     * exception message as the logged error. From API 25 on, it only writes config through
     * setApConfig and returns true whatever that call returns.
     */
    private boolean startAp(WifiConfiguration config) {
        boolean ret = false;
        String error = null;
        int tryTimes = 0;
        WifiConfigHolder holder = this.apHolder;
        // Remember the current AP configuration so that stopAp can restore it.
        if (!(holder.config != null || holder.owner == null)) {
            holder.config = holder.owner.getApConfig();
        }
        // The create-stage timer starts before any attempt, so the time reported at the end covers
        // every retry and pause.
        ApStateManager.getInstance().createStage.markConnected(WifiApUtil.isOpenNetwork(config));
        if (Build.VERSION.SDK_INT < 25) {
            Method m = (Method) cachedMethods.get("setWifiApEnabled");
            // tryTimes counts attempts. With three false results the calls happen at counts 0, 1
            // and 2, each followed by a 500 ms pause, and the loop leaves when the count reaches
            // 3, about 1.5 s later. An exception moves on without a pause.
            while (true) {
                int tryTimes2 = tryTimes + 1;
                if (tryTimes >= 3) {
                    tryTimes = tryTimes2;
                    break;
                }
                try {
                    ret = ((Boolean) m.invoke(this.wifiManager, new Object[]{config, Boolean.valueOf(true)})).booleanValue();
                    if (ret) {
                        tryTimes = tryTimes2;
                        break;
                    }
                    CommonUtils.sleepQuietly(500);
                    tryTimes = tryTimes2;
                } catch (Exception e) {
                    error = e.getMessage();
                    tryTimes = tryTimes2;
                }
            }
        } else {
            setApConfig(config);
            ret = true;
        }
        // Sent whether or not the start succeeded; a null error is left out of the record because
        // reportStage skips empty messages.
        ApStateManager.getInstance().createStage.reportStage(ret ? "" : "", 0, error);
        return ret;
    }

    public WifiApManager(WifiManager manager) {
        this.wifiManager = manager;
        this.apHolder = new WifiConfigHolder(this);
    }

    /**
     * If startAp saved a previous configuration, writes it back and re-reads the live one, then
     * logs error "1" or "0" for mismatch or match. The saved copy is cleared either way. It then
     * tries WifiApUtil.closeHotspot up to three times, pausing 500 ms after each false result.
     */
    private boolean stopAp() {
        boolean ret = false;
        int tryTimes = 0;
        WifiConfigHolder holder = this.apHolder;
        if (!(holder.config == null || holder.owner == null)) {
            holder.owner.setApConfig(holder.config);
            WifiConfiguration config = holder.owner.getApConfig();
            // A mismatch is a missing or different SSID, or a saved non-null key that differs; a
            // null saved key is never compared.
            if (holder.config.SSID == null || !holder.config.SSID.equals(config.SSID) || (holder.config.preSharedKey != null && !holder.config.preSharedKey.equals(config.preSharedKey))) {
                WaLog.Builder logBuilder = new WaLog.Builder();
                logBuilder.logType = "";
                logBuilder.module = "t_ling";
                logBuilder.action = "";
                logBuilder.error = "1";
                logBuilder.send();
            } else {
                WaLog.Builder logBuilder = new WaLog.Builder();
                logBuilder.logType = "";
                logBuilder.module = "t_ling";
                logBuilder.action = "";
                logBuilder.error = "0";
                logBuilder.send();
            }

            // Cleared so the next startAp saves the configuration afresh and a second stop does
            // not restore it again.
            holder.config = null;
        }
        // An exception from closeHotspot moves on without a pause; three failed tries leave ret
        // false.
        while (true) {
            int tryTimes2 = tryTimes + 1;
            if (tryTimes >= 3) {
                break;
            }
            try {
                ret = WifiApUtil.closeHotspot(this.wifiManager);
                if (ret) {
                    break;
                }
                CommonUtils.sleepQuietly(500);
                tryTimes = tryTimes2;
            } catch (Exception e) {
                e.getMessage();
                tryTimes = tryTimes2;
            }
        }
        // From API 24, after a successful close and only off the main thread, polls getApState
        // every 100 ms for up to 2000 ms (20 polls) until it reads 11 or 14. The main thread is
        // never held here. If the getter is not cached it keeps returning 4, so the wait runs the
        // full 2 s.
        if (Build.VERSION.SDK_INT >= 24 && ret && Looper.myLooper() != Looper.getMainLooper()) {
            long timeout = 2000;
            while (timeout > 0) {
                int state = getApState();
                if (state == 11 || state == 14) {
                    break;
                }
                CommonUtils.sleepQuietly(100);
                timeout -= 100;
            }
        }
        return ret;
    }

    /**
     * Returns null when the hidden getter is not cached or throws. When the returned SSID is
     * empty, it is filled from the mWifiApProfile object where that exists; failures there are
     * ignored and the config is still returned.
     */
    public final WifiConfiguration getApConfig() {
        WifiConfiguration config = null;
        try {
            Object result = ((Method) cachedMethods.get("getWifiApConfiguration")).invoke(this.wifiManager, new Object[0]);
            if (result != null) {
                config = (WifiConfiguration) result;
                if (TextUtils.isEmpty(config.SSID)) {
                    try {
                        Object profile = CommonUtils.getFieldValue(result, "mWifiApProfile");
                        if (profile != null) {
                            config.SSID = (String) CommonUtils.getFieldValue(profile, "SSID");
                        }
                    } catch (Throwable e2) {
                    }
                }
            }
        } catch (Exception e3) {
            return config;
        }
        return config;
    }

    /**
     * False when isWifiApEnabled has not been cached by isApSupported or when the call throws.
     */
    public static boolean isApEnabled(WifiManager wifiManager) {
        boolean result = false;
        try {
            result = ((Boolean) cachedMethods.get("isWifiApEnabled").invoke(wifiManager, new Object[0])).booleanValue();
        } catch (Exception e){
        }
        return result;
    }

    /**
     * Calls the hidden forget(int, ActionListener) with no listener; any failure, including a
     * missing method, is swallowed.
     */
    public static void forgetNetwork(WifiManager manager, int networkId) {
        try {
            WifiManager.class.getMethod("forget", new Class[]{Integer.TYPE, Class.forName("android.net.wifi.WifiManager$ActionListener")}).invoke(manager, new Object[]{Integer.valueOf(networkId), null});
        } catch (Exception e) {
            new StringBuilder().append(e);
        }
    }

    /**
     * When enabling, first stops a hotspot that this instance reads at state 13; the stop itself
     * goes through apManager. Returns true at once if Wi-Fi is already in the wanted state.
     * Otherwise it returns the platform call's result, or false if that call throws.
     */
    public final boolean setWifiEnabled(WifiManager wifiManager, WifiApManager apManager, boolean enabled) {
        if (enabled && apManager != null) {
            if (getApState() == 13) {
                apManager.setApEnabled(null, false);
            }
        }
        boolean result = wifiManager.isWifiEnabled() == enabled;
        if (!result) {
            try {
                result = wifiManager.setWifiEnabled(enabled);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static boolean disableWifi(WifiManager wifiManager) {
        boolean result = false;
        try {
            result = wifiManager.setWifiEnabled(false);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Sets the enum field ipAssignment by constant name, so "STATIC" becomes the STATIC constant
     * of that field's own enum type; an unknown name makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    private static void setIpAssignment(Object paramObject, String paramString) throws IllegalAccessException, NoSuchFieldException {
        Field field = paramObject.getClass().getField("ipAssignment");
        field.set(paramObject, Enum.valueOf((Class) field.getType(), paramString));
    }

    /**
     * Gives config a static address from localIp with a /24 prefix, uses groupOwnerIp as gateway
     * or route, and sets serverIp as the only DNS server. From API 21 these go into a new
     * StaticIpConfiguration placed in mIpConfiguration; below that they go into the linkProperties
     * lists. Returns true only when every step ran without throwing. Any failure returns false,
     * possibly after some fields were already changed.
     */
    public static boolean setStaticIp(WifiConfiguration config, HotspotManager configure) {
        boolean z = false;
        if (config != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    Object linkProperties = CommonUtils.getFieldValue(config, "mIpConfiguration");
                    Object data = Class.forName("android.net.StaticIpConfiguration").getConstructor(new Class[0]).newInstance(new Object[0]);

                    CommonUtils.setFieldValue(linkProperties, "staticIpConfiguration", data);
                    setIpAssignment(linkProperties, "STATIC");
                    InetAddress inetAddress = InetAddress.getByName(configure.localIp);
                    // 24 is the network prefix length
                    Object link = Class.forName("android.net.LinkAddress").getConstructor(new Class[]{InetAddress.class, Integer.TYPE}).newInstance(new Object[]{inetAddress, Integer.valueOf(24)});
                    String str="ipAddress";
                    CommonUtils.setFieldValue(data,str,link);

                    InetAddress ip= InetAddress.getByName(configure.groupOwnerIp);
                    String g="gateway";
                    CommonUtils.setFieldValue(data,g,ip);
                    InetAddress inetAddress2 = InetAddress.getByName(configure.serverIp);
                    // The DNS list is replaced only when the field can be read; if it cannot, the
                    // method still reports success without setting a DNS server.
                    Object dns = CommonUtils.getFieldValueSafe(data, "dnsServers");
                    if (dns != null) {
                        ((ArrayList) dns).clear();
                        ((ArrayList) dns).add(inetAddress2);
                    }
                    z = true;
                } catch (Throwable e) {

                }
            } else {
                try {
                    setIpAssignment(config, "STATIC");
                    InetAddress inetAddress = InetAddress.getByName(configure.localIp);
                    Object linkProperties = CommonUtils.getFieldValue(config, "linkProperties");
                    // An absent linkProperties is turned into an exception so the catch below
                    // makes the method return false.
                    if (linkProperties == null) {
                        throw new NoSuchFieldException("Unsupport linkProperties!");
                    }
                    // 24 is the network prefix length
                    Object link = Class.forName("android.net.LinkAddress").getConstructor(new Class[]{InetAddress.class, Integer.TYPE}).newInstance(new Object[]{inetAddress, Integer.valueOf(24)});
                    Object addresses = CommonUtils.getFieldValueSafe(linkProperties, "mLinkAddresses");
                    if (addresses != null) {
                        ((ArrayList) addresses).clear();
                        ((ArrayList) addresses).add(link);
                    }
                    InetAddress inetAddress3 = InetAddress.getByName(configure.groupOwnerIp);
                    linkProperties = CommonUtils.getFieldValue(config, "linkProperties");
                    if (linkProperties == null) {
                        throw new NoSuchFieldException("Unsupport linkProperties!");
                    }
                    Object routeInfo = Class.forName("android.net.RouteInfo").getConstructor(new Class[]{InetAddress.class}).newInstance(new Object[]{inetAddress3});
                    Object routes = CommonUtils.getFieldValueSafe(linkProperties, "mRoutes");
                    ((ArrayList) routes).clear();
                    ((ArrayList) routes).add(routeInfo);
                    InetAddress inetAddress2 = InetAddress.getByName(configure.serverIp);
                    linkProperties = CommonUtils.getFieldValue(config, "linkProperties");
                    if (linkProperties == null) {
                        throw new NoSuchFieldException("Unsupport linkProperties!");
                    }
                    Object dns = CommonUtils.getFieldValueSafe(linkProperties, "mDnses");
                    if (dns != null) {
                        ((ArrayList) dns).clear();
                        ((ArrayList) dns).add(inetAddress2);
                    }
                    z = true;
                } catch (Throwable e2) {
                }
            }
        }
        return z;
    }

    /**
     * On the first call, looks up the hidden hotspot methods and caches both them and the answer,
     * so later calls return the stored result at once. It answers false below API 8, for a model
     * listed in excludedModels, or when a required method is missing. setWifiApEnabled is required
     * only below API 25, and neither configuration setter is required.
     */
    public static final boolean isApSupported() {
        if (apProfileSplit != null) {
            return apProfileSplit.booleanValue();
        }
        boolean z = false;
        // Stored before any early return, so a device that fails a check is not checked again.
        apProfileSplit = Boolean.valueOf(false);
        if (Build.VERSION.SDK_INT < 8) {
            return false;
        }
        if (Build.VERSION.SDK_INT == 15 && Build.MODEL.equalsIgnoreCase("")) {
            return false;
        }
        String deviceModel = Build.MODEL;
        for (String s : excludedModels) {
            if (s.equalsIgnoreCase(deviceModel)) {
                z = true;
                break;
            }
        }
        if (z) {
            return false;
        }
        try {
            cachedMethods.put("getWifiApState", WifiManager.class.getMethod("getWifiApState", new Class[0]));
            // setWifiApEnabled is only called below API 25 (startAp); newer systems lack it.
            try {
                cachedMethods.put("setWifiApEnabled", WifiManager.class.getMethod("setWifiApEnabled", new Class[]{WifiConfiguration.class, Boolean.TYPE}));
            } catch (NoSuchMethodException e) {
                if (Build.VERSION.SDK_INT < 25) {
                    throw e;
                }
            }
            cachedMethods.put("getWifiApConfiguration", WifiManager.class.getMethod("getWifiApConfiguration", new Class[0]));
            // setWifiApConfig is taken only where WifiConfiguration has mWifiApProfile; a missing
            // field or method leaves it out without failing.
            try {
                WifiConfiguration.class.getDeclaredField("mWifiApProfile");
                cachedMethods.put("setWifiApConfig", WifiManager.class.getMethod("setWifiApConfig", new Class[]{WifiConfiguration.class}));
            } catch (Exception e) {
            }
            // The fallback setter is looked up only when the first was not cached.
            if (!cachedMethods.containsKey("setWifiApConfig")) {
                try {
                    cachedMethods.put("setWifiApConfiguration", WifiManager.class.getMethod("setWifiApConfiguration", new Class[]{WifiConfiguration.class}));
                } catch (NoSuchMethodException e2) {
                }
            }
            cachedMethods.put("isWifiApEnabled", WifiManager.class.getMethod("isWifiApEnabled", new Class[0]));
            // Set true only after every required lookup succeeded. A missing required method jumps
            // to the catch and returns false, which is already cached, while methods found before
            // the failure stay in the map.
            apProfileSplit = Boolean.valueOf(true);
            apSplitChecked = checkApProfileSplit();
            new StringBuilder("").append(apSplitChecked);
            return apProfileSplit.booleanValue();
        } catch (NoSuchMethodException e3) {
            return z;
        }
    }

    /**
     * Removes one pair of surrounding double quotes: "\"abc\"" gives abc, while abc or "\"abc"
     * come back unchanged. A lone quote is returned as it is, because its first and last index are
     * both 0, equal to length minus one, and substring(1, 0) would throw.
     */
    public static String stripQuotes(String text) {
        if (text == null) {
            return null;
        }
        if (TextUtils.equals("\"", text)) {
            return text;
        }
        int first = text.indexOf('"');
        int last = text.lastIndexOf('"');
        if (first == 0 && last == text.length() - 1) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    /**
     * Invokes the hidden asyncConnect only on API 11 to 15 and does nothing elsewhere. The new
     * Handler binds to the calling thread's looper, so on a thread without one the call fails and
     * the error is swallowed.
     */
    static void connectAsync(WifiManager manager, Context context) {
        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 15) {
            try {
                WifiManager.class.getMethod("asyncConnect", new Class[]{Context.class, Handler.class}).invoke(manager, new Object[]{context, new Handler()});
            } catch (Exception e) {
                new StringBuilder().append(e);
            }
        }
    }

    /**
     * Gets the service from the given context rather than the application context; returns false
     * until isApSupported has cached isWifiApEnabled.
     */
    public static boolean isApEnabledFrom(Context context) {
        return isApEnabled((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
    }
}
