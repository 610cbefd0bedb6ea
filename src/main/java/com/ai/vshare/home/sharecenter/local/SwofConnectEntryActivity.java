package com.ai.vshare.home.sharecenter.local;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.theme.skin.SkinManager;
import com.ai.vshare.util.StorageConfig;
import com.dorrorex.config.AppConfig;
import com.dorrorex.file.FileStore;
import com.dorrorex.permission.PermissionRequest;
import com.dorrorex.stats.StatsHelper;
import com.dorrorex.stats.StatsSession;

/**
 * 连接入口Activity
 */
public class SwofConnectEntryActivity extends BaseActivity implements View.OnClickListener {

    private TextView switchView;
    private TextView connectView;
    private View closeView;
    /**
     * -1 means no type given; applyIntent replaces it only with a different non-negative-one
     * value, so a later intent without ex_type keeps the old type.
     */
    private int exType = -1;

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
    protected final void onPageCreate(final Bundle savedInstanceState) {
        super.onPageCreate(savedInstanceState);
        setContentView(R.layout.d1);
        page = getIntent().getStringExtra("key_page");
        tab = getIntent().getStringExtra("key_tab");

        switchView = (TextView) findViewById(R.id.m6);
        connectView = (TextView) findViewById(R.id.ko);
        closeView = findViewById(R.id.cj);

        switchView.setOnClickListener(this);
        connectView.setOnClickListener(this);
        closeView.setOnClickListener(this);

        // getIntent() is non-null here in practice; the check keeps applyIntent from being called
        // with null.
        if (getIntent() != null) {
            applyIntent(getIntent());
        }
        // 动态请求 SD 卡读取权限
        PermissionRequest.with((Context) this).request(new PermissionRequest.PermissionCallback() {
            @Override
            public void onGranted() {
                // 确认已获得读取权限后再加载文件
                if (android.support.v4.app.a_2.a(SwofConnectEntryActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    FileStore.init();
                    FileStore.load(StorageConfig.rootPath);
                }
            }

            @Override
            public void onDenied() {
                //do nothing
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE);

        StatsHelper.onPageShow("35");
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
        int type = intent.getIntExtra("ex_type", -1);
        applySkin = intent.getBooleanExtra("ex_apply_skin", false);
        View box = findViewById(R.id.ck);
        // The background is assumed to be a GradientDrawable, otherwise the cast throws. mutate
        // keeps the color change from reaching other views that share the same drawable state.
        GradientDrawable drawable = (GradientDrawable) box.getBackground();
        drawable.mutate();
        //圆角背景填充颜色
        drawable.setColor(SkinManager.getInstance().getColor(R.color.c6));

        ((TextView) findViewById(R.id.re)).setTextColor(SkinManager.getInstance().getColor(R.color.cg));
        switchView.setTextColor(SkinManager.getInstance().getColor(R.color.cg));
        connectView.setTextColor(SkinManager.getInstance().getColor(R.color.cg));
        if (type != -1 && type != exType) {
            exType = type;
        }
    }

    @Override
    protected final void onPageStop() {
        super.onPageStop();
        StatsSession.getInstance().flush();
    }

    @Override
    public void onClick(View v) {
        if (v == switchView) {
            openSwitchPage();
            StatsHelper.onEvent("2", "35", "3");
        } else if (v == connectView) {
            //点击连接ap
            if (AppConfig.getInstance().connected) {
                openSwitchPage();
            } else {
                // "Sample Host" is passed as entry_from, the entry source for the started page.
                SwofConnectActivity.startWithFrom(this, page, tab, "Sample Host");
                startedNextPage = true;
                finish();
            }
            StatsHelper.onEvent("2", "35", "4");
        } else if (v == closeView) {
            finish();
        }

        // Close and connect leave without animation; the switch page slides using the p and s
        // animations.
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
        // Passes this page's entry source along unchanged, which may be null.
        intent.putExtra("entry_from", getIntent().getStringExtra("entry_from"));
        startActivity(intent);
        // Set before finish so the base class can tell leaving forward apart from closing.
        startedNextPage = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }
}
