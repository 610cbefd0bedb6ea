/*
 * Lists search hits and keeps each row's check box in step with LinkedTaskManager's pending files.
 * setData replaces the rows and the keyword together. At each bind, getView re-reads the pending
 * state and colours the first case-insensitive keyword match in the name. A row tap adds or
 * removes the file, then reads the state back.
 */
package com.ai.vshare.home.search;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.data.model.FileEntry;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search results: icon by category, name with the keyword coloured, size and a select box. A tap
 * adds the file to the pending files to send, or takes it out again.
 */
public final class SearchAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Category whose icon stands for entries of unknown category.
     */
    private final int type;
    /**
     * setData copies the given entries into this list, so the caller's list can change afterwards
     * without touching the rows.
     */
    private final List<FileEntry> items = new ArrayList<>();
    private String keyword = "";

    public SearchAdapter(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    public final void setData(List<FileEntry> list, String keyword) {
        items.clear();
        items.addAll(list);
        this.keyword = keyword;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        // A position out of range gives null instead of an exception.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.obtain(context, convertView, parent, R.layout.search_item);
        final FileEntry entry = items.get(position);
        final TransportFileBean bean = new TransportFileBean();
        bean.filePath = entry.path;
        // Recomputed at every bind, so a file queued or removed elsewhere shows its current state.
        // The bean carries only the path, and the tap below reuses it.
        entry.checked = LinkedTaskManager.getInstance().containsFile(bean);

        SpannableString name = new SpannableString(entry.name);
        // Both sides are lowercased with a fixed locale. For example, the name "Photo.JPG" with
        // the keyword "jpg" gives start 6 and a span over 6..9. Only the first match is coloured.
        int start = entry.name.toLowerCase(Locale.ENGLISH).indexOf(keyword.toLowerCase(Locale.ENGLISH));
        // indexOf of an empty keyword is 0, so the length test keeps an empty keyword from adding
        // a zero-length span.
        if (start >= 0 && keyword.length() > 0) {
            name.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.submit_enabled_color)),
                    start, start + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView) holder.findView(R.id.search_item_name)).setText(name);
        // The size is read from disk at each bind, and File.length gives 0 for a missing file. The
        // icon set below uses the entry's own type, or the adapter's type when that is 0.
        holder.setText(R.id.search_item_size, FileUtils.formatSize(new File(entry.path).length()));
        ((ImageView) holder.findView(R.id.search_item_icon)).setImageResource(iconOf(entry.type != 0 ? entry.type : type));
        final SelectView selectView = (SelectView) holder.findView(R.id.search_item_check);
        selectView.setSelectState(entry.checked);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (entry.checked) {
                    LinkedTaskManager.getInstance().removeFile(bean);
                } else {
                    LinkedTaskManager.getInstance().addFileByPath(entry.path);
                }
                // The state is read back instead of flipped, so the box matches the queue even if
                // the add did not take.
                entry.checked = LinkedTaskManager.getInstance().containsFile(bean);
                selectView.setSelectState(entry.checked);
            }
        });
        return holder.itemView;
    }

    /**
     * Categories 1, 2, 3, 5 and 6 have their own icons; 4, 0 and any other value get the default
     * one.
     */
    private static int iconOf(int category) {
        switch (category) {
            case 1:
                return R.drawable.bi;
            case 2:
                return R.drawable.cj;
            case 3:
                return R.drawable.bc;
            case 5:
                return R.drawable.ba;
            case 6:
                return R.drawable.b_;
            default:
                return R.drawable.bd;
        }
    }
}
