/*
 * Reads and writes single values in the private "share_setting" preferences file, the same file
 * FeedbackClient uses for its last-check time and unread reply count. Each getter returns a fixed
 * default for a missing key (empty string, 0, 0L or false), and each setter writes with commit,
 * which blocks until the value is stored.
 */
package com.ai.vshare.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ai.vshare.VShareApplication;

public final class PrefsHelper {

    /**
     * A missing key gives an empty string rather than null, so callers can test the result with
     * isEmpty.
     */
    public static String getString(String key) {
        return VShareApplication.getAppContext()
                .getSharedPreferences("share_setting", Context.MODE_PRIVATE)
                .getString(key, "");
    }

    public static void putString(String key, String value) {
        SharedPreferences prefs =
                VShareApplication.getAppContext()
                        .getSharedPreferences("share_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static int getInt(String key) {
        return VShareApplication.getAppContext()
                .getSharedPreferences("share_setting", Context.MODE_PRIVATE)
                .getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        SharedPreferences prefs =
                VShareApplication.getAppContext()
                        .getSharedPreferences("share_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static long getLong(String key) {
        return VShareApplication.getAppContext()
                .getSharedPreferences("share_setting", Context.MODE_PRIVATE)
                .getLong(key, 0L);
    }

    /**
     * Uses the same write path as the other setters, chained in one expression; the result of
     * commit is discarded here too.
     */
    public static void putLong(String key, long value) {
        VShareApplication.getAppContext().getSharedPreferences("share_setting", Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }

    public static boolean getBoolean2(String key) {
        return VShareApplication.getAppContext()
                .getSharedPreferences("share_setting", Context.MODE_PRIVATE)
                .getBoolean(key, false);
    }

    /**
     * Only ever stores true; no method in this class sets such a key back to false or removes it.
     */
    public static void setBooleanTrue(String key) {
        SharedPreferences prefs =
                VShareApplication.getAppContext()
                        .getSharedPreferences("share_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }
}
