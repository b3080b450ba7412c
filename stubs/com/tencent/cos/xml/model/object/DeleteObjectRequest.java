// Stand-in for Tencent COS XML SDK DeleteObjectRequest.
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlRequest;

public class DeleteObjectRequest extends CosXmlRequest {
    public DeleteObjectRequest(String bucket, String cosPath) {
        super(bucket, cosPath);
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
