/*
 * Hosts the connect flow. The static starters build an Intent whose action and extras pick one of
 * three setups in handleIntent, which runs on first creation and again for each new Intent. The
 * open-QR-code action only sends a click log. The search-hotspot action and the default case each
 * place a HotspotConnectFragment in the container and set backListener, which onBackPressed runs
 * instead of the default back. A scan result with request code 123 reaches onActivityResult, where
 * the decoded payload either opens the PC share page or shows a connect fragment built from its
 * WiFi settings. When key_select_file is true, openSendFiles moves on to SwofActivity once
 * connected.
 */
package com.ai.vshare.home.sharecenter.local;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ai.vshare.R;
import com.ai.vshare.function.pc.activity.HttpShareActivity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;

import com.ai.vshare.data.model.FileEntry;
import com.ai.vshare.home.share.views.HotspotConnectFragment;
import com.ai.vshare.qr.encode.QrPayloadCodec;
import com.ai.vshare.util.UiHelper;
import com.ai.vshare.util.ShareUtils;
import com.dorrorex.SwofManager;
import com.dorrorex.model.WifiConfig;
import com.dorrorex.pc.PcUrlChecker;
import com.dorrorex.stats.StatsReporter;
import com.dorrorex.stats.WaLog;
import com.dorrorex.transport.ApkShareHelper;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.StringUtils;

import java.util.ArrayList;

/**
 * 连接页Activity，处理扫码结果和热点连接
 */
public class SwofConnectActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set only by the default branch of handleIntent; its back runnable reads stat page and action
     * from it.
     */
    HotspotConnectFragment connectFragment;
    /** What the back key does on the connect page shown. */
    private Runnable backListener;
    /**
     * Read from the file_path_list extra only in the search-hotspot branch; while it is null,
     * openSendFiles starts SwofActivity without the send-file action.
     */
    private ArrayList<String> filePathList = null;

    /**
     * 启动SwofConnectActivity，传入必要的埋点参数
     *
     * @param cxt       调用方的上下文
     * @param page      调用方所在页面的名字
     * @param tab       调用方所在页面tab
     * @param entryFrom 入口来源
     */
    public static void startWithFrom(Context cxt, String page, String tab, String entryFrom) {
        Intent intent = new Intent();
        intent.setClass(cxt, SwofConnectActivity.class);
        intent.putExtra("key_page", page);
        intent.putExtra("key_tab", tab);
        intent.putExtra("entry_from", entryFrom);
        // False here, so openSendFiles never leaves this page for SwofActivity when it was started
        // this way.
        intent.putExtra("key_select_file", false);
        ActivityCompat.startActivity(cxt, intent, ActivityOptionsCompat.makeBasic().toBundle());
    }

    /**
     * 以搜索热点的方式启动，并传入 connectInfo
     *
     * @param activity    上下文
     * @param fromPage    调用方名字
     * @param connectInfo connectInfo
     */
    public static void startWithConnectInfo(Context activity, String fromPage, WifiConfig connectInfo) {
        Intent intent = new Intent();
        intent.setAction("action_search_hotspot");
        intent.putExtra("key_page", fromPage);
        intent.putExtra("connect_info", connectInfo);
        intent.setClass(activity, SwofConnectActivity.class);
        // The only starter here that sets key_select_file to true; openSendFiles checks this
        // before it opens SwofActivity.
        intent.putExtra("key_select_file", true);
        ActivityCompat.startActivity(activity, intent, ActivityOptionsCompat.makeBasic().toBundle());
    }

    /**
     * 启动SwofConnectActivity，传入必要的埋点参数
     *
     * @param cxt       调用方的上下文
     * @param entryFrom 调用方所在页面的名字
     */
    public static void startPage(Context cxt, String entryFrom) {
        Intent intent = new Intent();
        intent.putExtra("key_page", entryFrom);
        intent.setClass(cxt, SwofConnectActivity.class);
        intent.putExtra("key_select_file", false);
        ActivityCompat.startActivity(cxt, intent, ActivityOptionsCompat.makeBasic().toBundle());
    }

    /**
     * 以搜索热点的方式启动，传入要连接的 utdid
     *
     * @param cxt      上下文
     * @param fromPage 调用方名字
     * @param utdid    utdid
     * @param os       对方手机的系统版本号（SDK_INT），不小于 26 即为 8.0 及以上
     */
    public static void startWithUtdid(Context cxt, String fromPage, String utdid, int os) {
        Intent intent = new Intent();
        intent.setAction("action_search_hotspot");
        intent.putExtra("key_page", fromPage);
        intent.setClass(cxt, SwofConnectActivity.class);

        intent.putExtra("key_select_file", false);
        intent.putExtra("specific_utdid", utdid);
        // Only a boolean is kept: for example, os 25 stores false and os 26 stores true.
        intent.putExtra("specific_oreo", os >= 26);

        ActivityCompat.startActivity(cxt, intent, ActivityOptionsCompat.makeBasic().toBundle());
    }

    /**
     * Both come from the starter extras and stay null when an extra is absent; the fragments and
     * logs built in handleIntent read page.
     */
    protected String page = "";
    protected String tab = "";

    @Override
    protected final void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        // Read before handleIntent runs, because the fragments and logs created there take page.
        page = getIntent().getStringExtra("key_page");
        tab = getIntent().getStringExtra("key_tab");
        // Must come before handleIntent, since showFragment replaces into the R.id.oc container
        // from this layout.
        setContentView(R.layout.a0);
        // Passes the installed package path to ApkShareHelper.copyApkAsync on every creation of
        // this page.
        ApkShareHelper.copyApkAsync(getApplicationInfo().sourceDir, false);
        StatsReporter.getInstance().scheduleFlush();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored Intent first, so that the getIntent calls in handleIntent and
        // openSendFiles read the new extras and not the old ones.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // This branch shows no fragment and leaves backListener as it was, so on a first launch
        // back falls through to the default behaviour.
        if (StringUtils.sameContent("action_open_qrcode", intent.getAction())) {
            WaLog.Builder openLog = new WaLog.Builder();
            openLog.logType = "ck";
            openLog.page = page;
            openLog.ckUrl = "qrcode";
            openLog.send();
        } else if (StringUtils.sameContent("action_search_hotspot", intent.getAction())) {
            filePathList = getIntent().getStringArrayListExtra("file_path_list");
            final HotspotConnectFragment pageFragment = HotspotConnectFragment.newInstance(false, page);
            // Copies every extra of the launching Intent (such as connect_info or specific_utdid)
            // into the fragment's arguments, on top of what newInstance put there.
            pageFragment.getArguments().putAll(getIntent().getExtras());
            backListener = new Runnable() {
                @Override
                public final void run() {
                    WaLog.Builder builder = new WaLog.Builder();
                    builder.logType = "ck";
                    builder.module = "link";
                    builder.page = pageFragment.getStatPage();
                    builder.action = pageFragment.getStatAction();
                    builder.ckUrl = "back";
                    builder.send();
                    // Runs before finish so that a connected session started with key_select_file
                    // continues in SwofActivity rather than only closing.
                    openSendFiles();
                    finish();
                }
            };
            showFragment(pageFragment);
        } else {
            // The fallback for any other action, including none; the fragment gets no connection
            // extras.
            connectFragment = HotspotConnectFragment.newInstance(false, page);
            showFragment(connectFragment);
            backListener = new Runnable() {
                @Override
                public final void run() {
                    WaLog.Builder builder = new WaLog.Builder();
                    builder.logType = "ck";
                    builder.module = "link";
                    builder.page = connectFragment.getStatPage();
                    builder.action = connectFragment.getStatAction();
                    builder.ckUrl = "back";
                    builder.send();
                    openSendFiles();
                    finish();
                }
            };
        }
    }

    private void showFragment(Fragment f) {
        // replace keeps one fragment in the container, so a later intent or scan result swaps out
        // the fragment shown before.
        getSupportFragmentManager().beginTransaction().replace(R.id.oc, f).commit();
    }

    @Override
    public void onBackPressed() {
        // A stored runnable takes over the back key completely; super.onBackPressed runs only
        // while none has been set.
        if (backListener != null) {
            backListener.run();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected final void onPageStop() {
        super.onPageStop();
        try {
            // Any exception from the flush is ignored so that stopping the page cannot fail
            // because of it.
            StatsReporter.getInstance().scheduleFlush();
        } catch (Exception e) {
            //do nothing
        }
    }


    @Override
    public void finish() {
        super.finish();
        // Turns off the exit animation for every finish, including the ones run from back
        // listeners and scan results.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finishOnResume is not set in this class; when it is true, the page closes as soon as it
        // comes back to the front.
        if (finishOnResume) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 扫码结果
        if (requestCode == 123 && data != null) {
            // Request 123 is the scan result; a canceled scan returns no data.
            String url = data.getStringExtra("result");
            // A null result means the scanned text is not a share payload; it is then tested as a
            // PC address.
            FileEntry qrinfo = QrPayloadCodec.decode(url);
            if (qrinfo == null) {
                if (PcUrlChecker.isPcUrl(url)) {
                    WaLog.Builder scanLog = new WaLog.Builder();
                    scanLog.logType = "event";
                    scanLog.action = "scan";
                    scanLog.ckUrl = "2";
                    scanLog.send();
                    Intent intent = new Intent(SwofConnectActivity.this, HttpShareActivity.class);
                    intent.putExtra("PC_URL", url);
                    startActivity(intent);
                } else {
                    WaLog.Builder scanLog = new WaLog.Builder();
                    scanLog.logType = "event";
                    scanLog.action = "scan";
                    scanLog.ckUrl = "0";
                    scanLog.send();
                }
                // Both non-payload cases close this page, and a PC address has already started
                // HttpShareActivity with the URL under PC_URL.
                finish();
            } else {
                WaLog.Builder scanLog = new WaLog.Builder();
                    scanLog.logType = "event";
                    scanLog.action = "scan";
                    scanLog.ckUrl = "1";
                    scanLog.send();
                // Only type 0 leads to a connection; it is converted to a WifiConfig and stored
                // under connect_info, the same key that startWithConnectInfo uses.
                if (qrinfo.type == 0) {
                    final HotspotConnectFragment pageFragment = HotspotConnectFragment.newInstance(false, page);
                    pageFragment.getArguments().putSerializable("connect_info", ShareUtils.wifiConfigOf(qrinfo));
                    backListener = new Runnable() {
                        @Override
                        public final void run() {
                            WaLog.Builder builder = new WaLog.Builder();
                            builder.logType = "ck";
                            builder.module = "link";
                            builder.page = pageFragment.getStatPage();
                            builder.action = pageFragment.getStatAction();
                            builder.ckUrl = "back";
                            builder.send();
                            // Unlike the other back runnables, this one does not call
                            // openSendFiles.
                            SwofConnectActivity.this.finish();
                        }
                    };
                    showFragment(pageFragment);
                } else {
                    // Types 1 and 2 show an unknown-QR toast using the application context; any
                    // other type just closes the page.
                    if (qrinfo.type == 1 || qrinfo.type == 2) {
                        UiHelper.showToast(AppContextHolder.context, AppContextHolder.context.getResources().getString(R.string.files_qr_unknown));
                    }
                    finish();
                }
            }
        }
    }

    public final void openSendFiles() {
        // Both conditions must hold: SwofManager reports a connection, and the launching Intent
        // had key_select_file set.
        if (SwofManager.getInstance().isConnected && getIntent().getBooleanExtra("key_select_file", false)) {
            Intent intent = new Intent(this, SwofActivity.class);
            // With file paths present, SwofActivity receives the send-file action and the list;
            // without them it is opened plainly.
            if (filePathList != null) {
                intent.setAction("action_send_file");
                intent.putStringArrayListExtra("file_path_list", filePathList);
            }
            startActivity(intent);
            // Marks that a following page was started, before the caller's finish.
            startedNextPage = true;
        }
    }

}
