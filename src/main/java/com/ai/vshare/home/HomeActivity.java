/*
 * Runs the home screen: a row of tabs over fragments at indexes 0 to 2 (contacts, share home, me),
 * with a bottom selection bar and a file popup that show the files queued in LinkedTaskManager.
 * attachBaseContext builds the share config first, so onCreate can read SwofManager.getConfig()
 * while it wires views, file scanners, receivers and the install referrer, and sends a first run
 * to CertEntryActivity. Broadcasts and incoming share intents only record action keys in
 * pendingExtras. onPostResume acts on those keys, and handleSwitchTab or the send path clears
 * them. onDestroy tears down the transfer engine, scanners, caches and receivers that the other
 * methods set up.
 */
package com.ai.vshare.home;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.VShareApplication;
import com.ai.vshare.base.BaseFragment;
import com.ai.vshare.base.BaseSingleFragmentActivity;
import com.ai.vshare.data.model.FileEntry;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.events.listener.ImageCacheCleaner;
import com.ai.vshare.home.contact.ui.ContactListFragment;
import com.ai.vshare.home.me.CertEntryActivity;
import com.ai.vshare.home.me.MeFragment;
import com.ai.vshare.home.me.filemanager.FileManager;
import com.ai.vshare.home.session.SessionActivity;
import com.ai.vshare.home.share.loader.AppListCache;
import com.ai.vshare.home.share.views.ShareHomeFragment;
import com.ai.vshare.image.ImageLoader;
import com.ai.vshare.permission.PermissionHelper;
import com.ai.vshare.qr.activity.CaptureActivity;
import com.ai.vshare.qr.encode.QrPayloadCodec;
import com.ai.vshare.receiver.LocaleReceiver;
import com.ai.vshare.screen.ScreenController;
import com.ai.vshare.util.FeedbackClient;
import com.ai.vshare.util.FormatUtils;
import com.ai.vshare.util.InputMethodLeakFixer;
import com.ai.vshare.util.PrefsHelper;
import com.ai.vshare.util.ShareTabUtil;
import com.ai.vshare.util.StorageUtil;
import com.ai.vshare.util.UiHelper;
import com.ai.vshare.widget.FileSelectBottomView;
import com.ai.vshare.widget.FileSelectPopuWindow;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import com.config.ShareConfigBuilder;
import com.pp.fcscanner.ScannerBuilder;
import com.ai.vshare.util.ShareUtils;
import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.cache.DrawableCache;
import com.dorrorex.cache.ThumbnailMemoryPool;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.listener.Selectable;
import com.dorrorex.listener.StartListener;
import com.dorrorex.model.FileInfo;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.WifiConfig;
import com.dorrorex.receiver.SystemDialogReceiver;
import com.dorrorex.stats.StatsReporter;
import com.dorrorex.stats.WaLog;
import com.dorrorex.image.BitmapCache;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.transport.ApkShareHelper;
import com.dorrorex.transport.CacheCleanTask;
import com.dorrorex.transport.ChannelManager;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.transport.MessageChannel;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.WifiApUtil;
import com.dorrorex.wifi.HotspotManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class HomeActivity extends BaseSingleFragmentActivity implements StartListener {

    /**
     * Request codes checked in onActivityResult. Only REQUEST_SCAN_QR_CODE is started from this
     * class; results arriving with 10 or 11 are passed to the share home fragment when it is
     * current.
     */
    private static final int REQUEST_LOCATION_ENABLED = 10;
    private static final int REQUEST_WRITE_SETTINGS = 11;
    private static final int REQUEST_SCAN_QR_CODE = 123;

    private WifiManager wifiManager;
    /**
     * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
     * always show the toast, because now minus 0 is far above 2000 ms.
     */
    private long lastBackTime = 0L;
    /**
     * Set on every getTabFragment lookup, so it is the most recently looked-up tab, which is not
     * always the visible one. Page names and the ShareHomeFragment checks read it.
     */
    private BaseFragment currentFragment;
    private FrameLayout scanLayout;
    private String appChannel = "";
    /**
     * Used as a set of pending actions: the class only tests and removes keys. "action_switch_tab"
     * stores the broadcast extras and "action_share_external" stores null.
     */
    public HashMap<String, Bundle> pendingExtras = new HashMap();
    private LocaleReceiver localeReceiver;
    private LinearLayout tabLayout;
    private TextView titleView;
    private ImageView menuButton;
    private ImageView shareButton;
    private ImageView toggleIcon;
    /**
     * Child count of the tab layout, read once in onCreate. Every loop over tabs is bounded by it.
     */
    private int tabCount;
    private FileSelectBottomView bottomView;
    private FileSelectPopuWindow selectPopup;
    /**
     * Cached share tab. getTabFragment reuses it for index 1, and onAttachFragment replaces it
     * with the restored instance.
     */
    private ShareHomeFragment homeFragment;
    private AppListCache shareHelper;
    /**
     * Last looked-up fragment that implements Selectable. It is replaced only by another
     * Selectable, so it can outlive a switch to a non-Selectable tab. onBackPressed does nothing
     * while its isSelected() is true.
     */
    private Selectable transferFragment;
    /**
     * Registered on LocalBroadcastManager in onCreate and unregistered in onDestroy. It only
     * records the request; the tab change happens in onPostResume, so it is applied once the
     * activity is resumed.
     */
    private BroadcastReceiver switchTabReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if ("action_switch_tab".equals(intent.getAction())) {
                HomeActivity.this.pendingExtras.put("action_switch_tab", intent.getExtras());
            }
        }
    };

    // Copies the utm_* parameters of the install referrer into the share config and reports them.
    static void applyInstallReferrer(ReferrerDetails details) {
        // The referrer is split like a query string. "utm_source=a&utm_medium=b" yields two pairs.
        // "x", "a=b=c" and "utm_term=" are skipped, the last one because split drops the trailing
        // empty string and leaves a length of 1.
        String[] params = details.getInstallReferrer().split("&");
        for (String param : params) {
            String[] pair = param.split("=");
            if (pair.length == 2) {
                String key = pair[0];
                String value = pair[1];
                switch (key) {
                    case "utm_source":
                        {
                            SwofManager manager = SwofManager.getInstance();
                            // Each utm value is stored only when the config exists; otherwise it
                            // is dropped.
                            if (manager.config != null) {
                                manager.config.utmSource = value;
                            }
                            break;
                        }
                    case "utm_medium":
                        {
                            SwofManager manager = SwofManager.getInstance();
                            if (manager.config != null) {
                                manager.config.utmMedium = value;
                            }
                            break;
                        }
                    case "utm_term":
                        {
                            SwofManager manager = SwofManager.getInstance();
                            if (manager.config != null) {
                                manager.config.utmTerm = value;
                            }
                            break;
                        }
                    case "utm_content":
                        {
                            SwofManager manager = SwofManager.getInstance();
                            if (manager.config != null) {
                                manager.config.utmContent = value;
                            }
                            break;
                        }
                    case "utm_campaign":
                        {
                            SwofManager manager = SwofManager.getInstance();
                            if (manager.config != null) {
                                manager.config.utmCampaign = value;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // Runs after every pair is applied, so the rebuilt upload params carry the new utm values.
        // It is skipped when no uploader is set.
        StatsReporter reporter = StatsReporter.getInstance();
        if (reporter.uploader != null) {
            reporter.uploader.setParams(reporter.buildParams("VShare"));
        }
    }

    /**
     * Static bridge that lets SwitchTabCloseListener reach the private handleSwitchTab. Passing
     * null files means the session screen gets no fileNum extra.
     */
    static void closeSwitchTab(HomeActivity activity, String action) {
        activity.handleSwitchTab(action, null);
    }

    @Override
    protected void attachBaseContext(Context context)
    {
        // Runs before onCreate, so the config and user info below are ready when onCreate reads
        // SwofManager.getConfig().store and doubleBackToExit.
        super.attachBaseContext(context);
        String installedVersion = PrefsHelper.getString("newInstall");
        boolean newInstall;
        if (!installedVersion.equals("") && "2.0.0.0".compareToIgnoreCase(installedVersion) <= 0) {
            newInstall = false;
        } else {
            PrefsHelper.putString("newInstall", "2.0.0.0");
            newInstall = true;
        }
        // The callback and image loader keep references to this activity. onDestroy clears
        // callback, imageLoader and cacheCleaner on SwofManager's config in the background.
        ShareConfigBuilder config = new ShareConfigBuilder();
        config.themeColor = getResources().getColor(R.color.b7);
        config.accentColor = getResources().getColor(R.color.bk);
        config.channel = this.appChannel;
        config.store = "googleplay";
        config.countryCode = "".toUpperCase(Locale.ENGLISH);
        config.languageCode = "".toUpperCase(Locale.ENGLISH);
        config.edition = "free";
        config.versionSuffix = "";
        config.appIcon = getResources().getDrawable(R.drawable.d6);
        config.newInstall = newInstall;
        config.shareTabs = ShareTabUtil.getShareTabs();
        config.appName = this.getString(R.string.ai);
        config.imageLoader = new ImageLoader(this);
        config.callback = new HomeConfigCallback(this);
        config.cacheCleaner = new ImageCacheCleaner();
        config.productName = "VShare";
        // When true, onBackPressed uses the two-press toast, and confirming the exit dialog from a
        // back press does not leave the activity.
        config.doubleBackToExit = true;
        config.logServerUrl = "https://logs.example/";
        config.extraInfo = "";
        config.build(VShareApplication.getAppContext());
        SwofManager.getInstance().getUserInfo();
        String startTimeKey = "appVshareStartTime";
        // The start time is marked only if none is stored for this key. onWindowFocusChanged reads
        // the same key to log the elapsed time.
        if (!CommonUtils.hasStartTime(startTimeKey)){
            CommonUtils.markStartTime(startTimeKey, System.currentTimeMillis());
        }

        // onDestroy's background task reads this context to fetch the hotspot configuration.
        AppContextHolder.context = getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h);
        bottomView = (FileSelectBottomView)findViewById(R.id.a9);
        LinkedTaskManager.getInstance().addFileListener(this);
        bottomView.setOnFileSelectViewListener(new SelectionBarListener(this));
        tabLayout = (LinearLayout)findViewById(R.id.ch);
        tabCount = tabLayout.getChildCount();
        // Each pass sets this activity as click listener on one tab child. When i reaches
        // tabCount, the block below runs once and returns, so all remaining setup happens after
        // every tab is wired.
        for (int i = 0; ; i++)
        {
            if (i >= tabCount)
            {
                // Tab child 1 doubles as the toggle icon that updateToggleIcon swaps. Selecting
                // tab 1 first matches createFragment, which supplies tab 1.
                toggleIcon = ((ImageView)tabLayout.getChildAt(1));
                updateTabSelected(1);
                SwofManager manager = SwofManager.getInstance();
                // The transport is created only when absent. onDestroy releases it and sets it to
                // null, so the next activity builds a fresh one.
                if(manager.transport == null){
                    manager.transport = new HotspotManager(manager.context);
                    manager.errorCount = WifiConfig.hashSsid(CommonUtils.getUniqueId());
                }
                ShareEventDispatcher.getInstance().addTransferListener(manager);
                ApkShareHelper.copyApkAsync(getApplicationInfo().sourceDir, false);
                wifiManager = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                // Records whether Wi-Fi was on at start. onDestroy turns Wi-Fi back on if it was
                // on then and is off at teardown.
                if (this.wifiManager != null)
                    SwofManager.getInstance().isConnecting = this.wifiManager.isWifiEnabled();
                FileManager fileManager = FileManager.getInstance();
                // Scanners are built only when FileManager holds none, and onDestroy stops and
                // nulls both. This one looks for .apk plus every audio, image and video suffix, up
                // to depth 4 under external storage.
                if (fileManager.mediaScanner == null)
                {
                    ScannerBuilder builder = new ScannerBuilder()
                            .setCallback(fileManager.appScanCallback)
                            .setRootDir(CommonUtils.getExternalStoragePath())
                            .setMaxDepth(4)
                            .addSuffix(".apk");
                    for (String suffix : fileManager.audioSuffixes)
                    {
                        builder.addSuffix(suffix);
                    }
                    for (String suffix : fileManager.imageSuffixes)
                    {
                        builder.addSuffix(suffix);
                    }
                    for (String suffix : fileManager.videoSuffixes)
                    {
                        builder.addSuffix(suffix);
                    }
                    fileManager.mediaScanner = builder.build();
                }

                // A second scanner, for .apk only, that reports to fileScanCallback instead of
                // appScanCallback.
                if (fileManager.apkScanner == null){
                    fileManager.apkScanner = new ScannerBuilder().setCallback(fileManager.fileScanCallback).setRootDir(CommonUtils.getExternalStoragePath()).setMaxDepth(4).addSuffix(".apk").build();
                }
                StatsReporter.getInstance().scheduleFlush();

                this.shareHelper = AppListCache.getInstance();
                AppListCache cache = this.shareHelper;
                // Starts a file scan whose results are appended to the AppListCache singleton;
                // onDestroy empties that list.
                UiHelper.scanFiles(new AppListCache.ScanResultAppender(cache));
                this.selectPopup = (FileSelectPopuWindow)findViewById(R.id.f6);
                FileSelectPopuWindow popup = this.selectPopup;
                if(this != null){
                    // The activity is added as a dismiss listener here and removed in onDestroy.
                    popup.dismissListeners.add(this);
                }

                titleView = (TextView)findViewById(R.id.iy);
                String title = getResources().getString(R.string.ax);
                titleView.setText(title);
                shareButton = (ImageView)findViewById(R.id.hs);
                shareButton.setOnClickListener(this);
                menuButton = (ImageView)findViewById(R.id.ha);
                menuButton.setOnClickListener(this);
                scanLayout = (FrameLayout)findViewById(R.id.g9);
                scanLayout.setOnClickListener(this);
                IntentFilter switchTabFilter = new IntentFilter();
                switchTabFilter.addAction("action_switch_tab");
                LocalBroadcastManager.getInstance(this).registerReceiver(this.switchTabReceiver, switchTabFilter);
                IntentFilter localeFilter = new IntentFilter();
                localeFilter.addAction("android.intent.action.LOCALE_CHANGED");
                this.localeReceiver = new LocaleReceiver();
                registerReceiver(this.localeReceiver, localeFilter);
                // The marker is written before connecting, so the referrer is requested at most
                // once per install, even if the connection later fails.
                if ("googleplay".equals(SwofManager.getInstance().getConfig().store) && "".equals(PrefsHelper.getString("hasAnalyGoog")))
                {
                    PrefsHelper.putString("hasAnalyGoog", "hasStat");
                    InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
                    referrerClient.startConnection(new InstallReferrerListener(this, referrerClient));
                }

                SystemDialogReceiver.register(this);
                FeedbackClient.syncFeedback();
                // Incoming share intents are queued before the first-run check, so any files are
                // already in LinkedTaskManager when the certificate screen takes over.
                handleIntent(getIntent());
                // First run: the launch intent's action and extras are copied to
                // CertEntryActivity, and this activity finishes without asking for permissions.
                if ("".equals(PrefsHelper.getString("firstIn")))
                {
                    Intent certIntent = new Intent();
                    if (getIntent() != null){
                        certIntent.setAction(getIntent().getAction());
                        if (getIntent().getExtras() != null)
                            certIntent.putExtras(getIntent().getExtras());
                        certIntent.setClass(this, CertEntryActivity.class);
                        startActivity(certIntent);
                        overridePendingTransition(R.anim.c, R.anim.d);
                    }else{
                        startActivity(new Intent(this, CertEntryActivity.class));
                        overridePendingTransition(R.anim.c, R.anim.d);
                    }
                    finish();
                }else{
                    int version = Build.VERSION.SDK_INT;
                    // From API 23, storage access is requested at runtime; denial only shows a
                    // toast.
                    if (version >= 23){
                        PermissionHelper.with(this).request(new StoragePermissionCallback(this), new String[] {
                                "android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        });
                    }
                }
                return;
            }
            tabLayout.getChildAt(i).setOnClickListener(this);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the first-run redirect, applies this exit transition.
        overridePendingTransition(R.anim.a, R.anim.b);
    }

    /**
     * Empties the pending files first, then clears and hides the popup through action 3, which
     * acts only when the popup is shown.
     */
    final void resetSelection() {
        LinkedTaskManager.getInstance().clearPendingFiles();
        handlePopupAction(3);
    }

    private void handleIntent(Intent intent) {
        // A launch without an intent still logs an entry event with count 0.
        if (intent == null){
            logShareEvent(0, "");
            return;
        }
        if ("android.intent.action.SEND".equals(intent.getAction())) {
            String path = StorageUtil.getPath(this, (Uri)intent.getParcelableExtra("android.intent.extra.STREAM"));
            // A single shared stream is queued only when its Uri resolves to a path. The
            // "action_share_external" key makes onPostResume send the file or show the bottom bar.
            if (path != null) {
                LinkedTaskManager.getInstance().addFileByPath(path);
                this.pendingExtras.put("action_share_external", null);
                logShareEvent(1, "share");
            }
        } else if ("android.intent.action.SEND_MULTIPLE".equals(intent.getAction())) {
            // Each stream Uri is resolved and queued, and the logged count is the number of Uris
            // received.
            List uris = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
            Iterator uriIterator = uris.iterator();
            while (uriIterator.hasNext()) {
                Uri uri = (Uri) uriIterator.next();
                String path = StorageUtil.getPath(this, uri);
                LinkedTaskManager.getInstance().addFileByPath(path);
            }
            this.pendingExtras.put("action_share_external", null);
            logShareEvent(uris.size(), "share");
        }
    }

    private void logShareEvent(int count, String entryType) {
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "";
        builder.module = "";
        // The page name comes from the last looked-up tab, or "" before any lookup.
        builder.page = getCurrentPageName();
        builder.action = "";
        builder.putExtra("entype", entryType).setCount(count).send();
    }

    @Override
    protected final BaseFragment createFragment() {
        // The base activity's first fragment is tab 1. Its start time is marked under the key that
        // selectTab also uses.
        CommonUtils.markStartTime(getTabStartKey(1), System.currentTimeMillis());
        Fragment fragment = getTabFragment(1);
        return (BaseFragment) fragment;
    }

    @Override
    protected final String getFragmentTag() {
        // Returns "fragment_tab_1", the same tag selectTab and getTabFragment search for, so the
        // initial fragment is found later.
        return getTabTag(1);
    }

    @Override
    protected final String getPageName() {
        return getCurrentPageName();
    }

    @Override
    protected final String getPageCategory() {
        return "";
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // Tab children share this id, so the tab index comes from the clicked view's position
            // in the tab layout.
            case R.id.ci:
                int index = tabLayout.indexOfChild(view);
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "";
                builder.module = "";
                builder.page = getCurrentPageName();
                builder.ckUrl = index == 0 ? "" : index == 1 ? "" : "";
                builder.send();
                selectTab(index);
                switch (index) {
                    case 0:
                        String historyTitle  = this.getResources().getString(R.string.gm);
                        this.titleView.setText(historyTitle);
                        break;
                    case 1:
                        // The share tab restores the default title, margin and no drawable,
                        // instead of setting text only.
                        resetTitle();

                        break;

                    case 2:
                        String meTitle  = this.getResources().getString(R.string.bv);
                        this.titleView.setText(meTitle);
                        break;
                    default:
                        break;

                }

                break;
            case R.id.hs:
                startActivity(new Intent(this, ShareActivity.class));
                WaLog.Builder shareBuilder = new WaLog.Builder();
                shareBuilder.logType = "";
                shareBuilder.module = "";
                shareBuilder.page = getCurrentPageName();
                shareBuilder.ckUrl = "";
                shareBuilder.send();
                break;
            case R.id.g9:
                // Handled in onActivityResult under REQUEST_SCAN_QR_CODE.
                startActivityForResult(new Intent(this, CaptureActivity.class), REQUEST_SCAN_QR_CODE);
                WaLog.Builder scanBuilder = new WaLog.Builder();
                scanBuilder.logType = "";
                scanBuilder.module = "";
                scanBuilder.page = getCurrentPageName();
                scanBuilder.ckUrl = "";
                scanBuilder.send();
                break;
            case R.id.ha:
                // Called with true from the menu button, so confirming never leaves the activity
                // here.
                showExitDialog(true);
                break;
            default:
                break;

        }


    }

    /**
     * Builds one transaction that adds the fragment if it is not yet added, or shows it if hidden,
     * then hides every other tab found by tag. Selecting 2 while 1 is showing shows fragment_tab_2
     * and hides fragment_tab_0 and fragment_tab_1 if they exist.
     */
    private void selectTab(int index) {
        updateTabSelected(index);
        Fragment fragment = getTabFragment(index);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            transaction.add(R.id.ca, fragment, getTabTag(index));
        }else if (fragment.isHidden()){
            transaction.show(fragment);
        }

        CommonUtils.markStartTime(getTabStartKey(index), System.currentTimeMillis());
        int tab = 0;
        while (true) {
            if (tab >= this.tabCount) {
                transaction.commit();
                return;
            }
            if (tab != index) {
                Fragment other = getSupportFragmentManager().findFragmentByTag(getTabTag(tab));
                if (other != null){
                    transaction.hide(other);
                }
            }
            tab++;
        }
    }

    /**
     * Any index other than 0 or 1 maps to the me-tab key.
     */
    private static String getTabStartKey(int index) {
        String key;
        if (index == 0)
            key = "fraHisStartTime";
        else if (index == 1)
            key = "fraHoStartTime";
        else {
            key = "fraMeStartTime";
        }
        return key;
    }

    /**
     * Deselecting also leaves selection mode: it hides the bottom bar, shows the tabs and resets
     * the title.
     */
    public final void updateToggleIcon(boolean selected) {
        if (selected){
            this.toggleIcon.setImageResource(R.drawable.y);
        }else {
            this.toggleIcon.setImageResource(R.drawable.x);
            this.bottomView.setVisibility(View.GONE);
            this.tabLayout.setVisibility(View.VISIBLE);
            resetTitle();
        }
    }

    /**
     * Looks the tab up by tag first and creates it only when missing; the new fragment is added
     * later by selectTab. Either way currentFragment is updated. For an unknown index with no
     * existing fragment, the result is null.
     */
    private Fragment getTabFragment(int index) {
        String tag = getTabTag(index);
        Object fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            this.currentFragment = ((BaseFragment) fragment);
            if ((this.currentFragment instanceof Selectable)) {
                this.transferFragment = ((Selectable) this.currentFragment);
            }
        } else {
            Fragment created = null;
            switch (index) {
                case 0:
                    created = ContactListFragment.newInstance();
                    break;
                case 1:
                    // Reuses the cached share tab, so repeated lookups before it is attached don't
                    // create a second instance.
                    if (this.homeFragment == null) {
                        created = ShareHomeFragment.newInstance();

                        this.homeFragment = ((ShareHomeFragment) created);
                    }else{
                        created = this.homeFragment;
                    }
                    break;
                case 2:
                    created = MeFragment.newInstance();
                    break;

            }
            this.currentFragment = ((BaseFragment) created);
            if ((this.currentFragment instanceof Selectable)) {
                this.transferFragment = ((Selectable) this.currentFragment);
            }
            fragment = created;
        }
        return (Fragment) fragment;
    }

    /**
     * Checked in order: overlay tips, an active Selectable selection (which swallows the press),
     * the popup, switch-tab mode, the bottom bar, an open connection (exit dialog), then the
     * double-press toast, and finally the default back action.
     */
    @Override
    public void onBackPressed() {
        if (OverlayTips.isShowing) {
            OverlayTips.dismiss();
        } else if ((this.transferFragment == null) || (!this.transferFragment.isSelected())) {
            if (this.selectPopup.isShown()) {
                this.selectPopup.hide();
            } else if (this.pendingExtras.containsKey("action_switch_tab")) {
                resetSelection();
                handleSwitchTab("action_switch_tab", null);
            } else if (this.bottomView.isShown()) {
                resetSelection();
            } else if (SwofManager.getInstance().isConnected) {
                showExitDialog(false);
            } else if (SwofManager.getInstance().getConfig().doubleBackToExit) {
                long now = System.currentTimeMillis();
                // Presses at 10000 and 11500 ms are 1500 apart, so the second press exits. A press
                // at 13000 after 10000 shows the toast again and becomes the new reference time.
                if (now - this.lastBackTime > 2000L) {
                    Toast.makeText(this, getResources().getString(R.string.ej), Toast.LENGTH_SHORT).show();
                    this.lastBackTime = now;
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected final String getDurationPageName() {
        return "";
    }

    private static String getTabTag(int index)
    {
        // Tags are "fragment_tab_0" to "fragment_tab_2" for the tabs used here.
        return "fragment_tab_" + index;
    }

    private void updateTabSelected(int index) {
        for (int i = 0; ; i++) {
            if (i >= this.tabCount)
                return;
            View child = this.tabLayout.getChildAt(i);
            // Only the matching child is selected; every other tab child is cleared.
            if (i == index)
                child.setSelected(true);
            else
                child.setSelected(false);
        }
    }

    public final void showExitDialog(final boolean exitApp) {
        OverlayTips.showByType(0, this, new OverlayTips.OverlayCallback() {
            @Override
            public final void onViewReady(View view) {}

            @Override
            public final void onConfirm() {
                OverlayTips.dismiss();
            }

            // Both branches call connectRemote. On a back press with doubleBackToExit false, it
            // also runs the default back action. Returning true is the value handed back to
            // OverlayTips.
            @Override
            public final boolean canDismiss() {
                if (exitApp)
                    SwofManager.getInstance().connectRemote();
                else {
                    SwofManager.getInstance().connectRemote();
                    if (!SwofManager.getInstance().getConfig().doubleBackToExit){
                        HomeActivity.super.onBackPressed();
                    }
                }
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "";
                builder.module = "";
                builder.page = HomeActivity.this.getCurrentPageName();
                builder.action = "";
                builder.ckUrl = "";
                builder.send();
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the transfer state off the main thread.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public final void run() {
                Object hotspotConfig;
                LinkedTaskManager taskManager = LinkedTaskManager.getInstance();
                // Empties every task, file and listener list and resets the pending size, so a
                // later activity starts with no selection.
                taskManager.receiveTasks.clear();
                taskManager.sendTasks.clear();
                taskManager.pendingFiles.clear();
                taskManager.totalPendingSize = 0L;
                taskManager.taskListeners.clear();
                taskManager.fileListeners.clear();
                taskManager.batchListeners.clear();

                SwofManager manager = SwofManager.getInstance();
                if (manager.transport != null) {
                    manager.transport.release();
                    ShareEventDispatcher.getInstance().clearTransferListeners();
                    ShareEventDispatcher.getInstance().clearProgressListeners();
                    manager.listeners.clear();
                    // The saved hotspot networks are removed only when no remote device is set and
                    // the current hotspot SSID contains "swof-".
                    if (manager.remoteDevice == null){
                        hotspotConfig = WifiApUtil.getHotspotConfig(AppContextHolder.context);
                        if ((hotspotConfig != null) && (((WifiConfiguration)hotspotConfig).SSID != null) && (((WifiConfiguration)hotspotConfig).SSID.contains("swof-"))){
                            manager.transport.removeConfiguredNetworks();
                        }
                    }

                    SwofManager.getInstance().connectRemote();
                    // Drops the config's references to this activity's callback and loaders that
                    // attachBaseContext set.
                    if (manager.config != null){
                        manager.config.callback = null;
                        manager.config.imageLoader = null;
                        manager.config.cacheCleaner = null;
                    }
                    manager.transport = null;
                }
                // Closes every message channel ChannelManager still holds.
                Iterator channelIterator = ChannelManager.getInstance().channels.values().iterator();
                while (channelIterator.hasNext()) {
                    MessageChannel channel = (MessageChannel) channelIterator.next();
                    channel.close();
                }

                RecordDbManager db = RecordDbManager.getInstance();
                // A failure while closing the record database is ignored, so the rest of the
                // cleanup still runs.
                try {
                    db.dbHelper.close();
                } catch (Exception ignored) {
                }

                ThreadUtils.runInBackground(new CacheCleanTask());
                BitmapCache.clearCache();
                ThumbnailMemoryPool.getInstance().clear();
                DrawableCache.getCache().evictAll();
                if (HomeActivity.this.wifiManager != null){
                    boolean wifiEnabledBefore = SwofManager.getInstance().isConnecting;
                    boolean wifiEnabled = HomeActivity.this.wifiManager.isWifiEnabled();
                    // Wi-Fi is turned back on only if it was enabled at creation and is now off;
                    // otherwise it is left as it is.
                    if ((wifiEnabledBefore) && (!wifiEnabled)){
                        HomeActivity.this.wifiManager.setWifiEnabled(true);
                    }
                }
            }
        });
        StatsReporter.getInstance().scheduleFlush();
        SystemDialogReceiver.unregister(this);
        SwofManager.getInstance().imageLoader = null;
        // The cache cleaner set in attachBaseContext is asked to clear images, unless the
        // background task has already set it to null.
        if (SwofManager.getInstance().getConfig().cacheCleaner != null){
            SwofManager.getInstance().getConfig().cacheCleaner.clearImageCache();
        }
        if (AppListCache.getInstance() != null){
            AppListCache appCache = AppListCache.getInstance();
            appCache.loaded = false;
            // The app list is cleared while holding the AppListCache class lock.
            synchronized (AppListCache.class) {
                appCache.apps.clear();
            }
        }

        LinkedTaskManager.getInstance().removeFileListener(this);
        if (this.selectPopup != null){
            FileSelectPopuWindow popup = this.selectPopup;
            if(this != null && popup.dismissListeners.contains(this)){
                popup.dismissListeners.remove(this);
            }
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.switchTabReceiver);

        // Stops both scanners, then clears every list, size and flag, so the next onCreate builds
        // new scanners from an empty state.
        FileManager fileManager = FileManager.getInstance();
        if (fileManager.apkScanner != null) {
            fileManager.apkScanner.stopScan();
        }
        if (fileManager.mediaScanner != null) {
            fileManager.mediaScanner.stopScan();
        }
        fileManager.scanListeners.clear();
        fileManager.audios.clear();
        fileManager.videos.clear();
        fileManager.apps.clear();
        fileManager.docs.clear();
        fileManager.pendingApps.clear();
        fileManager.apkScanner = null;
        fileManager.mediaScanner = null;
        fileManager.apkSize = 0L;
        fileManager.audioSize = 0L;
        fileManager.videoSize = 0L;
        fileManager.docSize = 0L;
        fileManager.scanCompleted = false;
        // Falls back to the default controller so release always has an object to call.
        if (ScreenController.controller == null){
            ScreenController.controller = ScreenController.Factory.DEFAULT;
        }

        ScreenController.controller.release();

        // A failure to unregister the locale receiver is swallowed here, along with any image
        // cache error.
        try {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
            if (this.localeReceiver != null){
                unregisterReceiver(this.localeReceiver);
            }
        } catch (Exception ignored) {
        }
        Application application = this.getApplication();
        int version = Build.VERSION.SDK_INT;
        // The input method workaround below applies only on API 19 to 22; other versions return
        // here.
        if(version < 19 || version > 22){
            return;
        }

        // Works around InputMethodManager keeping a reference to the served view on API 19-22.
        InputMethodManager systemService = (InputMethodManager)application.getSystemService(Context.INPUT_METHOD_SERVICE);
        Field servedViewField;
        Field otherServedViewField;
        Method finishInputLockedMethod;
        // If any field or method is missing, the method returns before registering anything.
        try {
            servedViewField = InputMethodManager.class.getDeclaredField("mServedView");
            servedViewField.setAccessible(true);
            otherServedViewField = InputMethodManager.class.getDeclaredField("mNextServedView");
            otherServedViewField.setAccessible(true);
            finishInputLockedMethod = InputMethodManager.class.getDeclaredMethod("finishInputLocked");
            finishInputLockedMethod.setAccessible(true);
            InputMethodManager.class.getDeclaredMethod("focusIn", View.class).setAccessible(true);
        } catch (NoSuchMethodException e) {
            return;
        } catch (NoSuchFieldException e) {
            return;
        }

        // Registered on the Application, so the fixer receives lifecycle callbacks for every
        // activity after this one is gone.
        application.registerActivityLifecycleCallbacks(new InputMethodLeakFixer(systemService, otherServedViewField, servedViewField, finishInputLockedMethod));
    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A share tab restored after recreation is attached here, not made by getTabFragment.
        if (fragment instanceof ShareHomeFragment) {
            this.homeFragment = (ShareHomeFragment) fragment;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new share intent sets the same pendingExtras keys, which onPostResume then handles.
        handleIntent(intent);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The switch-tab key is kept after handling, so every resume re-applies that mode until
        // handleSwitchTab removes it. The external-share key is removed once handled.
        if (this.pendingExtras.size() > 0){
            Iterator keyIterator = this.pendingExtras.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = (String)keyIterator.next();
                if("action_switch_tab".equals(key)){
                    // Switch-tab mode shows the share tab with its buttons hidden, a back drawable
                    // on a title with no left margin, and the bottom bar with the pending count
                    // and size. Clicking the title leaves the mode.
                    selectTab(1);
                    ShareHomeFragment shareFragment = (ShareHomeFragment)getTabFragment(1);
                    if(shareFragment.buttonLayout.getVisibility() != View.GONE){
                        shareFragment.buttonLayout.setVisibility(View.GONE);
                    }
                    titleView.setText(R.string.e5);
                    ((RelativeLayout.LayoutParams)titleView.getLayoutParams()).leftMargin = 0;
                    Drawable backDrawable = getResources().getDrawable(R.drawable.be);
                    titleView.setCompoundDrawablesWithIntrinsicBounds(backDrawable, null, null, null);
                    bottomView.setVisibility(View.VISIBLE);
                    titleView.setClickable(true);
                    bottomView.setSelectNum(LinkedTaskManager.getInstance().pendingFiles.size());
                    bottomView.setMB(FormatUtils.formatFileSize(LinkedTaskManager.getInstance().totalPendingSize));
                    titleView.setOnClickListener(new SwitchTabCloseListener(this, key));

                }else if ("action_share_external".equals(key)) {
                    // When connected, the queued files are sent at once; otherwise the bottom bar
                    // and the connect screen are shown.
                    if (SwofManager.getInstance().isConnected) {
                        handlePopupAction(2);
                    } else {
                        bottomView.setVisibility(View.VISIBLE);
                        bottomView.setSelectNum(LinkedTaskManager.getInstance().pendingFiles.size());
                        if (this.homeFragment != null) {
                            this.homeFragment.showConnectFragment(true, null, "");
                        }
                    }
                    // Removing through the iterator is what allows the map to change during the
                    // loop.
                    keyIterator.remove();
                }
            }
        }
    }

    private void handleSwitchTab(String action, ArrayList<FileInfo> files) {
        if ("action_switch_tab".equals(action)) {
            // The session screen opens only if a remote device is known. The title reset is
            // delayed 300 ms, while the tabs reappear right away.
            startSessionActivity(files);
            bottomView.setVisibility(View.GONE);
            titleView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    HomeActivity.this.resetTitle();
                }
            }, 300L);
            tabLayout.setVisibility(View.VISIBLE);
            pendingExtras.remove("action_switch_tab");
        }
    }

    private void resetTitle() {
        String title = this.getResources().getString(R.string.ax);
        this.titleView.setText(title);
        this.titleView.setClickable(false);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.titleView.getLayoutParams();
        // Puts back the 16 dp left margin that switch-tab mode sets to 0.
        layoutParams.leftMargin = CommonUtils.dpToPx(16.0F);
        this.titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    @Override
    public final void onStart2() {
        // The bottom bar replaces the tabs when files are pending, when the popup is open with
        // nothing pending, or while switch-tab mode is pending. Otherwise the tabs return.
        int count = LinkedTaskManager.getInstance().pendingFiles.size();
        if (count > 0) {
            tabLayout.setVisibility(View.GONE);
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setSelectNum(count);
            bottomView.setMB(FormatUtils.formatFileSize(LinkedTaskManager.getInstance().totalPendingSize));
        } else if ((count == 0) && (this.selectPopup.isShown())) {
            tabLayout.setVisibility(View.GONE);
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setSelectNum(count);
            bottomView.setMB(FormatUtils.formatFileSize(LinkedTaskManager.getInstance().totalPendingSize));
        } else if (pendingExtras.containsKey("action_switch_tab")) {
            tabLayout.setVisibility(View.GONE);
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setSelectNum(count);
            bottomView.setMB(FormatUtils.formatFileSize(LinkedTaskManager.getInstance().totalPendingSize));
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.GONE);
        }
    }

    /**
     * Actions: 1 toggles the popup, 2 sends the queued files or starts the location check, 3
     * clears and hides a shown popup. Other values do nothing.
     */
    public final void handlePopupAction(int action) {
        if (action == 1) {
            if (this.selectPopup.getVisibility() == View.GONE) {
                this.selectPopup.refresh();
                this.selectPopup.setVisibility(View.VISIBLE);
            } else {
                this.selectPopup.hide();
            }
        } else if (action == 2) {
            if (!SwofManager.getInstance().isConnected) {
                // Not connected: only the share home tab can start the location check; any other
                // current tab makes this a no-op.
                if ((this.currentFragment != null) && ((this.currentFragment instanceof ShareHomeFragment)))
                    ((ShareHomeFragment) this.currentFragment).ensureLocationEnabled();
            } else {
                // The file list is read before sendPendingFiles, so the count passed on comes from
                // the selection as it stood before sending.
                ArrayList<FileInfo> pendingFileInfos = LinkedTaskManager.getInstance().getPendingFileInfos();
                LinkedTaskManager.getInstance().sendPendingFiles();
                if (this.pendingExtras.containsKey("action_switch_tab")) {
                    handleSwitchTab("action_switch_tab", pendingFileInfos);
                } else {
                    startSessionActivity(pendingFileInfos);
                }
                this.selectPopup.hide();
            }
        } else if ((action == 3) &&
                (null != this.selectPopup) &&
                (this.selectPopup.isShown())) {
            FileSelectPopuWindow popup = this.selectPopup;
            popup.selectedFiles.clear();
            popup.adapter.notifyDataSetChanged();
            this.selectPopup.hide();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_LOCATION_ENABLED:{
                // The connect screen opens only if location is now enabled and the share tab is
                // current; every other case shows the toast.
                if(CommonUtils.isLocationEnabled(this) && this.currentFragment != null && (this.currentFragment instanceof ShareHomeFragment)){
                    ((ShareHomeFragment) this.currentFragment).showConnectFragment(false, null, "");
                    break;
                }
                Toast.makeText(this, getResources().getString(R.string.g1), Toast.LENGTH_LONG).show();
                break;
            }
            case REQUEST_WRITE_SETTINGS:{
                // The hotspot screen opens whatever the result code is, as long as the share tab
                // is current.
                if (this.currentFragment != null && (this.currentFragment instanceof ShareHomeFragment)) {
                    ShareHomeFragment homeFragment = (ShareHomeFragment) this.currentFragment;
                    homeFragment.showHotspotFragment(true);
                }
                break;
            }
            case REQUEST_SCAN_QR_CODE:{
                if (resultCode == RESULT_OK) {
                    // The scanner's "result" string is decoded into an entry. Type 0 opens the
                    // connect screen with the derived Wi-Fi config and the "scan" source. Types 1
                    // and 2 show a toast, and other types are ignored.
                    FileEntry device = QrPayloadCodec.decode(data.getExtras().getString("result"));
                    if (device != null) {
                        if (device.type == 0) {
                            WifiConfig wifiConfig = ShareUtils.wifiConfigOf(device);
                            this.homeFragment.showConnectFragment(true, wifiConfig, "scan");
                        } else if ((device.type == 1) || (device.type == 2)) {
                            Toast.makeText(this, getResources().getString(R.string.dd), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
        }
    }

    public final void startSessionActivity(List<FileInfo> files) {
        Intent sessionIntent = new Intent(this, SessionActivity.class);
        PeerInfo remoteDevice = SwofManager.getInstance().remoteDevice;
        // Without a remote device nothing starts. The fileNum extra is added only for a non-empty
        // list.
        if (remoteDevice != null) {
            sessionIntent.putExtra("id", remoteDevice.utdid);
            sessionIntent.putExtra("name", remoteDevice.name);
            sessionIntent.putExtra("avatar", remoteDevice.avatarIndex);
            if ((files != null) && (files.size() > 0))
                sessionIntent.putExtra("fileNum", files.size());
            startActivity(sessionIntent);
        }
    }

    public final String getCurrentPageName() {
        String pageName = "";
        if (this.currentFragment != null) {
            pageName = this.currentFragment.getPageName();
        }

        return pageName;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change; the event is sent only when getElapsedTime returns more than
        // -1.
        long elapsed = CommonUtils.getElapsedTime("appVshareStartTime", System.currentTimeMillis());
        if (elapsed > -1L) {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "";
            builder.module = "";
            builder.time = CommonUtils.formatDuration(elapsed);
            builder.page = "";
            builder.send();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
