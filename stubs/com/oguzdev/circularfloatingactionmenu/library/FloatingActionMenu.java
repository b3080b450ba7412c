// Stand-in for com.oguzdev:CircularFloatingActionMenu FloatingActionMenu (the served 1.0.2 lacks the overlay members that MenuAnimationHandler calls and builds from an Activity only); only the members the app calls.
package com.oguzdev.circularfloatingactionmenu.library;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.oguzdev.circularfloatingactionmenu.library.animation.MenuAnimationHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu that lays its sub-action views out on an arc around the action view, inside the
 * activity's content view, and animates them in and out through a MenuAnimationHandler.
 */
public class FloatingActionMenu {
    private final View mainActionView;
    private final int startAngle;
    private final int endAngle;
    private final int radius;
    private final List<Item> subActionItems;
    private final MenuAnimationHandler animationHandler;
    private final boolean animated;
    private boolean open;

    public FloatingActionMenu(View mainActionView, int startAngle, int endAngle, int radius,
                              List<Item> subActionItems, MenuAnimationHandler animationHandler,
                              boolean animated) {
        this.mainActionView = mainActionView;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.radius = radius;
        this.subActionItems = subActionItems;
        this.animationHandler = animationHandler;
        this.animated = animated;
        if (animationHandler != null) {
            animationHandler.setMenu(this);
        }
    }

    public void open(boolean animated) {
        Point center = calculateItemPositions();
        boolean animate = animated && this.animated && animationHandler != null;
        if (animate && animationHandler.isAnimating()) {
            return;
        }
        for (Item item : subActionItems) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(item.width, item.height,
                    Gravity.TOP | Gravity.LEFT);
            if (animate) {
                params.setMargins(center.x - item.width / 2, center.y - item.height / 2, 0, 0);
            } else {
                params.setMargins(item.x, item.y, 0, 0);
            }
            addViewToCurrentContainer(item.view, params);
        }
        if (animate) {
            animationHandler.animateMenuOpening(center);
        }
        open = true;
    }

    public void close(boolean animated) {
        if (animated && this.animated && animationHandler != null) {
            if (animationHandler.isAnimating()) {
                return;
            }
            animationHandler.animateMenuClosing(getActionViewCenter());
        } else {
            for (Item item : subActionItems) {
                removeViewFromCurrentContainer(item.view);
            }
            detachOverlayContainer();
        }
        open = false;
    }

    public void toggle(boolean animated) {
        if (open) {
            close(animated);
        } else {
            open(animated);
        }
    }

    public boolean isOpen() {
        return open;
    }

    /** The menu always lives in the activity's content view, never in a system overlay. */
    public boolean isSystemOverlay() {
        return false;
    }

    public FrameLayout getOverlayContainer() {
        // Gives null in this stub, and detaching does nothing; in the library a menu built as a
        // system overlay returns its overlay frame here, and detaching removes that frame from the
        // window manager.
        return null;
    }

    public void detachOverlayContainer() {
    }

    public List<Item> getSubActionItems() {
        return subActionItems;
    }

    /** Center of the action view in the coordinates of the activity's content view. */
    public Point getActionViewCenter() {
        int[] coords = new int[2];
        mainActionView.getLocationInWindow(coords);
        int[] origin = new int[2];
        View content = getActivityContentView();
        if (content != null) {
            content.getLocationInWindow(origin);
        }
        return new Point(coords[0] - origin[0] + mainActionView.getMeasuredWidth() / 2,
                coords[1] - origin[1] + mainActionView.getMeasuredHeight() / 2);
    }

    private Point calculateItemPositions() {
        Point center = getActionViewCenter();
        RectF area = new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        Path orbit = new Path();
        orbit.addArc(area, startAngle, endAngle - startAngle);
        PathMeasure measure = new PathMeasure(orbit, false);
        int size = subActionItems.size();
        // A full circle spreads the items over the whole length; an arc puts one at each end.
        int divisor = (Math.abs(endAngle - startAngle) >= 360 || size <= 1) ? size : size - 1;
        for (int i = 0; i < size; i++) {
            float[] coords = new float[]{0f, 0f};
            measure.getPosTan(divisor == 0 ? 0 : i * measure.getLength() / divisor, coords, null);
            Item item = subActionItems.get(i);
            item.x = (int) coords[0] - item.width / 2;
            item.y = (int) coords[1] - item.height / 2;
        }
        return center;
    }

    public void addViewToCurrentContainer(View view, ViewGroup.LayoutParams params) {
        ViewGroup content = getActivityContentView();
        // In this stub a view that already has a parent, or an action view with no Activity behind
        // it, is skipped silently; ViewGroup.addView itself throws IllegalStateException for a
        // child that already has a parent.
        if (content != null && view.getParent() == null) {
            content.addView(view, params);
        }
    }

    public void removeViewFromCurrentContainer(View view) {
        ViewGroup content = getActivityContentView();
        if (content != null) {
            content.removeView(view);
        }
    }

    private ViewGroup getActivityContentView() {
        Context context = mainActionView.getContext();
        // This stub unwraps ContextWrapper layers to reach the Activity and returns null if none
        // is found; the library casts the action view's context straight to Activity.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) {
            return null;
        }
        return ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
    }

    /** A sub-action view with its size and its computed position on the arc. */
    public static class Item {
        public int x;
        public int y;
        public int width;
        public int height;
        public float alpha;
        public View view;

        public Item(View view, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
            this.alpha = view.getAlpha();
        }
    }

    public static class Builder {
        private int startAngle = 180;
        private int endAngle = 270;
        private int radius;
        private View actionView;
        private final List<Item> subActionItems = new ArrayList<>();
        /**
         * This stub's Builder has no setter for the handler or the animated flag, so every menu it
         * builds animates with DefaultAnimationHandler; the library's Builder can replace the
         * handler and turn animations off.
         */
        private MenuAnimationHandler animationHandler = new com.oguzdev.circularfloatingactionmenu.library.animation.DefaultAnimationHandler();
        private boolean animated = true;

        public Builder(Context context) {
            radius = (int) (100 * context.getResources().getDisplayMetrics().density);
        }

        public Builder setStartAngle(int startAngle) {
            this.startAngle = startAngle;
            return this;
        }

        public Builder setEndAngle(int endAngle) {
            this.endAngle = endAngle;
            return this;
        }

        public Builder setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        public Builder addSubActionView(View subActionView, int width, int height) {
            subActionItems.add(new Item(subActionView, width, height));
            return this;
        }

        public Builder attachTo(View actionView) {
            this.actionView = actionView;
            return this;
        }

        public FloatingActionMenu build() {
            return new FloatingActionMenu(actionView, startAngle, endAngle, radius, subActionItems,
                    animationHandler, animated);
        }
    }
}
