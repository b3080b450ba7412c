/*
 * Null-tolerant list helpers: the emptiness and size checks treat null as an empty list, and
 * copyList makes a shallow ArrayList copy.
 */
package com.calnefen.rydrawing.util;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

    private ListUtils() {}

    public static <T> List<T> copyList(List<T> list) {
        // The extra capacity of 16 leaves room for appends; a null list still makes addAll throw
        // NullPointerException.
        final List<T> newList = new ArrayList<>(16 + sizeOf(list));
        newList.addAll(list);
        return newList;
    }

    public static <T> boolean isListEmpty(List<T> list) {
        return list == null || list.isEmpty();
    }

    public static <T> int sizeOf(List<T> list) {
        return list == null ? 0 : list.size();
    }
}
