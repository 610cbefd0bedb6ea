/*
 * A row layout that shows live transfer progress for one bound TransportTask. While attached, it
 * is registered as a listener with the task manager. Each matching onResult reads progress, speed
 * and size from the bound task, updates the progress view and texts, then shows the info views and
 * hides the icon and badge. setBindBean determines which task id events are matched against, so it
 * must be called whenever the row is rebound. Child views are looked up once in onFinishInflate.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.dorrorex.SwofManager;
import com.dorrorex.listener.ResultListener;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.TransportTask;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.FileUtils;

public class SessionItemRelativeLayout extends RelativeLayout implements ResultListener {
    /**
     * While this is null, every result event is ignored.
     */
    private TransportTask bindBean;
    private TextView countText;
    private View infoView;
    private View progressView;
    private TextView remainingText;
    private TextView speedText;
    /**
     * Formatted once per bound task so progress updates do not reformat the total size.
     */
    private String totalSizeText;
    private ImageView iconView;
    private View badgeView;
    private int speedColor;

    public SessionItemRelativeLayout(Context context) {
        super(context);
    }

    public SessionItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBindBean(TransportTask bindBean) {
        this.bindBean = bindBean;
        // A null task keeps the total text from the previously bound task.
        if (this.bindBean != null) {
            this.totalSizeText = FileUtils.formatSizeShort(this.bindBean.fileSize);
        }
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.progressView = findViewById(R.id.fa);
        this.speedText = (TextView) findViewById(R.id.by);
        this.countText = (TextView) findViewById(R.id.c8);
        this.remainingText = (TextView) findViewById(R.id.gl);
        this.infoView = findViewById(R.id.ap);
        this.iconView = (ImageView) findViewById(R.id.fy);
        this.badgeView = findViewById(R.id.bx);
        this.speedColor = getResources().getColor(R.color.bj);
    }

    @Override
    public final void onResult(int state, int taskId, boolean isReceiver) {
        PeerInfo peerInfo = SwofManager.getInstance().remoteDevice;
        // Updates only for result code 0 on the bound task's id, and only when the task's peer
        // matches the current remote device or no peer check is possible; rows with no bound task
        // are skipped.
        if (this.bindBean != null && (peerInfo == null || this.bindBean.utdid == null || this.bindBean.utdid.equals(peerInfo.utdid)) && this.bindBean.id == taskId && state == 0) {
            if (this.progressView.getVisibility() != View.VISIBLE) {
                this.progressView.setVisibility(View.VISIBLE);
            }
            // The progress view is either a ProgressBar or a RingProgressView; any other type
            // fails the cast. A fraction such as 0.375 becomes 37 out of 100.
            if (this.progressView instanceof ProgressBar) {
                ((ProgressBar) this.progressView).setProgress((int) (this.bindBean.progress * 100.0f));
            } else {
                ((RingProgressView) this.progressView).setProgress((int) (this.bindBean.progress * 100.0f));
            }
            // At full progress the speed and transferred texts keep their last values.
            if (this.bindBean.progress < 1.0f) {
                String text = FileUtils.formatSizeShort((long) this.bindBean.speed) + "/s";
                this.speedText.setText(text);
                if (this.speedText.getCurrentTextColor() != this.speedColor) {
                    this.speedText.setTextColor(this.speedColor);
                }
                // The transferred-size text may be absent from the layout and is null-checked; the
                // other views are not, so the layout must contain them.
                if (this.remainingText != null) {
                    if (this.remainingText.getVisibility() != View.VISIBLE) {
                        this.remainingText.setVisibility(View.VISIBLE);
                    }

                    // Transferred bytes come from progress times file size; e.g. 0.25 of 4,000,000
                    // bytes formats 1,000,000, then "/" and the cached total.
                    text = FileUtils.formatSizeShort((long) (this.bindBean.progress * ((float) this.bindBean.fileSize))) + "/" + this.totalSizeText;
                    this.remainingText.setText(text);
                }
            }
            // Each visibility is changed only when it differs from the wanted state.
            if (this.infoView.getVisibility() != View.VISIBLE) {
                this.infoView.setVisibility(View.VISIBLE);
            }
            if (this.speedText.getVisibility() != View.VISIBLE) {
                this.speedText.setVisibility(View.VISIBLE);
            }
            if (this.countText.getVisibility() != View.VISIBLE) {
                this.countText.setVisibility(View.VISIBLE);
            }
            if (this.iconView.getVisibility() == View.VISIBLE) {
                this.iconView.setVisibility(View.GONE);
            }
            if (this.badgeView.getVisibility() == View.VISIBLE) {
                this.badgeView.setVisibility(View.GONE);
            }
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with removal on detach, so only attached rows receive results.
        LinkedTaskManager.getInstance().addTaskListener(this);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LinkedTaskManager.getInstance().removeTaskListener(this);
    }
}
