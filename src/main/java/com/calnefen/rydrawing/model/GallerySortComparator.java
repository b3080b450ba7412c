/*
 * Orders gallery rows oldest first by getSortSeq and breaks ties by modified date, pushing head
 * rows to the end and foot rows to the front; GalleryItem reverses it to get its default order.
 */
package com.calnefen.rydrawing.model;

import java.util.Comparator;

public class GallerySortComparator  implements Comparator<GalleryItem>{
    @Override
    public int compare(GalleryItem o1, GalleryItem o2) {
        if (o1.getType() == GalleryItem.TYPE_HEAD) {
            return 1;
        } else if (o2.getType() == GalleryItem.TYPE_HEAD) {
            return -1;
        } else if (o1.getType() == GalleryItem.TYPE_FOOT) {
            return -1;
        } else if (o2.getType() == GalleryItem.TYPE_FOOT) {
            return 1;
        } else {
            // For example, sort values 100 and 200 give -100, so the first row comes before the
            // second.
            long result = o1.getSortSeq() - o2.getSortSeq();
            if (result > 0) {
                return 1;
            } else if (result == 0) {
                result = o1.getModifiedDate() - o2.getModifiedDate();
                if (result > 0) {
                    return 1;
                } else if (result < 0) {
                    return -1;
                }
            } else {
                return -1;
            }
        }

        return 0;
    }
}
