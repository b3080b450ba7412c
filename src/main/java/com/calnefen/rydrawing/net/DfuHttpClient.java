package com.calnefen.rydrawing.net;

import com.calnefen.rydrawing.util.AppConfig;

public class DfuHttpClient extends BaseHttpClient {

    private static final String BASE_URL = "http://dfu.example:8080/";
    private static final String DFU_TEST_URL = "http://172.16.100.140:18080/";

    private static volatile DfuHttpClient sInstance;

    private DfuHttpClient() {
    }

    public static DfuHttpClient getInstance() {
        if (sInstance == null) {
            synchronized (RyHttpClient.class) {
                if (sInstance == null) {
                    sInstance = new DfuHttpClient();
                }
            }
        }
        return sInstance;
    }

    @Override
    public String getBaseUrl() {
        // The host override (pref u_t_o_p with u_t_o_p_u) takes precedence when it is switched on.
        if (AppConfig.isUploadEnabled()) {
            return AppConfig.getServerUrl();
        }
        if (AppConfig.isCrashReportEnabled()){
            // DFU_TEST_URL is a fixed private-range address and is never dialled; the debug screen's host stands in.
            return AppConfig.getServerUrl();
        }else {
            return BASE_URL;
        }
    }
}
