/*
 * The clean result screen shows deletion progress as a ring, a remaining-size label and the path
 * being cleaned. onCreate reads the total selected junk size once as the progress base. One second
 * after onPostCreate, a CleanResultPresenter task is started on a shared fixed thread pool. The
 * presenter reports back through showPath, updateProgress, onCleanFinished and showCompleteTitle.
 * Buttons open a device session with the incoming extras, open the share screen, or go back.
 */
package com.ai.vshare.function.clean.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseStatActivity;
import com.ai.vshare.function.clean.presenter.CleanResultPresenter;
import com.ai.vshare.function.clean.view.contract.CleanResultView;
import com.ai.vshare.concurrent.ThreadPools;
import com.ai.vshare.home.ShareActivity;
import com.ai.vshare.util.PrefsHelper;
import com.ai.vshare.widget.RingProgressView;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.PathUtil;
import com.dorrorex.junkclean.event.JunkCleanEventManager;
import com.dorrorex.junkclean.manager.JunkDataManager;
import com.dorrorex.junkclean.stats.JunkCleanStats;

/**
 * 清理结果界面。
 */
public class CleanResultActivity extends BaseStatActivity implements CleanResultView {
    private TextView statusText;

    private TextView sizeView;

    private TextView sizeTextView;

    private RingProgressView progressRing;
    private TextView pathText;

    /**
     * Set once in onCreate from the selected size; it is the 100% base for updateProgress.
     */
    private long totalSize = 0L;

    private CleanResultPresenter presenter;

    private String pathPrefix;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.clean_result);
        statusText = findViewById(R.id.c4);
        sizeTextView = findViewById(R.id.c3);
        sizeView = findViewById(R.id.mp);
        pathText = findViewById(R.id.c5);
        totalSize = JunkDataManager.getTotalSelectedSize();
        sizeView.setText(FileUtils.formatSize(totalSize));
        progressRing = (RingProgressView) findViewById(R.id.lf);
        progressRing.setProgress(0);
        findViewById(R.id.f6).setOnClickListener(this);
        findViewById(R.id.g9).setOnClickListener(this);
        findViewById(R.id.rj).setOnClickListener(this);
        View completeGroup = findViewById(R.id.l6);
        String fromWhichEntrance = getIntent().getStringExtra("clean_entry");
        // The complete group stays visible only when the clean_entry extra is exactly "1"; a
        // missing extra hides it.
        if (!"1".equals(fromWhichEntrance)) {
            completeGroup.setVisibility(View.GONE);
        }
        updateSizeText();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        presenter = new CleanResultPresenter(this);
        // The delayed task is removed in onDestroy, so leaving within the first second stops the
        // clean from starting.
        getUiHandler().postDelayed(analyzeTask, 1 * 1000);
    }

    private Runnable analyzeTask = new Runnable() {
        @Override
        public final void run() {
            if (presenter != null) {
                CleanResultPresenter resultPresenter = presenter;
                // The presenter is copied to a local first, so the task keeps its reference even
                // after onDestroy sets the field to null.
                ThreadPools.getFixedExecutor().execute(new CleanResultPresenter.CleanTask(resultPresenter));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getUiHandler().removeCallbacks(analyzeTask);
        if (presenter != null) {
            // 取消扫描任务回调监听
            JunkCleanEventManager.unregister(presenter);
            presenter = null;
        }
        // Clean state is cleared on every destroy, even when no presenter was created.
        JunkDataManager.clearCleanState();
    }

    private void updateSizeText() {
        if (sizeTextView != null) {
            // The text uses the size stored under keyJunkCleanSize, not totalSize, and is read
            // again after each clean.
            String size = FileUtils.formatSizeShort(PrefsHelper.getLong("keyJunkCleanSize"));
            sizeTextView.setText(Html.fromHtml(getResources().getString(R.string.ao, size)));
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f6: {
                // With no extras there is no session to open, so the tap does nothing.
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    // The device's session (id, name, avatar extras) opens to share with it.
                    Intent intent = new Intent().setClassName(this, "com.ai.vshare.home.session.SessionActivity");
                    intent.putExtras(bundle);
                    intent.putExtra("extra_from_activity", CleanResultActivity.class.getSimpleName());
                    startActivity(intent);
                    JunkCleanStats.statResultClick("1");
                }
                break;
            }

            case R.id.g9: {
                ShareActivity.start(this, "4");
                JunkCleanStats.statResultClick("0");
                break;
            }

            case R.id.rj: {
                onBackPressed();
                break;
            }
        }
        super.onClick(v);
    }

    @Override
    protected final String getPageName() {
        return "48";
    }

    @Override
    protected final String getPageCategory() {
        return "clean";
    }

    @Override
    public final Handler getHandler() {
        return getUiHandler();
    }

    @Override
    public final void showCompleteTitle() {
        statusText.setText(R.string.nq);
        statusText.setTextColor(getResources().getColor(R.color.e4));
    }

    @Override
    public final void onCleanFinished() {
        progressRing.setProgress(100);
        sizeView.setText(FileUtils.formatSize(totalSize));
        updateSizeText();
        if (pathText.getVisibility() == View.VISIBLE) {
            // 延迟500ms后隐藏路径
            pathText.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    pathText.setVisibility(View.INVISIBLE);
                }
            }, 500);
        }
    }

    @Override
    public final void showPath(TransportFileBean fileEntry) {
        if (pathText.getVisibility() != View.VISIBLE) {
            pathText.setVisibility(View.VISIBLE);
        }
        // The prefix is built once, on the first path shown.
        if (pathPrefix == null) pathPrefix = getResources().getString(R.string.junk_cleaning) + ":";
        final String rawPath = fileEntry.filePath;
        // Every occurrence of the primary path is replaced, not only the leading one; for example,
        // primary/a/b.tmp becomes /sdcard/a/b.tmp.
        final String path = rawPath != null && rawPath.startsWith(PathUtil.getPrimaryPath())
                ? rawPath.replace(PathUtil.getPrimaryPath(), "/sdcard") : rawPath;
        String text = pathPrefix + path;
        pathText.setText(text);
    }

    @Override
    public final void updateProgress(long size) {
        sizeView.setText(FileUtils.formatSize(size));
        // The size is what remains to clean. With totalSize 1000 and size 250, the result is 750 /
        // 10 = 75. When totalSize is 0, the division is by 0.0f; 0/0 gives NaN, which casts to 0.
        int currentProgress = (int) ((totalSize - size) / (totalSize * 0.01f));
        progressRing.setProgress(currentProgress);
    }
}
