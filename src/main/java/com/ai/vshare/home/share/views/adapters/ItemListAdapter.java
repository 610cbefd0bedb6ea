package com.ai.vshare.home.share.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.util.ImageLoader;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.model.FileInfoBean;
import com.dorrorex.util.ViewHolder;

/**
 * Flat list of FileInfoBean rows.
 */
public final class ItemListAdapter extends FileAdapter<FileInfoBean> {
    public ItemListAdapter(Context context, ShareContract.ShareView selectListener) {
        super(context, selectListener);
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(final int index) {
        if (index >= this.items.size()) {
            return false;
        }
        return this.items.get(index);
    }

    @Override
    public final long getItemId(final int index) {
        return index;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        // The position is passed so the holder can set that row's margin. 16 is the margin value.
        final ViewHolder holder = ViewHolder.obtainWithMargin(position, 16, this.context, convertView, parent, R.layout.ae);
        final FileInfoBean item = this.items.get(position);
        holder.setText(R.id.hk, item.title);
        holder.setText(R.id.hl, item.subtitle);

        ImageView imageView = (ImageView) holder.findView(R.id.hj);
        // Loads on every bind. There is no tag check as in loadThumbnail.
        ImageLoader.load(this.context, item, imageView, null);

        SelectView selectView = (SelectView) holder.findView(R.id.hm);
        selectView.setSelectState(item.selected);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // The flag is toggled before notifying, so the listener receives the new state.
                item.selected = !item.selected;
                notifySelect((SelectView) holder.findView(R.id.hm),
                        (ImageView) holder.findView(R.id.hj), item.selected, item);
            }
        });
        return holder.itemView;
    }
}
