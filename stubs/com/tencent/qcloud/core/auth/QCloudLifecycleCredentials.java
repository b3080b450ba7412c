// Stand-in for Tencent qcloud core QCloudLifecycleCredentials: credentials with a key time and sign key.
package com.tencent.qcloud.core.auth;

public interface QCloudLifecycleCredentials extends QCloudCredentials {
    String getKeyTime();

    String getSignKey();

    boolean isValid();
}
