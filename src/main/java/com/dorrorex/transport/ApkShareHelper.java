/*
 * Shares this app's own installed APK over Bluetooth and keeps a renamed copy of that APK in the
 * share directory. shareBluetoothApp finds activities that accept an ACTION_SEND of any type and
 * picks one whose process name looks like Bluetooth. It then copies the APK through
 * copyApkToShareDir and launches the chosen activity with a URI to the copy. copyApkToShareDir
 * builds the file name from the configured app name and version, copies only when the cached copy
 * is missing or smaller, and tags the copy with a zip comment; copyApkAsync runs the same copy on
 * a background thread.
 */
package com.dorrorex.transport;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.dorrorex.SwofManager;
import com.dorrorex.SwofResources;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Apk分享相关工具类
 */
public final class ApkShareHelper {
    /**
     * Returns an empty string on success, otherwise a short reason or the text of any exception
     * thrown while querying, copying or launching; the launched activity reports back under
     * request code 99.
     */
    public static String shareBluetoothApp(Activity context) {
        String result = "";
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return "not support bt";
        }
        PackageManager pm = context.getPackageManager();

        try {
            final ApplicationInfo applicationInfo = context.getApplicationInfo();

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("*/*");
            List<ResolveInfo> resolves = pm.queryIntentActivities(shareIntent, 0);
            Map<String, ActivityInfo> filteredBtApps = new HashMap<>();
            for (ResolveInfo resolve : resolves) {
                ActivityInfo activity = resolve.activityInfo;
                String p = activity.applicationInfo.processName;
                // Substring match on the process name; the map is keyed by that name, so several
                // activities of one process leave only the last one seen.
                if (p.contains("bluetooth") || p.contains("bt")) {
                    filteredBtApps.put(p, activity);
                }
            }

            if (filteredBtApps.size() == 0) {
                Toast.makeText(context, context.getResources().getString(SwofResources.StringIds.swof_no_bluetooth_app), Toast.LENGTH_SHORT).show();
                return "no bt apps";
            }

            // Three known system Bluetooth process names are tried first, then any filtered entry
            // in the map's unspecified iteration order.
            ActivityInfo apk = filteredBtApps.get("com.android.bluetooth");
            if (apk == null) {
                apk = filteredBtApps.get("com.mediatek.bluetooth");
            }
            if (apk == null) {
                apk = filteredBtApps.get("com.broadcom.bt");
            }
            if (apk == null) {
                for (ActivityInfo element : filteredBtApps.values()) {
                    apk = element;
                    break;
                }
            }

            if (apk == null) {
                Toast.makeText(context, context.getResources().getString(SwofResources.StringIds.swof_no_bluetooth_app), Toast.LENGTH_SHORT).show();
                return "no bt apps2";
            }
            // The renamed copy is shared; if copying throws, the installed APK path itself is
            // used.
            File apkFile = copyApkToShareDir(applicationInfo.sourceDir, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(AppContextHolder.context, AppContextHolder.context.getPackageName() + ".swof_provider", apkFile);
            } else {
                uri = Uri.fromFile(apkFile);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setComponent(new ComponentName(apk.packageName, apk.name));
            context.startActivityForResult(shareIntent, 99);

            final File apkFile1 = apkFile;
            // Reading the zip comment needs file I/O, so the apk_type event is built on a
            // background thread.
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    WaLog.Builder builder = new WaLog.Builder();
                    builder.logType = "";
                    builder.module = "";
                    builder.page = "";
                    builder.action = "";
                    builder.putExtra("apk_type", FileUtils.readZipComment(apkFile1)).send();
                }
            });
        } catch (Exception e) {
            return e.toString();
        }
        return result;
    }

    /**
     * The returned File is discarded; this only prepares the cached copy.
     */
    public static void copyApkAsync(final String sourceDir, final boolean ap) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                copyApkToShareDir(sourceDir, ap);
            }
        });
    }

    public static File copyApkToShareDir(String sourceDir, boolean ap) {
        String appName = SwofManager.getInstance().getConfig().appName;
        // One particular configured app name is swapped for a different display name, which is
        // used only in the file name.
        if ("Zephyr".equals(SwofManager.getInstance().getConfig().appName)) {
            appName = "Acme Transfer";
        }

        FileInputStream fi = null;
        FileOutputStream fo = null;
        FileChannel fci = null;
        FileChannel fco = null;
        File from = new File(sourceDir);

        /*
         * 复制后的包名改为分享APK名; if ap --
         * appName_version_ap.apk; else -- appName_version_b.apk
         */
        String version = CommonUtils.getAppVersionName();
        try {
            String newApkName;
            // Example: app name Foo and version 2.1 give Foo_2.1_ap.apk when ap is true and
            // Foo_2.1_b.apk otherwise; URL encoding then turns a space into + and escapes other
            // unsafe characters.
            if (ap) {
                newApkName = URLEncoder.encode(appName + "_" + version + "_ap.apk", "utf-8");
            } else {
                newApkName = URLEncoder.encode(appName + "_" + version + "_b.apk", "utf-8");
            }
            File to = new File(FileUtils.getShareAppDir() + File.separator + newApkName);
            // 目标文件不存在或比当前安装包小时才拷贝，否则不拷贝
            if (!to.exists() || to.length() < from.length()) {
                // A cached copy at least as large as the source is reused; e.g. a 10 MB cache with
                // a 12 MB source is deleted and recopied, while a 12 MB one is kept.
                if (to.exists() && to.length() < from.length()) {
                    //noinspection ResultOfMethodCallIgnored
                    to.delete();
                }

                //noinspection ResultOfMethodCallIgnored
                to.createNewFile();
                try {
                    fi = new FileInputStream(from);
                    fci = fi.getChannel();
                    fo = new FileOutputStream(to);
                    fco = fo.getChannel();
                    // One transferTo call copies fci.size() bytes from offset 0 of the source into
                    // the new file.
                    fci.transferTo(0, fci.size(), fco);
                } catch (IOException e) {
                    // Rethrown so the outer handler logs it and the source file is returned; the
                    // finally block still closes all four handles.
                    throw e;
                } finally {
                    IoUtils.closeQuietly(fci);
                    IoUtils.closeQuietly(fco);
                    IoUtils.closeQuietly(fi);
                    IoUtils.closeQuietly(fo);
                }

                // The zip comment records which path made the copy and is later read back as
                // apk_type; it is rewritten only when it differs, ignoring case.
                if (ap) {
                    if (!"share_ap".equalsIgnoreCase(FileUtils.readZipComment(to))) {
                        FileUtils.writeZipComment(to, "share_ap");
                    }
                } else {
                    if (!"share_bp".equalsIgnoreCase(FileUtils.readZipComment(to))) {
                        FileUtils.writeZipComment(to, "share_bp");
                    }
                }
            }
            return to;
        } catch (IOException e) {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "";
            builder.module = "";
            builder.action = "";
            builder.send();
        }

        return from;
    }
}
