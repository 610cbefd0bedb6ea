package com.dorrorex.junkclean.usage;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

/**
 * Usage access (the usage-stats service) for the recently-used-apps category.
 */
public final class UsageAccessChecker {
    /** True when the device has a screen where the user can grant usage access. */
    public static boolean isAvailable(Context context) {
        // Resolving the intent checks that the settings screen exists, since starting it without
        // one would fail.
        return Build.VERSION.SDK_INT >= 21
                && new Intent("android.settings.USAGE_ACCESS_SETTINGS").resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isGranted(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow reports a mode instead of throwing. Only MODE_ALLOWED counts, so
        // MODE_DEFAULT reads as not granted.
        return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
