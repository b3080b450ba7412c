// Stand-in for Tencent COS XML SDK (com.qcloud.cos:cos-android) CosXmlService: HEAD/PUT/GET/DELETE/copy of objects
// over HTTP with OkHttp at the configured endpoint, each request signed the COS way (q-sign-algorithm=sha1 with
// the provider's credentials and x-cos-security-token).
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.CopyObjectRequest;
import com.tencent.cos.xml.model.object.CopyObjectResult;
import com.tencent.cos.xml.model.object.DeleteObjectRequest;
import com.tencent.cos.xml.model.object.DeleteObjectResult;
import com.tencent.cos.xml.model.object.GetObjectRequest;
import com.tencent.cos.xml.model.object.GetObjectResult;
import com.tencent.cos.xml.model.object.HeadObjectRequest;
import com.tencent.cos.xml.model.object.HeadObjectResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectResult;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudCredentials;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

public class CosXmlService {
    private static final int CLIENT_INVALID_ARGUMENT = 10000;
    private static final int CLIENT_INVALID_CREDENTIALS = 10001;
    private static final int CLIENT_IO_ERROR = 10005;
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool();
    private final CosXmlServiceConfig config;
    private final QCloudCredentialProvider credentialProvider;
    /**
     * Timeouts are fixed here at 15 s to connect and 30 s to read; the SDK takes them from the
     * connection and socket timeout settings of its config builder.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    public CosXmlService(Context context, CosXmlServiceConfig configuration, QCloudCredentialProvider qCloudCredentialProvider) {
        this.config = configuration;
        this.credentialProvider = qCloudCredentialProvider;
    }

    public HeadObjectResult headObject(HeadObjectRequest request) throws CosXmlClientException, CosXmlServiceException {
        HeadObjectResult result = new HeadObjectResult();
        try (Response response = execute(request, null, null)) {
            fill(result, request, response);
        }
        return result;
    }

    public PutObjectResult putObject(PutObjectRequest request) throws CosXmlClientException, CosXmlServiceException {
        File file = request.getSrcPath() == null ? null : new File(request.getSrcPath());
        if (file == null || !file.isFile()) {
            throw new CosXmlClientException(CLIENT_INVALID_ARGUMENT, "upload file does not exist: " + request.getSrcPath());
        }
        PutObjectResult result = new PutObjectResult();
        // Only a file named by getSrcPath is uploaded in this stub; the SDK's PutObjectRequest can
        // also carry a byte array or an InputStream.
        try (Response response = execute(request, RequestBody.create(MediaType.parse("application/octet-stream"), file), null)) {
            fill(result, request, response);
            result.eTag = response.header("ETag");
        }
        return result;
    }

    public GetObjectResult getObject(GetObjectRequest request) throws CosXmlClientException, CosXmlServiceException {
        GetObjectResult result = new GetObjectResult();
        try (Response response = execute(request, null, null)) {
            fill(result, request, response);
            File target = new File(request.getDownloadPath());
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new CosXmlClientException(CLIENT_IO_ERROR, "cannot create " + parent);
            }
            try (BufferedSink sink = Okio.buffer(Okio.sink(target))) {
                sink.writeAll(response.body().source());
            }
        } catch (IOException e) {
            throw new CosXmlClientException(CLIENT_IO_ERROR, e);
        }
        return result;
    }

    public DeleteObjectResult deleteObject(DeleteObjectRequest request) throws CosXmlClientException, CosXmlServiceException {
        DeleteObjectResult result = new DeleteObjectResult();
        try (Response response = execute(request, null, null)) {
            fill(result, request, response);
        }
        return result;
    }

    public void deleteObjectAsync(final DeleteObjectRequest request, final CosXmlResultListener listener) {
        ASYNC.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onSuccess(request, deleteObject(request));
                } catch (CosXmlClientException e) {
                    listener.onFail(request, e, null);
                } catch (CosXmlServiceException e) {
                    listener.onFail(request, null, e);
                }
            }
        });
    }

    public CopyObjectResult copyObject(CopyObjectRequest request) throws CosXmlClientException, CosXmlServiceException {
        CopyObjectRequest.CopySourceStruct source = request.getCopySource();
        if (source == null) {
            throw new CosXmlClientException(CLIENT_INVALID_ARGUMENT, "copy source must not be null");
        }
        String sourceBucket = source.bucket.endsWith("-" + source.appid) ? source.bucket : source.bucket + "-" + source.appid;
        String sourceKey = source.cosPath.startsWith("/") ? source.cosPath : "/" + source.cosPath;
        String copySource = sourceBucket + ".cos." + source.region + ".myqcloud.com" + sourceKey;
        CopyObjectResult result = new CopyObjectResult();
        try (Response response = execute(request, RequestBody.create(null, new byte[0]), copySource)) {
            fill(result, request, response);
            result.copyObject = response.body() == null ? null : response.body().string();
        } catch (IOException e) {
            throw new CosXmlClientException(CLIENT_IO_ERROR, e);
        }
        return result;
    }

    private static void fill(CosXmlResult result, CosXmlRequest request, Response response) {
        result.httpCode = response.code();
        result.httpMessage = response.message();
        result.headers = response.headers().toMultimap();
        HttpUrl url = response.request().url();
        result.accessUrl = url.newBuilder().query(null).build().toString();
    }

    private Response execute(CosXmlRequest request, RequestBody body, String copySource)
            throws CosXmlClientException, CosXmlServiceException {
        if (request.getBucket() == null || request.getCosPath() == null) {
            throw new CosXmlClientException(CLIENT_INVALID_ARGUMENT, "bucket and cosPath must not be null");
        }
        HttpUrl url = HttpUrl.parse(config.getUrl(request.getBucket(), request.getCosPath()));
        if (url == null) {
            throw new CosXmlClientException(CLIENT_INVALID_ARGUMENT, "bad endpoint for " + request.getCosPath());
        }
        // Only the URL, method, body and the copy-source header go into the request here; headers
        // and query parameters set on the request object are not sent, unlike the SDK, which sends
        // them.
        Request.Builder builder = new Request.Builder().url(url).method(request.getMethod(), body);
        if (copySource != null) {
            builder.header("x-cos-copy-source", copySource);
        }
        sign(builder, request, url);
        Response response;
        try {
            response = client.newCall(builder.build()).execute();
        } catch (IOException e) {
            throw new CosXmlClientException(CLIENT_IO_ERROR, e);
        }
        if (response.code() >= 300) {
            String xml = "";
            try {
                xml = response.body() == null ? "" : response.body().string();
            } catch (IOException ignored) {
                // keep the status only
            } finally {
                response.close();
            }
            String code = tag(xml, "Code");
            String message = tag(xml, "Message");
            CosXmlServiceException e = new CosXmlServiceException(message != null ? message : response.message());
            e.setStatusCode(response.code());
            e.setErrorCode(code != null ? code : String.valueOf(response.code()));
            e.setRequestId(response.header("x-cos-request-id"));
            throw e;
        }
        return response;
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private void sign(Request.Builder builder, CosXmlRequest request, HttpUrl url) throws CosXmlClientException {
        QCloudCredentials credentials;
        try {
            credentials = credentialProvider.getCredentials();
        } catch (QCloudClientException e) {
            throw new CosXmlClientException(CLIENT_INVALID_CREDENTIALS, e);
        }
        if (!(credentials instanceof QCloudLifecycleCredentials)) {
            throw new CosXmlClientException(CLIENT_INVALID_CREDENTIALS, "no credentials");
        }
        QCloudLifecycleCredentials lifecycle = (QCloudLifecycleCredentials) credentials;
        long now = System.currentTimeMillis() / 1000;
        String signTime = now + ";" + (now + request.getSignDuration());
        String keyTime = lifecycle.getKeyTime();
        String signKey = lifecycle.getSignKey();
        String host = url.host() + (url.port() != HttpUrl.defaultPort(url.scheme()) ? ":" + url.port() : "");
        String httpString = request.getMethod().toLowerCase() + "\n" + url.encodedPath() + "\n\n"
                + "host=" + encode(host) + "\n";
        String stringToSign = "sha1\n" + signTime + "\n" + sha1Hex(httpString) + "\n";
        String signature = SessionQCloudCredentials.hmacSha1Hex(signKey, stringToSign);
        builder.header("Authorization", "q-sign-algorithm=sha1&q-ak=" + lifecycle.getSecretId()
                + "&q-sign-time=" + signTime + "&q-key-time=" + keyTime
                + "&q-header-list=host&q-url-param-list=&q-signature=" + signature);
        if (credentials instanceof SessionQCloudCredentials) {
            builder.header("x-cos-security-token", ((SessionQCloudCredentials) credentials).getToken());
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String sha1Hex(String s) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
