/*
 * Extends the base junk card to show a row of up to five rounded thumbnails for the card's junk
 * items, the fifth one dimmed and labelled with how many items remain. A click normally reports a
 * stat and starts the junk clean. Type-6 cards also need usage access first: without it, a tip
 * overlay sends the user to the system usage-access settings. When the window regains focus, the
 * card checks whether access was granted and reports that. Type-6 cards in state 1 hide their
 * action area and stop responding to clicks.
 */
package com.ai.vshare.function.clean.view.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseStatActivity;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.function.clean.model.JunkCardModel;
import com.ai.vshare.util.ImageLoader;
import com.makeramen.roundedimageview.RoundedImageView;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.junkclean.JunkCleanContext;
import com.dorrorex.junkclean.stats.JunkCleanStats;
import com.dorrorex.junkclean.usage.UsageAccessChecker;
import com.dorrorex.util.CommonUtils;

import java.util.ArrayList;

public class IconJunkCardView extends JunkCardView implements View.OnClickListener {
    /**
     * Row that holds the thumbnails, looked up once the layout is inflated, so binding before
     * inflation would hit a null field.
     */
    private LinearLayout iconContainer;

    public IconJunkCardView(Context context) {
        super(context);
    }

    public IconJunkCardView(Context context, AttributeSet t) {
        super(context, t);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.iconContainer = (LinearLayout) findViewById(R.id.fs);
    }

    @Override
    public final void bindData(JunkCardModel model) {
        // The base class binds the shared fields before the thumbnails are rebuilt here.
        super.bindData(model);
        if (model.junkData != null) {
            ArrayList<TransportFileBean> entries = (ArrayList) model.junkData.items;
            // Cards can be bound again, so old thumbnails are cleared before new ones are added.
            this.iconContainer.removeAllViews();
            int i;
            int i2;
            for (i = 0; i < entries.size(); i++) {
                TransportFileBean iconWrapper = entries.get(i);
                // Items with a negative order get no thumbnail, but they still count in
                // entries.size() for the overflow check and label below.
                if (iconWrapper.order >= 0) {
                    i2 = this.iconContainer.getChildCount();
                    // Five thumbnails at most; once the row is full the rest of the list is
                    // ignored.
                    if (i2 >= 5) {
                        return;
                    }
                    // Plain thumbnails fill slots one to four, and also slot five when the list
                    // has five or fewer items. For example, with 8 items the fifth slot becomes
                    // the overlay and shows "+3" (8 - 5).
                    if (i2 < 4 || entries.size() <= 5) {
                        LinearLayout.LayoutParams lp = getIconItemParams();
                        ImageView iconView = getIconImageView();
                        this.iconContainer.addView(iconView, lp);
                        ImageLoader.loadImage(getContext(), iconWrapper, iconView, null);
                    } else {
                        // Last slot: dimmed icon overlaid with the number of remaining items
                        i2 = entries.size() - 5;
                        FrameLayout layout = new FrameLayout(getContext());
                        this.iconContainer.addView(layout, getIconItemParams());
                        ImageView cover = getIconImageView();
                        cover.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.v), PorterDuff.Mode.SRC_ATOP));
                        TextView hint = new TextView(getContext());
                        hint.setGravity(Gravity.CENTER);
                        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
                        hint.setTextColor(Color.WHITE);
                        hint.setTypeface(Typeface.DEFAULT_BOLD);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        layout.addView(cover, lp);
                        layout.addView(hint, lp);
                        ImageLoader.loadImage(getContext(), iconWrapper, cover, null);
                        // The label is capped so it stays short: 200 items gives "+99", not
                        // "+195".
                        hint.setText("+" + Math.min(99, i2));
                    }
                }
            }
        }
    }

    /**
     * Builds one thumbnail view with 5dp rounded corners, cropped to fill its bounds.
     */
    private ImageView getIconImageView() {
        RoundedImageView iconView = new RoundedImageView(getContext());
        iconView.setCornerRadius((float) CommonUtils.dpToPx(5.0f));
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return iconView;
    }

    /**
     * Each thumbnail is 52dp square, vertically centred, with a 9dp gap on its left.
     */
    private LinearLayout.LayoutParams getIconItemParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(CommonUtils.dpToPx(52.0f), CommonUtils.dpToPx(52.0f));
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = CommonUtils.dpToPx(9.0f);
        return lp;
    }

    @Override
    protected final void onCardClick() {
        // Only type-6 cards need usage access, so any other type, or type 6 once access is
        // granted, goes straight to the clean.
        if (this.model.type != 6 || UsageAccessChecker.isGranted(getContext())) {
            JunkCleanStats.report(statKey(this.model.type));
            launchJunkClean(this.model);
            return;
        }
        // Without access, the click shows tip overlay 19 over the current top activity instead of
        // starting the clean.
        OverlayTips.showByType(19, BaseStatActivity.getTopActivity(), new OverlayTips.OverlayCallback() {
            @Override
            public final void onViewReady(View overlay) {
                // Stat code 0 marks the overlay being shown. Code 1 marks the user moving on to
                // settings, and code 2 marks access found granted afterwards.
                JunkCleanStats.report("app", 0);
            }

            @Override
            public final void onConfirm() {
            }

            @Override
            public final boolean canDismiss() {
                JunkCleanStats.report("app", 1);
                // Set before leaving for settings so the next window-focus gain checks whether
                // access was granted.
                awaitingUsageAccess = true;
                // The usage-access settings screen action exists from API 21 on, so older devices
                // skip the launch.
                if (Build.VERSION.SDK_INT >= 21) {
                    Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                    // A new task is required because the start goes through a context that is not
                    // this card's activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Any failure to open settings, such as no activity handling the action, is
                    // ignored and the overlay still closes.
                    try {
                        JunkCleanContext.get().startActivity(intent);
                    } catch (Exception e) {
                    }
                }
                return true;
            }
        });
    }

    boolean awaitingUsageAccess = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag is cleared on the first focus gain, so the grant check runs once per trip to
        // settings.
        if (this.awaitingUsageAccess && hasFocus) {
            this.awaitingUsageAccess = false;
            if (UsageAccessChecker.isGranted(getContext())) {
                JunkCleanStats.report("app", 2);
            }
        }
    }

    @Override
    public void setActionText(JunkCardModel model) {
        // Any card other than type 6 in state 1 keeps the base action text and click behaviour.
        if (model.type != 6 || model.state != 1) {
            super.setActionText(model);
            return;
        }
        // Removing the listener makes this card ignore clicks while its action area is hidden.
        setOnClickListener(null);
        if (this.actionTextView != null) {
            this.actionTextView.setText(getResources().getString(R.string.ht));
        }
        if (this.actionContainer != null) {
            this.actionContainer.setVisibility(View.GONE);
        }
    }
}
