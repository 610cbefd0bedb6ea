/*
 * Base activity that logs page views, back presses and time on screen, and tracks the most
 * recently resumed activity. onResume stores a weak reference to itself and marks a start time
 * under a key shared by all subclasses, and onPause logs the time since that mark. Android pauses
 * the old activity before resuming the new one, so each pause measures the span since that
 * activity's own resume. Subclasses supply the page name and category used in every log.
 */
package com.ai.vshare.base;

import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.dialog.OverlayTips;
import com.dorrorex.SwofManager;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.CommonUtils;

public abstract class BaseStatActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Set once the translucent status bar is applied, so it is not applied again on later starts;
     * if view g7 is not found, each start tries again.
     */
    boolean attached = false;

    @Override
    protected void onStart() {
        super.onStart();

        if (!attached) {
            ViewGroup contentView = (ViewGroup) findViewById(R.id.g7);
            if (contentView != null) {
                CommonUtils.applyTranslucentStatusBar(this, contentView);
                attached = true;
            }
        }
        // A view log is sent on every start, including returns from other activities.
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "view";
        builder.module = getPageCategory();
        builder.page = getPageName();
        builder.send();
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Does nothing when tvTitle is null; otherwise titleBarLayout must be non-null. The bar gets
     * the configured color and a height of 48 dp, and the title gets bold 20 dp text and a left
     * icon.
     */
    protected final void applyTitleStyle(int resId, View titleBarLayout, TextView tvTitle) {
        if (tvTitle != null) {
            titleBarLayout.setBackgroundColor(SwofManager.getInstance().getConfig().titleBarColor);
            tvTitle.setText(resId);
            tvTitle.setTextColor(getResources().getColor(R.color.bn));
            tvTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.be,
                0, 0, 0);
            ViewGroup.LayoutParams lp = titleBarLayout.getLayoutParams();
            lp.height = CommonUtils.dpToPx(48);
        }
    }
    
    protected abstract String getPageName();

    protected abstract String getPageCategory();

    @Override
    public void onBackPressed() {
        // The back navigation runs first, then any overlay tip is closed and the click is logged
        // as "back".
        super.onBackPressed();
        OverlayTips.dismiss();

        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "ck";
        builder.module = getPageCategory();
        builder.page = getPageName();
        builder.action = SwofManager.getInstance().isConnected ? "lk" : "uk";
        builder.ckUrl = "back";
        builder.send();
    }

    /** The activity last resumed; dialogs and popups started outside an activity show on it. */
    private static java.lang.ref.WeakReference<android.app.Activity> topActivity;
    private android.os.Handler uiHandler;

    public static android.app.Activity getTopActivity() {
        // Null before any activity has resumed, or once the last resumed one has been collected.
        return topActivity == null ? null : topActivity.get();
    }

    protected final android.os.Handler getUiHandler() {
        // Created lazily on the main looper, so posted work runs on the UI thread even when it is
        // posted from a background thread.
        if (uiHandler == null) uiHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        return uiHandler;
    }

    @Override
    protected void onResume() {
        super.onResume();
        topActivity = new java.lang.ref.WeakReference<android.app.Activity>(this);
        CommonUtils.markStartTime("HomeAcStartTime", System.currentTimeMillis());
    }

    @Override
    protected void onPause() {
        super.onPause();

        String pageName = getDurationPageName();
        long startTime = CommonUtils.getElapsedTime("HomeAcStartTime", System.currentTimeMillis());
        // Logs only when the start mark gives 0 or more; a result of -1 skips it.
        if (startTime > -1) {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "dura";
            builder.module = getPageCategory();
            builder.time = CommonUtils.formatDuration(startTime);
            builder.page = pageName;
            builder.send();
        }
    }

    /**
     * Subclasses may override this to log durations under a page name that differs from the one in
     * view logs.
     */
    protected String getDurationPageName() {
        return getPageName();
    }
}
