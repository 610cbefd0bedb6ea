/*
 * Shows one file category in a FileListFragment and handles its selection, delete, copy-paste,
 * share and search actions. parseIntent reads the category, start path, share id, receive flag and
 * file name from the intent. initFileList packs these into a new fragment, and onNewIntent
 * rebuilds it when a different category arrives. The mode field is 0, 1 for selection or 2 for
 * copy, and applyMode keeps the title bar and bottom bar in step with it; setMode also pushes edit
 * mode to the attached fragments. The selection itself is LinkedTaskManager's pending files:
 * leaving mode 1 clears it, so deletes and copies snapshot it first.
 */
package com.ai.vshare.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.events.listener.StateListener;
import com.ai.vshare.fileop.FileCopyTask;
import com.ai.vshare.home.search.SearchActivity;
import com.ai.vshare.home.sharecenter.local.BaseActivity;
import com.ai.vshare.home.sharecenter.local.SwofConnectEntryActivity;
import com.ai.vshare.home.sharecenter.local.fragment.FileListFragment;
import com.ai.vshare.home.sharecenter.local.folderopen.FileManagerBottomView;
import com.ai.vshare.listener.BottomBarProvider;
import com.ai.vshare.listener.BottomViewListener;
import com.ai.vshare.listener.CopyCallback;
import com.ai.vshare.listener.CopyListener;
import com.ai.vshare.listener.FileDeleteListener;
import com.ai.vshare.listener.FileManagerCallback;
import com.ai.vshare.listener.SelectStateCallback;
import com.ai.vshare.listener.TitleBarListener;
import com.ai.vshare.listener.TitleBarProvider;
import com.ai.vshare.util.ShareUtils;
import com.ai.vshare.widget.UCShareTitleBar;
import com.ai.vshare.util.AppConfig;
import com.ai.vshare.util.UiHelper;
import com.ai.vshare.widget.FileSelectView;
import com.dorrorex.SwofManager;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.stats.WaLog;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.handler.BackHandler;
import com.dorrorex.util.AppContextHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fragments reach the shared title bar, bottom bar, mode and selected count through the callback
 * and provider interfaces this class implements.
 */
public class FileManagerActivity extends BaseActivity implements View.OnClickListener, FileManagerCallback,
        SelectStateCallback, TitleBarProvider, BottomBarProvider {

    private UCShareTitleBar titleBar;
    protected ImageView searchButton;
    private TextView titleText;
    /**
     * Zero means no share id. initFileList passes it to the fragment only when it is nonzero, and
     * parseIntent keeps the previous value when a new intent has none.
     */
    private int shareId;
    private boolean isReceive;
    /**
     * When set, it gets each back press before any mode handling, and returning true consumes the
     * press.
     */
    protected BackHandler backHandler;
    /**
     * 1 puts the title bar in select state and fragments in edit mode, and 2 is copy mode. Only
     * applyMode and resetState write it.
     */
    protected int mode;

    /**
     * onInit overwrites this. onNewIntent treats -1 as no category loaded, so any incoming
     * category then forces a reload.
     */
    int fileType = -1;
    private String path;
    private String fileName = "";
    /**
     * Filled only when mode 2 is applied. pasteFiles copies exactly these paths into the
     * fragment's current folder.
     */
    List<String> selectedPaths = new ArrayList<>();

    protected FileManagerBottomView bottomView;
    public FileListFragment listFragment;
    FileSelectView fileSelectView;

    @Override
    public void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        // With multiSelect off, pending files left from elsewhere are dropped so this screen
        // starts with an empty selection. With it on, the existing queue is kept.
        if (!AppConfig.multiSelect) {
            LinkedTaskManager.getInstance().clearPendingFiles();
        }
        // parseIntent replaces this right away and also falls back to 0 when key_type is missing.
        fileType = 0;
        parseIntent(getIntent());
        setContentView(R.layout.files_manager);
        titleBar = (UCShareTitleBar) findViewById(R.id.es);
        titleBar.setSelectState(true);
        titleBar.setTitleText(getTitleText(fileType));
        titleBar.attach(this);
        titleBar.setTitleBarListener(new TitleBarListener() {
            @Override
            public final void onBackClick() {
                // In multiSelect mode, selection is the resting state, so the back arrow leaves
                // the screen. Otherwise it only leaves selection mode.
                if (AppConfig.multiSelect) {
                    onBackPressed();
                } else {
                    setMode(0);
                }
            }

            @Override
            public final void onSelectAll() {
                // Only sends a log event; this listener does no selecting itself.
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "f_mgr";
                builder.page = listFragment.getStatPage();
                builder.ckUrl = "1";
                builder.action = "sel_all";
                builder.send();
            }

            @Override
            public final void onCancelSelectAll() {
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "f_mgr";
                builder.page = listFragment.getStatPage();
                builder.ckUrl = "0";
                builder.action = "sel_all";
                builder.send();
            }

            @Override
            public final boolean hasCustomAction() {
                return false;
            }

            @Override
            public final void onSearchClick() {
                openSearch();
            }
        });
        searchButton = (ImageView) findViewById(R.id.lv);
        searchButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.ai);
        titleText.setOnClickListener(this);

        bottomView = (FileManagerBottomView) findViewById(R.id.ej);
        bottomView.setOnCopyListener(new CopyListener() {
            @Override
            public final void onCopy() {
                // The background copy works from selectedPaths. setMode(0) right after it clears
                // only the pending files and leaves selectedPaths as it is.
                pasteFiles();
                setMode(0);
            }

            @Override
            public final void onCancelCopy() {
                // Applying mode 2 switched the bar to its paste layout with setEditMode(false),
                // and this switches it back.
                setMode(0);
                bottomView.setEditMode(true);
            }
        });
        bottomView.setBottomViewListener(new BottomViewListener() {
            @Override
            public final void onCancel() {
                setMode(0);
            }

            @Override
            public final void onSelectedClick() {
                // Asks for delete confirmation only when files are pending, but the click is
                // logged either way.
                if (new ArrayList<TransportFileBean>(LinkedTaskManager.getInstance().pendingFiles.values()).size() > 0) {
                    onDelete();
                }
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "f_mgr";
                builder.page = listFragment.getStatPage();
                builder.action = "delete";
                builder.send();
            }

            @Override
            public final void onRightClick() {
                // Mode 1 also tells every attached fragment to enter edit mode.
                setMode(1);
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "f_mgr";
                builder.action = "edit";
                builder.page = listFragment.getStatPage();
                builder.send();
                new WaLog.Builder().putExtra("ac", "2").putExtra("page", listFragment.getPageName()).putExtra("act", "20").send();
                new WaLog.Builder().putExtra("page", listFragment.getPageName()).putExtra("tab", listFragment.getTabName()).send();
            }

            @Override
            public final void onLeftClick() {
                SwofConnectEntryActivity.start(FileManagerActivity.this, listFragment.getPageName(),
                        listFragment.getTabName(), fileType, "13");
                // Zero resources mean the share entry screen opens with no transition animation.
                overridePendingTransition(0, 0);

                String page = listFragment.getPageName();
                String tab = listFragment.getTabName();
                WaLog.Builder builder = new WaLog.Builder();
                builder.module = "f_mgr";
                builder.page = "f_mgr";
                builder.action = "share";
                builder.putExtra("page", page).putExtra("tab", tab).send();

                new WaLog.Builder().putExtra("ac", "2").putExtra("page", listFragment.getPageName()).putExtra("act", "19").send();
            }
        });
        // This must come after titleText and bottomView are found above, because resetState and
        // setText use both of them.
        initFileList();
        ShareUtils.applyBackStyle(titleText);
        titleText.setBackgroundDrawable(CommonUtils.createRippleDrawable());
        searchButton.setBackgroundDrawable(CommonUtils.createRippleDrawable());
        searchButton.setColorFilter(titleText.getCurrentTextColor());
        if (fileSelectView == null) {
            fileSelectView = (FileSelectView) findViewById(R.id.eo);
            fileSelectView.setOnFileSelectViewListener(new StateListener() {
                @Override
                public final void start() {
                    WaLog.Builder builder = new WaLog.Builder();
                    builder.logType = "ck";
                    builder.module = "home";
                    builder.ckUrl = "head";
                    builder.page = null;
                    builder.send();
                }

                @Override
                public final void pause() {
                    WaLog.Builder builder = new WaLog.Builder();
                    builder.logType = "ck";
                    builder.module = "home";
                    builder.action = AppConfig.multiSelect ? "lk" : "uk";
                    builder.ckUrl = "selected";
                    builder.page = null;
                    builder.send();
                }

                @Override
                public final void stop() {
                    // While SwofManager reports a transfer has started, only a toast is shown and
                    // nothing is logged.
                    if (SwofManager.getInstance().transferStarted) {
                        UiHelper.showToast(AppContextHolder.context,
                                AppContextHolder.context.getResources().getString(R.string.o8));
                    } else {
                        FileManagerActivity activity = FileManagerActivity.this;
                        if (AppConfig.multiSelect) {
                            // The selection is the send queue itself.
                            if (activity.fileSelectView != null) {
                                activity.fileSelectView.hideAll();
                            }
                        }
                        WaLog.Builder builder = new WaLog.Builder();
                        builder.logType = "ck";
                        builder.module = "home";
                        builder.action = AppConfig.multiSelect ? "lk" : "uk";
                        builder.ckUrl = "se";
                        WaLog.Builder countBuilder =
                                builder.setCount(LinkedTaskManager.getInstance().pendingFiles.size());
                        countBuilder.page = null;
                        countBuilder.send();
                    }
                }
            });
        }
        // This runs last because its multiSelect branch needs fileSelectView, which is set up just
        // above.
        updateSelectState();
    }

    private void initFileList() {
        // Hides the bar and sets mode 0 without clearing pending files or notifying fragments.
        resetState();
        titleText.setText(getTitleText(fileType));
        titleBar.setSelectState(AppConfig.multiSelect);
        Bundle args = new Bundle();
        args.putInt("key_type", fileType);
        args.putString("key_path", path);
        args.putBoolean("key_is_receive", isReceive);
        args.putString("file_name", fileName);
        // A share id of 0 is left out, so the fragment sees no key_r_id at all.
        if (shareId != 0) {
            args.putInt("key_r_id", shareId);
        }
        listFragment = FileListFragment.newInstance(args);
        // commitNow runs the transaction synchronously. The new fragment is therefore attached
        // before updateSelectState's setMode walks the fragment list.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.eg, listFragment,
                        FileListFragment.class.getSimpleName())
                .commitNow();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int type = intent.getIntExtra("key_type", -1);
        // Reloads only for a new, explicit category. For example, fileType 2 with no key_type
        // gives type -1 and no reload; type 4 reloads; type 2 again does not.
        if ((type != -1 || fileType == -1) && type != fileType) {
            fileType = type;
            parseIntent(intent);
            initFileList();
        }
    }

    private void parseIntent(Intent intent) {
        path = intent.getStringExtra("key_path");
        // A missing path starts the list at the root.
        if (path == null) {
            path = "/";
        }
        fileType = intent.getIntExtra("key_type", 0);
        // Defaults to the current shareId, so an intent without key_r_id keeps the id from the
        // earlier intent.
        shareId = intent.getIntExtra("key_r_id", shareId);
        isReceive = intent.getBooleanExtra("key_is_receive", true);
        // When the extra is missing, getStringExtra returns null, which replaces the "" initial
        // value.
        fileName = intent.getStringExtra("file_name");
    }

    /**
     * Maps a category number to its title string. Any number not listed here, including 0, gets
     * the default title.
     */
    private String getTitleText(int type) {
        String text;
        switch (type) {
            case 2:
                text = getResources().getString(R.string.md);
                break;
            case 4:
                text = getResources().getString(R.string.mh);
                break;
            case 5:
                text = getResources().getString(R.string.mi);
                break;
            case 11:
                text = getResources().getString(R.string.nb);
                break;
            case 3:
                text = getResources().getString(R.string.mk);
                break;
            case 1:
                text = getResources().getString(R.string.ah);
                break;
            case 8:
                text = getResources().getString(R.string.files_title_received);
                break;
            case 9:
                text = getResources().getString(R.string.ag);
                break;
            case 14:
                text = getResources().getString(R.string.me);
                break;
            case 16:
                text = getResources().getString(R.string.kj);
                break;
            default:
                text = getResources().getString(R.string.d7);
                break;
        }
        return text;
    }

    public void resetState() {
        // The bottom bar is hidden until a selection shows it.
        bottomView.setVisibility(View.GONE);
        mode = 0;
    }

    /**
     * applyMode updates only this activity's bars and selection. This method also tells the
     * fragments.
     */
    protected final void setMode(int newMode) {
        applyMode(newMode);
        notifyFragments(newMode);
    }

    /**
     * Each attached fragment that implements FileManagerCallback gets true only for mode 1, so
     * modes 0 and 2 both turn its edit mode off.
     */
    final void notifyFragments(int newMode) {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof FileManagerCallback) {
                ((FileManagerCallback) f).setEditMode(newMode == 1);
            }
        }
    }

    @Override
    public final UCShareTitleBar getTitleBar() {
        return titleBar;
    }

    public final void applyMode(int newMode) {
        // This stays true only for mode 1, the only mode that shows the bottom bar's selection
        // layout.
        boolean selectionMode = true;

        this.mode = newMode;
        if (titleBar != null) {
            titleBar.setSelectState(this.mode == 1);
        }
        // Paths are collected here, before the clear below, which runs for mode 2 too and would
        // otherwise empty the source first.
        if (this.mode == 2) {
            // Copy mode: the selected paths are what a paste copies, and the bottom bar turns
            // into the paste bar.
            selectedPaths.clear();
            for (TransportFileBean file : new ArrayList<TransportFileBean>(LinkedTaskManager.getInstance().pendingFiles.values())) {
                selectedPaths.add(file.filePath);
            }
            bottomView.setEditMode(false);
        }
        // Any mode but 1 drops the selection; for example, cancelling from the bottom bar with
        // setMode(0) empties the pending files.
        if (this.mode != 1) {
            LinkedTaskManager.getInstance().clearPendingFiles();
        }
        if (this.mode != 1) {
            selectionMode = false;
        }
        bottomView.setSelectionMode(selectionMode);
    }

    @Override
    public void onBackPressed() {
        // The order is overlay first, then the back handler, then mode, and only then the default
        // back behavior.
        if (OverlayTips.isShowing) {
            OverlayTips.dismiss();
        } else if (backHandler == null || !backHandler.handleBackPressed()) {
            // With multiSelect on, mode 1 is the resting state that updateSelectState sets, so
            // back falls through and leaves the screen.
            if (mode == 1 && !AppConfig.multiSelect) {
                setMode(0);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The title text doubles as a back button.
        if (view == titleText) {
            onBackPressed();
        } else if (view == searchButton) {
            openSearch();
        }
    }

    /**
     * SearchActivity receives the category, page and tab so it can search within the current list.
     */
    final void openSearch() {
        Intent intent = new Intent(AppContextHolder.context, SearchActivity.class);
        intent.putExtra(SearchActivity.entrySourceKey, 1);
        intent.putExtra("key_file_type", fileType);
        intent.putExtra("key_page", listFragment.getPageName());
        intent.putExtra("key_tab", listFragment.getTabName());
        startActivity(intent);
        new WaLog.Builder().putExtra("module", "f_mgr").putExtra("page", listFragment.getStatPage()).putExtra("ck", "search").send();
        new WaLog.Builder().putExtra("ac", "2").putExtra("page", listFragment.getPageName()).putExtra("act", "0").send();
    }

    /**
     * Sends one event per pending file, each with the total count and that file's formatted size;
     * for example, 2 pending files send 2 events, both with count 2. Callers run it before
     * deleteSelectedFiles, whose completion clears the pending files.
     */
    private void reportDeleteConfirm(String result) {
        List<TransportFileBean> selectedFiles = new ArrayList<TransportFileBean>(LinkedTaskManager.getInstance().pendingFiles.values());
        for (TransportFileBean fileEntity : selectedFiles) {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "ck";
            builder.module = "f_mgr";
            builder.page = listFragment.getStatPage();
            builder.action = "del_cfm";
            WaLog.Builder countBuilder = builder.setCount(selectedFiles.size());
            countBuilder.ckUrl = result;
            WaLog.Builder typeBuilder = countBuilder.putExtra("ac_type", "1");
            typeBuilder.size = "" + FileUtils.formatSize(fileEntity.fileSize);
            typeBuilder.send();
        }
    }

    private void pasteFiles() {
        // Copies selectedPaths into the folder the fragment is showing, on a background thread. On
        // success, fragments leave edit mode; on failure, a toast is shown.
        ThreadUtils.runInBackground(new FileCopyTask(selectedPaths, listFragment.getCurrentPath(), new CopyCallback() {
            @Override
            public final void onCopySuccess() {
                notifyFragments(0);
            }

            @Override
            public final void onCopyFailed() {
                UiHelper.showToast(FileManagerActivity.this, getResources().getString(R.string.cb));
            }
        }));
    }

    public final void onDelete() {
        // Storage types -223 and -222 get overlay type 8 with a checkbox. All others get type 11.
        if (-223 != listFragment.getStorageType() && -222 != listFragment.getStorageType()) {
            OverlayTips.showByType(11, this, new OverlayTips.OverlayCallback() {
                @Override
                public final void onConfirm() {
                    // onConfirm only dismisses and logs result "1"; no files are deleted on this
                    // path.
                    OverlayTips.dismiss();
                    reportDeleteConfirm("1");
                    new WaLog.Builder().putExtra("page", listFragment.getPageName()).putExtra("ac", "0").putExtra("cfm", "0").putExtra("disk", "0").send();
                }

                @Override
                public final boolean canDismiss() {
                    OverlayTips.dismiss();
                    reportDeleteConfirm("0");
                    new WaLog.Builder().putExtra("page", listFragment.getPageName()).putExtra("ac", "0").putExtra("cfm", "1").putExtra("disk", "1").send();
                    // Always deletes from disk, with deleteOption true.
                    deleteSelectedFiles(true, true);
                    return true;
                }

                @Override
                public final void onViewReady(View view) {
                }
            });
        } else {
            OverlayTips.showByType(8, this, new OverlayTips.OverlayCallback() {
                @Override
                public final void onConfirm() {
                    OverlayTips.dismiss();
                    reportDeleteConfirm("1");
                    new WaLog.Builder().putExtra("page", listFragment.getPageName()).putExtra("ac", "0").putExtra("cfm", "0").putExtra("disk", "0").send();
                }

                @Override
                public final boolean canDismiss() {
                    reportDeleteConfirm("0");
                    // The checkbox decides whether files leave the disk or only the list. The
                    // checkbox is read, twice, before dismiss is called.
                    deleteSelectedFiles(OverlayTips.isChecked(), false);
                    String checked = OverlayTips.isChecked() ? "1" : "0";
                    new WaLog.Builder().putExtra("page", listFragment.getPageName()).putExtra("ac", "0").putExtra("cfm", "1").putExtra("disk", checked).send();
                    OverlayTips.dismiss();
                    return true;
                }

                @Override
                public final void onViewReady(View view) {
                }
            });
        }
    }

    /**
     * Works on a snapshot of the pending files. Disk deletion reports back through the two
     * Runnables, and list-only removal notifies fragments at once.
     */
    private void deleteSelectedFiles(boolean deleteFromDisk, boolean deleteOption) {
        // Grouped entries are expanded into the files they contain
        List fileEntries = new ArrayList<>();
        // Final, so the success Runnable still sees these entries after the pending map is later
        // cleared.
        final List<TransportFileBean> selectedFiles = new ArrayList<TransportFileBean>(LinkedTaskManager.getInstance().pendingFiles.values());
        for (TransportFileBean fileEntity : selectedFiles) {
            fileEntries.add(fileEntity);
        }
        // When deletion is not from disk, fragments only drop the entries from their lists.
        if (deleteFromDisk) {
            ShareUtils.deleteFiles(this, fileEntries, deleteOption,
                    new Runnable() {
                        @Override
                        public void run() {
                            notifyFilesChanged(selectedFiles);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            UiHelper.showToast(FileManagerActivity.this, getResources().getString(R.string.ju));
                        }
                    });
        } else {
            notifyFilesChanged(selectedFiles);
        }
    }

    /**
     * Tells each FileDeleteListener fragment which entries went away, then empties the selection.
     * applyMode rather than setMode is used, so fragments get no setEditMode call here.
     */
    private void notifyFilesChanged(List<TransportFileBean> fileEntities) {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof FileDeleteListener) {
                ((FileDeleteListener) f).onFilesDeleted(fileEntities);
            }
        }
        LinkedTaskManager.getInstance().clearPendingFiles();
        applyMode(0);
    }

    @Override
    public final int getMode() {
        return mode;
    }

    @Override
    public final void setEditMode(boolean edit) {
        // Maps the boolean to mode 1 or 0. Because it uses applyMode, the fragments that call this
        // are not called back.
        applyMode(edit ? 1 : 0);
    }

    public final void setBackHandler(BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    public final void showBottomBar() {
        // With nothing selected, the bar is left as it is.
        if (listFragment.getSelectedCount() <= 0) {
            return;
        }
        // In multiSelect mode, the bar stays hidden even when files are selected.
        if (!AppConfig.multiSelect) {
            bottomView.show();
        }
    }

    @Override
    public final int getSelectedCount() {
        return listFragment.getSelectedCount();
    }

    @Override
    public void updateBottomBar() {
        // The selection count from the fragment alone decides whether the bar shows.
        if (listFragment.getSelectedCount() > 0) {
            showBottomBar();
        } else {
            bottomView.hide();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public final FileManagerBottomView getBottomView() {
        return bottomView;
    }

    private void updateSelectState() {
        // In multiSelect mode, the selector strip is shown and mode 1 is entered with the bar
        // hidden. Otherwise the strip is hidden, the bar is shown and mode 0 is entered.
        if (AppConfig.multiSelect) {
            fileSelectView.setVisibility(View.VISIBLE);
            fileSelectView.onStart2();
            setMode(1);
            bottomView.hide();
        } else {
            if (fileSelectView != null) {
                fileSelectView.hideAll();
            }
            bottomView.show();
            setMode(0);
        }
    }
}
