package com.calnefen.rydrawing.model2;

import com.calnefen.rydrawing.event.EventBase;

/**
 * Reply to the board's device description request: firmware version, device name, hardware model
 * and firmware code; all start unset.
 */
public class InfoRecord extends EventBase {
    public String firmwareVersion;
    public String deviceName;
    public int hardwareModel;
    public int firmwareCode;
}
