/*
 * Shows one group of the FileManager catalogue in a list, chosen by the "type" argument: 2 apps, 3
 * videos, 4 audios, 5 docs, and any other value falls back to apps. On attach it registers with
 * FileManager as a scan listener, which reloads the list or shows an empty message, and as a
 * change listener, which refreshes check marks; both are removed on detach. showItemMenu builds a
 * menu positioned near the touch. It offers an action routed to onFileClicked, a select option
 * that turns on the host activity's edit mode, and a delete option that removes the file from
 * disk, the adapter, the selection and the catalogue.
 */
package com.ai.vshare.home.me.filemanager;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseFragment;
import com.ai.vshare.dialog.OptionDialog;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.events.listener.ResultCallback;
import com.ai.vshare.home.share.views.adapters.FileAdapter;
import com.dorrorex.SwofManager;
import com.dorrorex.listener.StartListener;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;

import java.util.List;

public final class FileManagerFragment extends BaseFragment implements ResultCallback, StartListener {
    /**
     * Stays 2 (apps) until onCreateView reads the argument.
     */
    int type = 2;
    FileListAdapter adapter;
    protected OptionDialog actionMenu;
    private TextView emptyText;
    private FrameLayout emptyContainer;
    private ListView listView;
    private ProgressBar progressBar;
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set, as newInstance does; a fragment created without them throws here
        // because getArguments returns null.
        this.type = this.getArguments().getInt("type");
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    public static FileManagerFragment newInstance(int type) {
        FileManagerFragment fragment = new FileManagerFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    protected final int getLayoutRes() {
        return R.layout.a5;
    }
    
    @Override
    protected final void onViewReady(View view) {
        super.onViewReady(view);
        emptyContainer = (FrameLayout) view.findViewById(R.id.de);
        emptyText = (TextView) view.findViewById(R.id.dd);
        progressBar = (ProgressBar) view.findViewById(R.id.dg);
        listView = (ListView) view.findViewById(R.id.c5);
        adapter = new FileListAdapter(getActivity(), this);
        
        ListView lv = listView;
        // The footer is inflated without a parent, so its layout params are set by hand; its
        // height comes from a dimension resource, and it is added as not selectable.
        View footer = LayoutInflater.from(AppContextHolder.context).inflate(R.layout.a3, null, false);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) AppContextHolder.context.getResources().getDimension(R.dimen.p)));
        lv.addFooterView(footer, null, false);
        
        listView.setAdapter(adapter);
        // If the scan finished before this view existed, the list is filled now; otherwise the
        // progress bar stays visible until accept is called.
        if (FileManager.getInstance().scanCompleted) {
            if (getCurrentList().isEmpty()) {
                showEmpty();
                hideProgress();
            } else {
                hideEmpty();
                hideProgress();
                adapter.setFiles(getCurrentList());
            }
        }
    }
    
    @Override
    public final String getPageName() {
        // Maps type to the page name used in log events, following the same mapping and apps
        // fallback as getCurrentList.
        switch (type) {
            case 2:
                return "app";
            case 3:
                return "vid";
            case 4:
                return "mus";
            case 5:
                return "pho";
            default:
                return "app";
        }
    }
    
    @Override
    public final String getPageCategory() {
        return "f_m";
    }
    
    private void hideProgress() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }
    }
    
    /**
     * Builds a new dialog on each call and does nothing for a null item; touchX and the row's top
     * set where the dialog appears.
     */
    public final void showItemMenu(Context context, FileListAdapter adapter, TransportFileBean item, View view, float touchX) {
        if (item != null) {
            this.actionMenu = new OptionDialog(context, new OptionDialog.OnOptionSelectedListener() {
                @Override
                public final void onOptionSelected(OptionDialog.OptionItem option) {
                    // Option ids: 1 runs the item action, 2 deletes after confirmation, 3 selects
                    // the item.
                    switch (option.id) {
                        case 1:
                            TransportFileBean file = (TransportFileBean) option.tag;
                            onFileClicked(file, FileManagerFragment.this.adapter);
                            FileManagerFragment.this.actionMenu.dismiss();
                            break;
                        case 2:
                            final FileManagerFragment fragment = FileManagerFragment.this;
                            final FileListAdapter listAdapter = adapter;
                            // The delete runs inside canDismiss of the kind-11 overlay; onConfirm
                            // only dismisses the overlay, so it deletes nothing.
                            OverlayTips.showByType(11, fragment.getActivity(), new OverlayTips.OverlayCallback() {
                                @Override
                                public final void onViewReady(View view) {
                                }
                                
                                @Override
                                public final void onConfirm() {
                                    OverlayTips.dismiss();
                                }
                                
                                @Override
                                public final boolean canDismiss() {
                                    OverlayTips.dismiss();
                                    FileManagerFragment srcFragment = fragment;
                                    FileListAdapter a = listAdapter;
                                    TransportFileBean file = (TransportFileBean) option.tag;
                                    // Order of steps: delete on disk, update the adapter and empty
                                    // view, drop the selection, drop the item from the catalogue,
                                    // refresh storage info, then log.
                                    FileUtils.deleteFileAndScan(file.filePath);
                                    
                                    if (a != null) {
                                        a.removeItem(file);
                                        if (a.getCount() == 0) {
                                            srcFragment.showEmpty();
                                        }
                                    }
                                    
                                    // The selection is cleared first, so selectedSize drops as
                                    // well; this is a no-op if the file was not selected.
                                    FileManager.getInstance().removeSelected(file);
                                    
                                    // The catalogue list is picked by this fragment's type, so the
                                    // item's byte size comes off the matching total.
                                    switch (srcFragment.type) {
                                        case 2:
                                            FileManager.getInstance().removeApp(file);
                                            break;
                                        case 3:
                                            FileManager.getInstance().removeVideo(file);
                                            break;
                                        case 4:
                                            FileManager.getInstance().removeAudio(file);
                                            break;
                                        case 5:
                                            FileManager.getInstance().removeDoc(file);
                                            break;
                                        default:
                                            break;
                                    }
                                    
                                    // The cast means this fragment must be hosted by
                                    // FileManagerOperateActivity.
                                    if (srcFragment.getActivity() != null) {
                                        ((FileManagerOperateActivity) srcFragment.getActivity()).updateStorageInfo();
                                    }
                                    
                                    WaLog.Builder wa = new WaLog.Builder();
                                    wa.logType = "ck";
                                    wa.module = "f_m";
                                    wa.page = srcFragment.getPageName();
                                    // The action value depends only on whether SwofManager reports
                                    // a connection.
                                    wa.action = SwofManager.getInstance().isConnected ? "lk" : "uk";
                                    wa.size = String.valueOf(file.fileSize);
                                    WaLog.Builder waWithSuffix = wa.setSuffix(FileUtils.getFileExtension(file.filePath, false));
                                    waWithSuffix.ckUrl = "del";
                                    waWithSuffix.send();
                                    
                                    return true;
                                }
                            });
                            FileManagerFragment.this.actionMenu.dismiss();
                            break;
                        case 3:
                            TransportFileBean selectedFile = (TransportFileBean) option.tag;
                            ((FileManagerOperateActivity) FileManagerFragment.this.getActivity()).editMode = true;
                            selectedFile.isSelected = true;
                            FileManager.getInstance().addSelected(selectedFile);
                            FileManagerFragment.this.adapter.notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                }
            });
            // The action option appears only for enabled items; its label depends on item.type,
            // and for type 6 on whether the APK is installed.
            if (item.isEnabled) {
                String actionText = AppContextHolder.context.getResources().getString(R.string.c8);
                switch (item.type) {
                    case 1:
                    case 2:
                        actionText = AppContextHolder.context.getResources().getString(R.string.c9);
                        break;
                    case 5:
                        actionText = AppContextHolder.context.getResources().getString(R.string.c7);
                        break;
                    case 6:
                        if (FileUtils.isApkInstalled(item.filePath)) {
                            actionText = AppContextHolder.context.getResources().getString(R.string.c8);
                        } else {
                            actionText = AppContextHolder.context.getResources().getString(R.string.c6);
                        }
                        break;
                    default:
                        break;
                }
                this.actionMenu.addOption(new OptionDialog.OptionItem(1, actionText, item));
            }
            
            // Select and delete are always offered, added after the optional action option.
            this.actionMenu.addOption(new OptionDialog.OptionItem(3, AppContextHolder.context.getResources().getString(R.string.ds), item));
            this.actionMenu.addOption(new OptionDialog.OptionItem(2, AppContextHolder.context.getResources().getString(R.string.c5), item));
            
            OptionDialog dialog = this.actionMenu;
            int offsetX = (int) touchX;
            int offsetY = view.getTop();
            Window window = dialog.getWindow();
            int screenHeight = CommonUtils.getScreenHeight();
            int screenWidth = CommonUtils.getScreenWidth();
            // Shifts the dialog down by 120 dp near the top and left by 100 dp on the right half;
            // for example, on a 1080x1920 screen with a touch at x=800 and the row top at 300, 300
            // is below 640 so y becomes 300 plus 120 dp, and 800 is above 540 so x becomes 800
            // minus 100 dp.
            if (offsetY < screenHeight / 3) {
                offsetY += CommonUtils.dpToPx(120.0f);
            }
            if (offsetX > screenWidth / 2) {
                offsetX -= CommonUtils.dpToPx(100.0f);
            }
            WindowManager.LayoutParams params = window.getAttributes();
            params.y = offsetY;
            params.x = offsetX;
            // LEFT|TOP gravity makes params.x and params.y offsets from the window's top-left
            // corner.
            window.setGravity(Gravity.LEFT | Gravity.TOP);
            window.setAttributes(params);
            dialog.show();
            
            // A second log event records that the menu was opened, using this item's size and
            // extension.
            WaLog.Builder wa2 = new WaLog.Builder();
            wa2.logType = "ck";
            wa2.module = "home";
            wa2.page = getPageName();
            wa2.action = SwofManager.getInstance().isConnected ? "lk" : "uk";
            wa2.size = String.valueOf(item.fileSize);
            WaLog.Builder wa2WithSuffix = wa2.setSuffix(FileUtils.getFileExtension(item.filePath, false));
            wa2WithSuffix.ckUrl = "hold";
            wa2WithSuffix.send();
        }
    }
    
    /**
     * Edit mode lives in the host activity, so it is shared by every page of that activity.
     */
    public final boolean isEditMode() {
        return ((FileManagerOperateActivity) this.getActivity()).editMode;
    }
    
    /**
     * Returns FileManager's own list object for this type, not a copy.
     */
    final List getCurrentList() {
        switch (type) {
            case 2:
                return FileManager.getInstance().apps;
            case 3:
                return FileManager.getInstance().videos;
            case 4:
                return FileManager.getInstance().audios;
            case 5:
                return FileManager.getInstance().docs;
            default:
                return FileManager.getInstance().apps;
        }
    }
    
    @Override
    public final void onFileClicked(TransportFileBean item, FileAdapter adapter) {
        // Type 6 items are opened directly by path; every other item goes to the base fragment's
        // handler.
        if (item != null && item.type == 6) {
            FileUtils.openFile(getActivity(), item.filePath);
        } else {
            super.onFileClicked(item, adapter);
        }
    }
    
    final void showEmpty() {
        if (this.emptyContainer != null) {
            this.emptyContainer.setVisibility(View.VISIBLE);
        }
        if (this.emptyText != null) {
            // The message stays empty when the fragment has no activity.
            String emptyMessage = "";
            if (getActivity() != null) {
                switch (type) {
                    case 2:
                        // Every case uses one format string filled with a per-type category
                        // string.
                        emptyMessage = String.format(AppContextHolder.context.getResources().getString(R.string.bi), AppContextHolder.context.getResources().getString(R.string.hj));
                        break;
                    case 3:
                        emptyMessage = String.format(AppContextHolder.context.getResources().getString(R.string.bi), AppContextHolder.context.getResources().getString(R.string.hm));
                        break;
                    case 4:
                        emptyMessage = String.format(AppContextHolder.context.getResources().getString(R.string.bi), AppContextHolder.context.getResources().getString(R.string.hk));
                        break;
                    case 5:
                        emptyMessage = String.format(AppContextHolder.context.getResources().getString(R.string.bi), AppContextHolder.context.getResources().getString(R.string.hl));
                        break;
                    default:
                        emptyMessage = String.format(AppContextHolder.context.getResources().getString(R.string.bi), AppContextHolder.context.getResources().getString(R.string.hj));
                        break;
                }
            }
            this.emptyText.setText(emptyMessage);
        }
    }
    
    private void hideEmpty() {
        if (this.emptyContainer != null) {
            this.emptyContainer.setVisibility(View.GONE);
        }
    }
    
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Registering here and removing in onDetach keeps the shared FileManager from calling a
        // fragment that is no longer attached.
        FileManager.getInstance().addChangeListener(this);
        FileManager.getInstance().addScanListener(this);
    }
    
    @Override
    public final void onDetach() {
        super.onDetach();
        FileManager.getInstance().removeChangeListener(this);
        FileManager.getInstance().removeScanListener(this);
    }
    
    /**
     * Called on every selection change, so check marks stay in step with
     * FileManager.selectedItems.
     */
    @Override
    public final void onStart2() {
        if (this.adapter != null) {
            this.adapter.refreshSelection();
            this.adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public final void accept(Object data) {
        // Called with null by appScanCallback on completion and after each APK pass, and the
        // argument is ignored; it may run before onViewReady, so the adapter and views are
        // null-checked.
        if (getCurrentList().isEmpty()) {
            showEmpty();
            hideProgress();
        } else {
            hideEmpty();
            hideProgress();
            if (this.adapter != null) {
                this.adapter.setFiles(getCurrentList());
            }
        }
    }
}
