/*
 * Works out in the background which of two channel variants this install belongs to, then tells
 * StatsReporter to switch to it. It first matches the comment stored in the installed APK against
 * "share_bp" and "share_ap". If that fails, it looks in the Bluetooth folder for a received APK
 * named after this app's label and version, ending in "_b" or "_ap". When nothing matches it
 * clears the saved "key_channel". In every case it ends by sending a "new_ch_st" init event, which
 * WaLog uploads at once.
 */
package com.dorrorex.stats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dorrorex.database.SettingsPrefs;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;
import com.ralleren.stat.StatConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class ChannelInitTask implements Runnable {

    final StatsReporter reporter;
    final Context context;
    final String channel;
    final StatConfig statConfig;
    final String chco;

    ChannelInitTask(StatsReporter reporter, Context context,
                    String channel, StatConfig statConfig, String chco) {
        this.reporter = reporter;
        this.context = context;
        this.channel = channel;
        this.statConfig = statConfig;
        this.chco = chco;
    }


    @Override
    public final void run() {

        boolean isInit = false;
        String appVersion = CommonUtils.getAppVersionName();

        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = context.getApplicationInfo();
        String bTPath = FileUtils.getBluetoothDir();
        String apkComment = FileUtils.getInstalledApkComment(context);
        // Comparing from the literal side means a null comment fails both tests and falls through
        // to the file check.
        if ("share_bp".equalsIgnoreCase(apkComment)) {
            reporter.switchToChannelB(channel, statConfig);
            isInit = true;
        } else if ("share_ap".equalsIgnoreCase(apkComment)){
            reporter.switchToChannelA(channel, statConfig);
            isInit = true;
        }

        if (!isInit) {
            try {
                // Names are URL-encoded as UTF-8, so a label "My App" with version "1.2" is looked
                // up as "My+App_1.2_b.apk".
                String nameBACH = URLEncoder.encode(info.loadLabel(pm) + "_" + appVersion + "_b.apk",
                        "utf-8");
                String nameAPCH = URLEncoder.encode(info.loadLabel(pm) + "_" + appVersion + "_ap.apk",
                        "utf-8");
                String btBACH = bTPath + File.separator + nameBACH;
                String btAPCH = bTPath + File.separator + nameAPCH;
                // The "_b" file is tested first, so when both files exist variant B wins.
                if (new File(btBACH).exists()) {
                    reporter.switchToChannelB(channel, statConfig);
                    isInit = true;
                } else if (new File(btAPCH).exists()) {
                    reporter.switchToChannelA(channel, statConfig);
                    isInit = true;
                }
            } catch (UnsupportedEncodingException e) {
                isInit = false;
            }
        }

        if (!isInit) {
            // An empty saved value matches neither "_a" nor "_b" in StatsReporter.init, so later
            // starts keep the default params.
            SettingsPrefs.putString("swof_setting", "key_channel", "");
        }

        WaLog.Builder logBuilder = new WaLog.Builder();
        logBuilder.logType = "event";
        logBuilder.module = "init";
        logBuilder.originChco = chco;
        logBuilder.action = "new_ch_st";
        logBuilder.send();

    }

}
