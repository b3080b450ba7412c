package com.oguzdev.circularfloatingactionmenu.library.c;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;

public class a extends MenuAnimationHandler {

    /**
     * Duration of each item animation in milliseconds.
     */
    protected static final int c = 500;
    /**
     * Start-delay step in milliseconds per item; with 3 items the delays are 60, 40 and 20 ms.
     */
    protected static final int d = 20;

    /**
     * Animating flag; a() reads it and a(boolean) writes it.
     */
    private boolean b;

    /**
     * Starts in the not-animating state.
     */
    public a() {
        this.a(false);
    }

    @Override
    public void b(Point center) {
        // Throws if no menu has been set, before any item is touched.
        super.b(center);
        // Set before the loop so a() already reports true while start delays are pending.
        this.a(true);

        Animator animator = null;

        for (int i = 0; i < a_4.getSubActionItems().size(); i++) {
            // First, we have to pre-set the scales for making them 0, since we are starting now our animation.
            a_4.getSubActionItems().get(i).view.setScaleX(0f);
            a_4.getSubActionItems().get(i).view.setScaleY(0f);
            a_4.getSubActionItems().get(i).view.setAlpha(0f);

            // The items are temporarily positioned at the center with margin set, so now we have to translate them to their own positions.
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                    (a_4.getSubActionItems().get(i).x) - center.x
                            + (a_4.getSubActionItems().get(i).width / 2));
            // Same offset as X on the vertical axis; e.g. b = 300, center.y = 200, d = 40 gives
            // 300 - 200 + 20 = 120.
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                    (a_4.getSubActionItems().get(i).y) - center.y
                            + (a_4.getSubActionItems().get(i).height / 2));

            // 720 degrees is two full turns, so the view ends upright and the reset to rotation 0
            // on end shows no jump.
            PropertyValuesHolder pvhRotate = PropertyValuesHolder.ofFloat(View.ROTATION, 720f);
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
            PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1f);
            ObjectAnimator itemAnimator = ObjectAnimator.ofPropertyValuesHolder(a_4.getSubActionItems()
                            .get(i).view, pvhX, pvhY, pvhRotate, pvhScaleX, pvhScaleY,
                    pvhAlpha);
            itemAnimator.setDuration(c);
            // Tension 0.9 lets items pass their target slightly before settling.
            itemAnimator.setInterpolator(new OvershootInterpolator(0.9f));

            // Commits this item's final layout when its own animation ends or is cancelled.
            itemAnimator.addListener(new a_2(a_4.getSubActionItems()
                    .get(i), MenuAnimationHandler.a.OPENING));

            if (i == 0) {
                // We need the last animator to set the states.
                animator = itemAnimator;
            }
            // Item 0 gets the longest delay, so with equal durations it finishes last; that is why
            // its animator carries the flag listener.
            itemAnimator.setStartDelay((a_4.getSubActionItems().size() - i) * d);
            itemAnimator.start();
        }
        // Null only when there are no items.
        if (animator != null) {
            animator.addListener(new b_3());
        }
    }

    @Override
    public void a(Point center) {
        // Same missing-menu check as the opening path.
        super.b(center);
        this.a(true);

        Animator animator = null;

        for (int i = 0; i < a_4.getSubActionItems().size(); i++) {
            // Negates the opening offset, so the item ends exactly where the opening animation
            // started it.
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                    -((a_4.getSubActionItems().get(i).x)
                            - center.x + (a_4.getSubActionItems().get(i).width / 2)));
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                    -((a_4.getSubActionItems().get(i).y)
                            - center.y + (a_4.getSubActionItems().get(i).height / 2)));

            // Two full turns the other way, again ending upright.
            PropertyValuesHolder pvhRotate = PropertyValuesHolder.ofFloat(View.ROTATION, -720f);
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f);
            PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f);
            ObjectAnimator itemAnimator = ObjectAnimator.ofPropertyValuesHolder(a_4.getSubActionItems()
                            .get(i).view, pvhX, pvhY, pvhRotate, pvhScaleX, pvhScaleY,
                    pvhAlpha);
            itemAnimator.setDuration(c);
            // No overshoot on closing, so items do not pass their end point.
            itemAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            itemAnimator.addListener(new a_2(a_4.getSubActionItems()
                    .get(i), MenuAnimationHandler.a.CLOSING));

            if (i == 0) {
                // We need the last animator to set the states.
                animator = itemAnimator;
            }

            // Same stagger as opening: item 0 starts last and ends last.
            itemAnimator.setStartDelay((a_4.getSubActionItems().size() - i) * d);
            itemAnimator.start();
        }
        if (animator != null) {
            animator.addListener(new b_3());
        }
    }

    @Override
    public boolean a() {
        return b;
    }

    @Override
    protected void a(boolean animating) {
        this.b = animating;
    }


    /**
     * Per-item listener that hands its item and direction to the base class's a(item, state).
     */
    protected class a_2 implements Animator.AnimatorListener {
        private FloatingActionMenu.Item a;
        private MenuAnimationHandler.a b;

        public a_2(FloatingActionMenu.Item item, MenuAnimationHandler.a state) {
            this.a = item;
            this.b = state;
        }

        /**
         * Cancel also commits, so an interrupted animation never leaves the view with half-applied
         * transforms.
         */
        @Override
        public void onAnimationCancel(Animator animation) {
            a(a, b);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            a(a, b);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }
    }
}
