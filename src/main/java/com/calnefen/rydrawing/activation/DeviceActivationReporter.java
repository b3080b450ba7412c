/*
 * Builds a device-info record from the given serial and firmware plus the phone's OS release,
 * model, app version and logged-in user id, and sends it through a network API fetched once from
 * the connection service. A lazily created singleton holds that API. Callers get back an
 * Observable whose request runs on RxJava's IO scheduler, so nothing is sent until something
 * subscribes.
 */
package com.calnefen.rydrawing.activation;

import android.os.Build;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.cloud.network.RoWriteActivationApi;
import com.calnefen.rydrawing.model.DeviceInfo;
import com.calnefen.rydrawing.net.ConnectService;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.util.DeviceUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * responsible for reporting current device info
 */
public class DeviceActivationReporter {

    /**
     * Volatile so the double-checked lock in getInstance gives other threads a fully constructed
     * instance.
     */
    private static volatile DeviceActivationReporter instance;

    private final RoWriteActivationApi activationApi;

    private DeviceActivationReporter() {
        activationApi = ConnectService.getInstance().getService(RoWriteActivationApi.class);
    }

    public static DeviceActivationReporter getInstance() {
        if (instance == null) {
            synchronized (DeviceActivationReporter.class) {
                if (instance == null) {
                    instance = new DeviceActivationReporter();
                }
            }
        }
        return instance;
    }

    /**
     * report device information
     *
     * @param sn              device sn
     * @param firmwareVersion current device firmware version
     * @return observable
     */
    public Observable<ResultData<String>> reportDeviceInfo(String sn, String firmwareVersion) {

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setSn(sn);
        deviceInfo.setFirmwareVersion(firmwareVersion);
        deviceInfo.setOsType("android");
        deviceInfo.setOsVersion(Build.VERSION.RELEASE);
        deviceInfo.setPhoneType(DeviceUtils.getModel());
        deviceInfo.setAppVersion(AppHolder.VERSION.getVersionName());
        deviceInfo.setUserId(LoginHelper.getUid());

        // subscribeOn only moves the upstream request onto the IO pool; the caller decides which
        // thread observes the result.
        return activationApi
                .reportRoWriteDeviceInfo(deviceInfo)
                .subscribeOn(Schedulers.io());
    }
}
