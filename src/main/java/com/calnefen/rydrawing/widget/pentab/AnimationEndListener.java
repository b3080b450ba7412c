/*
 * Adapts Animation.AnimationListener so that subclasses implement only onEnd, which runs when the
 * view animation ends; start and repeat events are ignored.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.view.animation.Animation;

public abstract class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        onEnd();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public abstract void onEnd();
}
