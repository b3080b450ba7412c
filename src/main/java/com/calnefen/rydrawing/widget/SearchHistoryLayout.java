/*
 * Lays out search-history entries as wrapping rows of chips. setData or addItem inflate one item
 * view per SearchHistoryItem through createItemView, styled from the attributes readAttributes
 * loaded, and onMeasure and onLayout flow the views left to right, starting a new row when one is
 * full. The data list and the child views are kept index-aligned, which removeItem, getItemText
 * and the listener positions rely on. isOverflowing estimates the height of the rows laid out so
 * far from the first child; when it reports overflow, onLayout drops the children that do not fit
 * and setData rewrites existing views instead of rebuilding them. Delete mode shows or hides each
 * item's delete button.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnefen.rydrawing.model.SearchHistoryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryLayout extends ViewGroup {

    /**
     * Applied only by addItem; setMaxCount changes it without trimming items already present.
     */
    private static final int DEFAULT_MAX_COUNT = 20;

    /**
     * Child paddings in pixels; a non-zero childPadding is used on all four sides and the four
     * side values are then ignored, in createItemView and setDeleteMode alike.
     */
    private int childPadding;
    private int leftPadding;
    private int rightPadding;
    private int topPadding;
    private int bottomPadding;
    /**
     * Gaps in pixels between items in a row and between rows, read by onLayout.
     */
    private int spacingHor;
    private int spacingVer;
    private int textColor;
    private float textSize;
    private int textBackgroundColor;

    /**
     * Rows placed by the current onLayout pass; reset to 1 at the start of each pass and read by
     * isOverflowing, so its value depends on how far layout has got.
     */
    private int lineCount = 1;
    /**
     * 内容的高度。
     */
    private int contentHeight;

    /**
     * Backing list, index-aligned with the child views; getData returns this same list, so edits
     * made through it do not reach the views.
     */
    private ArrayList<SearchHistoryItem> data = new ArrayList<>();

    private int maxCount = DEFAULT_MAX_COUNT;
    private int textBackgroundResource;
    private float textBackgroundOpacity;
    /**
     * Set by setItemListener; while null, item views get no click handlers.
     */
    private ItemListener itemListener;
    private boolean deleteMode;

    /**
     * Checks the index itself and throws a RuntimeException naming size and position when it falls
     * outside 0 to size-1.
     */
    public String getItemText(int pos) {
        if (pos >= data.size() || pos < 0) {
            throw new RuntimeException(
                    "out of bound: mInfo size = " + data.size() + ", position: " + pos);
        }
        return data.get(pos).getText();
    }

    /**
     * Removes the entry and the child at the same index, so both must still be aligned; an invalid
     * pos throws from the list before any view is touched.
     */
    public void removeItem(int pos) {
        data.remove(pos);
        removeViewAt(pos);
    }

    public ArrayList<SearchHistoryItem> getData() {
        return data;
    }

    /**
     * Returns early when the mode is unchanged. In delete mode the text's right padding becomes 0
     * so the shown delete button takes that space; leaving it restores the padding createItemView
     * set. Each child must contain btn_delete and text_view, or the lookups return null and the
     * calls fail.
     */
    public void setDeleteMode(boolean deleteMode) {
        if (deleteMode == this.deleteMode) {
            return;
        }
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            final ImageButton deleteButton = view.findViewById(R.id.btn_delete);
            final int visibility = deleteMode ? VISIBLE : GONE;
            deleteButton.setVisibility(visibility);
            final TextView textView = view.findViewById(R.id.text_view);
            final int pendingPadding =
                    deleteMode ? 0 : (childPadding != 0 ? childPadding : rightPadding);
            textView.setPadding(
                    textView.getPaddingStart(), textView.getPaddingTop(),
                    pendingPadding, textView.getPaddingBottom()
            );
        }
        this.deleteMode = deleteMode;
    }

    public void setMaxCount(int count) {
        this.maxCount = count;
    }

    private class SetupException extends Exception {
        SetupException(String message) {
            super(message);
        }
    }

    /**
     * Always throws, so the layout can only be built with an AttributeSet, for example when
     * inflated from XML.
     */
    public SearchHistoryLayout(Context context) throws SetupException {
        super(context);
        throw new SetupException("未执行attributeSet");
    }

    /**
     * Falls back to the SearchHistoryCSLayout style for attributes not set in XML; the literal
     * defaults are 15 px text, 5 px spacing and opacity 1. The TypedArray is recycled at the end
     * and must not be kept.
     */
    public void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.SearchHistoryLayout, 0,
                R.style.SearchHistoryCSLayout
        );
        textColor = typedArray.getColor(R.styleable.SearchHistoryLayout_childTextColor,
                Color.BLACK
        );
        textSize = typedArray.getDimensionPixelSize(R.styleable.SearchHistoryLayout_childTextSize,
                15
        );
        textBackgroundColor = typedArray.getColor(
                R.styleable.SearchHistoryLayout_childTextBackgroundColor, 0
        );
        textBackgroundResource = typedArray.getResourceId(
                R.styleable.SearchHistoryLayout_childTextBackgroundResource, 0
        );
        childPadding = typedArray.getDimensionPixelSize(
                R.styleable.SearchHistoryLayout_childPadding, 0
        );
        leftPadding = typedArray.getDimensionPixelSize(
                R.styleable.SearchHistoryLayout_childLeftPadding, 0
        );
        rightPadding = typedArray.getDimensionPixelSize(
                R.styleable.SearchHistoryLayout_childRightPadding, 0
        );
        topPadding = typedArray.getDimensionPixelSize(
                R.styleable.SearchHistoryLayout_childTopPadding, 0
        );
        bottomPadding = typedArray.getDimensionPixelSize(
                R.styleable.SearchHistoryLayout_childBottomPadding, 0
        );
        spacingHor = typedArray.getDimensionPixelSize(
                R.styleable.SearchHistoryLayout_childSpacingHor, 5
        );
        spacingVer = typedArray.getDimensionPixelSize(
                R.styleable.SearchHistoryLayout_childSpacingVer, 5
        );
        textBackgroundOpacity = typedArray.getFloat(
                R.styleable.SearchHistoryLayout_childTextBackgroundOpacity, 1f
        );
        typedArray.recycle();
    }

    /**
     * Binds each existing child; bindItemListeners does nothing while itemListener is null.
     */
    private void bindChildListeners() {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child != null) {
                bindItemListeners(child);
            }
        }
    }

    /**
     * Passes a copy because setData clears data before reading its argument; passing data itself
     * would leave nothing to rebuild.
     */
    public void refreshViews() {
        removeAllViews();
        setData(new ArrayList<>(data));
    }

    public SearchHistoryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SearchHistoryLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Places children in order: a child that fits before the right padding goes on the current
     * row, otherwise on a new row at the left padding. The new row starts below by the wrapping
     * child's own height plus vSpacing.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        lineCount = 1;
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();

        int hSpacing = spacingHor;
        int vSpacing = spacingVer;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child == null) {
                continue;
            }
            if (childLeft + child.getMeasuredWidth() <= getWidth() - getPaddingRight()) {
                child.layout(childLeft, childTop,
                        childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight()
                );
                childLeft = childLeft + hSpacing + child.getMeasuredWidth();
            } else {
                // Before starting a new row, if the rows so far leave no room for another, this
                // child and all after it are removed and layout stops; their entries stay in data.
                if (isOverflowing()) {
                    removeViews(i, getChildCount() - i);
                    return;
                }
                lineCount++;

                childLeft = getPaddingLeft();
                childTop += child.getMeasuredHeight() + vSpacing;
                child.layout(childLeft, childTop,
                        childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight()
                );
                childLeft = childLeft + hSpacing + child.getMeasuredWidth();
            }

        }
    }

    /**
     * super.onMeasure sizes the layout from the specs the parent gives, not from its content; each
     * child is then measured with the same specs so onLayout can read measured sizes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Inflates one chip, styles it and inserts it as child number pos; listeners are not bound
     * here.
     */
    public View createItemView(int pos, String text) {
        final View itemView = LayoutInflater.from(getContext()).inflate(
                R.layout.note_item_deletable_text, this, false
        );
        final TextView textView = itemView.findViewById(R.id.text_view);
        // A background resource takes priority and the color tints it. Example: opacity 0.5 gives
        // alpha (int)(0.5 * 255) = 127.
        if (textBackgroundResource != 0) {
            final Drawable background = getResources().getDrawable(
                    textBackgroundResource,
                    getContext().getTheme()
            );
            if (textBackgroundColor != 0) {
                // mutate gives this view its own drawable state, so the filter and alpha do not
                // carry over to other users of the same resource.
                background.mutate();
                background.setColorFilter(
                        textBackgroundColor,
                        PorterDuff.Mode.SRC_ATOP
                );
                background.setAlpha((int) (textBackgroundOpacity * 255));
            }
            itemView.setBackground(background);
        } else if (textBackgroundColor != 0) {
            itemView.setBackgroundColor(Color.argb(
                    (int) (textBackgroundOpacity * 255),
                    Color.red(textBackgroundColor),
                    Color.green(textBackgroundColor),
                    Color.blue(textBackgroundColor)
            ));
        }
        if (childPadding != 0) {
            textView.setPadding(childPadding, childPadding, childPadding, childPadding);
        } else {
            textView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        }
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        textView.setText(text);
        // Measuring with 0 specs (UNSPECIFIED) gives the text's natural width; when that exceeds
        // search_history_max_width the width is fixed to it.
        itemView.measure(0, 0);
        if (itemView.getMeasuredWidth() > getResources()
                .getDimensionPixelSize(R.dimen.search_history_max_width)) {
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }
            params.width = getResources().getDimensionPixelOffset(R.dimen.search_history_max_width);
            itemView.setLayoutParams(params);
        }
        addView(itemView, pos);
        return itemView;
    }

    /**
     * Rebuilds the children when list has entries and the layout does not report overflow,
     * skipping entries with empty text; otherwise it only rewrites the text of existing children
     * at matching positions. Either way data ends up holding the whole list, empty-text entries
     * included. A null list just clears data.
     */
    public void setData(List<SearchHistoryItem> list) {
        data.clear();
        int i = 0;
        if (list != null && list.size() > 0 && !isOverflowing()) {
            removeAllViews();
            for (final SearchHistoryItem item : list) {
                final String text = item.getText();
                if (!TextUtils.isEmpty(text)) {
                    createItemView(i, text);
                    i++;
                }
            }
            // Only needed when a listener is already set; setItemListener binds the children
            // itself later.
            if (itemListener != null) {
                bindChildListeners();
            }
        } else if (list != null && list.size() > 0) { // reuse
            for (i = 0; i < list.size(); i++) {
                View child = getChildAt(i);
                TextView textView = child != null ? (TextView) child.findViewById(R.id.text_view) : null;
                if (textView != null) {
                    textView.setText(list.get(i).getText());
                }
            }
        }
        if (list != null) {
            data.addAll(list);
        }
    }

    public SearchHistoryItem getItem(int i) {
        return data.get(i);
    }

    /**
     * An existing entry (by equals) moves to the last index in both lists, as bringToFront moves
     * its child to the end of the child list. A new entry is inserted at index 0 in both, and when
     * that makes more than maxCount the last one is dropped; with maxCount 20, the 21st entry
     * goes.
     */
    public void addItem(SearchHistoryItem item) {
        if (data.contains(item)) {
            int index = data.indexOf(item);
            View child = getChildAt(index);
            if (child != null) {
                child.bringToFront();
            }

            data.remove(index);
            data.add(item);
        } else {
            data.add(0, item);
            final View view = createItemView(0, item.getText());
            bindItemListeners(view);
            if (data.size() > maxCount) {
                data.remove(data.size() - 1);
                removeViewAt(getChildCount() - 1);
            }
        }
    }

    /**
     * Reorders only data; the child views keep their positions.
     */
    public void moveItemToFront(int from, SearchHistoryItem item) {
        data.remove(from);
        data.add(0, item);
    }

    /**
     * Content height is the first child's height times lineCount plus lineCount gaps converted by
     * ConvertUtils.dipToPx (5 when spacingVer is not positive); overflow means one more row of
     * that height would exceed the inner height. Example: height 40, lineCount 2, converted gap 10
     * give 100, and with inner height 120, 100 + 40 > 120 is overflow. With no children it is
     * false.
     */
    public boolean isOverflowing() {
        boolean isOverflowing = false;
        View v = getChildAt(0);
        if (v != null) {
            contentHeight = v.getMeasuredHeight() * lineCount +
                    lineCount * ConvertUtils.dipToPx(getContext(), spacingVer > 0 ? spacingVer : 5);
            isOverflowing = contentHeight + v.getMeasuredHeight() >
                    getHeight() - getPaddingTop() - getPaddingBottom();
        }
        return isOverflowing;
    }

    /**
     * Rejects null and binds the existing children at once; children added later are bound by
     * setData and addItem.
     */
    public void setItemListener(ItemListener itemListener) {
        if (itemListener == null) {
            throw new NullPointerException("ItemListener Must not be empty");
        }
        this.itemListener = itemListener;
        bindChildListeners();
    }

    /**
     * Positions are looked up with indexOfChild at click time, so they stay correct after
     * insertions and removals. The delete button's direct parent is cast to LinearLayout and taken
     * as the item, so the item layout must nest the button that way.
     */
    private void bindItemListeners(final View itemView) {
        if (itemListener != null) {
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.onItemClick(indexOfChild(itemView), itemView);
                }
            });
            final ImageButton deleteButton = itemView.findViewById(R.id.btn_delete);
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final LinearLayout container = (LinearLayout) v.getParent();
                    itemListener.onDeleteClick(indexOfChild(container), v, container);
                }
            });
        }
    }

    /**
     * Callbacks for taps on an item and on its delete button, given the child index at tap time.
     */
    public interface ItemListener {
        void onItemClick(int position, View itemView);

        void onDeleteClick(int position, View deleteButton, ViewGroup container);
    }
}
