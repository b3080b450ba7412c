package com.calnefen.drawinglib.interfaces;

/**
 * Replies to requests made through IConnectionManager. The earlier callbacks carry the seqNumber
 * of the request, so a reply can be matched to the call that caused it. The later callbacks carry
 * only result codes. onDrawingWorkModeChange puts the mode before the result.
 */
public interface IDrawingBusinessListener {

    /**************
     * 获取设备信息
     **************/
    //获取设备名字
    void onGetDeviceNameResponse(int seqNumber, String name);

    //获取设备版本
    void onGetDeviceVersionResponse(int seqNumber, String name, String hwVersion, int swVersion, int isVersion);

    //获取设置存储信息
    void onGetStorageInfoResponse(int seqNumber, int total, int used, int remain);

    //结束文件同步
    void onCancelSyncFileResponse(int seqNumber, int status);

    //清除当前页
    void onClearCurrentPageDataResponse(int seqNumber, int result);


    //获取当前页的数据
    void onGetPageDataResponse(int seqNumber, byte[] data, int offset, int status);

    //删除指定的页
    void onRemovePageResponse(int seqNumber, int pageID);

    //删除所有页
    void onRemoveAllPageResponse(int seqNumber);

    //创建新页
    void onCreateNewPageResponse(int seqNumber, int pageID);

    //获取当前页的大小
    void onGetPageSizeResponse(int seqNumber, int pageID, int size);

    //获取电池信息
    void onGetBatteryInfoResponse(int seqNumber, int percentage, int isCharging);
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
    void onDrawingWorkModeChange(int ke_wm, int result);
}
