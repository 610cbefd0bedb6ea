/*
 * Click handler for the toggle row of type-3 overlays. It flips the row's select view, swapping
 * its icon, and stores the result in the mobile_remind setting.
 */
package com.ai.vshare.dialog;

import android.app.Activity;
import android.view.View;

import com.ai.vshare.R;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.database.SettingsPrefs;

/**
 * Feature：OverlayTip
 */
final class RemindToggleListener implements View.OnClickListener {
    final Activity activity;

    RemindToggleListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        SelectView selectView = (SelectView) v.findViewById(R.id.h9);
        if (!selectView.isSelected()) {
            selectView.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.bb));
        } else {
            selectView.setImageDrawable(null);
        }
        selectView.setSelectState(!selectView.isSelected());
        // The value saved is the view's selection read after setSelectState.
        SettingsPrefs.putBoolean("mobile_remind", selectView.isSelected());
    }
}
