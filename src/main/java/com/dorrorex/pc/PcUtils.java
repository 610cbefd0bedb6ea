/*
 * Network helpers for linking the phone to a PC's page. They read the current Wi-Fi name and
 * state, check and build http addresses, and make the HTTP request that asks the PC to connect
 * back. connect takes the phone's address from PcServer, or from ShareConfig.hostIp when
 * WifiApManager.isApEnabled returns true, and passes it to the PC as a url parameter.
 */
package com.dorrorex.pc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dorrorex.ShareConfig;
import com.dorrorex.pc.server.PcServer;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.wifi.WifiApManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class PcUtils {
    /** The name of the Wi-Fi network the phone is on, or null. */
    public static String getNetworkName() {
        WifiManager wifiManager = (WifiManager) AppContextHolder.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        String ssid = WifiApManager.stripQuotes(info.getSSID());
        // The SSID is compared raw against WifiManager.UNKNOWN_SSID and again after stripping
        // quotes, so either form of the unknown name gives null, as does an empty name.
        return ssid.length() == 0 || WifiManager.UNKNOWN_SSID.equals(info.getSSID()) || "<unknown ssid>".equals(ssid) ? null : ssid;
    }

    public static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url.trim());
        return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && uri.getHost() != null
                && uri.getHost().length() > 0;
    }

    public static String buildUrl(String ip, int port) {
        return "http://" + ip + ":" + port;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * Asks the PC's page at url + path to connect back to this phone's server; runs on the calling
     * thread. onFail runs when the PC does not answer with 200.
     */
    public static void connect(String url, String path, Runnable onFail) {
        HttpURLConnection connection = null;
        try {
            Uri uri = Uri.parse(url.trim());
            WifiManager wifiManager = (WifiManager) AppContextHolder.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            PcServer server = PcServer.getInstance();
            String phone = buildUrl(WifiApManager.isApEnabled(wifiManager) ? ShareConfig.hostIp : server.getIp(), server.getPort());
            String target = uri.getScheme() + "://" + uri.getEncodedAuthority() + path + "?url=" + URLEncoder.encode(phone, "UTF-8");
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // getResponseCode is where the request is sent and answered. It blocks for up to the 5
            // s connect and 10 s read timeouts, so the caller must be off the main thread.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return;
            }
        } catch (Exception e) {
            // Any failure to reach the page is reported through onFail.
        } finally {
            // finally also runs after the early return on 200, so the connection is closed on
            // every path.
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (onFail != null) {
            onFail.run();
        }
    }
}
