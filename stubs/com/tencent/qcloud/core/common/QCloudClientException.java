// Stand-in for Tencent qcloud core (com.tencent.qcloud:qcloud-foundation) QCloudClientException: a client-side failure.
package com.tencent.qcloud.core.common;

public class QCloudClientException extends Exception {
    public QCloudClientException(String message) {
        super(message);
    }

    public QCloudClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
