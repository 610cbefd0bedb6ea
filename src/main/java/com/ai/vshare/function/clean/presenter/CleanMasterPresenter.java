/*
 * Connects the junk scanner and the clean events to a CleanMasterView. Scans are started per
 * category with this presenter as listener, and each scan result or finished clean is posted to
 * the view's handler before the cards change. After each update it chooses between the cards and
 * the empty state, but only once no scan is running. start registers it for the clean events that
 * onEvent handles.
 */
package com.ai.vshare.function.clean.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ai.vshare.function.clean.view.contract.CleanMasterView;
import com.dorrorex.junkclean.constant.Categories;
import com.dorrorex.junkclean.event.JunkCleanEventManager;
import com.dorrorex.junkclean.event.JunkCleanListener;
import com.dorrorex.junkclean.manager.JunkDataManager;
import com.dorrorex.junkclean.manager.ScanTaskManager;
import com.dorrorex.junkclean.model.JunkCategoryInfo;
import com.dorrorex.model.TransportFileBean;

/**
 * Scans the junk categories and keeps the cards of CleanMasterActivity up to date.
 */
public final class CleanMasterPresenter implements JunkCleanListener, ScanTaskManager.ScanListener {
    public final CleanMasterView view;
    /** Set once the recent-apps category (which needs usage access) has been scanned. */
    public boolean usageScanStarted;
    /** An uninstalled app changes the recent-apps and residual categories: both are scanned again. */
    public final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both scans report to this presenter, so each category arrives separately in
            // onScanFinished.
            scan(Categories.USAGE);
            scan(Categories.RESIDUAL);
        }
    };

    public CleanMasterPresenter(CleanMasterView view) {
        this.view = view;
    }

    public void start() {
        JunkCleanEventManager.register(this);
        view.hideLoading();
        view.scanCategory(-1);
    }

    public void scan(int category) {
        ScanTaskManager.getInstance().startScan(category, this);
    }

    @Override
    public void onScanFinished(final JunkCategoryInfo info) {
        // Posting through the view's handler keeps the view calls on the handler's thread,
        // whatever thread the scan finished on.
        view.getHandler().post(new Runnable() {
            @Override
            public void run() {
                view.updateItem(info);
                showEmptyStateIfClean();
            }
        });
    }

    /** After a clean, each category keeps its card only while junk is left in it. */
    @Override
    public void onEvent(int eventType, TransportFileBean fileEntry) {
        if (eventType != EVENT_CLEAN_FINISHED) {
            return;
        }
        view.getHandler().post(new Runnable() {
            @Override
            public void run() {
                for (int category : Categories.ALL) {
                    JunkCategoryInfo info = JunkDataManager.getResult(category);
                    // A category with no result at all counts as cleaned, the same as one with no
                    // items.
                    if (info == null || info.items.isEmpty()) {
                        view.removeItem(category);
                    } else {
                        view.updateItem(info);
                    }
                }
                showEmptyStateIfClean();
            }
        });
    }

    private void showEmptyStateIfClean() {
        // While any scan runs the screen is left as it is, so a category still being scanned never
        // makes the screen look empty.
        if (ScanTaskManager.getInstance().isScanning()) {
            return;
        }
        for (int category : Categories.ALL) {
            JunkCategoryInfo info = JunkDataManager.getResult(category);
            if (info != null && !info.items.isEmpty()) {
                view.hideLoading();
                return;
            }
        }
        view.showLoading();
    }
}
