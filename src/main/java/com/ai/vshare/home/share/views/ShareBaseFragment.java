/*
 * Base fragment for the share panel. It wires a link button that opens ShareActivity and logs the
 * click, and it removes itself when a touch is released above dismissY. Subclasses supply the two
 * stat strings used in the dismiss log. shareUrl and dismissY start empty and zero, so while
 * dismissY stays 0 a release at a non-negative raw Y never dismisses.
 */
package com.ai.vshare.home.share.views;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseFragment;
import com.ai.vshare.home.ShareActivity;
import com.dorrorex.SwofManager;
import com.dorrorex.listener.DebouncedClickListener;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;

public abstract class ShareBaseFragment extends BaseFragment implements View.OnTouchListener {
    public static boolean isDismissed = false;
    //------------------- linkShareButton --------------------
    protected String shareUrl = "";
    protected int dismissY = 0;   //如果点击点的Y小于dimissY说明应该dismiss当前的fragment

    protected final void initLinkButton(View view) {
        RelativeLayout linkLyt = (RelativeLayout) view.findViewById(R.id.h8);
        ((TextView) linkLyt.findViewById(R.id.h5)).setText(String.format(AppContextHolder.context.getResources().getString(R.string.g_), CommonUtils.getAppName(view.getContext())));
        TextView clickLayer = (TextView) linkLyt.findViewById(R.id.h4);
        // Pressed-state selector built from a dimension and the configured theme color.
        clickLayer.setBackgroundDrawable(CommonUtils.createPressedSelector((int) AppContextHolder.context.getResources().getDimension(R.dimen.aq), SwofManager.getInstance().getConfig().themeColor));
        clickLayer.setOnClickListener(new DebouncedClickListener() {
            @Override
            public final void onDebouncedClick() {
                ShareBaseFragment fragment = ShareBaseFragment.this;
                Intent intent = new Intent(ShareBaseFragment.this.getActivity(), ShareActivity.class);
                // start ShareActivity through the fragment's host
                if (fragment.getHost() == null) {
                    throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
                }
                // Request code -1 is negative, so Android returns no result for this launch.
                fragment.startActivityForResult(intent, -1);
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "link";
                // The click stat records the current shareUrl as its action.
                builder.action = shareUrl;
                builder.page = "share";
                builder.ckUrl = "method";
                builder.send();
            }
        });
    }

    public final String getShareUrl() {
        return shareUrl;
    }

    //点击空白区域的dismiss----------------
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only the finger-up event counts, compared in raw screen coordinates.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP && motionEvent.getRawY() < dismissY) {
            // The state-loss commit lets the removal go through even after the host has saved its
            // state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();

            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "ck";
            builder.module = "link";
            // page gets getStatAction and the extra k_e gets getStatPage.
            builder.page = ShareBaseFragment.this.getStatAction();
            WaLog.Builder builder1 = builder.putExtra("k_e", ShareBaseFragment.this.getStatPage());
            builder1.action = shareUrl;
            builder1.ckUrl = "back";
            builder1.send();
        }
        // Returns true for every event, so the touched view consumes all touches whether or not it
        // dismisses.
        return true;
    }

    @Override
    public final String getPageName() {
        return null;
    }

    public abstract String getStatAction();

    public abstract String getStatPage();
}
