/*
 * A guide screen for an external SD card path passed in the "path" extra walks the user through
 * granting write access to it. The button opens the system document-tree picker. A successful
 * result saves the access grant for that path and closes the screen. On destroy, a stat records
 * whether the path is now accessible: 2 if it is, 0 if not. The button tap records 1.
 */
package com.ai.vshare.function.clean.view.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseStatActivity;
import com.dorrorex.junkclean.stats.JunkCleanStats;
import com.dorrorex.util.FileAccessUtil;

/**
 * 外置sdcard写权限引导。
 *
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class ExtSdcardPermissionGuideActivity extends BaseStatActivity {
    private String path;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ext_sdcard_guide);
        // The path may be null if the extra is missing; it is used both to save the grant and for
        // the check in onDestroy.
        path = getIntent().getStringExtra("path");
        ((TextView) findViewById(R.id.n3)).setText(Html.fromHtml(getResources().getString(R.string.junk_guide_step1)));
        ((TextView) findViewById(R.id.n4)).setText(Html.fromHtml(getResources().getString(R.string.hp)));
        ((TextView) findViewById(R.id.n5)).setText(Html.fromHtml(getResources().getString(R.string.hr)));
        findViewById(R.id.m_).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                JunkCleanStats.statAction("delete", 1);
                Activity activity = ExtSdcardPermissionGuideActivity.this;
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                try {
                    // Request code 1 is the only code that onActivityResult handles.
                    activity.startActivityForResult(intent, 1);
                } catch (Exception e) {
                    // 忽略启动失败
                }
            }
        });
        findViewById(R.id.rj).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.rj) {
            onBackPressed();
        }
    }

    @Override
    protected final String getPageName() {
        return "49";
    }

    @Override
    protected final String getPageCategory() {
        return "clean";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel or any other result leaves the guide open, so the user can try again.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            FileAccessUtil.saveAccessUri(this, data, path);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 界面销毁时统计是否已获取到权限
        if (FileAccessUtil.isAccessible(path)) {
            JunkCleanStats.statAction("delete", 2);
        } else {
            JunkCleanStats.statAction("delete", 0);
        }
    }
}
