/*
 * A popup panel that lists transfer records in category groups, each led by a synthetic header
 * showing how many of its records are selected. setData marks every record selected, sorts the
 * records into groups by type, and flattens the groups into items in the fixed order 9, 1, 2, 5,
 * 6, 0. groupedItems keeps each group with its header first, and groupCounts keeps each group's
 * record count so select-all can restore the header counts. ItemAdapter draws headers and rows; a
 * row click flips one record, moves its header count and notifies selectListener. dismiss reports
 * to dismissCallback, hides the panel and removes the dim from the top activity's window.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.c.BaseActivity;
import com.ai.vshare.q.IconLoader;
import com.dorrorex.b.FileEntry;
import com.dorrorex.b.TransferRecord;
import com.dorrorex.h.ResultCallback;
import com.dorrorex.h.TransferListener;
import com.dorrorex.o.DensityUtil;
import com.dorrorex.o.SizeFormatter;
import com.dorrorex.o.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BaseSelectPopuWindow extends LinearLayout implements TransferListener {
    private final LinearLayout selectAllLayout;
    private final FrameLayout dismissLayout;
    /**
     * Assigned at the end of the constructor, after all views are looked up.
     */
    final ItemAdapter adapter;
    TransferListener selectListener;
    /**
     * After setData, this holds headers and records together, in display order.
     */
    protected List<TransferRecord> items;
    private ResultCallback dismissCallback;
    private final TextView selectAllText;
    /**
     * Maps a group key to its list, with the header first and then the records in input order.
     */
    HashMap<Integer, List<TransferRecord>> groupedItems;
    private final MaxHeightListView listView;
    /**
     * Changes only through the select-all row and resetSelectState. Single row clicks do not
     * change it.
     */
    private boolean allSelected;
    private final Context context;
    /**
     * Maps a group key to its number of records, not counting the header.
     */
    private HashMap<Integer, Integer> groupCounts;

    public BaseSelectPopuWindow(final Context context) {
        this(context, null);
    }

    public BaseSelectPopuWindow(final Context context, final AttributeSet set) {
        this(context, set, 0);
    }

    public BaseSelectPopuWindow(final Context context, final AttributeSet set, final int n) {
        super(context, set, n);
        this.items = new ArrayList<>();
        this.allSelected = true;
        this.groupedItems = new HashMap<>();
        this.groupCounts = new HashMap<>();
        this.context = context;
        final View inflate = LayoutInflater.from(context).inflate(R.layout.cc, (ViewGroup)this, true);
        this.listView = (MaxHeightListView)inflate.findViewById(R.id.hv);
        // Caps the list at 65% of the screen height, for example 1248px on a 1920px screen.
        this.listView.setListViewHeight((int)(DensityUtil.getScreenHeight() * 0.65));
        this.selectAllLayout = (LinearLayout)inflate.findViewById(R.id.d9);
        this.dismissLayout = (FrameLayout)inflate.findViewById(R.id.ji);
        this.selectAllText = (TextView)inflate.findViewById(R.id.sj);
        this.dismissLayout.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                BaseSelectPopuWindow.this.dismiss();
            }
        });
        this.selectAllLayout.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // When everything is selected, a click deselects all and switches the label.
                // Otherwise the label and flag are reset and everything is selected.
                if (BaseSelectPopuWindow.this.allSelected) {
                    BaseSelectPopuWindow.this.allSelected = false;
                    BaseSelectPopuWindow.this.selectAllText.setText(R.string.hw);
                    BaseSelectPopuWindow.this.deselectAllItems();
                }
                else {
                    BaseSelectPopuWindow.this.resetSelectState();
                    BaseSelectPopuWindow.this.selectAllItems();
                }
            }
        });
        this.listView.setAdapter(this.adapter = new ItemAdapter());
    }

    final void resetSelectState() {
        this.allSelected = true;
        this.selectAllText.setText(R.string.cw);
    }

    protected final void selectAllItems() {
        final Iterator<TransferRecord> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            // Headers are in items too, so their selected flag is set along with the records.
            iterator.next().selected = true;
        }
        for (final Integer n : this.groupedItems.keySet()) {
            final List<TransferRecord> list = this.groupedItems.get(n);
            if (list == null || list.size() <= 0) {
                continue;
            }
            // Each key in groupedItems also has a groupCounts entry, because setData fills both.
            // The header is set to the full group size because every record is now selected.
            list.get(0).childCount = this.groupCounts.get(n);
        }
        this.adapter.notifyDataSetChanged();
        this.notifySelectChanged();
    }

    protected final void deselectAllItems() {
        final Iterator<TransferRecord> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            iterator.next().selected = false;
        }
        for (final Integer n : this.groupedItems.keySet()) {
            final List<TransferRecord> list = this.groupedItems.get(n);
            if (list == null || list.size() <= 0) {
                continue;
            }
            // With nothing selected, every header count drops to zero.
            list.get(0).childCount = 0;
        }
        this.adapter.notifyDataSetChanged();
        this.notifySelectChanged();
    }

    /**
     * The given records are changed in place: selected is set to true, and a type 4 record whose
     * subType is 4 gets subType 0.
     */
    public void setData(final List<TransferRecord> items) {
        this.items.clear();
        this.groupedItems.clear();
        this.groupCounts.clear();
        nextItem:
        for (final TransferRecord fileEntry : items) {
            fileEntry.selected = true;
            final HashMap<Integer, List<TransferRecord>> groupedItems = this.groupedItems;
            int type = fileEntry.type;
            // Type 4 records are dispatched again on their subType. A subType of 4 is turned into
            // 0 first, so the loop ends. For example, type 4 with subType 2 goes to group 2, and
            // type 4 with subType 4 goes to the default group 0.
            while (true) {
                switch (type) {
                    case 1: {
                        addToGroup(groupedItems, fileEntry, 1, this.context.getString(R.string.nj));
                        continue nextItem;
                    }
                    case 5: {
                        addToGroup(groupedItems, fileEntry, 5, this.context.getString(R.string.nk));
                        continue nextItem;
                    }
                    case 6: {
                        addToGroup(groupedItems, fileEntry, 6, this.context.getString(R.string.ni));
                        continue nextItem;
                    }
                    case 2: {
                        addToGroup(groupedItems, fileEntry, 2, this.context.getString(R.string.nl));
                        continue nextItem;
                    }
                    // Types 9 to 13 share one group, keyed 9.
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13: {
                        addToGroup(groupedItems, fileEntry, 9, this.context.getString(R.string.g6));
                        continue nextItem;
                    }
                    case 4: {
                        if (fileEntry.subType == 4) {
                            fileEntry.subType = 0;
                        }
                        // classify again by the sub type
                        type = fileEntry.subType;
                        continue;
                    }
                    default: {
                        addToGroup(groupedItems, fileEntry, 0, this.context.getString(R.string.g2));
                        continue nextItem;
                    }
                }
            }
        }
        // Groups are appended in this fixed order, and a missing group is skipped.
        final HashMap<Integer, List<TransferRecord>> groupedItems2 = this.groupedItems;
        final ArrayList items2 = new ArrayList<>();
        if (groupedItems2.containsKey(9)) {
            this.addGroup(groupedItems2, items2, 9);
        }
        if (groupedItems2.containsKey(1)) {
            this.addGroup(groupedItems2, items2, 1);
        }
        if (groupedItems2.containsKey(2)) {
            this.addGroup(groupedItems2, items2, 2);
        }
        if (groupedItems2.containsKey(5)) {
            this.addGroup(groupedItems2, items2, 5);
        }
        if (groupedItems2.containsKey(6)) {
            this.addGroup(groupedItems2, items2, 6);
        }
        if (groupedItems2.containsKey(0)) {
            this.addGroup(groupedItems2, items2, 0);
        }
        // items is replaced by the new list, so the list cleared at the start is no longer used.
        this.items = (List<TransferRecord>)items2;
        this.adapter.notifyDataSetChanged();
    }

    private void addGroup(final HashMap<Integer, List<TransferRecord>> map, final List<FileEntry> list, final int n) {
        final List<TransferRecord> list2 = map.get(n);
        // The header is not counted. For example, a header plus 3 records gives 3, which matches
        // every record being selected at load time.
        list2.get(0).childCount = list2.size() - 1;
        list.addAll(list2);
        this.groupCounts.put(n, list2.size() - 1);
    }

    // The first entry of every group is a header item marked with type -22.
    private static void addToGroup(final HashMap<Integer, List<TransferRecord>>
                                           map, final TransferRecord record, final int key, final String title) {
        // A new group always gets its header before its first record, so index 0 of each group
        // list is the header.
        if (!map.containsKey(key)) {
            final List<TransferRecord> value = new ArrayList<TransferRecord>();
            map.put(key, value);
            final TransferRecord header = new TransferRecord();
            header.name = title;
            header.type = -22;
            header.label = header.name;
            value.add(header);
        }
        map.get(key).add(record);
    }

    public void setDissmissCallback(final ResultCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    public final void dismiss() {
        if (this.dismissCallback != null) {
            // The callback always receives null.
            this.dismissCallback.onResult(null);
        }
        this.setVisibility(View.GONE);
        // Removes the dim effect from the current top activity's window.
        DensityUtil.setWindowDim(BaseActivity.getTopActivity(), false);
    }

    @Override
    public final void onDataChanged(final boolean flag) {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    private void notifySelectChanged() {
        if (this.selectListener != null) {
            this.selectListener.onDataChanged(false);
        }
    }

    public void setSelectListener(final TransferListener selectListener) {
        this.selectListener = selectListener;
    }
    /**
     * Gives the group key for a type with the same rules as setData. A row click uses it to find
     * the group header. It recurses at most once, because a subType of 4 is replaced by 0 before
     * the recursive call.
     */
    static int groupOf(final FileEntry fileEntry, final int n) {
        switch (n) {
            case  1: {
                return 1;
            }
            case  5: {
                return 5;
            }
            case  6: {
                return 6;
            }
            case  9:
            case 10:
            case 11:
            case 12:
            case 13: {
                return 9;
            }
            case  4: {
                if (fileEntry.subType == 4) {
                    fileEntry.subType = 0;
                }
                return groupOf(fileEntry, fileEntry.subType);
            }
            case  2: {
                return 2;
            }
            default: {
                return 0;
            }
        }
    }

    protected final class ItemAdapter extends BaseAdapter {
        @Override
        public final int getCount() {
            return BaseSelectPopuWindow.this.items.size();
        }

        @Override
        public final Object getItem(final int n) {
            return BaseSelectPopuWindow.this.items.get(n);
        }

        @Override
        public final long getItemId(final int n) {
            return n;
        }

        private boolean isHeader(final FileEntry fileEntry) {
            return fileEntry.type == -22;
        }

        @Override
        public final int getItemViewType(final int n) {
            // Headers report view type 0 and records report view type 2.
            if (isHeader((TransferRecord) this.getItem(n))) {
                return 0;
            }
            return 2;
        }

        @Override
        public final View getView(final int n, final View view, final ViewGroup viewGroup) {
            final TransferRecord obj = (TransferRecord)this.getItem(n);
            if (obj == null) {
                return new View(BaseSelectPopuWindow.this.context);
            }
            ViewHolder holder;
            if (isHeader(obj)) {
                holder = ViewHolder.get(BaseSelectPopuWindow.this.context, view, viewGroup, R.layout.bk);
                holder.setText(R.id.re, obj.name);
                // The header's childCount is the number of selected records in its group.
                holder.setText(R.id.e7, String.valueOf(obj.childCount));
            }
            else {
                holder = ViewHolder.get(BaseSelectPopuWindow.this.context, view, viewGroup, R.layout.bi);
                final ImageView imageView = (ImageView) holder.getView(R.id.fv);
                final SelectView selectView = (SelectView) holder.getView(R.id.mq);
                final TextView textView = (TextView) holder.getView(R.id.j3);
                ((TextView) holder.getView(R.id.gx)).setText( SizeFormatter.splitSize(obj.size)[0] + " " + SizeFormatter.splitSize(obj.size)[1]);
                final RelativeLayout relativeLayout = (RelativeLayout) holder.getView(R.id.gf);
                // Types 2, 5 and 6 load a per-record icon through IconLoader. The other listed
                // types use fixed drawables, and any other type falls to the default icon.
                switch (obj.type) {
                    default: {
                        imageView.setImageDrawable( BaseSelectPopuWindow.this.context.getResources().getDrawable(R.drawable.em));
                        break;
                    }
                    case 11: {
                        imageView.setImageResource(R.drawable.fd);
                        break;
                    }
                    case 10: {
                        imageView.setImageResource(R.drawable.ev);
                        break;
                    }
                    case 3: {
                        imageView.setImageDrawable(BaseSelectPopuWindow.this.context.getResources().getDrawable(R.drawable.el));
                        break;
                    }
                    case 2:
                    case 5:
                    case 6: {
                        IconLoader.loadIcon(imageView, obj, null, false);
                        break;
                    }
                    case 13: {
                        imageView.setImageResource(R.drawable.f8);
                        break;
                    }
                    case 9: {
                        imageView.setImageResource(R.drawable.eq);
                        break;
                    }
                    case 1: {
                        imageView.setImageDrawable(BaseSelectPopuWindow.this.context.getResources().getDrawable(R.drawable.ee));
                        break;
                    }
                    case 4: {
                        imageView.setImageDrawable(BaseSelectPopuWindow.this.context.getResources().getDrawable(R.drawable.eb));
                        break;
                    }
                }

                textView.setText(obj.name);
                selectView.setSelectState(obj.selected);
                relativeLayout.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        // The click flips one record and moves its group header's count by one.
                        // For example, a group of 3 that is all selected shows 3, and deselecting
                        // one record shows 2. The list is then redrawn and selectListener is
                        // notified.
                        obj.selected = !obj.selected;
                        selectView.setSelectState(obj.selected);
                        if (obj.selected) {
                            final List<TransferRecord> list = BaseSelectPopuWindow.this.groupedItems.get(BaseSelectPopuWindow.groupOf(obj, obj.type));
                            if (list != null && list.size() > 0) {
                                final TransferRecord header = list.get(0);
                                ++header.childCount;
                            }
                            ItemAdapter.this.notifyDataSetChanged();
                            if (BaseSelectPopuWindow.this.selectListener != null) {
                                BaseSelectPopuWindow.this.selectListener.onDataChanged(false);
                            }
                        }
                        else {
                            final List<TransferRecord> list2 = BaseSelectPopuWindow.this.groupedItems.get(BaseSelectPopuWindow.groupOf(obj, obj.type));
                            if (list2 != null && list2.size() > 0) {
                                final TransferRecord header2 = list2.get(0);
                                --header2.childCount;
                            }
                            ItemAdapter.this.notifyDataSetChanged();
                            if (BaseSelectPopuWindow.this.selectListener != null) {
                                BaseSelectPopuWindow.this.selectListener.onDataChanged(false);
                            }
                        }
                    }
                });
            }
            if (holder != null) {
                return holder.convertView;
            }
            return new View(BaseSelectPopuWindow.this.context);
        }
    }
}
