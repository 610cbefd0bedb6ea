/*
 * The junk clean home screen shows a list of cards that the junk-clean scanner fills in. onCreate
 * builds the starting cards and registers the screen for clean events. onPostCreate creates the
 * presenter and, once storage permission is granted, starts it. On Android 5.0 and later, onResume
 * starts the category-4 scan the first time usage access is found granted, and registers a
 * package-removal receiver. Through the view callbacks the presenter adds, updates and removes
 * cards. onDestroy drops the presenter, pending tasks, scan results and caches.
 */
package com.ai.vshare.function.clean.view.activity;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ai.vshare.R;
import com.ai.vshare.VShareApplication;
import com.ai.vshare.base.BaseStatActivity;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.function.clean.model.CardTypes;
import com.ai.vshare.function.clean.model.JunkCardModel;
import com.ai.vshare.function.clean.presenter.CleanMasterPresenter;
import com.ai.vshare.function.clean.view.adapter.JunkCardAdapter;
import com.ai.vshare.function.clean.view.contract.CleanMasterView;
import com.dorrorex.junkclean.cache.JunkCache;
import com.dorrorex.junkclean.constant.Categories;
import com.dorrorex.junkclean.event.JunkCleanEventManager;
import com.dorrorex.junkclean.event.JunkCleanListener;
import com.dorrorex.junkclean.manager.JunkDataManager;
import com.dorrorex.junkclean.manager.ScanTaskManager;
import com.dorrorex.junkclean.model.JunkCategoryInfo;
import com.dorrorex.junkclean.usage.UsageAccessChecker;
import com.ai.vshare.permission.PermissionGroup;
import com.ai.vshare.permission.PermissionHelper;
import com.ai.vshare.util.UiHelper;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 垃圾清理首页。
 *
 */
public class CleanMasterActivity extends BaseStatActivity implements CleanMasterView, JunkCleanListener {
    /**
     * Holds the card list, with an 8dp spacer view above and below it.
     */
    private ListView listView;
    private View emptyView;
    private JunkCardAdapter adapter;
    private CleanMasterPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clean_master);

        listView = findViewById(R.id.cx);
        listView.addHeaderView(createPlaceholderView());
        // The footer spacer is added with selectable set to false, so taps on it do nothing.
        listView.addFooterView(createPlaceholderView(), null, false);
        emptyView = findViewById(R.id.hr);

        findViewById(R.id.rj).setOnClickListener(this);

        adapter = new JunkCardAdapter();
        adapter.setData(createCardList());
        listView.setAdapter(adapter);


        // Registration is paired with the unregister call at the end of onDestroy.
        JunkCleanEventManager.register(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The presenter is created here rather than in onCreate. Until it exists, onResume and
        // scanCategory do nothing.
        presenter = new CleanMasterPresenter(this);

        // 权限确认通过后，调用分析清理接口。拒绝则弹出提示。
        PermissionHelper.with(getContext()).request(new PermissionHelper.PermissionCallback() {
            @Override
            public final void onGranted() {
                presenter.start();
            }

            @Override
            public final void onDenied() {
                hideLoading();
                UiHelper.showToast(CleanMasterActivity.this, getString(R.string.g5));
            }
        }, PermissionGroup.STORAGE);
    }

    /**
     * Starting cards are types 0 and 2. Type 6 is added only on API 21 and later, when usage
     * access can be granted but has not been yet.
     */
    private List<JunkCardModel> createCardList() {
        final List<JunkCardModel> models = new ArrayList<>();
        models.add(JunkCardModel.of(0));
        models.add(JunkCardModel.of(2));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 5.0以下的系统不会有加速item
            if (UsageAccessChecker.isAvailable(this) && !UsageAccessChecker.isGranted(this))
                models.add(JunkCardModel.of(6));
        }
        return models;
    }

    private View createPlaceholderView() {
        final View view = new View(this);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                CommonUtils.dpToPx(8.0F)));
        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 检测权限状态，获得权限时更新界面状态
        if (this.presenter != null) {
            CleanMasterPresenter presenter = this.presenter;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean granted = UsageAccessChecker.isGranted(VShareApplication.getAppContext());
                // The usageScanStarted flag makes this run once per presenter, for example on the
                // first resume after the user comes back having granted usage access.
                if (!presenter.usageScanStarted && granted) {
                    presenter.view.markCleanDone();
                    // Category 4 is scanned only here, which is why scanCategory skips it.
                    ScanTaskManager.getInstance().startScan(4, presenter);
                    presenter.usageScanStarted = true;
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.intent.action.PACKAGE_REMOVED");
                    filter.addDataScheme("package");
                    // The receiver is registered only on this path, which is why onDestroy wraps
                    // the unregister in a try.
                    presenter.view.getContext().registerReceiver(presenter.packageReceiver, filter);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.rj) {
            onBackPressed();
        }
    }

    @Override
    protected final String getPageName() {
        return "41";
    }

    @Override
    protected final String getPageCategory() {
        return "clean";
    }

    @Override
    public final Handler getHandler() {
        return getUiHandler();
    }

    @Override
    public final void updateItem(JunkCategoryInfo categoryInfo) {
        // A negative card type means the category has no card, so the update is ignored.
        final int type = CardTypes.fromCategory(categoryInfo.type);
        if (type >= 0) {
            final JunkCardModel model = JunkCardModel.of(type);
            model.categoryInfo = categoryInfo;
            model.update();
            // A card is kept only if it has category info, a size of 0 or more, and at least one
            // item; otherwise its card is removed.
            if (model.categoryInfo != null && model.categoryInfo.size >= 0L && model.categoryInfo.items.size() != 0) {
                adapter.cards.put(model.cardType, model);
            } else {
                adapter.cards.remove(Integer.valueOf(model.cardType));
            }
            adapter.refresh();
        }
    }

    @Override
    public final void showLoading() {
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void hideLoading() {
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // 取消扫描任务回调监听
            JunkCleanEventManager.unregister(presenter);
            // 释放未完成的扫描任务
            ScanTaskManager.getInstance().tasks.clear();
            // 释放最近一次扫描的结果
            JunkDataManager.clearScanResult();
            // 释放临时缓存的数据
            JunkCache cache = JunkCache.getInstance();
            // The null check sits outside the lock, while the clear and the null-out run under the
            // JunkCache class lock.
            if (cache.pendingItems != null) {
                synchronized (JunkCache.class) {
                    cache.pendingItems.clear();
                    cache.pendingItems = null;
                }
            }
            cache.items.clear();
            try {
                presenter.view.getContext().unregisterReceiver(presenter.packageReceiver);
            } catch (Exception e) {
                // 接收器只在获得权限后注册，可能未注册
            }
            // 设置为空，以待下次初始化
            presenter = null;
        }
        // 取消回调监听
        JunkCleanEventManager.unregister(this);
    }

    @Override
    public final void onEvent(int eventType, TransportFileBean fileEntry) {
        // no-op
    }

    @Override
    public final void scanCategory(int category) {
        // 所有和presenter相关有联系的操作，都前置检测presenter不空
        if (presenter != null) {
            // The category argument is ignored; every category in Categories.ALL except 4 is
            // scanned.
            final int[] as = Categories.ALL;
            for (int type : as) {
                if (type != 4) presenter.scan(type);
            }
        }
    }

    @Override
    public final void markCleanDone() {
        if (adapter != null) {
            if (adapter.cards != null) {
                // The card for category 4 is set to state 1. If it has not been added yet, nothing
                // changes.
                final JunkCardModel model = adapter.cards.get(CardTypes.fromCategory(4));
                if (model != null) {
                    model.state = 1;
                    adapter.refresh();
                }
            }
        }
    }

    @Override
    public final void removeItem(int category) {
        if (adapter != null) {
            if (adapter.cards != null) {
                // The card type is boxed so the card is looked up by key; the list is refreshed
                // even if adapter.cards is null.
                adapter.cards.remove(Integer.valueOf(CardTypes.fromCategory(category)));
            }
            adapter.refresh();
        }
    }

    @Override
    public void onBackPressed() {
        if (OverlayTips.isShowing) {
            OverlayTips.dismiss();
        } else {
            super.onBackPressed();
        }
    }
}
