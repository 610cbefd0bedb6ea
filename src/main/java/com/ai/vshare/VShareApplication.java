/*
 * Sets up process-wide state at startup. While the base context attaches it records a start time.
 * In onCreate it publishes itself and its application context, registers an activity lifecycle
 * watcher, and applies a reflective clipboard call on some devices. It then starts the crash
 * reporter and resolves the UI language from a saved preference. That language, with a fallback
 * chosen from the device locale, goes to both AppConfig and LocaleHelper.
 */
package com.ai.vshare;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;

import com.ai.vshare.util.AppConfig;
import com.ai.vshare.util.LocaleHelper;
import com.ai.vshare.service.UnreadMessageNotificationService;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.ShareConfig;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.uc.crashsdk.export.CrashApi;

import java.lang.reflect.Method;
import java.util.Locale;

public class VShareApplication extends Application {

    /**
     * Assigned in onCreate, so getAppContext returns null if called before that.
     */
    static VShareApplication instance;
    /** True while none of the app's activities is started (UnreadMessageNotificationService). */
    public boolean inBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContextHolder.context = getApplicationContext();
        registerActivityLifecycleCallbacks(new UnreadMessageNotificationService.BackgroundWatcher(this));
        // Initialize Samsung's clipboard manager early with the application context
        try {
            // Runs only when the manufacturer is samsung in any letter case and the SDK is 19 to
            // 21 inclusive; any failure of the lookup or call is caught, so startup continues.
            if ("samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {

                Class ccm = Class.forName("android.sec.clipboard.ClipboardUIManager");
                Method me = ccm.getDeclaredMethod("getInstance", Context.class);
                me.setAccessible(true);
                // getInstance is static, so the receiver passed to invoke is null.
                me.invoke(null, getApplicationContext());
            }
        } catch (Throwable e) {
        }

        // Crash reporter configuration
        Bundle bundle = new Bundle();
        bundle.putBoolean("mBackupLogs", false);
        bundle.putBoolean("enableNativeLog", false);
        bundle.putBoolean("enableUnexpLog", false);
        bundle.putBoolean("mIsInternational", true);
        bundle.putString("mSubVersion", "googleplay");
        bundle.putString("mLogsBackupPathName", ShareConfig.shareDir + "/crash");
        CrashApi.createInstanceEx(getApplicationContext(), "CRASH_SDK_APP_ID", true, bundle);
        String systemLanguage = PrefsHelper.getString("keyLanguageLocal");
        Locale locale;
        // LocaleList exists from API 24 and its first entry is the top preferred locale; older
        // releases offer only the single default.
        if (Build.VERSION.SDK_INT >= 24) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        String systemLanguageName = (locale).getLanguage();
        // Example: an empty stored value with device language "in" gives Bahasa Indonesia, with
        // "fr" it gives English, and any non-empty stored value is kept; the two checks exclude
        // each other.
        if ("".equals(systemLanguage) && !"in".equals(systemLanguageName)) {
            systemLanguage = "English";
        }
        if("".equals(systemLanguage) && "in".equals(systemLanguageName)) {
            systemLanguage = "Bahasa Indonesia";
        }
        AppConfig.appLanguage = systemLanguage;
        LocaleHelper.applyLocale(this, systemLanguage);
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so this time is taken before any onCreate step.
        CommonUtils.markStartTime("appVshareStartTime", System.currentTimeMillis());

    }

}
