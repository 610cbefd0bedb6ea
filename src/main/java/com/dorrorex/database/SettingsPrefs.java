/*
 * Reads and writes single settings in the app's private "swof_setting" preferences, through the
 * context held by AppContextHolder. Missing keys read as false or as an empty string. Writes use
 * commit, so they finish before returning and their result is ignored. putString can write to any
 * named preferences file, but getString reads only "swof_setting".
 */
package com.dorrorex.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrorex.util.AppContextHolder;

public final class SettingsPrefs {
    public static boolean getBoolean(String key) {
        return AppContextHolder.context.getSharedPreferences("swof_setting", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = AppContextHolder.context.getSharedPreferences("swof_setting", Context.MODE_PRIVATE).edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public static String getString(String key) {
        return AppContextHolder.context.getSharedPreferences("swof_setting", Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * A value written under a prefsName other than "swof_setting" cannot be read back with
     * getString.
     */
    public static void putString(String prefsName, String key, String value) {
        SharedPreferences.Editor edit = AppContextHolder.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        edit.putString(key, value);
        edit.commit();
    }
}
