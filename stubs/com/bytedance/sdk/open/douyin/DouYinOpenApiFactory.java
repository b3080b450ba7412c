// Stand-in for the Douyin open SDK DouYinOpenApiFactory: no Douyin app exists here, so the api it creates
// answers every share with false (not available).
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinOpenApiFactory {
    private static DouYinOpenConfig sConfig;

    public static boolean init(DouYinOpenConfig config) {
        if (config == null || config.clientKey == null || config.clientKey.isEmpty()) {
            return false;
        }
        sConfig = config;
        return true;
    }

    public static DouYinOpenApi create(Activity activity) {
        if (sConfig == null) {
            return null;
        }
        return new DouYinOpenApi() {
            @Override
            public boolean share(Share.Request request) {
                return false;
            }
        };
    }
}
