/*
 * Builds WifiConfiguration objects from a network name. configureNetwork fills in a hotspot
 * configuration for a peer name, and buildConfiguration creates a client configuration for joining
 * a named network. When a network is secured, both derive its key from the name with
 * generatePassword, so the same name always yields the same key. Each finishes by copying address
 * and security details into the mWifiApProfile object where the configuration has one.
 * findNetworkIds lists saved networks whose SSID matches a name, with or without quotes.
 */
package com.dorrorex.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.TextUtils;

import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class WifiConfigurationHelper {
    /**
     * Makes the saved security mode load once per process; after that the cached value is kept,
     * and a mode set to 1 by the marker file stays 1.
     */
    private static boolean sharedPrefsLoaded = false;
    private static final WifiConfigurationHelper instance = new WifiConfigurationHelper();
    private static String tag = "WifiConfigurationHelper";
    /**
     * 1 selects the secured form; 0 and every other value give the open form.
     */
    private int securityMode = 0;

    public static WifiConfigurationHelper getInstance() {
        return instance;
    }

    private WifiConfigurationHelper() {
    }

    /**
     * Clears every security bitset before setting new bits, so nothing from an earlier use of
     * config carries over. SSID and key are stored exactly as given, without the quotes that
     * buildConfiguration adds.
     */
    public final void configureNetwork(WifiConfiguration config, String peerName) {
        boolean requireSecure = false;
        config.SSID = peerName;
        config.allowedAuthAlgorithms.clear();
        config.allowedProtocols.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        if (!sharedPrefsLoaded) {
            sharedPrefsLoaded = true;
            // Reads through the shared context, so AppContextHolder.context must be set before the
            // first call.
            this.securityMode = AppContextHolder.context.getSharedPreferences("swof_setting", Context.MODE_PRIVATE).getInt("", this.securityMode);
        }
        File storageDir = Environment.getExternalStorageDirectory();
        new StringBuilder("storageDir:").append(storageDir);
        // A marker file on external storage forces the secured mode.
        if (new File(storageDir, "sec.swof").exists()) {
            this.securityMode = 1;
        }
        switch (this.securityMode) {
            case 0:
                break;
            case 1:
                requireSecure = true;
                break;

            default:
                break;
        }
        if (requireSecure) {
            String password = generatePassword(peerName);

            config.preSharedKey = password;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement.set(4);
        } else {
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        fillApProfile(config);
    }

    // djb2 hash of the first ten characters of the name.
    private static String generatePassword(String peerName) {
        // Worked example for "ab": the hash starts at 5381, becomes 5381*33+97 = 177670, then
        // 177670*33+98 = 5863208, and is returned as "5863208". Names whose first ten characters
        // match share a key, and a null name throws.
        String prefix = peerName.substring(0, Math.min(10, peerName.length()));
        long hash = 5381;
        for (int i = 0; i < prefix.length(); i++) {
            hash += (hash << 5) + prefix.charAt(i);
        }
        return String.valueOf(hash);
    }

    /**
     * When secured is false, the first scan result with exactly this SSID decides. If its
     * capabilities name WPA-PSK, WPA2-PSK, WPA-EAP or WPA2-EAP, the secured form is used; no match
     * keeps the open form. Both forms are marked hidden. The secured form uses the quoted derived
     * key with WPA_PSK and sets no protocol bits, while the open form uses NONE.
     */
    public static WifiConfiguration buildConfiguration(WifiManager wifiManager, String ssid, boolean secured) {
        WifiConfiguration config;
        if (!secured) {
            List<ScanResult> results = wifiManager.getScanResults();
            if (results != null) {
                for (ScanResult result : results) {
                    if (!TextUtils.isEmpty(result.SSID) && result.SSID.equals(ssid)) {
                        String cap = result.capabilities;
                        if (!TextUtils.isEmpty(cap)) {
                            if (cap.contains("WPA-PSK") || cap.contains("WPA2-PSK")) {
                                secured = true;
                            } else if (cap.contains("WPA-EAP") || cap.contains("WPA2-EAP")) {
                                secured = true;
                            }
                        }
                        // Stops at the first matching SSID, even when that result has empty
                        // capabilities.
                        break;
                    }
                }
            }
        }
        config = new WifiConfiguration();
        config.SSID = quote(ssid);
        config.allowedAuthAlgorithms.clear();
        config.allowedProtocols.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        if (secured) {
            // The key is derived from the unquoted ssid, the same input configureNetwork hashes
            // for the same name.
            config.preSharedKey = quote(generatePassword(ssid));
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.status = WifiConfiguration.Status.ENABLED;
        } else {
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        fillApProfile(config);
        return config;
    }

    /**
     * A null text yields null inside quotes, because string concatenation turns null into "null".
     */
    private static String quote(String text) {
        return "\"" + text + "\"";
    }

    /**
     * A saved network matches when its SSID equals ssid either wrapped in double quotes or bare,
     * so abc matches both "\"abc\"" and abc. Returns their ids as Integers, or an empty list when
     * getConfiguredNetworks returns null.
     */
    public static List findNetworkIds(WifiManager wifiManager, String ssid) {
        List nets = new ArrayList();
        String wrappedSSID = '"' + ssid + '"';
        List configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (Object network : configs) {
                if (CommonUtils.equalsIgnoreNull(wrappedSSID, ((WifiConfiguration) network).SSID)
                        || CommonUtils.equalsIgnoreNull(ssid, ((WifiConfiguration) network).SSID)) {
                    nets.add(Integer.valueOf(((WifiConfiguration) network).networkId));
                }
            }
        }
        return nets;
    }

    /**
     * Every step sits in one try, so any reflection failure, such as a configuration without
     * mWifiApProfile, stops the remaining writes and is swallowed. The key is copied only for
     * secured configurations, where KeyMgmt.NONE is not set.
     */
    private static void fillApProfile(WifiConfiguration config) {
        try {
            Object profile = CommonUtils.getFieldValue(config, "mWifiApProfile");
            CommonUtils.setFieldValue(profile, "ipAddress", "");
            CommonUtils.setFieldValue(profile, "dhcpSubnetMask", "");
            CommonUtils.setFieldValue(profile, "startingIP", "");
            if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                CommonUtils.setFieldValue(profile, "secureType", "open");
            } else {
                CommonUtils.setFieldValue(profile, "secureType", "");
                CommonUtils.setFieldValue(profile, "key", config.preSharedKey);
            }
        } catch (Throwable th) {
        }
    }
}
