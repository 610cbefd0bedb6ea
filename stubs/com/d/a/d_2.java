// Stand-in for the RecyclerView pull-to-refresh library (package com.d.a), which no public
// repository serves. d_2 is its layout: it holds one scrolling target and a refresh view (field a,
// with its status contract in field b). Pulling down while the target is at its top moves the
// refresh view down; letting go past the trigger distance starts the refresh and calls the
// listener; setRefreshing(false) ends it.
package com.d.a;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class d_2 extends ViewGroup {
    /** How the refresh view and the target move while pulling. */
    public enum c_2 {
        /** The target follows the pull. */
        NORMAL,
        /** The target stays; the refresh view floats above it. */
        FLOAT
    }

    /** Called when a pull starts a refresh. */
    public interface b_2 {
        void a();
    }

    /** The refresh view. */
    public View a;
    /** The refresh view's status contract. */
    public com.d.a.b_2 b;

    private c_2 style = c_2.NORMAL;
    private b_2 listener;
    private final int touchSlop;
    private final float triggerDistance;
    private final float refreshingOffset;
    private float downY;
    private float pull;
    private boolean dragging;
    private boolean refreshing;

    public d_2(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = context.getResources().getDisplayMetrics().density;
        triggerDistance = 70 * density;
        refreshingOffset = 50 * density;
    }

    public void setRefreshStyle(c_2 refreshStyle) {
        style = refreshStyle;
        requestLayout();
    }

    public void setOnRefreshListener(b_2 onRefreshListener) {
        listener = onRefreshListener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refresh) {
        if (refreshing == refresh) {
            return;
        }
        refreshing = refresh;
        if (refresh) {
            pull = refreshingOffset;
            if (a != null) {
                a.setVisibility(VISIBLE);
            }
            if (b != null) {
                b.refreshing();
            }
            requestLayout();
        } else {
            backToRest();
        }
    }

    /** Hides the refresh view above the top again. */
    private void backToRest() {
        pull = 0;
        if (a != null) {
            a.setVisibility(GONE);
        }
        if (b != null) {
            b.reset();
        }
        requestLayout();
    }

    /** The child that scrolls: the first one that is not the refresh view. */
    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != a) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        View target = target();
        if (target != null) {
            target.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (a != null) {
            LayoutParams lp = a.getLayoutParams();
            a.measure(childSpec(lp.width, width), childSpec(lp.height, height));
        }
    }

    private static int childSpec(int size, int parentSize) {
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(parentSize, size == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int bottom) {
        int width = r - l;
        int height = bottom - t;
        int offset = (int) pull;
        View target = target();
        if (target != null) {
            int top = getPaddingTop() + (style == c_2.NORMAL ? offset : 0);
            target.layout(getPaddingLeft(), top, getPaddingLeft() + target.getMeasuredWidth(), top + target.getMeasuredHeight());
        }
        if (a != null) {
            int w = a.getMeasuredWidth();
            int h = a.getMeasuredHeight();
            // The refresh view waits above the top edge and comes down with the pull.
            int top = offset - h;
            a.layout((width - w) / 2, top, (width + w) / 2, top + h);
            a.bringToFront();
        }
    }

    private boolean canStartPull() {
        View target = target();
        return isEnabled() && !refreshing && target != null && !target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canStartPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return canStartPull();
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    if (!canStartPull() || ev.getY() - downY <= touchSlop) {
                        return dragging;
                    }
                    dragging = true;
                }
                // Half the finger travel, never above it.
                pull = Math.max(0, (ev.getY() - downY - touchSlop) / 2);
                if (a != null) {
                    a.setVisibility(VISIBLE);
                }
                if (b != null) {
                    b.pullProgress(pull, pull / triggerDistance);
                }
                requestLayout();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && pull >= triggerDistance) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.a();
                    }
                } else {
                    backToRest();
                }
                return true;
            default:
                return dragging;
        }
    }
}
