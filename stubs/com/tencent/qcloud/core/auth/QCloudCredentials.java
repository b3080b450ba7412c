// Stand-in for Tencent qcloud core QCloudCredentials: a secret id for signing.
package com.tencent.qcloud.core.auth;

public interface QCloudCredentials {
    String getSecretId();
}
