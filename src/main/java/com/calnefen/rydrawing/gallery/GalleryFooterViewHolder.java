/*
 * Wraps the gallery footer layout in a holder that binds nothing. The Context constructor inflates
 * the layout into the parent without attaching it, and the View constructor accepts an inflated
 * row.
 */
package com.calnefen.rydrawing.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;

public class GalleryFooterViewHolder extends RecyclerView.ViewHolder {

    public GalleryFooterViewHolder(Context context, ViewGroup parent) {
        this(LayoutInflater.from(context).inflate(R.layout.note_gallery_footer_view, parent, false));
    }

    public GalleryFooterViewHolder(View itemView) {
        super(itemView);
    }
}
