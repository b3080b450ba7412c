/*
 * Shows categories as a grid split by a title row and lets the user drag them into a new order,
 * including across that title. A category that lands above the title becomes a favorite, and a
 * favorite that lands below it becomes plain. A long press on a non-default cover enters edit mode
 * and starts a drag on the ItemTouchHelper. Each onMove step goes to moveItem, which swaps rows in
 * items, rewrites category types and sort timestamps, and reports the touched categories through
 * CategoryActionListener. The same listener gets clicks outside edit mode, delete-button presses
 * and edit-mode changes.
 */
package com.calnefen.rydrawing.gallery;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.CategoryUtils;
import com.calnefen.rydrawing.util.ClickThrottle;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.gallery.GalleryDiffCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Category management interface adapter.
 */
public class CategoryManageAdapter extends BaseListAdapter<GalleryItem> {

    private static final String TAG = "CategoryManageAdapter";

    /**
     * Grid width in columns: the span lookup gives every non-category row, such as the title, all
     * of them, so a title sits alone on its row while each category takes one column.
     */
    public static final int SPAN_COUNT = 4;

    /**
     * Is in edit mode or not.
     */
    private boolean editMode;

    /**
     * Receives moves, clicks, delete presses and edit-mode changes; every call to it is
     * null-checked, so the adapter runs without one.
     */
    private CategoryActionListener listener;

    /**
     * Drag-only helper: swiping and long-press dragging are both off, so a drag begins only when
     * the cover listeners in onBindViewHolder call startDrag.
     */
    private ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // A grid lets tiles travel sideways between columns as well as up and down, while any
            // other layout moves them only vertically; swipe flags are zero in both cases.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            } else {
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            // Outside edit mode every move is refused and items stays unchanged.
            if (!editMode) {
                return false;
            }
            int sourcePosition = source.getAdapterPosition();
            int targetPosition = target.getAdapterPosition();
            Logger.logInfo(TAG, "onMove: "+sourcePosition+" --> "+targetPosition);

            //The first two positions stay in place
            if (targetPosition <= 1 || sourcePosition == targetPosition) {
                return false;
            }

            // Returning true tells the helper the row now sits at targetPosition; moveItem has
            // already reordered items and sent notifyItemMoved.
            moveItem(sourcePosition, targetPosition);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // When a drag ends, a title past index 4 makes the row just above it move below it and
            // lose favorite status. For example, a title at 5 with rows 1–4 above it ends at 4,
            // with the former row 4 now at 5. Only one row moves per call.
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                int titlePosition = findTitlePosition();
                if (titlePosition > 4) {
                    moveItem(titlePosition - 1, titlePosition);
                }
            }
        }
    });

    /**
     * Moves a row by adjacent swaps, with the title row as the border between the sections.
     * Example: on [header, default, f2, f3, title, c5, c6], moving 5 → 3 takes the upward branch.
     * That branch stamps c5 with f3's time minus one, swaps it to 4 (the title goes to 5) and
     * marks it favorite. It then swaps c5 with f3 to reach 3, and the two trade timestamps.
     */
    private void moveItem(int sourcePosition, int targetPosition) {
        if (listener != null) {
            listener.onCategoryMoved(items.get(sourcePosition).getCategory());
        }
        // This index is read before any swap, and every branch below uses it. With no title it is
        // -1, so every pair falls into the same-side branch.
        int titlePosition = findTitlePosition();
        // When both ends lie on the same side of the title, this is a plain bubble move in which
        // the rows trade sort timestamps.
        if ((sourcePosition< titlePosition && targetPosition < titlePosition)
            || (sourcePosition > titlePosition && targetPosition > titlePosition)) {

            shiftItems(sourcePosition, targetPosition, true);

        } else {
            // Downward crossing: this first shift carries no timestamps and leaves the dragged row
            // at titlePosition, with the title one slot higher.
            if (sourcePosition < targetPosition) {
                //move the item at source position to titlePosition

                shiftItems(sourcePosition, titlePosition, false);

                // After that shift the dragged category sits at titlePosition; a favorite becomes
                // plain and is stamped with the current time.
                Category favoriteCategory = items.get(titlePosition).getCategory();
                if (favoriteCategory.isFavorite()) {
                    favoriteCategory.setCategoryType(Category.TYPE_NONE);
                    favoriteCategory.setSortTimeStamp(System.currentTimeMillis());
                }

                //move all the items below titlePosition to target position
                if (titlePosition < targetPosition) {
                    shiftItems(titlePosition, targetPosition, true);
                }
            } else {
                //move the item at source position to titlePosition
                Category current = items.get(sourcePosition).getCategory();

                //find the timestamp
                long timestamp;
                // The row just above the title ends the upper section and must be read before the
                // shift moves rows. A default row there yields the current time; any other row
                // yields its timestamp minus one.
                Category upCategory = items.get(titlePosition - 1).getCategory();
                if (upCategory.isDefault()) {
                    timestamp = System.currentTimeMillis();
                } else {
                    timestamp = upCategory.getSortTimeStamp() - 1;
                }

                // Shifting up to titlePosition pushes the title down one slot, so the dragged row
                // becomes the last row of the upper section.
                shiftItems(sourcePosition, titlePosition, false);

                current.setCategoryType(Category.TYPE_FAVORITE);
                current.setSortTimeStamp(timestamp);

                //move the item at titlePosition to target position
                if (titlePosition > targetPosition) {
                     shiftItems(titlePosition, targetPosition, true);
                }
            }
        }
        // One move notification covers the whole shift, since each row between the two positions
        // slides by one.
        notifyItemMoved(sourcePosition, targetPosition);
    }

    /**
     * Returns the first TYPE_CONTENT row from index 1 onward, which is the title that splits the
     * sections; index 0 is never checked, and -1 means there is none.
     */
    private int findTitlePosition() {
        for (int i = 1; i < ListUtils.sizeOf(items); i++) {
            if (GalleryItem.TYPE_CONTENT == items.get(i).getType()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true if the category management adapter is in edit mode,otherwise false.
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Removes without notifying; follow it with notifyRemoved for the same position.
     */
    public void removeItem(int position) {
        items.remove(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        TitleViewHolder titleViewHolder = new TitleViewHolder(inflater.inflate(R.layout.note_simple_title, parent, false));

        // TYPE_CONTENT rows get the title holder, and every other view type gets the category
        // holder.
        if (viewType == GalleryItem.TYPE_CONTENT) {
            return titleViewHolder;
        }
        return new CategoryViewHolder(inflater.inflate(R.layout.note_rv_holder_all_category, parent, false));
    }

    /**
     * Redraws one row after setItem.
     */
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Reports a row taken out by removeItem.
     */
    public void notifyRemoved(int position) {
        notifyItemRemoved(position);
    }

    public void toggleEditMode() {
        toggleEditModeAndNotify(true);
    }

    @Override
    public void setItems(List<GalleryItem> galleryItems) {
        // Copies into a new ArrayList, so later swaps and removals leave the caller's list
        // untouched; the argument must not be null.
        items = new ArrayList<>();
        items.addAll(galleryItems);
    }


    /**
     * Find position of the category which has the uuid.
     *  @param uuid uuid of category
     *  @return position of category which is found. It is -1 if category not found.
     */
    public int findCategoryPosition(String uuid) {
        for (int i = 0; i < ListUtils.sizeOf(items); i++) {
            Category category = items.get(i).getCategory();
            if (category != null && uuid.equals(category.getUuid())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Replaces without notifying; follow it with refreshItem for the same position.
     */
    public void setItem(int position, GalleryItem galleryItem) {
        items.set(position, galleryItem);
    }

    @Override
    public int getItemCount() {
        return ListUtils.sizeOf(items);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CategoryViewHolder) {
            int adapterPosition = holder.getAdapterPosition();

            final CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;

            Category category = getItem(adapterPosition).getCategory();

            categoryViewHolder.nameView.setText(category.getName());
            categoryViewHolder.nameView.setTextColor(category.isDefault()
                                                     ?
                                                     holder.itemView.getContext().getResources().getColor(R.color.color_33000000)
                                                     :
                                                     holder.itemView.getContext().getResources().getColor(R.color.black));
            categoryViewHolder.coverView.setBackgroundResource(CategoryUtils.getCoverResId(getItem(adapterPosition).getCategory().getCoverId()));
            // The mask shows only on default categories while in edit mode, the same rows that
            // never start a drag.
            categoryViewHolder.maskView.setVisibility(category.isDefault() && isEditMode() ? View.VISIBLE : View.GONE);

            categoryViewHolder.coverView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = categoryViewHolder.getAdapterPosition();
                    // Only non-default category rows react. Title rows and default categories
                    // still consume the long press, because true is returned.
                    if (GalleryItem.TYPE_CATEGORY == items.get(position).getType() && !items.get(position).getCategory().isDefault()) {

                        if (!isEditMode()) {
                            // Entering edit mode here skips the full refresh and instead refreshes
                            // every row except the pressed one, in two ranges. For example,
                            // pressing row 5 of 9 refreshes rows 0–4 and 6–8. The pressed holder
                            // is left as it is, and its delete button is shown directly below.
                            toggleEditModeAndNotify(false);
                            notifyItemRangeChanged(0, position);
                            int count = ListUtils.sizeOf(items);
                            if (position < count - 1) {
                                notifyItemRangeChanged(position + 1, count - (position + 1));
                            }
                        }
                        categoryViewHolder.deleteButton.setVisibility(View.VISIBLE);
                        if (touchHelper != null) {
                            AnalyticsTracker.requireInstance().trackLongPressNotebook();
                            touchHelper.startDrag(categoryViewHolder);
                        }
                    }
                    return true;
                }
            });

            categoryViewHolder.coverView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // In edit mode, a finger-down on a non-default cover starts the drag at once,
                    // without waiting for a long press. A default cover consumes the event without
                    // dragging. Every other case returns false, so click and long-click handling
                    // proceed.
                    if (!isEditMode() || event.getAction() != MotionEvent.ACTION_DOWN) {
                        return false;
                    }
                    int position = categoryViewHolder.getAdapterPosition();
                    if (items.get(position).getCategory().isDefault()) {
                        return true;
                    }
                    if (touchHelper != null) {
                        touchHelper.startDrag(categoryViewHolder);
                    }
                    return true;
                }
            });

            categoryViewHolder.coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rapid repeat taps are dropped, and a tap in edit mode reaches no callback.
                    if (ClickThrottle.isRapidClick()) {
                        return;
                    }
                    if (listener != null) {
                        int position = categoryViewHolder.getAdapterPosition();
                        if (!isEditMode()) {
                            listener.onItemClick(position);
                        }
                    }
                }
            });

            // Visible only for non-default categories in edit mode; the long press also shows it
            // directly on the pressed row.
            categoryViewHolder.deleteButton.setVisibility(category.isDefault() || !isEditMode() ? View.GONE : View.VISIBLE);
            categoryViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the category and its current position to onCategoryMenuClick; the
                    // adapter removes nothing itself, leaving that to removeItem and
                    // notifyRemoved.
                    int position = categoryViewHolder.getAdapterPosition();
                    Category category = items.get(position).getCategory();
                    if (listener != null) {
                        listener.onCategoryMenuClick(category, position);
                    }
                }
            });

        } else if (holder instanceof TitleViewHolder) {
            final TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            final int adapterPosition = holder.getAdapterPosition();
            titleViewHolder.titleView.setText(items.get(adapterPosition).getContent());
            // In edit mode the title gets the notebook_sort_drag string appended after its text,
            // in a smaller, translucent style.
            if (isEditMode()) {
                String numberStr = AppHolder.getAppContext().getResources().getString(R.string.notebook_sort_drag);
                SpannableString ss = new SpannableString(numberStr);
                // 100 << 24 is an ARGB value with alpha 100 and zero RGB, a partly transparent
                // black.
                ss.setSpan(new ForegroundColorSpan(100 << 24), 0, numberStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new AbsoluteSizeSpan(30), 0, numberStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleViewHolder.titleView.append(ss);
            }
        }
    }

    /**
     * Bubbles the row at sourcePosition to targetPosition one adjacent swap at a time. With
     * isNotify, each neighbour passed is reported and the pair trade sort timestamps, so each slot
     * keeps its timestamp. For example, [a,b,c,d] shifted 1 → 3 gives [a,c,d,b], holding the old
     * timestamps of slots 1, 2 and 3. The trade happens only while a listener is set.
     */
    private void shiftItems(int sourcePosition, int targetPosition, boolean isNotify) {
        boolean isCallback = isNotify;
        if (sourcePosition < targetPosition) {
            //Move down
            for (int i = sourcePosition; i < targetPosition; i++) {
                if (isCallback) {
                    if (listener != null) {
                        listener.onCategoryMoved(items.get(i + 1).getCategory());
                        long currentTimestamp = items.get(i).getCategory().getSortTimeStamp();
                        long downTimestamp = items.get(i + 1).getCategory().getSortTimeStamp();
                        items.get(i).getCategory().setSortTimeStamp(downTimestamp);
                        items.get(i + 1).getCategory().setSortTimeStamp(currentTimestamp);
                    }
                }
                Collections.swap(items, i, i + 1);
            }
        } else {
            //Move up
            for (int i = sourcePosition; i > targetPosition; i--) {
                if (isCallback) {
                    if (listener != null) {
                        listener.onCategoryMoved(items.get(i - 1).getCategory());
                        long currentTimestamp = items.get(i).getCategory().getSortTimeStamp();
                        long upTimestamp = items.get(i - 1).getCategory().getSortTimeStamp();
                        items.get(i).getCategory().setSortTimeStamp(upTimestamp);
                        items.get(i - 1).getCategory().setSortTimeStamp(currentTimestamp);
                    }
                }
                Collections.swap(items, i, i - 1);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    public void setListener(CategoryActionListener listener) {
        this.listener = listener;
    }

    /**
     * Flips edit mode; pass false when the caller refreshes rows itself, as the long press does.
     * The listener hears the new state either way.
     */
    public void toggleEditModeAndNotify(boolean isNotify) {
        editMode = !editMode;
        if (isNotify) {
            notifyDataSetChanged();
        }
        if (listener != null) {
            listener.onEditModeChanged(editMode);
        }
    }

    @Override
    public void replaceItems(List<GalleryItem> items) {
        // The diff must be computed against the old list before setItems replaces it; detectMoves
        // is on, so reorders arrive as moves.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new GalleryDiffCallback(this.items, items), true);
        setItems(items);
        diffResult.dispatchUpdatesTo(this);
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        private ImageView coverView;
        private ImageView maskView;
        private View deleteButton;
        private TextView nameView;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.iv_cover);
            nameView = itemView.findViewById(R.id.tv_name);
            maskView = itemView.findViewById(R.id.iv_mask);
            deleteButton = itemView.findViewById(R.id.iv_delete);
        }
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public TitleViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        touchHelper.attachToRecyclerView(recyclerView);
        // setup grid span
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int itemType = getItemViewType(position);
                    if (itemType == GalleryItem.TYPE_CATEGORY) {
                        return 1;
                    }
                    return SPAN_COUNT;
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        touchHelper.attachToRecyclerView(null);
    }


    /**
     * This interface should be implemented by the class that listeners category actions including
     * clicking, move etc.
     */
    public interface CategoryActionListener extends OnItemClickListener {

        /**
         * Callback when one category is changed.
         * @param changedCategory the category to update
         */
        void onCategoryChanged(Category changedCategory);

        /**
         * Callback when one category is menu clicked.
         * @param clickedCategory The category which the menu is clicked on.
         * @param position The category position in the list
         */
        void onCategoryMenuClick(Category clickedCategory, int position);

        /**
         * Callback when the edit mode is changed
         * @param inEditMode current is edit mode
         */
        void onEditModeChanged(boolean inEditMode);

        /**
         * Callback when one category in the adapter list is moved in the whole list.
         * @param movedCategory The moved category
         */
        void onCategoryMoved(Category movedCategory);
    }
}
