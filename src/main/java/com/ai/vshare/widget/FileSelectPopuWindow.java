/*
 * Overlay panel that lists selected files and lets the user deselect, reselect or clear them.
 * fileType picks the backing store: 0 means LinkedTaskManager's pending files, and any other value
 * means FileManager's selection. Call setType before refresh, which rebuilds selectedFiles from
 * that store. Each row's toggle writes straight back to the chosen store, and getView re-reads the
 * row's selection state from it every time the row is drawn. Tapping the background calls hide,
 * which makes the panel GONE and notifies every StartListener in dismissListeners.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.me.filemanager.FileManager;
import com.ai.vshare.util.ImageLoader;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.image.ThumbnailLoadTask;
import com.dorrorex.image.VideoThumbnailTask;
import com.dorrorex.listener.StartListener;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.model.TransportTask;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FileSelectPopuWindow extends LinearLayout {
    private ListView listView;
    private LinearLayout refreshView;
    private FrameLayout backgroundView;
    private Context context;
    public List<StartListener> dismissListeners = new ArrayList<>();

    /**
     * Rows shown by the adapter. It is replaced only by refresh, so changes to the store show up
     * as changed checkmarks rather than added or removed rows until refresh runs.
     */
    public List<TransportTask> selectedFiles = new ArrayList<>();
    private int fileType = 0; // 0: pending transfer files, otherwise the file manager's selection

    public FileSelectPopuWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        View root = LayoutInflater.from(context).inflate(R.layout.b_, this, true);
        listView = root.findViewById(R.id.dr);
        refreshView = root.findViewById(R.id.bk);
        backgroundView = root.findViewById(R.id.en);
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing uses the store picked by fileType. selectedFiles is left as it is, so
                // the rows stay listed, and after notifyDataSetChanged every row draws as
                // unselected because getView asks the now-empty store.
                if (fileType == 0) {
                    LinkedTaskManager.getInstance().clearPendingFiles();
                } else {
                    FileManager.getInstance().clearSelected();
                }
                adapter.notifyDataSetChanged();
            }
        });

        adapter = new FileAdapter();
        listView.setAdapter(adapter);
    }

    public FileSelectPopuWindow(Context context) {
        this(context, null);
    }

    public FileSelectPopuWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setType(int type) {
        fileType = type;
    }

    public FileAdapter adapter;

    public final class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return selectedFiles.size();
        }

        @Override
        public Object getItem(int i) {
            return selectedFiles.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each row is assumed to be a TransportFileBean; another TransportTask subtype here
            // would throw ClassCastException.
            final TransportFileBean fileItem = (TransportFileBean) selectedFiles.get(i);
            if (fileItem == null) {
                return null;
            }
            final ViewHolder holder = ViewHolder.obtain(context, view, viewGroup, R.layout.am);

            final ImageView iconImgView = (ImageView) holder.findView(R.id.ct);
            final SelectView selectView = (SelectView) holder.findView(R.id.gm);

            ((TextView) holder.findView(R.id.ee)).setText(fileItem.fileName);
            TextView textView = (TextView) holder.findView(R.id.d_);
            // formatSizeParts returns the number and the unit as separate strings, which are
            // joined with a space.
            String[] sSize = FileUtils.formatSizeParts(fileItem.fileSize);
            textView.setText(sSize[0] + " " + sSize[1]);
            RelativeLayout itemLayout = (RelativeLayout) holder.findView(R.id.d4);
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the flag and updates the checkmark at once, then adds the file to or
                    // removes it from the fileType store so the store matches what is shown.
                    fileItem.isSelected = !fileItem.isSelected;
                    selectView.setSelectState(fileItem.isSelected);
                    if (fileItem.isSelected) {
                        if (fileType == 0) {
                            LinkedTaskManager.getInstance().addFile(fileItem);
                        } else {
                            FileManager.getInstance().addSelected(fileItem);
                        }
                    } else {
                        if (fileType == 0) {
                            LinkedTaskManager.getInstance().removeFile(fileItem);
                        } else {
                            FileManager.getInstance().removeSelected(fileItem);
                        }
                    }
                }
            });

            // fileType values 2, 5 and 6 load thumbnails; 1, 3 and 4 get fixed icons, and any
            // other value falls to the default icon.
            switch (fileItem.fileType) {
                default: {
                    iconImgView.setImageDrawable(context.getResources().getDrawable(R.drawable.bd));
                    break;
                }
                case 1: {
                    iconImgView.setImageDrawable(context.getResources().getDrawable(R.drawable.bi));
                    break;
                }
                case 4: {
                    iconImgView.setImageDrawable(context.getResources().getDrawable(R.drawable.bh));
                    break;
                }
                case 2: {
                    // Stores the file path on the icon under key R.id.cx before the background
                    // thumbnail task starts.
                    iconImgView.setTag(R.id.cx, fileItem.filePath);
                    VideoThumbnailTask videoTask = new VideoThumbnailTask(fileItem, iconImgView, fileItem.filePath);
                    ThreadUtils.runInBackground(videoTask);
                    break;
                }
                case 3: {
                    iconImgView.setImageDrawable(context.getResources().getDrawable(R.drawable.bc));
                    break;
                }
                case 5: {
                    iconImgView.setTag(R.id.cx, fileItem.filePath);
                    ThumbnailLoadTask imgTask = new ThumbnailLoadTask(iconImgView, fileItem.filePath, fileItem.id);
                    ThreadUtils.runInBackground(imgTask);
                    break;
                }
                case 6: {
                    ImageLoader.loadImage(context, fileItem, iconImgView, null);
                    break;
                }
            }

            // Recomputed from the store on every bind, so the store, not the cached isSelected
            // flag, decides the checkmark a row shows.
            fileItem.isSelected = (fileType == 0 ? LinkedTaskManager.getInstance().containsFile(fileItem)
                    : FileManager.getInstance().isSelected(fileItem));
            selectView.setSelectState(fileItem.isSelected);
            return holder.itemView;
        }
    }

    public final void refresh() {
        selectedFiles = getSelectedFile();
        adapter.notifyDataSetChanged();
    }

    /**
     * For type 0, the pending files' values are copied into a new list; otherwise FileManager's
     * selected list is used as returned.
     */
    private List getSelectedFile() {
        List list;
        if (fileType == 0) {
            LinkedTaskManager linkedTaskManager = LinkedTaskManager.getInstance();
            ArrayList arrayList = new ArrayList();
            list = arrayList;
            for (Object transportFileBean : linkedTaskManager.pendingFiles.values()) {
                arrayList.add(transportFileBean);
            }
        } else {
            list = FileManager.getInstance().getSelectedList();
        }
        return list;
    }


    public final void hide() {
        setVisibility(GONE);
        // Listeners run in list order each time hide is called, including when the panel is
        // already hidden.
        for (StartListener listener : dismissListeners) {
            listener.onStart2();
        }
    }
}
