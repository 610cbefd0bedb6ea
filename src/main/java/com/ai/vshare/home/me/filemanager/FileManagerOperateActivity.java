/*
 * Shows storage use as a weighted bar plus four swipeable tabs, each a FileManagerFragment for one
 * file type. getDefaultMapList maps tab positions to types and drives fragment creation, tab
 * titles and the tab opened from the "fileType" extra. The overflow menu enters edit mode. The
 * FileSelectView's stop callback then asks for confirmation, deletes the selected files, drops
 * them from FileManager's lists and refreshes the bar and every tab. The FileManager singleton
 * holds sizes, selection and scan state; this page registers as its scan listener, rescans on each
 * resume and unregisters on destroy.
 */
package com.ai.vshare.home.me.filemanager;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseFragment;
import com.ai.vshare.base.BaseStatActivity;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.events.listener.ResultCallback;
import com.ai.vshare.events.listener.StateListener;
import com.ai.vshare.widget.FileSelectView;
import com.ai.vshare.widget.MenuPopup;
import com.ai.vshare.widget.SlidingTabLayout;
import com.dorrorex.SwofManager;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.stats.WaLog;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class FileManagerOperateActivity extends BaseStatActivity implements ResultCallback {
    /**
     * True while the user is picking files to delete. The menu item sets it; back, the select
     * view's start callback and the deletion path clear it.
     */
    public boolean editMode = false;
    private TextView storageText;
    private LinearLayout imageSegment;
    private LinearLayout videoSegment;
    private LinearLayout audioSegment;
    private LinearLayout appSegment;
    private ImageView menuButton;
    private MenuPopup menuPopup;
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;

    /**
     * Selection bar whose start callback leaves edit mode and whose stop callback starts the
     * deletion; its listener is cleared on destroy.
     */
    FileSelectView fileSelectView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g);
        applyTitleStyle(R.string.b_, findViewById(R.id.j5), (TextView) findViewById(R.id.j7));
        storageText = (TextView) findViewById(R.id.cd);
        imageSegment = (LinearLayout) findViewById(R.id.du);
        videoSegment = (LinearLayout) findViewById(R.id.dv);
        audioSegment = (LinearLayout) findViewById(R.id.dx);
        appSegment = (LinearLayout) findViewById(R.id.dy);
        menuButton = (ImageView) findViewById(R.id.ah);
        menuButton.setOnClickListener(this);

        findViewById(R.id.j7).setOnClickListener(this);
        tabLayout = (SlidingTabLayout) findViewById(R.id.ep);

        tabLayout.setIndicatorColor(SwofManager.getInstance().getConfig().themeColor);
        tabLayout.setTextSelectColor(SwofManager.getInstance().getConfig().themeColor);

        viewPager = (ViewPager) findViewById(R.id.ke);
        Context con = AppContextHolder.context;
        // The application context is used only for tab titles; fragments are held by this
        // activity's support fragment manager.
        pagerAdapter = new TabPagerAdapter(con, getSupportFragmentManager(), getDefaultMapList());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);

        // Maps the incoming "fileType" to the tab holding that category, for example 3 opens tab 1
        // and 5 opens tab 2; other values stay on tab 0.
        int index = getIntent().getIntExtra("fileType", 0);
        // Each case targets the tab whose mapped type equals the extra, so 2 opens tab 3 and 4
        // opens tab 0, matching getDefaultMapList.
        switch (index) {
            case 2:
                viewPager.setCurrentItem(3);
                break;
            case 3:
                viewPager.setCurrentItem(1);
                break;
            case 4:
                viewPager.setCurrentItem(0);
                break;
            case 5:
                viewPager.setCurrentItem(2);
                break;
            default:
                break;
        }

        fileSelectView = (FileSelectView)findViewById(R.id.c7);
        fileSelectView.setOnFileSelectViewListener(new StateListener() {
            @Override
            public final void start() {
                editMode = false;
                fileSelectView.hideAll();
            }

            @Override
            public final void pause() {

            }

            @Override
            public final void stop() {
                final FileManagerOperateActivity activity = FileManagerOperateActivity.this;
                // Overlay type 11 is the confirmation. onConfirm only dismisses it; the deletion
                // itself runs in canDismiss.
                OverlayTips.showByType(11, activity, new OverlayTips.OverlayCallback() {
                    @Override
                    public void onViewReady(View view) {

                    }

                    @Override
                    public void onConfirm() {
                        OverlayTips.dismiss();
                    }

                    @Override
                    public boolean canDismiss() {
                        OverlayTips.dismiss();
                        activity.editMode = false;
                        FileManager manager = FileManager.getInstance();
                        // Each selected file is deleted from disk first, then removed from its
                        // category list by type: 2 video, 6 app, 1 audio, 5 doc. Other types are
                        // only deleted from disk.
                        for (TransportFileBean item : manager.getSelectedList()) {
                            FileUtils.deleteFileAndScan(item.filePath);
                            if (item.type == 2) {
                                manager.removeVideo(item);
                            } else if (item.type == 6) {
                                manager.removeApp(item);
                            } else if (item.type == 1) {
                                manager.removeAudio(item);
                            } else if (item.type == 5) {
                                manager.removeDoc(item);
                            }
                        }

                        activity.updateStorageInfo();
                        // Cleared only after the loop, because the loop reads the selected list;
                        // clearing it first would delete nothing.
                        FileManager.getInstance().clearSelected();

                        final List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                        for (Fragment fragment : fragments) {
                            // Every fragment the manager holds is cast, so only
                            // FileManagerFragment instances may be attached to this activity's
                            // support fragment manager.
                            FileManagerFragment fileManagerFragment = (FileManagerFragment) fragment;
                            if (fileManagerFragment.adapter != null) {
                                // Tabs with no adapter yet are skipped. The rest reload their
                                // current list, and setFiles also resyncs their checkboxes with
                                // the now-empty selection.
                                fileManagerFragment.adapter.setFiles(fileManagerFragment.getCurrentList());
                                fileManagerFragment.adapter.notifyDataSetChanged();
                            }
                        }

                        return true;
                    }
                });
            }
        });
        updateStorageInfo();
        FileManager.getInstance().addScanListener(this);
    }

    /**
     * Sizes the bar segments as fractions of the external storage volume and writes the used and
     * total text. Call it again whenever FileManager's sizes or scan state change.
     */
    public final void updateStorageInfo() {
        FileManager manager = FileManager.getInstance();
        File root = Environment.getExternalStorageDirectory();
        StatFs fileStats = new StatFs(root.getPath());
        long blockSize, blockTotals;
        // The long getters exist from API 18; below that the int results are widened to long.
        if (Build.VERSION.SDK_INT >= 18) {
            blockSize = fileStats.getBlockSizeLong();
            blockTotals = fileStats.getBlockCountLong();
        } else {
            blockSize = fileStats.getBlockSize();
            blockTotals = fileStats.getBlockCount();
        }
        // For example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes, computed in long
        // so the product does not overflow.
        long total = blockTotals * blockSize;
        // A zero total hides the bar row and avoids dividing by zero in the weights below.
        if (total == 0L) {
            findViewById(R.id.a8).setVisibility(View.GONE);
        } else {
            // Used space counts only the four category sizes FileManager tracks.
            long used = manager.apkSize + manager.docSize + manager.audioSize + manager.videoSize;
            String[] usedText = FileUtils.formatSizeParts(used);
            String[] totalText = FileUtils.formatSizeParts(total);
            // Weights are shares of the whole volume. With 100 GB total, 20 GB of video and 30 GB
            // used, the video segment gets 0.2 and the free segment 0.7.
            float w1 = (float) manager.apkSize / total;
            float w2 = (float) manager.videoSize / total;
            float w3 = (float) manager.audioSize / total;
            float w4 = (float) manager.docSize / total;
            float w5 = (float) (total - used) / total;
            if (FileManager.getInstance().scanCompleted) {
                // Each segment gets its own category's share; docs (images included) fill the
                // first segment.
                setViewWeight(imageSegment, w4);
                setViewWeight(videoSegment, w2);
                setViewWeight(audioSegment, w3);
                setViewWeight(appSegment, w1);
                setViewWeight(findViewById(R.id.dw), w5);
                storageText.setText(String.format(
                        getString(R.string.bt), usedText[0]+usedText[1], totalText[0]+totalText[1]
                ));
            } else {
                // Until the scan completes, the weights are left unchanged and the used amount
                // reads "0".
                storageText.setText(String.format(
                        getString(R.string.bt), "0", totalText[0]+totalText[1]
                ));
            }
        }
    }

    /**
     * The view's parent must be a LinearLayout for the cast to hold. Setting the params again
     * makes the new weight take effect on the next layout.
     */
    private static void setViewWeight(View view, float weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = weight;
        view.setLayoutParams(params);
    }

    @Override protected final String getPageName() {
        return "fmo";
    }

    @Override protected final String getPageCategory() {
        return "f_m";
    }


    // Maps tab position to file category type
    private HashMap<Integer, Integer> getDefaultMapList() {
        // Four entries, so getCount reports four tabs.
        HashMap<Integer, Integer> fileTypeFragment = new HashMap<>();
        fileTypeFragment.put(0, 4);
        fileTypeFragment.put(1, 3);
        fileTypeFragment.put(2, 5);
        fileTypeFragment.put(3, 2);
        return fileTypeFragment;
    }
    /**
     * Called by FileManager as a scan listener; the argument is ignored and the bar is recomputed
     * from FileManager's current sizes.
     */
    @Override
    public final void accept(Object o) {
        updateStorageInfo();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.j7:
                onBackPressed();
                break;
            case R.id.ah:
                // The popup is built on the first tap and reused after that; it holds one item,
                // tagged 0.
                if (menuPopup == null) {
                    final MenuPopup popup = new MenuPopup(this, getWindow());
                    View.OnClickListener itemListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch ((Integer) v.getTag()) {
                                case 0:
                                    // Entering edit mode clears any earlier selection and logs the
                                    // click. The popup closes whether or not edit mode was already
                                    // on.
                                    if (!editMode) {
                                        editMode = true;
                                        FileManager.getInstance().clearSelected();
                                        WaLog.Builder builder = new WaLog.Builder();
                                        builder.logType = "ck";
                                        builder.module = "f_m";
                                        builder.ckUrl = "feedback";
                                        builder.send();
                                    }
                                    popup.dismiss();
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    String title = popup.context.getResources().getString(R.string.ds);
                    TextView item = new TextView(popup.context);
                    item.setGravity(Gravity.CENTER);
                    item.setText(title);
                    item.setTextColor(popup.context.getResources().getColor(R.color.k));
                    item.setTag(Integer.valueOf(0));
                    item.setCompoundDrawablePadding(CommonUtils.dpToPx(5));
                    item.setOnClickListener(itemListener);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, CommonUtils.dpToPx(50));
                    params.gravity = Gravity.LEFT;
                    item.setPadding(CommonUtils.dpToPx(40), 0, CommonUtils.dpToPx(40), 0);
                    popup.container.addView(item, params);
                    menuPopup = popup;
                }
                // Drops down from the menu button, shifted 50dp left and 10dp down.
                menuPopup.showAsDropDown(menuButton, CommonUtils.dpToPx(-50), CommonUtils.dpToPx(10));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unhooks this page and its select view from the FileManager singleton so it stops calling
        // into the finished activity.
        FileManager.getInstance().removeChangeListener(fileSelectView);
        fileSelectView.listener = null;
        FileManager.getInstance().removeScanListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode, hiding the select view and clearing the selection. Only
        // outside edit mode does it close the page.
        if (editMode) {
            editMode = false;
            fileSelectView.hideAll();
            FileManager.getInstance().clearSelected();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The media scan runs on a worker thread, not the main thread, each time the page resumes.
        ThreadUtils.runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                FileManager manager = FileManager.getInstance();
                // The rescan is skipped when FileManager has no scanner.
                if (manager.mediaScanner != null) {
                    manager.mediaScanner.scan();
                }
            }
        });
    }

    /**
     * Creates each tab's fragment on first request and caches it by position, so later getItem
     * calls return the same instance.
     */
    private static final class TabPagerAdapter extends FragmentPagerAdapter {
        private Context context;
        private HashMap<Integer, BaseFragment> fragments = new HashMap<>();
        private HashMap<Integer, Integer> fileTypes;

        public TabPagerAdapter(Context context, FragmentManager fragmentManager, HashMap<Integer, Integer> types) {
            super(fragmentManager);
            fileTypes = types;
            this.context = context;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            if (fragments.containsKey(position)) {
                fragment = fragments.get(position);
            } else {
                // A type outside 2 to 5 leaves fragment null, and the null is still cached. The
                // raw HashMap cast below lets a Fragment-typed value go into the
                // BaseFragment-valued map.
                switch (fileTypes.get(position)) {
                    case 2:
                        fragment = FileManagerFragment.newInstance(2);
                        break;
                    case 3:
                        fragment = FileManagerFragment.newInstance(3);
                        break;
                    case 4:
                        fragment = FileManagerFragment.newInstance(4);
                        break;
                    case 5:
                        fragment = FileManagerFragment.newInstance(5);
                        break;
                    default:
                        break;
                }
                ((HashMap) fragments).put(position, fragment);
            }
            return fragment;
        }

        @Override
        public final int getCount() {
            return fileTypes.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            String title = "";
            // A type outside 2 to 5 gets an empty title.
            switch (fileTypes.get(position)) {
                case 2:
                    title = context.getResources().getString(R.string.gj);
                    break;
                case 3:
                    title = context.getResources().getString(R.string.gq);
                    break;
                case 4:
                    title = context.getResources().getString(R.string.gn);
                    break;
                case 5:
                    title = context.getResources().getString(R.string.go);
                    break;
                default:
                    break;
            }
            return title;
        }
    }
}
