package com.ai.vshare.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.ai.vshare.data.model.FileEntry;
import com.ai.vshare.home.share.views.HotspotConnectFragment;
import com.ai.vshare.qr.encode.QrPayloadCodec;
import com.dorrorex.ShareConfig;
import com.dorrorex.model.WifiConfig;
import com.ai.vshare.R;
import com.dorrorex.SwofManager;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.util.FileUtils;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;

/**
 * Helpers of the share-center and file-browser screens that have no counterpart elsewhere in the
 * app.
 */
public class ShareUtils {

    /** Styles a title bar's back (or close) text: back arrow on its left, 16sp, centred. */
    public static void applyBackStyle(TextView backView) {
        // The left compound drawable is drawn at its intrinsic size, 6dp from the text.
        backView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.be, 0, 0, 0);
        backView.setCompoundDrawablePadding(CommonUtils.dpToPx(6));
        backView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        backView.setGravity(Gravity.CENTER_VERTICAL);
        // 12dp on both sides and none top or bottom; this replaces any padding set by the layout.
        backView.setPadding(CommonUtils.dpToPx(12), 0, CommonUtils.dpToPx(12), 0);
    }

    /** Puts text on the clipboard. */
    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // With no clipboard service the copy is skipped silently.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    /**
     * Opens the transfer page (SessionActivity) of the connected peer; nothing opens without one.
     */
    public static void openTransferPage() {
        PeerInfo remoteDevice = SwofManager.getInstance().remoteDevice;
        if (remoteDevice != null) {
            Intent intent = new Intent();
            intent.setClassName(AppContextHolder.context, "com.ai.vshare.home.session.SessionActivity");
            // Started from the application context rather than an activity, so NEW_TASK is
            // required.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("id", remoteDevice.utdid);
            intent.putExtra("name", remoteDevice.name);
            intent.putExtra("avatar", remoteDevice.avatarIndex);
            AppContextHolder.context.startActivity(intent);
        }
    }

    /**
     * Deletes the files (folders with their contents) on a worker thread, then runs onDone, or
     * onFailed when one could not be deleted, on the main thread. deleteOption: the files were
     * chosen from the media lists, whose index is updated too.
     */
    public static void deleteFiles(Activity activity, final List<TransportFileBean> files, final boolean deleteOption,
                                   final Runnable onDone, final Runnable onFailed) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // ok turns false on any failure, but the loop still tries every remaining file.
                boolean ok = true;
                for (TransportFileBean file : files) {
                    File target = new File(file.filePath);
                    if (target.isDirectory()) {
                        // The non-short-circuit & deletes the folder even when a child fails, and
                        // both results count.
                        ok &= FileUtils.deleteChildren(target) & target.delete();
                    } else {
                        ok &= target.delete();
                        if (deleteOption) {
                            // Runs after target.delete() and only for plain files, never for
                            // folders.
                            FileUtils.deleteFileAndScan(file.filePath);
                        }
                    }
                }
                // Exactly one callback runs, once all files are tried. An empty list counts as
                // success.
                ThreadUtils.runOnMainThread(ok ? onDone : onFailed);
            }
        });
    }

    /**
     * Sends one file through the share center: SwofActivity's action_send_file sends it at once
     * when a peer is connected, else opens the connect page.
     */
    public static void shareFile(TransportFileBean file, Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity, "com.ai.vshare.home.sharecenter.local.SwofActivity");
        intent.setAction("action_send_file");
        intent.putExtra("file_path", file.filePath);
        activity.startActivity(intent);
    }

    /**
     * Opens the connect page (HotspotConnectFragment) over the given container of the activity,
     * as the share home does. A config connects to that hotspot; null scans.
     */
    public static void openConnectPage(WifiConfig config, FragmentActivity activity, int containerId, String entry, String linkType) {
        // Stored in AppConfig before the fragment is added.
        AppConfig.linkType = linkType;
        HotspotConnectFragment fragment = HotspotConnectFragment.newInstance(true, entry);
        // Relies on newInstance having set an arguments bundle. A null config is stored as null,
        // which means scan.
        fragment.getArguments().putSerializable("connect_info", config);
        // The tag is the class's simple name so handleBackPressed can find the page.
        // commitAllowingStateLoss does not throw after the state is saved, but the change may then
        // be lost.
        activity.getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, HotspotConnectFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

    /**
     * Back press on a screen that hosts the connect page: closes the page, true when it was open.
     */
    public static boolean handleBackPressed(FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // Each back press removes one page with this tag.
        Fragment page = manager.findFragmentByTag(HotspotConnectFragment.class.getSimpleName());
        if (page == null) {
            return false;
        }
        manager.beginTransaction().remove(page).commitAllowingStateLoss();
        return true;
    }

    /**
     * A scanned QR code of a hotspot opens the connect page on it, as the home screen does.
     */
    public static void handleScanResult(String result, FragmentActivity activity, String entry) {
        // A payload that does not decode gives null and is ignored without feedback.
        FileEntry device = QrPayloadCodec.decode(result);
        if (device == null) {
            return;
        }
        // Only type 0 opens the connect page; any other type shows a long toast.
        if (device.type == 0) {
            // The activity's layout must contain R.id.connect_entry.
            openConnectPage(wifiConfigOf(device), activity, R.id.connect_entry, entry, "scan");
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.dd), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The hotspot a scanned code of type 0 names. The payload names the hotspot and its owner; the
     * owner's address is the hotspot host's and the password follows from the SSID.
     */
    public static WifiConfig wifiConfigOf(FileEntry device) {
        WifiConfig wifiConfig = new WifiConfig();
        wifiConfig.ssid = device.path;
        wifiConfig.bssid = "";
        wifiConfig.ip = ShareConfig.hostIp;
        // The SSID is split on "-" and its third piece is given to parseConfig. "a-b-c" passes
        // "c"; "a-b" leaves the config unparsed.
        String[] parts = device.path.split("-");
        if (parts.length > 2) {
            wifiConfig.parseConfig(parts[2], true);
        }
        return wifiConfig;
    }

    /**
     * The soft keyboard is taken as shown when it covers more than a quarter of the window.
     */
    public static boolean isKeyboardShown(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // Example: root 2000px tall with visible bottom 1200 gives 800 > 500, so shown. Visible
        // bottom 1900 gives 100, so not shown.
        return root.getHeight() - visible.bottom > root.getHeight() / 4;
    }

    /**
     * A time in seconds as {value, unit} with the app's time units: under a minute in seconds,
     * under an hour in minutes, else in hours (one decimal). 90 gives {"1", "min"}.
     */
    public static String[] formatDuration(Context context, long seconds) {
        // Negative input also lands here, as negative seconds.
        if (seconds < 60) {
            return new String[]{String.valueOf(seconds), context.getResources().getString(R.string.swof_time_second)};
        }
        if (seconds < 3600) {
            // Integer division floors: 119 seconds gives "1" minute.
            return new String[]{String.valueOf(seconds / 60), context.getResources().getString(R.string.swof_time_minute)};
        }
        // Float division: 5400 gives "1.5" and 3600 gives "1.0".
        return new String[]{CommonUtils.formatString("%.1f", new Object[]{seconds / 3600.0f}), context.getResources().getString(R.string.swof_time_hour)};
    }
}
