/*
 * Shows a browsable file list. Each row has a thumbnail, a name, a size and a select mark. For
 * isDirectory beans the size and select mark are hidden and a navigation view is shown instead.
 * Tapping the thumbnail sends the path of a fileType 4 bean to the OnPathClickListener; any other
 * bean goes to the share view's showFileItem. getItem offsets positions by the list view's header
 * count.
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

public final class FileListAdapter extends FileAdapter<TransportFileBean> {
    private ListView listView;
    private OnPathClickListener pathListener;

    public FileListAdapter(Context context, OnPathClickListener pathLister,
            ShareContract.ShareView selectListener, ListView listView) {
        super(context, selectListener);
        this.listView = listView;
        this.pathListener = pathLister;
    }

    @Override
    public final int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public final Object getItem(final int index) {
        if (this.items == null) {
            return null;
        }
        // Converts a ListView position, which counts headers, into an items index. For example,
        // with one header, position 3 gives index 2, and the header position 0 gives -1 and
        // returns null.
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
        final ViewHolder holder = ViewHolder.obtain(this.context, convertView, parent, R.layout.a4);
        // Here the position indexes items directly, without the header offset used in getItem.
        final TransportFileBean item = this.items.get(position);

        this.loadThumbnail((ImageView) holder.findView(R.id.hg), item);

        TextView textView = (TextView) holder.findView(R.id.hf);
        textView.setVisibility(item.isDirectory ? View.GONE : View.VISIBLE);
        textView.setText(item.sizeText);
        holder.setText(R.id.he, item.fileName);

        SelectView selectView = (SelectView) holder.findView(R.id.hd);
        selectView.setSelectState(item.isSelected);
        selectView.setVisibility(item.isDirectory ? View.GONE : View.VISIBLE);

        View toDirectory = holder.findView(R.id.hc);
        toDirectory.setVisibility(item.isDirectory ? View.VISIBLE : View.GONE);
        // The listener is set again on every bind, so a recycled row acts on the bean it now shows
        // and not on an earlier one.
        holder.findView(R.id.hg).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (item.fileType == 4) {
                    pathListener.onPathSelected(item.filePath);
                } else {
                    FileListAdapter.this.selectListener.showFileItem(item);
                }
            }
        });
        return holder.itemView;
    }

    /**
     * Called with the path of a tapped entry whose fileType is 4.
     */
    public interface OnPathClickListener {
        void onPathSelected(String path);
    }
}
