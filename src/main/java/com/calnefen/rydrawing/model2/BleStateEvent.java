package com.calnefen.rydrawing.model2;

import android.bluetooth.BluetoothDevice;

import com.calnefen.rydrawing.event.EventBase;

/**
 * Bluetooth scan / connection state change posted through RxManager.
 */
public class BleStateEvent extends EventBase {

    public int type;
    public int subType;
    public int state;
    public BluetoothDevice device;

    public BleStateEvent(int type) {
        this.type = type;
    }
}
