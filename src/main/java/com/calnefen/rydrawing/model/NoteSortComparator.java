/*
 * Sorts notes in ascending sort sequence, breaking ties by ascending modification date. Each step
 * returns the sign of a long difference.
 */
package com.calnefen.rydrawing.model;

import java.util.Comparator;

public class NoteSortComparator implements Comparator<Note> {

    @Override
    public int compare(Note lhs, Note rhs) {
        long diff = lhs.getSortSeq() - rhs.getSortSeq();
        if (diff > 0) return 1;
        if (diff < 0) return -1;

        diff = lhs.getModifiedDate() - rhs.getModifiedDate();
        if (diff > 0) return 1;
        if (diff < 0) return -1;
        return 0;
    }
}
