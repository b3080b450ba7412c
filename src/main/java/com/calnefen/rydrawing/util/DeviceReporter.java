/*
 * Sends the connected Bluetooth device's name and firmware version to the login service.
 * reportDevice first cancels any subscription left from an earlier call, then subscribes for the
 * next InfoRecord event from RxManager. It stores that subscription in the shared static fields
 * and only then asks the drawing manager for the device description. The callback unregisters the
 * subject, clears the stored fields if they still point at its own observable, and uploads the
 * data.
 */
package com.calnefen.rydrawing.util;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.calnefen.rydrawing.base.TaskManager;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model2.InfoRecord;
import com.calnefen.rydrawing.event.RxManager;
import app.login.LoginService;

/**
 * Used to get device information and report
 */

public class DeviceReporter {

    /**
     * Both fields hold the one outstanding wait and change together under the class lock; they are
     * null when nothing is pending.
     */
    private static io.reactivex.disposables.Disposable pendingDisposable;
    private static io.reactivex.Observable<InfoRecord> pendingObservable;

    public static void reportDevice(TaskManager taskManager) {
        BluetoothDevice device = BleManager.requireInstance().getDrawingManager().getConnectedDevice();
        // Without a connected device, or without a device address, nothing is requested or
        // uploaded.
        if (device != null) {
            String deviceName = device.getName();
            if (device.getAddress() != null) {
                synchronized (DeviceReporter.class) {
                    // Disposing the earlier subscription and removing its subject first leaves at
                    // most one InfoRecord wait active, so an older call's callback no longer
                    // uploads.
                    if (pendingObservable != null) {
                        pendingDisposable.dispose();
                        RxManager.getInstance().removeSubject(InfoRecord.class, pendingObservable);
                        pendingObservable = null;
                        pendingDisposable = null;
                    }
                }
                // Wait for the InfoRecord event, then pass the device to the login service
                final io.reactivex.Observable<InfoRecord> observable = RxManager.getInstance().observeTag(InfoRecord.class);


                io.reactivex.disposables.Disposable disposable = observable
                        .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer<InfoRecord>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull InfoRecord deviceInfo) throws Exception {
                                try {
                                    RxManager.getInstance().removeSubject(InfoRecord.class, observable);
                                    synchronized (DeviceReporter.class) {
                                        // The identity check keeps an older callback from clearing
                                        // the subscription stored by a newer call.
                                        if (pendingObservable == observable) {
                                            pendingObservable = null;
                                            pendingDisposable = null;
                                        }
                                    }
                                    if (deviceInfo != null) {
                                        String firmwareVersion = deviceInfo.firmwareVersion;
                                        // The login service is looked up by route and may be null,
                                        // in which case nothing is uploaded.
                                        LoginService loginService = (LoginService) com.alibaba.android.arouter.launcher.ARouter
                                                .getInstance().build("/login/service").navigation();
                                        if (loginService != null) {
                                            loginService.uploadDeviceInfo(deviceName, firmwareVersion);
                                        }
                                    }
                                } catch (Exception e) {
                                    // Failures here are logged with Log directly, so unlike Logger
                                    // output they are written even outside debug mode.
                                    Log.e("ReportUtils", e.getMessage());
                                }
                            }
                        }, new io.reactivex.functions.Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e("ReportUtils", throwable.getMessage());
                            }
                        });
                synchronized (DeviceReporter.class) {
                    pendingDisposable = disposable;
                    pendingObservable = observable;
                }


                // The request is issued after the subscription is stored, so a later reportDevice
                // call can find and cancel this wait.
                BleManager.requireInstance().getDrawingManager().getDeviceDescInfo();
            }
        }

    }
}
