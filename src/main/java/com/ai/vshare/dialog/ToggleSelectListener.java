/*
 * Click handler for the toggle row of type-8 overlays. It flips the row's select view and icon and
 * records the new state in OverlayTips.checked, which onConfirm can read through isChecked.
 * Nothing is persisted.
 */
package com.ai.vshare.dialog;

import android.app.Activity;
import android.view.View;

import com.ai.vshare.R;
import com.ai.vshare.widget.SelectView;

/**
 * Feature：OverlayTip
 */
final class ToggleSelectListener implements View.OnClickListener {
    final Activity activity;

    ToggleSelectListener(Activity activity) {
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
        // Taken from the selection before setSelectState, so it is the negation of the old state.
        OverlayTips.checked = !selectView.isSelected();
        selectView.setSelectState(OverlayTips.checked);
    }
}
