/*
 * Shows media in a sectioned grid. regroup splits the flat item list, where fileType 7 beans are
 * section headers, into rows. Each row is either a single header or up to columnCount media beans.
 * getView uses a header layout or a cell-row layout, reusing cells in a horizontal container by
 * index and hiding unused ones. A tap on a cell's select frame toggles that bean through
 * notifySelect. A tap on the cell opens it through the owner, or removes it if its file no longer
 * exists. Every change to items must be followed by regroup before notifyDataSetChanged, because
 * getCount and getItem read only groups.
 */
package com.ai.vshare.home.share.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.home.share.views.BaseShareFragment;
import com.ai.vshare.home.share.views.PhotoFragment;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.image.ThumbnailLoadTask;
import com.dorrorex.model.MediaFileBean;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public final class SectionGridAdapter extends FileAdapter<MediaFileBean> {
    /**
     * Each inner list is one displayed row: either a single header bean or one to columnCount
     * media beans.
     */
    private List<List<MediaFileBean>> groups;
    private int columnCount;
    BaseShareFragment owner;

    public SectionGridAdapter(Context context, ShareContract.ShareView selectListener, BaseShareFragment owner) {
        super(context, selectListener);
        this.groups = new ArrayList<>();
        this.columnCount = 2;
        this.owner = owner;
    }

    @Override
    public final int getViewTypeCount() {
        // Header rows are type 0 and media rows are type 1, so a recycled view of one kind is
        // never handed to the other.
        return 2;
    }

    @Override
    public final void removeItem(TransportFileBean item) {
        // groups is built from items, so a removal must regroup or the grid would still show the
        // removed bean.
        items.remove(item);
        regroup();
        notifyDataSetChanged();
    }

    @Override
    public final void setItems(List<MediaFileBean> items) {
        // Same flag sync as the base setItems, with regroup added before the redraw.
        this.items.clear();
        for (TransportFileBean f : items) {
            f.isSelected = LinkedTaskManager.getInstance().containsFile(f);
        }
        this.items.addAll(items);
        regroup();
        notifyDataSetChanged();
    }

    /**
     * Example with columnCount 2 and items [H1, a, b, c, H2, d]. H1 adds [H1] and an empty row. a
     * and b fill that row. c finds the column count at 2, so it starts [c] with column set to 1.
     * H2 adds [H2] and a new empty row, and d fills it. The result is [[H1],[a,b],[c],[H2],[d]].
     */
    private void regroup() {
        groups.clear();
        int column = 0;
        List<MediaFileBean> currentList;
        for (MediaFileBean bean: items) {
            if (isSectionHeader(bean)) {
                // A header with no media after it is dropped together with its empty row. So [H1,
                // H2, a] becomes [[H2],[a]].
                removeEmptyGroup();
                currentList = new ArrayList<>();
                currentList.add(bean);
                groups.add(currentList);
                // An empty row is opened right after the header so the next media bean has a list
                // to join.
                currentList = new ArrayList<>();
                groups.add(currentList);
                column = 0;
            } else if (column < columnCount) {
                groups.get(groups.size() - 1).add(bean);
                column++;
            } else {
                currentList = new ArrayList<>();
                currentList.add(bean);
                groups.add(currentList);
                // The new row already holds one bean, so the column count restarts at 1, not 0.
                column = 1;
            }
        }
        // Drops a trailing header that got no media.
        removeEmptyGroup();
    }

    private void removeEmptyGroup() {
        // Removes the empty last row and the header row before it. Only the row opened after a
        // header can be empty, because every other row is created with a bean in it.
        if (groups.size() >= 2 && groups.get(groups.size() - 1).size() == 0) {
            groups.remove(groups.size() - 1);
            groups.remove(groups.size() - 1);
        }
    }

    @Override
    public final int getItemViewType(final int position) {
        if (this.isHeaderPosition(position)) {
            return 0;
        }
        return 1;
    }

    @Override
    public final int getCount() {
        return groups.size();
    }

    @Override
    public final Object getItem(final int index) {
        return this.groups.get(index);
    }

    @Override
    public final long getItemId(final int index) {
        return index;
    }

    @Override
    public final View getView(final int position, final View containerView, final ViewGroup parent) {
        final List<MediaFileBean> itemList = this.groups.get(position);
        if (this.isHeaderPosition(position)) {
            final ViewHolder holder = ViewHolder.obtain(this.context, containerView, parent, R.layout.b8);
            ((TextView) holder.findView(R.id.i2)).setText(itemList.get(0).thumbnail);
            return holder.itemView;
        } else {
            final ViewHolder holder = ViewHolder.obtain(this.context, containerView, parent, R.layout.b9);
            final LinearLayout itemContainer = (LinearLayout) holder.findView(R.id.i6);
            for (int j = 0; j < itemList.size(); ++j) {
                final MediaFileBean item = itemList.get(j);
                // Cells already in the container are reused by index. getChildAt returns null past
                // the last child, which makes ViewHolder.obtain supply a new cell.
                View child = itemContainer.getChildAt(j);
                int iWidth = -2, iHeight = -2;
                ViewHolder childHolder = ViewHolder.obtain(this.context, child, itemContainer, R.layout.by);
                final ImageView imageView = (ImageView) childHolder.findView(R.id.hp);
                final SelectView selectView = (SelectView) childHolder.findView(R.id.hn); // select display
                final FrameLayout layout = (FrameLayout) childHolder.findView(R.id.ho);   // select click event
                // A cell whose tag already names this path is not reloaded, so rebinding to the
                // same bean queues no new load.
                if (!item.filePath.equals(imageView.getTag(R.id.cx))) {
                    imageView.setTag(R.id.cx, item.filePath);
                    ThreadUtils.runInBackground(new ThumbnailLoadTask(imageView, item.filePath, item.mediaId.intValue()));
                }
                selectView.setSelectState(item.isSelected);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        item.isSelected = !item.isSelected;
                        notifySelect(selectView, imageView, item.isSelected, item);
                    }
                });
                View itemView = childHolder.itemView;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iWidth, iHeight);
                // Half the dimension goes on each side, so two neighbouring cells end up one full
                // dimension apart.
                layoutParams.leftMargin = (int) this.context.getResources().getDimension(R.dimen.ad) / 2;
                layoutParams.rightMargin = layoutParams.leftMargin;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Header beans ignore taps.
                        if (item == null || item.fileType == 7) {
                           return;
                        }
                        // A file missing from storage is removed from the grid and the owner's
                        // album count is lowered. This cast requires the owner to be a
                        // PhotoFragment.
                        if (!FileUtils.fileExists(item.filePath)) {
                            Toast.makeText(context, R.string.bo, Toast.LENGTH_SHORT).show();
                            removeItem(item);
                            ((PhotoFragment)owner).decreaseAlbumCount();
                        } else {
                            owner.onItemClicked(item);
                        }
                    }
                });
                // Only a new cell is attached here; a reused cell is already in the container.
                if (itemView.getParent() == null) {
                    itemContainer.addView(itemView, layoutParams);
                }
                itemView.setVisibility(View.VISIBLE);
            }
            // Cells past this row's size are hidden. For example, a one-bean row with columnCount
            // 2 hides cell 1, so a recycled row doesn't keep showing an old bean.
            int dummy = this.columnCount - itemList.size();
            if (dummy > 0) {
                for (int j = itemList.size(); j < this.columnCount; ++j) {
                    View child2 = itemContainer.getChildAt(j);
                    if (child2 != null) {
                        child2.setVisibility(View.GONE);
                    }
                }
            }
            return holder.itemView;
        }
    }

    // Type 7 marks a section header entry
    private static boolean isSectionHeader(MediaFileBean item) {
        return item.fileType == 7;
    }
    
    private boolean isHeaderPosition(final int position) {
        final List<MediaFileBean> itemList = this.groups.get(position);
        // An empty or null row also counts as a header position, so it gets the header layout.
        return itemList == null || itemList.size() <= 0 || isSectionHeader(itemList.get(0));
    }
}
