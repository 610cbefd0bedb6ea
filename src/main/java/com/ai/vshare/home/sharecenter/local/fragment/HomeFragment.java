package com.ai.vshare.home.sharecenter.local.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.ai.vshare.R;
import com.ai.vshare.data.model.FileEntry;
import com.ai.vshare.events.listener.StateListener;
import com.ai.vshare.home.share.views.ShareHomeFragment;
import com.ai.vshare.home.share.views.adapters.FileAdapter;
import com.ai.vshare.home.sharecenter.local.SwofConnectActivity;
import com.ai.vshare.qr.encode.QrPayloadCodec;
import com.ai.vshare.util.AppConfig;
import com.ai.vshare.util.FormatUtils;
import com.ai.vshare.util.ShareUtils;
import com.ai.vshare.widget.FileSelectBottomView;
import com.dorrorex.SwofManager;
import com.dorrorex.listener.StartListener;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.model.WifiConfig;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.AppContextHolder;

import java.io.File;
import java.util.HashMap;

/**
 * Home page of the share center (SwofActivity): the share tabs' page of one file type (6, all
 * files, by path), whose taps fill the send queue (LinkedTaskManager's pending files), with the
 * selection bar under it; its send goes to the connected peer, else to the connect page.
 */
public class HomeFragment extends Fragment implements StartListener {
    /** The file type of the page shown; 6 is all files. */
    private int fileType = 6;
    private Fragment page;
    private FileSelectBottomView bottomView;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.files_share_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bottomView = (FileSelectBottomView) view.findViewById(R.id.a9);
        bottomView.setOnFileSelectViewListener(new StateListener() {
            @Override
            public void start() {
                // The bar's start clears the whole send queue, not only this page's files.
                LinkedTaskManager.getInstance().clearPendingFiles();
            }

            @Override
            public void pause() {
            }

            @Override
            public void stop() {
                // As SwofActivity's action_send_file sends.
                if (SwofManager.getInstance().isConnected) {
                    // Sends the whole queue and opens the transfer page. Without a peer, the
                    // connect page opens instead, with link type "nor".
                    LinkedTaskManager.getInstance().sendPendingFiles();
                    ShareUtils.openTransferPage();
                } else {
                    startConnect(null, "nor");
                }
            }
        });
        // Paired with the removal in onDestroyView, so queue changes never reach a destroyed
        // view's bar.
        LinkedTaskManager.getInstance().addFileListener(this);
        // Syncs the bar with a queue that may already hold files before any change arrives.
        onStart2();
        // The page outlives the view, so a recreated view gets the same page and its file type
        // back.
        if (page == null) {
            page = pageOf(fileType);
        }
        getChildFragmentManager().beginTransaction().replace(R.id.files_home_page, page).commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LinkedTaskManager.getInstance().removeFileListener(this);
    }

    /** The send queue changed: the bar shows its count and size, and hides when it is empty. */
    @Override
    public void onStart2() {
        int count = LinkedTaskManager.getInstance().pendingFiles.size();
        bottomView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        bottomView.setSelectNum(count);
        bottomView.setMB(FormatUtils.formatFileSize(LinkedTaskManager.getInstance().totalPendingSize));
    }

    /** The share tabs' page of the type (null for a type they have none for). */
    private static Fragment pageOf(int type) {
        HashMap<Integer, Integer> types = new HashMap<>();
        types.put(0, type);
        // An adapter with one tab, mapped to the type, is made only to build that tab's page.
        return new ShareHomeFragment.TabPagerAdapter(AppContextHolder.context, null, types).getItem(0);
    }

    public int getFileType() {
        return fileType;
    }

    public String getPage() {
        return "home";
    }

    public String getTab() {
        return String.valueOf(fileType);
    }

    public String getStatsPage() {
        return "home";
    }

    /** Shows the page of the given file type; a type the share tabs have no page for is ignored. */
    public void switchPage(int type) {
        Fragment made = pageOf(type);
        if (made == null) {
            return;
        }
        // fileType changes only when a page exists, so getTab never names a type without a page.
        fileType = type;
        page = made;
        // Without a view, the page is attached later in onViewCreated.
        if (getView() != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.files_home_page, page).commit();
        }
    }

    /** Queues (or takes off the queue) every file the page's list shows: the title bar's select-all. */
    public void selectAll(boolean select) {
        if (page != null && page.getView() != null) {
            selectShown(page.getView(), select);
        }
    }

    private static void selectShown(View view, boolean select) {
        if (view instanceof AbsListView) {
            // ListView wraps its adapter when it has headers or footers, so the wrapped one is
            // checked.
            ListAdapter adapter = ((AbsListView) view).getAdapter();
            if (adapter instanceof WrapperListAdapter) {
                adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
            }
            // Only lists that are on screen count, so the lists of hidden tabs are left alone.
            if (view.isShown() && adapter instanceof FileAdapter) {
                for (Object item : ((FileAdapter<?>) adapter).getItems()) {
                    TransportFileBean file = (TransportFileBean) item;
                    // Folders and section headers are no files to send.
                    if (file.filePath == null || !new File(file.filePath).isFile()) {
                        continue;
                    }
                    if (select) {
                        LinkedTaskManager.getInstance().addFile(file);
                    } else {
                        LinkedTaskManager.getInstance().removeFile(file);
                    }
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                selectShown(((ViewGroup) view).getChildAt(i), select);
            }
        }
    }

    /**
     * Opens the connect page; a scanned hotspot code (qrResult) makes it join that hotspot, else
     * it searches. klt is the link type later connection events log.
     */
    public void startConnect(String qrResult, String klt) {
        AppConfig.linkType = klt;
        WifiConfig config = null;
        FileEntry entry = qrResult == null ? null : QrPayloadCodec.decode(qrResult);
        // Only a type-0 payload yields a hotspot. Anything else, or a code that does not decode,
        // falls back to searching.
        if (entry != null && entry.type == 0) {
            config = ShareUtils.wifiConfigOf(entry);
        }
        SwofConnectActivity.startWithConnectInfo(getActivity(), getPage(), config);
    }
}
