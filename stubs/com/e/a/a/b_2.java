// Stand-in for the RecyclerView pager library (package com.e.a.a), which no public repository
// serves. b_2 is a RecyclerView that shows one page at a time: after a drag it settles on the
// nearest page (or the next one once the drag passed the trigger offset), a fling moves by one page
// (or by the fling factor), and every settled page change is told to the listeners in N.
package com.e.a.a;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class b_2 extends RecyclerView {
    /** Told each settled page change: a(oldPosition, newPosition). */
    public interface a_2 {
        void a(int oldPosition, int newPosition);
    }

    /** The page-change listeners; may stay null until one is added. */
    public List<a_2> N;

    private float triggerOffset = 0.25f;
    private float flingFactor = 0.15f;
    private boolean singlePageFling;
    private int currentPosition;
    private int dragStartPosition = -1;
    private int pendingPosition = -1;

    public b_2(Context context) {
        this(context, null);
    }

    public b_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTriggerOffset(float offset) {
        triggerOffset = offset;
    }

    public void setFlingFactor(float factor) {
        flingFactor = factor;
    }

    public void setSinglePageFling(boolean single) {
        singlePageFling = single;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    private boolean vertical() {
        LayoutManager lm = getLayoutManager();
        return !(lm instanceof LinearLayoutManager) || ((LinearLayoutManager) lm).getOrientation() == LinearLayoutManager.VERTICAL;
    }

    private int pageSize() {
        return vertical() ? getHeight() : getWidth();
    }

    private int clamp(int position) {
        int count = getAdapter() == null ? 0 : getAdapter().getItemCount();
        return Math.max(0, Math.min(position, count - 1));
    }

    /** The page whose start lies nearest to the view's start, with the trigger offset applied. */
    private int settlePosition() {
        View first = getChildCount() > 0 ? getChildAt(0) : null;
        if (first == null) {
            return currentPosition;
        }
        int position = getChildAdapterPosition(first);
        int size = pageSize();
        int start = vertical() ? first.getTop() : first.getLeft();
        if (position == NO_POSITION || size <= 0) {
            return currentPosition;
        }
        // How far the first visible page has left the view, as a share of a page.
        float gone = -start / (float) size;
        if (dragStartPosition != -1 && position >= dragStartPosition) {
            // Dragged forward: one trigger offset is enough to move on.
            return clamp(gone > triggerOffset ? position + 1 : position);
        }
        // Dragged back: the previous page needs one trigger offset of itself shown.
        return clamp(gone < 1 - triggerOffset ? position : position + 1);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        int velocity = vertical() ? velocityY : velocityX;
        if (velocity == 0 || getAdapter() == null) {
            return super.fling(velocityX, velocityY);
        }
        int from = dragStartPosition != -1 ? dragStartPosition : currentPosition;
        int step = singlePageFling ? 1 : Math.max(1, Math.round(Math.abs(velocity) * flingFactor / Math.max(1, pageSize())));
        int target = clamp(velocity > 0 ? from + step : from - step);
        smoothScrollToPosition(target);
        return true;
    }

    @Override
    public void smoothScrollToPosition(int position) {
        pendingPosition = position;
        super.smoothScrollToPosition(position);
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = -1;
        super.scrollToPosition(position);
        notifyPageChanged(position);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_DRAGGING) {
            dragStartPosition = currentPosition;
        } else if (state == SCROLL_STATE_IDLE) {
            int target = pendingPosition != -1 ? pendingPosition : settlePosition();
            pendingPosition = -1;
            if (target < 0) {
                return;
            }
            View page = getLayoutManager() == null ? null : getLayoutManager().findViewByPosition(target);
            boolean shown = page != null && (vertical()
                    ? page.getTop() >= 0 && page.getBottom() <= getHeight()
                    : page.getLeft() >= 0 && page.getRight() <= getWidth());
            if (!shown) {
                // Not on a page boundary yet: finish the move first.
                smoothScrollToPosition(target);
                return;
            }
            dragStartPosition = -1;
            notifyPageChanged(target);
        }
    }

    private void notifyPageChanged(int position) {
        int old = currentPosition;
        currentPosition = position;
        if (N != null) {
            for (a_2 listener : new java.util.ArrayList<>(N)) {
                listener.a(old, position);
            }
        }
    }
}
