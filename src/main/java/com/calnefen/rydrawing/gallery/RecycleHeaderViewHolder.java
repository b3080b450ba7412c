/*
 * Wraps the recycle header layout in a holder that binds nothing. The Context constructor inflates
 * the layout into the parent without attaching it, and the View constructor takes a ready row.
 */
package com.calnefen.rydrawing.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;

/**
 * The recycle header view holder.
 */
public class RecycleHeaderViewHolder extends RecyclerView.ViewHolder {

    public RecycleHeaderViewHolder(Context context, ViewGroup parent) {
        this(LayoutInflater.from(context).inflate(R.layout.note_recycle_header_view, parent, false));
    }

    public RecycleHeaderViewHolder(View itemView) {
        super(itemView);
    }
}
