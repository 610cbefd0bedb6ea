/*
 * Builds one full-page card in code and binds it to a card model and the PlayController. The card
 * has a centred message line for loading and error text, a title at the bottom and a 3dp progress
 * bar scaled 0 to 1000. A tap on the card asks the controller to toggle play. onUnbind drops the
 * controller and removes any PlayerView put into the card, so a recycled view carries no video.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.PlayController;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.player.PlayerConfig;
import com.dorrorex.util.CommonUtils;

/**
 * A full-page video card: the player goes under its title, loading sign and progress bar.
 */
public final class VideoCardView implements ICardView, View.OnClickListener {
    private FrameLayout root;
    private TextView titleView;
    private TextView messageView;
    private ProgressBar progressBar;
    private PlayController controller;

    @Override
    public void onCreate(Context context) {
        // RecyclerView layout params at full size make each card fill one page.
        root = new FrameLayout(context);
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        messageView = new TextView(context);
        messageView.setTextColor(context.getResources().getColor(R.color.status_card_text));
        messageView.setVisibility(View.GONE);
        // Added first, so the title and progress bar added after it draw over it.
        root.addView(messageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        int margin = CommonUtils.dpToPx(16);
        titleView = new TextView(context);
        titleView.setTextColor(context.getResources().getColor(R.color.status_card_text));
        titleView.setTextSize(16);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        titleParams.setMargins(margin, margin, margin, margin);
        root.addView(titleView, titleParams);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A fixed scale of 1000 steps lets setProgress work with any duration.
        progressBar.setMax(1000);
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(3), Gravity.BOTTOM));
    }

    @Override
    public View getView() {
        return root;
    }

    @Override
    public int getCardType() {
        return CardModel.TYPE_VIDEO;
    }

    @Override
    public void onBind(CardModel model, PlayController util) {
        controller = util;
        titleView.setText(model.title);
        // Reset so a reused view shows neither the previous card's progress nor its message.
        progressBar.setProgress(0);
        messageView.setVisibility(View.GONE);
        root.setOnClickListener(this);
    }

    @Override
    public void onUnbind(PlayController util) {
        controller = null;
        root.setOnClickListener(null);
        // The player stays with the page it plays, not with this recycled view.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (root.getChildAt(i) instanceof PlayerConfig.PlayerView) {
                root.removeViewAt(i);
            }
        }
    }

    @Override
    public void onViewAttachedToWindow() {
    }

    @Override
    public void onViewDetachedFromWindow() {
    }

    @Override
    public void onClick(View v) {
        // Null after onUnbind, so a tap on an unbound view does nothing.
        if (controller != null) {
            controller.togglePlay();
        }
    }

    public void showLoading(boolean loading) {
        // The text is set on every call because showError writes into the same view.
        messageView.setText(R.string.status_video_loading);
        messageView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void showError() {
        messageView.setText(R.string.status_video_error);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setProgress(int position, int duration) {
        // The long product keeps large positions from overflowing int. For example, position 30000
        // of duration 120000 gives 30000*1000/120000 = 250, a quarter of the bar. A duration of
        // zero or less shows 0.
        progressBar.setProgress(duration > 0 ? (int) (position * 1000L / duration) : 0);
    }
}
