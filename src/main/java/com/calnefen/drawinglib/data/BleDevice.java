/*
 * Wraps a scanned Bluetooth device with its signal strength, an optional nickname and a connection
 * mode. Two wrappers are equal when their BluetoothDevice objects are equal, so sets and maps keep
 * repeated scan results for one device as a single entry.
 */
package com.calnefen.drawinglib.data;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

public class BleDevice {

    public static final int CONN_MODE_DISCONN = -1;
    public static final int CONN_MODE_MASTER = 0;
    public static final int CONN_MODE_GUEST = 1;
    public static final int CONN_MODE_PUBLIC = 2;

    private String nickname;

    private BluetoothDevice device;
    private int rssi;

    private int mConnMode = -1;
    private boolean isMasterMode = false;

    public BleDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return device.getName();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }
    public String getNickname() {
        return nickname;
    }

    /**
     * Prefers the nickname. Without one, it falls back to the device name cut to its first 13
     * characters, which can still be null or empty.
     */
    public String getDisplayName() {
        String coarseName = getNickname();
        if (TextUtils.isEmpty(coarseName)) {
            coarseName = getName();
            if (!TextUtils.isEmpty(coarseName) && coarseName.length() > 13) {
                coarseName = coarseName.substring(0, 13);
            }
        }
        return coarseName;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * When not connected the stored mode is ignored: masterMode gives CONN_MODE_PUBLIC, otherwise
     * CONN_MODE_DISCONN.
     */
    public int getConnMode(boolean connected, boolean masterMode) {
        if (connected) {
            return mConnMode;
        } else {
            return masterMode ? CONN_MODE_PUBLIC : CONN_MODE_DISCONN;
        }
    }

    public boolean isMasterMode() {
        return isMasterMode;
    }

    public boolean isNewDevice() {
        return TextUtils.isEmpty(nickname);
    }

    public void setMasterMode(boolean isMasterMode) {
        this.isMasterMode = isMasterMode;
    }

    /**
     * Keeps isMasterMode in step with the mode; setMasterMode on its own changes the flag without
     * touching mConnMode.
     */
    public void setConnMode(int connMode) {
        mConnMode = connMode;
        isMasterMode = connMode == CONN_MODE_MASTER;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BleDevice) {
            BleDevice bleDevice = (BleDevice) obj;
            return device.equals(bleDevice.device);
        }
        // Objects of other types compare unequal, since Object.equals tests identity.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }
}
