package com.calnefen.rydrawing.base;

import android.app.Application;

/**
 * Knows the application and the activity currently in front.
 */
public interface ActivityTracker {

    /**
     * The most recently resumed BaseActivity that is still alive, or null.
     */
    BaseActivity getCurrentActivity();

    Application getApplication();
}
