/*
 * Shows a file-manager screen with four file-type tabs, a storage usage bar and a multi-select
 * mode for sending files. In onCreate the activity builds the tab map, the pager and the selection
 * bar, and it adds itself to the StorageStats listener list. Each onResume asks StorageStats to
 * update, and onStorageChanged redraws the bar from that shared instance. The selectionMode flag
 * and the TransferManager selection are shared state. The menu, cancel, send-confirm and back
 * paths each set or clear the flag, and the menu, confirm and back paths also reset the selection.
 * onDestroy undoes the registrations and drops the adapter's references.
 */
package com.ai.vshare.function.filemanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseActivity;
import com.ai.vshare.base.BaseFragment;
import com.ai.vshare.callback.FileSelectCallback;
import com.ai.vshare.graphics.DrawableUtils;
import com.ai.vshare.home.search.SearchActivity;
import com.ai.vshare.home.sharecenter.local.view.FileSelectView;
import com.ai.vshare.listener.storage.StorageListener;
import com.ai.vshare.permission.PermissionDialogs;
import com.ai.vshare.permission.PermissionDialogs.PermissionHintListener;
import com.ai.vshare.share.ShareUtils;
import com.ai.vshare.widget.MenuPopup;
import com.ai.vshare.widget.SingleSourceTitleBar;
import com.ai.vshare.widget.SlidingTabLayout;
import com.dorrorex.stats.StatsEvent;
import com.dorrorex.stats.StatsReporter;
import com.dorrorex.transport.TransferManager;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.DensityUtil;
import com.dorrorex.util.SizeFormatter;
import com.dorrorex.util.StorageVolumes;
import com.dorrorex.util.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class FileManagerOperateActivity extends BaseActivity implements StorageListener {
    protected SingleSourceTitleBar titleBar;
    protected MenuPopup menuPopup;
    /**
     * True while the user is picking files. The menu item sets it, and cancel, send-confirm and
     * back clear it.
     */
    public boolean selectionMode = false;
    protected FileSelectView fileSelectView;
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private LinearLayout segmentApps;
    private LinearLayout segmentImage;
    private LinearLayout segmentAudio;
    private LinearLayout segmentSystem;
    private TextView storageText;
    /**
     * Its tabTypes map is also read by the search click to pick the file type for the current tab.
     */
    private TabPagerAdapter pagerAdapter;
    private ImageView menuButton;
    private View searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l);
        setupTitle(R.string.co, findViewById(R.id.rg), (TextView) findViewById(R.id.rj));
        storageText = (TextView) findViewById(R.id.f9);
        segmentApps = (LinearLayout) findViewById(R.id.i1);
        segmentImage= (LinearLayout) findViewById(R.id.i2);
        segmentAudio= (LinearLayout) findViewById(R.id.i4);
        segmentSystem = (LinearLayout) findViewById(R.id.i5);
        menuButton = (ImageView) findViewById(R.id.b5);

        searchView = findViewById(R.id.q5);
        searchView.setOnClickListener(this);
        menuButton.setBackgroundDrawable(DensityUtil.createDrawable(this.getResources().getColor(R.color.e5)));
        menuButton.setOnClickListener(this);
        titleBar = (SingleSourceTitleBar) findViewById(R.id.fh);
        titleBar.setEnable(true);

        findViewById(R.id.rj).setOnClickListener(this);

        tabLayout = (SlidingTabLayout) findViewById(R.id.jj);
        viewPager = (ViewPager) findViewById(R.id.tv);

        // tab position -> file type
        HashMap<Integer, Integer> tabTypes = new HashMap<Integer, Integer>();
        tabTypes.put(0, 4);
        tabTypes.put(1, 3);
        tabTypes.put(2, 5);
        tabTypes.put(3, 2);

        pagerAdapter = new TabPagerAdapter(AppContextHolder.context,getSupportFragmentManager(), tabTypes);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);

        fileSelectView = (FileSelectView) findViewById(R.id.eo);
        fileSelectView.setBottomCenterText(R.string.hz);
        fileSelectView.setShowMB(true);
        fileSelectView.setOnFileSelectViewListener(new FileSelectCallback() {
            @Override
            public final void onSelectionChanged() {
            }

            @Override
            public final void onCancel() {
                selectionMode = false;
                fileSelectView.hidePopup();
            }

            @Override
            public final void onSend() {
                // The dialog's confirm callback runs the send. Dismissing the dialog only closes
                // it and leaves selection mode and the selected files unchanged.
                PermissionDialogs.show(11, FileManagerOperateActivity.this, new PermissionHintListener() {
                    @Override
                    public final void onDismiss() {
                        PermissionDialogs.dismiss();
                    }

                    @Override
                    public final boolean onConfirm() {
                        PermissionDialogs.dismiss();
                        selectionMode = false;
                        // The selected files are read as an argument here, before refreshAll below
                        // resets the TransferManager selection. The first Runnable refreshes the
                        // screen again and the second shows a short toast.
                        ShareUtils.startShare(FileManagerOperateActivity.this, TransferManager.getInstance().getSelectedFiles(), true, new Runnable() {
                            @Override
                            public void run() {
                                refreshAll();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {

                                ToastUtil.show(FileManagerOperateActivity.this, getResources().getString(R.string.ju), Toast.LENGTH_SHORT);
                            }
                        });
                        // Refreshes right away without waiting for either share callback, so the
                        // list and storage bar update as soon as the share starts.
                        refreshAll();
                        fileSelectView.hidePopup();
                        return true;
                    }

                    @Override
                    public final void onBindView(View view) {
                    }
                });
            }
        });

        // Registration lets onStorageChanged run when StorageStats notifies its listeners.
        // onDestroy removes it again.
        StorageStats.Holder.instance.listeners.add(this);

        Drawable drawable = menuButton.getDrawable();
        int color= this.getResources().getColor(R.color.aq);
        DrawableUtils.tint(drawable, color);
    }
    public final SingleSourceTitleBar getTitleBar() {
        return titleBar;
    }
    /**
     * Redraws the storage bar, clears the shared file selection, then asks every fragment to
     * reload. Each fragment from the support FragmentManager is cast to FileListFragment, so only
     * that fragment type may be attached to this activity.
     */
    final void refreshAll() {
        // update the storage bar
        updateStorageInfo();
        TransferManager.getInstance().reset();
       List<Fragment> tabList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : tabList) {
            FileListFragment file = (FileListFragment) fragment;
            file.refresh();
        }
    }

    /**
     * Sums the capacity of every volume in StorageVolumes.paths. The primary external storage path
     * counts only while it is mounted, and any other path is always measured. The used part is the
     * sum of the four category sizes from StorageStats.
     */
    private void updateStorageInfo() {
        StorageStats storageStats = StorageStats.Holder.instance;
        long totalSize = 0;
        StorageVolumes storageVolume = StorageVolumes.getInstance();
        for (String str : storageVolume.paths) {
            if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(str)) {
                File file = new File(str);
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    StatFs fs = new StatFs(file.getPath());
                    // Below API 18 the int block size and count are widened to long before
                    // multiplying. For example, 4096-byte blocks times 1,000,000 blocks is about
                    // 4.1e9, which is more than an int can hold.
                    totalSize += Build.VERSION.SDK_INT >= 18 ? fs.getBlockSizeLong() * fs.getBlockCountLong() : (long) fs.getBlockSize() * (long) fs.getBlockCount();
                }
            } else {
                File file = new File(str);
                StatFs fs = new StatFs(file.getPath());
                totalSize += Build.VERSION.SDK_INT >= 18 ? fs.getBlockSizeLong() * fs.getBlockCountLong() : (long) fs.getBlockSize() * (long) fs.getBlockCount();
            }
        }
        // A zero total hides the bar, which also keeps the weight divisions below from dividing by
        // zero.
        if (totalSize == 0) {
            findViewById(R.id.ar).setVisibility(View.GONE);
        } else {
            long appSize = storageStats.getAppsSize();
            long audioSize = storageStats.getAudioSize();
            long imageSize = storageStats.getImageSize();
            long systemSize = storageStats.getSystemSize();
            long usedSize = appSize + audioSize + imageSize + systemSize;
            // formatSize returns two strings that are joined into one label, once for the used
            // size and once for the total.
            String[] usedParts = SizeFormatter.formatSize(usedSize);
            String unit = usedParts[0] + usedParts[1];
            String[] totalParts = SizeFormatter.formatSize(totalSize);
            String unit2 = totalParts[0] + totalParts[1];
            // Each weight is that category's share of the total. For example, with a 64 GB total
            // and 8 GB of apps, the apps segment gets 0.125. The free segment gets what is left,
            // (total minus used) divided by total, so the five weights add up to 1.
            setLayoutWeight(segmentApps, (float) appSize / totalSize);
            setLayoutWeight(segmentImage, (float) imageSize/ totalSize);
            setLayoutWeight(segmentAudio, (float) audioSize / totalSize);
            setLayoutWeight(segmentSystem, (float) systemSize/ totalSize);
            setLayoutWeight(findViewById(R.id.i3), (float) (totalSize - usedSize) / totalSize);
            storageText.setText(String.format(getString(2131624098), unit, unit2));
        }
    }

    /**
     * Requires a view whose parent is a LinearLayout, because the params are cast to
     * LinearLayout.LayoutParams. Calling setLayoutParams again makes the new weight take effect in
     * the next layout pass.
     */
    private static void setLayoutWeight(View view, float weight) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.weight = weight;
        view.setLayoutParams(layoutParams);
    }

    @Override
    protected final String getStatPageName() {
        return "fmo";
    }
    @Override
    protected final String getStatCategory() {
        return "f_m";
    }
    /**
     * Called through the StorageStats listener list after stats change, for example after the
     * update that onResume requests.
     */
    @Override
    public final void onStorageChanged() {
        updateStorageInfo();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        Intent intent;
        switch (view.getId()) {
            case R.id.b5:
                // The popup is built on first click and then reused, so its one item and its
                // listener are created only once.
                if (menuPopup == null) {
                    final MenuPopup menuPopup0 = new MenuPopup(this, getWindow());
                    menuPopup0.addItem(getResources().getString(R.string.hv), 0, (new View.OnClickListener() {
                        public final void onClick(View view) {
                            // The item was added with tag 0. Choosing it enters selection mode
                            // only if the screen is not already in it, and clears any earlier
                            // selection first so the new pick starts empty. A statistics click
                            // event is sent at the same time.
                            switch (((Integer) view.getTag()).intValue()) {
                                case 0:
                                    if (!selectionMode) {
                                        selectionMode = true;
                                        TransferManager.getInstance().reset();
                                        StatsEvent.StatsEventBuilder builder= new StatsEvent.StatsEventBuilder();
                                        builder.eventType = "ck";
                                        builder.pageName = getStatCategory();
                                        builder.category = getStatPageName();
                                        builder.label = "menu_se";
                                        builder.send();
                                    }
                                    menuPopup0.dismiss();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }));
                    menuPopup = menuPopup0;
                    // The content is measured before the first showAsDropDown, so the popup has a
                    // size ready when it is anchored under the menu button.
                    menuPopup.getContentView().measure(ViewGroup.LayoutParams.MATCH_PARENT, -1);
                }
                menuPopup.showAsDropDown(menuButton, 0, 0);
                break;
            case R.id.q5:
                // Type 6 is sent when the adapter or tab layout is missing. Otherwise the current
                // tab's code is looked up, so on tab 1 the search opens with type 3.
                int fileType = 6;
                intent = new Intent(this, SearchActivity.class);
                if (pagerAdapter != null && tabLayout != null) {
                    fileType = pagerAdapter.tabTypes.get(tabLayout.getCurrentTab());
                }
                intent.putExtra("key_file_type", fileType);
                startActivity(intent);
                StatsReporter.record("f_m",  "fmo", "search");
                break;
            case R.id.rj:
                this.onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The instanceof test is also false for null, so unregistering is skipped if the view was
        // never found.
        if (fileSelectView instanceof FileSelectView) {
            TransferManager.getInstance().unregisterListener(fileSelectView);
        }
        if (pagerAdapter != null) {
            // Drops the adapter's context, its map and its cached fragments so they are no longer
            // held after the activity ends. Any later getItem or getPageTitle call would need
            // these fields.
            pagerAdapter.context = null;
            pagerAdapter.tabTypes = null;
            pagerAdapter.fragmentCache.clear();
            pagerAdapter.fragmentCache = null;
        }

        if (viewPager != null) {
            viewPager.removeAllViews();
        }
        fileSelectView.listener = null;

        // The check before remove means a second destroy, or one without registration, leaves the
        // shared list unchanged.
        StorageStats storageStats = StorageStats.Holder.instance;
        if (storageStats.listeners.contains(this)) {
            storageStats.listeners.remove(this);
        }
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back only leaves that mode, hides the selection bar and clears the
        // selected files. It does not finish the activity.
        if(selectionMode) {
            selectionMode = false;
            fileSelectView.hidePopup();
            TransferManager.getInstance().reset();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Static, so it keeps no reference to the activity. Its context comes from AppContextHolder in
     * onCreate.
     */
    private static final class TabPagerAdapter extends FragmentPagerAdapter {
        HashMap<Integer, Integer> tabTypes;
        Context context;
        /**
         * Caches one fragment per pager position so repeated getItem calls return the same
         * instance.
         */
        HashMap<Integer, BaseFragment> fragmentCache = new HashMap<>();

        public TabPagerAdapter(Context context, FragmentManager fragmentManager, HashMap<Integer, Integer> tabTypes) {
            super(fragmentManager);
            this.tabTypes = tabTypes;
            this.context = context;
        }

        @Override
        public final Fragment getItem(int position) {
            // A position already in the cache returns its stored fragment, and this includes a
            // stored null.
            if (fragmentCache.containsKey(position)) {
                return fragmentCache.get(position);
            }
            // A position missing from tabTypes makes the unboxing throw a NullPointerException. A
            // type code outside 2 to 5 leaves fragment null, and that null is cached and returned.
            int tabType = tabTypes.get(position);
            Fragment fragment = null;
            switch (tabType) {
                case 2:
                    fragment = FileListFragment.newInstance(2);
                    break;
                case 3:
                    fragment = FileListFragment.newInstance(3);
                    break;
                case 4:
                    fragment = FileListFragment.newInstance(4);
                    break;
                case 5:
                    fragment = FileListFragment.newInstance(5);
                    break;
                default:
                    break;
            }
            ((HashMap) fragmentCache).put (position, fragment);
            return fragment;
        }

        @Override
        public final int getCount() {
            // Equals the number of map entries, which is four as built in onCreate.
            int count = tabTypes.size();
            return count;
        }



        @Override
        public final CharSequence getPageTitle(int position) {
            // Uses the same position-to-type lookup as getItem. An unknown type gives an empty
            // title.
            int tabType = tabTypes.get(position);
            String titleStr = "";
            switch (tabType) {
                case 2:
                    titleStr = context.getResources().getString(R.string.md);
                    break;
                case 3:
                    titleStr = context.getResources().getString(R.string.mk);
                    break;
                case 4:
                    titleStr = context.getResources().getString(R.string.mh);
                    break;
                case 5:
                    titleStr = context.getResources().getString(R.string.mi);
                    break;
                default:
                    break;
            }
            return titleStr;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the shared stats to recompute each time the screen returns to the foreground. This
        // activity is already registered as a listener from onCreate.
        StorageStats.Holder.instance.update();
    }
}
