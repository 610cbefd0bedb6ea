/*
 * Shows device photos in one of three views on a single screen: a sectioned list (mode 2, camera
 * tab), a folder list (mode 0, blume tab) and a thumbnail grid with a breadcrumb header (any other
 * mode, filled by results with photoKey 1). switchTab picks the visible view and records
 * currentTab. Tab clicks then ask the PhotoPresenter for data through sendPhotoKey. onItemsLoaded
 * applies a result only when the intent's photoKey matches currentTab, and it updates the tab
 * counts as it goes. All three views share one scroll listener that fades the toolbar in and out,
 * and isSelected takes the grid back to the folder list.
 */
package com.ai.vshare.home.share.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.home.share.loader.PhotoLoader;
import com.ai.vshare.home.share.presenter.PhotoPresenter;
import com.ai.vshare.home.share.views.adapters.FileAdapter;
import com.ai.vshare.home.share.views.adapters.FolderListAdapter;
import com.ai.vshare.home.share.views.adapters.SectionGridAdapter;
import com.ai.vshare.home.share.views.adapters.ThumbnailGridAdapter;
import com.ai.vshare.widget.CrumbPathWidget;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.dorrorex.SwofManager;
import com.dorrorex.listener.BottomScrollListener;
import com.dorrorex.model.FileGroup;
import com.dorrorex.model.MediaFileBean;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

public final class PhotoFragment extends MediaShareFragment<FileGroup> {
    /**
     * The mode shown: 0 is the folder list, 2 the sectioned list, and any other value the grid.
     * Only switchTab sets it, and onItemsLoaded uses it to filter results.
     */
    int currentTab;
    TextView cameraTab;
    /**
     * -1 is the color int 0xFFFFFFFF, opaque white.
     */
    private int normalTextColor;
    TextView blumeTab;
    private int selectedTextColor;
    private int tabPadding;
    private Drawable selectedTabBackground;
    private Drawable normalTabBackground;
    private FrameLayout emptyContainer;
    private TextView emptyText;
    private RelativeLayout toolbarLayout;
    /**
     * Resting translation, captured in onViewReady. The toolbar animations move between this value
     * and -500.
     */
    private float toolbarTranslationY;
    private GridViewWithHeaderAndFooter photoGridView;
    private AbsListView photoListView;
    private AbsListView docListView;
    private FileAdapter photoListAdapter;

    private FileAdapter docAdapter;
    ThumbnailGridAdapter photoGridAdapter;
    /**
     * Total taken from the first entry of a mode 2 result; decreaseAlbumCount counts down from it.
     */
    private int albumCount;
    private CrumbPathWidget crumbPathWidget;
    private PhotoLoader photoLoader;
    PhotoPresenter photoPresenter;
    /**
     * Label of the breadcrumb root, read from a string resource. A tap on it returns to mode 0.
     */
    String rootPath = "";
    /**
     * onScrollUp replays the show animation unless alpha is already about 1. onScrollDown hides
     * the toolbar only when alpha is exactly 1. So a scroll down during a show animation, for
     * example at alpha 0.5, is ignored, while a scroll up at that point restarts the show from
     * alpha 0.
     */
    BottomScrollListener scrollListener = new BottomScrollListener() {
        @Override
        public final void onScrollUp() {
            if (toolbarLayout.getAlpha() < 0.9999f) {
                PhotoFragment.this.showToolbar();
            }
        }

        @Override
        public final void onScrollDown() {
            if (toolbarLayout.getAlpha() == 1.0f) {
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(toolbarLayout, "alpha", new float[]{1.0f, 0.0f});
                ObjectAnimator slideUp = ObjectAnimator.ofFloat(toolbarLayout, "translationY", new float[]{toolbarTranslationY, -500.0f});
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(fadeOut).with(slideUp);
                animatorSet.setDuration(200);
                animatorSet.start();
            }
        }
    };

    public PhotoFragment() {
        super(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    @Override
    protected final int getLayoutRes() {
        return R.layout.ab;
    }

    @Override
    protected final void onViewReady(View view) {
        super.onViewReady(view);
        this.normalTextColor = -1;
        // Selected tabs use the text color from SwofManager's config.
        this.selectedTextColor = SwofManager.getInstance().getConfig().textColor;
        this.tabPadding = (int) AppContextHolder.context.getResources().getDimension(R.dimen.t);
        this.selectedTabBackground = getResources().getDrawable(R.drawable.r);
        this.normalTabBackground = getResources().getDrawable(R.drawable.s);
        this.emptyContainer = (FrameLayout) this.contentLayout.findViewById(R.id.de);
        this.emptyText = (TextView) this.contentLayout.findViewById(R.id.dd);
        this.toolbarLayout = (RelativeLayout) view.findViewById(R.id.i4);
        this.toolbarTranslationY = this.toolbarLayout.getTranslationY();
        this.photoGridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.hx);
        // The grid adapter is made before the folder list adapter, which receives it along with
        // the fragment.
        this.photoGridAdapter = new ThumbnailGridAdapter(view.getContext(), this.photoPresenter);
        LinearLayout headerView = createHeaderView();
        // Header and padding footer are added before setAdapter.
        this.photoGridView.addHeaderView(headerView);
        this.photoGridView.addFooterView(createPaddingView());
        this.photoGridView.setAdapter(this.photoGridAdapter);
        this.crumbPathWidget = (CrumbPathWidget) headerView.findViewById(R.id.ht);
        this.rootPath = view.getContext().getResources().getString(R.string.cv);
        this.crumbPathWidget.setRoot(this.rootPath, this.rootPath, this.rootPath);
        this.crumbPathWidget.setOnPathClickListener(new CrumbPathWidget.PathClickListener() {
            @Override
            public final void onPathClick(String path) {
                // Only a tap on the root crumb does anything; deeper crumbs are ignored.
                if (StringUtils.sameContent(PhotoFragment.this.rootPath, path)) {
                    PhotoFragment.this.switchTab(0, path);
                }
            }
        });
        this.photoListView = (AbsListView) view.findViewById(R.id.i0);
        this.photoListAdapter = new FolderListAdapter(view.getContext(), this.photoPresenter, this.photoGridAdapter, this);
        ListView listView = (ListView) this.photoListView;
        listView.addHeaderView(createItemView());
        listView.addFooterView(createPaddingView(), null, false);
        listView.setAdapter(this.photoListAdapter);
        // The tab bar background is built from the tab padding, a dimension, and the selected and
        // normal text colors.
        view.findViewById(R.id.i7).setBackgroundDrawable(CommonUtils.createGradientDrawable(this.tabPadding, (int) AppContextHolder.context.getResources().getDimension(R.dimen.c), this.selectedTextColor, this.normalTextColor));
        this.cameraTab = (TextView) view.findViewById(R.id.i5);
        this.blumeTab = (TextView) view.findViewById(R.id.i3);
        this.docListView = (AbsListView) view.findViewById(R.id.hv);
        this.docAdapter = new SectionGridAdapter(view.getContext(), this.photoPresenter, this);
        ListView docList = (ListView) this.docListView;
        docList.setClickable(false);
        docList.addHeaderView(createItemView());
        docList.addFooterView(createPaddingView(), null, false);
        docList.setAdapter(this.docAdapter);
        // Starts in mode 2 with the same tab styling as a camera tab click, but requests no data
        // here. The load comes from onResume, which clicks the camera tab while currentTab is 2.
        updateTabs(this.blumeTab, this.cameraTab);
        switchTab(2, null);
        this.photoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TransportFileBean transportFileBean = (TransportFileBean) photoGridAdapter.getItem(position);
                if (transportFileBean != null) {
                    onItemClicked(transportFileBean);
                }
            }
        });
        this.cameraTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // switchTab runs before sendPhotoKey, so the key sent is the mode just set, which
                // is 2 here.
                updateTabs(blumeTab, cameraTab);
                switchTab(2, null);
                photoPresenter.sendPhotoKey(currentTab);
                // Logs the click; ckUrl tells the two tabs apart.
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "home";
                builder.page = "photo";
                builder.ckUrl = "p_camera";
                builder.send();
            }
        });
        this.blumeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Same order as the camera handler, but mode 0 is the key sent.
                updateTabs(cameraTab, blumeTab);
                switchTab(0, null);
                photoPresenter.sendPhotoKey(currentTab);
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "home";
                builder.page = "photo";
                builder.ckUrl = "p_blume";
                builder.send();
            }
        });
        // One listener for all three views, so the toolbar reacts whichever view is visible.
        this.photoGridView.setOnScrollListener(this.scrollListener);
        this.docListView.setOnScrollListener(this.scrollListener);
        this.photoListView.setOnScrollListener(this.scrollListener);
    }

    /**
     * Modes other than 0 and 2 open the grid, show the toolbar and show path in the breadcrumb, so
     * path must be the folder name in that case.
     */
    public final void switchTab(int tab, String path) {
        // Each branch hides emptyContainer, so an empty message from an earlier mode never covers
        // the new view. For example, switchTab(1, name) shows the toolbar, the grid, and name in
        // the breadcrumb.
        if (tab == 0) {
            this.photoListView.setVisibility(View.VISIBLE);
            this.photoGridView.setVisibility(View.GONE);
            this.docListView.setVisibility(View.GONE);
            this.emptyContainer.setVisibility(View.GONE);
        } else if (tab == 2) {
            this.photoListView.setVisibility(View.GONE);
            this.photoGridView.setVisibility(View.GONE);
            this.docListView.setVisibility(View.VISIBLE);
            this.emptyContainer.setVisibility(View.GONE);
        } else {
            showToolbar();
            this.photoListView.setVisibility(View.GONE);
            this.photoGridView.setVisibility(View.VISIBLE);
            this.docListView.setVisibility(View.GONE);
            this.emptyContainer.setVisibility(View.GONE);
            this.crumbPathWidget.showPath(path, false);
        }
        // Set after the views change. onItemsLoaded applies a result only when its photoKey equals
        // this value.
        this.currentTab = tab;
    }

    /**
     * The first argument gets selectedTextColor and no background. The second gets normalTextColor
     * plus a background: selectedTabBackground if the first argument is blumeTab, otherwise
     * normalTabBackground. The camera click passes blumeTab first, and the blume click passes
     * cameraTab first.
     */
    private void updateTabs(TextView selectedTab, TextView normalTab) {
        normalTab.setTextColor(this.normalTextColor);
        selectedTab.setTextColor(this.selectedTextColor);
        if (selectedTab.equals(this.blumeTab)) {
            normalTab.setBackgroundDrawable(this.selectedTabBackground);
        } else {
            normalTab.setBackgroundDrawable(this.normalTabBackground);
        }
        selectedTab.setBackgroundDrawable(null);
    }

    @Override
    protected final View createItemView() {
        // Header row for the two lists: R.dimen.b8 high with a colored background, holding an
        // inflated R.layout.ah that is R.dimen.b7 high.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) AppContextHolder.context.getResources().getDimension(R.dimen.b8)));
        linearLayout.setBackgroundColor(getResources().getColor(R.color.bh));
        linearLayout.addView(LayoutInflater.from(AppContextHolder.context).inflate(R.layout.ah, linearLayout, false), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) AppContextHolder.context.getResources().getDimension(R.dimen.b7)));
        return linearLayout;
    }

    @Override
    protected final LinearLayout createHeaderView() {
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(AppContextHolder.context).inflate(R.layout.ag, this.contentLayout, false);
        // Inflated against contentLayout without attaching, then given list layout params (full
        // width, wrap content) so it can serve as the grid's header.
        linearLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        return linearLayout;
    }

    @Override
    public final void onItemsLoaded(ArrayList items, Intent intent) {
        boolean matchesTab;
        // Results that arrive while the fragment is not added are dropped, so the count setters
        // never call getString while detached.
        if (isAdded()) {
            // A missing photoKey counts as 2. The intent itself must not be null.
            int photoKey = intent.getIntExtra("photoKey", 2);
            // An empty result counts only when its key matches the shown mode, 0 or 2: then the
            // adapter is cleared, the tab count is reset and the empty view is shown. Empty mode 1
            // results, and results for a mode no longer shown, are dropped. For example, a camera
            // result that arrives after a switch to mode 0 leaves the folder list untouched.
            if (items == null || items.isEmpty()) {
                if (photoKey == 0 && this.currentTab == 0) {
                    setBlumeCount(0);
                    this.photoListAdapter.setItems(Collections.emptyList());
                    matchesTab = true;
                } else if (photoKey == 2 && this.currentTab == 2) {
                    this.albumCount = 0;
                    setCameraCount(0);
                    this.docAdapter.setItems(Collections.emptyList());
                    matchesTab = true;
                } else {
                    matchesTab = false;
                }
                if (matchesTab) {
                    showEmptyView();
                    return;
                }
                return;
            }
            if (photoKey == 0 && this.currentTab == 0) {
                this.photoListAdapter.setItems(items);
                setBlumeCount(items.size());
            } else if (photoKey == 2 && this.currentTab == 2) {
                // The first entry only carries the total count
                this.albumCount = ((MediaFileBean) items.get(0)).count;
                setCameraCount(this.albumCount);
                // Removes the count entry from the caller's list before the adapter gets it. For
                // example, five entries whose first has count 120 give the label suffix "  120"
                // and four rows.
                items.remove(0);
                this.docAdapter.setItems(items);
            } else if (photoKey == 1 && this.currentTab == 1) {
                this.photoGridAdapter.setItems(items);
            }
        }
    }

    private void setBlumeCount(int count) {
        // Adds two spaces and the number only for a positive count, so 0 shows the bare label.
        String suffix = count > 0 ? String.valueOf("  " + count) : "";
        this.blumeTab.setText(getString(R.string.hf) + suffix);
    }

    private void setCameraCount(int count) {
        String suffix = count > 0 ? String.valueOf("  " + count) : "";
        this.cameraTab.setText(getString(R.string.hg) + suffix);
    }

    /**
     * Shows albumCount minus one, floored at 0, in the camera label. With albumCount at 1 or 0,
     * the number disappears and the empty view appears.
     */
    public final void decreaseAlbumCount() {
        int count = this.albumCount - 1;
        if (count < 0) {
            count = 0;
        }
        setCameraCount(count);
        if (count == 0) {
            showEmptyView();
        }
    }

    @Override
    protected final ShareContract.ShareView createPresenter() {
        // Lazy, so one PhotoPresenter and one PhotoLoader serve all adapters and tab requests.
        if (this.photoPresenter == null) {
            this.photoLoader = new PhotoLoader();
            this.photoPresenter = new PhotoPresenter(this, this.photoLoader);
        }
        return this.photoPresenter;
    }

    /**
     * Back handling: from the grid it returns to the folder list (mode 0) and returns true. In
     * modes 0 and 2 it returns false.
     */
    @Override
    public final boolean isSelected() {
        if (this.currentTab == 0 || this.currentTab == 2) {
            return false;
        }
        switchTab(0, null);
        return true;
    }

    @Override
    protected final String getEmptyText(Context context) {
        return String.format(context.getResources().getString(R.string.bi), new Object[]{context.getResources().getString(R.string.hl)});
    }

    @Override
    public final String getPageName() {
        return "photo";
    }

    @Override
    public final String getPageCategory() {
        return "home";
    }

    /**
     * Always animates from alpha 0 and -500 back to the resting translation over 200 ms, whatever
     * state the toolbar is in.
     */
    private void showToolbar() {
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this.toolbarLayout, "alpha", new float[]{0.0f, 1.0f});
        ObjectAnimator slideDown = ObjectAnimator.ofFloat(this.toolbarLayout, "translationY", new float[]{-500.0f, this.toolbarTranslationY});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(fadeIn).with(slideDown);
        animatorSet.setDuration(200);
        animatorSet.start();
    }

    /**
     * Hides all three views and rebuilds the text from getEmptyText each time.
     */
    @Override
    public void showEmptyView() {
        this.photoListView.setVisibility(View.GONE);
        this.docListView.setVisibility(View.GONE);
        this.photoGridView.setVisibility(View.GONE);
        this.emptyContainer.setVisibility(View.VISIBLE);
        this.emptyText.setText(getEmptyText(getActivity()));
    }

    /**
     * Each adapter is refreshed only if it has already been built.
     */
    @Override
    public final void onStart2() {
        if (this.photoListAdapter != null) {
            this.photoListAdapter.refreshItems();
        }
        if (this.docAdapter != null) {
            this.docAdapter.refreshItems();
        }
        if (this.photoGridAdapter != null) {
            this.photoGridAdapter.refreshItems();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs only in mode 2. The click restyles the tabs, reloads camera data through
        // sendPhotoKey and also sends the click log, on every resume.
        if (this.cameraTab != null && this.currentTab == 2) {
            this.cameraTab.performClick();
        }
    }
}
