package com.calnefen.rydrawing.model2;

import com.calnefen.rydrawing.event.EventBase;

/**
 * Reply to the board's battery request: the battery level in percent and whether it is charging.
 */
public class ExtraInfo extends EventBase {
    public int batteryLevel;
    public boolean charging;
}
