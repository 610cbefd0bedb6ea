/*
 * Shows two app lists, installed and downloaded, in grids switched by two tabs, all fed by one
 * TypePresenter over an AppListLoader. A tab click sets currentType, restyles the tabs and asks
 * the presenter for that type. Results come back in onItemsLoaded, which applies them only when
 * their type matches the visible tab. A receiver registered on the app context turns package add
 * and remove broadcasts into the presenter's debounced reload, and onDestroy unregisters it.
 * Scrolling either grid fades and slides the header content out and back in.
 */
package com.ai.vshare.home.share.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.events.listener.ResultCallback;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.home.share.loader.AppListLoader;
import com.ai.vshare.home.share.presenter.TypePresenter;
import com.ai.vshare.home.share.views.adapters.FileAdapter;
import com.ai.vshare.home.share.views.adapters.ItemListAdapter;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.dorrorex.SwofManager;
import com.dorrorex.listener.BottomScrollListener;
import com.dorrorex.model.FileInfoBean;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;

public final class ShareFragment extends BaseShareFragment<FileInfoBean> implements ResultCallback {
    /**
     * Public mutable static codes; they are the values sent as the "type" extra and compared
     * against currentType.
     */
    public static int TYPE_DOWNLOAD = 1;
    public static int TYPE_INSTALL = 2;
    /**
     * Created lazily by createPresenter and shared by both adapters, the tab listeners and the
     * package receiver.
     */
    TypePresenter presenter2;

    private GridViewWithHeaderAndFooter installGrid;
    private GridViewWithHeaderAndFooter downloadGrid;

    private FileAdapter installAdapter;
    private FileAdapter downloadAdapter;

    TextView installTab;
    TextView downloadTab;
    private Drawable tabBackground;
    private Drawable selectedTabBackground;
    private FrameLayout emptyLayout2;
    private RelativeLayout contentLayout2;
    private TextView emptyText;

    /**
     * Which tab is shown; onItemsLoaded drops results whose type differs from it.
     */
    int currentType;
    private FrameLayout emptyPanel;
    private int unselectedTextColor;
    private int selectedTextColor;
    private int borderWidth;
    /**
     * Rest position of the header content, captured in onViewReady and used as the end point of
     * the slide animations.
     */
    private float contentTranslationY;

    /**
     * Guards against registering the package receiver twice if the view is rebuilt.
     */
    private boolean receiverRegistered;
    private PackageReceiver packageReceiver;

    BottomScrollListener scrollListener = new BottomScrollListener() {


        @Override
        public final void onScrollUp() {
            // Fades in only when not fully visible; the threshold tolerates alpha values that land
            // just below 1.0.
            if (contentLayout2.getAlpha() < 0.9999f) {
                ObjectAnimator ani1 = ObjectAnimator.ofFloat(contentLayout2, "alpha", 0.0f, 1.0f);
                // Slides from 500 px above back to the rest offset while alpha goes from 0 to 1,
                // both over 200 ms.
                ObjectAnimator ani2 = ObjectAnimator.ofFloat(contentLayout2, "translationY", -500.0f, contentTranslationY);
                AnimatorSet set = new AnimatorSet();
                set.play(ani1).with(ani2);
                set.setDuration(200);
                set.start();
            }
        }

        @Override
        public final void onScrollDown() {
            // Hides only from full opacity, so a scroll down during a running fade-in does not
            // start a second animation.
            if (contentLayout2.getAlpha() == 1.0f) {
                ObjectAnimator ani1 = ObjectAnimator.ofFloat(contentLayout2, "alpha", 1.0f, 0.0f);
                ObjectAnimator ani2 = ObjectAnimator.ofFloat(contentLayout2, "translationY", contentTranslationY, -500.0f);
                AnimatorSet set = new AnimatorSet();
                set.play(ani1).with(ani2);
                set.setDuration(200);
                set.start();
            }
        }
    };


    @Override
    protected int getLayoutRes() {
        return R.layout.a9;
    }

    @Override
    protected void onViewReady(View layout) {
        super.onViewReady(layout);

        // The active tab's text is white and the inactive one's uses the theme color; the border
        // drawable below uses both colors.
        unselectedTextColor = Color.WHITE;
        selectedTextColor = SwofManager.getInstance().getConfig().themeColor;
        borderWidth = (int) AppContextHolder.context.getResources().getDimension(R.dimen.t);

        tabBackground = getResources().getDrawable(R.drawable.r);
        selectedTabBackground = getResources().getDrawable(R.drawable.s);

        contentLayout.setBackgroundColor(getResources().getColor(R.color.j));  //添加背景
        emptyLayout2 = (FrameLayout) layout.findViewById(R.id.a4);
        contentLayout2 = (RelativeLayout) layout.findViewById(R.id.h1);
        // Read before any scroll animation moves the view, so it holds the layout's own offset.
        contentTranslationY = contentLayout2.getTranslationY();
        emptyPanel = (FrameLayout) contentLayout.findViewById(R.id.de);
        emptyText = (TextView) contentLayout.findViewById(R.id.dd);
        installGrid = (GridViewWithHeaderAndFooter) layout.findViewById(R.id.gz);
        // presenter2 must already exist here; both adapters share it, so it has to be created by
        // createPresenter before this runs.
        installAdapter = new ItemListAdapter(getActivity(), presenter2);

        // Each grid gets its own header and footer instances, because an Android view can have
        // only one parent.
        View footerView = createPaddingView();
        footerView.setBackgroundResource(R.color.bh);

        installGrid.addHeaderView(createItemView());
        installGrid.addFooterView(footerView);

        installGrid.setAdapter(installAdapter);


        downloadGrid = (GridViewWithHeaderAndFooter) layout.findViewById(R.id.h0);
        downloadAdapter = new ItemListAdapter(getActivity(), presenter2);


        View downloadFooterView = createPaddingView();
        downloadFooterView.setBackgroundResource(R.color.bh);

        downloadGrid.addHeaderView(createItemView());
        downloadGrid.addFooterView(downloadFooterView);

        downloadGrid.setAdapter(downloadAdapter);

        View borderView = layout.findViewById(R.id.h3);
        Drawable drawable = CommonUtils.createGradientDrawable(borderWidth, (int) AppContextHolder.context.getResources().getDimension(R.dimen.c), selectedTextColor, unselectedTextColor);
        borderView.setBackgroundDrawable(drawable);

        installTab = (TextView) layout.findViewById(R.id.h2);
        downloadTab = (TextView) layout.findViewById(R.id.gy);
        //默认展示应用列表
        currentType = TYPE_INSTALL;
        // currentType must be set first because switchTab reads it to choose the visible grid.
        switchTab(downloadTab, installTab);

        //注册packageReceiver
        if (!receiverRegistered) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("android.intent.action.PACKAGE_ADDED");
            iFilter.addAction("android.intent.action.PACKAGE_REMOVED");
            // Package broadcasts carry a package: data URI, so without this scheme the filter
            // would match none of them.
            iFilter.addDataScheme("package");
            packageReceiver = new PackageReceiver();
            // Registered on the application context, so it stays active after the view goes until
            // onDestroy unregisters it.
            AppContextHolder.context.registerReceiver(packageReceiver, iFilter);
            receiverRegistered = true;
        }

        installTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                currentType = TYPE_INSTALL;
                switchTab(downloadTab, installTab);
                // sendType also stores the intent in the presenter, so later reloads and accept
                // repeat this tab.
                presenter2.sendType(currentType);

                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "home";
                builder.page = "app";
                builder.ckUrl = "a_install";
                builder.send();
            }
        });

        downloadTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                currentType = TYPE_DOWNLOAD;
                switchTab(installTab, downloadTab);
                presenter2.sendType(currentType);

                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "home";
                builder.page = "app";
                builder.ckUrl = "a_download";
                builder.send();
            }
        });
        // Both grids share one listener, so the header reacts to whichever list is visible.
        downloadGrid.setOnScrollListener(scrollListener);
        installGrid.setOnScrollListener(scrollListener);
    }

    @Override
    protected final ShareContract.ShareView createPresenter() {
        // Returns the same instance on every call, so accept and onViewReady act on the presenter
        // that the adapters hold.
        if (presenter2 == null) {
            presenter2 = new TypePresenter(this, new AppListLoader());
        }
        return presenter2;
    }

    @Override
    protected final String getEmptyText(Context context) {
        // The empty message is a format string filled with a second string resource.
        return String.format(context.getResources().getString(R.string.bi), AppContextHolder.context.getResources().getString(R.string.hj));
    }

    @Override
    protected final View createItemView() {
        // Grid header: a full-width strip of height dimen q holding the inflated category row at
        // height dimen b7.
        LinearLayout paddingView = new LinearLayout(getActivity());
        paddingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) AppContextHolder.context.getResources().getDimension(R.dimen.q)));
        paddingView.setBackgroundColor(getResources().getColor(R.color.bh));

        View categoryView = LayoutInflater.from(AppContextHolder.context).inflate(R.layout.ah, paddingView, false);

        paddingView.addView(categoryView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) AppContextHolder.context.getResources().getDimension(R.dimen.b7)));
        return paddingView;
    }

    @Override
    public final String getPageName() {
        return "app";
    }

    @Override
    public final String getPageCategory() {
        return "home";
    }

    /**
     * to is the tab being activated and from is the one left; the active tab gets white text and a
     * background, the other gets theme-colored text and none.
     */
    private void switchTab(TextView from, TextView to) {
        to.setTextColor(unselectedTextColor);
        from.setTextColor(selectedTextColor);
        //切换背景
        if (to.equals(downloadTab)) {
            to.setBackgroundDrawable(selectedTabBackground);
        } else {
            to.setBackgroundDrawable(tabBackground);
        }
        from.setBackgroundDrawable(null);

        if (currentType == TYPE_INSTALL) {
            installGrid.setVisibility(View.VISIBLE);
            downloadGrid.setVisibility(View.GONE);
        } else {
            installGrid.setVisibility(View.GONE);
            downloadGrid.setVisibility(View.VISIBLE);
            // Only the download tab shows emptyLayout2 when its adapter is empty; switching to
            // install leaves emptyLayout2 as it was.
            if (downloadAdapter.getCount() <= 0) {
                emptyLayout2.setVisibility(View.VISIBLE);
            } else {
                emptyLayout2.setVisibility(View.GONE);
            }
        }
        // The shared empty panel is hidden on every switch; onItemsLoaded or showEmptyView shows
        // it again.
        emptyPanel.setVisibility(View.GONE);
    }

    @Override
    public final void onItemsLoaded(ArrayList<FileInfoBean> items, Intent intent) {
        // Results can arrive after the fragment is detached, when getString would throw.
        if (!isAdded()) {
            return;
        }

        // A missing "type" extra counts as install.
        int type = intent.getIntExtra("type", TYPE_INSTALL);
        // emptyLayout2 is hidden for any result, including one for the other tab.
        emptyLayout2.setVisibility(View.GONE);
        //空列表时
        if (items == null || items.size() == 0) {
            // An empty result clears only its own list, and only while that tab is showing; an
            // empty download result while viewing install changes nothing.
            if (type == TYPE_INSTALL && currentType == TYPE_INSTALL) {
                setInstallTabText("");
                installAdapter.setItems(Collections.<FileInfoBean>emptyList());
                showEmptyView();
            } else if ((type == TYPE_DOWNLOAD) && currentType == TYPE_DOWNLOAD) {
                setDownloadTabText("");
                downloadAdapter.setItems(Collections.<FileInfoBean>emptyList());
                showEmptyView();
            }
            return;
        }
        //重置数量
        String count = "";
        if (items.size() > 0) {
            // Count suffix with two leading spaces, e.g. 12 items makes the tab read its label
            // followed by "  12".
            count = String.valueOf("  " + items.size());
        }
        // Results for the other tab are ignored, so a late install result after switching to
        // download does not overwrite the visible list.
        if (type == TYPE_INSTALL && currentType == TYPE_INSTALL) {
            setInstallTabText(count);
            installAdapter.setItems(items);
            installGrid.setVisibility(View.VISIBLE);
            emptyPanel.setVisibility(View.GONE);
        } else if ((type == TYPE_DOWNLOAD) && currentType == TYPE_DOWNLOAD) {
            setDownloadTabText(count);
            downloadAdapter.setItems(items);
            downloadGrid.setVisibility(View.VISIBLE);
            emptyPanel.setVisibility(View.GONE);
        }
    }

    private void setInstallTabText(String count) {
        installTab.setText(getString(R.string.hi) + count);
    }

    private void setDownloadTabText(String count) {
        downloadTab.setText(getString(R.string.hh) + count);
    }

    @Override
    public void showEmptyView() {
        // Hides both grids whatever the tab; a list shows again only through onItemsLoaded or
        // switchTab.
        downloadGrid.setVisibility(View.GONE);
        installGrid.setVisibility(View.GONE);
        emptyPanel.setVisibility(View.VISIBLE);
        emptyText.setText(getEmptyText(getActivity()));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            // Unregistration errors are swallowed so that a failed unregister cannot break
            // fragment teardown.
            if (receiverRegistered) {
                AppContextHolder.context.unregisterReceiver(packageReceiver);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onStart2() {
        // The adapters stay null until onViewReady runs, hence the checks.
        if (installAdapter != null) {
            installAdapter.refreshItems();
        }
        if (downloadAdapter != null) {
            downloadAdapter.refreshItems();
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final void accept(Object result) {
        // TypePresenter ignores the handleIntent argument, so this reloads whichever type was last
        // requested.
        createPresenter().handleIntent(null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Only the download list is re-requested on resume; the install list is reloaded by
        // package broadcasts.
        if (ShareFragment.this.currentType == ShareFragment.TYPE_DOWNLOAD && presenter2 !=
                null) {
            presenter2.sendType(currentType);
        }
    }

    final class PackageReceiver extends BroadcastReceiver {
        public PackageReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter holds only these two actions, so every broadcast delivered through that
            // registration passes this check.
            if (action.equals("android.intent.action.PACKAGE_ADDED") || action.equals
                    ("android.intent.action.PACKAGE_REMOVED")) {
                // Goes through the presenter's 500 ms debounce, so a quick batch of installs
                // yields one reload of the current type.
                presenter2.showEmpty();
            }
        }
    }
}
