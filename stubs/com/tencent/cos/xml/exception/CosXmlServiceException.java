// Stand-in for Tencent COS XML SDK CosXmlServiceException: the object store answered with an error.
package com.tencent.cos.xml.exception;

import com.tencent.qcloud.core.common.QCloudServiceException;

public class CosXmlServiceException extends QCloudServiceException {
    public CosXmlServiceException(String message) {
        super(message);
    }
}
