// Stand-in for the device-info SDK (not available): gives this install a stable device id,
// a random UUID kept in the app's SharedPreferences.
package com.sdk.device.info;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class ChannelUtil {
    public static synchronized String getChannelId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }
}
