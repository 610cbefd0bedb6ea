/*
 * Collects one ObjectAnimator per view for each property added, and passes duration, end action
 * and start to the AnimatorPlayer that created it. That player later merges these animators into
 * one AnimatorSet. Every setter returns this so calls chain, ending with start().
 */
package com.ai.vshare.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个AnimatorBuilder对应{@link #views}的属性变化 动画
 *
 */
public final class AnimatorBuilder {
  final List<Animator> animators = new ArrayList<>();
  /**
   * When true, the player starts its set from the first view's pre-draw callback instead of at
   * once.
   */
  boolean preDraw;

  final View[] views;
  private final AnimatorPlayer player;
  private boolean useDp = false;

  public AnimatorBuilder(AnimatorPlayer player, View... views) {
    this.player = player;
    this.views = views;
  }

  public final AnimatorBuilder addFloat(String name, float... values) {

    // One animator is added per view, so three views and two addFloat calls give six animators.
    for (View view : views) {
      animators.add(ObjectAnimator
          .ofFloat(view, name, convertToDpPixels(values)));
    }
    return this;
  }

  /**
   * 单位dp to px
   *
   * @param values 具体值
   * @return 转换后的数组
   */
  private float[] convertToDpPixels(float[] values) {

    // Unless useDp is set, values pass through as given; otherwise the first two are multiplied by
    // the first view's density, e.g. 10 at density 2.0 becomes 20 px.
    if (!useDp) {
      return values;
    }

    final int length = 2;
    float[] dpValue = new float[length];

    for (int i = 0; i < length; i++) {
      dpValue[i] = values[i] * views[0].getContext().getResources().getDisplayMetrics().density;
    }
    return dpValue;
  }

  /**
   * 设置动画时长
   *
   * @param time 动画时长
   * @return 当前AnimatorBuilder
   */
  public final AnimatorBuilder setDuration(long time) {
    // Writes the player's shared duration, which start() reads, so it must be set before starting.
    player.duration = time;
    return this;
  }

  public final AnimatorBuilder setEndAction(AnimationCallbacks.Action action) {
    player.endAction = action;
    return this;
  }

  public final AnimatorPlayer start() {
    player.start();
    return player;
  }

}
