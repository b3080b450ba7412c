package com.calnefen.drawinglib.interfaces;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.drawinglib.data.PointData;

import java.util.List;

import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuProgressListener;

/**
 * Contract for the drawing device SDK. It covers Bluetooth LE scanning and connection, note pages,
 * work mode switching, DFU update, security binding and listener registration. Many requests here
 * return void, such as getPageDataSize, getBatteryInfo, getDeviceStorageInfo, requestVerifyUid and
 * requestBindDevice. Their answers can only come back through the listeners registered further
 * down. IDrawingBusinessListener and ISecurityConnListener declare response methods that match
 * these requests one by one. The scan methods report failure by returning false, and stopLeScan()
 * is the stop call for every scan variant. The timeout parameters have no unit in this contract,
 * so callers must use whatever unit the implementation expects. setCouldUserUuidFilter is
 * deprecated and only reports success or failure. Callers should not depend on it.
 */
public interface IConnectionManager {

    /**
     * 初始化SDK
     * @param context
     */
    void init(Context context);

    /**
     * 反初始化SDK
     */
    void destroy();


    /****************************************************
     * BT functions
     ****************************************************/

    /**
     * 判断是否有蓝牙
     * @return true 该设备有蓝牙功能
     */
    boolean isSupportBle();

    /**
     * 判断蓝牙是否打开
     * @return true 蓝牙打开
     */
    boolean isBluetoothEnable();

    /**
     * 开始扫描指定的蓝牙设备，有超时时间
     * 调用 stopLeScan() 可以停止扫描
     *
     * @param timeout 超时时间
     * @return  true: 成功；false 失败
     */
    boolean startScanRyDrawingDevice(int timeout);

    /**
     * 开始扫描指定的蓝牙设备
     * 调用 stopLeScan() 可以停止扫描
     *
     * @return  true: 成功；false 失败
     */
    boolean startScanRyDrawingDevice();


    /**
     * 开始扫描任何的蓝牙设备
     * 调用 stopLeScan() 可以停止扫描
     *
     * @return  true: 成功；false 失败
     */
    boolean startScanAllLeDevice();

    /**
     * 开始扫描任何的蓝牙设备，有超时时间
     * 调用 stopLeScan() 可以停止扫描
     *
     * @param timeout 超时时间
     * @return  true: 成功；false 失败
     */
    boolean startScanAllLeDevice(int timeout);


    /**
     * 开始扫描DFU模式的蓝牙设备，有超时时间
     * 调用 stopLeScan() 可以停止扫描
     *
     * @param timeout 超时时间
     * @return  true: 成功；false 失败
     */
    boolean startScanDFUDevice(int timeout);

    /**
     * 开始自动连接扫描指定蓝牙设备，有超时时间
     * @param mac 连接设备的Mac地址
     * @param timeout 超时时间
     * @return boolean
     */
    boolean startAutoScanRyDrawingDeviceByMac(String mac, int timeout);

    /**
     * 停止扫描蓝牙设备
     */
    void stopLeScan();

    /**
     * 是否搜索中
     * @return true false
     */
    boolean isLeScanning();

    /**
     * 自动搜索中
     * @return true false
     */
    boolean isAutoScanning();

    /**
     * 连接蓝牙
     * @param device
     */
    void connectDevice(BluetoothDevice device);

    /**
     * 通过设备的名字连接蓝牙
     * @param deviceName
     */
    void connectDeviceByName(String deviceName, int timeout);

    /**
     * 断开蓝牙
     */
    void disconnectDevice();

    /**
     * 获取蓝牙设备对应的BleDevice
     * @param device 蓝牙设备
     */
    BleDevice getBleDevice(BluetoothDevice device);

    /**
     * 获取当前连接的BleDevice
     */
    BleDevice getConnectedBleDevice();

    /**
     * 获取当前连接的蓝牙设备
     */
    BluetoothDevice getConnectedDevice();

    /****************************************************
     * 笔记页函数
     ****************************************************/

    /**
     * 清除当前页面的所有笔迹
     */
    void cleanPage();

    /**
     * 新建一页空白页
     */
    void newPage();

    /**
     * 删除指定页
     */
    void removePage(int pageID);

    /**
     * 删除设备中所有的笔记页
     */
    void removeAllPage();

    /**
     * 获取指定页的数据大小
     * @param pageID
     */
    void getPageDataSize(int pageID);


    /**
     * 同步指定笔记页的数据
     * @param pageID 指定笔记页
     * @param onProgressChangeListener
     */
    void syncPageData(int pageID, OnProgressChangeListener onProgressChangeListener);


    /**
     * Takes the same inputs as syncPageData(int, OnProgressChangeListener) and reports through the
     * same listener type. A caller can therefore switch between the two sync variants without
     * changing its progress handling or cancellation handling.
     */
    void syncPageDataShortPackage(int pageID, OnProgressChangeListener onProgressChangeListener);


    /**
     * 获取某一页的类型
     * @param pageID 指定笔记页
     * @return 笔记页类型
     */
    int getPageType(int pageID);

    /**
     * 判断某一页是否重要
     * @param pageID 指定笔记页
     */
    boolean isPageImportant(int pageID);

    /**
     * 将原始的点数据，转变为点的列表
     * @param rawData
     * @return
     */
    List<PointData.Point> parseRawDataToPointList(byte[] rawData);

    /**
     * 取消笔记同步
     */
    void cancelSyncFile();

    /****************************************************
     * 模式切换
     ****************************************************/
    /**
     * 切换到实时模式
     */
    void switchToRealTimeMode();

    /**
     * 切换到文件同步模式
     */
    void switchToFilesSyncMode();

    /**
     * 将笔设置为休眠状态
     */
    void sleep();

    /****************************************************
     * DFU升级
     ****************************************************/
    /**
     * 切换到DFU模式
     */
    void switchToDFUMode(IUpdateListener iUpdateListener);

    /**
     * dfu相关交互监听器，升级时注册使用
     * @param listener 监听器
     */
    void registerProgressListener(final DfuProgressListener listener);

    /**
     * 取消dfu相关交互监听器
     * @param listener 监听器
     */
    void unregisterProgressListener(final DfuProgressListener listener);


    /**
     * 开始DFU升级
     * @param deviceName
     * @param address
     * @param filePath
     * @return DfuController对象
     */
    DfuServiceController startUpdate(String deviceName, String address, String filePath);


    /****************************************************
     * 设备相关的Config
     ****************************************************/

    /**
     * 返回设备当前是否支持安全连接功能
     *
     * @return true 支持安全连接
     */
    boolean doesSupportSecurityConnection();

    /**
     * 获取当前连接的设备固件版本号
     * @return 固件版本号
     */
    String getFirmwareVersion();


    /**
     * 请求验证uid
     * @param uid uid
     */
    void requestVerifyUid(String uid);

    /**
     * 请求验证密码
     * @param password 密码
     */
    void requestVerifyPwd(String password);

    /**
     * 绑定时，确认uid
     * @param uid uid
     */
    void requestBindUid(String uid);

    /**
     * 绑定时，确认密码
     * @param password 密码
     */
    void requestBindPwd(String password);

    /**
     * 请求绑定设备
     * @param uid uid
     * @param password 密码
     */
    void requestBindDevice(String uid, String password);

    /**
     * 请求解绑设备
     * @param password 密码
     */
    void requestUnbindDevice(String password);

    /**
     * 请求超时断开
     */
    void requestTimeoutDisconnect();

    /**
     * 修改密码时，询问固件是否同意修改密码
     * @param newPwd 新密码
     */
    void requestModifyPwd(String newPwd);

    /**
     * 修改完密码后，确认一下密码
     * @param nPassword 密码
     */
    void acknowledgeModifyPwd(String nPassword);

    /**
     * 设置设备的备注名。
     * @param name 备注名
     */
    void requestSetNickName(String name);

    /**
     * 请求设备当前的安全状态
     */
    void requestSecurityState();

    /**
     * 注册设备消息监听器
     * @param listener IPushEventListener
     */
    void setPushEventListener(IPushEventListener listener);

    /**
     * 注册扫描监听器
     * @param listener IScanListener
     */
    void setLeScanListener(IScanListener listener);

    /**
     * 获取RyDrawingService连接状态
     * @return 连接状态
     */
    int getRyConnectionState();

    /**
     * 注册设备安全连接监听器
     * @param listener ISecurityConnListener
     */
    void setSecurityConnListener(ISecurityConnListener listener);

    /**
     * 设置数据选项标志
     * @param isOpted
     */
    void setDataOpted(boolean isOpted);

    /**
     * 获取数据选项标志
     */
    boolean getDataOpted();

    /**
     * 设置是否使用用户uid过滤
     * @param couldUid
     * @return true: 设置成功；false 设置失败
     */
    @Deprecated
    boolean setCouldUserUuidFilter(boolean couldUid);


    /****************************************************
     * 设备存储及笔记相关设置
     ****************************************************/

    /**
     * 获取设备的电池信息
     */
    void getBatteryInfo();

    /**
     * 获取设备的存储容量信息
     */
    void getDeviceStorageInfo();

    /**
     * 获取设备的描述信息
     */
    void getDeviceDescInfo();

    /**
     * 格式化Flash
     */
    void formatFlash();

    /**
     * 开启或者关闭调试模式
     * @param enabled true false
     */
    void enableDebugMode(boolean enabled);

    /**
     * 获取蓝牙通道的类型
     */
    void getDataTransType();

    /**
     * 获取设备的当前工作模式
     */
    void getDeviceWorkMode();


    /****************************************************
     * 注册listener
     ****************************************************/

    /**
     * 注册SDK相关事件回调监听器
     * @param listener
     */
    void setDrawingDataListener(IDrawingDataListener listener);

    /**
     * 注册SDK相关交互回调监听器
     * @param listener
     */
    void setDrawingBusinessListener(IDrawingBusinessListener listener);

    /**
     * 注册SDK连接建立回调监听器
     * @param listener
     */
    void setRyDrawingServiceConnectionListener(IDrawingServiceConnectionListener listener);


    /**
     * 同步进度回调监听器
     */
    interface OnProgressChangeListener {
        /**
         * Progress for one page: the bytes of the page received so far and the page's size.
         */
        void onProgressChange(int receivedSize, int pageSize);
        /**
         * The same progress in percent of the page. Each progress report calls both overloads,
         * this one first.
         */
        void onProgressChange(int percent);
        /**
         * Signals that the sync was cancelled, for example after cancelSyncFile(). Treat it as the
         * end of the sync rather than waiting for a final progress value.
         */
        void canceled();
    }

}
