/*
 * Keeps the item list and click listener that the gallery adapters share. Subclasses create and
 * bind rows, while this class answers the row count and position lookups from items.
 */
package com.calnefen.rydrawing.gallery;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter {

    protected List<T> items = new ArrayList<>();

    protected OnItemClickListener itemClickListener;


    @Override
    public int getItemCount() {
        return ListUtils.sizeOf(items);
    }

    public void setItems(List<T> items) {
        // Stores the caller's list itself rather than a copy and redraws nothing, so a caller that
        // changes rows must notify afterwards.
        this.items = items;
    }

    public void replaceItems(List<T> items) {
        setItems(items);
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Interface definition for a callback to be invoked when a item in this adapter was clicked.
     */
    public interface OnItemClickListener {
        void onItemClick(int realItemPosition);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
}
