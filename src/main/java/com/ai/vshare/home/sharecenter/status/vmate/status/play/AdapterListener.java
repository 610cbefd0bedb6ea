/*
 * Adapter data observer that StatusVideoPalyer registers; it overrides no callback, so every
 * notification reaches RecyclerView's default empty handlers.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import android.support.v7.widget.RecyclerView;

final class AdapterListener extends RecyclerView.AdapterDataObserver {
    final StatusVideoPalyer owner;

    AdapterListener(StatusVideoPalyer palyer) {
        owner = palyer;
    }
}
