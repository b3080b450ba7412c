/*
 * Shows the pen list inside a dialog by overriding three PenListView hooks: the value returned by
 * getAnimateDuration, the offsets loaded from dimension resources, and the source of the pen
 * items. Scrolling offset starts at zero and the items are the default preset pens.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.note.R;

import java.util.List;

/**
 * Pen list shown in a dialog
 */
public class DialogPenListView extends PenListView {

    public DialogPenListView(Context context) {
        super(context);
    }

    public DialogPenListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogPenListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getAnimateDuration() {
        // Dialog-specific value handed to PenListView in place of whatever the parent would
        // return.
        return 160;
    }

    @Override
    protected void loadDimensions(Context context) {
        Resources resources = context.getResources();
        unselectedOffset = resources.getDimensionPixelSize(R.dimen.x88);
        selectedOffset = resources.getDimensionPixelSize(R.dimen.x32);
        // The travel distance is the gap between the two offsets, so it stays consistent if either
        // dimension resource changes.
        travelDistance = unselectedOffset - selectedOffset;

        scrollOffset = 0;
    }

    @Override
    protected List<PenItem> getPenList() {
        // Builds a fresh default preset list from the view's context on each call.
        return PenPresets.createDefaultPenItems(getContext());
    }
}
