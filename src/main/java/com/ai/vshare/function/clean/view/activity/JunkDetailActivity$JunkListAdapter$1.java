package com.ai.vshare.function.clean.view.activity;

import android.view.View;

import com.ai.vshare.widget.SelectView;
import com.dorrorex.bean.FileEntry;
import com.dorrorex.junkclean.manager.JunkDataManager;

final class JunkDetailActivity$JunkListAdapter$1 implements View.OnClickListener {
    final /* synthetic */ JunkDetailActivity.JunkListAdapter adapter;
    final /* synthetic */ FileEntry entry;
    final /* synthetic */ SelectView selectView;

    JunkDetailActivity$JunkListAdapter$1(final JunkDetailActivity.JunkListAdapter adapter, final FileEntry entry, final SelectView selectView) {
        this.adapter = adapter;
        this.entry = entry;
        this.selectView = selectView;
    }

    @Override
    public final void onClick(final View v) {
        this.entry.selected = !this.entry.selected;
        this.selectView.setSelectState(this.entry.selected);
        JunkDataManager.setSelected(entry, this.entry.selected);
        // Only a newly selected entry is reported with "1"; deselecting reports nothing.
        if (this.entry.selected) {
            JunkDetailActivity.access$2100(this.adapter.this$0, this.entry, "1");
        }
        // Refreshed after the store is updated so the screen-wide selection state reads the new
        // value.
        this.adapter.this$0.refreshSelectState();
    }
}
