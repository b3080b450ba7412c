/*
 * Binds a RecyclerView list of GalleryItem rows to view holders: headers, notes, categories,
 * timeline labels and footers. Cover images load through Glide, and user actions go to a single
 * GalleryActionListener. createContentViewHolder picks a holder per view type, bindItem fills it
 * from items and wires the clicks, and onViewRecycled stops note cover loads when rows are
 * recycled. Every menu button shares this adapter as its click listener and carries its row's
 * GalleryItem in the view tag. Row click handlers are attached only if a listener is set when the
 * row is bound.
 */
package com.calnefen.rydrawing.widget.gallery;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calnefen.rydrawing.account.GlideFacade;
import com.calnefen.rydrawing.gallery.GalleryFooterViewHolder;
import com.calnefen.rydrawing.gallery.GalleryItemCheckViewHolder;
import com.calnefen.rydrawing.gallery.GalleryItemViewHolder;
import com.calnefen.rydrawing.gallery.RecycleHeaderViewHolder;
import com.calnefen.rydrawing.gallery.TimelineViewHolder;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.NoteUtils;
import com.calnefen.rydrawing.widget.HeaderFooterAdapter;

public class GalleryAdapter extends HeaderFooterAdapter<GalleryItem> implements View.OnClickListener {

    /**
     * May stay null: the title, menu and row click handlers check it before calling.
     */
    private GalleryActionListener listener;
    /**
     * Used for every Glide request and background image the adapter makes.
     */
    private Context context;

    public GalleryAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        // Any view type not matched here, TYPE_FOOT included, gets a GalleryFooterViewHolder, so a
        // new row type needs its own branch.
        if (viewType == GalleryItem.TYPE_HEAD) {
            return new RecycleHeaderViewHolder(parent.getContext(), parent);
        } else if (viewType == GalleryItem.TYPE_NOTE) {
            return new GalleryItemCheckViewHolder(parent.getContext(), parent);
        } else if (viewType == GalleryItem.TYPE_CATEGORY) {
            return new GalleryItemViewHolder(parent.getContext(), parent);
        } else if (viewType == GalleryItem.TYPE_TIMELINE) {
            return new TimelineViewHolder(parent.getContext(), parent);
        } else {
            return new GalleryFooterViewHolder(parent.getContext(), parent);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The cast requires view type 3 to be served by a GalleryItemCheckViewHolder, which
        // createContentViewHolder builds only for TYPE_NOTE. Clearing the cover stops a pending
        // Glide load from landing in a holder that is about to be reused for another row.
        if (holder != null && 3 == holder.getItemViewType()) {
            GalleryItemCheckViewHolder checkViewHolder = (GalleryItemCheckViewHolder) holder;
            GlideFacade.getGlideRequests(context).clear(checkViewHolder.getCoverView());
        }
        super.onViewRecycled(holder);
    }

    /**
     * Must return only the types that createContentViewHolder and bindItem handle, or those
     * rows fall through to the footer holder.
     */
    @Override
    public int getContentItemType(int position) {
        return items.get(position).getType();
    }

    @Override
    public void onClick(View view) {
        // Only menu buttons are routed here, and bindItem stores their GalleryItem as the tag,
        // so the cast holds.
        if (view.getId() == R.id.popup_menu_btn && listener != null) {
            GalleryItem item = (GalleryItem) view.getTag();
            listener.onPopupMenuClick(view, item);
        }
    }

    @Override
    public int getItemCount() {
        // Row count is the size of items alone, so header and footer rows appear only as entries
        // in that list.
        return ListUtils.sizeOf(items);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int viewType, GalleryItem galleryItem) {
        // Position comes from the holder's layout position, and the row's data is read from items
        // at that index rather than from the galleryItem argument.
        int position = holder.getLayoutPosition();
        // Reset on every bind, since a reused holder keeps whatever visibility it last had.
        holder.itemView.setVisibility(View.VISIBLE);
        final GalleryItem item = items.get(position);
        switch (getContentItemType(viewType)) {
            case GalleryItem.TYPE_NOTE:
                final GalleryItemCheckViewHolder checkHolder = (GalleryItemCheckViewHolder) holder;
                final Note note = item.getNote();
                checkHolder.getNameView().setText(note.getNoteName());
                // Tapping the title reports the item and its TextView, separately from a tap on
                // the whole row.
                checkHolder.getNameView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onTitleClick(item, checkHolder.getNameView());
                        }
                    }
                });
                // Cleared before the new load so a reused holder does not carry the previous
                // note's background while image and background are set again.
                checkHolder.getCoverView().setBackground(null);
                // Loads the note image from the path MediaFiles derives from its file name,
                // caching both source and resized results on disk, scaled to fit inside the cover
                // view.
                GlideFacade.getGlideRequests(context)
                        .load(MediaFiles.getRoWritePath(note.getImageFileName()))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .into(checkHolder.getCoverView());
                NoteUtils.setBackgroundImage(context, checkHolder.getCoverView(),
                                             note.getBgImgType(), note.getBgFileName());
                checkHolder.getCheckBox().setCheckNo(item.getCheckNo());
                checkHolder.getCheckBox().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the layout position captured at bind time, so it reports
                        // where the row was when last bound, not where it is when tapped.
                        listener.onItemChecked(position);
                    }
                });
                // Follows the inherited hasMore flag, so every row shows or hides its batch view
                // together.
                checkHolder.getBatchView().setVisibility(hasMore ? View.VISIBLE : View.GONE);
                // Menu taps go to this adapter's onClick, which reads the item back from the tag
                // set on the next line.
                checkHolder.getMenuButton().setOnClickListener(this);
                checkHolder.getMenuButton().setTag(item);
                // Each cover's transition name is its note's UUID, giving shared-element
                // transitions one key per note.
                checkHolder.getCoverView().setTransitionName(note.getUuid());
                break;
            case GalleryItem.TYPE_CATEGORY:
                final GalleryItemViewHolder holderItem = (GalleryItemViewHolder) holder;
                final Category category = item.getCategory();
                holderItem.getNameView().setText(category.getName());
                holderItem.getNameView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onTitleClick(item, holderItem.getNameView());
                        }
                    }
                });
                // Appending an empty string turns the count into text, because setText with a bare
                // int would treat it as a string resource id.
                holderItem.getCountView().setText(category.getCount() + "");
                // 显示分类笔记封面最新一条笔记封面
                final Note topNote = item.getTopNote();
                // Image, background type and background file all come from one source: the top
                // note when present, otherwise the category's own cover fields. A category with no
                // top note and an empty cover name takes the else branch below.
                String imageFileName = null;
                if (topNote != null) {
                    imageFileName = topNote.getImageFileName();
                } else {
                    imageFileName = category.getCoverImageFileName();
                }
                int bgType = topNote != null ? topNote.getBgImgType() : category
                        .getBgImgType();
                String bgFileName = topNote != null ? topNote.getBgFileName() : category
                        .getBgFileName();
                // TextUtils.isEmpty counts both null and an empty name as no image.
                if (!TextUtils.isEmpty(imageFileName)) {
                    holderItem.getImageView().setBackground(null);
                    GlideFacade.getGlideRequests(context)
                            .load(MediaFiles.getRoWritePath(imageFileName))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .fitCenter()
                            .into(holderItem.getImageView());
                    NoteUtils.setBackgroundImage(context, holderItem.getImageView(), bgType, bgFileName);
                } else {
                    // With no image, the background and any earlier Glide target are cleared so a
                    // reused holder does not keep another category's cover.
                    holderItem.getImageView().setBackground(null);
                    GlideFacade.getGlideRequests(context).clear(holderItem.getImageView());
                }
                holderItem.getBatchView().setVisibility(hasMore ? View.VISIBLE : View.GONE);
                holderItem.getMenuButton().setOnClickListener(this);
                holderItem.getMenuButton().setTag(item);
                break;
            // Header and footer rows return here, so they get none of the row click listeners set
            // after the switch.
            case GalleryItem.TYPE_HEAD:
                return;
            case GalleryItem.TYPE_FOOT:
                return;
            case GalleryItem.TYPE_TIMELINE:
                TimelineViewHolder timelineHolder = (TimelineViewHolder) holder;
                timelineHolder.getTimelineView().setText(item.getTimeLine().getName());
                // The show-all control is visible only when the item's isShowAll flag is set.
                timelineHolder.setShowAllVisibility(item.isShowAll() ? View.VISIBLE : View.GONE);
                break;
            default:
                break;
        }

        // Rows bound while the listener is null get no row click or long-click handling until they
        // are bound again.
        if (listener != null) {
            // The handlers look the item up with positionOf at tap time, so the reported position
            // follows later changes to items. It is -1 if the item has been removed.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, positionOf(item), item);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return listener.onItemLongClick(positionOf(item), item);
                }
            });
        }
    }

    public int positionOf(GalleryItem item) {
        // indexOf matches by equals and returns the first equal entry, or -1 when none is found.
        return items.indexOf(item);
    }

    public void setListener(GalleryActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks the adapter forwards: check box taps, row taps and long presses, menu button taps
     * and title taps.
     */
    public interface GalleryActionListener {

        void onItemChecked(int position);

        void onItemClick(View view, int position, GalleryItem galleryItem);

        /**
         * The row's long-click handler returns this value, so returning true consumes the long
         * press.
         */
        boolean onItemLongClick(int position, GalleryItem galleryItem);

        void onPopupMenuClick(View view, GalleryItem item);

        void onTitleClick(GalleryItem item, TextView tv);
    }
}
