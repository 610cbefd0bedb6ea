package com.ai.vshare.home.sharecenter.local;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ai.vshare.R;
import com.ai.vshare.function.pc.activity.HttpShareActivity;
import com.ai.vshare.home.sharecenter.local.fragment.BaseConnectFragment;
import com.ai.vshare.home.sharecenter.local.fragment.ConnectFragment;
import com.ai.vshare.home.sharecenter.local.fragment.HotspotFragment;
import com.ai.vshare.model.qr.QrInfo;
import com.ai.vshare.qr.parser.QrParser;
import com.dorrorex.bean.ConnectInfo;
import com.dorrorex.config.AppConfig;
import com.dorrorex.pc.PcUrlChecker;
import com.dorrorex.stats.StatsEvent;
import com.dorrorex.stats.StatsHelper;
import com.dorrorex.stats.StatsSession;
import com.dorrorex.transport.LocalApk;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.StringUtils;
import com.dorrorex.util.ToastUtils;

import java.util.ArrayList;

/**
 * 连接页Activity，处理扫码结果和热点连接
 */
public class SwofConnectActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned only on the default branch of handleIntent; its back listener reads it, so it must
     * be set before a back press can happen.
     */
    ConnectFragment connectFragment;
    /**
     * Filled only when started with action_search_hotspot; stays null otherwise, in which case
     * openSendFiles starts SwofActivity with no action.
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
        // Launches without an action, so handleIntent takes the default ConnectFragment branch;
        // key_select_file false means a back press never opens SwofActivity.
        Intent intent = new Intent();
        intent.setClass(cxt, SwofConnectActivity.class);
        intent.putExtra("key_page", page);
        intent.putExtra("key_tab", tab);
        intent.putExtra("entry_from", entryFrom);
        intent.putExtra("key_select_file", false);
        android.support.v4.app.a_2.a(cxt, intent, android.support.v4.app.b_2.a(cxt).a());
    }

    /**
     * 以搜索热点的方式启动，并传入 connectInfo
     *
     * @param activity    上下文
     * @param fromPage    调用方名字
     * @param connectInfo connectInfo
     */
    public static void startWithConnectInfo(Context activity, String fromPage, ConnectInfo connectInfo) {
        // The hotspot action selects HotspotFragment, and key_select_file true lets a back press
        // forward to SwofActivity once connected.
        Intent intent = new Intent();
        intent.setAction("action_search_hotspot");
        intent.putExtra("key_page", fromPage);
        intent.putExtra("connect_info", connectInfo);
        intent.setClass(activity, SwofConnectActivity.class);
        intent.putExtra("key_select_file", true);
        android.support.v4.app.a_2.a(activity, intent, android.support.v4.app.b_2.a(activity).a());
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
        android.support.v4.app.a_2.a(cxt, intent, android.support.v4.app.b_2.a(cxt).a());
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
        // Only the boolean is passed on: 26 or above sets it true, so 25 gives false and 26 gives
        // true.
        intent.putExtra("specific_oreo", os >= 26);

        android.support.v4.app.a_2.a(cxt, intent, android.support.v4.app.b_2.a(cxt).a());
    }

    protected String page = "";
    protected String tab = "";

    @Override
    protected final void onPageCreate(Bundle savedInstanceState) {
        super.onPageCreate(savedInstanceState);
        // Either extra can be null when the starter did not put it, which overrides the
        // empty-string defaults.
        page = getIntent().getStringExtra("key_page");
        tab = getIntent().getStringExtra("key_tab");
        setContentView(R.layout.a0);
        AppConfig.getInstance().refresh();
        // Set before handleIntent so any fragment it creates already sees the source path.
        LocalApk.setSourceDir(getApplicationInfo().sourceDir, false);
        StatsSession.getInstance().flush();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reads getIntent(), not the new intent, so the intent that first created the activity is
        // still what decides the branch unless it was replaced elsewhere.
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        // The QR action only records a stats event and shows no fragment; the scan result arrives
        // later in onActivityResult.
        if (StringUtils.isEqual("action_open_qrcode", intent.getAction())) {
            StatsHelper.onEvent("2", page, "1");
        } else if (StringUtils.isEqual("action_search_hotspot", intent.getAction())) {
            filePathList = getIntent().getStringArrayListExtra("file_path_list");
            final HotspotFragment pageFragment = HotspotFragment.newInstance(page, tab);
            // Copies every extra from the launching intent (connect_info, specific_utdid,
            // specific_oreo and the rest) into the fragment.
            pageFragment.extras.putAll(getIntent().getExtras());
            pageFragment.setBackListener(new BaseConnectFragment.BackListener() {
                @Override
                public final void onBack() {
                    StatsEvent.Builder builder = new StatsEvent.Builder();
                    builder.action = "ck";
                    builder.module = "link";
                    builder.page = pageFragment.getStatPage();
                    builder.tab = pageFragment.getStatTabName();
                    builder.button = "back";
                    builder.send();
                    // Must run before finish, since openSendFiles reads this activity's intent and
                    // starts the next page.
                    openSendFiles();
                    finish();
                }
            });
            showFragment(pageFragment);
        } else {
            connectFragment = ConnectFragment.newInstance("home", page, tab);
            // The fragment is shown before its back listener is attached; the listener only
            // matters once the user can press back.
            showFragment(connectFragment);
            connectFragment.setBackListener(new BaseConnectFragment.BackListener() {
                @Override
                public final void onBack() {
                    StatsEvent.Builder builder = new StatsEvent.Builder();
                    builder.action = "ck";
                    builder.module = "link";
                    builder.page = connectFragment.getStatPage();
                    builder.tab = connectFragment.getStatTab();
                    builder.button = "back";
                    builder.send();
                    openSendFiles();
                    finish();
                }
            });
        }
    }

    private void showFragment(android.support.v4.app.h f) {
        // Replaces whatever is in the container, so a second intent swaps fragments instead of
        // stacking them.
        c().a().b(R.id.oc, f).b();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected final void onPageStop() {
        super.onPageStop();
        try {
            StatsSession.getInstance().flush();
        } catch (Exception e) {
            //do nothing
        }
    }


    @Override
    public void finish() {
        super.finish();
        // Zero animations suppress the exit transition on every finish path, including the back
        // listeners.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finishOnResume lets the base class close this page on its next return to the foreground.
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
        if (requestCode == 123) {
            // Request 123 is the scan result; data is read without a null check, so a canceled
            // scan returning no data would throw here.
            String url = data.getStringExtra("result");
            QrInfo qrinfo = QrParser.parse(url);
            // A string that QrParser cannot parse may still be a PC address, which opens
            // HttpShareActivity; otherwise it counts as a failed scan.
            if (qrinfo == null) {
                if (PcUrlChecker.isPcUrl(url)) {
                    StatsHelper.onScanResult("1", "2");
                    Intent intent = new Intent(SwofConnectActivity.this, HttpShareActivity.class);
                    intent.putExtra("PC_URL", url);
                    startActivity(intent);
                } else {
                    StatsHelper.onScanResult("1", "0");
                }
                finish();
            } else {
                StatsHelper.onScanResult("1", "1");
                // Type 0 connects over a hotspot built from the scanned string; this back listener
                // only finishes and never calls openSendFiles.
                if (qrinfo.type == 0) {
                    final HotspotFragment pageFragment = HotspotFragment.newQrInstance(url, page, tab);
                    pageFragment.setBackListener(new BaseConnectFragment.BackListener() {
                        @Override
                        public final void onBack() {
                            StatsEvent.Builder builder = new StatsEvent.Builder();
                            builder.action = "ck";
                            builder.module = "link";
                            builder.page = pageFragment.getStatPage();
                            builder.tab = pageFragment.getStatTabName();
                            builder.button = "back";
                            builder.send();
                            SwofConnectActivity.this.finish();
                        }
                    });
                    showFragment(pageFragment);
                } else {
                    // Types 1 and 2 show a toast and close; any other type closes silently.
                    if (qrinfo.type == 1 || qrinfo.type == 2) {
                        ToastUtils.show(AppContextHolder.context, AppContextHolder.context.getResources().getString(R.string.h0), 1);
                    }
                    finish();
                }
            }
        }
    }

    public final void openSendFiles() {
        // Forwards only when already connected and the launcher asked for file selection; the flag
        // defaults to false when absent.
        if (AppConfig.getInstance().connected && getIntent().getBooleanExtra("key_select_file", false)) {
            Intent intent = new Intent(this, SwofActivity.class);
            if (filePathList != null) {
                intent.setAction("action_send_file");
                intent.putStringArrayListExtra("file_path_list", filePathList);
            }
            startActivity(intent);
            // Marks that the user moved on, which the base class can read.
            startedNextPage = true;
        }
    }

}
