package com.ai.vshare.function.clean.view.activity;

import android.view.View;

import com.ai.vshare.widget.SelectView;
import com.dorrorex.junkclean.manager.JunkDataManager;
import com.dorrorex.model.TransportFileBean;

final class JunkDetailActivity$JunkListAdapter$1 implements View.OnClickListener {
    final /* synthetic */ JunkDetailActivity.JunkListAdapter adapter;
    final /* synthetic */ TransportFileBean entry;
    final /* synthetic */ SelectView selectView;

    JunkDetailActivity$JunkListAdapter$1(final JunkDetailActivity.JunkListAdapter adapter, final TransportFileBean entry, final SelectView selectView) {
        this.adapter = adapter;
        this.entry = entry;
        this.selectView = selectView;
    }

    @Override
    public final void onClick(final View v) {
        this.entry.isSelected = !this.entry.isSelected;
        this.selectView.setSelectState(this.entry.isSelected);
        JunkDataManager.setSelected(entry, this.entry.isSelected);
        // Only a newly selected entry is reported with "1"; deselecting reports nothing.
        if (this.entry.isSelected) {
            this.adapter.activity.statItemSelect(this.entry, "1");
        }
        // Refreshed after the store is updated so the screen-wide selection state reads the new
        // value.
        this.adapter.activity.refreshSelectState();
    }
}
