/*
 * Loads a file listing for a given path through a PathFileLoader, passing empty results through to
 * the view instead of the default empty handling.
 */
package com.ai.vshare.home.share.presenter;

import android.content.Intent;

import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.home.share.loader.PathFileLoader;

public final class PathPresenter extends BasePresenter {
    private PathFileLoader pathModel;

    public PathPresenter(ShareContract.ShareCallback shareCallback, PathFileLoader pathFileLoader) {
        super(shareCallback, pathFileLoader, 6);
        // Same loader object as model, kept with its concrete type for sendPath.
        this.pathModel = pathFileLoader;
    }


    /**
     * The result arrives back through onLoaded together with this same intent, so the view can
     * read the requested path from it.
     */
    public final void sendPath(String path) {
        Intent intent = new Intent();
        intent.putExtra("path", path);
        intent.putExtra("requestCount", false);
        intent.putExtra("ingoreHideFiles", true);
        pathModel.load(this, intent);
    }

    @Override
    protected final boolean skipsEmptyCheck() {
        return true;
    }
}
