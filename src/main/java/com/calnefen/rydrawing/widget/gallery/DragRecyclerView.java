/*
 * Runs a long-press drag on top of RecyclerView's normal touch handling. The gesture detector sees
 * every event while dragging is allowed and a listener is set. Its long press picks the child
 * under the finger. From then on dispatchTouchEvent keeps all events for itself: a move shifts the
 * picked view and updates the target, an up drops, and a cancel resets. pickedView and hoverView
 * are the shared drag state, and both drop and cancelDrag clear them, which returns the list to
 * normal dispatch.
 */
package com.calnefen.rydrawing.widget.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Gallery list in which a long-pressed item can be dragged onto another one to merge the two.
 * While dragging, the item follows the finger; an item under it that the listener accepts
 * (isMergeable and canOperate) shrinks as a drop target. Dropping there calls onMerge with an
 * observable that emits the target's adapter position once the drop animation has finished.
 */
public class DragRecyclerView extends RecyclerView {
    /**
     * Picked items grow to 110% and accepted targets shrink to 90%, each over 150 ms.
     */
    private static final float PICK_SCALE = 1.1f;
    private static final float HOVER_SCALE = 0.9f;

    private OnItemTouchListener itemTouchListener;
    private boolean dragable = true;
    private View pickedView;
    private View hoverView;
    private float downX;
    private float downY;
    private final GestureDetector gestureDetector;

    public DragRecyclerView(Context context) {
        this(context, null);
    }

    public DragRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                startDrag(e);
            }
        });
    }

    public void setItemTouchListener(OnItemTouchListener listener) {
        this.itemTouchListener = listener;
    }

    public void setDragable(boolean dragable) {
        this.dragable = dragable;
        if (!dragable) {
            cancelDrag();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (dragable && itemTouchListener != null) {
            gestureDetector.onTouchEvent(ev);
        }
        // With no drag in progress, the list and its children handle the event as usual.
        if (pickedView == null) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The translation is the finger's offset from the long-press point: pressed at x
                // 100 and now at 160 gives 60 px to the right.
                pickedView.setTranslationX(ev.getX() - downX);
                pickedView.setTranslationY(ev.getY() - downY);
                updateHover(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                drop();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
            default:
                break;
        }
        // Every event of a drag is consumed, so the list does not scroll and no child receives it.
        return true;
    }

    private void startDrag(MotionEvent e) {
        // The long press lands after the touch began; dragging may have been turned off since.
        if (!dragable) {
            return;
        }
        View child = findChildViewUnder(e.getX(), e.getY());
        // A child without an adapter position cannot be picked up.
        if (child == null || getChildAdapterPosition(child) == NO_POSITION) {
            return;
        }
        pickedView = child;
        downX = e.getX();
        downY = e.getY();
        // Moving it to the end of the child order draws it above its neighbours.
        pickedView.bringToFront();
        pickedView.animate().scaleX(PICK_SCALE).scaleY(PICK_SCALE).setDuration(150).start();
        // The child stops seeing this gesture, so it does not also take it as a click.
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private void updateHover(float x, float y) {
        View candidate = null;
        // The loop walks from the last child, which draws on top. It hit-tests layout bounds, so
        // the picked view's translation does not matter, and the picked view itself is skipped by
        // identity.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != pickedView && x >= child.getLeft() && x <= child.getRight()
                    && y >= child.getTop() && y <= child.getBottom()) {
                candidate = child;
                break;
            }
        }
        // A candidate the listener rejects counts as no target, which also shrinks any previous
        // target back to full size.
        if (candidate != null && !(itemTouchListener.isMergeable(pickedView, candidate)
                && itemTouchListener.canOperate(pickedView, candidate))) {
            candidate = null;
        }
        // If the target is the same as before, its running shrink animation is left alone.
        if (candidate == hoverView) {
            return;
        }
        if (hoverView != null) {
            hoverView.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        }
        hoverView = candidate;
        if (hoverView != null) {
            hoverView.animate().scaleX(HOVER_SCALE).scaleY(HOVER_SCALE).setDuration(150).start();
        }
    }

    private void drop() {
        final View source = pickedView;
        final View target = hoverView;
        // The drag state is cleared first, so later events go back to normal dispatch while the
        // drop animation runs.
        pickedView = null;
        hoverView = null;
        if (target == null) {
            source.animate().translationX(0).translationY(0).scaleX(1f).scaleY(1f)
                    .setDuration(200).setListener(null).start();
            return;
        }
        final PublishSubject<Integer> dropped = PublishSubject.create();
        // The position is captured at the moment of the drop, and this is the value the observable
        // later emits.
        final int targetPosition = getChildAdapterPosition(target);
        Observable<Integer> done = dropped.take(1).cache();
        // Subscribing once here connects the cache to the subject immediately. The emitted
        // position is therefore stored and replayed to the listener even if it subscribes after
        // the animation ends, and take(1) limits it to that one value.
        done.subscribe();
        itemTouchListener.onMerge(source, target, done);
        // Adding the gap between the two views' current x and y to the source's translation lines
        // up its top-left corner with the target's while it shrinks and fades out.
        source.animate()
                .translationX(source.getTranslationX() + target.getX() - source.getX())
                .translationY(source.getTranslationY() + target.getY() - source.getY())
                .scaleX(0f).scaleY(0f).alpha(0f).setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listener is cleared so that later animations of the same view do not
                        // run this merge code again.
                        source.animate().setListener(null);
                        resetView(source);
                        target.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                        dropped.onNext(targetPosition);
                        dropped.onComplete();
                    }
                }).start();
    }

    /**
     * Unlike drop, this snaps both views back at once, without animation.
     */
    private void cancelDrag() {
        if (pickedView != null) {
            resetView(pickedView);
            pickedView = null;
        }
        if (hoverView != null) {
            resetView(hoverView);
            hoverView = null;
        }
    }

    private static void resetView(View view) {
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setAlpha(1f);
    }

    /**
     * Decides which items may be merged by dragging, and carries out the merge.
     */
    public interface OnItemTouchListener {
        void onMerge(View source, View target, Observable<Integer> observable);

        int compareItems(View source, View target);

        boolean isMergeable(View source, View target);

        boolean canOperate(View source, View target);
    }
}
