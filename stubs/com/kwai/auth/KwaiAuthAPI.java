// Stand-in for the Kwai open SDK (com.github.kwaisocial:kwai-opensdk-withauth) KwaiAuthAPI: app-level init.
package com.kwai.auth;

import android.app.Application;

public class KwaiAuthAPI {
    private static Application sApplication;

    public static void init(Application application) {
        sApplication = application;
    }
}
