/*
 * Runs the screen for sharing files with a PC over the local network. It fills the process-wide
 * PcConfig DataSource once, then prepares or starts the PcServer and shows the address a browser
 * should open. It connects to a PC whose URL comes either from the launching intent or from a QR
 * scan. Slow checks run through ThreadUtils.runInBackground, and every view change is posted back
 * with runOnMainThread. The activity registers as the server's disconnect listener and installs
 * ConnectConfirm.callback, so an incoming PC request opens a confirm dialog; the user's answer is
 * stored in the handler and signalled with notify. onDestroy clears these hooks and unregisters
 * the Wi-Fi receiver set up in onCreate.
 */
package com.ai.vshare.function.pc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseStatActivity;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.events.listener.ResultCallback;
import com.ai.vshare.home.share.loader.AppListCache;
import com.ai.vshare.permission.PermissionGroup;
import com.ai.vshare.permission.PermissionHelper;
import com.ai.vshare.qr.activity.CaptureActivity;
import com.ai.vshare.util.PrefsHelper;
import com.ai.vshare.util.UiHelper;
import com.ai.vshare.widget.LoadingView;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.model.FileGroup;
import com.dorrorex.model.FileInfoBean;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.pc.PcConfig;
import com.dorrorex.pc.PcUtils;
import com.dorrorex.pc.server.ConnectConfirm;
import com.dorrorex.pc.server.DisconnectListener;
import com.dorrorex.pc.server.PcServer;
import com.dorrorex.pc.server.ServerStartListener;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.MediaQuery;
import com.dorrorex.util.MediaScanTask;
import com.dorrorex.util.PathUtil;
import com.dorrorex.util.StringUtils;
import com.dorrorex.util.WifiApUtil;
import com.dorrorex.wifi.WifiApManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * PC端分享、配置入口
 */
public class HttpShareActivity extends BaseStatActivity implements DisconnectListener {

    /**
     * Static, so the DataSource setup in onCreate runs once per process, and later instances of
     * this screen reuse the same DataSource.
     */
    private static boolean initialized;
    /**
     * Set first in onDestroy. Main-thread runnables posted after a background Wi-Fi check read it
     * so they don't open dialogs on a closed screen.
     */
    boolean destroyed;
    TextView urlLabel;
    TextView urlText;
    TextView addressText;
    private LoadingView loadingView;
    private View loadingContainer;
    private View connectedPanel;
    private View startPanel;
    private View startHint;
    private View cancelPanel;
    private View hintPanel;
    private View retryPanel;
    private View connectHint;
    private TextView linkText;
    private TextView scanButton;
    private WifiStateReceiver wifiReceiver;
    /**
     * One instance serves two roles: it is installed as ConnectConfirm.callback, and it is the
     * monitor that the dialog notifies on. Its waiting flag carries the user's latest answer.
     */
    private final ConnectRequestHandler pcCallback = new ConnectRequestHandler();

    /**
     * Showing starts the animator only when the view is not already animating, so the back-to-back
     * calls from connectPc and onConnectRequest don't restart it. Hiding hides the container and
     * stops the animation. loadingContainer is looked up near the end of onCreate, so this must
     * not run before that point.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            this.loadingContainer.setVisibility(View.VISIBLE);
            LoadingView loadingView = this.loadingView;
            if (!loadingView.animating) {
                loadingView.animating = true;
                loadingView.animator.start();
            }
        } else {
            this.loadingContainer.setVisibility(View.GONE);
            this.loadingView.stopAnimation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything inside this block writes static or singleton state, so it is guarded by the
        // static flag rather than done per instance.
        if (!initialized) {
            PcConfig.version = "1.2.0";
            PcConfig.getInstance().downloadUrl = "http://pc-download.example/pc_1.2.0.zip";
            // The PC server side calls this DataSource for icons, file and media lists, apps and
            // labels, and to react to opened or received files. It uses AppContextHolder.context
            // rather than this activity so it keeps working after the screen closes.
            PcConfig.getInstance().dataSource = new PcConfig.DataSource() {
                @Override
                public final Bitmap getTypeIcon(String type) {
                    Bitmap bitmap = null;

                    // Only app, music and video get a decoded bitmap. Every other type string,
                    // including null, returns null.
                    if ("app".equals(type)) {
                        bitmap = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.e0);
                    } else if ("image".equals(type)) {
                        // 图片类型没有默认图标
                    } else if ("music".equals(type)) {
                        bitmap = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.ee);
                    } else if ("video".equals(type)) {
                        bitmap = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.en);
                    }

                    return bitmap;
                }

                @Override
                public final void openFile(TransportFileBean entry) {
                    // Opens on whichever activity is on top when the call arrives, because this
                    // callback can fire after this screen has been destroyed.
                    FileUtils.openReceivedItem(BaseStatActivity.getTopActivity(), entry);
                }

                @Override
                public final void openPath(String url) {
                    FileUtils.openFile(BaseStatActivity.getTopActivity(), url);
                }

                @Override
                public final List<TransportFileBean> listFiles(String path) {
                    return PathUtil.getFileList(path, false, true, false);
                }

                @Override
                public final List<FileInfoBean> getApps() {
                    // An unloaded cache triggers reloadApps. If the scan reports later, this call
                    // returns whatever the list holds right now.
                    AppListCache loader = AppListCache.getInstance();
                    if (!loader.loaded) {
                        reloadApps();
                    }
                    synchronized (AppListCache.class) {
                        // The copy is taken under the same AppListCache.class lock the refill
                        // uses. The caller gets a snapshot that a later clear/addAll cannot change
                        // mid-iteration.
                        return new ArrayList<>(loader.apps);
                    }
                }

                @Override
                public final void reloadApps() {
                    // The downloaded-APK scan refills the shared app list when it ends.
                    UiHelper.scanFiles(new ResultCallback() {
                        @Override
                        public void accept(Object apps) {
                            // A null result leaves both the list and the loaded flag untouched, so
                            // the next getApps call tries the scan again.
                            if (apps != null) {
                                synchronized (AppListCache.class) {
                                    // Clear and addAll sit in one synchronized block, so a
                                    // concurrent getApps copy sees either the old list or the new
                                    // one, never a half-filled one.
                                    AppListCache.getInstance().apps.clear();
                                    AppListCache.getInstance().apps.addAll((List<FileInfoBean>) apps);
                                }
                                AppListCache.getInstance().loaded = true;
                            }
                        }
                    });
                }

                @Override
                public final List<FileGroup> getAlbums(boolean isFolder) {
                    return MediaQuery.queryImageFolders(AppContextHolder.context);
                }

                @Override
                public final List<TransportFileBean> getMusic() {
                    return MediaQuery.queryMedia(AppContextHolder.context, 4);
                }

                @Override
                public final List<TransportFileBean> getVideos() {
                    return MediaQuery.queryMedia(AppContextHolder.context, 3);
                }

                @Override
                public final String getLabel(int id) {
                    String s = null;
                    // Ids 0, 1 and 2 each map to one string resource. Any other id returns null.
                    switch (id) {
                        case 0:
                            s = AppContextHolder.context.getString(R.string.lc);
                            break;
                        case 1:
                            s = AppContextHolder.context.getString(R.string.lq);
                            break;
                        case 2:
                            s = AppContextHolder.context.getResources().getString(R.string.lm);
                            break;
                    }
                    return s;
                }

                @Override
                public final void onFileReceived(File file) {
                    new MediaScanTask(file).run();
                }
            };
            initialized = true;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.http_share);

        // Clicks on this view reach onClick below, which turns them into onBackPressed.
        this.findViewById(R.id.rj).setOnClickListener(this);
        this.loadingView = (LoadingView)this.findViewById(R.id.jn);
        this.urlLabel = (TextView)this.findViewById(R.id.k5);
        this.urlText = (TextView)this.findViewById(R.id.k0);
        this.connectedPanel = this.findViewById(R.id.jl);
        this.startPanel = this.findViewById(R.id.js);
        this.startHint = this.findViewById(R.id.jm);
        this.addressText = (TextView)this.findViewById(R.id.d4);
        this.linkText = (TextView)this.findViewById(R.id.jq);
        // Paint.setFlags replaces the whole flag set, so after this line the link text's paint
        // carries only the underline flag.
        this.linkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.cancelPanel = this.findViewById(R.id.k8);
        this.hintPanel = this.findViewById(R.id.k6);
        this.retryPanel = this.findViewById(R.id.jt);
        this.connectHint = this.findViewById(R.id.jr);
        // In this dialog, canDismiss is the path that disconnects the server; it reports uk and
        // returns true. onConfirm only dismisses the overlay and leaves the connection up.
        this.linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                reportStat("pc_shut");
                OverlayTips.showByType(0, HttpShareActivity.this, new OverlayTips.OverlayCallback() {
                    @Override
                    public final void onViewReady(View noHintView) {

                    }

                    @Override
                    public final void onConfirm() {
                        OverlayTips.dismiss();
                    }

                    @Override
                    public final boolean canDismiss() {
                        PcServer.getInstance().disconnect();
                        reportStat("uk");
                        return true;
                    }
                });
            }
        });
        this.scanButton = (TextView)this.findViewById(R.id.kl);
        this.scanButton.setOnClickListener(new View.OnClickListener() {

            // Per-listener flag that ignores extra taps while the background Wi-Fi check is in
            // flight. It is cleared on the main thread once a dialog or permission request has
            // been issued, or when the screen is already destroyed.
            boolean scanning;

            @Override
            public final void onClick(View v) {
                reportStat("pc_qr");
                if (!this.scanning) {
                    this.scanning = true;
                    ThreadUtils.runInBackground(new Runnable() {
                        public final void run() {
                            // isWifiEnabled is read on a background thread, and only the boolean
                            // is carried back to the main thread.
                            final boolean wifiEnabled = getWifiManager().isWifiEnabled();
                            ThreadUtils.runOnMainThread(new Runnable() {
                                public final void run() {
                                    if (destroyed) {
                                        scanning = false;
                                        return;
                                    }
                                    if (!wifiEnabled) {
                                        OverlayTips.showByType(17, HttpShareActivity.this, new OverlayTips.OverlayCallback() {
                                            private String pcUrl = null;

                                            @Override
                                            public final void onViewReady(View noHintView) {

                                            }

                                            @Override
                                            public final void onConfirm() {
                                                reportStat("pc_wcan");
                                            }

                                            @Override
                                            public final boolean canDismiss() {
                                                // Choosing to continue turns off an active hotspot
                                                // and enables Wi-Fi on a background thread. It then
                                                // goes on at once, without waiting for Wi-Fi to come
                                                // up.
                                                reportStat("pc_wcon");
                                                ThreadUtils.runInBackground(new Runnable() {
                                                    public final void run() {
                                                        WifiManager ws = getWifiManager();
                                                        if (WifiApManager.isApEnabled(ws)) {
                                                            WifiApUtil.disableHotspot(AppContextHolder.context);
                                                        }
                                                        if (!ws.isWifiEnabled()) {
                                                            ws.setWifiEnabled(true);
                                                        }
                                                    }
                                                });

                                                if (pcUrl != null) {
                                                    connectPc(pcUrl);
                                                } else {
                                                    PermissionHelper.with((Context) HttpShareActivity.this).request(new PermissionHelper.PermissionCallback() {
                                                        @Override
                                                        public final void onGranted() {
                                                            Intent intent = new Intent(HttpShareActivity.this, CaptureActivity.class);
                                                            // Request code 123 is the only one onActivityResult
                                                            // handles, so the scanner's result comes back
                                                            // through that case.
                                                            startActivityForResult(intent, 123);
                                                            reportStats("action", "34", "1");
                                                        }

                                                        @Override
                                                        public final void onDenied() {
                                                            UiHelper.showToast(HttpShareActivity.this, getString(R.string.oe));
                                                        }
                                                    }, PermissionGroup.CAMERA);
                                                }

                                                return true;
                                            }
                                        });
                                    } else {
                                        // With Wi-Fi already on, the flow skips the overlay and
                                        // asks for the camera permission straight away.
                                        PermissionHelper.with((Context) HttpShareActivity.this).request(new PermissionHelper.PermissionCallback() {
                                            @Override
                                            public final void onGranted() {
                                                Intent intent = new Intent(HttpShareActivity.this, CaptureActivity.class);
                                                startActivityForResult(intent, 123);
                                                reportStats("action", "34", "1");
                                            }

                                            @Override
                                            public final void onDenied() {
                                                UiHelper.showToast(HttpShareActivity.this, getString(R.string.oe));
                                            }
                                        }, PermissionGroup.CAMERA);
                                    }
                                    // Cleared as soon as the dialog or request is issued, not when
                                    // the scanner returns. A later tap can therefore start a fresh
                                    // check while the scanner is still open.
                                    scanning = false;
                                }
                            });
                        }
                    });
                }
            }
        });

        // The listener is installed before isConnected is read, so a disconnect after this point
        // still reaches onDisconnected and resets the panels.
        PcServer.getInstance().disconnectListener = this;

        // If a PC is already accepted, the page opens already in the connected state.
        setConnectedState(PcServer.getInstance().isConnected());


        ThreadUtils.runInBackground(new Runnable() {
            public final void run() {
                // Looked up off the main thread. A null name leaves addressText as the layout set
                // it.
                final String address = PcUtils.getNetworkName();
                if (address != null) {
                    ThreadUtils.runOnMainThread(new Runnable() {
                        public final void run() {
                            addressText.setText(address);
                        }
                    });
                }
            }
        });

        // onDestroy sets this back to null, so connect requests reach this handler only while the
        // screen exists.
        ConnectConfirm.callback = this.pcCallback;
        // When prepare returns true, the block below starts the server if it is not yet running
        // and then publishes the URL. Otherwise the listener's onStarted does the same start and
        // URL update once it is called. onError has no handling.
        if (PcServer.getInstance().prepare(new ServerStartListener() {
            @Override
            public final void onStarted(int port) {
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public final void run() {
                        PcServer.getInstance().start();
                        // force is false here, so the URL appears only if a hotspot is on or Wi-Fi
                        // reports connected; the receiver later calls with true.
                        updateServerUrl(false);
                    }
                });
            }

            @Override
            public final void onError(Exception ex) {

            }
        })) {
            ThreadUtils.runInBackground(new Runnable() {
                public final void run() {
                    if (!PcServer.getInstance().isRunning()) {
                        PcServer.getInstance().start();
                    }
                    updateServerUrl(false);
                }
            });
        }

        // The receiver is registered on the application context, so it is not tied to this
        // activity and must be unregistered explicitly in onDestroy.
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        this.wifiReceiver = new WifiStateReceiver();
        AppContextHolder.context.registerReceiver(this.wifiReceiver, wifiFilter);

        // Assigned after setConnectedState and the server setup have run. Those paths use
        // loadingView directly and do not go through setLoading.
        this.loadingContainer = findViewById(R.id.jo);

        // A blank extra skips the automatic connect, and the screen just waits for a scan or an
        // incoming PC.
        final String pcUrl = getIntent().getStringExtra("PC_URL");
        if (!StringUtils.isBlank(pcUrl)) {
            reportStat("pc_uqr");
            ThreadUtils.runInBackground(new Runnable() {
                public final void run() {
                    final boolean wifiEnabled = getWifiManager().isWifiEnabled();
                    ThreadUtils.runOnMainThread(new Runnable() {
                        final public void run() {
                            if (!destroyed) {
                                // With Wi-Fi off, this shows the same overlay as the scan button.
                                // Here pcUrl is the intent extra, so continuing calls connectPc
                                // while Wi-Fi is still being switched on in the background.
                                if (!wifiEnabled) {
                                    OverlayTips.showByType(17, HttpShareActivity.this, new OverlayTips.OverlayCallback() {

                                        @Override
                                        public final void onViewReady(View noHintView) {

                                        }

                                        @Override
                                        public final void onConfirm() {
                                            reportStat("pc_wcan");
                                        }

                                        @Override
                                        public final boolean canDismiss() {
                                            reportStat("pc_wcon");
                                            ThreadUtils.runInBackground(new Runnable() {
                                                public final void run() {
                                                    WifiManager ws = getWifiManager();
                                                    if (WifiApManager.isApEnabled(ws)) {
                                                        WifiApUtil.disableHotspot(AppContextHolder.context);
                                                    }
                                                    if (!ws.isWifiEnabled()) {
                                                        ws.setWifiEnabled(true);
                                                    }
                                                }
                                            });

                                            if (pcUrl != null) {
                                                connectPc(pcUrl);
                                            } else {
                                                PermissionHelper.with((Context) HttpShareActivity.this).request(new PermissionHelper.PermissionCallback() {
                                                    @Override
                                                    public final void onGranted() {
                                                        Intent intent = new Intent(HttpShareActivity.this, CaptureActivity.class);
                                                        startActivityForResult(intent, 123);
                                                        reportStats("action", "34", "1");
                                                    }

                                                    @Override
                                                    public final void onDenied() {
                                                        UiHelper.showToast(HttpShareActivity.this, getString(R.string.oe));
                                                    }
                                                }, PermissionGroup.CAMERA);
                                            }

                                            return true;
                                        }
                                    });
                                } else {
                                    // Wi-Fi is already on, so the connect starts without any
                                    // dialog.
                                    connectPc(pcUrl);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code fall through with only the base handling.
        switch (requestCode) {
            case 123: {
                //处理扫描结果（连接扫描到的PC地址）
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        // The scanned text is passed on as is; connectPc decides whether it is a
                        // valid URL.
                        String url = data.getExtras().getString("result");

                        connectPc(url);
                    }
                }
                break;
            }
        }
    }

    /**
     * The loading view is shown before validation, so every path must hide it again:
     * showConnectError on an invalid URL, a server timeout or a failed call-back, and the confirm
     * dialog's buttons once the PC asks to connect.
     */
    private void connectPc(final String url) {
        setLoading(true);
        if (PcUtils.isValidUrl(url)) {
            reportStats("result", "2", "2");
            // The start time is stored in prefs so the failure callback can report when this
            // attempt began.
            PrefsHelper.putLong("pc_connect", System.currentTimeMillis());
            WaLog.Builder startEvent = new WaLog.Builder();
            startEvent.logType = "event";
            startEvent.module = "c_pc";
            startEvent.action = "connect";
            startEvent.ckUrl = "conn_s";
            startEvent.send();
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public final void run() {
                    try {
                        reportEvent("pc_connect");
                        // 最多等待10秒，直到PC服务启动
                        int counter = 0;
                        // Polls every 100 ms while the server is not running. counter runs 0, 100,
                        // … 9900, so at most 100 sleeps run before it reaches 10000 and the loop
                        // ends.
                        while (!PcServer.getInstance().isRunning() && counter < 10000) {
                            Thread.sleep(100L);
                            counter += 100;
                        }

                        // Rechecking after the loop separates a timeout from a server that came
                        // up, since both end the loop.
                        if (!PcServer.getInstance().isRunning()) {
                            reportEvent("pc_tio");
                            showConnectError();
                            return;
                        }

                        // The path uses the same 1.2.0 version string that onCreate assigns to
                        // PcConfig.version. The runnable is what PcUtils.connect receives for the
                        // failure case.
                        PcUtils.connect(url, "/1.2.0/index.html", new Runnable() {
                            @Override
                            public final void run() {
                                // Only a stored time above -1 is formatted and sent with the
                                // conn_f event. In either case the pc_fail event and the error
                                // toast follow.
                                long time = PrefsHelper.getLong("pc_connect");
                                if (time > -1) {
                                    String cTime = CommonUtils.formatDate(time);
                                    WaLog.Builder failEvent = new WaLog.Builder();
                                    failEvent.logType = "event";
                                    failEvent.module = "c_pc";
                                    failEvent.action = "connect";
                                    failEvent.ckUrl = "conn_f";
                                    failEvent.putExtra("c_time", cTime).putExtra("error", "connect back server fail").send();
                                }
                                reportEvent("pc_fail");
                                showConnectError();
                            }
                        });
                    } catch (Exception ignore) {
                    }
                }
            });
        } else {
            // An invalid URL starts no background work. It is reported with value 0 and shown as a
            // failure at once.
            reportStats("result", "2", "0");
            showConnectError();
        }
    }

    /**
     * Called from background threads, so the view and toast work is posted to the main thread.
     */
    private void showConnectError() {
        ThreadUtils.runOnMainThread(new Runnable() {
            public final void run() {
                HttpShareActivity.this.setLoading(false);
                // The toast uses the application context, so it can still be shown after this
                // activity is gone.
                UiHelper.showToast(AppContextHolder.context, AppContextHolder.context.getResources().getString(R.string.pc_connect_failed));
            }
        });
    }

    /**
     * The two branches mirror each other: each of the nine views shown in one state is hidden in
     * the other. This keeps the connected layout, with hints, and the waiting layout, with
     * loading, start, cancel, retry and scan, apart.
     */
    private void setConnectedState(boolean connected) {
        if (connected) {
            this.loadingView.setVisibility(View.GONE);
            this.connectedPanel.setVisibility(View.VISIBLE);
            this.startPanel.setVisibility(View.GONE);
            this.startHint.setVisibility(View.VISIBLE);
            this.cancelPanel.setVisibility(View.GONE);
            this.retryPanel.setVisibility(View.GONE);
            this.hintPanel.setVisibility(View.VISIBLE);
            this.connectHint.setVisibility(View.VISIBLE);
            this.scanButton.setVisibility(View.GONE);
        } else {
            this.loadingView.setVisibility(View.VISIBLE);
            this.connectedPanel.setVisibility(View.GONE);
            this.startPanel.setVisibility(View.VISIBLE);
            this.startHint.setVisibility(View.GONE);
            this.cancelPanel.setVisibility(View.VISIBLE);
            this.retryPanel.setVisibility(View.VISIBLE);
            this.hintPanel.setVisibility(View.GONE);
            this.connectHint.setVisibility(View.GONE);
            this.scanButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * force lets the Wi-Fi receiver show the URL on a CONNECTED broadcast without also needing
     * isWifiConnected. For example, with the server running, hotspot off and Wi-Fi not yet
     * reported connected, false hides the URL and true shows it. If the server is not running, the
     * URL is hidden either way.
     */
    private void updateServerUrl(boolean force) {
        boolean hotspotOn = WifiApManager.isApEnabled(getWifiManager());
        // Computed on the calling background thread. Only the final boolean and string are used
        // inside the posted runnable.
        final boolean showUrl = PcServer.getInstance().isRunning()
                && (force || hotspotOn || PcUtils.isWifiConnected(AppContextHolder.context));
        // 开启热点时本机使用热点的默认网关地址
        final String url = PcUtils.buildUrl(hotspotOn ? com.dorrorex.ShareConfig.hostIp : PcServer.getInstance().getIp(),
                PcServer.getInstance().getPort());
        // The URL string is built even when it will stay hidden; only the visibility of the label
        // and text depends on showUrl.
        ThreadUtils.runOnMainThread(new Runnable() {
            public final void run() {
                if (showUrl) {
                    urlLabel.setVisibility(View.VISIBLE);
                    urlText.setVisibility(View.VISIBLE);
                    urlText.setText(url);
                } else {
                    urlLabel.setVisibility(View.GONE);
                    urlText.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected final String getPageName() {
        return "p_c";
    }

    @Override
    protected final String getPageCategory() {
        return "me";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // After the base class handles the click, only the back view registered in onCreate is
        // acted on here.
        switch (v.getId()) {
            case R.id.rj: {
                this.onBackPressed();
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so runnables already posted see the flag and skip their
        // dialogs.
        this.destroyed = true;
        super.onDestroy();
        if (this.loadingView != null) {
            this.loadingView.stopAnimation();
        }

        // Clears the server listeners and the static confirm callback, so these long-lived objects
        // stop calling into this destroyed screen.
        PcServer.getInstance().setStartListener((ServerStartListener) null);
        PcServer.getInstance().disconnectListener = null;
        ConnectConfirm.callback = null;

        if (this.wifiReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the catch keeps onDestroy going past that.
                AppContextHolder.context.unregisterReceiver(this.wifiReceiver);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public final void onDisconnected() {
        ThreadUtils.runOnMainThread(new Runnable() {
            public final void run() {
                setConnectedState(false);
            }
        });
    }

    /**
     * Click-type log (ck) under module and page me. Used for button taps and dialog choices.
     */
    private static void reportStat(String value) {
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "ck";
        builder.module = "me";
        builder.page = "me";
        builder.ckUrl = value;
        builder.send();
    }

    /**
     * Event-type log on page p_c, used for connect progress such as pc_connect, pc_tio and
     * pc_fail.
     */
    private static void reportEvent(String value) {
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "event";
        builder.module = "me";
        builder.page = "p_c";
        builder.ckUrl = value;
        builder.send();
    }

    /**
     * Like reportEvent, but the caller picks the log type and action, as with result/2 or
     * action/34.
     */
    private static void reportStats(String logType, String action, String value) {
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = logType;
        builder.module = "me";
        builder.page = "p_c";
        builder.action = action;
        builder.ckUrl = value;
        builder.send();
    }

    /**
     * The application context's WifiManager is used, so the manager is not tied to this activity's
     * context.
     */
    private static WifiManager getWifiManager() {
        return (WifiManager) AppContextHolder.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Acts only on NETWORK_STATE_CHANGED broadcasts whose state is CONNECTED. Then it forces the
     * URL to show and refreshes the network name; other states leave the screen as it is.
     */
    private final class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    // A broadcast without the NetworkInfo extra gives null here. The resulting
                    // exception is swallowed by the catch below, so that broadcast is ignored.
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    NetworkInfo.State state = info.getState();
                    if (state == NetworkInfo.State.CONNECTED) {
                        ThreadUtils.runInBackground(new Runnable() {
                            public final void run() {
                                updateServerUrl(true);
                                final String address = PcUtils.getNetworkName();
                                if (address != null) {
                                    ThreadUtils.runOnMainThread(new Runnable() {
                                        public final void run() {
                                            addressText.setText(address);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Holds the user's answer to the latest connect request. isAccepted reads the flag, which
     * stays false until a request is accepted and keeps the last answer between requests.
     */
    private final class ConnectRequestHandler implements ConnectConfirm.Callback {
        boolean waiting;

        @Override
        public final boolean isAccepted() {
            return this.waiting;
        }

        @Override
        public final void onConnectRequest(final String ip) {

            // The request arrives off the main thread, so the dialog is built and shown in a
            // posted runnable.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    setLoading(true);
                    StringBuilder builder = new StringBuilder(HttpShareActivity.this.getResources().getString(R.string.b8));
                    // The message is HTML: the first string, a line break, then the second string
                    // with the requesting IP appended, all inside a bold colored font tag.
                    builder.append("<br/><b><font color='#7546E2'>").append(HttpShareActivity.this.getResources().getString(R.string.ba)).append(ip).append("</font></b>");
                    OverlayTips.showByType(16, HttpShareActivity.this, new OverlayTips.OverlayCallback() {
                        @Override
                        public final void onViewReady(View noHintView) {

                        }

                        @Override
                        public final void onConfirm() {
                            // This is the reject path: the flag is set to false before the notify,
                            // so any thread woken by it reads the refusal.
                            setLoading(false);
                            pcCallback.waiting = false;
                            notifyWaiter();
                            reportStat("pc_can");
                        }

                        @Override
                        public final boolean canDismiss() {
                            // The accept path shows the connected panel directly instead of
                            // calling setConnectedState. The start, cancel, retry and scan views
                            // keep their current visibility.
                            setLoading(false);
                            loadingView.setVisibility(View.GONE);
                            connectedPanel.setVisibility(View.VISIBLE);
                            pcCallback.waiting = true;
                            notifyWaiter();
                            reportStat("pc_con");
                            return true;
                        }

                        // 唤醒等待用户确认结果的服务线程
                        private void notifyWaiter() {
                            // Object.notify must be called while holding the object's monitor, or
                            // it throws IllegalMonitorStateException; it wakes one thread waiting
                            // on pcCallback.
                            synchronized (pcCallback) {
                                pcCallback.notify();
                            }
                        }
                    }, builder.toString());
                }
            });
        }
    }
}
