package com.calnefen.rydrawing.model2;

import com.calnefen.rydrawing.event.EventBase;

/**
 * Board event posted through RxManager; type tells which callback of the board produced it.
 */
public class DeviceEvent extends EventBase {

    public int type;

    public DeviceEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getEventType() {
        return type;
    }

    public int getCode() {
        return resultCode;
    }
}
