/*
 * Looks up the logo, name, status and row-layout views once, when the holder is built, so
 * RecoLanguageAdapter can set them directly on each bind.
 */
package com.calnefen.rydrawing.gallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;

public class RecoLanguageViewHolder extends RecyclerView.ViewHolder {

    public ImageView logo;

    public TextView name;

    public ImageView status;

    public RelativeLayout itemLayout;

    public RecoLanguageViewHolder(View itemView) {
        super(itemView);

        logo = itemView.findViewById(R.id.iv_drawing_recolang_item_logo);
        name = itemView.findViewById(R.id.tv_drawing_recolan_item_name);
        status = itemView.findViewById(R.id.iv_drawing_recolan_item_status);
        // The click listener and the language-name tag are set on this row layout, not on
        // itemView.
        itemLayout = itemView.findViewById(R.id.rl_reco_lan_item);
    }
}
