/*
 * Callbacks for switchToDFUMode: the mode switch starting and ending, a DFU device being ready,
 * and error codes.
 */
package com.calnefen.drawinglib.interfaces;

import android.bluetooth.BluetoothDevice;

public interface IUpdateListener {
    void onDFUDeviceReady(BluetoothDevice BLE_Device);
    void onStartChangeToDFUMode();
    void onEndChangeToDFUMode();
    void onError(int errorCode);
}
