/*
 * Wraps a list of items in a RecyclerView adapter that can show one optional header view before
 * them and one optional footer view after them. Subclasses supply the content view holders, the
 * binding and a content type per item. The adapter shifts those types past the two reserved header
 * and footer types, and it maps between adapter positions and list indexes, which differ by one
 * when a header is set. Clicks on content rows go to an optional listener with the list index and
 * the item. When attached, the adapter makes the header and footer fill a whole row in grid and
 * staggered grid layouts.
 */
package com.calnefen.rydrawing.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public abstract class HeaderFooterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header and footer take types 0 and 1. Subclass content types are stored offset by
     * VIEW_TYPE_CONTENT_BASE so none of them collide with these, e.g. content type 0 becomes 2 and
     * content type 1 becomes 3.
     */
    public static final int VIEW_TYPE_HEADER = 0x00;
    public static final int VIEW_TYPE_FOOTER = 0x01;
    public static final int VIEW_TYPE_CONTENT_BASE = 0x02;

    public static final int VIEW_TYPE_CONTENT_ALT = VIEW_TYPE_CONTENT_BASE + 1;
    /**
     * Equals 4; the grid span lookup compares getContentItemType results against it.
     */
    public static final int VIEW_TYPE_CONTENT_LAST = VIEW_TYPE_CONTENT_BASE + 2;

    private OnItemClickListener<T> itemClickListener;
    protected boolean hasMore;
    private View headerView;
    private View footerView;
    /**
     * Backing list indexed by data position. replaceItems and the remove methods change it in
     * place, while setItems swaps in a new list.
     */
    protected ArrayList<T> items = new ArrayList<>();

    /**
     * The header always sits at adapter position 0, so setting one shifts every content row down
     * by one. The full refresh after the insert notice rebinds the rows whose positions moved.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyItemInserted(0);
        notifyDataSetChanged();
    }

    /**
     * getItemCount already counts the new footer when the insert is notified, so the reported
     * position is the new last row.
     */
    public void setFooterView(View footerView) {
        this.footerView = footerView;
        notifyItemInserted(getItemCount() - 1);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    /**
     * Clears and refills the same list object, so a reference from getItems keeps matching the
     * adapter; then every row is redrawn.
     */
    public void replaceItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself; edits made through it are not announced to the
     * RecyclerView.
     */
    public List<T> getItems() {
        return items;
    }

    public View getFooterView() {
        return footerView;
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public abstract RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType);

    public abstract void bindItem(RecyclerView.ViewHolder holder, int position, T item);

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

    }

    /**
     * Converts a data index to an adapter position. With a header, data index 0 is adapter
     * position 1; without one the two are equal.
     */
    public int toAdapterPosition(int position) {
        return headerView != null ? position + 1 : position;
    }

    public abstract int getContentItemType(int position);

    /**
     * Inverse of toAdapterPosition: with a header, adapter position 3 is data index 2.
     */
    public int toDataPosition(int position) {
        return headerView != null ? position - 1 : position;
    }

    /**
     * Uses the holder's layout position, which can differ from its adapter position while adapter
     * changes are still waiting for layout.
     */
    public int getDataPosition(RecyclerView.ViewHolder holder) {
        return toDataPosition(holder.getLayoutPosition());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header and the footer each reuse the one view that was set, wrapped in a new
        // FixedViewHolder. Every other type has the base offset removed so subclasses see their
        // own numbering, e.g. type 3 arrives as 1.
        if (headerView != null && viewType == VIEW_TYPE_HEADER) return new FixedViewHolder(headerView);
        if (footerView != null && viewType == VIEW_TYPE_FOOTER)
            return new FixedViewHolder(footerView);

        return createContentViewHolder(parent, viewType - VIEW_TYPE_CONTENT_BASE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // Header and footer rows show a prebuilt view, so there is nothing to bind.
        if (type == VIEW_TYPE_HEADER || type == VIEW_TYPE_FOOTER) return;

        // The listeners are set on each bind and capture the data index and item at that moment,
        // so a click reports the values from this holder's latest bind.
        final int dataPosition = getDataPosition(holder);
        final T item = items.get(dataPosition);
        bindItem(holder, dataPosition, item);

        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemClick(view, dataPosition, item);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return itemClickListener.onItemLongClick(dataPosition, item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for each header or footer that is set: three items with both set give 5.
        if (headerView == null && footerView == null) return items.size();
        if (headerView == null && footerView != null) return items.size() + 1;
        if (headerView != null && footerView == null) return items.size() + 1;
        return items.size() + 2;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Only a GridLayoutManager that is already set on the RecyclerView at attach time gets
        // this span lookup.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The header, the footer, content types 0 and VIEW_TYPE_CONTENT_LAST take the
                    // whole row, and every other type takes a single span.
                    int viewType = getItemViewType(position);
                    if (viewType == VIEW_TYPE_HEADER || viewType == VIEW_TYPE_FOOTER)
                        return gridLayoutManager.getSpanCount();
                    return (getContentItemType(toDataPosition(position)) != 0 &&
                            getContentItemType(toDataPosition(position)) != VIEW_TYPE_CONTENT_LAST ?
                            1 /*spanSize*/ : gridLayoutManager.getSpanCount() /*spanCount*/);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header is checked first at position 0, then the footer at the last position, and
        // anything else is content. With a header, a footer and three items, positions 1 to 3 map
        // to data indexes 0 to 2 and position 4 is the footer.
        int itemType;
        if (headerView == null) {
            if (footerView != null && position == getItemCount() - 1) {// footer always on the last position
                return VIEW_TYPE_FOOTER;
            }
            itemType = getContentItemType(position);
        } else {
            if (position == VIEW_TYPE_HEADER) {// header always on the first position
                return VIEW_TYPE_HEADER;
            }
            if (footerView != null && position == getItemCount() - 1) {// footer always on the last position
                return VIEW_TYPE_FOOTER;
            }
            itemType = getContentItemType(toDataPosition(position));
        }
        // Shifts the subclass type past the reserved values; onCreateViewHolder subtracts the same
        // offset.
        return itemType + VIEW_TYPE_CONTENT_BASE;
    }

    public T getItem(int index) {
        return items.get(index);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // In a staggered grid, let the header and the footer span the full width.
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null
                && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams p =
                    (StaggeredGridLayoutManager.LayoutParams) lp;
            // Content rows are set to false, so they take a single column.
            p.setFullSpan(holder.getItemViewType() == VIEW_TYPE_HEADER
                    || holder.getItemViewType() == VIEW_TYPE_FOOTER);
        }
    }

    public class FixedViewHolder extends RecyclerView.ViewHolder {

        public FixedViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setItem(int position, T item) {
        items.set(position, item);
    }


    public void setItems(List<T> items) {
        // Replaces the list with a copy of the argument without notifying the RecyclerView, so
        // lists obtained earlier from getItems are no longer the backing list.
        this.items = new ArrayList<>(items);
    }

    /**
     * The position is a data index. It is turned into an adapter position before notifying, so the
     * header offset is respected.
     */
    public void removeItemAt(int position) {
        items.remove(position);
        notifyItemRemoved(toAdapterPosition(position));
    }

    public void removeItem(T item) {
        // indexOf and remove both match by equals, so only the first equal element goes; nothing
        // happens if none matches.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(item);
            notifyItemRemoved(toAdapterPosition(index));
        }
    }

    public void removeItems(List<T> items) {
        // Removes every element equal to any element of the argument, duplicates included, then
        // redraws everything.
        this.items.removeAll(items);
        notifyDataSetChanged();
    }

    /**
     * The return value of onItemLongClick is passed back as the long-click result, so returning
     * true consumes the event.
     */
    public interface OnItemClickListener<T> {
        void onItemClick(View view, int position, T item);

        boolean onItemLongClick(int position, T item);
    }
}
