/*
 * Reacts to system Wi-Fi broadcasts and moves the owning HotspotManager through
 * changeConnectState. SwofManager's transferStarted flag decides which broadcasts count. While it
 * is set, only hotspot state changes are handled, and the running hotspot's SSID is checked
 * against the owner's peerName. While it is clear, Wi-Fi on/off, network and supplicant changes
 * are handled instead. The receiver reads the owner's connectState directly and, in the supplicant
 * case, writes it too, so it shares that field with HotspotManager.
 */
package com.dorrorex.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.dorrorex.SwofManager;
import com.dorrorex.util.CommonUtils;

final class ApStateReceiver extends BroadcastReceiver {
    private HotspotManager owner;

    ApStateReceiver(HotspotManager connectionManager) {
        this.owner = connectionManager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String peerName;
        String action = intent.getAction();

        WifiManager wifiManager;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Read once per broadcast; it picks which group of actions below is handled, and any other
        // action or flag combination is ignored.
        boolean started = SwofManager.getInstance().transferStarted;
        if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action) && started) {
            // A missing extra defaults to 4, which matches none of the branches below, so the
            // broadcast is dropped.
            int apState = intent.getIntExtra("wifi_state", 4);
            if (apState == 13) {

                WifiConfiguration apConfig = this.owner.apHelper.getApConfig();
                String peerSSID;
                if (apConfig == null) {
                    peerSSID = null;
                } else {
                    peerSSID = apConfig.SSID;
                }
                new StringBuilder("CreateApSSID:").append(this.owner.peerName).append(", ssid:").append(peerSSID);

                // With no readable hotspot config the owner goes to state 1 with code 302. If the
                // unquoted SSID differs from peerName it goes to 1 with 301, and if it matches it
                // goes to 3 with 0. For example, an SSID of "\"abc\"" is stripped to abc before
                // the comparison.
                if (peerSSID == null) {
                    this.owner.changeConnectState(1, 302);
                } else {
                    peerName = WifiApManager.stripQuotes(peerSSID);
                    if (CommonUtils.equalsIgnoreNull(peerName, this.owner.peerName)) {
                        this.owner.changeConnectState(3, 0);
                    } else {
                        this.owner.changeConnectState(1, 301);
                    }
                }
            } else if (apState == 11 && this.owner.connectState == 3 || apState == 14) {
                // State 14 always drops to state 1 with code 303. State 11 does so with code 304
                // only while the owner is at state 3; in any other owner state, 11 is ignored.
                this.owner.changeConnectState(1, apState == 14 ? 303 : 304);
            }
        } else if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action) && !started) {
            int wifiState = intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);
            int previousWifiState = intent.getIntExtra("previous_wifi_state", WifiManager.WIFI_STATE_UNKNOWN);
            new StringBuilder("WIFI_STATE_CHANGED_ACTION > previousWifiState:").append(HotspotManager.stateName(previousWifiState)).append(", wifiState:").append(HotspotManager.stateName(wifiState));

            // Wi-Fi turning off resets the owner to state 1 unless it is at state 2, which is left
            // as it is.
            if (wifiState == WifiManager.WIFI_STATE_DISABLED && this.owner.connectState != 2) {
                this.owner.changeConnectState(1, 0);
            }
        } else if ("android.net.wifi.STATE_CHANGE".equals(action) && !started) {
            NetworkInfo info = (NetworkInfo) intent.getParcelableExtra("networkInfo");
            if (wifiManager.getConnectionInfo() != null) {
                NetworkInfo.State state = info.getState();
                // With a target config, CONNECTED counts only when isConnectedToAp agrees, and
                // DISCONNECTED only drops a state-3 connection. Without one, any network change
                // while the owner is at state 3 drops it to state 1.
                if (this.owner.apConfig != null) {
                    if (NetworkInfo.State.CONNECTED == state && this.owner.isConnectedToAp()) {
                        this.owner.changeConnectState(3, 0);
                    } else if (NetworkInfo.State.DISCONNECTED == state && 3 == this.owner.connectState) {
                        this.owner.changeConnectState(1, 0);
                    }
                } else if (this.owner.connectState == 3) {
                    this.owner.changeConnectState(1, 0);
                }
            }
        } else if ("android.net.wifi.supplicant.STATE_CHANGE".equals(action) && !started && this.owner.wifiManager.getConnectionInfo() != null) {
            SupplicantState supplicantState = this.owner.wifiManager.getConnectionInfo().getSupplicantState();
            int errorCode = intent.getIntExtra("supplicantError", -1);
            // An authentication failure on disconnect cancels pending retries and sets state 1
            // directly, without going through changeConnectState.
            if (supplicantState == SupplicantState.DISCONNECTED && errorCode == WifiManager.ERROR_AUTHENTICATING) {
                new StringBuilder("SUPPLICANT_STATE_CHANGED_ACTION > State : ").append(supplicantState).append(", errorCode:").append(errorCode);

                this.owner.cancelRetry();
                this.owner.connectState = 1;
            }
        }
    }
}
