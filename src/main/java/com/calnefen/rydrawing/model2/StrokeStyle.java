package com.calnefen.rydrawing.model2;

import com.calnefen.rydrawing.event.EventBase;

/**
 * Event payload; alpha starts at 1, other fields at 0.
 */
public class StrokeStyle extends EventBase {
    public static final int TYPE_DEFAULT = 1;

    public int color;
    public int width;
    public int size;
    public int alpha = 1;
}
