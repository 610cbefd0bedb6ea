/*
 * Lets the user browse folders below a root and select files in them. newInstance stores the view
 * type, root label and start path as arguments. onViewReady reads them back, builds the list with
 * a breadcrumb header and a second breadcrumb inside the empty view, then opens the root.
 * Breadcrumb taps, adapter path taps, type 4 rows and back handling in isSelected all change
 * folders through navigateTo, while accept reloads the current folder. Each of these asks the
 * PathPresenter for a path, and the result comes back through onItemsLoaded.
 */
package com.ai.vshare.home.share.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.events.listener.ResultCallback;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.home.share.loader.PathFileLoader;
import com.ai.vshare.home.share.presenter.PathPresenter;
import com.ai.vshare.home.share.views.adapters.FileListAdapter;
import com.ai.vshare.widget.CrumbPathWidget;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.PathUtil;
import com.dorrorex.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

public final class FilePathFragment extends BaseShareFragment<TransportFileBean> implements ResultCallback {
    /**
     * Created once by createPresenter and used by the adapter, navigateTo and accept.
     */
    protected PathPresenter pathPresenter;
    protected CrumbPathWidget topPathWidget;

    private CrumbPathWidget bottomPathWidget;
    /**
     * Root of browsing, read from the arguments in onViewReady. isSelected stops going up once
     * currentPath equals it.
     */
    private String path = null;
    /**
     * The folder shown now. It starts empty so that the first navigateTo to the root is not
     * rejected as a repeat.
     */
    private String currentPath = "";
    private String defaultName;
    /**
     * 0 gives the page name "dl" and passes true to showPath on both breadcrumbs; any other value
     * gives "file".
     */
    private int viewType = 0;
    private View emptyView;

    /**
     * onViewReady reads back the three keys written here. It falls back to "" for a missing string
     * and to 6 for a missing view type.
     */
    public static FilePathFragment newInstance(int viewType, String defaultName, String path) {
        FilePathFragment filePathFragment = new FilePathFragment();
        Bundle bundle = new Bundle();
        bundle.putString("default_name", defaultName);
        bundle.putString("path", path);
        bundle.putInt("view_type", viewType);
        filePathFragment.setArguments(bundle);
        return filePathFragment;
    }

    @Override
    protected final int getLayoutRes() {
        return R.layout.a_;
    }

    @Override
    protected final void onViewReady(View view) {
        super.onViewReady(view);
        this.path = getArguments().getString("path", "");
        // Drops one trailing separator only when the path is longer than two characters:
        // "/storage/x/" becomes "/storage/x", while "/" is kept.
        if (this.path.length() > 2 && this.path.endsWith(File.separator)) {
            this.path = this.path.substring(0, this.path.length() - 1);
        }
        this.defaultName = getArguments().getString("default_name", "");
        this.viewType = getArguments().getInt("view_type", 6);
        this.listView = (ListView) view.findViewById(R.id.hh);
        this.emptyView = view.findViewById(R.id.iq);
        ((TextView) this.emptyView.findViewById(R.id.dd)).setText(getEmptyText(this.emptyView.getContext()));
        // Paths picked inside the adapter go through navigateTo, the same as breadcrumb taps.
        this.adapter = new FileListAdapter(AppContextHolder.context, new FileListAdapter.OnPathClickListener() {
            @Override
            public final void onPathSelected(String path) {
                navigateTo(path);
            }
        }, this.pathPresenter, (ListView) this.listView);
        ListView list = (ListView) this.listView;
        LinearLayout headerView = createHeaderView();
        list.addHeaderView(headerView);
        list.addFooterView(createPaddingView(), null, false);
        list.setAdapter(this.adapter);
        // One listener serves both breadcrumbs, so the trail works the same from the list header
        // and from the empty view.
        CrumbPathWidget.PathClickListener pathClickListener = new CrumbPathWidget.PathClickListener() {
            @Override
            public final void onPathClick(String path) {
                navigateTo(path);
            }
        };
        this.topPathWidget = (CrumbPathWidget) headerView.findViewById(R.id.ht);
        this.topPathWidget.setEnabled(true);
        this.topPathWidget.setOnPathClickListener(pathClickListener);
        // The empty view has its own breadcrumb, so the user can still leave an empty folder.
        this.bottomPathWidget = (CrumbPathWidget) this.emptyView.findViewById(R.id.hu);
        this.bottomPathWidget.setEnabled(true);
        this.bottomPathWidget.setOnPathClickListener(pathClickListener);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TransportFileBean transportFileBean = (TransportFileBean) adapter.getItem(position);
                if (transportFileBean != null) {
                    transportFileBean.isSelected = !transportFileBean.isSelected;
                    // Type 4 entries are opened in place; other entries toggle their selection
                    if (transportFileBean.fileType == 4) {
                        navigateTo(transportFileBean.filePath);
                    } else if (view != null) {
                        // Hands the row's SelectView and ImageView to onItemSelected, together
                        // with the flag that was just flipped.
                        onItemSelected((SelectView) view.findViewById(R.id.hd), (ImageView) view.findViewById(R.id.hg), transportFileBean.isSelected, transportFileBean);
                    }
                }
            }
        });
        // Reset so that the navigateTo below is not skipped when the view is built again while the
        // same root is still in currentPath.
        this.currentPath = "";
        // Without a path argument, the primary storage path is used. This fallback does not go
        // through the separator trimming above.
        if (TextUtils.isEmpty(this.path)) {
            this.path = PathUtil.getPrimaryPath();
        }
        // Both breadcrumbs get the same root, so they show the same trail.
        this.topPathWidget.setRoot(this.path, this.defaultName, this.path);
        this.bottomPathWidget.setRoot(this.path, this.defaultName, this.path);
        navigateTo(this.path);
    }

    @Override
    protected final ShareContract.ShareView createPresenter() {
        // Lazy, so repeated calls return the same presenter instead of making a new one with its
        // own loader.
        if (this.pathPresenter == null) {
            this.pathPresenter = new PathPresenter(this, new PathFileLoader());
        }
        return this.pathPresenter;
    }

    @Override
    protected final String getEmptyText(Context context) {
        return String.format(context.getResources().getString(R.string.bi), new Object[]{""});
    }

    @Override
    public final String getPageName() {
        return this.viewType == 0 ? "dl" : "file";
    }

    @Override
    public final String getPageCategory() {
        return "home";
    }

    /**
     * Returns false, and does nothing, for null or when targetPath is already the shown path;
     * otherwise it asks the presenter to load targetPath, updates both breadcrumbs and starts the
     * refresh indicator.
     */
    private boolean navigateTo(String targetPath) {
        if (targetPath == null || StringUtils.sameContent(targetPath, this.currentPath)) {
            return false;
        }
        // currentPath changes before the request is sent, so isSelected and accept work from the
        // new folder.
        this.currentPath = targetPath;
        this.pathPresenter.sendPath(this.currentPath);
        this.topPathWidget.showPath(targetPath, this.viewType == 0);
        this.bottomPathWidget.showPath(targetPath, this.viewType == 0);
        onRefreshStart();
        return true;
    }

    @Override
    public final void onItemsLoaded(ArrayList<TransportFileBean> items, Intent intent) {
        // On a null or empty result, the empty view is shown and the adapter keeps the previous
        // folder's items.
        if (items == null || items.size() == 0) {
            showEmpty();
            return;
        }
        // Reverses an earlier showEmpty, since the previous folder may have been empty.
        this.listView.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);
        this.adapter.setItems(items);
        // Each loaded folder starts at the top of the list.
        this.listView.setSelection(0);
    }

    /**
     * Back handling, which returns true when it used the event. An open option dialog is closed
     * first. At the root (compared ignoring case) it returns false. Otherwise it opens
     * PathUtil.getParentPath(currentPath) and returns navigateTo's answer, which is false when
     * that parent is null or is the folder already shown.
     */
    @Override
    public final boolean isSelected() {
        boolean handled = true;
        if (this.optionDialog != null && this.optionDialog.isShowing()) {
            this.optionDialog.dismiss();
        } else if (this.path == null || this.path.equalsIgnoreCase(this.currentPath)) {
            handled = false;
        } else {
            handled = navigateTo(PathUtil.getParentPath(this.currentPath));
        }
        return handled;
    }

    @Override
    protected final void showEmpty() {
        this.emptyView.setVisibility(View.VISIBLE);
        this.listView.setVisibility(View.GONE);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    /**
     * Reloads the shown folder by calling sendPath directly, because navigateTo would reject the
     * unchanged path. The breadcrumbs and the refresh indicator are left as they are.
     */
    @Override
    public final void accept(Object result) {
        this.pathPresenter.sendPath(this.currentPath);
    }
}
