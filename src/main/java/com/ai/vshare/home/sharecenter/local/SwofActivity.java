/*
 * Hosts the main file-selection screen. onInit asks for read storage access and starts a media
 * scan once granted, builds the title bar whose select-all and search actions go to a
 * HomeFragment, and starts copying the app's own APK in the background. Incoming intents reach
 * handleIntent from onPostCreate and onNewIntent; it dispatches on the action to queue files in
 * LinkedTaskManager, send them, open the transfer page or switch the fragment's page, and logs
 * entry statistics. Back presses pass through the overlay, then transferHandler, then the
 * pending-file queue before leaving. onActivityResult continues the connect flow after location
 * settings, location permission or a QR scan.
 */
package com.ai.vshare.home.sharecenter.local;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.home.me.filemanager.FileManager;
import com.ai.vshare.home.search.SearchActivity;
import com.ai.vshare.home.sharecenter.local.fragment.HomeFragment;
import com.ai.vshare.listener.BottomBarProvider;
import com.ai.vshare.listener.SelectStateCallback;
import com.ai.vshare.listener.TitleBarListener;
import com.dorrorex.handler.BackHandler;
import com.ai.vshare.data.model.FileEntry;
import com.ai.vshare.permission.PermissionGroup;
import com.ai.vshare.qr.encode.QrPayloadCodec;
import com.ai.vshare.permission.PermissionHelper;
import com.ai.vshare.util.ShareUtils;
import com.ai.vshare.util.UiHelper;
import com.ai.vshare.widget.UCShareTitleBar;
import com.dorrorex.SwofManager;
import com.dorrorex.stats.StatsReporter;
import com.dorrorex.stats.WaLog;
import com.dorrorex.transport.ApkShareHelper;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;

public class SwofActivity extends BaseActivity
        implements View.OnClickListener, SelectStateCallback, BottomBarProvider {

    /**
     * When set, and while homeFragment is visible, this handler gets the first chance at a back
     * press; handleBackPressed returning true consumes the press.
     */
    public BackHandler transferHandler;
    private View rootView;
    /**
     * Created in onInit; onSelectAll, onCancelSelectAll, the overlay's canDismiss and the connect
     * branch in handleIntent call it without a null check, so they assume onInit has run.
     */
    HomeFragment homeFragment;
    private TextView backButton;
    private TextView titleView;
    private ImageView scanButton;
    private UCShareTitleBar titleBar;

    @Override
    protected final void onInit(final Bundle bundle) {
        super.onInit(bundle);

        // The request is issued before the layout is set; onGranted only starts a scan when
        // FileManager has a mediaScanner, and denial does nothing here.
        PermissionHelper.with((Context) this).request(new PermissionHelper.PermissionCallback() {

            @Override
            public final void onGranted() {
                // The callback can fire as granted while the read permission is still missing, so
                // it is checked again before scanning.
                if (ActivityCompat.checkSelfPermission(SwofActivity.this,
                        "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {

                    FileManager manager = FileManager.getInstance();
                    if (manager.mediaScanner != null) manager.mediaScanner.scan();
                }
            }

            @Override
            public final void onDenied() {

            }
        }, "android.permission.READ_EXTERNAL_STORAGE");

        setContentView(R.layout.cw);
        titleBar = (UCShareTitleBar) findViewById(R.id.es);
        // Puts the title bar in file-select mode and routes its select-state changes to this
        // activity through SelectStateCallback.
        titleBar.setSelectState(true);
        titleBar.setSelectStateCallback(this);
        titleBar.setIsFileSelectView(true);

        titleBar.setTitleBarListener(new TitleBarListener() {
            @Override
            public void onBackClick() {
                SwofActivity.this.onBackPressed();
            }

            @Override
            public void onSelectAll() {
                homeFragment.selectAll(true);
            }

            @Override
            public boolean hasCustomAction() {
                return false;
            }

            @Override
            public void onCancelSelectAll() {
                homeFragment.selectAll(false);
            }

            @Override
            public void onSearchClick() {
                Intent intent = new Intent(SwofActivity.this,
                        SearchActivity.class);
                // Type 6 is used when there is no fragment.
                int fileType = SwofActivity.this.homeFragment == null ?
                        6 : (SwofActivity.this.homeFragment.getFileType());
                intent.putExtra("key_file_type", fileType);
                SwofActivity.this.startActivity(intent);
                // After starting search, sends a click log for module home with url search.
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "home";
                builder.ckUrl = "search";
                builder.send();
            }
        });
        rootView = findViewById(R.id.h8);
        backButton = (TextView) findViewById(R.id.b2);
        titleView = (TextView) findViewById(R.id.r_);
        scanButton = (ImageView) findViewById(R.id.b0);
        backButton.setText(AppContextHolder.context.getResources().getString(R.string.files_back));
        titleView.setText(AppContextHolder.context.getResources().getString(R.string.mt));
        // Read once here; later connection changes show or hide the button only through
        // setScanButtonVisibility.
        boolean showScanButton = SwofManager.getInstance().isConnected;
        scanButton.setVisibility(showScanButton ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        // A fresh fragment replaces anything in the R.id.gz container, including one the fragment
        // manager restored after recreation.
        this.homeFragment = HomeFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.gz, this.homeFragment).commit();
        // sourceDir is the path of the installed APK, so the copy is of this app's own package.
        ApkShareHelper.copyApkAsync(getApplicationInfo().sourceDir, false);
        transitionEnabled = false;
        StatsReporter.getInstance().scheduleFlush();
        rootView.setBackgroundColor(com.ai.vshare.theme.skin.ThemeManager.getInstance().getColor(R.color.c1));
    }

    @Override
    public final UCShareTitleBar getTitleBar() {
        return titleBar;
    }


    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Handling the launch intent here, after onInit has created homeFragment, lets the send
        // and switch branches reach it; onNewIntent covers intents delivered to the running
        // instance.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Every non-null intent ends with an entry log whose host is lk when connected and uk
     * otherwise. The exceptions are the early returns for a send with no paths and for
     * action_resume_swof_activity. A send with null extras skips the send block but still logs.
     */
    private void handleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String entryFrom = intent.getStringExtra("entry_from");
            if ("action_send_file".equals(action)) {
                if (intent.getExtras() != null) {
                    boolean hasFile = false;
                    String filePath = intent.getStringExtra("file_path");
                    ArrayList<String> filePathList = intent.getStringArrayListExtra("file_path_list");

                    // Neither a single path nor a list was given, so nothing is queued and no log
                    // is sent.
                    if (TextUtils.isEmpty(filePath) && filePathList == null) {
                        return;
                    }

                    // Only paths that exist are queued, and the rest are dropped silently. For
                    // example, a missing file_path plus a list of two existing files queues two
                    // files and sets hasFile.
                    if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                        LinkedTaskManager.getInstance().addFileByPath(filePath);
                        hasFile = true;
                    }

                    if (filePathList != null) {
                        for (String path : filePathList) {
                            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                                LinkedTaskManager.getInstance().addFileByPath(path);
                                hasFile = true;
                            }
                        }
                    }

                    // When connected, the queue is sent and the transfer page opened; when not,
                    // the fragment starts connecting with no QR payload and source nor.
                    if (hasFile) {
                        boolean hotspotPrepared = SwofManager.getInstance()
                                .isConnected;
                        if (hotspotPrepared) {
                            LinkedTaskManager.getInstance().sendPendingFiles();
                            ShareUtils.openTransferPage();
                        } else {
                            homeFragment.startConnect((String) null, "nor");
                        }
                    } else {
                        // None of the given paths existed, so R.string.m0 is shown as a toast.
                        UiHelper.showToast(this, AppContextHolder.context.getResources()
                                        .getString(R.string.m0));
                    }

                    // This default only feeds the final entry log; the event log below always
                    // reports dire.
                    if (entryFrom == null) {
                        entryFrom = "dire";
                    }

                    WaLog.Builder statsBuilder = new WaLog.Builder();
                    statsBuilder.logType = "event";
                    statsBuilder.action = "ent";
                    statsBuilder.ckUrl = "dire";
                    statsBuilder.send();
                }
            } else if ("action_resume_swof_activity".equals(action)) {
                return;
            } else if ("action_open_transferring".equals(action)) {
                intent.getBooleanExtra("isSendTab", false);
                ShareUtils.openTransferPage();
            } else if ("send_all_files".equals(action)) {
                LinkedTaskManager.getInstance().sendPendingFiles();
                ShareUtils.openTransferPage();
            } else if ("switch_page".equals(action)) {
                // A missing ex_type reads as -1, and any negative value is ignored.
                int exType = intent.getIntExtra("ex_type", -1);
                if (exType >= 0) {
                    if (homeFragment != null) {
                        homeFragment.switchPage(exType);
                    }
                }
            } else {
                // Covers every other action, including a null action from a plain launch.
                if (entryFrom == null) {
                    entryFrom = "nor";
                }
                WaLog.Builder statsBuilder = new WaLog.Builder();
                statsBuilder.logType = "event";
                statsBuilder.action = "ent";
                statsBuilder.ckUrl = "nor";
                statsBuilder.send();
            }

            WaLog.Builder statsBuilder = new WaLog.Builder();
            statsBuilder.logType = "entry";
            statsBuilder.putExtra("host", SwofManager.getInstance().isConnected ? "lk" : "uk")
                    .putExtra("entry", entryFrom)
                    .send();
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == backButton) {
            onBackPressed();
            return;
        } else if (v == scanButton) {
            // Overlay type 0: confirm only dismisses it. canDismiss starts the remote connection,
            // leaves through the base back handling, logs the dis click with the pending-file
            // count, and returns true.
            OverlayTips.showByType(0, this, new OverlayTips.OverlayCallback() {
                @Override
                public final void onViewReady(final View view) {
                }

                @Override
                public final void onConfirm() {
                    OverlayTips.dismiss();
                }

                @Override
                public final boolean canDismiss() {
                    SwofManager.getInstance().connectRemote();
                    // Calling the superclass method skips this class's onBackPressed, so the
                    // overlay check and the pending-queue clearing are not applied.
                    SwofActivity.super.onBackPressed();

                    WaLog.Builder statsBuilder = new WaLog.Builder();
                    statsBuilder.logType = "ck";
                    statsBuilder.module = "home";
                    statsBuilder.ckUrl = "dis";
                    WaLog.Builder countBuilder =
                            statsBuilder.setCount(LinkedTaskManager.getInstance().pendingFiles.size());
                    countBuilder.page = homeFragment.getStatsPage();
                    countBuilder.send();
                    return true;
                }
            });

            // Logged as soon as the overlay is requested, separately from any later dis log.
            if (homeFragment != null) {
                WaLog.Builder statsBuilder = new WaLog.Builder();
                statsBuilder.logType = "ck";
                statsBuilder.module = "home";
                statsBuilder.page = homeFragment.getStatsPage();
                statsBuilder.action = "lk";
                statsBuilder.ckUrl = "uk";
                statsBuilder.send();
            }
        }
    }

    /**
     * status is a View visibility constant such as View.GONE; the title bar is refreshed
     * afterwards.
     */
    public final void setScanButtonVisibility(final int status) {
        scanButton.setVisibility(status);
        titleBar.refresh();
    }

    @Override
    public void onBackPressed() {
        // Each press does one thing: dismiss the overlay, let transferHandler consume it, clear a
        // non-empty pending queue, or leave. For example, with 3 pending files and no handler, the
        // first press empties the queue and the second leaves.
        if (OverlayTips.isShowing) {
            OverlayTips.dismiss();
        } else if (homeFragment == null || homeFragment.isHidden()
                || transferHandler == null || !transferHandler.handleBackPressed()) {
            if (LinkedTaskManager.getInstance().pendingFiles.size() > 0) {
                LinkedTaskManager.getInstance().clearPendingFiles();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected final void onRelease() {
        super.onRelease();
        // The shared pending queue in LinkedTaskManager is emptied on release, and any exception
        // from scheduling the flush is swallowed.
        LinkedTaskManager.getInstance().clearPendingFiles();
        try {
            StatsReporter.getInstance().scheduleFlush();
        } catch (Exception e) {
            // ignore..
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result 10 starts a connection once location is on, otherwise a toast is shown.
            case 10:
                // The toast is also shown when location is on but homeFragment is null.
                if (CommonUtils.isLocationEnabled(this) && homeFragment != null) {
                    homeFragment.startConnect((String) null, "nor");
                } else {
                    UiHelper.showToast(SwofActivity.this,
                            AppContextHolder.context.getResources().getString(R.string.lj));
                }
                break;
            case 11:
                // Back from the location permission: the connect flow goes on.
                if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                        && homeFragment != null) {
                    homeFragment.startConnect((String) null, "nor");
                }
                break;
            // 0x7b is 123, and the result string is decoded. Type 0 starts a connection with the
            // raw string and source scan, types 1 and 2 show an unknown-QR toast, and a null
            // decode or any other type is ignored.
            case 0x7b:
                // A cancelled scan returns no Intent.
                if (data == null) {
                    break;
                }
                String result = data.getStringExtra("result");
                FileEntry qrResult = QrPayloadCodec.decode(result);
                if (qrResult != null) {
                    int tipId = qrResult.type;
                    if (tipId == 0) {
                        if (SwofActivity.this.homeFragment != null) {
                            SwofActivity.this.homeFragment.startConnect(result, "scan");
                        }
                    } else if (tipId == 1 || tipId == 2) {
                        UiHelper.showToast(this, getResources().getString(R.string.files_qr_unknown));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the storage-group request is issued again each time the screen
        // returns; a grant calls onResume directly and a denial shows R.string.lw.
        PermissionHelper.with((Context) this).request(new PermissionHelper.PermissionCallback() {

            @Override
            public final void onGranted() {
                onResume();
            }

            @Override
            public final void onDenied() {
                UiHelper.showToast(SwofActivity.this, SwofActivity.this
                                .getResources().getString(R.string.lw));
            }
        }, PermissionGroup.STORAGE);
    }
}
