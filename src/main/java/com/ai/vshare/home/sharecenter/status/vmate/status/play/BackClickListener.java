/*
 * Click listener for the player's back icon; a click finishes the owning StatusVideoPalyer
 * activity.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
    final StatusVideoPalyer owner;

    BackClickListener(StatusVideoPalyer palyer) {
        owner = palyer;
    }

    @Override
    public final void onClick(View v) {
        owner.finish();
    }
}
