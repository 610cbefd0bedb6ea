package com.ai.vshare.function.clean.view.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseActivity;
import com.ai.vshare.function.clean.presenter.CleanResultPresenter;
import com.ai.vshare.function.clean.presenter.CleanResultPresenter$1;
import com.ai.vshare.function.clean.view.contract.CleanResultView;
import com.ai.vshare.home.ShareActivity;
import com.ai.vshare.thread.ThreadPoolManager;
import com.ai.vshare.util.ConfigManager;
import com.ai.vshare.util.ShareUtils;
import com.ai.vshare.widget.RingProgressView;
import com.dorrorex.StorageConfig;
import com.dorrorex.bean.DeviceInfo;
import com.dorrorex.bean.FileEntry;
import com.dorrorex.junkclean.event.JunkCleanEventManager;
import com.dorrorex.junkclean.manager.JunkDataManager;
import com.dorrorex.junkclean.stats.JunkCleanStats;
import com.dorrorex.stats.StatsHelper;
import com.dorrorex.utils.SizeFormatter;

/**
 * 清理结果界面。
 */
public class CleanResultActivity extends BaseActivity implements CleanResultView {
    private TextView statusText;

    private TextView sizeView;

    private TextView sizeTextView;

    private RingProgressView progressRing;
    private TextView pathText;

    private long totalSize = 0L;

    private CleanResultPresenter presenter;

    private String pathPrefix;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.f);
        statusText = findViewById(R.id.c4);
        sizeTextView = findViewById(R.id.c3);
        sizeView = findViewById(R.id.mp);
        pathText = findViewById(R.id.c5);
        totalSize = JunkDataManager.getTotalSelectedSize();
        sizeView.setText(SizeFormatter.formatSize(totalSize));
        progressRing = (RingProgressView) findViewById(R.id.lf);
        progressRing.setProgress(0);
        findViewById(R.id.f6).setOnClickListener(this);
        findViewById(R.id.g9).setOnClickListener(this);
        findViewById(R.id.rj).setOnClickListener(this);
        View completeGroup = findViewById(R.id.l6);
        String fromWhichEntrance = getIntent().getStringExtra("clean_entry");
        // The completion group is shown only when the screen is opened from entry "1".
        if (!"1".equals(fromWhichEntrance)) {
            completeGroup.setVisibility(View.GONE);
        }
        updateSizeText();
        StatsHelper.statPage("48");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        presenter = new CleanResultPresenter(this);
        // The analysis task is posted one second after creation and runs on the thread pool;
        // onDestroy removes it so a pending post does not start work after the screen closes.
        getUiHandler().postDelayed(analyzeTask, 1 * 1000);
    }

    private Runnable analyzeTask = new Runnable() {
        @Override
        public final void run() {
            if (presenter != null) {
                CleanResultPresenter resultPresenter = presenter;
                ThreadPoolManager.getExecutor().execute(new CleanResultPresenter$1(resultPresenter));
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
        // Clears clean state after the presenter is detached so no further callbacks reach this
        // destroyed screen.
        JunkDataManager.clearCleanState();
    }

    private void updateSizeText() {
        if (sizeTextView != null) {
            String size = SizeFormatter.formatSizeCompact(ConfigManager.getLong("keyJunkCleanSize"));
            sizeTextView.setText(Html.fromHtml(getResources().getString(R.string.ao, size)));
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Needs the target device in the intent extras; without extras the click does nothing
            // besides the base handling.
            case R.id.f6: {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.id = bundle.getString("id");
                    deviceInfo.name = bundle.getString("name");
                    deviceInfo.androidVer = bundle.getInt("androidVer");
                    deviceInfo.avatar = bundle.getInt("avatar");
                    deviceInfo.isPc = bundle.getBoolean("isPc");
                    Bundle extra = new Bundle();
                    extra.putString("extra_from_activity", CleanResultActivity.class.getSimpleName());
                    ShareUtils.startShare(this, extra, deviceInfo);
                    JunkCleanStats.statResultClick("1");
                }
                break;
            }

            case R.id.g9: {
                ShareActivity.start(this, "4");
                JunkCleanStats.statResultClick("0");
                break;
            }
        }
        // Base handling runs for every click, including R.id.rj, which has no case here.
        super.onClick(v);
    }

    @Override
    protected final String getToolbarTitle() {
        return null;
    }

    @Override
    protected final String getToolbarSubtitle() {
        return null;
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
        sizeView.setText(SizeFormatter.formatSize(totalSize));
        updateSizeText();
        // A short delay lets the last path stay readable before it is hidden; INVISIBLE keeps the
        // layout from shifting.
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
    public final void showPath(FileEntry fileEntry) {
        if (pathText.getVisibility() != View.VISIBLE) {
            pathText.setVisibility(View.VISIBLE);
        }
        if (pathPrefix == null) pathPrefix = getResources().getString(R.string.en) + ":";
        final String rawPath = fileEntry.path;
        // Only a path starting with the external storage root is shortened to /sdcard; null or
        // other paths are shown as they are.
        final String path = rawPath != null && rawPath.startsWith(StorageConfig.EXTERNAL_STORAGE_PATH)
                ? rawPath.replace(StorageConfig.EXTERNAL_STORAGE_PATH, "/sdcard") : rawPath;
        String text = pathPrefix + path;
        pathText.setText(text);
    }

    @Override
    public final void updateProgress(long size) {
        sizeView.setText(SizeFormatter.formatSize(size));
        // Percent cleaned, e.g. total 200 MB with 50 MB left gives 150 / 2 = 75. A total of 0
        // divides by a float zero, and the result is cast to int.
        int currentProgress = (int) ((totalSize - size) / (totalSize * 0.01f));
        progressRing.setProgress(currentProgress);
    }
}
