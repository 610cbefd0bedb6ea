package com.ai.vshare.function.clean.view.activity;

import com.ai.vshare.dialog.PermissionDialogs;

final class JunkDetailActivity$2 extends PermissionDialogs.PermissionCallback {
    final JunkDetailActivity activity;

    JunkDetailActivity$2(final JunkDetailActivity outer) {
        super();
        activity = outer;
    }

    @Override
    public final void onPositive() {
        super.onPositive();
        this.activity.handlePermissionConfirmed();
    }

    @Override
    public final boolean onNegative() {
        JunkDetailActivity.access$2500(this.activity);
        return super.onNegative();
    }
}
