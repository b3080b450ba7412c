package com.calnefen.rydrawing.model2;

import com.calnefen.rydrawing.event.EventBase;

/**
 * Event payload carrying a page index and a selection flag.
 */
public class ExtraInfo extends EventBase {
    public int pageIndex;
    public boolean selected;
}
