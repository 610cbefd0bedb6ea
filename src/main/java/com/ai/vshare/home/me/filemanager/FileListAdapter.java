/*
 * Backs a file list whose rows' checked state mirrors the FileManager selection. setFiles replaces
 * the rows and copies each row's selected flag from FileManager before redrawing. How a row reacts
 * depends on the host fragment's edit mode. In edit mode a tap toggles the row in both the bean
 * and FileManager. Otherwise taps and long presses go to the host, and a long press also passes
 * the last touch x position for placing the menu.
 */
package com.ai.vshare.home.me.filemanager;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.views.adapters.FileAdapter;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.ViewHolder;

import java.util.List;

/**
 * 目前所有文件都适用的文件列表adapter
 * */
public final class FileListAdapter extends FileAdapter<TransportFileBean> {
    protected Context context2;
    /**
     * Supplies the list type, the edit-mode state and the click and menu handlers.
     */
    FileManagerFragment host;

    public FileListAdapter(Context context, FileManagerFragment host) {
        super(context, null);
        context2 = context;
        this.host = host;
    }

    public final void setFiles(List<TransportFileBean> files) {
        items.clear();
        items.addAll(files);
        refreshSelection();
        notifyDataSetChanged();
    }

    /**
     * FileManager's selection is the source of truth; the bean flags are overwritten from it, so
     * call this before redrawing after the selection changes elsewhere.
     */
    public final void refreshSelection() {
        for (TransportFileBean item : items) {
            item.isSelected = FileManager.getInstance().isSelected(item);
        }
    }

    @Override
    public final int getCount() { return items.size(); }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) { return position; }

    /**
     * Shared by all rows: it holds the x of the latest touch on any row, which the long-press menu
     * reads.
     */
    float lastTouchX;
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int layoutId = R.layout.a1;
        Context itemContext = context2;
        // Types 3 and 5 use the c2 row layout; every other type uses a1.
        switch (host.type) {
            case 3:
            case 5:
                layoutId = R.layout.c2;
                break;
            default:
                break;
        }
        ViewHolder holder = ViewHolder.obtain(itemContext, convertView, parent, layoutId);
        final TransportFileBean file = items.get(position);
        loadThumbnail((ImageView)holder.findView(R.id.c4), file);
        holder.setText(R.id.c6, file.fileName);
        holder.setText(R.id.c8, formatSubtitle(file));
        final SelectView checkBox = (SelectView) holder.findView(R.id.c3);
        checkBox.setSelectState(file.isSelected);
        checkBox.setVisibility(host.isEditMode() ? View.VISIBLE : View.GONE);
        final View itemView = holder.itemView;

        if (host.isEditMode()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The bean flag and FileManager are changed together, so a later
                    // refreshSelection reproduces the same state.
                    file.isSelected = !file.isSelected;
                    if (file.isSelected) {
                        FileManager.getInstance().addSelected(file);
                    } else {
                        FileManager.getInstance().removeSelected(file);
                    }
                    checkBox.setSelectState(file.isSelected);
                }
            });
            // Clears a long-press handler the row view may still carry from non-edit mode.
            itemView.setOnLongClickListener(null);
        } else {
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the event unconsumed, so the click and long-click
                    // listeners still fire.
                    lastTouchX = event.getX();
                    return false;
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    host.onFileClicked(file, FileListAdapter.this);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    boolean result = false;
                    if (file != null) {
                        host.showItemMenu(context2, FileListAdapter.this, file, itemView, lastTouchX);
                        result = true;
                    }
                    return result;
                }
            });
        }
        return holder.itemView;
    }
}
