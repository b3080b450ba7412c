package com.calnefen.rydrawing.widget.pentab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener for callers that only care about the end of an animation. The end hook is
 * spelled differently across callers; each of these runs when the animation ends.
 */
public abstract class AnimatorEndListener extends AnimatorListenerAdapter {

    @Override
    public void onAnimationEnd(Animator animation) {
        onEnd(animation);
        onAnimatorEnd(animation);
        onFinished(animation);
    }

    public void onEnd(Animator animation) {
    }

    public void onAnimatorEnd(Animator animation) {
    }

    public void onFinished(Animator animation) {
    }
}
