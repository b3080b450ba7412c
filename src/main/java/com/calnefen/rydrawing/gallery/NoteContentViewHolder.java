/*
 * Wraps a note-content row whose layout root is itself a TextView, and exposes setText and the
 * view.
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
 * View holder for note content.
 */
public class NoteContentViewHolder extends RecyclerView.ViewHolder {

    private TextView textView;

    public NoteContentViewHolder(Context context, ViewGroup parent) {
        this(LayoutInflater.from(context).inflate(R.layout.note_item_note_content, parent, false));
    }

    public NoteContentViewHolder(View itemView) {
        super(itemView);
        // The cast requires the inflated root to be a TextView; any other root throws
        // ClassCastException here.
        textView = (TextView) itemView;
    }

    public void setText(String content) {
        textView.setText(content);
    }

    public TextView getTextView() {
        return textView;
    }
}
