package com.calnefen.drawinglib.interfaces;

/**
 * Replies to requests made through IConnectionManager. Every callback carries the result code of
 * the request as its first argument.
 */
public interface IDrawingBusinessListener {

    /**************
     * 获取设备信息
     **************/
    //获取设备名字
    void onGetDeviceNameResponse(int result, String name);

    //获取设备版本
    void onGetDeviceVersionResponse(int result, String name, String firmwareVersion, int hardwareModel, int firmwareCode);

    //获取设置存储信息
    void onGetStorageInfoResponse(int result, int totalSize, int usedSize, int pageCount);

    //结束文件同步
    void onCancelSyncFileResponse(int result, int pageIndex);

    //清除当前页
    void onClearCurrentPageDataResponse(int result, int pageIndex);


    //获取当前页的数据
    void onGetPageDataResponse(int result, byte[] data, int pageIndex, int size);

    //删除指定的页
    void onRemovePageResponse(int result, int pageID);

    //删除所有页
    void onRemoveAllPageResponse(int result);

    //创建新页
    void onCreateNewPageResponse(int result, int pageID);

    //获取当前页的大小
    void onGetPageSizeResponse(int result, int size, int pageIndex);

    //获取电池信息
    void onGetBatteryInfoResponse(int result, int percentage, int isCharging);
    // 格式化flash

     void onFormatFlashResponse(int status);

    //切换到DFU模式
    void onSwitchDFUModeResponse(int result);

    //设置备注名
    void onSetDeviceNameResponse(int result, String desc);

    //切换到休眠模式
    void onChangeToSleepModeResponse(int result);

    //获取数据通道
    void onGetDataTransTypeResponse(int result, int trans_type);

    //获取工作模式
    void onGetDeviceWorkingModeResponse(int result, int ke_wm);


    //工作模式切换
    void onDrawingWorkModeChange(int result, int ke_wm);
}
