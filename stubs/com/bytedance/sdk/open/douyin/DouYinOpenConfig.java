// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk-china-external) DouYinOpenConfig: the client key.
package com.bytedance.sdk.open.douyin;

public class DouYinOpenConfig {
    public String clientKey;

    public DouYinOpenConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}
