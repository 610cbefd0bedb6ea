/*
 * Saves the user's name and avatar index into the same "swof_setting" preferences that
 * SettingsPrefs uses. apply stores them in memory at once and writes them to disk in the
 * background.
 */
package com.dorrorex.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrorex.model.UserInfo;
import com.dorrorex.util.AppContextHolder;

public final class UserPreferences {
    public static void saveUserInfo(UserInfo userInfo) {
        SharedPreferences sp = AppContextHolder.context.getSharedPreferences("swof_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("userName", userInfo.name);
        editor.putInt("avatarIndex", userInfo.avatarIndex);
        editor.apply();
    }
}
