package com.oguzdev.circularfloatingactionmenu.library.c;

import android.animation.Animator;
import android.graphics.Point;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Base for menu animations; a(menu) must be called before b(Point) or a(Point), which throw
 * otherwise.
 */
public abstract class MenuAnimationHandler {

    protected com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu a_4;

    public void a(com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu menu) {
        this.a_4 = menu;
    }

    /**
     * Subclasses call this first so a missing menu fails before any view changes.
     */
    public void b(Point center) {
        if (a_4 == null) {
            throw new NullPointerException("MenuAnimationHandler cannot animate without a valid FloatingActionMenu.");
        }
    }

    public void a(Point center) {
        if (a_4 == null) {
            throw new NullPointerException("MenuAnimationHandler cannot animate without a valid FloatingActionMenu.");
        }
    }

    /**
     * Whether an open or close animation is running.
     */
    public abstract boolean a();

    protected abstract void a(boolean animating);

    /**
     * Resets the item's transforms and moves it by its margins to where the animation left it.
     */
    protected void a(com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu.Item item, a state) {
        // Transforms are cleared and the end position moved into the margins, so the view does not
        // jump. Opening: margin center.x - c/2 plus translation a - center.x + c/2 gives a.
        ViewGroup.LayoutParams layoutParams = item.view.getLayoutParams();

        item.view.setTranslationX(0);
        item.view.setTranslationY(0);
        item.view.setRotation(0);
        item.view.setScaleX(1);
        item.view.setScaleY(1);
        item.view.setAlpha(1);

        if (state == a.OPENING) {
            // Throws ClassCastException unless item.view has FrameLayout.LayoutParams.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;

            // When a_4.isSystemOverlay() is true, margins are taken relative to the window position of a_4.getOverlayContainer().
            if (a_4.isSystemOverlay()) {
                WindowManager.LayoutParams params2 = (WindowManager.LayoutParams) a_4.getOverlayContainer().getLayoutParams();
                params.setMargins(item.x - params2.x, item.y - params2.y, 0, 0);
            } else {
                params.setMargins(item.x, item.y, 0, 0);
            }

            item.view.setLayoutParams(params);
        } else if (state == a.CLOSING) {
            // Closing margins match where the negated translation ended: a - (a - center.x + c/2)
            // = center.x - c/2.
            Point center = a_4.getActionViewCenter();

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;

            if (a_4.isSystemOverlay()) {
                WindowManager.LayoutParams params2 = (WindowManager.LayoutParams) a_4.getOverlayContainer().getLayoutParams();
                params.setMargins(center.x - params2.x - (item.width / 2), center.y - params2.y - (item.height / 2), 0, 0);
            } else {
                params.setMargins(center.x - (item.width / 2), center.y - (item.height / 2), 0, 0);
            }

            item.view.setLayoutParams(params);

            a_4.removeViewFromCurrentContainer(item.view);

            // Runs only once a_4.getOverlayContainer() has no children left.
            if (a_4.isSystemOverlay() && a_4.getOverlayContainer().getChildCount() == 0) {
                a_4.detachOverlayContainer();
            }
        }
    }

    protected enum a {
        OPENING, CLOSING
    }

    /**
     * Keeps the animating flag in step with the animation it listens to.
     */
    public class b_3 implements Animator.AnimatorListener {
        @Override
        public void onAnimationCancel(Animator animation) {
            a(false);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            a(false);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            a(true);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            a(true);
        }
    }
}
