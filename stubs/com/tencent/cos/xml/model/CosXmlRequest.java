// Stand-in for Tencent COS XML SDK CosXmlRequest: one object request (bucket, key, signature lifetime).
package com.tencent.cos.xml.model;

public abstract class CosXmlRequest {
    protected String bucket;
    protected String cosPath;
    private long signDuration = 600;

    protected CosXmlRequest(String bucket, String cosPath) {
        this.bucket = bucket;
        this.cosPath = cosPath;
    }

    public String getBucket() {
        return bucket;
    }

    public String getCosPath() {
        return cosPath;
    }

    public void setSign(long signDuration) {
        this.signDuration = signDuration;
    }

    public long getSignDuration() {
        return signDuration;
    }

    public abstract String getMethod();
}
