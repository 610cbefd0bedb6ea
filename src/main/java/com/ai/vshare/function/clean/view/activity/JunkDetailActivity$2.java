package com.ai.vshare.function.clean.view.activity;

import android.view.View;

import com.ai.vshare.dialog.OverlayTips;

final class JunkDetailActivity$2 implements OverlayTips.OverlayCallback {
    final JunkDetailActivity activity;

    JunkDetailActivity$2(final JunkDetailActivity outer) {
        super();
        activity = outer;
    }

    @Override
    public final void onViewReady(View overlay) {
    }

    @Override
    public final void onConfirm() {
        this.activity.handlePermissionConfirmed();
    }

    @Override
    public final boolean canDismiss() {
        this.activity.startClean();
        return true;
    }
}
