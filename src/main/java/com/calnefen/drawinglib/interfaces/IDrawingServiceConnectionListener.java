package com.calnefen.drawinglib.interfaces;

/**
 * Connection results for the board: state changes and the ways a connect attempt can fail.
 */
public interface IDrawingServiceConnectionListener {

    /**
     * 连接状态变化
     * @param oldState 之前的状态
     * @param newState 新的状态
     */
    void onDrawingServiceStateChange(int oldState, int newState);

    /**
     * 连接出错
     * @param errorCode 错误码
     */
    void onDrawingServiceConnectError(int errorCode);

    /**
     * 设备上未找到服务
     */
    void onDrawingServiceNotFoundError();

    /**
     * 按MAC地址未找到设备
     */
    void onNoDeviceFoundByMacError(String macAddress);

    /**
     * 按名字连接设备超时
     */
    void onConnectDeviceByNameTimeout(String name);
}
