/*
 * Turns a list row tap into a selection toggle. It looks the item up in the fragment's adapter by
 * position, flips the bean's isSelected flag, finds the row's select view and thumbnail by id, and
 * passes them with the new state to onItemSelected.
 */
package com.ai.vshare.home.share.views;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ai.vshare.R;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.model.TransportFileBean;

final class ItemClickListener implements AdapterView.OnItemClickListener {
    final int selectViewId = R.id.c3;
    final int thumbnailId = R.id.c4;
    final BaseShareFragment fragment;

    ItemClickListener(BaseShareFragment baseShareFragment) {
        fragment = baseShareFragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final TransportFileBean data = (TransportFileBean) fragment.adapter.getItem(i);
        // A row without a bean, or a tap with no row view, is ignored and changes nothing.
        if (null == data || null == view) {
            return;
        }
        data.isSelected = !data.isSelected;
        final SelectView selectView = view.findViewById(selectViewId);
        fragment.onItemSelected(selectView, (ImageView) view.findViewById(thumbnailId), data.isSelected, data);
    }
}
