/*
 * Bundles small UI and device helpers: the soft keyboard, system brightness, music-stream volume,
 * app and letter avatars, APK scan results and a reused toast. Two static fields hold state shared
 * across the process: a cache of letter avatars keyed by a hash of path and text, and a single
 * Toast that later calls re-text instead of recreating.
 */
package com.ai.vshare.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.VShareApplication;
import com.ai.vshare.events.listener.ResultCallback;
import com.ai.vshare.home.me.filemanager.FileManager;
import com.ai.vshare.widget.LetterDrawable;
import com.dorrorex.model.UserInfo;
import com.dorrorex.util.CommonUtils;

public final class UiHelper {

    /**
     * Entries are never removed, so one drawable per distinct path-and-text hash stays for the
     * life of the process.
     */
    private static SparseArray<Drawable> drawableCache = new SparseArray<>();

    private static Toast toast;

    public static void showKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * Returns 127 when the screen_brightness setting is absent.
     */
    public static int getBrightness() {
        ContentResolver cr = VShareApplication.getAppContext().getContentResolver();
        int oldBright = Settings.System.getInt(cr, "screen_brightness", 127);
        return oldBright;
    }

    /**
     * Returns true only when the new brightness value is written. A missing mode setting or a
     * write the system refuses lands in the catch and gives false.
     */
    public static boolean setBrightness(int brightness) {
        boolean success = false;
        ContentResolver cr = VShareApplication.getAppContext().getContentResolver();

        try {
            // Switch off automatic brightness mode if it is on
            int oldMode = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE);
            // Mode 1 is automatic brightness; it is switched to manual first so that the written
            // value is the one in use.
            if (oldMode == 1) {
                Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
            // Modify brightness value
            success = Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS,
                    brightness);
        } catch (Exception e) {
        }
        return success;
    }

    public static int getVolume() {
        // -1 tells the caller that the volume could not be read.
        int volume = -1;
        try {
            AudioManager mAudio = (AudioManager) VShareApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            volume = mAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
        }
        return volume;
    }

    public static int getMaxVolume() {
        // Falls back to 100 when the maximum cannot be read.
        int volume = 100;
        try {
            AudioManager mAudio = (AudioManager) VShareApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            volume = mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
        }
        return volume;
    }

    public static void adjustVolume(boolean isAdd) {
        try {
            AudioManager audio = (AudioManager) VShareApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            int direction;
            if (isAdd) {
                direction = AudioManager.ADJUST_RAISE;
            } else {
                direction = AudioManager.ADJUST_LOWER;
            }
            // Moves the music stream one step up or down and plays the feedback sound; any failure
            // is ignored.
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_PLAY_SOUND);
        } catch (Exception e) {
        }
    }

    public static Drawable getIconDrawable(Context context, int uid, String packageName) {
        // A uid of -1 selects the bundled default icon instead of a per-app avatar.
        if (uid == -1) {
            return context.getResources().getDrawable(R.mipmap.ic_default_icon);
        }
        return UserInfo.getAvatarDrawable(uid, packageName);
    }

    public static Drawable getLetterAvatar(String filePath, String text, Context context) {
        Drawable avatar = null;
        // Empty or null text returns null and caches nothing.
        if (!TextUtils.isEmpty(text)) {
            String firstChar = "" + text.charAt(0);
            firstChar = firstChar.toUpperCase();
            // The upper-cased first character picks the background color by its hash modulo the
            // palette size, so the same letter gets the same color. The cache key uses path plus
            // text instead, so each item has its own cached drawable.
            final int idx = Math.abs(firstChar.hashCode());
            int hashCode = (filePath + text).hashCode();

            avatar = drawableCache.get(hashCode);
            if (avatar == null) {
                int bdColor = context.getResources().getColor(CommonUtils.emptyArray[idx % CommonUtils.emptyArray.length]);
                avatar = new LetterDrawable(bdColor, firstChar, CommonUtils.dpToPx(22.0F));
                drawableCache.put(hashCode, avatar);
            }
        }
        return avatar;

    }

    public static void scanFiles(final ResultCallback callback) {
        FileManager fileManager = FileManager.getInstance();
        // The wrapper ignores the value it is given and hands the caller FileManager's current
        // apps list.
        ResultCallback listener = new ResultCallback() {
            @Override
            public final void accept(Object result) {
                callback.accept(FileManager.getInstance().apps);
            }
        };
        if (fileManager.apkScanner != null) {
            fileManager.apkScanner.scan();
        }
        // The listener is registered even when no scanner exists, and in that case no scan is
        // started here.
        fileManager.singleListener = listener;
    }

    public static void showToast(Context context, String content) {
        // The first toast is built on the application context so the static field holds no
        // activity; later calls only change the text and show it again.
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), content, Toast.LENGTH_SHORT);
        } else {
            toast.setText(content);
        }
        toast.show();
    }


}
