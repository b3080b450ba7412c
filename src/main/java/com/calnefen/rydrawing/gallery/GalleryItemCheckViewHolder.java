/*
 * Binds one selectable gallery row and turns taps on its name or rename button into
 * GalleryItemClickListener calls. The adapter fills the views through the getters and must call
 * setItem and setClickListener on each bind. onClick reports that stored item together with the
 * position the holder has at tap time. Without a listener, every tap is ignored.
 */
package com.calnefen.rydrawing.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.gallery.GalleryItemCheck;

public class GalleryItemCheckViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView nameView;
    private ImageView coverView;
    private ImageView menuButton;
    private RelativeLayout batchView;
    private GalleryItemCheck checkBox;
    private ImageView starView;
    private ImageView renameButton;

    private GalleryItem.GalleryItemClickListener clickListener;

    /**
     * Holds whatever setItem last stored; onClick passes it unchanged, so it is null before the
     * first setItem.
     */
    private GalleryItem item;

    public GalleryItemCheckViewHolder(Context context, ViewGroup parent) {
        this(LayoutInflater.from(context).inflate(R.layout.note_item_layout, parent, false));
    }

    public GalleryItemCheckViewHolder(View itemView) {
        super(itemView);

        nameView = itemView.findViewById(R.id.name);
        coverView = itemView.findViewById(R.id.image);
        menuButton = itemView.findViewById(R.id.popup_menu_btn);
        batchView = itemView.findViewById(R.id.rl_batch);
        checkBox = itemView.findViewById(R.id.item_cb);
        starView = itemView.findViewById(R.id.iv_star);
        renameButton = itemView.findViewById(R.id.btn_rename);

        // The constructor wires only the name and the rename button to this holder's onClick.
        nameView.setOnClickListener(this);
        renameButton.setOnClickListener(this);
    }

    public void setItem(GalleryItem item) {
        this.item = item;
    }

    public RelativeLayout getBatchView() {
        return batchView;
    }

    public GalleryItemCheck getCheckBox() {
        return checkBox;
    }

    public ImageView getCoverView() {
        return coverView;
    }

    public ImageView getMenuButton() {
        return menuButton;
    }

    public TextView getNameView() {
        return nameView;
    }

    public View getRenameButton() {
        return renameButton;
    }

    public void setClickListener(GalleryItem.GalleryItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Hides with GONE, so the star takes no space when off.
     */
    public void setStarVisible(boolean visible) {
        starView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (null == clickListener) {
            return;
        }
        // Name and rename taps share one callback, so both act as a name click.
        if (view.getId() == R.id.name || view.getId() == R.id.btn_rename) {
            // getAdapterPosition is read at tap time, so it follows moves made since binding; it
            // is RecyclerView.NO_POSITION while an update is pending.
            clickListener.onGalleryItemNameClickListener(getAdapterPosition(), item);
        } else if (view.getId() == R.id.popup_menu_btn) {
            clickListener.onGalleryItemMenuClickListener(getAdapterPosition(), item, menuButton);
        }
    }
}
