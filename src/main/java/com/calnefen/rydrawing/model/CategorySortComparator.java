/*
 * Ascending order for categories: non-favorites come first, then favorites with a default one
 * placed after the other favorites. Remaining ties go by sortTimeStamp, so stamps 5 and 9 give -1.
 */
package com.calnefen.rydrawing.model;

import java.util.Comparator;

public class CategorySortComparator implements Comparator<Category> {


    //等于0的时候，不用交换

    @Override
    public int compare(Category o1, Category o2) {
        if (o1.isFavorite() && !o2.isFavorite()) {
            return 1;
        }
        if (!o1.isFavorite() && o2.isFavorite()) {
            return -1;
        }
        if ((o1.isDefault()) || (o2.isDefault())) {
            return o1.isDefault() ? 1 : -1;
        }
        long result = o1.getSortTimeStamp() - o2.getSortTimeStamp();
        if (result < 0) {
            return -1;
        } else if (result > 0) {
            return 1;
        }
        return 0;

    }
}
