/*
 * ViewPager that records the position where each touch went down and the current position, for
 * every event it dispatches and handles, while leaving all paging behavior to ViewPager.
 */
package com.ai.vshare.home.sharecenter.local.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class IntercepterViewPager extends ViewPager {
   PointF currentPoint = new PointF();
   PointF downPoint = new PointF();

   public IntercepterViewPager(Context context) {
      super(context);
   }

   public IntercepterViewPager(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent motionEvent) {
      this.currentPoint.x = motionEvent.getX();
      this.currentPoint.y = motionEvent.getY();
      // The down point is stored here because dispatch sees the event before any child or
      // onTouchEvent does.
      if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
         this.downPoint.x = motionEvent.getX();
         this.downPoint.y = motionEvent.getY();
      }
      return super.dispatchTouchEvent(motionEvent);
   }

   @Override
   public boolean onTouchEvent(MotionEvent motionEvent) {
      // Both points are in this view's coordinates; downPoint keeps the ACTION_DOWN position until
      // the next gesture starts.
      this.currentPoint.x = motionEvent.getX();
      this.currentPoint.y = motionEvent.getY();
      if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
         this.currentPoint.x = motionEvent.getX();
         this.currentPoint.y = motionEvent.getY();
         // The direction checks have no effect; the event always goes to the pager
         if (Math.abs(this.currentPoint.x - this.downPoint.x) > Math.abs(this.currentPoint.y - this.downPoint.y)) {
            if (this.currentPoint.x > this.downPoint.x) {
               if (getCurrentItem() == 0) {
               }
            } else {
               getCurrentItem();
               getChildCount();
            }
         }
      }
      return super.onTouchEvent(motionEvent);
   }
}
