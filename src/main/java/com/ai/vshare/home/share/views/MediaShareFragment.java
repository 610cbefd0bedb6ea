/*
 * Adds media-change tracking to a share list. While its view exists, it listens for storage mount
 * and unmount broadcasts and for content changes under the URI given to the constructor, and each
 * event calls presenter.showEmpty(). Registration happens in onViewCreated and is undone in
 * onDestroyView. The registered flag keeps the two in step, so nothing is registered twice or
 * unregistered without having been registered.
 */
package com.ai.vshare.home.share.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dorrorex.image.ThreadUtils;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.AppContextHolder;

/**
 * Multimedia sharing fragment.
 */
public abstract class MediaShareFragment<T extends TransportFileBean> extends BaseShareFragment<T> {
    protected boolean registered;
    protected Uri mediaUri;
    protected ContentObserver mediaObserver;
    protected BroadcastReceiver mediaReceiver;

    public MediaShareFragment(Uri uri) {
        mediaUri = uri;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (registered) {
            return;
        }
        Context context = AppContextHolder.context;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file: data URI, and a filter without a data scheme would
        // not match them.
        intentFilter.addDataScheme("file");
        mediaReceiver = new MediaReceiver();
        context.registerReceiver(mediaReceiver, intentFilter);
        mediaObserver = new MediaObserver();
        // Passing true also reports changes to URIs below mediaUri.
        context.getContentResolver().registerContentObserver(mediaUri, true, mediaObserver);
        registered = true;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Exceptions from unregistering are swallowed so teardown carries on.
        try {
            Context context = AppContextHolder.context;
            if (registered) {
                context.unregisterReceiver(mediaReceiver);
                context.getContentResolver().unregisterContentObserver(mediaObserver);
                registered = false;
            }
        } catch (Exception ignored) {

        }
    }

    final class MediaReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                new StringBuilder().append(presenter.getItemCount()).append(":onReceive...");
                presenter.showEmpty();
            }
        }
    }

    final class MediaObserver extends ContentObserver {
        public MediaObserver() {
            // Changes are delivered through the main-thread handler, so the presenter is called on
            // the UI thread.
            super(ThreadUtils.getMainHandler());
        }

        @Override
        public final void onChange(boolean selfChange) {
            new StringBuilder().append(presenter.getItemCount()).append(":onChange...");
            presenter.showEmpty();
        }
    }
}
