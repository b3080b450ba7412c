// Stand-in for Tencent COS XML SDK CopyObjectRequest: server-side copy of a source object to a key.
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlRequest;

/**
 * Keeps the copy source only as a struct that a caller reads back, and always reports PUT as its
 * method.
 */
public class CopyObjectRequest extends CosXmlRequest {
    private final CopySourceStruct copySourceStruct;

    public CopyObjectRequest(String bucket, String cosPath, CopySourceStruct copySourceStruct) {
        super(bucket, cosPath);
        this.copySourceStruct = copySourceStruct;
    }

    public CopySourceStruct getCopySource() {
        return copySourceStruct;
    }

    @Override
    public String getMethod() {
        return "PUT";
    }

    public static class CopySourceStruct {
        public final String appid;
        public final String bucket;
        public final String region;
        public final String cosPath;

        public CopySourceStruct(String appid, String bucket, String region, String cosPath) {
            this.appid = appid;
            this.bucket = bucket;
            this.region = region;
            this.cosPath = cosPath;
        }
    }
}
