/*
 * Event record carrying a single int mode, which starts at MODE_DEFAULT (1).
 */
package com.calnefen.rydrawing.model2;

import com.calnefen.rydrawing.event.EventBase;

public class ModeRecord extends EventBase {
    public static final int MODE_DEFAULT = 1;

    public int mode = MODE_DEFAULT;
}
