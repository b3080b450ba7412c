package com.oguzdev.circularfloatingactionmenu.library.animation;

import android.animation.Animator;
import android.graphics.Point;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Base for menu animations; setMenu(menu) must be called before animateMenuOpening(Point) or
 * animateMenuClosing(Point), which throw
 * otherwise.
 */
public abstract class MenuAnimationHandler {

    protected com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu menu;

    public void setMenu(com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu menu) {
        this.menu = menu;
    }

    /**
     * Subclasses call this first so a missing menu fails before any view changes.
     */
    public void animateMenuOpening(Point center) {
        if (menu == null) {
            throw new NullPointerException("MenuAnimationHandler cannot animate without a valid FloatingActionMenu.");
        }
    }

    public void animateMenuClosing(Point center) {
        if (menu == null) {
            throw new NullPointerException("MenuAnimationHandler cannot animate without a valid FloatingActionMenu.");
        }
    }

    /**
     * Whether an open or close animation is running.
     */
    public abstract boolean isAnimating();

    protected abstract void setAnimating(boolean animating);

    /**
     * Resets the item's transforms and moves it by its margins to where the animation left it.
     */
    protected void restoreSubActionViewAfterAnimation(com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu.Item item, ActionType state) {
        // Transforms are cleared and the end position moved into the margins, so the view does not
        // jump. Opening: margin center.x - width/2 plus translation x - center.x + width/2 gives x.
        ViewGroup.LayoutParams layoutParams = item.view.getLayoutParams();

        item.view.setTranslationX(0);
        item.view.setTranslationY(0);
        item.view.setRotation(0);
        item.view.setScaleX(1);
        item.view.setScaleY(1);
        item.view.setAlpha(1);

        if (state == ActionType.OPENING) {
            // Throws ClassCastException unless item.view has FrameLayout.LayoutParams.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;

            // When menu.isSystemOverlay() is true, margins are taken relative to the window position of menu.getOverlayContainer().
            if (menu.isSystemOverlay()) {
                WindowManager.LayoutParams params2 = (WindowManager.LayoutParams) menu.getOverlayContainer().getLayoutParams();
                params.setMargins(item.x - params2.x, item.y - params2.y, 0, 0);
            } else {
                params.setMargins(item.x, item.y, 0, 0);
            }

            item.view.setLayoutParams(params);
        } else if (state == ActionType.CLOSING) {
            // Closing margins match where the negated translation ended: x - (x - center.x + width/2)
            // = center.x - width/2.
            Point center = menu.getActionViewCenter();

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;

            if (menu.isSystemOverlay()) {
                WindowManager.LayoutParams params2 = (WindowManager.LayoutParams) menu.getOverlayContainer().getLayoutParams();
                params.setMargins(center.x - params2.x - (item.width / 2), center.y - params2.y - (item.height / 2), 0, 0);
            } else {
                params.setMargins(center.x - (item.width / 2), center.y - (item.height / 2), 0, 0);
            }

            item.view.setLayoutParams(params);

            menu.removeViewFromCurrentContainer(item.view);

            // Runs only once menu.getOverlayContainer() has no children left.
            if (menu.isSystemOverlay() && menu.getOverlayContainer().getChildCount() == 0) {
                menu.detachOverlayContainer();
            }
        }
    }

    protected enum ActionType {
        OPENING, CLOSING
    }

    /**
     * Keeps the animating flag in step with the animation it listens to.
     */
    public class LastAnimationListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationCancel(Animator animation) {
            setAnimating(false);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            setAnimating(false);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            setAnimating(true);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            setAnimating(true);
        }
    }
}
