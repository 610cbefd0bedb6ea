/*
 * Builds the browser's list synchronously on the main thread, and load rebuilds it whenever the
 * folder, edit mode or contents change. For folders it tracks currentPath below rootPath: it
 * descends on a folder tap and climbs on back, through the BackHandler it registers with
 * FileManagerActivity. Row binding and selection come from FolderTabFragment, so each check
 * mirrors LinkedTaskManager's pending files. After each toggle, the activity's bottom bar is
 * refreshed when the activity is a TitleBarProvider.
 */
package com.ai.vshare.home.sharecenter.local.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.me.filemanager.FileManager;
import com.ai.vshare.home.sharecenter.local.folderopen.FolderTabFragment;
import com.ai.vshare.listener.FileDeleteListener;
import com.ai.vshare.listener.FileManagerCallback;
import com.ai.vshare.listener.TitleBarProvider;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.handler.BackHandler;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.model.TransportTask;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The file browser's list: a folder's entries (key_type 0, from key_path, folders first), one
 * scanned category of FileManager (2 apps, 3 videos, 4 music, 5 pictures) or the received files
 * of the transfer records (10). A folder opens on tap and back goes up; a file opens on tap, or,
 * in edit mode, is selected (the send queue, LinkedTaskManager's pending files).
 */
public class FileListFragment extends Fragment implements FileManagerCallback, FileDeleteListener, BackHandler {
    /**
     * 0 is a folder, 10 the records, and 2 to 5 the FileManager lists; any other value shows an
     * empty list.
     */
    private int type;
    /**
     * Where back stops. A missing path, or "/", becomes the external storage path.
     */
    private String rootPath;
    private String currentPath;
    private boolean editMode;
    /**
     * The rows the adapter reads; load clears and refills this list in place.
     */
    private final List<TransportFileBean> files = new ArrayList<>();
    private FileAdapter adapter;
    private View emptyView;

    public static FileListFragment newInstance(Bundle args) {
        FileListFragment fragment = new FileListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        type = args.getInt("key_type", 0);
        rootPath = args.getString("key_path");
        if (rootPath == null || "/".equals(rootPath)) {
            rootPath = CommonUtils.getExternalStoragePath();
        }
        currentPath = rootPath;
        View view = inflater.inflate(R.layout.a5, container, false);
        ListView listView = (ListView) view.findViewById(R.id.c5);
        emptyView = view.findViewById(R.id.de);
        ((TextView) view.findViewById(R.id.dd)).setText(R.string.files_folder_empty);
        // Hidden because load below fills the list synchronously.
        view.findViewById(R.id.dg).setVisibility(View.GONE);
        adapter = new FileAdapter();
        listView.setAdapter(adapter);
        load();
        // Back handling is hooked up only when the host is FileManagerActivity.
        if (getActivity() instanceof com.ai.vshare.filemanager.FileManagerActivity) {
            ((com.ai.vshare.filemanager.FileManagerActivity) getActivity()).setBackHandler(this);
        }
        return view;
    }

    private void load() {
        files.clear();
        if (type == 0) {
            // listFiles gives null for a path that is not a readable folder. The list then stays
            // empty and the empty view shows.
            File[] children = currentPath == null ? null : new File(currentPath).listFiles();
            if (children != null) {
                // Folders come first, then names ignoring case. For a folder "B" and files "a.txt"
                // and "C.txt", the order is B, a.txt, C.txt.
                Arrays.sort(children, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        if (a.isDirectory() != b.isDirectory()) {
                            return a.isDirectory() ? -1 : 1;
                        }
                        return a.getName().compareToIgnoreCase(b.getName());
                    }
                });
                for (File child : children) {
                    TransportFileBean bean = new TransportFileBean();
                    bean.fileName = child.getName();
                    bean.filePath = child.getAbsolutePath();
                    bean.fileSize = child.length();
                    bean.timestamp = child.lastModified();
                    // Type 4 marks a folder for the tap handler, which then descends into it
                    // instead of opening it.
                    bean.fileType = child.isDirectory() ? 4 : FileUtils.getCategoryType(bean.filePath);
                    // Folders get no size text, since File.length of a folder is not its content
                    // size.
                    bean.sizeText = child.isDirectory() ? "" : FileUtils.formatSize(bean.fileSize);
                    files.add(bean);
                }
            }
        } else if (type == 10) {
            // the panel's received banner: the files the transfer records hold as received
            List<TransportTask> received = RecordDbManager.getInstance().getRecordsByType(0);
            // Records go in as rows directly, since TransportTask is a TransportFileBean.
            if (received != null) {
                files.addAll(received);
            }
        } else {
            FileManager manager = FileManager.getInstance();
            // Any type other than 0 and 10 that is not 2 to 5 gets an empty list.
            List<? extends TransportFileBean> list = type == 2 ? manager.apps : type == 3 ? manager.videos
                    : type == 4 ? manager.audios : type == 5 ? manager.docs : new ArrayList<TransportFileBean>();
            files.addAll(list);
        }
        // Shown whenever the rebuilt list is empty, for any type.
        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    public String getStatPage() {
        return "f_mgr";
    }

    public String getPageName() {
        return type == 0 ? "folder" : String.valueOf(type);
    }

    public String getTabName() {
        return String.valueOf(type);
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /** The storage the list is on: 0, the primary storage (-222/-223 mark removable ones). */
    public int getStorageType() {
        return 0;
    }

    /**
     * Counts the full send queue, not only files from this list.
     */
    public int getSelectedCount() {
        return LinkedTaskManager.getInstance().pendingFiles.size();
    }

    /**
     * Before onCreateView the adapter is null, so only the flag is stored and the first load picks
     * it up.
     */
    @Override
    public void setEditMode(boolean edit) {
        editMode = edit;
        // Reloaded, so a paste or a delete just done shows.
        if (adapter != null) {
            load();
        }
    }

    @Override
    public void onFilesDeleted(List<TransportFileBean> deleted) {
        load();
    }

    /** Back goes up one folder while below the folder the list started in. */
    @Override
    public boolean handleBackPressed() {
        // Returning false hands back to the activity, for non-folder lists and at the start
        // folder. For example, with root /storage/x and current folder /storage/x/a/b, back goes
        // to /storage/x/a, then to /storage/x, then returns false.
        if (type != 0 || currentPath == null || currentPath.equals(rootPath)) {
            return false;
        }
        currentPath = new File(currentPath).getParent();
        load();
        return true;
    }

    private final class FileAdapter extends BaseAdapter {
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
            final SelectView check = FolderTabFragment.bindFileRow(holder, file);
            // The check is hidden outside edit mode; its queue state is bound either way.
            check.setVisibility(editMode ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editMode) {
                        FolderTabFragment.toggleFile(file, check);
                        if (getActivity() instanceof TitleBarProvider) {
                            ((TitleBarProvider) getActivity()).updateBottomBar();
                        }
                    } else if (file.fileType == 4) {
                        // A folder tap moves down a level; handleBackPressed walks back up.
                        currentPath = file.filePath;
                        load();
                    } else {
                        // Outside edit mode, any other row opens the file through
                        // FileUtils.openFile.
                        FileUtils.openFile(getActivity(), file.filePath);
                    }
                }
            });
            return holder.itemView;
        }
    }
}
