/*
 * Bottom-anchored rating dialog with a rating bar, a hint text and two buttons. Moving the rating
 * swaps the hint among five texts. The submit button records that a score was given, opens the
 * store page for this app only on five stars, and shows one of two toasts. It then saves the score
 * as feedback text, dismisses the dialog and sends a click statistics event. The other button only
 * dismisses.
 */
package com.ai.vshare.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.util.FeedbackClient;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.CommonUtils;

/**
 * Feature：评分 Dialog
 */
public final class RateDialog implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
    /**
     * Public so callers can show it; this class never calls show itself.
     */
    public Dialog dialog;
    private TextView scoreText;
    private Context context;
    private RatingBar ratingBar;

    /**
     * 评分 Dialog
     * 加载 dialog 布局
     * 设置显示大小
     * 设置 监听的组件
     */
    public RateDialog(Context context) {
        this.context = context;
        View rootView = LayoutInflater.from(context).inflate(R.layout.bb, null);
        this.dialog = new Dialog(context, R.style.b);
        this.dialog.setContentView(rootView);
        rootView.findViewById(R.id.an).setOnClickListener(this);
        rootView.findViewById(R.id.el).setOnClickListener(this);
        this.ratingBar = (RatingBar) rootView.findViewById(R.id.fd);
        this.ratingBar.setOnRatingBarChangeListener(this);
        this.scoreText = (TextView) rootView.findViewById(R.id.gn);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        Display display = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Width is 95% of the display: 1080 px gives 1026. Since gravity is BOTTOM, y lifts the
        // window 20 dp above the bottom edge.
        params.width = (int) (display.getWidth() * 0.95);
        params.y = CommonUtils.dpToPx(20.0f);
        window.setAttributes(params);
        // Same text onRatingChanged sets for ratings above 4.
        scoreText.setText(R.string.dm);
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.el:
                // Written before the rating is checked, so every submit counts, whatever the
                // score.
                PrefsHelper.setBooleanTrue("keyHasScored");
                // Only exactly 5.0 opens the store; 4.5 takes the else branch.
                if (ratingBar.getRating() == 5.0f) {
                    String packageName = context.getPackageName();
                    try {
                        if (!TextUtils.isEmpty(packageName)) {
                            Uri uri = Uri.parse("market://details?id=" + packageName);
                            Intent intent = new Intent("android.intent.action.VIEW", uri);
                            if (!TextUtils.isEmpty("com.android.vending")) {
                                intent.setPackage("com.android.vending");
                            }
                            // NEW_TASK lets the start work from a context that is not an activity.
                            // If no activity can handle the intent, the exception is swallowed and
                            // the toast still shows.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    } catch (Exception ignored) {
                    }
                    Toast.makeText(context, context.getResources().getString(R.string.dn), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.hn), Toast.LENGTH_SHORT).show();
                }
                // The saved line holds the rating followed by an empty content field.
                StringBuilder builder = new StringBuilder("score:for:Acme@app: score:");
                builder.append(ratingBar.getRating()).append(" content:");
                FeedbackClient.saveFeedback(builder.append("").toString());
                dialog.dismiss();
                WaLog.Builder logBuilder = new WaLog.Builder();
                logBuilder.logType = "ck";
                logBuilder.module = "set";
                logBuilder.page = "set";
                logBuilder.ckUrl = "sc_c";
                // The rating is read again after dismiss, and dismissing leaves it unchanged.
                logBuilder.putExtra("s_n", String.valueOf(ratingBar.getRating())).send();
                break;
            case R.id.an:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 当评分发生改变时
     *   | 为评分设置提示消息
     * @param ratingBar 控件
     * @param score     评分数
     * @param fromUser  用户:true or 背景:false
     */
    @Override
    public final void onRatingChanged(RatingBar ratingBar, float score, boolean fromUser) {
        // Buckets the rating by upper bound. For example, 2.5 fails the 2.0 test and passes the
        // 3.0 test, so it gets the third text; anything above 4 gets the last one. score and
        // fromUser are not used.
        if (ratingBar.getRating() <= 1.0f) {
            scoreText.setText(R.string.e6);
        } else if (ratingBar.getRating() <= 2.0f) {
            scoreText.setText(R.string.dq);
        } else if (ratingBar.getRating() <= 3.0f) {
            scoreText.setText(R.string.dp);
        } else if (ratingBar.getRating() <= 4.0f) {
            scoreText.setText(R.string.dl);
        } else {
            scoreText.setText(R.string.dm);
        }
    }
}
