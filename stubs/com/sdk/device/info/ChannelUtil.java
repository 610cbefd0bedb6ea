// Stand-in for the device-info SDK (not available): gives this device a stable id, a random UUID
// made once and kept in the app's SharedPreferences (and in memory, as the device does not change
// while the process runs).
package com.sdk.device.info;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class ChannelUtil {
    private static String deviceId;

    public static synchronized String getChannelId(Context context) {
        if (deviceId != null) {
            return deviceId;
        }
        SharedPreferences prefs = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_id", id).commit();
        }
        deviceId = id;
        return id;
    }
}
