package com.calnefen.rydrawing.model2;

import com.calnefen.rydrawing.event.EventBase;

/**
 * Event the board pushes on its own (button press, new page, storage ...), by type.
 */
public class PushEvent extends EventBase {

    public int type;
}
