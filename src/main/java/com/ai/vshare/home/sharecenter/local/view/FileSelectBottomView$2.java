package com.ai.vshare.home.sharecenter.local.view;

import android.view.View;
import android.view.animation.LinearInterpolator;

import com.ai.vshare.anim.AnimBuilder;
import com.ai.vshare.anim.AnimHelper;
import com.dorrorex.transport.TransferManager;

final class FileSelectBottomView$2 implements java.lang.Runnable {
    final FileSelectBottomView view;

    FileSelectBottomView$2(FileSelectBottomView fileSelectBottomView) {
        view = fileSelectBottomView;
    }

    /**
     * Resets the ring and swaps the peer letter for a check mark that animates 0 to 1 linearly
     * over 500 ms.
     */
    public final void run() {
        view.circleProgress.setProgress(0);
        view.statusText.setVisibility(View.GONE);
        view.checkIcon.setVisibility(View.VISIBLE);
        AnimBuilder animator = AnimHelper.animate(view.checkIcon).values(new float[]{0, 1}).duration(500L);
        android.view.animation.Interpolator interpolator = new LinearInterpolator();
        animator.animation.interpolator = interpolator;
        animator.start();
        // The 1000 ms delay outlasts the 500 ms animation. After it, the send state is reset, the
        // letter returns and selection is allowed again.
        view.checkIcon.postDelayed(new java.lang.Runnable() {
            public final void run() {
                TransferManager.getInstance().resetSendState();
                view.statusText.setVisibility(View.VISIBLE);
                view.statusText.setText(view.avatarLetter);
                view.checkIcon.setVisibility(View.GONE);
                view.readyToSelect = true;
            }
        }, 1000);
    }
}
