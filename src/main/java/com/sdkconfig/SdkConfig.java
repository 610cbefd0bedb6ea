package com.sdkconfig;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ai.vshare.R;
import com.config.ConfigCallback;
import com.dorrorex.ShareConfig;
import com.dorrorex.SwofManager;
import com.dorrorex.util.AppContextHolder;
import com.imageloader.CacheClearer;
import com.imageloader.ImageDisplayer;

import java.util.HashMap;

/**
 * The share SDK's config (SwofManager.config): built by ShareConfigBuilder from the host app's
 * settings, or with defaults by SwofManager.getConfig().
 */
public final class SdkConfig {
    public int themeColor;
    public int accentColor;
    /** Colours of single controls; init() gives those left at 0 the theme colour. The two hotspot
     * buttons' colours stay -1 (unset) unless the host sets them; the share page then picks its own.
     * An unset send button icon gets the app's own. */
    public int textColor;
    public int titleBarColor;
    public int statusBarColor;
    public int highlightColor;
    public int color;
    public int leftButtonColor = -1;
    public int rightButtonColor = -1;
    public Drawable leftButtonIcon;
    public Drawable rightButtonIcon;
    public Drawable appIcon;

    public String appName = "";
    public String productName = "";
    public String title = "";
    public String subtitle = "";
    public String iconUrl = "";
    public String avatarUrl = "";
    public String qrImageUrl = "";
    public String reportUrl = "";
    public String extraInfo = "";

    public String store = "";
    public String edition = "";
    public String versionSuffix = "";
    public String countryCode = "";
    public String languageCode = "";
    public boolean newInstall;
    public boolean doubleBackToExit;

    /** Channel code and install-referrer parameters, reported with the stats. */
    public String chcoCode = "";
    public boolean needChannelInit;
    public String channelModule = "";
    public String channelType = "";
    public String utmSource = "";
    public String utmMedium = "";
    public String utmTerm = "";
    public String utmContent = "";
    public String utmCampaign = "";

    /** Share tabs: position to tab type. */
    public HashMap<Integer, Integer> tabTypes = new HashMap<>();

    /** Received files go under rootPath; caches live in cacheDir. */
    public String rootPath;
    public String cacheDir;

    public ImageDisplayer imageLoader;
    public ConfigCallback callback;
    public CacheClearer cacheCleaner;

    /**
     * Safe to call with a null context; then only the paths and colours are filled in. Values
     * already set are kept, so calling it again changes nothing.
     */
    public final void init(Context context) {
        if (context != null) {
            // The application context is kept so the static holders don't keep an Activity alive.
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // An existing AppContextHolder context wins, but SwofManager's is always replaced.
            if (AppContextHolder.context == null) {
                AppContextHolder.context = appContext;
            }
            SwofManager.getInstance().context = appContext;
            if (leftButtonIcon == null) {
                leftButtonIcon = appContext.getResources().getDrawable(R.drawable.share_send);
            }
        }
        // rootPath must be set before cacheDir, which falls back to it; with neither set, both
        // become ShareConfig.shareDir.
        if (rootPath == null) {
            rootPath = ShareConfig.shareDir;
        }
        if (cacheDir == null) {
            cacheDir = rootPath;
        }
        // 0 counts as unset, so an explicit 0 can't be kept. themeColor itself has no default, so
        // if it is 0, these stay 0.
        if (textColor == 0) {
            textColor = themeColor;
        }
        if (titleBarColor == 0) {
            titleBarColor = themeColor;
        }
        if (statusBarColor == 0) {
            statusBarColor = themeColor;
        }
        if (highlightColor == 0) {
            highlightColor = themeColor;
        }
        if (color == 0) {
            color = themeColor;
        }
    }
}
