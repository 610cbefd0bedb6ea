/*
 * Shows transfer progress and, when a transfer ends, a summary panel. Once inflated, the view
 * binds its child views, sets fixed texts and applies theme colors. updateSummary hides the icon
 * panel and shows the content panel. It counts successful tasks in the list it is given and failed
 * records in LinkedTaskManager's send or receive map. It then picks an icon and description for
 * all failed, all succeeded (with size and duration), or a mixed result.
 */
package com.ai.vshare.home.sharecenter.local.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.theme.skin.ThemeManager;
import com.ai.vshare.util.ShareUtils;
import com.dorrorex.model.TransportTask;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.FileUtils;
import com.dorrorex.transport.LinkedTaskManager;

import java.util.ArrayList;
import java.util.Iterator;

public class TransferProgressView extends FrameLayout {
    TextView countText;
    FinishListener finishListener;
    TextView guideDesc;
    ImageView guideIcon;
    TextView guideTitle;
    TextView hintText;
    /**
     * String resource ids for the four hint texts.
     */
    static final int[] hintResIds = {R.string.da, R.string.db, R.string.dc, R.string.panel_hint4};
    View iconPanel;
    View contentPanel;
    TextView leftText;
    TextView percentText;
    ProgressBar progressBar;
    /**
     * Starts at ProgressState.STATE_IDLE, which is 1.
     */
    int state = ProgressState.STATE_IDLE;
    TextView speedText;
    TextView titleText;
    private boolean finished = false;

    public TransferProgressView(Context context) {
        super(context);
    }

    public TransferProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransferProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconPanel = findViewById(R.id.qx);
        contentPanel = findViewById(R.id.qm);
        progressBar = (ProgressBar) findViewById(R.id.qn);
        titleText = (TextView) findViewById(R.id.pw);
        speedText = (TextView) findViewById(R.id.px);
        leftText = (TextView) findViewById(R.id.py);
        percentText = (TextView) findViewById(R.id.q1);
        countText = (TextView) findViewById(R.id.q2);
        hintText = (TextView) findViewById(R.id.q0);
        guideTitle = (TextView) findViewById(R.id.ot);
        guideDesc = (TextView) findViewById(R.id.os);
        guideIcon = (ImageView) findViewById(R.id.ou);
        leftText.setText(AppContextHolder.context.getResources().getString(R.string.kv));
        countText.setText(AppContextHolder.context.getResources().getString(R.string.ms));
        hintText.setText(AppContextHolder.context.getResources().getString(R.string.mo));
        guideTitle.setText(AppContextHolder.context.getResources().getString(R.string.om));
        applyTextColors();
        progressBar.setProgressDrawable(ThemeManager.getInstance().getDrawable(R.drawable.c1));
        percentText.setTextColor(ThemeManager.getInstance().getColor(R.color.c8));
        countText.setTextColor(ThemeManager.getInstance().getColor(R.color.c_));
        hintText.setTextColor(ThemeManager.getInstance().getColor(R.color.c_));
        titleText.setTextColor(ThemeManager.getInstance().getColor(R.color.c8));
        speedText.setTextColor(ThemeManager.getInstance().getColor(R.color.c_));
        leftText.setTextColor(ThemeManager.getInstance().getColor(R.color.c_));
    }

    /**
     * Colors the guide title and description from the current theme and sets finished.
     */
    public final void applyTextColors() {
        finished = true;
        int color = ThemeManager.getInstance().getColor(R.color.c8);
        int color2 = ThemeManager.getInstance().getColor(R.color.c_);
        guideTitle.setTextColor(color);
        guideDesc.setTextColor(color2);
    }

    final void updateSummary(boolean isSender, ArrayList<TransportTask> tasks, long totalSize, long durationMillis) {
        // The duration is cut to whole seconds before formatting; for example, 2500 ms becomes 2.5
        // and is truncated to 2.
        String[] duration = ShareUtils.formatDuration(getContext(), (long) (((float) durationMillis) / 1000.0f));
        iconPanel.setVisibility(View.GONE);
        contentPanel.setVisibility(View.VISIBLE);
        // The first loop counts tasks in the argument whose state is 0 as successes.
        int count = 0;
        Iterator<TransportTask> it = tasks.iterator();
        while (true) {
            int successCount = count;
            if (!it.hasNext()) {
                LinkedTaskManager manager = LinkedTaskManager.getInstance();
                int failed = 0;
                ArrayList arrayList = new ArrayList();
                // Failures are counted over the manager's send map for a sender, or its receive
                // map otherwise, rather than over tasks.
                if (isSender) {
                    for (TransportTask record : manager.sendTasks.values()) {
                        arrayList.add(record);
                    }
                } else {
                    for (TransportTask record : manager.receiveTasks.values()) {
                        arrayList.add(record);
                    }
                }
                Iterator it2 = arrayList.iterator();
                while (true) {
                    int failedCount = failed;
                    if (it2.hasNext()) {
                        failed = ((TransportTask) it2.next()).state != 0 ? failedCount + 1 : failedCount;
                    } else if (failedCount == tasks.size()) {
                        guideIcon.setImageDrawable(loadDrawable(R.drawable.fe));
                        guideDesc.setText(failedCount + AppContextHolder.context.getResources().getString(R.string.jt));
                        return;
                    } else if (successCount == tasks.size()) {
                        guideDesc.setText(FileUtils.formatSize(totalSize) + AppContextHolder.context.getResources().getString(R.string.mu) + ", " + duration[0] + " " + duration[1] + " " + AppContextHolder.context.getResources().getString(R.string.m7).toLowerCase());
                        guideIcon.setImageDrawable(loadDrawable(R.drawable.ff));
                        return;
                    } else {
                        // Mixed result: the partial icon with the failure count.
                        guideIcon.setImageDrawable(loadDrawable(R.drawable.fg));
                        guideDesc.setText(failedCount + AppContextHolder.context.getResources().getString(R.string.jt));
                        return;
                    }
                }
            } else if (it.next().state == 0) {
                count = successCount + 1;
            } else {
                count = successCount;
            }
        }
    }

    /**
     * Loads icons from this view's own resources rather than through ThemeManager.
     */
    final Drawable loadDrawable(int i) {
        return getResources().getDrawable(i);
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void setGuideViewIcon(int resId) {
        guideIcon.setImageDrawable(loadDrawable(resId));
    }

    public void setGuideViewTitle(int resId) {
        guideTitle.setText(resId);
    }

    public void setGuideViewDesc(int resId) {
        guideDesc.setText(resId);
    }

    public interface FinishListener {
        void onFinish();
    }

    /**
     * Integer constants for the progress states, 1 to 3, which are also collected in STATES in
     * that order.
     */
    static final class ProgressState {
        public static final int STATE_ACTIVE = 2;
        public static final int STATE_DONE = 3;
        private static final int[] STATES;
        public static final int STATE_IDLE = 1;

        static {
            STATES = new int[]{STATE_IDLE, STATE_ACTIVE, STATE_DONE};
        }

        protected ProgressState() {
        }
    }
}
