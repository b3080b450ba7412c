/*
 * Selects and orders categories with one shared comparator and its reverse: the default category,
 * up to three favorites, and ascending or descending sorting. Each selecting method sorts the
 * caller's list in place before scanning it. It also maps cover ids to card and gallery drawables.
 */
package com.calnefen.rydrawing.util;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.CategorySortComparator;
import com.calnefen.rydrawing.note.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CategoryUtils {
    private static final Comparator<Category> sortComparator = new CategorySortComparator();
    private static final Comparator<Category> reverseSortComparator = Collections.reverseOrder(sortComparator);



    /**
     * Returns a list holding at most one category, the first default one in ascending sort order,
     * or an empty list when ListUtils reports the input empty. The caller's list stays sorted
     * afterwards.
     */
    @Nullable
    public static List<Category> getDefaultCategories(List<Category> categories) {
        List<Category> defaultCategories = new ArrayList<>();
        if (ListUtils.isListEmpty(categories)) {
            return defaultCategories;
        }
        Collections.sort(categories, sortComparator);

        for (Category category : categories) {
            if (category.isDefault()) {
                defaultCategories.add(category);
                break;
            }
        }
        return defaultCategories;
    }

    /**
     * Collects favorites in descending sort order and stops at three, so a list with five
     * favorites yields the first three after reversing. The caller's list stays reverse-sorted.
     */
    public static List<Category> getFavoriteCategories(List<Category> categories) {
        List<Category> favoriteCategories = new ArrayList<>();
        if (ListUtils.isListEmpty(categories)) {
            return favoriteCategories;
        }
        Collections.sort(categories, reverseSortComparator);
        int count = 0;
        for (Category category : categories) {
            if (category.isFavorite()) {
                favoriteCategories.add(category);
                count++;
                if (count >= 3) {
                    break;
                }
            }
        }
        return favoriteCategories;
    }

    /**
     * Ids not listed, such as 3001, fall through to the default cover.
     */
    public static int getCoverResId(int id) {
        switch(id) {
            case 1001 :
                return R.drawable.cover1;
            case 1002 :
                return R.drawable.cover2;
            case 1003 :
                return R.drawable.cover3;
            case 2001 :
                return R.drawable.cover4;
            case 2002 :
                return R.drawable.cover5;
            case 2003 :
                return R.drawable.cover6;
            case 3002 :
                return R.drawable.cover8;
            case 3003 :
                return R.drawable.cover9;
            default :
                return R.drawable.cover7;
        }
    }

    /**
     * Uses the same ids and fallback as getCoverResId, but for the gallery image set.
     */
    public static int getGalleryCoverResId(int id) {
        switch(id) {
            case 1001 :
                return R.drawable.gallery_cover1;
            case 1002 :
                return R.drawable.gallery_cover2;
            case 1003 :
                return R.drawable.gallery_cover3;
            case 2001 :
                return R.drawable.gallery_cover4;
            case 2002 :
                return R.drawable.gallery_cover5;
            case 2003 :
                return R.drawable.gallery_cover6;
            case 3002 :
                return R.drawable.gallery_cover8;
            case 3003 :
                return R.drawable.gallery_cover9;
            default :
                return R.drawable.gallery_cover7;
        }
    }

    /**
     * Sorts in place: ascending with the shared comparator when asc is true, with its reverse
     * otherwise.
     */
    public static void sortCategories(List<Category> categories, boolean asc) {
        Collections.sort(categories, asc ? sortComparator : reverseSortComparator);
    }
}
