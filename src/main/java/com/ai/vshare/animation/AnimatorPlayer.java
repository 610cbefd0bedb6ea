/*
 * Plays the animators gathered by its AnimatorBuilders together as one AnimatorSet, with a shared
 * duration, delay, interpolator and repeat settings. createFor builds the player and its first
 * builder, and the builder's start() calls start() here. Players can form a chain: a player with a
 * next hands start() to it. When a child's set ends, the child clears its parent's next and
 * restarts the parent, so queued players run before the parent plays.
 */
package com.ai.vshare.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Animator 播放 组合对象 支持 先后 ， 并行播放
 *
 */
public final class AnimatorPlayer {

  /**
   * 当前播放的AnimatorSet
   */
  AnimatorSet animatorSet;
  AnimationCallbacks.Action endAction;

  private List<AnimatorBuilder> builders = new ArrayList<>();

  /**
   * Default length in milliseconds, applied to the whole set and so to every animator in it.
   */
  long duration = 3000;
  private long startDelay = 0;
  private Interpolator interpolator = null;
  private int repeatCount = 0;
  private int repeatMode = ValueAnimator.RESTART;

  View preDrawView = null;

  /**
   * While set, start() only forwards to this player and plays nothing itself.
   */
  AnimatorPlayer next = null;
  //当前动画结束后，清空parent的next并重新启动parent
  AnimatorPlayer parent = null;

  /**
   * 对一个或多个view做动画
   *
   * @param views 需要做动画的view
   * @return 一个AnimatorBuilder
   */
  public static AnimatorBuilder createFor(View... views) {
    AnimatorPlayer animatorPlayer = new AnimatorPlayer();
    AnimatorBuilder builder = new AnimatorBuilder(animatorPlayer, views);
    animatorPlayer.builders.add(builder);

    return builder;
  }

  public final AnimatorPlayer start() {
    if (next == null) {
      List<Animator> animators = new ArrayList<>();
      for (AnimatorBuilder builder : builders) {
        animators.addAll(builder.animators);
      }
      //找到第一个需要在绘制前启动的view
      for (AnimatorBuilder builder : builders) {
        if (builder.preDraw) {
          preDrawView = builder.views[0];
          break;
        }
      }

      // Repeat settings are applied per animator, since AnimatorSet has no repeat of its own;
      // every ObjectAnimator from addFloat is a ValueAnimator and gets them.
      for (Animator anim : animators) {
        if (anim instanceof ValueAnimator) {
          ValueAnimator valueAnimator = (ValueAnimator) anim;
          valueAnimator.setRepeatCount(repeatCount);
          valueAnimator.setRepeatMode(repeatMode);
        }
      }
      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.playTogether(animators);
      animatorSet.setDuration(duration);
      animatorSet.setStartDelay(startDelay);
      if (interpolator != null) {
        animatorSet.setInterpolator(interpolator);
      }
      animatorSet.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          if (endAction != null) {
            endAction.onEnd();
          }
          // Ending a child unblocks its parent: with next cleared, the parent's start() now builds
          // and plays its own set.
          if (parent != null) {
            parent.next = null;
            parent.start();
          }
        }
      });

      this.animatorSet = animatorSet;
      // With a pre-draw view, the set starts just before that view's next frame is drawn. The
      // listener removes itself so this happens once, and returning false skips that frame.
      if (preDrawView != null) {
        preDrawView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            AnimatorPlayer.this.animatorSet.start();
            preDrawView.getViewTreeObserver().removeOnPreDrawListener(this);
            return false;
          }
        });
      } else {
        animatorSet.start();
      }
      return this;
    } else {
      next.start();
      return this;
    }
  }
}
