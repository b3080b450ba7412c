package com.calnefen.drawinglib.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth adapter state and LE scan callbacks.
 */
public interface IScanListener {

    /**
     * 蓝牙开关状态变化
     * @param oldState 之前的状态
     * @param newState 新的状态
     */
    void onBluetoothStateChange(int oldState, int newState);

    void onLeScanStart();

    void onLeScanEnd();

    /**
     * 扫描到设备
     * @param device 设备
     * @param rssi 信号强度
     * @param scanRecord 广播数据
     */
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
}
