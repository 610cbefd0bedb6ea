/*
 * Grid adapter that shows one thumbnail cell per bean with a select mark. Tapping the mark's frame
 * flips the bean's isSelected flag and reports the new state through notifySelect. Thumbnails load
 * in the background through ThumbnailLoadTask, and the image view's tag holds the path it shows.
 * FolderListAdapter fills this adapter with an opened folder's files.
 */
package com.ai.vshare.home.share.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.image.ThumbnailLoadTask;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.ViewHolder;

public final class ThumbnailGridAdapter extends FileAdapter<TransportFileBean> {

    public ThumbnailGridAdapter(Context context, ShareContract.ShareView selectListener) {
        super(context, selectListener);
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(final int index) {
        // Any index out of range, including a negative one, returns null and does not throw.
        if (index >= 0 && index < this.items.size()) {
            return this.items.get(index);
        }
        return null;
    }

    @Override
    public final long getItemId(final int index) {
        return index;
    }

    @Override
    public final View getView(final int position, final View containerView, final ViewGroup parent) {
        // Cells are built with a margin argument of 0, where ItemListAdapter passes 16.
        final ViewHolder holder = ViewHolder.obtainWithMargin(position, 0, this.context, containerView, parent, R.layout.by);
        final TransportFileBean item = this.items.get(position);
        final ImageView imageView = (ImageView) holder.findView(R.id.hp);
        // The reload is skipped when the tag already holds this path. item.filePath must be non-null.
        if (!item.filePath.equals(imageView.getTag(R.id.cx))) {
            imageView.setTag(R.id.cx, item.filePath);
            ThreadUtils.runInBackground(new ThumbnailLoadTask(imageView, item.filePath, item.id));
        }
        // select display
        final SelectView selectView = (SelectView) holder.findView(R.id.hn);
        selectView.setSelectState(item.isSelected);

        // select click event
        FrameLayout layout = (FrameLayout) holder.findView(R.id.ho);
        // The listener is set again on every bind, so a recycled cell toggles the bean it now
        // shows.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // The flag is stored on the bean, so the new state is still there when the cell is
                // bound again after scrolling.
                item.isSelected = !item.isSelected;
                notifySelect(selectView, imageView, item.isSelected, item);
            }
        });
        return holder.itemView;
    }
}
