// Stand-in for TwinklingRefreshLayout (com.lcodecore:tkrefreshlayout): a layout whose pull-down past the
// header height calls RefreshListenerAdapter.onRefresh (pull-up at the end calls onLoadMore).
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

public class TwinklingRefreshLayout extends RelativeLayout {
    private final float headHeight;
    private final float maxHeadHeight;
    private final int touchSlop;
    private IHeaderView headerView;
    private View targetView;
    private RefreshListenerAdapter listener;
    private boolean enableRefresh = true;
    private boolean enableLoadmore = true;
    private boolean enableOverScroll = true;
    private boolean overScrollTopShow = true;
    private boolean overScrollBottomShow = true;
    private boolean refreshing;
    private boolean loadingMore;
    private float downY;
    private int pullDirection; // 1 down, -1 up, 0 none

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        headHeight = 60 * density;
        maxHeadHeight = 120 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initLayout();
    }

    /** Takes the first child as the scrolling content and puts the header above it. */
    public void initLayout() {
        if (targetView == null && getChildCount() > 0) {
            targetView = getChildAt(0);
        }
        if (headerView != null && headerView.getView().getParent() == null) {
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) headHeight);
            lp.addRule(ALIGN_PARENT_TOP);
            addView(headerView.getView(), lp);
            headerView.getView().setTranslationY(-headHeight);
        }
    }

    public void setHeaderView(IHeaderView headerView) {
        if (headerView == null) {
            return;
        }
        if (this.headerView != null) {
            removeView(this.headerView.getView());
        }
        this.headerView = headerView;
        initLayout();
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    public void setOnRefreshListener(RefreshListenerAdapter refreshListener) {
        this.listener = refreshListener;
    }

    public void setEnableRefresh(boolean enableRefresh) {
        this.enableRefresh = enableRefresh;
    }

    public void setEnableLoadmore(boolean enableLoadmore) {
        this.enableLoadmore = enableLoadmore;
    }

    public void setEnableOverScroll(boolean enableOverScroll) {
        this.enableOverScroll = enableOverScroll;
    }

    public void setOverScrollRefreshShow(boolean show) {
        this.overScrollTopShow = show;
    }

    public void setOverScrollBottomShow(boolean show) {
        this.overScrollBottomShow = show;
    }

    public void startRefresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        moveContent(headHeight);
        if (headerView != null) {
            headerView.startAnim(maxHeadHeight, headHeight);
        }
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    public void finishRefreshing() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        if (headerView != null) {
            headerView.onFinish(new OnAnimEndListener() {
                @Override
                public void onAnimEnd() {
                    headerView.reset();
                }
            });
        }
        moveContent(0);
        if (listener != null) {
            listener.onFinishRefresh();
        }
    }

    public void finishLoadmore() {
        if (!loadingMore) {
            return;
        }
        loadingMore = false;
        moveContent(0);
        if (listener != null) {
            listener.onFinishLoadMore();
        }
    }

    /**
     * Sets both translations at once, with no animation. The library animates the header and
     * content to their positions instead.
     */
    private void moveContent(float offset) {
        if (targetView != null) {
            targetView.setTranslationY(offset);
        }
        if (headerView != null) {
            headerView.getView().setTranslationY(offset - headHeight);
        }
    }

    private boolean canPullDown() {
        return (enableRefresh || enableOverScroll) && targetView != null && !targetView.canScrollVertically(-1);
    }

    private boolean canPullUp() {
        return (enableLoadmore || enableOverScroll) && targetView != null && !targetView.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshing || loadingMore) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pullDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (dy > touchSlop && canPullDown()) {
                    pullDirection = 1;
                    return true;
                }
                if (dy < -touchSlop && canPullUp()) {
                    pullDirection = -1;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing || loadingMore) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pullDirection = 0;
            return canPullDown() || canPullUp() || super.onTouchEvent(ev);
        }
        if (pullDirection == 0 && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float moved = ev.getY() - downY;
            if (moved > touchSlop && canPullDown()) {
                pullDirection = 1;
            } else if (moved < -touchSlop && canPullUp()) {
                pullDirection = -1;
            }
        }
        if (pullDirection == 0) {
            return super.onTouchEvent(ev);
        }
        float dy = Math.max(-maxHeadHeight, Math.min(maxHeadHeight, (ev.getY() - downY) / 2));
        float fraction = Math.abs(dy) / headHeight;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (pullDirection > 0 && dy >= 0) {
                    if (enableRefresh || overScrollTopShow) {
                        moveContent(dy);
                    }
                    if (headerView != null && enableRefresh) {
                        headerView.onPullingDown(fraction, maxHeadHeight, headHeight);
                    }
                    if (listener != null) {
                        listener.onPullingDown(this, fraction);
                    }
                } else if (pullDirection < 0 && dy <= 0) {
                    if (enableLoadmore || overScrollBottomShow) {
                        moveContent(dy);
                    }
                    if (listener != null) {
                        listener.onPullingUp(this, fraction);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int direction = pullDirection;
                pullDirection = 0;
                if (direction > 0) {
                    if (headerView != null) {
                        headerView.onPullReleasing(fraction, maxHeadHeight, headHeight);
                    }
                    if (listener != null) {
                        listener.onPullDownReleasing(this, fraction);
                    }
                    if (enableRefresh && fraction >= 1f && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        startRefresh();
                    } else {
                        moveContent(0);
                        if (listener != null && enableRefresh) {
                            listener.onRefreshCanceled();
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onPullUpReleasing(this, fraction);
                    }
                    if (enableLoadmore && fraction >= 1f && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        // Loading more shows no footer and leaves the content at rest. The library
                        // shows its bottom loading view while a load-more runs.
                        loadingMore = true;
                        moveContent(0);
                        if (listener != null) {
                            listener.onLoadMore(this);
                        }
                    } else {
                        moveContent(0);
                        if (listener != null && enableLoadmore) {
                            listener.onLoadmoreCanceled();
                        }
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
