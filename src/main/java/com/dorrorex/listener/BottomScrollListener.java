/*
 * Reports scroll direction to subclasses once a touch scroll comes to rest. It compares the last
 * visible position at touch start with the one at idle: a larger value calls onScrollDown, and an
 * equal or smaller one calls onScrollUp.
 */
package com.dorrorex.listener;

import android.widget.AbsListView;

public abstract class BottomScrollListener implements AbsListView.OnScrollListener {
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                lastVisiblePosition = view.getLastVisiblePosition();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                int visiblePosition = view.getLastVisiblePosition();
                // Example: touch starts with row 12 last visible and idles at 20, which calls
                // onScrollDown; idling at 12 calls onScrollUp.
                if (visiblePosition > lastVisiblePosition) {
                    onScrollDown();
                } else if (visiblePosition <= lastVisiblePosition) {
                    onScrollUp();
                }
                break;
        }
    }

    public abstract void onScrollUp();

    public abstract void onScrollDown();

    // last visible position when the touch scroll started
    private int lastVisiblePosition;
}
