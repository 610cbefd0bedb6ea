/*
 * Wraps a FriendsFeedListActivity so that getActivity returns it. FriendsFeedListActivity can then
 * give the feed presenter an ActivityProvider instead of the activity itself.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.friends;

import android.app.Activity;

import com.ai.vshare.home.sharecenter.status.vmate.status.main.ActivityProvider;

final class ActivityProviderImpl implements ActivityProvider {
    final FriendsFeedListActivity owner;

    ActivityProviderImpl(FriendsFeedListActivity activity) {
        owner = activity;
    }

    @Override
    public final Activity getActivity() {
        return owner;
    }
}
