package com.ai.vshare.home.sharecenter.local;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.dialog.PermissionDialogs;
import com.ai.vshare.home.search.SearchActivity;
import com.ai.vshare.home.sharecenter.local.fragment.GuideFragment;
import com.ai.vshare.home.sharecenter.local.fragment.HomeFragment;
import com.ai.vshare.home.sharecenter.local.view.FileSelectView;
import com.ai.vshare.listener.BottomBarProvider;
import com.ai.vshare.listener.SelectStateCallback;
import com.ai.vshare.listener.TitleBarListener;
import com.ai.vshare.model.qr.QrResult;
import com.ai.vshare.qr.parser.QrParser;
import com.ai.vshare.util.ScanConfig;
import com.ai.vshare.util.ShareUtils;
import com.ai.vshare.widget.UCShareTitleBar;
import com.dorrorex.config.AppConfig;
import com.dorrorex.handler.BackHandler;
import com.dorrorex.permission.PermissionGroup;
import com.dorrorex.permission.PermissionRequest;
import com.dorrorex.scan.FileScanner;
import com.dorrorex.stats.ActionStats;
import com.dorrorex.stats.SearchStats;
import com.dorrorex.stats.StatsEvent;
import com.dorrorex.stats.StatsManager;
import com.dorrorex.stats.StatsRecord;
import com.dorrorex.stats.StatsValues;
import com.dorrorex.transport.ApkSourceHelper;
import com.dorrorex.transport.TransferManager;
import com.dorrorex.utils.AppContextHolder;
import com.dorrorex.utils.DensityUtil;
import com.dorrorex.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Home screen of the share center. It requests permissions, hosts HomeFragment, and routes
 * incoming intent actions to transfers, page switches and stats.
 */
public class SwofActivity extends BaseActivity
        implements View.OnClickListener, SelectStateCallback, BottomBarProvider {

    public BackHandler transferHandler;
    private View rootView;
    HomeFragment homeFragment;
    private TextView backButton;
    private TextView titleView;
    private ImageView scanButton;
    private FileSelectView fileSelectView;
    private UCShareTitleBar titleBar;

    @Override
    protected final void onInit(final Bundle bundle) {
        super.onInit(bundle);

        PermissionRequest.with((Context) this).request(new PermissionRequest.PermissionCallback() {

            @Override
            public final void onGranted() {
                // The callback can fire as granted while the read permission is still missing, so
                // it is checked again before scanning. 0 is PackageManager.PERMISSION_GRANTED.
                if (ActivityCompat.checkSelfPermission(SwofActivity.this,
                        "android.permission.READ_EXTERNAL_STORAGE") == 0) {

                    FileScanner.init();
                    FileScanner.startScan(ScanConfig.DEFAULT);
                }
            }

            @Override
            public final void onDenied() {

            }
        }, "android.permission.READ_EXTERNAL_STORAGE");

        setContentView(R.layout.cw);
        titleBar = (UCShareTitleBar) findViewById(R.id.es);
        titleBar.setSelectState(true);
        titleBar.setSelectStateCallback(this);
        titleBar.setIsFileSelectView(true);

        titleBar.setTitleBarListener(new TitleBarListener() {
            @Override
            public void onBackClick() {
                SwofActivity.this.onBackPressed();
            }

            @Override
            public void onSelectAllClick() {

            }

            @Override
            public boolean isSelectAll() {
                return false;
            }

            @Override
            public void onCancelClick() {
            }

            @Override
            public void onSearchClick() {
                Intent intent = new Intent(SwofActivity.this,
                        SearchActivity.class);
                // Type 6 is used when there is no fragment, but the next lines call homeFragment
                // without a null check.
                int fileType = SwofActivity.this.homeFragment == null ?
                        6 : (SwofActivity.this.homeFragment.getFileType());
                intent.putExtra("key_file_type", fileType);
                intent.putExtra("key_page", SwofActivity.this.homeFragment.getPage());
                intent.putExtra("key_tab", SwofActivity.this.homeFragment.getTab());
                SwofActivity.this.startActivity(intent);
                ActionStats.click("home", SwofActivity.this.homeFragment.getStatsPage(), "search");
                SearchStats.record("2", SwofActivity.this.homeFragment.getPage(), "0");
            }
        });
        rootView = findViewById(R.id.h8);
        backButton = (TextView) findViewById(R.id.b2);
        titleView = (TextView) findViewById(R.id.r_);
        scanButton = (ImageView) findViewById(R.id.b0);
        fileSelectView = (FileSelectView) findViewById(R.id.eo);
        fileSelectView.setPermanentShow(true);
        backButton.setText(AppContextHolder.context.getResources().getString(R.string.hy));
        titleView.setText(AppContextHolder.context.getResources().getString(R.string.mt));
        // The scan button is shown only while already connected. Tapping it offers a disconnect.
        boolean showScanButton = AppConfig.getInstance().connected;
        scanButton.setVisibility(showScanButton ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        this.homeFragment = HomeFragment.newInstance();
        // Attaches HomeFragment to the container. homeFragment is set before this and before any
        // intent handling, and later code depends on that.
        c().a().b(R.id.gz, this.homeFragment).b();
        AppConfig.getInstance().prepare();
        ApkSourceHelper.init(getApplicationInfo().sourceDir, false);
        // transitionEnabled is turned off for this activity.
        transitionEnabled = false;
        StatsManager.getInstance().upload();
        rootView.setBackgroundColor(com.ai.vshare.theme.skin.ThemeManager.getInstance().getColor(R.color.c1));
    }

    @Override
    public final UCShareTitleBar getTitleBar() {
        return titleBar;
    }


    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Intent handling runs in onPostCreate, after onInit has created homeFragment, which the
        // send path calls.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Files that no longer exist are skipped. When at least one file was added, they are sent at
     * once if already connected, otherwise a connection is started first. The entry stats record
     * is sent for every non-null intent except the resume action, which returns early.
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

                    // An empty single path together with an absent list means nothing is done, not
                    // even stats. An empty list falls through to the "no file" toast.
                    if (TextUtils.isEmpty(filePath) && filePathList == null) {
                        return;
                    }

                    if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                        TransferManager.getInstance().addFile(filePath);
                        hasFile = true;
                    }

                    if (filePathList != null) {
                        for (String path : filePathList) {
                            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                                TransferManager.getInstance().addFile(path);
                                hasFile = true;
                            }
                        }
                    }

                    if (hasFile) {
                        boolean hotspotPrepared = AppConfig.getInstance()
                                .connected;
                        if (hotspotPrepared) {
                            TransferManager.getInstance().sendAll();
                            ShareUtils.openTransferPage();
                        } else {
                            homeFragment.startConnect((String) null, "nor");
                        }
                    } else {
                        ToastUtil.show(this, AppContextHolder.context.getResources()
                                        .getString(R.string.m0),
                                1);
                    }

                    // A missing source defaults to "dire" for the session, but the "ent" event
                    // below always uses the label "dire", whatever entryFrom holds.
                    if (entryFrom == null) {
                        entryFrom = "dire";
                    }
                    StatsManager.getInstance().session.entryFrom = entryFrom;

                    StatsEvent.StatsEventBuilder statsBuilder = new StatsEvent.StatsEventBuilder();
                    statsBuilder.category = "event";
                    statsBuilder.action = "ent";
                    statsBuilder.label = "dire";
                    statsBuilder.send();
                }
            } else if ("action_resume_swof_activity".equals(action)) {
                return;
            } else if ("action_open_transferring".equals(action)) {
                // The return value is discarded, so the transfer page opens the same way
                // regardless of isSendTab.
                intent.getBooleanExtra("isSendTab", false);
                ShareUtils.openTransferPage();
            } else if ("send_all_files".equals(action)) {
                TransferManager.getInstance().sendAll();
                ShareUtils.openTransferPage();
            } else if ("switch_page".equals(action)) {
                int exType = intent.getIntExtra("ex_type", -1);
                // Negative values, including the -1 used when ex_type is absent, are ignored.
                if (exType >= 0) {
                    if (homeFragment != null) {
                        homeFragment.switchPage(exType);
                    }
                }
            } else {
                if (entryFrom == null) {
                    entryFrom = "nor";
                }
                StatsEvent.StatsEventBuilder statsBuilder = new StatsEvent.StatsEventBuilder();
                statsBuilder.category = "event";
                statsBuilder.action = "ent";
                statsBuilder.label = "nor";
                statsBuilder.send();
            }

            // entryFrom may still be null here on the transfer, send-all and switch-page paths.
            StatsRecord.Builder statsBuilder = new StatsRecord.Builder();
            statsBuilder.type = "entry";
            statsBuilder.put("host", StatsValues.hostValue(
                            AppConfig.getInstance().getRole()))
                    .put("entry", entryFrom)
                    .send();
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == backButton) {
            onBackPressed();
            return;
        } else if (v == scanButton) {
            PermissionDialogs.show(0, this, new PermissionDialogs.PermissionHintListener() {
                @Override
                public final void onBindView(final View view) {
                }

                @Override
                public final void onCancel() {
                    PermissionDialogs.dismiss();
                }

                @Override
                public final boolean onConfirm() {
                    ShareUtils.disconnect();
                    // super.onBackPressed() is called directly, skipping this class's override, so
                    // the activity leaves without any selection clearing or handler check.
                    SwofActivity.super.onBackPressed();

                    StatsEvent.StatsEventBuilder statsBuilder = new StatsEvent.StatsEventBuilder();
                    statsBuilder.category = "ck";
                    statsBuilder.action = "home";
                    statsBuilder.value = "dis";
                    StatsEvent.StatsEventBuilder countBuilder =
                            statsBuilder.setCount(TransferManager.getInstance().selectedCount);
                    countBuilder.page = homeFragment.getStatsPage();
                    countBuilder.send();
                    return true;
                }
            });

            if (homeFragment != null) {
                StatsEvent.StatsEventBuilder statsBuilder = new StatsEvent.StatsEventBuilder();
                statsBuilder.category = "ck";
                statsBuilder.action = "home";
                statsBuilder.page = homeFragment.getStatsPage();
                statsBuilder.label = "lk";
                statsBuilder.value = "uk";
                statsBuilder.send();
            }
        }
    }

    /**
     * status is a View visibility constant. The title bar is refreshed so its layout follows the
     * change.
     */
    public final void setScanButtonVisibility(final int status) {
        scanButton.setVisibility(status);
        titleBar.refresh();
    }

    @Override
    public void onBackPressed() {
        // Order of handling: an open dialog is closed first, then transferHandler gets a chance to
        // handle the press when homeFragment exists and its B flag is false. After that, a
        // non-empty selection is cleared; only an empty selection leaves the activity.
        if (PermissionDialogs.isShowing) {
            PermissionDialogs.dismiss();
        } else if (homeFragment == null || homeFragment.B
                || transferHandler == null || !transferHandler.handleBackPressed()) {
            if (TransferManager.getInstance().selectedCount > 0) {
                TransferManager.getInstance().clearSelection();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected final void onRelease() {
        super.onRelease();
        // The selection is cleared before stats upload, and the shared TransferManager state is
        // reset last. A failed upload does not stop the reset.
        TransferManager.getInstance().clearSelection();
        try {
            StatsManager.getInstance().upload();
        } catch (Exception e) {
            // ignore..
        }
        // reset data
        TransferManager.getInstance().reset();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result 10 starts a connection if DensityUtil.canConnect() allows it, otherwise a
            // toast is shown.
            case 10:
                if (DensityUtil.canConnect() && homeFragment != null) {
                    homeFragment.startConnect((String) null, "nor");
                } else {
                    ToastUtil.show(SwofActivity.this,
                            AppContextHolder.context.getResources().getString(R.string.lj),
                            1);
                }
                break;
            case 11:
                if (!DensityUtil.shouldRequestPermission(SwofActivity.this) && homeFragment != null) {
                    // The local variable shadows the field and holds the same reference.
                    HomeFragment homeFragment =
                            this.homeFragment;
                    GuideFragment guideFragment = GuideFragment.newInstance("home", homeFragment.getPage(),
                            homeFragment.getTab());
                    try {
                        // A newly created guide fragment is never already in the list, so the add
                        // branch always runs. Exceptions from the fragment transaction are
                        // swallowed.
                        if (!homeFragment.s_2.d().contains(guideFragment)) {
                            homeFragment.s_2.a().a(R.id.d3, guideFragment, GuideFragment.class.getSimpleName()).b();
                        } else {
                            guideFragment.refresh();
                        }
                    } catch (Exception ignored) {
                        //ignore...
                    }
                }
                break;
            case 0x7b:
                // data is used without a null check, so a cancelled scan that returns no Intent
                // throws here.
                String result = data.getStringExtra("result");
                QrResult qrResult = QrParser.parse(result);
                if (qrResult != null) {
                    int tipId = qrResult.type;
                    // Type 0 starts a connection with the scanned text. Types 1 and 2 only show a
                    // toast, and other types are ignored.
                    if (tipId == 0) {
                        if (SwofActivity.this.homeFragment != null) {
                            SwofActivity.this.homeFragment.startConnect(result, "scan");
                        }
                    } else if (tipId == 1 || tipId == 2) {
                        ToastUtil.show(this, getResources().getString(R.string.h0), 1);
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
        PermissionRequest.with((Context) this).request(new PermissionRequest.PermissionCallback() {

            @Override
            public final void onGranted() {
                // When the required group is granted, onResume() is called directly so the screen
                // refreshes. On every onStart, the request is made again.
                onResume();
            }

            @Override
            public final void onDenied() {
                ToastUtil.show(SwofActivity.this, SwofActivity.this
                                .getResources().getString(R.string.lw),
                        0);
            }
        }, PermissionGroup.REQUIRED);
    }
}
