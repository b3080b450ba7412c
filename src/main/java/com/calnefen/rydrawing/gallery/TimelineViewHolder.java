/*
 * Holds a timeline row: a text view that the adapter fills through getTimelineView, and a show-all
 * button whose visibility and click handler the adapter sets. The holder keeps no state beyond
 * these views.
 */
package com.calnefen.rydrawing.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;

/**
 * This is the view holder for timeline view.
 */
public class TimelineViewHolder extends RecyclerView.ViewHolder {

    private TextView timelineView;
    private TextView showAllButton;

    public TimelineViewHolder(Context context, ViewGroup parent) {
        this(LayoutInflater.from(context).inflate(R.layout.note_gallery_recycle_item_timeline, parent, false));
    }

    public TimelineViewHolder(View itemView) {
        super(itemView);
        timelineView = itemView.findViewById(R.id.tv_timeline_display);
        showAllButton = itemView.findViewById(R.id.show_all);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE and passes it straight to
     * the button.
     */
    public void setShowAllVisibility(int visibility) {
        showAllButton.setVisibility(visibility);
    }

    /**
     * The handler goes straight onto the button and replaces any earlier one.
     */
    public void setOnShowAllBtnClickListener(View.OnClickListener listener) {
        showAllButton.setOnClickListener(listener);
    }

    public TextView getTimelineView() {
        return timelineView;
    }
}
