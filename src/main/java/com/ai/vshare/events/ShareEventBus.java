/*
 * Keeps one process-wide list of ShareListener objects and hands each dispatched ImageInfo to all
 * of them, in the order they were registered.
 */
package com.ai.vshare.events;

import com.ai.vshare.data.model.ImageInfo;
import com.ai.vshare.events.listener.ShareListener;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ShareEventBus {
    private static final CopyOnWriteArrayList<ShareListener> listeners = new CopyOnWriteArrayList();

    public static void addListener(ShareListener shareListener) {
        // A listener already in the list is not added again, so it is called at most once per
        // dispatch.
        if (!listeners.contains(shareListener)) {
            listeners.add(shareListener);
        }
    }

    public static void removeListener(ShareListener shareListener) {
        listeners.remove(shareListener);
    }

    public static void dispatch(ImageInfo imageInfo) {
        if (listeners.size() > 0) {
            // The copy-on-write list iterates over a snapshot, so listeners may be added or
            // removed during dispatch without an exception.
            for (ShareListener onShare : listeners) {
                onShare.onShare(imageInfo);
            }
        }
    }
}
