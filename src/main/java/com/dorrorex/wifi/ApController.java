/*
 * Declares what a Wi-Fi connector offers: hosting or joining a hotspot, controlling the scan for
 * hosts, reporting status, and tearing down saved networks and listeners.
 */
package com.dorrorex.wifi;

import com.dorrorex.listener.LoadListener;
import com.dorrorex.listener.MessageListener;

public interface ApController {
    void connectToHost(String ssid, MessageListener listener);

    void startScanning(LoadListener callback);

    void stopScanning();

    void resumeScanning();

    void pauseScanning();

    void connectToAp(String ssid, String bssid, int cookie, String ip);

    void sendStatus(String action, int state);

    void removeConfiguredNetworks();

    void release();

    void clearListener();

}
