/*
 * Callback that ConfigBroadcaster invokes with each configuration its receiver gets.
 */
package app.config;

import android.content.res.Configuration;

public interface ConfigListener {
    void onConfigurationChanged(Configuration newConfig);
}
