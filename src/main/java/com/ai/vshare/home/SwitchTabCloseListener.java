/*
 * Click handler set on the title in switch-tab mode. It leaves that mode through
 * HomeActivity.closeSwitchTab, which opens the session screen without a file count, and then
 * clears the selection.
 */
package com.ai.vshare.home;

import android.view.View;

final class SwitchTabCloseListener
    implements View.OnClickListener
{
    final HomeActivity activity;
    final String action;

    SwitchTabCloseListener(HomeActivity activity, String action)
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
