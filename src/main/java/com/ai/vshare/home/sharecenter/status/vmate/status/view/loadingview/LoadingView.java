/*
 * Shows a LoadingDrawable built around a LoadingRenderer and ties its animation to the view's
 * visibility and window attachment. The inflation constructors read the renderer id from the
 * statusLoadingView attributes, build an arc, dot or wave renderer and install it through
 * setLoadingRenderer. setVisibility starts the drawable when the view becomes visible and stops it
 * for any other value, and detaching from the window also stops it.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.view.loadingview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ai.vshare.res.StyleableRes;

/**
 * A view to display a loading image.
 */
public class LoadingView extends ImageView {

    private LoadingDrawable loadingDrawable;

    /**
     * Created from code, the view has no drawable, so nothing animates until setLoadingRenderer is
     * called.
     */
    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.statusLoadingView);

            LoadingRenderer loadingRenderer;
            // Index 0 holds the renderer id; any value other than 1 or 2, including an absent
            // attribute that yields the default 0, selects the arc renderer.
            int loadingRendererId = a.getInt(0, 0);
            switch (loadingRendererId) {
                default:
                case 0:
                    loadingRenderer = new ArcRenderer(context);
                    break;
                case 1:
                    loadingRenderer = new DotRenderer(context);
                    break;
                case 2:
                    loadingRenderer = new WaveRenderer(context);
                    break;
            }

            setLoadingRenderer(loadingRenderer);

            a.recycle();
        } catch (Exception e) {
        }
    }

    /**
     * Set {@link LoadingRenderer} for this view
     * @param loadingRenderer LoadingRenderer
     */
    public void setLoadingRenderer(LoadingRenderer loadingRenderer) {
        // Each call builds a new drawable but does not start it; it starts on the next
        // setVisibility(VISIBLE).
        loadingDrawable = new LoadingDrawable(loadingRenderer);
        setImageDrawable(loadingDrawable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Only VISIBLE starts the animation, while INVISIBLE and GONE both stop it.
        if (visibility == View.VISIBLE) {
            if (loadingDrawable != null && getVisibility() == View.VISIBLE) {
                loadingDrawable.start();
            }
        } else {
            stopAnimation();
        }
    }

    private void stopAnimation() {
        if (loadingDrawable != null) {
            loadingDrawable.stop();
        }
    }
}
