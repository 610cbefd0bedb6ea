/*
 * Shows a text box for one feedback category and submits what the user types. The category number
 * arrives as the "tag" extra and picks a title and description from two parallel string arrays.
 * Submitting trims the text and rejects empty or over-400-character input with a toast. Otherwise
 * it either logs the text as an event or hands it to FeedbackClient, depending on the configured
 * app name, then logs the click and closes. Tapping the input registers a one-shot layout listener
 * that scrolls to the bottom when the keyboard takes space.
 */
package com.ai.vshare.home.me.feedback;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseStatActivity;
import com.ai.vshare.util.FeedbackClient;
import com.dorrorex.SwofManager;
import com.dorrorex.stats.StatsReporter;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.CommonUtils;

/**
 * 发送反馈的页面
 */

public class FeedbackSubmitActivity extends BaseStatActivity implements View.OnClickListener {

    private TextView backView;
    private TextView titleView;
    private TextView descView;
    private Button submitButton;
    private EditText feedbackInput;
    private ScrollView scrollView;

    /**
     * Value of the "tag" extra, 0 when the extra is absent.
     */
    private int feedbackType;

    /**
     * Indexed by feedbackType minus one, so tag 1 shows the first entry. It must keep the same
     * length and order as descIds.
     */
    private static final int[] titleIds = new int[] {
            R.string.fb, R.string.fd, R.string.fc,
            R.string.f8, R.string.f_, R.string.f9
    };

    private static final int[] descIds = new int[] {
            R.string.ez, R.string.f1, R.string.f0,
            R.string.ew, R.string.ey, R.string.ex
    };

    /**
     * Registered on each tap of the input box and removed on its first call. Each tap therefore
     * causes at most one scroll, on the next layout pass.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            // 获取根View和窗口的差 即为键盘大小
            int rootInvisibleHeight = scrollView.getRootView().getHeight() - scrollView.getHeight();
            View content = getWindow().findViewById(android.R.id.content);
            // The window height not covered by the scroll view is compared with the content view's
            // top. Only a larger gap is treated as an open keyboard.
            if (rootInvisibleHeight > content.getTop()) {
                // 键盘显示 滚动底部
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }

            if (scrollView != null && layoutListener != null) {
                // 移除视图树监听
                if (scrollView.getViewTreeObserver().isAlive()) {
                    // removeOnGlobalLayoutListener exists from API 16; older systems only have the
                    // deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= 16) {
                        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    } else {
                        scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f);
        applyTitleStyle(R.string.f3, findViewById(R.id.cc), (TextView) findViewById(R.id.cb));
        backView = (TextView) findViewById(R.id.cb);
        titleView = (TextView) findViewById(R.id.j4);
        descView = (TextView) findViewById(R.id.t);
        feedbackInput = (EditText) findViewById(R.id.bt);
        scrollView = (ScrollView) findViewById(R.id.bb);
        submitButton = (Button) findViewById(R.id.gw);
        int radius = (int) getResources().getDimension(R.dimen.al);
        submitButton.setBackgroundDrawable(CommonUtils.createPressedSelector(
                radius, SwofManager.getInstance().getConfig().themeColor
        ));

        feedbackType = getIntent().getIntExtra("tag", 0);
        // Clamps to 0 so a negative tag such as -2 still indexes the first entry. Tag 0 itself
        // hides the title and description instead.
        int index = feedbackType - 1;
        if (index < 0) {
            index = 0;
        }
        if (feedbackType == 0) {
            titleView.setVisibility(View.GONE);
            descView.setVisibility(View.GONE);
        } else {
            titleView.setText(titleIds[index]);
            descView.setText(descIds[index]);
        }
        backView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        feedbackInput.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        if (v == backView) {
            onBackPressed();
        } else if (v == findViewById(R.id.gw)) {
            // Length is checked after trimming: "  ok  " counts as 2 characters, and
            // whitespace-only text counts as empty.
            String input = feedbackInput.getText().toString().trim();
            if (!TextUtils.isEmpty(input)) {
                if (input.length() > 400) {
                    Toast.makeText(this, R.string.f5, Toast.LENGTH_LONG).show();
                } else {
                    // Only for the single app name matched here is the text sent as a "feed_txt"
                    // event, with a stats flush scheduled. Every other app name stores it through
                    // FeedbackClient.
                    if ("VidMate".equals(SwofManager.getInstance().getConfig().appName)) {
                        WaLog.Builder builder = new WaLog.Builder();
                        builder.logType = "event";
                        builder.module = "feedback";
                        builder.action = "feed_txt";
                        builder.putExtra("feed_txt", input).send();
                        StatsReporter.getInstance().scheduleFlush();
                    } else {
                        FeedbackClient.saveFeedback(input);
                    }
                    // Both branches end the same way: a success toast, a separate "submit_feed"
                    // click log, then the page closes.
                    Toast.makeText(this, R.string.gr, Toast.LENGTH_LONG).show();
                    WaLog.Builder builder = new WaLog.Builder();
                    builder.logType = "ck";
                    builder.module = "feedback";
                    builder.ckUrl = "submit_feed";
                    builder.send();
                    onBackPressed();
                }
            } else {
                Toast.makeText(this, R.string.g3, Toast.LENGTH_LONG).show();
            }
        } else if (v == feedbackInput) {
            // 键盘弹出滚动到最底部
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override protected final String getPageName() {
        return "f_s";
    }

    @Override protected final String getPageCategory() {
        return "feedback";
    }

}
