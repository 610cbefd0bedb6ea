/*
 * Holds the single-method callback that AnimatorPlayer calls once its animator set ends.
 */
package com.ai.vshare.animation;

public final class AnimationCallbacks {

  public interface Action {
    void onEnd();
  }
}
