/*
 * Extends RecyclerView so that a row can be swiped left to reveal a delete button, and reports
 * taps by adapter position. Each ACTION_DOWN hit-tests the visible children and caches the touched
 * row's content view, delete view and deleteable flag in fields that later events reuse.
 * onInterceptTouchEvent takes over the gesture as soon as the finger moves left or far enough
 * right. onTouchEvent's MOVE then scrolls the cached content by each step, and UP either reports a
 * tap or snaps the row open or closed through a Scroller driven by computeScroll. The layout
 * manager must be a LinearLayoutManager and every child a LanguageViewHolder.
 */
package com.calnefen.rydrawing.widget.languageview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.util.Logger;

public class LanguageRecyclerView extends RecyclerView {
    public static final String TAG = "LanguageRecyclerView";

    private int mLastX;
    private int mTouchSlop;
    /**
     * Scroll distance at which the row is fully open, taken from a dimension resource.
     */
    private int mDeleteWidth;
    private boolean mIsIdle = true;
    private LinearLayout mItemContent;
    private Scroller mScroller;
    private RelativeLayout deleteView;
    private Rect mRect;

    private int moveX, upX, downX;
    private int moveY, upY, downY;

    private boolean mDeleteAnimating;
    private int mCurPosition;
    private OnItemClickListener mListener;
    private boolean mDeleteable;

    public LanguageRecyclerView(Context context) {
        this(context, null);
    }

    public LanguageRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LanguageRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mDeleteWidth = (int) context.getResources().getDimension(R.dimen.x218);
        // A linear interpolator makes the snap move at constant speed.
        mScroller = new Scroller(context, new LinearInterpolator(context, null));
    }

    @Override
    public void computeScroll() {
        // RecyclerView calls computeScroll while drawing, and invalidate requests the next frame
        // until the Scroller finishes. The Scroller is only started when mItemContent is non-null.
        if (mScroller.computeScrollOffset()) {
            mItemContent.scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                moveX = x;
                int deltaX = x - downX;
                // Any leftward move is intercepted, but a rightward one only beyond half the touch
                // slop. With a slop of 16, a 5 px move right stays with the child and 9 px is
                // taken. After the intercept the child gets a cancel, and the rest of the gesture
                // goes to onTouchEvent.
                if (deltaX < 0 || deltaX > mTouchSlop / 2) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                mDeleteable = false;
                mIsIdle = false;

                downX = x;
                downY = y;
                // A down on a clickable row goes to the row, not to onTouchEvent, so the first
                // swipe step is measured from here.
                mLastX = x;

                // The child index plus the first visible adapter position gives the adapter
                // position. For example, with position 5 first visible, touching child 2 gives 7.
                int scrolledCount = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
                if (mRect == null) {
                    mRect = new Rect();
                }

                // Find the adapter position of the touched item
                mCurPosition = NO_POSITION;
                // The scan runs from the last child down, so if hit rects overlapped, the lowest
                // matching index would win.
                for (int index = getChildCount() - 1; index >= 0; index--) {
                    View child = getChildAt(index);
                    if (child.getVisibility() == VISIBLE) {
                        child.getHitRect(mRect);
                        if (mRect.contains(x, y)) {
                            mCurPosition = scrolledCount + index;
                        }
                    }
                }

                // Subtracting scrolledCount gives back the child index. The cached row content and
                // delete view serve MOVE, UP and computeScroll until the next ACTION_DOWN that
                // finds a row.
                if (mCurPosition == NO_POSITION) {
                    break;
                }
                LanguageViewHolder holder = (LanguageViewHolder) getChildViewHolder(getChildAt(mCurPosition - scrolledCount));
                mItemContent = holder.itemContent;
                deleteView = mItemContent.findViewById(R.id.rl_reco_item_delete);
                mDeleteable = holder.deleteable;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Swipe a deletable item horizontally to reveal its delete button
                if (mDeleteable) {
                    moveX = x;
                    moveY = y;
                    int deltaX = x - downX;
                    // The swipe needs more than one slop of horizontal travel while the vertical
                    // drift stays under two slops. With a slop of 16, dx -20 and dy 10 scroll the
                    // row, but dy 40 does not.
                    if (Math.abs(y - downY) < 2 * mTouchSlop && Math.abs(deltaX) > mTouchSlop) {
                        // The step is measured from the previous event's x, not from downX. It is
                        // positive when the finger moves left, and scrollBy with a positive value
                        // slides the content left to uncover the delete view.
                        int offsetX = mLastX - x;
                        int scrollX = mItemContent.getScrollX();

                        Logger.logInfo(TAG, "onTouchEvent mStartX:" + mLastX + "x:" + x);

                        // A step is dropped only when the row already sits at a bound. A step that
                        // starts inside the range can still pass the bound, for example scrollX
                        // 210 plus 20 with a width of 218, and the UP snap brings it back.
                        if ((offsetX < 0 && scrollX <= 0) || (offsetX > 0 && scrollX >= mDeleteWidth)) {
                            offsetX = 0;
                        }

                        // Past half the delete width, the delete view pulses once per gesture;
                        // mDeleteAnimating is cleared on UP.
                        if (scrollX > mDeleteWidth / 2) {
                            if (!mDeleteAnimating) {
                                ObjectAnimator scaleAnimatorX =
                                        ObjectAnimator.ofFloat(deleteView, "scaleX", 1, 1.2f, 1);
                                ObjectAnimator scaleAnimatorY =
                                        ObjectAnimator.ofFloat(deleteView, "scaleY", 1, 1.2f, 1);
                                AnimatorSet animatorSet = new AnimatorSet();
                                animatorSet.play(scaleAnimatorX).with(scaleAnimatorY);
                                animatorSet.setDuration(800);
                                animatorSet.start();

                                mDeleteAnimating = true;
                            }
                        } else {
                            deleteView.setVisibility(VISIBLE);
                        }
                        mItemContent.scrollBy(offsetX, 0);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                upX = x;
                upY = y;
                int deltaX = x - downX;
                // Less than one slop of travel on both axes counts as a tap on the row found at
                // DOWN.
                if (Math.abs(y - downY) < mTouchSlop && Math.abs(deltaX) < mTouchSlop) {
                    if (mListener != null && mCurPosition != NO_POSITION) {
                        mListener.onItemClick(mCurPosition);
                    }
                } else if (mItemContent != null) {
                    // Snap the item fully open or closed
                    int scrollX = mItemContent.getScrollX();
                    // Past half the width the row snaps open, otherwise closed. With a width of
                    // 218, scrollX 120 scrolls +98 to 218, while scrollX 80 scrolls -80 to 0, over
                    // Scroller's default duration.
                    if (scrollX > mDeleteWidth / 2) {
                        mScroller.startScroll(scrollX, 0, mDeleteWidth - scrollX, 0);
                    } else {
                        mScroller.startScroll(scrollX, 0, -scrollX, 0);
                    }
                    invalidate();
                    mIsIdle = true;
                }
                mDeleteable = false;
                mDeleteAnimating = false;
                break;
            case MotionEvent.ACTION_DOWN:
                // This is reached only when no child consumed the down, for example on rows the
                // adapter made unclickable. It repeats the hit test from onInterceptTouchEvent,
                // and mLastX is set below.
                mDeleteable = false;
                mIsIdle = false;

                downX = x;
                downY = y;

                int scrolledCount = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
                if (mRect == null) {
                    mRect = new Rect();
                }

                mCurPosition = NO_POSITION;
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    View child = getChildAt(i);
                    if (child.getVisibility() == VISIBLE) {
                        child.getHitRect(mRect);
                        if (mRect.contains(x, y)) {
                            mCurPosition = scrolledCount + i;
                        }
                    }
                }

                if (mCurPosition == NO_POSITION) {
                    break;
                }
                View child = getChildAt(mCurPosition - scrolledCount);
                Logger.error(TAG, "curPosition" + (mCurPosition - scrolledCount));
                LanguageViewHolder holder = (LanguageViewHolder) getChildViewHolder(child);
                mItemContent = holder.itemContent;
                deleteView = mItemContent.findViewById(R.id.rl_reco_item_delete);
                mDeleteable = holder.deleteable;
                break;
            default:
        }

        // Recording x after every event is what makes the next MOVE's offset a per-step delta.
        mLastX = x;
        // Passing every event on lets RecyclerView keep its own vertical scrolling.
        return super.onTouchEvent(ev);
    }

    public void setListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * The position passed is the adapter position derived in the DOWN hit test.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
