// Stand-in for Tencent COS XML SDK CosXmlServiceConfig: where requests go. By default
// https://<bucket>-<appid>.cos.<region>.myqcloud.com/<key>; setHost(Uri) (with isHttps/setPathStyle) or
// setEndpointSuffix point it at any other server, e.g. a local one.
package com.tencent.cos.xml;

import android.net.Uri;

public class CosXmlServiceConfig {
    private final String appid;
    private final String region;
    private final boolean isHttps;
    private final String host;
    private final int port;
    private final boolean pathStyle;
    private final String endpointSuffix;

    private CosXmlServiceConfig(Builder builder) {
        this.appid = builder.appid;
        this.region = builder.region;
        this.isHttps = builder.isHttps;
        this.host = builder.host;
        this.port = builder.port;
        this.pathStyle = builder.pathStyle;
        this.endpointSuffix = builder.endpointSuffix;
    }

    public String getAppid() {
        return appid;
    }

    public String getRegion() {
        return region;
    }

    public String getProtocol() {
        return isHttps ? "https" : "http";
    }

    /** Full bucket name: the appid is appended unless the bucket already ends with it. */
    public String getBucket(String bucket) {
        if (appid == null || appid.isEmpty() || bucket.endsWith("-" + appid)) {
            return bucket;
        }
        return bucket + "-" + appid;
    }

    /** Host the request is sent to, with the bucket in front unless path-style addressing is on. */
    public String getRequestHost(String bucket) {
        String base = host != null ? host
                : (endpointSuffix != null ? endpointSuffix.replace("${region}", region) : "cos." + region + ".myqcloud.com");
        return pathStyle ? base : getBucket(bucket) + "." + base;
    }

    public int getPort() {
        return port;
    }

    public boolean isPathStyle() {
        return pathStyle;
    }

    public String getUrl(String bucket, String cosPath) {
        String key = cosPath.startsWith("/") ? cosPath : "/" + cosPath;
        StringBuilder url = new StringBuilder(getProtocol()).append("://").append(getRequestHost(bucket));
        if (port > 0) {
            url.append(':').append(port);
        }
        if (pathStyle) {
            url.append('/').append(getBucket(bucket));
        }
        return url.append(key).toString();
    }

    public static class Builder {
        private String appid;
        private String region;
        private boolean isHttps = true;
        private String host;
        private int port = -1;
        private boolean pathStyle;
        private String endpointSuffix;

        public Builder setAppidAndRegion(String appid, String region) {
            this.appid = appid;
            this.region = region;
            return this;
        }

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder isHttps(boolean isHttps) {
            this.isHttps = isHttps;
            return this;
        }

        /** Sends every request to this server (scheme, host and port of the uri). */
        public Builder setHost(Uri uri) {
            this.host = uri.getHost();
            this.port = uri.getPort();
            if (uri.getScheme() != null) {
                this.isHttps = "https".equalsIgnoreCase(uri.getScheme());
            }
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setPathStyle(boolean pathStyle) {
            this.pathStyle = pathStyle;
            return this;
        }

        /** e.g. "cos.${region}.myqcloud.com" */
        public Builder setEndpointSuffix(String endpointSuffix) {
            this.endpointSuffix = endpointSuffix;
            return this;
        }

        public Builder setDebuggable(boolean debuggable) {
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
