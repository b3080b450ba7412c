// Stand-in for Tencent COS XML SDK CosXmlServiceConfig: where requests go. By default
// https://<bucket>-<appid>.cos.<region>.myqcloud.com/<key>. Other servers (e.g. a local one): the app's own
// setHost(Uri)/isHttps/setPathStyle/setEndpointSuffix, or, for a config built from appid and region only, the
// setting "qcloud.cos.endpoint.<region>" / "qcloud.cos.endpoint" (system property, e.g. http://127.0.0.1:8080),
// or a region that is itself such a URL; these three are addressed path-style (/<bucket>-<appid>/<key>).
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
        this.endpointSuffix = builder.endpointSuffix;
        Uri endpoint = builder.host == null && builder.endpointSuffix == null ? resolveEndpoint(builder.region) : null;
        if (endpoint != null) {
            this.isHttps = "https".equalsIgnoreCase(endpoint.getScheme());
            this.host = endpoint.getHost();
            this.port = endpoint.getPort();
            this.pathStyle = true;
        } else {
            this.isHttps = builder.isHttps;
            this.host = builder.host;
            this.port = builder.port;
            this.pathStyle = builder.pathStyle;
        }
    }

    /** The endpoint a region resolves to by setting, or null for the regular COS host. */
    private static Uri resolveEndpoint(String region) {
        String value = region == null ? null : System.getProperty("qcloud.cos.endpoint." + region);
        if (value == null || value.isEmpty()) {
            value = System.getProperty("qcloud.cos.endpoint");
        }
        if ((value == null || value.isEmpty()) && region != null
                && (region.startsWith("http://") || region.startsWith("https://"))) {
            value = region;
        }
        return value == null || value.isEmpty() ? null : Uri.parse(value);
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

        public Builder setPathStyle(boolean pathStyle) {
            this.pathStyle = pathStyle;
            return this;
        }

        /** e.g. "cos.${region}.myqcloud.com" */
        public Builder setEndpointSuffix(String endpointSuffix) {
            this.endpointSuffix = endpointSuffix;
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
