/*
 * The screen side of CleanMasterPresenter: it gives the presenter the handler that updates are
 * posted to, and takes card updates and removals for each junk category.
 */
package com.ai.vshare.function.clean.view.contract;

import android.content.Context;
import android.os.Handler;

import com.dorrorex.junkclean.model.JunkCategoryInfo;

public interface CleanMasterView {
    Handler getHandler();

    Context getContext();

    void updateItem(JunkCategoryInfo categoryInfo);

    /** Shows the screen's empty state. */
    void showLoading();

    void hideLoading();

    void scanCategory(int category);

    void markCleanDone();

    void removeItem(int category);
}
