/*
 * List adapter for FileInfoBean rows. Each row shows a name, a size, an image loaded through
 * ImageLoader and a select mark. Tapping anywhere on the row flips the bean's isSelected flag and
 * reports the new state through notifySelect. Rows come from ViewHolder.obtainWithMargin with the
 * position and 16.
 */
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
        // Only the upper bound is checked: an index equal to or past the size returns null.
        if (index >= this.items.size()) {
            return null;
        }
        return this.items.get(index);
    }

    @Override
    public final long getItemId(final int index) {
        return index;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final ViewHolder holder = ViewHolder.obtainWithMargin(position, 16, this.context, convertView, parent, R.layout.ae);
        final FileInfoBean item = this.items.get(position);
        holder.setText(R.id.hk, item.fileName);
        holder.setText(R.id.hl, item.sizeText);

        ImageView imageView = (ImageView) holder.findView(R.id.hj);
        ImageLoader.loadImage(this.context, item, imageView, null);

        SelectView selectView = (SelectView) holder.findView(R.id.hm);
        selectView.setSelectState(item.isSelected);

        // The listener is set again on each bind, so a recycled row toggles the bean it currently
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // The flag is flipped on the bean before notifying, so the share view gets the new
                // state along with this row's select and image views.
                item.isSelected = !item.isSelected;
                notifySelect((SelectView) holder.findView(R.id.hm),
                        (ImageView) holder.findView(R.id.hj), item.isSelected, item);
            }
        });
        return holder.itemView;
    }
}
