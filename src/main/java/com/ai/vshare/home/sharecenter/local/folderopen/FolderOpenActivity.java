/*
 * Shows the files of one folder, or of one transfer record, as tabs keyed by numeric file-type
 * codes, with a selection bar that can be dismissed. onCreate reads the intent extras, sets the
 * title and views, then starts a background load: FolderFileLoader handles the "real" folder type
 * and RecordFileLoader handles everything else, and both report back through onFilesLoaded.
 * onFilesLoaded copies each group into the public per-type lists, builds a map from tab position
 * to page type and installs a new FolderPagerAdapter. It then pushes the data into any
 * FolderTabFragment the fragment manager already holds. Back presses first leave a temporary
 * select mode before finishing the activity.
 */
package com.ai.vshare.home.sharecenter.local.folderopen;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseFragment;
import com.ai.vshare.base.BaseLayoutActivity;
import com.ai.vshare.home.share.views.FilePathFragment;
import com.ai.vshare.widget.SlidingTabLayout;
import com.dorrorex.SwofManager;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件夹打开的  activity
 */
public class FolderOpenActivity extends BaseLayoutActivity implements FilesLoadedListener {
    /**
     * Comes from the "keyPath" extra, or "" when that extra is absent. Its file name becomes the
     * title, and it is handed to the path tab as both of its path arguments.
     */
    private String path = "";//当前目录
    /**
     * Holds the page types present in the last loaded map, always ordered 4, 3, 5, 2, 14 whatever
     * order the map has.
     */
    private List<Integer> pageTypes = new ArrayList<>();
    private FileManagerSelectView selectView;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * "real" sends loading to FolderFileLoader and allows the path tab. Any other value loads by
     * recordId through RecordFileLoader.
     */
    private String fileType = "real";
    /**
     * From "kfileType". Only -1, the default, or 0 let onFilesLoaded add the path tab, type 6.
     */
    private int fileTypeFilter = -1;
    private FolderPagerAdapter pagerAdapter;
    private boolean showTitle = true;
    /**
     * While true, and permanentShow is false, a back press closes the selection bar instead of
     * finishing.
     */
    public boolean selectMode = false;
    /**
     * From "key_check_show". When true, select mode is on from the start and back always finishes
     * the activity.
     */
    private boolean permanentShow = false;

    /**
     * Filled only by storeFiles, which replaces each list's contents wholesale on every load.
     */
    public List<TransportFileBean> type2Files = new ArrayList<>();
    public List<TransportFileBean> type3Files = new ArrayList<>();
    public List<TransportFileBean> type4Files = new ArrayList<>();
    public List<TransportFileBean> type5Files = new ArrayList<>();
    public List<TransportFileBean> type14Files = new ArrayList<>();

    /**
     * Set to true the first time a group of that type arrives. Nothing here resets them.
     */
    public boolean type2Loaded;
    public boolean type3Loaded;
    public boolean type4Loaded;
    public boolean type5Loaded;
    public boolean type14Loaded;

    /**
     * Re-reads the "key_titile" extra on every call, defaulting to true, and caches the result in
     * showTitle.
     */
    protected final boolean isTitleShown() {
        showTitle = getIntent().getBooleanExtra("key_titile", true);
        return showTitle;
    }

    @Override
    public void onBackPressed() {
        // A temporary select mode is undone in place: the bar is hidden and LinkedTaskManager's
        // pending files are cleared, so a later back press finishes the activity.
        if (!selectMode || permanentShow) {
            super.onBackPressed();
        } else {
            selectMode = false;
            selectView.hide();
            LinkedTaskManager.getInstance().clearPendingFiles();
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.files_folder_open;
    }

    @Override
    protected final String getPageName() {
        return "fmo";
    }

    @Override
    protected final String getPageCategory() {
        return "f_m";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // selectView is assigned only in onCreate, hence the null guard before it is detached from
        // the LinkedTaskManager singleton.
        if (selectView != null) {
            LinkedTaskManager.getInstance().removeFileListener(selectView);
        }
    }

    private ProgressBar progressBar;
    /**
     * From "keyRecordId", default 0. Passed to RecordFileLoader only when fileType is not "real".
     */
    private int recordId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取参数
        path = getIntent().getStringExtra("keyPath") != null ? getIntent().getStringExtra("keyPath") : "";
        fileType = getIntent().getStringExtra("fodertype") != null ? getIntent().getStringExtra("fodertype") : "real";
        fileTypeFilter = getIntent().getIntExtra("kfileType", -1);
        recordId = getIntent().getIntExtra("keyRecordId", 0);
        permanentShow = getIntent().getBooleanExtra("key_check_show", false);
        //设置 文件名称
        String folderName = FileUtils.getFileName(path);
        // titleView comes from BaseLayoutActivity. A missing path gives FileUtils.getFileName the
        // empty string.
        titleView.setText(folderName);
        if (!isTitleShown()) {
            titleView.setVisibility(View.GONE);
        }

        tabLayout = (SlidingTabLayout) findViewById(R.id.jj);
        progressBar = (ProgressBar) findViewById(R.id.h5);
        tabLayout.setIndicatorColor(SwofManager.getInstance().getConfig().accentColor);
        tabLayout.setTextSelectColor(SwofManager.getInstance().getConfig().accentColor);

        viewPager = (ViewPager) findViewById(R.id.tv);
        selectView = (FileManagerSelectView) findViewById(R.id.eo);
        // A permanent bar forces select mode on, so onBackPressed never takes the hide branch.
        if (permanentShow) {
            selectMode = true;
            selectView.setPermanentShow(true);
        }
        selectView.setOnFileSelectViewListener(new FileSelectViewListener() {
        });

        // The loader singleton's folderType is written first and then read back, so the branch
        // tests the same value as fileType. Both tasks receive this activity as the
        // FilesLoadedListener that later gets onFilesLoaded.
        FolderFileLoader.Holder.INSTANCE.folderType = fileType;
        FolderFileLoader state = FolderFileLoader.Holder.INSTANCE;
        int id = recordId;
        if (state.folderType.equals("real")) {
            ThreadUtils.runInBackground(state.loadTask(path, this));
        } else {
            ThreadUtils.runOnWorkThread(RecordFileLoader.loadTask(id, this));
        }
    }

    @Override
    public final void onFilesLoaded(Map<Integer, List<TransportFileBean>> files) {
        progressBar.setVisibility(View.GONE);
        // Cleared so that a second load does not append duplicate tabs.
        pageTypes.clear();
        // This fixed check order sets the tab order. For example, a map with keys {2, 4} yields
        // pageTypes [4, 2].
        if (files.containsKey(4)) {
            pageTypes.add(4);
            storeFiles(files.get(4), 4);
        }
        if (files.containsKey(3)) {
            pageTypes.add(3);
            storeFiles(files.get(3), 3);
        }
        if (files.containsKey(5)) {
            pageTypes.add(5);
            storeFiles(files.get(5), 5);
        }
        if (files.containsKey(2)) {
            pageTypes.add(2);
            storeFiles(files.get(2), 2);
        }
        if (files.containsKey(14)) {
            pageTypes.add(14);
            storeFiles(files.get(14), 14);
        }
        // Maps tab position to page type, using the current size as the key so positions stay
        // dense from 0. For example, pageTypes [4, 2] become {0:4, 1:2}, and a real folder with
        // filter -1 then gets {2:6} added below.
        HashMap<Integer, Integer> tempPageTypes = new HashMap<>();
        for (int pageType : pageTypes) {
            switch (pageType) {
                case 2:
                    tempPageTypes.put(tempPageTypes.size(), 2);
                    break;
                case 3:
                    tempPageTypes.put(tempPageTypes.size(), 3);
                    break;
                case 4:
                    tempPageTypes.put(tempPageTypes.size(), 4);
                    break;
                case 5:
                    tempPageTypes.put(tempPageTypes.size(), 5);
                    break;
                case 14:
                    tempPageTypes.put(tempPageTypes.size(), 14);
                    break;
            }
        }
        // Type 6 is the FilePathFragment tab. It is offered only for real folders whose filter is
        // -1 or 0.
        if ("real".equals(fileType) && (fileTypeFilter == -1 || fileTypeFilter == 0)) {
            tempPageTypes.put(tempPageTypes.size(), 6);
        }

        // No tabs shows the empty message, and one tab hides the strip and zeroes the pager
        // margins. Otherwise the view cg is shown. An adapter is installed in every case,
        // including an empty one.
        if (tempPageTypes.size() == 0) {
            findViewById(R.id.h3).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.h2)).setText(getString(R.string.files_folder_empty));
        } else if (tempPageTypes.size() == 1 && tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
            ((FrameLayout.LayoutParams) viewPager.getLayoutParams()).setMargins(0, 0, 0, 0);
        } else {
            findViewById(R.id.cg).setVisibility(View.VISIBLE);
        }
        // A new adapter with its own fragment cache is built on each load. It gets the application
        // context only for reading tab titles.
        pagerAdapter = new FolderPagerAdapter(AppContextHolder.context, getSupportFragmentManager(), tempPageTypes);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        // Only fragments the manager already holds are updated here. Fragments that getItem
        // creates later do not receive data through this call.
        refreshTabFragments(files);
    }

    /**
     * Copies one group into the list for its type and marks that type loaded. Unknown types fall
     * through and are ignored.
     */
    private void storeFiles(final List<TransportFileBean> files, int pageType) {
        switch (pageType) {
            case 2:
                type2Files.clear();
                type2Files.addAll(files);
                type2Loaded = true;
                break;
            case 3:
                type3Files.clear();
                type3Files.addAll(files);
                type3Loaded = true;
                break;
            case 14:
                type14Files.clear();
                type14Files.addAll(files);
                type14Loaded = true;
                break;
            case 4:
                type4Files.clear();
                type4Files.addAll(files);
                type4Loaded = true;
                break;

            case 5:
                type5Files.clear();
                type5Files.addAll(files);
                type5Loaded = true;
                break;
            default:
                break;
        }
    }

    /**
     * FolderTabFragments are matched by their tabType. A missing or empty group switches the
     * fragment to its empty state; otherwise it shows content, and the data goes to its adapter
     * only if that adapter exists. Other fragments, such as the path tab, are skipped.
     */
    private void refreshTabFragments(Map<Integer, List<TransportFileBean>> files) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        //刷新已经显示的tab
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) instanceof FolderTabFragment) {
                FolderTabFragment fg = (FolderTabFragment) fragments.get(i);
                List<TransportFileBean> datas = files.get(fg.tabType);
                if (datas == null || datas.isEmpty()) {
                    fg.showEmpty();
                    fg.hideLoading();
                } else {
                    fg.showContent();
                    fg.hideLoading();
                    if (fg.adapter != null) {
                        fg.adapter.setData(datas);
                    }
                }
            }
        }
    }

    /**
     * Builds tab fragments from the position-to-type map and keeps its own cache keyed by
     * position, alongside the fragment manager.
     */
    private final class FolderPagerAdapter extends FragmentPagerAdapter {
        private HashMap<Integer, BaseFragment> fragmentCache = new HashMap<>();
        private HashMap<Integer, Integer> pageTypes;
        private Context context;

        public FolderPagerAdapter(Context context, FragmentManager fm, HashMap<Integer, Integer> pageTypes) {
            super(fm);
            this.pageTypes = pageTypes;
            this.context = context;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            // A cached position returns the same instance. Otherwise a fragment is built by type,
            // and an unknown type caches and returns null.
            if (fragmentCache.containsKey(position)) {
                fragment = fragmentCache.get(position);
            } else {
                switch (pageTypes.get(position)) {
                    case 2:
                        fragment = FolderTabFragment.newInstance(2);
                        break;
                    case 3:
                        fragment = FolderTabFragment.newInstance(3);
                        break;
                    case 4:
                        fragment = FolderTabFragment.newInstance(4);
                        break;
                    case 5:
                        fragment = FolderTabFragment.newInstance(5);
                        break;
                    case 6:
                        fragment = FilePathFragment.newInstance(6, path, path);
                        break;
                    case 14:
                        fragment = FolderTabFragment.newInstance(14);
                        break;
                    default:
                        break;
                }
                ((HashMap) fragmentCache).put(position, fragment);
            }
            return fragment;
        }

        @Override
        public final int getCount() {
            // The tab count equals the number of positions in the map.
            return pageTypes.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // Stays "" for any type without a case, so that tab gets an empty title.
            String title = "";
            switch (pageTypes.get(position)) {
                case 2:
                    title = context.getResources().getString(R.string.md);
                    break;
                case 3:
                    title = context.getResources().getString(R.string.mk);
                    break;
                case 4:
                    title = context.getResources().getString(R.string.mh);
                    break;
                case 5:
                    title = context.getResources().getString(R.string.mi);
                    break;
                case 6:
                    title = context.getResources().getString(R.string.mf);
                    break;
                case 14:
                    title = context.getResources().getString(R.string.files_tab_docs);
                    break;
                default:
                    break;
            }
            return title;
        }
    }
}
