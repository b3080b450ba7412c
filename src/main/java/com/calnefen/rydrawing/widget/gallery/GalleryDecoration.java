/*
 * Lays out a gallery grid by giving each RecyclerView child margins that share the width left by
 * the fixed-width columns between two side paddings and the gaps between columns. It also draws a
 * thin divider where a new section begins. The constructor picks two or three columns from the
 * screen size, then computeSpacing derives the paddings once. getItemOffsets and onDraw both read
 * those paddings. Section types and row starts come from an optional SectionTypeProvider. Without
 * one, columns come from position arithmetic and no divider is drawn.
 */
package com.calnefen.rydrawing.widget.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.ConvertUtils;
import com.calnefen.rydrawing.util.UiUtils;

public class GalleryDecoration extends RecyclerView.ItemDecoration {

    private static final String TAG = "GalleryDecoration";
    /**
     * RecyclerView Padding
     */
    private int sidePadding;
    /**
     * 屏幕宽度
     */
    private int screenWidth;
    /**
     * 单个 Item 宽度
     */
    private int itemWidth;
    /**
     * 笔记之间的间距
     */
    private int innerSpacing;
    /**
     * When null, column placement falls back to position arithmetic and onDraw draws nothing.
     */
    private SectionTypeProvider adapter;
    private Drawable divider;
    private Context context;
    /**
     * Top offset used for position 0 and for children with no adapter position.
     */
    private int headerTopOffset;
    /**
     * Gap above the first item of a new section; onDraw centres its divider in this gap.
     */
    private int sectionSpace;
    private int spanCount;

    public GalleryDecoration(Context context) {
        this(context, null);
    }

    public GalleryDecoration(Context context, SectionTypeProvider adapter) {
        this(context, adapter, context.getResources().getDimensionPixelSize(R.dimen.gallery_item_left_padding), 0);
    }

    public GalleryDecoration(Context context, SectionTypeProvider adapter, int sidePadding, int headerTopOffset) {
        this.context = context;
        this.adapter = adapter;
        this.sidePadding = sidePadding;
        this.headerTopOffset = headerTopOffset;
        this.divider = new ShapeDrawable(new RectShape());
        this.sectionSpace = context.getResources().getDimensionPixelSize(R.dimen.gallery_item_section_space);
        // Large screens get three columns and others two, so spanCount - 1 in computeSpacing is
        // never zero.
        this.spanCount = UiUtils.isLargeScreen(context.getResources()) ? 3 : 2;
        computeSpacing();
    }

    /**
     * 计算Item 与Item 之间的左右间距
     */
    private void computeSpacing() {
        //屏幕的宽度
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        //ItemView 宽度
        itemWidth = context.getResources().getDimensionPixelSize(R.dimen.note_item_width);

        //除去所有Item 后的剩余宽度分给两边padding 和 (列数-1) 个间距，间距约为padding 的1.5 倍
        int remainingWidth = screenWidth - itemWidth * spanCount;
        // With two columns, a 1080 px screen and 460 px items leave 160 px, so sidePadding = 160 *
        // 2 / 7 = 45 and innerSpacing = 160 - 90 = 70. With three columns the divisor is 10, so
        // 500 px left gives sidePadding 100 and innerSpacing (500 - 200) / 2 = 150.
        sidePadding = remainingWidth * 2 / ((spanCount - 1) * 3 + 4);
        innerSpacing = (remainingWidth - sidePadding * 2) / (spanCount - 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Position 0 and NO_POSITION (-1, as for a child being removed) both take only the header
        // offsets.
        if (position <= 0) {
            outRect.set(sidePadding, headerTopOffset, 0, 0);
            return;
        }

        int topOffset = context.getResources().getDimensionPixelSize(R.dimen.gallery_top);
        // Only position 1 can get the timeline top offset, and only when the provider reports
        // section type 4 for it. Position 2 passes this test but never the inner one.
        if (position == 1 || position == 2) {
            if (adapter != null) {
                int sectionType = adapter.getSectionType(1);
                if (sectionType == 4 && position == 1) {
                    topOffset = context.getResources().getDimensionPixelSize(R.dimen.gallery_top_timeline);
                }
            }
        }

        // An item of section type 0 that follows type 1 or 2 gets sectionSpace on top, the same
        // condition onDraw uses to place its divider.
        if (adapter != null && adapter.getSectionType(position) == 0) {
            if (adapter.getSectionType(position - 1) == 1
                    || adapter.getSectionType(position - 1) == 2) {
                topOffset = sectionSpace;
            }
        }

        context.getResources().getDimensionPixelSize(R.dimen.gallery_item_right_left_padding);
        if (adapter != null) {
            // Every item has sidePadding on its right, so giving later columns innerSpacing -
            // sidePadding on the left leaves a visible gap of innerSpacing. With 45 and 70 that is
            // 45 + 25 = 70.
            if (adapter.isRowStart(position)) {
                outRect.set(sidePadding, topOffset, sidePadding, 0);
            } else {
                outRect.set(innerSpacing - sidePadding, topOffset, sidePadding, 0);
            }

        } else {
            //position从 1 开始，则有： 0 % 3 == 0, 1 % 3 == 1, 2 % 3 == 2; 3 % 3 == 0...
            if ((position - 1) % spanCount == 0) {
                //1，4，7... column=0
                outRect.set(sidePadding, topOffset, sidePadding, 0);
            } else {
                outRect.set(innerSpacing - sidePadding, topOffset, sidePadding, 0);
            }
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        if (this.adapter == null) {
            return;
        }

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);

            // Positions below 1 have no previous item to compare with, and -1 marks a child
            // without an adapter position.
            if (position < 1) {
                continue;
            }
            final int sectionType = adapter.getSectionType(position);
            final int sectionTypePrevious = adapter.getSectionType(position - 1);

            boolean needDrawDivider = sectionType == 0
                    && (sectionTypePrevious == 1 || sectionTypePrevious == 2);

            if (!needDrawDivider) {
                continue;
            }

            // The line runs from the parent's left padding plus sidePadding to the parent's inner
            // right edge.
            final int left = parent.getPaddingLeft() + sidePadding;
            final int right = parent.getWidth() - parent.getPaddingRight();
            // The 1 dp line starts half of sectionSpace above the child, in the middle of the gap
            // getItemOffsets put there.
            final int top = child.getTop() - sectionSpace / 2;
            final int bottom = top + ConvertUtils.dipToPx(context, 1);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(context.getResources().getColor(R.color.divider_color));
            c.drawRect(left, top, right, bottom, paint);
        }
    }

    /**
     * getItemOffsets and onDraw also ask about position - 1, so the provider must answer every
     * position from 0 up.
     */
    public interface SectionTypeProvider {
        /**
         * Provider an item's section type
         *
         * @param position adapter's position
         * @return item's section type
         */
        int getSectionType(int position);

        boolean isRowStart(int position);
    }


}
