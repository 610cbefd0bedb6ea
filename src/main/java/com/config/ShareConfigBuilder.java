/*
 * Collects the host app's share settings as public fields. build copies them onto a new SdkConfig,
 * initialises it with the context and installs it as the SwofManager's config. Each build call
 * replaces the config installed before it.
 */
package com.config;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dorrorex.SwofManager;
import com.imageloader.CacheClearer;
import com.imageloader.ImageDisplayer;
import com.sdkconfig.SdkConfig;

import java.util.HashMap;

/**
 * The host app's share settings. build() turns them into the SDK's config and installs it as
 * SwofManager.config.
 */
public final class ShareConfigBuilder {
    public int themeColor;
    public int accentColor;
    public String channel = "";
    public String store = "";
    public String countryCode = "";
    public String languageCode = "";
    public String edition = "";
    public String versionSuffix = "";
    public Drawable appIcon;
    public boolean newInstall;
    public HashMap<Integer, Integer> shareTabs;
    public String appName = "";
    public ImageDisplayer imageLoader;
    public ConfigCallback callback;
    public CacheClearer cacheCleaner;
    public String productName = "";
    public boolean doubleBackToExit;
    public String logServerUrl = "";
    public String extraInfo = "";

    public final SdkConfig build(Context context) {
        SdkConfig config = new SdkConfig();
        config.themeColor = themeColor;
        config.accentColor = accentColor;
        // Fields are renamed on the way: channel becomes chcoCode, logServerUrl becomes reportUrl,
        // and appName fills both appName and title.
        config.chcoCode = channel;
        config.store = store;
        config.countryCode = countryCode;
        config.languageCode = languageCode;
        config.edition = edition;
        config.versionSuffix = versionSuffix;
        config.appIcon = appIcon;
        config.newInstall = newInstall;
        // A null shareTabs leaves SdkConfig's own tabTypes in place.
        if (shareTabs != null) {
            config.tabTypes = shareTabs;
        }
        config.appName = appName;
        config.title = appName;
        config.imageLoader = imageLoader;
        config.callback = callback;
        config.cacheCleaner = cacheCleaner;
        config.productName = productName;
        config.doubleBackToExit = doubleBackToExit;
        config.reportUrl = logServerUrl;
        config.extraInfo = extraInfo;
        // init runs before the config is published, so the config this build installs is already
        // initialised when SwofManager hands it out.
        config.init(context);
        SwofManager.getInstance().config = config;
        return config;
    }
}
