/*
 * Runnable posted by ThumbnailAnimationListener that removes a finished flying thumbnail copy from
 * the fragment's decor view.
 */
package com.ai.vshare.home.share.views;

final class RemoveViewTask implements Runnable {
    private final ThumbnailAnimationListener listener;

    RemoveViewTask(ThumbnailAnimationListener thumbnailAnimationListener) {
        listener = thumbnailAnimationListener;
    }

    @Override
    public final void run() {
        listener.fragment.decorView.removeView(listener.view);
    }
}
