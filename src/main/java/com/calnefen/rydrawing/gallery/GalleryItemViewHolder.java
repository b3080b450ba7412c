/*
 * Binds one category-style gallery row with a name, count, image, menu button and batch area. Taps
 * on the name or the menu button become GalleryItemClickListener calls. The adapter fills the
 * views through the getters and sets the item and listener on each bind. onClick reports the
 * stored item with the holder's position at tap time.
 */
package com.calnefen.rydrawing.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;

public class GalleryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView nameView;

    private TextView countView;

    private ImageView imageView;

    private ImageView menuButton;

    private View batchView;

    private GalleryItem.GalleryItemClickListener clickListener;

    /**
     * Set by setItem and passed unchanged to the callbacks; null before the first call.
     */
    private GalleryItem item;

    public GalleryItemViewHolder(Context context, ViewGroup parent) {
        this(LayoutInflater.from(context).inflate(R.layout.note_item_layout_category,
                parent, false));
    }

    public GalleryItemViewHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.name);
        countView = itemView.findViewById(R.id.tv_num);
        imageView = itemView.findViewById(R.id.image);
        menuButton = itemView.findViewById(R.id.popup_menu_btn);
        batchView = itemView.findViewById(R.id.rl_batch);

        // Both the name and the menu button route to onClick below, which tells them apart by view
        // id.
        nameView.setOnClickListener(this);
        menuButton.setOnClickListener(this);
    }

    public View getBatchView() {
        return batchView;
    }

    public TextView getCountView() {
        return countView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public ImageView getMenuButton() {
        return menuButton;
    }

    public TextView getNameView() {
        return nameView;
    }

    public void setClickListener(GalleryItem.GalleryItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setItem(GalleryItem item) {
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // With no listener, the tap is dropped.
        if (null == clickListener) {
            return;
        }
        if (view.getId() == R.id.name) {
            clickListener.onGalleryItemNameClickListener(getAdapterPosition(), item);
        } else if (view.getId() == R.id.popup_menu_btn) {
            // The menu callback also receives the menu button view itself.
            clickListener.onGalleryItemMenuClickListener(getAdapterPosition(), item, menuButton);
        }
    }
}
