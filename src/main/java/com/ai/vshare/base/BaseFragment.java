/*
 * Base for fragments that inflate a layout given by the subclass and log page events. Becoming
 * visible through the user-visible hint, or being shown after hiding, sends a view log. That log
 * carries the page category, the page name and whether a connection exists ("lk" or "uk").
 * onFileClicked opens a tapped file by type and logs the click. recordDuration logs a time span
 * measured from a start mark that CommonUtils keeps under a key.
 */
package com.ai.vshare.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ai.vshare.home.VideoFullScreenActivity;
import com.ai.vshare.home.share.views.adapters.FileAdapter;
import com.dorrorex.SwofManager;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * base fragment
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(getLayoutRes(), viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Hook for subclasses to find their views once the view exists; the default does nothing.
        onViewReady(view);
    }

    protected void onViewReady(View view){

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public final void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (isVisible) {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "view";
            builder.module = getPageCategory();
            builder.page = getPageName();
            builder.action = SwofManager.getInstance().isConnected ? "lk" : "uk";
            builder.send();
        }
    }

    @Override
    public void onHiddenChanged(final boolean visible) {
        // The framework passes true when the fragment becomes hidden, so despite the name the log
        // below fires when it is shown again.
        super.onHiddenChanged(visible);
        if (!visible) {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "view";
            builder.module = getPageCategory();
            builder.page = getPageName();
            builder.action = SwofManager.getInstance().isConnected ? "lk" : "uk";
            builder.send();
        }
    }

    /**
     * Logs only when the elapsed time is 0 or more; a result of -1 skips the log. The page name is
     * passed in rather than taken from getPageName.
     */
    protected final void recordDuration(String timeKey, String pageName) {
        long duration = CommonUtils.getElapsedTime(timeKey, System.currentTimeMillis());
        if (duration > -1) {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "dura";
            builder.module = getPageCategory();
            builder.time = CommonUtils.formatDuration(duration);
            builder.page = pageName;
            builder.send();
        }
    }

    public void onFileClicked(TransportFileBean fileBean, FileAdapter adapter) {

        if (fileBean != null) {

            // Type 6 goes to the received-item opener, type 2 to the full-screen video page, and
            // any other type to the generic file opener.
            if (fileBean.fileType == 6) {
                FileUtils.openReceivedItem(getActivity(), fileBean);
            } else if (fileBean.fileType == 2) {
                // type 2 is played in the full screen video page
                Intent intent = new Intent(getActivity(), VideoFullScreenActivity.class);
                ArrayList<TransportFileBean> videos = new ArrayList<>();
                // Without an adapter or its items, only video_item is sent, with no list or
                // position.
                if (adapter != null && adapter.getItems() != null) {
                    List<TransportFileBean> entities = adapter.getItems();
                    for (TransportFileBean entity : entities) {
                        // Only fileType-2 entries go into the list, so video_pos indexes into this
                        // filtered list and not into the adapter. It is -1 if the clicked bean is
                        // not in the adapter.
                        if (entity.fileType == 2) {
                            videos.add(entity);
                        }
                    }

                    // Example: adapter items [image, video A, video B] and a click on B give the
                    // list [A, B] and position 1.
                    intent.putExtra("video_pos", videos.indexOf(fileBean));
                    intent.putParcelableArrayListExtra("video_list", videos);
                }
                intent.putExtra("video_item", fileBean);
                getActivity().startActivity(intent);
            } else {
                FileUtils.openFile(getActivity(), fileBean.filePath);
            }
            // The click log runs for every non-null bean after it is opened, adding its size, type
            // and file extension.
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "ck";
            builder.module = getPageCategory();
            builder.action = SwofManager.getInstance().isConnected ? "lk" : "uk";
            builder.size = String.valueOf(fileBean.fileSize);
            builder.page = getPageName();
            builder.fileType = String.valueOf(fileBean.fileType);
            WaLog.Builder suffixed = builder.setSuffix(FileUtils.getFileExtension(fileBean.filePath, false));
            suffixed.ckUrl = "ck";
            suffixed.send();
        }
    }

    protected abstract int getLayoutRes();

    public abstract String getPageName();

    public abstract String getPageCategory();
}
