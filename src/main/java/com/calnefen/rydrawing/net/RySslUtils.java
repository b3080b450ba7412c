/*
 * Builds TLS settings as a pair: an SSLSocketFactory and the X509TrustManager behind it. Both come
 * from optional server certificate streams and an optional client BKS keystore, and missing or
 * unreadable certificates fall back to the system trust store. The public entry points pass no
 * certificates and no keystore, so they produce a TLS context with no client keys and the system
 * default trust manager. Hostname verifiers delegate to OkHttp's standard check. Private helpers
 * open certificate streams from raw resources or assets, and the methods that consume those
 * streams close them.
 */
package com.calnefen.rydrawing.net;

import android.content.Context;
import android.text.TextUtils;

import com.calnefen.rydrawing.util.Logger;

import okhttp3.internal.tls.OkHostnameVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class RySslUtils {

    private static final String TAG = RySslUtils.class.getSimpleName();

    private static final String CERT_TYPE_X509 = "X.509";
    private static final String PROTOCOL_TYPE_TLS = "TLS";
    private static final String KEYSTORE_TYPE_BKS = "BKS";
    /**
     * Certificates are stored under aliases server0, server1, … in input order.
     */
    private static final String CERT_ALIAS_PREFIX = "server";

    private static final String CALNEFEN_HOST = "vendor.example";

    private RySslUtils() {
    }

    /**
     * 获取SSL参数（针对HTTPS单向认证，使用系统默认信任库验证证书）
     *
     * @return SSL参数
     */
    public static SslParams getUnSafeSslParams() {
        // All nulls: getKeyManagers returns null and getX509TrustManager returns null, so the
        // default trust manager is used.
        return getSslParams(null, null, null);
    }

    /**
     * 获取SSL参数（针对HTTPS单向认证，使用系统默认信任库验证证书）
     *
     * @param context 上下文对象
     * @return SSL参数
     */
    public static SslParams getSafeSslParamsForOneWay(Context context) {
        // Delegates without reading context, so the result matches getUnSafeSslParams.
        return getUnSafeSslParams();
    }

    /**
     * 获取SSL参数
     *
     * @param cerInputStreams 服务端证书输入流
     * @param p12InputStream  客户端BKS密钥库输入流
     * @param p12Pwd          客户端BKS密钥库密码
     * @return SSL参数
     */
    private static SslParams getSslParams(InputStream[] cerInputStreams, InputStream p12InputStream, String p12Pwd) {
        try {
            // 初始化密钥库
            KeyManager[] keyManagers = getKeyManagers(p12InputStream, p12Pwd);

            // 初始化信任库
            X509TrustManager trustManager = getX509TrustManager(cerInputStreams);

            // Covers both "no certificates given" and "certificates failed to load".
            if (trustManager == null) {
                trustManager = getDefaultTrustManager();
            }

            SSLContext sslContext = SSLContext.getInstance(PROTOCOL_TYPE_TLS);
            // Null key managers mean no client certificate is offered during the handshake.
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, new SecureRandom());

            SslParams sslParams = new SslParams();
            sslParams.mSslSocketFactory = sslContext.getSocketFactory();
            sslParams.mX509TrustManager = trustManager;

            return sslParams;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // Wraps the checked failures in an unchecked error, so callers need no try/catch.
            throw new AssertionError(e);
        }
    }

    /**
     * 获取系统默认的证书管理工具
     *
     * @return 证书管理工具
     */
    private static X509TrustManager getDefaultTrustManager() throws NoSuchAlgorithmException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore initialises the factory with the platform's default CA
            // certificates.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        }
        // Reached only when the factory returns no X509TrustManager at all.
        throw new IllegalStateException("No default X509TrustManager");
    }

    /**
     * 获取主机验证器（验证主机和证书中主机名是否一致）
     *
     * @return 主机验证器
     */
    public static HostnameVerifier getUnSafeHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String host, SSLSession sslSession) {
                // Checks the host against the names in the server's certificate.
                return OkHostnameVerifier.INSTANCE.verify(host, sslSession);
            }
        };
    }

    public static HostnameVerifier getSafeHostnameVerifier() {
        return new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {
                return OkHostnameVerifier.INSTANCE.verify(hostname, session);
            }

        };
    }

    /**
     * 获取密钥管理工具（客户端BKS密钥库产生）
     *
     * @param p12InputStream 客户端BKS密钥库输入流
     * @param p12Pwd         客户端BKS密钥库密码
     * @return 密钥管理工具
     */
    private static KeyManager[] getKeyManagers(InputStream p12InputStream, String p12Pwd) {
        try {
            // Both a stream and a non-empty password are required; if either is missing, no client
            // authentication is set up.
            if (p12InputStream == null || TextUtils.isEmpty(p12Pwd)) {
                return null;
            }

            KeyStore client = KeyStore.getInstance(KEYSTORE_TYPE_BKS);
            // The same password unlocks the keystore and then its private keys.
            client.load(p12InputStream, p12Pwd.toCharArray());

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(client, p12Pwd.toCharArray());

            return kmf.getKeyManagers();
        } catch (Exception e) {
            // Any load or init failure is logged and turned into "no client keys" rather than
            // thrown.
            Logger.error(TAG, "getKeyManagers: error1 = " + e.getMessage());
            return null;
        } finally {
            // The finally block runs on the early null return too, so a stream passed with an
            // empty password is still closed.
            if (p12InputStream != null) {
                try {
                    p12InputStream.close();
                } catch (IOException e) {
                    Logger.error(TAG, "getKeyManagers: error2 = " + e.getMessage());
                }
            }
        }
    }

    /**
     * 获取证书管理工具（服务端 cer 文件产生）
     *
     * @param cerInputStreams 服务端证书输入流
     * @return 证书管理工具
     */
    private static X509TrustManager getX509TrustManager(InputStream[] cerInputStreams) {
        // Null or empty input means "use the system trust store", signalled to the caller by null.
        if (cerInputStreams == null || cerInputStreams.length <= 0) {
            return null;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) creates an empty store that holds only the given certificates.
            keyStore.load(null);
            int index = 0;
            for (InputStream cerInputStream : cerInputStreams) {
                Certificate certificate = CertificateFactory.getInstance(CERT_TYPE_X509).generateCertificate(cerInputStream);
                String certificateAlias = CERT_ALIAS_PREFIX + index++;
                keyStore.setCertificateEntry(certificateAlias, certificate);
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Exactly one X509TrustManager is expected; anything else lands in the catch and
            // yields null.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }

            return (X509TrustManager) trustManagers[0];
        } catch (Exception e) {
            Logger.error(TAG, "getX509TrustManager: error1 = " + e.getMessage());
            return null;
        } finally {
            // Closes every non-null stream, including those never read because an earlier
            // certificate failed.
            if (cerInputStreams != null && cerInputStreams.length > 0) {
                for (InputStream cerInputStream : cerInputStreams) {
                    if (cerInputStream != null) {
                        try {
                            cerInputStream.close();
                        } catch (IOException e) {
                            Logger.error(TAG, "getX509TrustManager: error2 = " + e.getMessage());

                        }
                    }
                }
            }
        }
    }

    /**
     * 获取资源文件输入流
     *
     * @param context 上下文对象
     * @param cerIds  资源文件id
     * @return 资源文件输入流
     */
    private static InputStream[] getCertInputStreams(Context context, int... cerIds) {
        // Returns null for a missing context or no ids, which the trust-manager step treats as "no
        // certificates".
        if (context == null || cerIds == null || cerIds.length <= 0) {
            return null;
        }

        int arrayLen = cerIds.length;
        InputStream[] cerInputStreams = new InputStream[arrayLen];
        for (int i = 0; i < arrayLen; i++) {
            // One stream per id in the same order, so the resource at index i becomes alias
            // server<i>.
            cerInputStreams[i] = getInputStream(context, cerIds[i]);
        }

        return cerInputStreams;
    }

    /**
     * 获取输入流
     *
     * @param context 上下文对象
     * @param cerId   资源文件id
     * @return 文件输入流
     */
    private static InputStream getInputStream(Context context, int cerId) {
        if (context == null) {
            return null;
        }
        // openRawResource throws Resources.NotFoundException for an unknown id instead of
        // returning null.
        return context.getResources().openRawResource(cerId);
    }

    /**
     * 获取资源文件输入流
     *
     * @param context  上下文对象
     * @param cerNames 资源文件名数组，比如 xx.cer
     * @return 资源文件输入流
     */
    private static InputStream[] getCertInputStreams(Context context, String... cerNames) {
        if (context == null || cerNames == null || cerNames.length <= 0) {
            return null;
        }

        int arrayLen = cerNames.length;
        InputStream[] cerInputStreams = new InputStream[arrayLen];
        for (int i = 0; i < arrayLen; i++) {
            // Entries stay in argument order; an asset that fails to open leaves a null slot.
            cerInputStreams[i] = getInputStream(context, cerNames[i]);
        }

        return cerInputStreams;
    }

    /**
     * 获取输入流
     *
     * @param context 上下文对象
     * @param cerName asset文件夹下的文件名（如xx.cer）
     * @return 文件输入流
     */
    private static InputStream getInputStream(Context context, String cerName) {
        if (context == null) {
            return null;
        }

        try {
            // The name is a path relative to the app's assets folder.
            return context.getAssets().open(cerName);
        } catch (IOException e) {
            Logger.error(TAG, "getInputStream: error = " + e.getMessage());
            // Failure is logged and reported as null.
            return null;
        }
    }

    /**
     * SSL参数
     */
    public static final class SslParams {

        /**
         * Set only by getSslParams, and always together with the trust manager that backs this
         * factory.
         */
        private SSLSocketFactory mSslSocketFactory;
        private X509TrustManager mX509TrustManager;

        public SSLSocketFactory getSslSocketFactory() {
            return mSslSocketFactory;
        }

        public X509TrustManager getX509TrustManager() {
            return mX509TrustManager;
        }

    }

}
