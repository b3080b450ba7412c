package com.calnefen.rydrawing.model2;

import com.calnefen.rydrawing.event.EventBase;

/**
 * Reply to the board's storage request: storage size and used size in bytes, and the number of
 * pages stored. alpha starts at 1, other fields at 0.
 */
public class StrokeStyle extends EventBase {
    public static final int TYPE_DEFAULT = 1;

    public int usedSize;
    public int storageSize;
    public int pageCount;
    public int alpha = 1;
}
