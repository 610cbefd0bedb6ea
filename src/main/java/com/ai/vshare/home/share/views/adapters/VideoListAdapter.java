/*
 * List adapter for video rows. Each row shows a name, a subtitle of duration and size, a thumbnail
 * from loadThumbnail and a select mark. A bean with a zero or negative fileSize gets an empty
 * subtitle and a different pair of text colours. Tapping the thumbnail opens the bean through the
 * share view, but only if the bean is enabled. getItem offsets positions by the list view's header
 * count, while getView indexes items directly.
 */
package com.ai.vshare.home.share.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.ViewHolder;

public final class VideoListAdapter extends FileAdapter<TransportFileBean> {
    private ListView listView;

    public VideoListAdapter(Context context, ShareContract.ShareView selectListener, ListView listView) {
        super(context, selectListener);
        this.listView = listView;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(final int index) {
        // With one header, position 1 maps to index 0, and the header position returns null.
        final int listIndex = index - this.listView.getHeaderViewsCount();
        if (listIndex >= 0 && listIndex < this.items.size()) {
            return this.items.get(listIndex);
        }
        return null;
    }

    @Override
    public final long getItemId(final int index) {
        return index;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final ViewHolder holder = ViewHolder.obtain(this.context, convertView, parent, R.layout.a1);
        final TransportFileBean item = this.items.get(position);
        holder.setText(R.id.c6, item.fileName);
        TextView detail = (TextView) holder.findView(R.id.c8);
        TextView title = (TextView) holder.findView(R.id.c6);

        // Both branches set both text colours, so a recycled row never keeps the colours of the
        // bean it showed before.
        if (item.fileSize > 0) {

            detail.setText(FileAdapter.formatSubtitle(item));

                detail.setTextColor(this.context.getResources().getColor(
                        R.color.at));
                title.setTextColor(this.context.getResources().getColor(
                        R.color.ao));

        } else {
            // The subtitle is blanked, not left as it was, so a recycled row doesn't show the
            // previous bean's duration and size.
            detail.setText("");
                detail.setTextColor(this.context.getResources().getColor(
                        R.color.ay));
                title.setTextColor(this.context.getResources().getColor(
                        R.color.at));

        }
        // loadThumbnail uses the view's path tag, so a row bound again to the same path keeps its
        // current image.
        this.loadThumbnail((ImageView) holder.findView(R.id.c4), item);
        ((SelectView) holder.findView(R.id.c3)).setSelectState(item.isSelected);
        holder.findView(R.id.c4).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // Taps on a disabled bean's thumbnail are ignored.
                if (item.isEnabled) {
                    VideoListAdapter.this.selectListener.showFileItem(item);
                }
            }
        });
        return holder.itemView;
    }
}
