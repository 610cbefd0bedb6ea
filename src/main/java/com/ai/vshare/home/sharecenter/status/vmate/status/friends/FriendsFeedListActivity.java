/*
 * Screen that shows the friends status feed in a full-size frame container. onInit inflates the
 * layout, makes the close button finish the activity and styles it, then builds a StatusFeedView.
 * It binds that view to a FriendsFeedPresenter, which reaches the activity through
 * ActivityProviderImpl, starts the presenter and only then adds the view to the container.
 * Activity results go to the shared StatusResultDispatcher.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.sharecenter.local.BaseActivity;
import com.ai.vshare.home.sharecenter.status.vmate.status.main.feed.StatusFeedPresenter;
import com.ai.vshare.home.sharecenter.status.vmate.status.main.feed.StatusFeedView;
import com.ai.vshare.home.sharecenter.status.vmate.status.result.StatusResultDispatcher;
import com.ai.vshare.util.ShareUtils;
import com.dorrorex.util.CommonUtils;

public class FriendsFeedListActivity extends BaseActivity {
    private FrameLayout container;
    private TextView closeButton;
    StatusFeedView feedView;

    @Override
    protected final void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        setContentView(R.layout.status_feed_list);
        container = (FrameLayout) findViewById(R.id.lp);

        closeButton = (TextView) findViewById(R.id.ai);
        closeButton.setOnClickListener(new CloseListener(this));

        ShareUtils.applyBackStyle(closeButton);
        closeButton.setBackgroundDrawable(CommonUtils.createRippleDrawable());

        feedView = new StatusFeedView(this, 0);
        StatusFeedPresenter presenter = new FriendsFeedPresenter(new ActivityProviderImpl(this));
        // The presenter is attached to the view before start() runs, and the view joins the
        // container only after the presenter has started.
        feedView.setStatusFeedPresent(presenter);
        presenter.start();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(feedView, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Intent data is not passed on; the dispatcher receives only the request and result
        // codes.
        StatusResultDispatcher.getInstance().onActivityResult(requestCode, resultCode);
    }
}
