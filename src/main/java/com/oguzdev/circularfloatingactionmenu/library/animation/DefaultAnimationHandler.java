/*
 * Animates a FloatingActionMenu's sub-action items out from the main button's center when the menu
 * opens and back to it when it closes. For each item, one ObjectAnimator changes translation,
 * rotation, scale and alpha together, and start delays are staggered by LAG_BETWEEN_ITEMS. Each
 * item's SubActionItemAnimationListener calls the base restoreSubActionViewAfterAnimation on end
 * or cancel, which clears the transforms and moves the final position into the layout margins. The
 * animating flag is set when a run starts and is cleared by a LastAnimationListener on item 0's
 * animator. setMenu must be called before animating, because the base methods throw on a null
 * menu.
 */
package com.oguzdev.circularfloatingactionmenu.library.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;

public class DefaultAnimationHandler extends MenuAnimationHandler {

    /**
     * Length of each item's animation in milliseconds.
     */
    protected static final int DURATION = 500;
    /**
     * Per-item step in milliseconds for the staggered start delays.
     */
    protected static final int LAG_BETWEEN_ITEMS = 20;

    /**
     * Animating flag; isAnimating() reads it and setAnimating(boolean) writes it.
     */
    private boolean animating;

    /**
     * A new handler reports that nothing is animating until an opening or closing starts.
     */
    public DefaultAnimationHandler() {
        this.setAnimating(false);
    }

    @Override
    public void animateMenuOpening(Point center) {
        // The base call only checks that menu is set.
        super.animateMenuOpening(center);
        // Set before the loop so isAnimating() already reports true while start delays are pending.
        this.setAnimating(true);

        Animator animator = null;

        for (int i = 0; i < menu.getSubActionItems().size(); i++) {
            // First, we have to pre-set the scales for making them 0, since we are starting now our animation.
            menu.getSubActionItems().get(i).view.setScaleX(0f);
            menu.getSubActionItems().get(i).view.setScaleY(0f);
            menu.getSubActionItems().get(i).view.setAlpha(0f);

            // The items are temporarily positioned at the center with margin set, so now we have to translate them to their own positions.
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                    (menu.getSubActionItems().get(i).x) - center.x
                            + (menu.getSubActionItems().get(i).width / 2));
            // Same offset as X on the vertical axis; e.g. y = 300, center.y = 200, height = 40 gives
            // 300 - 200 + 20 = 120.
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                    (menu.getSubActionItems().get(i).y) - center.y
                            + (menu.getSubActionItems().get(i).height / 2));

            // 720 degrees is two full turns; the restore step resets rotation to 0, which looks
            // the same, so the view does not jump.
            PropertyValuesHolder pvhRotate = PropertyValuesHolder.ofFloat(View.ROTATION, 720f);
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
            PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1f);
            ObjectAnimator itemAnimator = ObjectAnimator.ofPropertyValuesHolder(menu.getSubActionItems()
                            .get(i).view, pvhX, pvhY, pvhRotate, pvhScaleX, pvhScaleY,
                    pvhAlpha);
            itemAnimator.setDuration(DURATION);
            // Tension 0.9 lets items move slightly past their target and settle back.
            itemAnimator.setInterpolator(new OvershootInterpolator(0.9f));

            // On end or cancel this folds the final offset into the item's margins.
            itemAnimator.addListener(new SubActionItemAnimationListener(menu.getSubActionItems()
                    .get(i), MenuAnimationHandler.ActionType.OPENING));

            if (i == 0) {
                // We need the last animator to set the states.
                animator = itemAnimator;
            }
            // Item i waits (size - i) * 20 ms. With three items the delays are 60, 40 and 20, so
            // item 0 starts last and, with equal durations, also ends last.
            itemAnimator.setStartDelay((menu.getSubActionItems().size() - i) * LAG_BETWEEN_ITEMS);
            itemAnimator.start();
        }
        if (animator != null) {
            animator.addListener(new LastAnimationListener());
        }
    }

    @Override
    public void animateMenuClosing(Point center) {
        // Uses the same null check on menu that the closing override in the base class performs.
        super.animateMenuOpening(center);
        this.setAnimating(true);

        Animator animator = null;

        for (int i = 0; i < menu.getSubActionItems().size(); i++) {
            // The negated opening offset moves the item from its own spot back to the center. For
            // example, x = 300, center.x = 200 and width = 40 give -120, ending at 180, which is
            // center.x - width/2.
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                    -((menu.getSubActionItems().get(i).x)
                            - center.x + (menu.getSubActionItems().get(i).width / 2)));
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                    -((menu.getSubActionItems().get(i).y)
                            - center.y + (menu.getSubActionItems().get(i).height / 2)));

            // Spins the opposite way to the opening animation, again resetting cleanly to 0 after
            // the restore.
            PropertyValuesHolder pvhRotate = PropertyValuesHolder.ofFloat(View.ROTATION, -720f);
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f);
            PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f);
            ObjectAnimator itemAnimator = ObjectAnimator.ofPropertyValuesHolder(menu.getSubActionItems()
                            .get(i).view, pvhX, pvhY, pvhRotate, pvhScaleX, pvhScaleY,
                    pvhAlpha);
            itemAnimator.setDuration(DURATION);
            // Accelerate-decelerate instead of overshoot keeps items from passing the center while
            // they shrink away.
            itemAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            itemAnimator.addListener(new SubActionItemAnimationListener(menu.getSubActionItems()
                    .get(i), MenuAnimationHandler.ActionType.CLOSING));

            if (i == 0) {
                // We need the last animator to set the states.
                animator = itemAnimator;
            }

            // The same stagger as opening, so item 0's animator again carries the
            // LastAnimationListener and finishes last.
            itemAnimator.setStartDelay((menu.getSubActionItems().size() - i) * LAG_BETWEEN_ITEMS);
            itemAnimator.start();
        }
        if (animator != null) {
            animator.addListener(new LastAnimationListener());
        }
    }

    @Override
    public boolean isAnimating() {
        return animating;
    }

    /**
     * Written here and by LastAnimationListener, so the flag follows item 0's animator.
     */
    @Override
    protected void setAnimating(boolean animating) {
        this.animating = animating;
    }


    /**
     * Per-item listener that hands its item and direction to the base class's
     * restoreSubActionViewAfterAnimation(item, state).
     */
    protected class SubActionItemAnimationListener implements Animator.AnimatorListener {
        /**
         * Each animator gets its own listener holding its item and direction, so the restore step
         * knows which margins to apply.
         */
        private FloatingActionMenu.Item subActionItem;
        private MenuAnimationHandler.ActionType actionType;

        public SubActionItemAnimationListener(FloatingActionMenu.Item item, MenuAnimationHandler.ActionType state) {
            this.subActionItem = item;
            this.actionType = state;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancel restores the view as an end does, so it is not left translated, scaled or
            // faded.
            restoreSubActionViewAfterAnimation(subActionItem, actionType);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            restoreSubActionViewAfterAnimation(subActionItem, actionType);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }
    }
}
