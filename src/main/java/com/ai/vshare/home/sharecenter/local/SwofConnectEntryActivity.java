/*
 * Shows a small entry page with switch, connect and close buttons, themed through ThemeManager and
 * given an ex_type through its Intent. onInit binds the views, applies the Intent, asks for
 * read-storage permission so that it can start a media scan, and logs a page view. onNewIntent
 * applies a later Intent to the same views. Switch, and connect while already connected, open
 * SwofActivity with the stored exType. Connect while not connected opens SwofConnectActivity
 * instead. Every button finishes this page.
 */
package com.ai.vshare.home.sharecenter.local;

import android.Manifest;
import android.support.v4.content.ContextCompat;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.me.filemanager.FileManager;
import com.ai.vshare.permission.PermissionHelper;
import com.ai.vshare.theme.skin.ThemeManager;
import com.dorrorex.SwofManager;
import com.dorrorex.stats.StatsReporter;
import com.dorrorex.stats.WaLog;

/**
 * 连接入口Activity
 */
public class SwofConnectEntryActivity extends BaseActivity implements View.OnClickListener {

    private TextView switchView;
    private TextView connectView;
    private View closeView;
    /**
     * Stays -1 until an Intent carries an ex_type other than -1; openSwitchPage forwards it to
     * SwofActivity.
     */
    private int exType = -1;

    /**
     * Set from the ex_apply_skin extra on each applied Intent; nothing in this class reads it
     * afterwards.
     */
    private boolean applySkin = false;

    /**
     * 启动SwofConnectEntryActivity，传入必要的埋点参数
     *
     * @param cxt       调用方的上下文
     * @param page      调用方所在页面的名字
     * @param tab       调用方所在页面tab
     * @param exType    类型
     * @param entryFrom 入口来源
     */
    public static void start(Context cxt, String page, String tab, int exType, String entryFrom) {
        Intent intent = new Intent();
        intent.setClass(cxt, SwofConnectEntryActivity.class);
        intent.putExtra("key_page", page);
        intent.putExtra("key_tab", tab);
        intent.putExtra("ex_type", exType);
        intent.putExtra("entry_from", entryFrom);
        cxt.startActivity(intent);
    }

    protected String page = "";
    protected String tab = "";

    @Override
    protected final void onInit(final Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        setContentView(R.layout.d1);
        page = getIntent().getStringExtra("key_page");
        tab = getIntent().getStringExtra("key_tab");

        // These lookups must come after setContentView and before applyIntent, which sets the text
        // colour of switchView and connectView.
        switchView = (TextView) findViewById(R.id.m6);
        connectView = (TextView) findViewById(R.id.ko);
        closeView = findViewById(R.id.cj);

        switchView.setOnClickListener(this);
        connectView.setOnClickListener(this);
        closeView.setOnClickListener(this);

        if (getIntent() != null) {
            applyIntent(getIntent());
        }
        // 动态请求 SD 卡读取权限
        PermissionHelper.with((Context) this).request(new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                // 确认已获得读取权限后再加载文件
                if (ContextCompat.checkSelfPermission(SwofConnectEntryActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    FileManager manager = FileManager.getInstance();
                    if (manager.mediaScanner != null) manager.mediaScanner.scan();
                }
            }

            @Override
            public void onDenied() {
                //do nothing
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE);

        // Sends a view log for page code 35; the click logs in onClick use the same page code.
        WaLog.Builder pageLog = new WaLog.Builder();
        pageLog.logType = "view";
        pageLog.page = "35";
        pageLog.send();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (finishOnResume) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        applyIntent(intent);
    }

    private void applyIntent(Intent intent) {
        // A missing extra reads as -1, which keeps the current exType.
        int type = intent.getIntExtra("ex_type", -1);
        applySkin = intent.getBooleanExtra("ex_apply_skin", false);
        View box = findViewById(R.id.ck);
        GradientDrawable drawable = (GradientDrawable) box.getBackground();
        // mutate gives this view its own drawable state, so the colour set next does not change
        // other views that share the same background resource.
        drawable.mutate();
        //圆角背景填充颜色
        drawable.setColor(ThemeManager.getInstance().getColor(R.color.c6));

        ((TextView) findViewById(R.id.re)).setTextColor(ThemeManager.getInstance().getColor(R.color.cg));
        switchView.setTextColor(ThemeManager.getInstance().getColor(R.color.cg));
        connectView.setTextColor(ThemeManager.getInstance().getColor(R.color.cg));
        // For example, with exType 2, an Intent carrying 3 changes it to 3, while one carrying -1
        // or 2 leaves it unchanged.
        if (type != -1 && type != exType) {
            exType = type;
        }
    }

    @Override
    protected final void onPageStop() {
        super.onPageStop();
        StatsReporter.getInstance().scheduleFlush();
    }

    @Override
    public void onClick(View v) {
        if (v == switchView) {
            // openSwitchPage finishes the page first, so the click log below is sent while the
            // page is already closing.
            openSwitchPage();
            WaLog.Builder switchLog = new WaLog.Builder();
            switchLog.logType = "ck";
            switchLog.page = "35";
            switchLog.ckUrl = "3";
            switchLog.send();
        } else if (v == connectView) {
            //点击连接ap
            if (SwofManager.getInstance().isConnected) {
                openSwitchPage();
            } else {
                // Passes a fixed entry-from string; startWithFrom sets key_select_file to false,
                // so that page will not continue to file sending.
                SwofConnectActivity.startWithFrom(this, page, tab, "Sample Host");
                startedNextPage = true;
                finish();
            }
            WaLog.Builder connectLog = new WaLog.Builder();
            connectLog.logType = "ck";
            connectLog.page = "35";
            connectLog.ckUrl = "4";
            connectLog.send();
        } else if (v == closeView) {
            finish();
        }

        // Close and connect leave with no animation. Switch uses the p and s animations, which
        // apply to the SwofActivity transition started in openSwitchPage.
        if (v == closeView || v == connectView) {
            overridePendingTransition(0, 0);
        } else {
            overridePendingTransition(R.anim.p, R.anim.s);
        }
    }

    private void openSwitchPage() {
        Intent intent = new Intent(this, SwofActivity.class);
        intent.setAction("switch_page");
        intent.putExtra("ex_type", exType);
        // Passes on the entry_from extra from this page's Intent, which may be null.
        intent.putExtra("entry_from", getIntent().getStringExtra("entry_from"));
        startActivity(intent);
        startedNextPage = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }
}
