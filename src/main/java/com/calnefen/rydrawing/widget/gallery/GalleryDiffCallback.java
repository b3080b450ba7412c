/*
 * Tells DiffUtil how to match rows between an old and a new list of gallery items and whether
 * matched rows need rebinding. Identity rules differ by row type, and areContentsTheSame then
 * decides only for matched pairs.
 */
package com.calnefen.rydrawing.widget.gallery;

import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.util.ListUtils;

import java.util.List;

/**
 * Diffs old and new gallery lists. getNewListSize() returns the new list's size and getOldListSize() the old list's size.
 */
public class GalleryDiffCallback extends DiffUtil.Callback {

    private List<GalleryItem> oldList;
    private List<GalleryItem> newList;

    public GalleryDiffCallback(List<GalleryItem> oldList, List<GalleryItem> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getNewListSize() {
        return ListUtils.sizeOf(newList);
    }

    @Override
    public int getOldListSize() {
        return ListUtils.sizeOf(oldList);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        GalleryItem itemOld = oldList.get(oldItemPosition);
        GalleryItem itemNew = newList.get(newItemPosition);
        // Notes and categories count as the same item only when their modified dates compare equal
        // with ==. An edited entry with a new date is therefore reported as a removal plus an
        // insertion rather than a change.
        if (itemOld.getType() == GalleryItem.TYPE_NOTE
                || itemOld.getType() == GalleryItem.TYPE_CATEGORY) {
            return itemOld.getModifiedDate() == itemNew.getModifiedDate();
        } else if (itemOld.getType() == GalleryItem.TYPE_TIMELINE && itemNew.getType() == GalleryItem.TYPE_TIMELINE) {
            // TextUtils.equals treats two null names as equal.
            return TextUtils.equals(itemOld.getTimeLine().getName(), itemNew.getTimeLine().getName());
        } else if (itemOld.getType() == GalleryItem.TYPE_HEAD && itemNew.getType() == GalleryItem.TYPE_HEAD) {
            // Two headers match when both contents are null or the contents are equal.
            if (itemOld.getContent() == null) {
                return (itemNew.getContent() == null);
            }
            return itemOld.getContent().equals(itemNew.getContent());
        } else if (itemOld.getType() == GalleryItem.TYPE_FOOT && itemNew.getType() == GalleryItem.TYPE_FOOT) {
            // Any footer matches any other footer.
            return true;
        }
        return false;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        GalleryItem itemOld = oldList.get(oldItemPosition);
        GalleryItem itemNew = newList.get(newItemPosition);
        // DiffUtil calls this only for pairs that areItemsTheSame accepted. A timeline row needs
        // rebinding when its create date or show-all flag changes, and all other rows fall back to
        // GalleryItem.equals.
        if (itemOld.getType() == GalleryItem.TYPE_TIMELINE && itemNew.getType() == GalleryItem.TYPE_TIMELINE) {
            return itemOld.getTimeLine().getCreateDate() == itemNew.getTimeLine().getCreateDate() && itemOld.isShowAll() == itemNew.isShowAll();
        }
        return itemOld.equals(itemNew);
    }
}
