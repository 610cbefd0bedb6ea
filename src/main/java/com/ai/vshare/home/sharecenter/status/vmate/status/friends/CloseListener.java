/*
 * Click listener that finishes its owning FriendsFeedListActivity; that activity attaches it to
 * its close button.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.friends;

import android.view.View;

final class CloseListener implements View.OnClickListener {
    final FriendsFeedListActivity owner;

    CloseListener(FriendsFeedListActivity activity) {
        owner = activity;
    }

    @Override
    public final void onClick(View v) {
        owner.finish();
    }
}
