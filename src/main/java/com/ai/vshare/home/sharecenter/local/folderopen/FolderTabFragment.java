/*
 * Shows one file-type page of a folder's contents, fed by the hosting FolderOpenActivity. When its
 * view is created, it takes whichever list the activity has already loaded for its tabType. While
 * that list is not loaded, the loading view stays up and the page waits for its show and hide
 * methods and adapter.setData to be called. bindFileRow and toggleFile are static, so
 * FileListFragment reuses the same row binding and queue toggle.
 */
package com.ai.vshare.home.sharecenter.local.folderopen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * One type page of FolderOpenActivity: the folder's files of that type; a tap selects or
 * unselects a file for sending.
 */
public class FolderTabFragment extends Fragment {
    /**
     * Set from the arguments in onCreateView. Types 2, 3, 4 and 5 pick their own lists; any other
     * value picks the type 14 list.
     */
    public int tabType;
    public FileAdapter adapter;
    private ListView listView;
    private View emptyView;
    private View loadingView;

    /**
     * The type goes in the arguments, which survive the fragment being recreated. onCreateView
     * depends on them being set.
     */
    public static FolderTabFragment newInstance(int tabType) {
        FolderTabFragment fragment = new FolderTabFragment();
        Bundle args = new Bundle();
        args.putInt("tabType", tabType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tabType = getArguments().getInt("tabType");
        View view = inflater.inflate(R.layout.a5, container, false);
        listView = (ListView) view.findViewById(R.id.c5);
        emptyView = view.findViewById(R.id.de);
        loadingView = view.findViewById(R.id.dg);
        ((TextView) view.findViewById(R.id.dd)).setText(R.string.files_folder_empty);
        adapter = new FileAdapter();
        listView.setAdapter(adapter);
        // Files the activity loaded before this page existed.
        FolderOpenActivity activity = (FolderOpenActivity) getActivity();
        // The cast requires FolderOpenActivity as the host.
        List<TransportFileBean> files = loadedFiles(activity);
        // Null means the activity has not finished loading this type, so the loading view stays
        // visible.
        if (files != null) {
            hideLoading();
            if (files.isEmpty()) {
                showEmpty();
            } else {
                showContent();
                adapter.setData(files);
            }
        }
        return view;
    }

    /** The activity's files of this page's type, or null while they are loading. */
    private List<TransportFileBean> loadedFiles(FolderOpenActivity activity) {
        switch (tabType) {
            case 2:
                return activity.type2Loaded ? activity.type2Files : null;
            case 3:
                return activity.type3Loaded ? activity.type3Files : null;
            case 4:
                return activity.type4Loaded ? activity.type4Files : null;
            case 5:
                return activity.type5Loaded ? activity.type5Files : null;
            default:
                return activity.type14Loaded ? activity.type14Files : null;
        }
    }

    /**
     * Neither this nor showContent touches the loading view; only hideLoading does.
     */
    public final void showEmpty() {
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    public final void showContent() {
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    public final void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    public final class FileAdapter extends BaseAdapter {
        private final List<TransportFileBean> files = new ArrayList<>();

        /**
         * Copies the entries, so the caller may reuse the given list.
         */
        public void setData(List<TransportFileBean> data) {
            files.clear();
            files.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = ViewHolder.obtain(parent.getContext(), convertView, parent, R.layout.a1);
            final TransportFileBean file = files.get(position);
            final SelectView check = bindFileRow(holder, file);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captures the bean and check of this bind; a recycled row gets a new listener
                    // on its next bind.
                    toggleFile(file, check);
                }
            });
            return holder.itemView;
        }
    }

    /** Fills a file row (layout a1): name, size, and a check that shows whether the file is queued to send. */
    public static SelectView bindFileRow(ViewHolder holder, TransportFileBean file) {
        holder.setText(R.id.c6, file.fileName);
        holder.setText(R.id.c8, file.sizeText);
        SelectView check = (SelectView) holder.findView(R.id.c3);
        // Read from LinkedTaskManager at every bind, so the check reflects the queue rather than
        // any state kept in the row.
        check.setSelectState(LinkedTaskManager.getInstance().containsFile(file));
        return check;
    }

    /** Queues the file to send, or takes it off the queue if it is on it; the check follows. */
    public static void toggleFile(TransportFileBean file, SelectView check) {
        // Decides by the queue rather than by the check shown, so a stale check cannot invert the
        // action. The final re-read leaves the check matching the queue.
        if (LinkedTaskManager.getInstance().containsFile(file)) {
            LinkedTaskManager.getInstance().removeFile(file);
        } else {
            LinkedTaskManager.getInstance().addFile(file);
        }
        check.setSelectState(LinkedTaskManager.getInstance().containsFile(file));
    }
}
