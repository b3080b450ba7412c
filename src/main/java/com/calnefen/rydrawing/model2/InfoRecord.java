package com.calnefen.rydrawing.model2;

import com.calnefen.rydrawing.event.EventBase;

/**
 * Event payload with title, url and size; all start unset.
 */
public class InfoRecord extends EventBase {
    public String title;
    public String url;
    public int width;
    public int height;
}
