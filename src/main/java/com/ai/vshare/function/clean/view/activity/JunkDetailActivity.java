/*
 * Lists the junk items of the category given by the "category" extra, lets the user select them
 * one at a time or all at once, and passes the selection on to the clean screen. The choice is
 * kept in each item's isSelected and reported to JunkDataManager. After each change,
 * refreshSelectState recomputes the total, the select-all mark and whether cleaning is possible.
 * Before cleaning, a selected item on a non-primary volume the app cannot write to brings up the
 * storage-access dialog. Its confirm opens the permission guide for that volume, and its
 * canDismiss starts the clean.
 */
package com.ai.vshare.function.clean.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseStatActivity;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.junkclean.manager.JunkDataManager;
import com.dorrorex.junkclean.model.JunkCategoryInfo;
import com.dorrorex.junkclean.stats.JunkCleanStats;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.FileAccessUtil;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.PathUtil;
import com.dorrorex.util.StorageVolumes;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one junk category (extra "category"): select them and clean. Its pieces
 * StorageAccessCallback (the storage-access dialog) and JunkListAdapter.SelectToggleListener (an
 * item's tap) stand as classes of their own, so this class and its adapter hold no anonymous
 * classes.
 */
public class JunkDetailActivity extends BaseStatActivity {
    private final List<TransportFileBean> items = new ArrayList<>();
    private JunkListAdapter adapter;
    private TextView totalText;
    private SelectView selectAllView;
    private View cleanButton;
    /** The volume whose write access the dialog asks for. */
    private String deniedVolume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.junk_detail);
        // The category is -1 when the extra is absent, and a null result leaves the list empty and
        // the clean button disabled.
        int category = getIntent().getIntExtra("category", -1);
        JunkCategoryInfo info = JunkDataManager.getResult(category);
        if (info != null) {
            items.addAll(info.items);
        }
        // The title is looked up by category index and left blank for any index outside the array,
        // such as -1.
        String[] titles = getResources().getStringArray(R.array.junk_category_titles);
        ((TextView) findViewById(R.id.junk_detail_title)).setText(category >= 0 && category < titles.length ? titles[category] : "");
        totalText = (TextView) findViewById(R.id.junk_detail_total);
        selectAllView = (SelectView) findViewById(R.id.junk_detail_select_all);
        cleanButton = findViewById(R.id.junk_detail_clean);
        adapter = new JunkListAdapter(this);
        ((ListView) findViewById(R.id.junk_detail_list)).setAdapter(adapter);
        findViewById(R.id.rj).setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        cleanButton.setOnClickListener(this);
        // Sets the total, the select-all mark and the clean button from the selection the items
        // arrived with.
        refreshSelectState();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.rj) {
            onBackPressed();
        } else if (v == selectAllView) {
            // Selects all items unless every item already is, in which case it clears them all. On
            // an empty list isAllSelected is false and the loop does nothing.
            boolean select = !isAllSelected();
            for (TransportFileBean item : items) {
                JunkDataManager.setSelected(item, select);
            }
            // The rows are redrawn from each item's isSelected.
            adapter.notifyDataSetChanged();
            refreshSelectState();
        } else if (v == cleanButton) {
            // Kept in the field so that handlePermissionConfirmed can later name the volume to the
            // guide.
            deniedVolume = findDeniedVolume();
            if (deniedVolume == null) {
                startClean();
            } else {
                OverlayTips.showByType(18, this, new StorageAccessCallback(this));
            }
        }
    }

    /** The first removable volume holding a selected item that the app may not write to. */
    private String findDeniedVolume() {
        String primary = PathUtil.getPrimaryPath();
        for (String volume : StorageVolumes.getInstance().paths) {
            // The primary volume and any volume the app can already write to never need the
            // dialog.
            if (volume.equals(primary) || FileAccessUtil.isAccessible(volume)) continue;
            for (TransportFileBean item : items) {
                // A volume matches an item by path prefix, and only selected items count.
                if (item.isSelected && item.filePath.startsWith(volume)) return volume;
            }
        }
        return null;
    }

    /** The dialog's confirm: the guide asks for the volume's storage tree. */
    void handlePermissionConfirmed() {
        Intent intent = new Intent(this, ExtSdcardPermissionGuideActivity.class);
        intent.putExtra("path", deniedVolume);
        startActivity(intent);
    }

    /** Cleans the selected junk on the result screen. */
    void startClean() {
        OverlayTips.dismiss();
        Intent intent = new Intent(this, CleanResultActivity.class);
        // The entry the clean screen was opened from is forwarded, and finishing leaves the result
        // screen in this screen's place.
        intent.putExtra("clean_entry", getIntent().getStringExtra("clean_entry"));
        startActivity(intent);
        finish();
    }

    void statItemSelect(TransportFileBean entry, String state) {
        // state is parsed as an int, so only numeric strings work. The row toggle passes "1",
        // which reports item_<type> with 1.
        JunkCleanStats.report("item_" + entry.type, Integer.parseInt(state));
    }

    private boolean isAllSelected() {
        for (TransportFileBean item : items) {
            if (!item.isSelected) return false;
        }
        // An empty list is never all selected, so the select-all mark stays off for it.
        return !items.isEmpty();
    }

    void refreshSelectState() {
        long size = 0;
        for (TransportFileBean item : items) {
            // Only selected items add to the total: selected sizes of 1024 and 2048 bytes give
            // 3072, which FileUtils.formatSize then formats.
            if (item.isSelected) size += item.fileSize;
        }
        totalText.setText(getResources().getString(R.string.junk_detail_total, FileUtils.formatSize(size)));
        selectAllView.setSelectState(isAllSelected());
        // Cleaning is possible only when at least one item is selected.
        cleanButton.setEnabled(hasSelection());
    }

    private boolean hasSelection() {
        for (TransportFileBean item : items) {
            if (item.isSelected) return true;
        }
        return false;
    }

    @Override
    protected String getPageName() {
        return "42";
    }

    @Override
    protected String getPageCategory() {
        return "clean";
    }

    static final class JunkListAdapter extends BaseAdapter {
        final JunkDetailActivity activity;

        JunkListAdapter(JunkDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return activity.items.size();
        }

        @Override
        public TransportFileBean getItem(int position) {
            return activity.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so everything in them is set again below for the row's current
            // entry.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.junk_detail_item, parent, false);
            }
            TransportFileBean entry = getItem(position);
            ((TextView) convertView.findViewById(R.id.junk_item_name)).setText(entry.fileName);
            ((TextView) convertView.findViewById(R.id.junk_item_size)).setText(FileUtils.formatSize(entry.fileSize));
            SelectView selectView = (SelectView) convertView.findViewById(R.id.junk_item_select);
            selectView.setSelectState(entry.isSelected);
            // A new listener on each bind ties a recycled row to the entry it now shows, not the
            // one it showed before.
            convertView.setOnClickListener(new SelectToggleListener(this, entry, selectView));
            return convertView;
        }

        static final class SelectToggleListener implements View.OnClickListener {
            final /* synthetic */ JunkDetailActivity.JunkListAdapter adapter;
            final /* synthetic */ TransportFileBean entry;
            final /* synthetic */ SelectView selectView;

            SelectToggleListener(final JunkDetailActivity.JunkListAdapter adapter, final TransportFileBean entry, final SelectView selectView) {
                this.adapter = adapter;
                this.entry = entry;
                this.selectView = selectView;
            }

            @Override
            public final void onClick(final View v) {
                // The flag is flipped and the row's mark is set directly, so a single tap needs no
                // list redraw.
                this.entry.isSelected = !this.entry.isSelected;
                this.selectView.setSelectState(this.entry.isSelected);
                JunkDataManager.setSelected(entry, this.entry.isSelected);
                // Only selecting an item is reported; clearing one sends nothing.
                if (this.entry.isSelected) {
                    this.adapter.activity.statItemSelect(this.entry, "1");
                }
                // Recounts the total, the select-all mark and the button state after every tap.
                this.adapter.activity.refreshSelectState();
            }
        }
    }

    static final class StorageAccessCallback implements OverlayTips.OverlayCallback {
        final JunkDetailActivity activity;

        StorageAccessCallback(final JunkDetailActivity outer) {
            super();
            activity = outer;
        }

        @Override
        public final void onViewReady(View overlay) {
        }

        @Override
        public final void onConfirm() {
            this.activity.handlePermissionConfirmed();
        }

        @Override
        public final boolean canDismiss() {
            // Each call starts the clean with the current selection, without asking for the volume
            // again, and returns true.
            this.activity.startClean();
            return true;
        }
    }
}
