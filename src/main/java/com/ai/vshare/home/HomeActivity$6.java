package com.ai.vshare.home;

import android.view.View;

final class HomeActivity$6
    implements View.OnClickListener
{
    final HomeActivity activity;
    final String action;

    HomeActivity$6(HomeActivity activity, String action)
    {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View view)
    {
        HomeActivity.closeSwitchTab(this.activity, this.action);
        this.activity.resetSelection();
    }
}
