/*
 * A RecyclerView that, on each ACTION_DOWN it dispatches, asks its ancestors not to intercept the
 * rest of the gesture, so an enclosing pager or scrolling parent does not take the touch stream
 * away from it; everything else is inherited unchanged.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RecyclerViewForTabPager extends RecyclerView {
    public RecyclerViewForTabPager(Context context) {
        super(context);
    }

    public RecyclerViewForTabPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewForTabPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The request has to be repeated at the start of every gesture because a ViewGroup clears
        // the disallow flag when it receives a new down event.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }
}
