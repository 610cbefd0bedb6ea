/*
 * Pairs a WifiApManager with a WifiConfiguration that starts as null.
 */
package com.dorrorex.wifi;

import android.net.wifi.WifiConfiguration;

public final class WifiConfigHolder {
    WifiApManager owner;
    WifiConfiguration config = null;

    WifiConfigHolder(WifiApManager owner) {
        this.owner = owner;

    }

}
