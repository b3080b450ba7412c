/*
 * Application startup: after the base onCreate it passes true to AppConfig.setDebugMode, then
 * calls initialize with an empty string.
 */
package com.calnefen.base;

import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.util.AppConfig;

public class DrawingApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.setDebugMode(true);
        initialize("");
    }
}
