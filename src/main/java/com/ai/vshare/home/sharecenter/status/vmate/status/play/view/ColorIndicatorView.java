package com.ai.vshare.home.sharecenter.status.vmate.status.play.view;

import android.content.Context;
import android.view.View;

/**
 * A coloured hint shown over the player; whoever removes it is told through ViewRemovedCallback.
 */
public class ColorIndicatorView extends View {
    /**
     * Called once the indicator has been taken off its parent.
     */
    public interface ViewRemovedCallback {
        void onRemoved();
    }

    public ColorIndicatorView(Context context) {
        super(context);
    }
}
