/*
 * Lists photo folders as FileGroup rows showing the name, the file count and a thumbnail of the
 * first file. Tapping a row records it as the opened folder and loads its files into the
 * ThumbnailGridAdapter. It also asks the PhotoFragment to switch to tab 1 with a title made of a
 * string plus the folder path. When the folder list is replaced, setItems finds the opened folder
 * again by name so the grid shows its current files.
 */
package com.ai.vshare.home.share.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.home.share.views.PhotoFragment;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.image.ThumbnailLoadTask;
import com.dorrorex.model.FileGroup;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.ViewHolder;

import java.util.List;

public final class FolderListAdapter extends FileAdapter<FileGroup> {
    private ThumbnailGridAdapter contentAdapter;
    private PhotoFragment navigator;
    /**
     * The last folder tapped. It is null until a row is clicked, and setItems keeps it pointing at
     * the matching folder in the new list.
     */
    private FileGroup openedFolder;

    public FolderListAdapter(Context context, ShareContract.ShareView selectListener,
            ThumbnailGridAdapter adapter, PhotoFragment navigator) {
        super(context, selectListener);
        this.navigator = navigator;
        this.contentAdapter = adapter;
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final Object getItem(final int offset) {
        return this.items.get(offset);
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final View getView(int position, View containerView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.obtain(this.context, containerView, parent, R.layout.aq);
        final FileGroup group = items.get(position);
        holder.setText(R.id.i1, group.fileName);
        holder.setText(R.id.hw, String.valueOf(group.files.size()));
        ImageView thumbnail = (ImageView) holder.findView(R.id.hy);
        // The group's first file supplies the thumbnail, so every group must hold at least one
        // file.
        final TransportFileBean file = group.files.get(0);
        // The tag records which path this thumbnail view should show when the background
        // ThumbnailLoadTask runs.
        thumbnail.setTag(R.id.cx, file.filePath);
        ThreadUtils.runInBackground(new ThumbnailLoadTask(thumbnail, file.filePath, file.id));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openedFolder = group;
                contentAdapter.setItems(group.files);
                navigator.switchTab(1, view.getContext().getResources().getString(R.string.cv) + group.filePath);
            }
        });
        return holder.itemView;
    }

    @Override
    public final void setItems(List<FileGroup> items) {
        // The base setItems first syncs the new groups' selection flags.
        super.setItems(items);
        if (openedFolder != null) {
            // find matched folder in case of changes of list
            FileGroup selected = null;
            String name = openedFolder.fileName;
            // Folders are matched by fileName, so with two folders of the same name the first one
            // in the list wins.
            for (FileGroup f: this.items) {
                if (f.fileName.equals(name)) {
                    selected = f;
                    break;
                }
            }
            if (selected == null) {
                // If the folder is gone, the old group stays opened but its file list is emptied,
                // so the grid shows nothing.
                openedFolder.files.clear();
            } else {
                openedFolder = selected;
            }
            contentAdapter.setItems(openedFolder.files);
        }
    }
}
