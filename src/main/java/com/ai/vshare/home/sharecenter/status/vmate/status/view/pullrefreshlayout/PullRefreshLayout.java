/*
 * Wraps one content view and adds a CircularLoadingView that follows a downward drag and spins
 * during a refresh. The field state drives touch handling: 0 is idle, 1 is dragging and 2 is
 * refreshing. onInterceptTouchEvent leaves touches to the content while it can still scroll up,
 * and otherwise takes over once a mostly vertical downward drag passes touch slop. onTouchEvent
 * then maps the drag onto the circle's position, scale, alpha and arc, and on release either
 * starts a refresh, calling the listener and looping startRefreshAnimation, or hides the circle.
 * setRefreshing starts or ends the refreshing state from code.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.view.pullrefreshlayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.dorrorex.util.CommonUtils;

public class PullRefreshLayout extends ViewGroup {

    //--------------------可设置参数start--------------------
    //下拉距离大于这个距离就触发刷新事件
    private float refreshTriggerDistance = 0;
    //刷新的时候悬停的位置
    private float refreshingOffset = 0;

    /**
     * Platform touch slop in pixels; a downward drag must exceed it before the layout enters state
     * 1.
     */
    private int touchSlop;
    private int circleSize; //圆圈loading的直径
    //--------------------可设置参数end--------------------

    //--------------------内部使用变量start--------------------
    //最后一个event的y坐标，用于追踪手指观测距离变化
    private float lastTouchY = 0;
    //最后一个event的x坐标，用于追踪手指观测距离变化
    private float lastTouchX = 0;
    //总共下拉的距离
    private float totalDragY = 0;
    //总共水平移动的距离
    private float totalDragX = 0;
    //是否触发了刷新
    private boolean refreshTriggered = false;

    //状态机，表示不同状态不同地处理touch事件
    //state = 0 普通状态，有内容滚动的时候不去处理touch事件，而且没有刷新的状态
    //state = 1 下拉滑动状态，刷新事件处理
    //state = 2 正在刷新状态
    int state = 0;

    //当前用户点击的pointer
    private int activePointerId = -1;
    //内容
    private View contentView = null;

    /**
     * Created and added in the constructor, so it is already a child before any inflated children
     * are added.
     */
    private CircularLoadingView circleView;
    /**
     * Called once for each release made past the trigger distance; setRefreshing(true) does not
     * call it.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = null;
    /**
     * Holds whichever refresh animation is running, the settling set or the looping set, so ending
     * the refresh can cancel it.
     */
    Animator refreshAnimator = null;
    /**
     * Shrinks the circle from scale 1 to 0 over 250ms when a refresh ends; the same animator is
     * reused for every call.
     */
    private ValueAnimator scaleDownAnimator;
    //--------------------内部使用变量end--------------------

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // If dpToPx multiplies by a density of 3, the trigger is 150px, the hover offset 108px and
        // the circle 120px.
        refreshTriggerDistance = CommonUtils.dpToPx(50);
        refreshingOffset = CommonUtils.dpToPx(36);
        circleSize = CommonUtils.dpToPx(40);

        scaleDownAnimator = ValueAnimator.ofFloat(1f, 0f);
        scaleDownAnimator.setDuration(250);
        scaleDownAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float)animation.getAnimatedValue();
                circleView.setScaleX(v);
                circleView.setScaleY(v);
            }
        });

        circleView = new CircularLoadingView(context);
        // The -90 degree rotation moves the arc's 0 angle from three o'clock to twelve o'clock,
        // and alpha 0 hides the circle until a drag starts.
        circleView.setAlpha(0f);
        circleView.setRotation(-90f);
        addView(circleView);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each child gets the layout's own specs; onLayout ignores measured sizes and places
        // children by explicit rectangles.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Moving circleView to the end of the child list makes it draw above the content.
        bringChildToFront(circleView);

        // Every child other than circleView is assigned in turn, so when several are inflated the
        // last one becomes contentView.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);

            if (!child.equals(circleView)) {
                contentView = child;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0, count = getChildCount(); i < count; i++) {

            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            if (child.equals(circleView)) {
                // Centered horizontally at the top edge: with a width of 1080 and circleSize 120,
                // it spans x 480 to 600 and y 0 to 120, and translationY moves it down from there.
                child.layout((r - l - circleSize) / 2, 0, (r - l + circleSize) / 2, circleSize);
            } else {
                // The content always fills the whole layout; the circle floats over it instead of
                // pushing it down.
                child.layout(0, 0, r - l, b - t);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        //当滚动的时候不进行拦截，将touch事件全部交给子内容处理
        if (contentView != null
                && ((contentView instanceof NestedScrollChecker && ((NestedScrollChecker) contentView).canScroll())
                || ViewCompat.canScrollVertically(contentView, -1))) {
            //内容滚动时持续记录位置，滚到顶部后从当前点开始计算下拉距离
            activePointerId = ev.getPointerId(0);
            lastTouchY = ev.getY(0);
            lastTouchX = ev.getX(0);
            totalDragY = 0;
            totalDragX = 0;
            return false;
        }

        // Interception happens only from state 0; once the layout is dragging or refreshing,
        // onTouchEvent already owns the gesture.
        boolean shouldIntercept = false;
        if (state != 0) {
            //处于下拉或刷新状态
            return false;
        } else {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    //记录开始下拉的点的pointer
                    activePointerId = ev.getPointerId(0);
                    lastTouchY = ev.getY(0);
                    lastTouchX = ev.getX(0);
                    totalDragY = 0;
                    totalDragX = 0;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    /*手指移动记录拖动距离，并且与初始点击的pointer一致
                     * 当向下拉且距离超过touchslop的时候就取消点击事件开始下拉刷新
                     */
                    int pointerIndex = ev.findPointerIndex(activePointerId);
                    // A negative index means the tracked pointer is absent from this event, so the
                    // move is ignored.
                    if (pointerIndex >= 0) {
                        float eventY = ev.getY(pointerIndex);
                        float eventX = ev.getX(pointerIndex);
                        totalDragY += eventY - lastTouchY;
                        totalDragX += eventX - lastTouchX;
                        lastTouchY = eventY;
                        lastTouchX = eventX;

                        // With a slop of 24, moving 20px down and 5px sideways stays in state 0,
                        // while 30px down and 5px sideways switches to state 1 and intercepts the
                        // gesture.
                        if (totalDragY > touchSlop && totalDragY > Math.abs(totalDragX)) {
                            state = 1;
                        }
                    }
                    break;
                }
            }

            //只有在滑动的时候才拦截，否则按internal处理
            shouldIntercept = state == 1;
        }

        return shouldIntercept;

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = true;

        //自己处理手势时不会再调用拦截，这里同样追踪拖动以便进入下拉状态
        if (state == 0) {
            onInterceptTouchEvent(event);
        }

        // Outside state 1, only ACTION_DOWN reaches the switch; it matches no case and returns
        // true so the layout keeps getting the gesture, while every other action goes to
        // View.onTouchEvent.
        if (state != 1 && event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            consumed = super.onTouchEvent(event);
        } else {

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    // refreshTriggered reflects the last move only, so dragging back under the
                    // threshold before release cancels the refresh.
                    if (refreshTriggered) {
                        refreshTriggered = false;
                        state = 2;
                        if (refreshListener != null) {
                            refreshListener.onRefresh();
                        }

                        float startTY = circleView.getTranslationY();
                        float endTy = refreshingOffset;

                        //刷新状态动画
                        ObjectAnimator tyAnimator = ObjectAnimator.ofFloat(circleView, "translationY", startTY, endTy);
                        // Over 600ms the circle slides from its drag position to refreshingOffset
                        // while the arc head turns once and the sweep shrinks from 270 to 0, the
                        // value the looping animation starts from.
                        ObjectAnimator startAnimation = ObjectAnimator.ofFloat(circleView, "start", 0, 360);
                        ObjectAnimator sweepAnimation = ObjectAnimator.ofFloat(circleView, "sweep", 270, 0);

                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.play(tyAnimator).with(startAnimation).with(sweepAnimation);
                        animatorSet.setDuration(600);
                        refreshAnimator = animatorSet;
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // state is checked because setRefreshing(false) may already have
                                // ended the refresh; cancelling an Animator also triggers
                                // onAnimationEnd.
                                if (state == 2) {
                                    //记录动画对象，进行cancel
                                    refreshAnimator = startRefreshAnimation();
                                }
                            }
                        });
                        animatorSet.start();

                    } else {

                        // Released below the threshold: the circle is hidden and the layout
                        // returns to idle.
                        circleView.setAlpha(0f);
                        state = 0;
                        if (refreshAnimator != null) {
                            refreshAnimator.cancel();
                            refreshAnimator = null;
                        }
                    }

                    break;
                }

                case MotionEvent.ACTION_MOVE: {

                    int pointerIndex = event.findPointerIndex(activePointerId);
                    if (pointerIndex >= 0) {
                        final float y = event.getY(pointerIndex);
                        totalDragY += y - lastTouchY;

                        lastTouchY = y;

                        // Halving the drag means the finger must travel twice
                        // refreshTriggerDistance: with a 150px trigger, 240px gives 0.8, and 310px
                        // gives about 1.03, which sets refreshTriggered.
                        final float originalDragPercent = totalDragY * 0.5f / refreshTriggerDistance;

                        //下拉距离超过触发距离时标记为触发刷新
                        if (originalDragPercent > 1f) {
                            refreshTriggered = true;
                        } else {
                            refreshTriggered = false;
                        }

                        // Clamping stops the circle at refreshTriggerDistance with a full 270
                        // degree sweep however far the finger goes; at 0.8 it sits at 120px with
                        // scale 0.9, alpha 0.8 and sweep 216.
                        float dragPercent = Math.min(1f, originalDragPercent);

                        float translationY = refreshTriggerDistance * dragPercent;

                        float arcEnd = 270;

                        circleView.setStart(0);
                        circleView.setSweep(arcEnd * dragPercent);
                        circleView.setTranslationY(translationY);
                        circleView.setScaleX(0.5f + 0.5f * dragPercent);
                        circleView.setScaleY(0.5f + 0.5f * dragPercent);
                        circleView.setAlpha(dragPercent);
                    }

                    break;
                }


                case MotionEvent.ACTION_POINTER_DOWN: {
                    //新按下的手指成为当前追踪的pointer
                    final int actionIndex = event.getActionIndex();
                    // lastTouchY is reset to the new finger so the next move adds no jump to
                    // totalDragY.
                    activePointerId = event.getPointerId(actionIndex);
                    lastTouchY = event.getY(actionIndex);
                    break;
                }

                // When the tracked finger lifts, tracking moves to pointer 0, or to pointer 1 if
                // pointer 0 is the one lifting, and lastTouchY is reset to that finger.
                case MotionEvent.ACTION_POINTER_UP: {
                    final int actionIndex = event.getActionIndex();
                    if (event.getPointerId(actionIndex) == activePointerId) {
                        int newIndex = actionIndex == 0 ? 1 : 0;
                        activePointerId = event.getPointerId(newIndex);
                        lastTouchY = event.getY(newIndex);
                    }
                    break;
                }
            }
        }

        return consumed;
    }

    /**
     * Runs a looping 1320ms cycle on the arc and starts it before returning, so callers only need
     * to keep the returned set in order to cancel it.
     */
    final Animator startRefreshAnimation() {
        ObjectAnimator startAnimation = ObjectAnimator.ofFloat(circleView, "start", 0, 360);
        startAnimation.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // The head holds at 0 for the first 320ms of each cycle, then turns 360 degrees
                // linearly over the last 1000ms; at 820ms, (820 - 320) / 1000 gives 0.5, which is
                // 180 degrees.
                if (input * 1320f <= 320f) {
                    return 0f;
                }

                return ((input * 1320f) - 320f) / (1000f);
            }
        });
        startAnimation.setRepeatCount(ObjectAnimator.INFINITE);


        //弧长先增长、停留，再缩短
        ObjectAnimator sweepAnimation = ObjectAnimator.ofFloat(circleView, "sweep", 0, 360);
        sweepAnimation.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // The sweep fraction grows to 0.32 (115.2 degrees) by 320ms, holds until 1000ms,
                // then falls back to 0 at 1320ms, so the arc is empty when the head wraps to 0 and
                // the loop restarts without a jump.
                if (input * 1320f < 320f) {
                    return (input * 1320f) / (1000f);
                } else if (input * 1320f < 1000f) {
                    return 0.32f;
                } else {
                    return (1320f - input * 1320f) / 1000f;
                }
            }
        });
        sweepAnimation.setRepeatCount(ObjectAnimator.INFINITE);


        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(startAnimation).with(sweepAnimation);
        // The set's duration applies to both children, which each repeat on their own, so the two
        // curves stay in step.
        animatorSet.setDuration(1320);
        animatorSet.start();
        return animatorSet;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Starting is honored only from idle and jumps the circle straight to refreshingOffset at full
     * size, with no settling animation and no listener call; from states 1 and 2 it is ignored.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            if (state == 0) {
                state = 2;
                circleView.setTranslationY(refreshingOffset);
                circleView.setAlpha(1f);
                circleView.setScaleX(1f);
                circleView.setScaleY(1f);

                refreshAnimator = startRefreshAnimation();
            }

        } else {
            // Any non-idle state shrinks the circle to scale 0 instead of fading it; a later drag
            // or setRefreshing(true) sets its scale again.
            if (state != 0) {
                scaleDownAnimator.start();
            }
            state = 0;
            if (refreshAnimator != null) {
                refreshAnimator.cancel();
                refreshAnimator = null;
            }
        }
    }

    /**
     * A content view implementing this can block pull-to-refresh: while canScroll returns true,
     * onInterceptTouchEvent keeps resetting the drag origin and returns false.
     */
    interface NestedScrollChecker {
        boolean canScroll();
    }

}
