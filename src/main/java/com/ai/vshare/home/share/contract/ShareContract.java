/*
 * Declares the two interfaces of the file-sharing screens. ShareView is implemented by a screen to
 * load images, show items, update selection state and report its item count. ShareCallback
 * receives loading, selection, refresh and scroll events. Both are generic over TransportFileBean
 * subtypes, so each list kind keeps its own item type.
 */
package com.ai.vshare.home.share.contract;

import android.content.Intent;
import android.widget.ImageView;

import com.ai.vshare.base.callback.Callback;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.model.TransportFileBean;

import java.util.ArrayList;

/**
 * Contract interfaces for the file-sharing feature.
 */
public interface ShareContract {

    /**
     * View side of the share contract.
     */
    interface ShareView<T extends TransportFileBean> extends Callback {
        void handleIntent(Intent intent);

        void loadImage(ImageView imageView, String path);

        void updateSelection(SelectView selectView, ImageView imageView, boolean isActivity, T t);

        void showFileItem(T t);

        void refresh();

        void showEmpty();

        int getItemCount();
    }

    /**
     * Callback interface that handles user actions, loaded data and UI state changes.
     */
    public interface ShareCallback<T extends TransportFileBean> {
        void hideEmptyView();
        void showEmptyView();

        /**
         * Receives the loaded list together with the Intent that requested it, the same pairing
         * that DataLoader.LoadCallback.onLoaded uses.
         */
        void onItemsLoaded(ArrayList<T> arrayList, Intent intent);
        void onLoadStart();

        void onItemClicked(T item);
        void onItemSelected(SelectView selectView, ImageView ivType,
                            boolean isSelected, T item);

        void onRefreshStart();
        void onRefreshEnd();

        void onSelectionCleared();

        void onScrollEnd();

        void onDataChanged();

        void displayThumbnail(ImageView imageView, String filePath);
    }
}
