/*
 * Exposes the drawing library's connection, scanning, page, security-binding and firmware-update
 * operations through one process-wide object. A lazily created singleton holds a single
 * IConnectionManager delegate, a ConnectionManagerImpl built in the private constructor. Every
 * interface method forwards its arguments to that delegate and returns its result unchanged. The
 * wrapper keeps no state of its own besides the delegate, and it adds no argument checks, locking
 * or call ordering. Callers reach it only through getInstance(), so all of them share the one
 * delegate and whatever state it keeps.
 */
package com.calnefen.drawinglib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.drawinglib.data.PointData;
import com.calnefen.drawinglib.interfaces.IConnectionManager;
import com.calnefen.drawinglib.interfaces.IDrawingBusinessListener;
import com.calnefen.drawinglib.interfaces.IDrawingDataListener;
import com.calnefen.drawinglib.interfaces.IDrawingServiceConnectionListener;
import com.calnefen.drawinglib.interfaces.IPushEventListener;
import com.calnefen.drawinglib.interfaces.IScanListener;
import com.calnefen.drawinglib.interfaces.ISecurityConnListener;
import com.calnefen.drawinglib.interfaces.IUpdateListener;

import java.util.List;

import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuProgressListener;

public class RyDrawingManager implements IConnectionManager {

    public static final String TAG = "ConnectionManager";

    /**
     * The field is volatile so that a thread which sees a non-null value in the unlocked first
     * check also sees a fully built object with mManager set. Without it, double-checked locking
     * can publish a partly constructed instance.
     */
    private static volatile RyDrawingManager sInstance;
    /**
     * It is assigned once in the constructor and never reassigned here, so every call for the life
     * of the process goes to the same ConnectionManagerImpl.
     */
    private IConnectionManager mManager;

    /**
     * The constructor is private and called only from getInstance, which runs it at most once, so
     * exactly one delegate is ever created.
     */
    private RyDrawingManager() {
        mManager = new ConnectionManagerImpl();
    }

    public static RyDrawingManager getInstance() {
        // The unlocked check keeps calls after the first one cheap, and the re-check inside the
        // lock stops a double build. For example, if threads A and B both see null, A takes the
        // lock and creates the instance; B then takes the lock, sees it non-null and returns A's
        // object.
        if (sInstance == null) {
            synchronized (RyDrawingManager.class) {
                if (sInstance == null) {
                    sInstance = new RyDrawingManager();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void acknowledgeModifyPwd(String pinCode) {
        // Like every method below, this forwards without checking its arguments, so a null or
        // empty pinCode reaches the delegate unchanged.
        mManager.acknowledgeModifyPwd(pinCode);
    }

    @Override
    public void cancelSyncFile() {
        mManager.cancelSyncFile();
    }

    @Override
    public void cleanPage() {
        mManager.cleanPage();
    }

    @Override
    public void connectDevice(final BluetoothDevice device) {
        mManager.connectDevice(device);
    }

    @Override
    public void connectDeviceByName(final String name, final int timeoutMs) {
        // timeoutMs is passed as is, so the meaning of a zero or negative timeout is left entirely
        // to the delegate.
        mManager.connectDeviceByName(name, timeoutMs);
    }

    @Override
    public void destroy() {
        // sInstance and mManager are left in place, so a later getInstance() returns this same
        // object and the same delegate rather than a fresh one.
        mManager.destroy();
    }


    @Override
    public void disconnectDevice() {
        mManager.disconnectDevice();
    }

    @Override
    public boolean doesSupportSecurityConnection() {
        return mManager.doesSupportSecurityConnection();
    }

    @Override
    public void enableDebugMode(final boolean isNeedLogger) {
        mManager.enableDebugMode(isNeedLogger);

    }

    @Override
    public void formatFlash() {
        mManager.formatFlash();
    }

    @Override
    public void getBatteryInfo() {
        // This and the other void get* requests (storage, work mode, description, transfer type,
        // page size) return nothing, so their answer cannot come back through the call itself.
        mManager.getBatteryInfo();
    }

    @Override
    public BleDevice getBleDevice(final BluetoothDevice device) {
        return mManager.getBleDevice(device);
    }

    @Override
    public BleDevice getConnectedBleDevice() {
        return mManager.getConnectedBleDevice();
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        return mManager.getConnectedDevice();
    }

    @Override
    public boolean getDataOpted() {
        return mManager.getDataOpted();
    }

    @Override
    public void getDataTransType() {
        mManager.getDataTransType();
    }

    @Override
    public void getDeviceDescInfo() {
        mManager.getDeviceDescInfo();
    }

    @Override
    public void getDeviceStorageInfo() {
        mManager.getDeviceStorageInfo();
    }

    @Override
    public void getDeviceWorkMode() {
        mManager.getDeviceWorkMode();
    }

    @Override
    public String getFirmwareVersion() {
        // Unlike the void requests, this hands back the delegate's String directly.
        return mManager.getFirmwareVersion();
    }

    @Override
    public void getPageDataSize(final int pageIndex) {
        mManager.getPageDataSize(pageIndex);
    }

    @Override
    public int getPageType(final int pageIndex) {
        return mManager.getPageType(pageIndex);
    }

    @Override
    public int getRyConnectionState() {
        return mManager.getRyConnectionState();
    }

    @Override
    public void init(final Context context) {
        // The context goes straight to the delegate, and this wrapper does not track whether init
        // ran before any other method.
        mManager.init(context);
    }

    @Override
    public boolean isAutoScanning() {
        return mManager.isAutoScanning();
    }

    @Override
    public boolean isBluetoothEnable() {
        return mManager.isBluetoothEnable();
    }

    @Override
    public boolean isLeScanning() {
        return mManager.isLeScanning();
    }

    @Override
    public boolean isPageImportant(final int index) {
        return mManager.isPageImportant(index);
    }

    @Override
    public boolean isSupportBle() {
        return mManager.isSupportBle();
    }

    @Override
    public void newPage() {
        mManager.newPage();
    }

    @Override
    public List<PointData.Point> parseRawDataToPointList(final byte[] originData) {
        // The delegate's list is returned as the same object, with no copy made here.
        return mManager.parseRawDataToPointList(originData);
    }

    @Override
    public void registerProgressListener(final DfuProgressListener dfuProgressListener) {
        // Registration and unregistration both go to the one delegate, so a listener registered
        // through this instance can be removed through it later.
        mManager.registerProgressListener(dfuProgressListener);
    }

    @Override
    public void removeAllPage() {
        mManager.removeAllPage();
    }

    @Override
    public void removePage(final int index) {
        mManager.removePage(index);
    }

    /**
     * Both uid and pinCode are forwarded as given, with no format or null check at this level.
     */
    @Override
    public void requestBindDevice(String uid, String pinCode) {
        mManager.requestBindDevice(uid, pinCode);
    }

    @Override
    public void requestBindPwd(String pinCode) {
        mManager.requestBindPwd(pinCode);
    }

    @Override
    public void requestBindUid(String uid) {
        mManager.requestBindUid(uid);
    }

    @Override
    public void requestModifyPwd(String pinCode) {
        mManager.requestModifyPwd(pinCode);
    }

    @Override
    public void requestSecurityState() {
        mManager.requestSecurityState();
    }

    @Override
    public void requestSetNickName(String nickName) {
        mManager.requestSetNickName(nickName);
    }

    @Override
    public void requestTimeoutDisconnect() {
        mManager.requestTimeoutDisconnect();
    }

    @Override
    public void requestUnbindDevice(String pinCode) {
        mManager.requestUnbindDevice(pinCode);
    }

    @Override
    public void requestVerifyPwd(String pinCode) {
        mManager.requestVerifyPwd(pinCode);
    }

    @Override
    public void requestVerifyUid(String uid) {
        mManager.requestVerifyUid(uid);
    }

    @Override
    public boolean setCouldUserUuidFilter(boolean enable) {
        // The delegate's boolean is returned unchanged, and the wrapper keeps no record of the
        // filter setting.
        return mManager.setCouldUserUuidFilter(enable);
    }

    @Override
    public void setDataOpted(final boolean isOpted) {
        mManager.setDataOpted(isOpted);
    }

    @Override
    public void setDrawingBusinessListener(IDrawingBusinessListener businessListener) {
        // This and the other listener setters keep no reference here, so replacing or clearing a
        // listener depends only on how the delegate stores it.
        mManager.setDrawingBusinessListener(businessListener);
    }

    @Override
    public void setDrawingDataListener(final IDrawingDataListener drawingDataListener) {
        mManager.setDrawingDataListener(drawingDataListener);
    }

    @Override
    public void setLeScanListener(IScanListener iScanListener) {
        mManager.setLeScanListener(iScanListener);
    }

    @Override
    public void setPushEventListener(IPushEventListener pushEventListener) {
        mManager.setPushEventListener(pushEventListener);
    }

    @Override
    public void setRyDrawingServiceConnectionListener(
            IDrawingServiceConnectionListener serviceConnectionListener) {
        mManager.setRyDrawingServiceConnectionListener(serviceConnectionListener);
    }

    @Override
    public void setSecurityConnListener(ISecurityConnListener securityConnListener) {
        mManager.setSecurityConnListener(securityConnListener);
    }

    @Override
    public void sleep() {
        mManager.sleep();
    }

    @Override
    public boolean startAutoScanRyDrawingDeviceByMac(String mac, int timeout) {
        // The mac, the timeout and the boolean result all pass through untouched.
        return mManager.startAutoScanRyDrawingDeviceByMac(mac, timeout);
    }

    @Override
    public boolean startScanAllLeDevice() {
        // The no-argument scan calls go to the delegate's no-argument overloads, not to the timed
        // overloads with some default, and the timed variants below map to the delegate's timed
        // ones.
        return mManager.startScanAllLeDevice();
    }

    @Override
    public boolean startScanDFUDevice(final int timeout) {
        return mManager.startScanDFUDevice(timeout);
    }

    @Override
    public boolean startScanRyDrawingDevice() {
        return mManager.startScanRyDrawingDevice();
    }

    /**
     * Returns whatever DfuServiceController the delegate produces. This wrapper does not hold on to it.
     */
    @Override
    public DfuServiceController startUpdate(final String name, final String address,
                                     final String filePath) {
        return mManager.startUpdate(name, address, filePath);
    }

    @Override
    public void stopLeScan() {
        mManager.stopLeScan();
    }

    @Override
    public void switchToDFUMode(final IUpdateListener updateListener) {
        // updateListener is handed over without being kept here.
        mManager.switchToDFUMode(updateListener);
    }

    @Override
    public void switchToFilesSyncMode() {
        mManager.switchToFilesSyncMode();
    }

    @Override
    public void switchToRealTimeMode() {
        mManager.switchToRealTimeMode();
    }

    @Override
    public void syncPageData(final int pageIndex, OnProgressChangeListener listener) {
        // This and syncPageDataShortPackage call separate delegate methods, so the caller's choice
        // of method alone picks the transfer variant.
        mManager.syncPageData(pageIndex, listener);
    }

    @Override
    public void syncPageDataShortPackage(final int pageIndex, OnProgressChangeListener listener) {
        mManager.syncPageDataShortPackage(pageIndex, listener);
    }

    @Override
    public void unregisterProgressListener(final DfuProgressListener dfuProgressListener) {
        mManager.unregisterProgressListener(dfuProgressListener);
    }

    @Override
    public boolean startScanAllLeDevice(final int timeout) {
        // The timeout is forwarded unchanged to the delegate's matching timed overload.
        return mManager.startScanAllLeDevice(timeout);
    }

    @Override
    public boolean startScanRyDrawingDevice(int timeout) {
        return mManager.startScanRyDrawingDevice(timeout);
    }
}
