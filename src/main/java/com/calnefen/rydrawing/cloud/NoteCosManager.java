/*
 * Wraps Tencent COS object storage for notes. It offers blocking upload, download, delete and
 * copy, plus an asynchronous delete, all against the bucket named in temporary credentials fetched
 * from the app server. The manager is a process-wide singleton that must be created with
 * initialize before getInstance is used. Every operation first calls ensureStsValid, which fetches
 * credentials again and rebuilds cosXmlService when sts is missing or past its device-clock
 * expiry; refreshSts replaces sts and cosXmlService together. Four in-flight key lists keep the
 * same key from being handled twice at once. Uploads and downloads count as successful only when
 * the local file's MD5 matches the object's ETag.
 */
package com.calnefen.rydrawing.cloud;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.cloud.model.Sts;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.network.CloudHttpClient;
import com.calnefen.rydrawing.cloud.network.CloudServerApi;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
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

import io.reactivex.functions.Consumer;

import okhttp3.ResponseBody;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Response;

public class NoteCosManager {
    private static final String LOG_TAG = "NoteCosManager";

    private static final int TIMEOUT_MS = 60000;

    /**
     * volatile so that the unsynchronized first check in initialize and getInstance sees a fully
     * constructed instance published by another thread.
     */
    private static volatile NoteCosManager INSTANCE;

    /**
     * Validity in seconds of the request signature set on put and copy requests: 600 s, ten
     * minutes.
     */
    private static final long SIGN_EXPIRE_SECONDS = 600L;
    /**
     * Current credentials, null until the first successful refresh. Every operation reads bucket,
     * appId and region from it, so it must be non-null, which ensureStsValid guarantees whenever
     * it returns true.
     */
    private Sts sts;
    /**
     * SDK client built from the credentials in effect when it was created; it is rebuilt on each
     * successful refresh.
     */
    private CosXmlService cosXmlService;
    /**
     * The application context is stored so the singleton does not keep an Activity alive.
     */
    private Context context;

    /**
     * Keys currently being handled by each operation: uploads are keyed by local source path,
     * downloads and deletes by object key, and copies by destination key. addIfAbsent on a
     * copy-on-write list is atomic, so two threads racing on the same key cannot both proceed.
     */
    private CopyOnWriteArrayList<String> uploadingPaths;
    private CopyOnWriteArrayList<String> downloadingPaths;
    private CopyOnWriteArrayList<String> deletingPaths;
    private CopyOnWriteArrayList<String> copyingPaths;

    private NoteCosManager(Context context) {
        this.context = context.getApplicationContext();
        uploadingPaths = new CopyOnWriteArrayList<>();
        downloadingPaths = new CopyOnWriteArrayList<>();
        deletingPaths = new CopyOnWriteArrayList<>();
        copyingPaths = new CopyOnWriteArrayList<>();
    }

    /**
     * Issues a blocking HEAD request on the object and returns its ETag header with the quotes
     * stripped, or an empty string when the header is absent.
     */
    private String getObjectEtag(String cosPath) throws CosXmlClientException, CosXmlServiceException {
        HeadObjectRequest request = new HeadObjectRequest(sts.bucket, cosPath);
        HeadObjectResult result = cosXmlService.headObject(request);
        List<String> headers = result.headers.get("etag");
        String etag = "";
        if (!ListUtils.isListEmpty(headers)) {
            etag = headers.get(0).replaceAll("\"", "");
        }
        return etag;
    }

    /**
     * Fails fast instead of creating an instance, because only initialize has the Context that the
     * constructor needs.
     */
    public static NoteCosManager getInstance() {
        if (INSTANCE == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        }
        return INSTANCE;
    }

    /**
     * Double-checked locking: later calls return the existing instance and ignore their context
     * argument.
     */
    public static NoteCosManager initialize(Context context) {
        if (INSTANCE == null) {
            synchronized (NoteCosManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NoteCosManager(context);
                }
            }

        }
        return INSTANCE;
    }

    /**
     * Downloads into directory localPath and names the file after the last segment of cosPath.
     */
    public boolean downloadFile(String cosPath, String localPath) {
        return downloadFileTo(cosPath, localPath, null);
    }

    /**
     * Joins a directory and a file name, adding a slash if needed; fileName takes priority,
     * otherwise the part of cosPath after its last slash is used. Example: localPath
     * "/data/notes", fileName null and cosPath "42/background/abc" give "/data/notes/abc". A null
     * localPath yields an empty string, and with both names null the result is the directory with
     * a trailing slash.
     */
    private String buildLocalPath(String cosPath, String localPath, String fileName) {
        String path = "";
        if (localPath != null) {
            path = localPath;
            if (!localPath.endsWith("/")) {
                path += "/";
            }
            if (fileName != null) {
                return path + fileName;
            } else if (cosPath != null) {
                int pos = cosPath.lastIndexOf("/");
                if (pos >= 0) {
                    path += cosPath.substring(pos + 1);
                } else {
                    path += cosPath;
                }
            }
        }
        return path;
    }

    /**
     * Object key for a user's background image, scoped by the logged-in uid: uid 42 and uuid "abc"
     * give "42/background/abc".
     */
    public String getBackgroundPath(String uuid) {
        String path = LoginHelper.getUid() + "/background/" + uuid;
        return path;
    }

    /**
     * sts is replaced only after a successful refresh, so ensureStsValid still sees null or expired
     * credentials whenever the refresh fails or returns no data.
     */
    private void refreshSts() {
        // Subscription happens on the calling thread through the immediate scheduler.
        // ensureStsValid checks sts as soon as this method returns, so new credentials count for
        // the current operation only if the response has been handled by then.
        CloudServerApi api = CloudHttpClient.getInstance().getService(CloudServerApi.class);

        api.getSts().subscribeOn(io.reactivex.internal.schedulers.ImmediateThinScheduler.INSTANCE).subscribe(new Consumer<Response<ResponseBody>>() {
            @Override
            public void accept(Response<ResponseBody> response) throws Exception {
                // Only HTTP 200 with a body is parsed; any other status goes to the shared cloud
                // error handler, along with whichever body is present.
                if (response.code() == 200 && response.body() != null) {
                    ResultData<Sts> body = new Gson().fromJson(response.body().string(),
                            new TypeToken<ResultData<Sts>>() {
                            }.getType());
                    Sts newSts = body.getData();
                    // Empty data keeps the previous sts and cosXmlService.
                    if (newSts == null) {
                        return;
                    }
                    // Converts the server's absolute expiry to the device clock so clock skew does
                    // not matter; the server timestamp is in ms and expiredTime is in seconds.
                    // Example: timestamp 1,000,000,000 ms is 1,000,000 s; with expiredTime
                    // 1,001,800 and a device time of 1,000,050 s, localExpiredTime is 1,001,850,
                    // still 1,800 s away.
                    long timestamp = body.getTimestamp() / 1000L;
                    newSts.localExpiredTime = System.currentTimeMillis() / 1000L + newSts.expiredTime - timestamp;
                    CosXmlServiceConfig.Builder cosBuilder = new CosXmlServiceConfig.Builder().setAppidAndRegion(newSts.appId, newSts.region);
                    // The server-URL setting (debug screen) also redirects object storage, addressed path-style.
                    if (AppConfig.isUploadEnabled()) {
                        cosBuilder.setHost(Uri.parse(AppConfig.getServerUrl())).setPathStyle(true);
                    }
                    final CosXmlServiceConfig serviceConfig = cosBuilder.builder();
                    // cosXmlService is set before sts, so on this thread sts never becomes
                    // non-null while the client is still missing.
                    cosXmlService = new CosXmlService(context, serviceConfig, new SessionCredentialProvider());
                    NoteCosManager.this.sts = newSts;
                    Logger.debug(LOG_TAG, body.getData().toString());
                } else {
                    ResponseBody errBody = response.body() != null ? response.body() : response.errorBody();
                    CloudConnectClient.cloudHandleError(response.code(), errBody);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Also reached when the success consumer throws, for example on malformed JSON,
                // because RxJava routes a throwing onNext consumer to the error consumer; sts
                // stays unchanged.
                CloudConnectClient.cloudHandleError(throwable);
                Logger.error(LOG_TAG, throwable.getMessage());
            }
        });
    }

    /**
     * Blocking upload of the local file at sourcePath to object key cosPath. Returns true only
     * when the returned ETag, with quotes removed, equals the local file's MD5. Returns false when
     * credentials cannot be obtained or the SDK throws.
     */
    public boolean uploadFile(String cosPath, String sourcePath) {
        if (!ensureStsValid()) {
            return false;
        }
        // A second call for a source path that is already being uploaded returns true at once,
        // without uploading or waiting.
        if (!uploadingPaths.addIfAbsent(sourcePath)) {
            return true;
        }
        PutObjectRequest putObjectRequest = new PutObjectRequest(sts.bucket, cosPath, sourcePath);
        putObjectRequest.setSign(SIGN_EXPIRE_SECONDS);
        try {
            PutObjectResult result = cosXmlService.putObject(putObjectRequest);
            String localMd5 = FileUtils.getFileMd5(sourcePath);
            String remoteEtag = result.eTag.replaceAll("\"", "");
            // The path is released here on success and below on SDK exceptions, so a later upload
            // of the same file can run.
            uploadingPaths.remove(sourcePath);
            Logger.debug(LOG_TAG, "upload: success: " + result.accessUrl + ", md5 = " + localMd5.equals(remoteEtag));
            return localMd5.equals(remoteEtag);
        } catch (CosXmlClientException e) {
            Logger.error(LOG_TAG, "upload: CosXmlClientException" + e.toString());
        } catch (CosXmlServiceException e) {
            Logger.error(LOG_TAG, "upload: CosXmlServiceException" + e.toString());
        }
        uploadingPaths.remove(sourcePath);
        return false;
    }

    public Sts getSts() {
        return sts;
    }

    /**
     * Blocking download of cosPath into directory targetPath, saved as newPath or, when newPath is
     * null, as the key's last segment. The object is first written under a temporary name and
     * checked against the HEAD ETag. It is renamed only when they match; on a mismatch the
     * temporary file is deleted and false is returned.
     */
    public boolean downloadFileTo(String cosPath, String targetPath, String newPath) {
        Logger.debug(LOG_TAG, "initCosXmlService download: cospath -> " + cosPath);

        boolean initResult = ensureStsValid();
        Logger.debug(LOG_TAG, "initCosXmlService "+initResult + "download: cospath -> " + cosPath);
        if (!initResult) {

            return false;
        }
        // Unlike uploadFile, a concurrent duplicate request for the same key returns false.
        if (!downloadingPaths.addIfAbsent(cosPath)) {
            return false;
        }

        // The temporary name is derived from the whole key, so downloads of different keys into
        // one directory get distinct temporary files before verification.
        String tmpName = LanguageUtils.md5(cosPath) + ".png";
        Logger.debug(LOG_TAG, "download start download: cospath -> " + cosPath);

        GetObjectRequest getObjectRequest = new GetObjectRequest(sts.bucket, cosPath, targetPath, tmpName);
        boolean downloadSuccess = false;
        try {
            GetObjectResult result = cosXmlService.getObject(getObjectRequest);

            File newFile = new File(buildLocalPath(cosPath, targetPath, tmpName));
            String localMd5 = FileUtils.getFileMd5(newFile);
            String remoteEtag = getObjectEtag(cosPath);
            // String equality is case-sensitive, so this relies on the MD5 helper and the ETag
            // using the same hex case.
            downloadSuccess = remoteEtag.equals(localMd5);
            if (downloadSuccess) {
                File tarFile = new File(buildLocalPath(cosPath, targetPath, newPath));
                newFile.renameTo(tarFile);
                Logger.debug(LOG_TAG, "download: \"" + cosPath + "\" success: " + result.printResult());
            } else {
                Logger.error(LOG_TAG, "download: \"" + cosPath + "\" failed, md5 error!!!");
                if (newFile.exists()) {
                    newFile.delete();
                }
            }

        } catch (CosXmlClientException e) {
            Logger.error(LOG_TAG, "download: CosXmlClientException" + e.toString());
            return false;
        } catch (CosXmlServiceException e) {
            Logger.error(LOG_TAG, "download: CosXmlServiceException" + e.toString());
            return false;
        } finally {
            // Runs on every exit from the try, including the returns in the catch blocks, so the
            // key is always released.
            downloadingPaths.remove(cosPath);
        }
        return downloadSuccess;
    }

    /**
     * Starts a delete without blocking and returns immediately; the listener only logs the
     * outcome. Nothing is sent when credentials are unavailable or when deleteFile is currently
     * deleting the same key.
     */
    public void deleteFileAsync(final String cospath) {
        if (!ensureStsValid()) {
            return;
        }

        if (deletingPaths.contains(cospath)) {
            return;
        }
        DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest(sts.bucket, cospath);
        cosXmlService.deleteObjectAsync(deleteObjectRequest, new CosXmlResultListener() {
            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {

                deletingPaths.remove(cospath);
                Logger.error(LOG_TAG, "deleteAsync: Exception" + clientException + serviceException + serviceException);

            }

            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult cosXmlResult) {
                deletingPaths.remove(cospath);
                Logger.debug(LOG_TAG, "deleteAsync: success: " + cosXmlResult.printResult() + cospath);
            }
        });
    }

    /**
     * synchronized so that concurrent operations finding expired credentials do not each start a
     * refresh; the others wait for the first check-and-refresh to finish before making their own
     * check. Returns false when sts is still missing or expired after one refresh attempt. Times
     * are compared in whole seconds.
     */
    private synchronized boolean ensureStsValid() {
        if (sts == null || System.currentTimeMillis() / 1000 > sts.localExpiredTime) {
            refreshSts();
            if (sts == null || System.currentTimeMillis() / 1000 > sts.localExpiredTime) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blocking delete of one object. A concurrent duplicate request returns true at once.
     * Otherwise returns true when the SDK call throws nothing, and false on SDK errors or missing
     * credentials.
     */
    public boolean deleteFile(String cosPath) {
        if (!ensureStsValid()) {
            return false;
        }
        if (!deletingPaths.addIfAbsent(cosPath)) {
            return true;
        }
        DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest(sts.bucket, cosPath);
        try {
            DeleteObjectResult result = cosXmlService.deleteObject(deleteObjectRequest);
            deletingPaths.remove(cosPath);
            Logger.debug(LOG_TAG, "delete: success: " + result.printResult());
            return true;
        } catch (CosXmlClientException e) {
            Logger.error(LOG_TAG, "delete: CosXmlClientException" + e.toString());
        } catch (CosXmlServiceException e) {
            Logger.error(LOG_TAG, "delete: CosXmlServiceException" + e.toString());
        }
        deletingPaths.remove(cosPath);
        return false;
    }

    /**
     * Server-side copy of backgroundPath to cosBackgroundPath, using the bucket, appId and region
     * of the current credentials for both. Duplicates are detected by destination key and return
     * true immediately; the destination key is released on success and on SDK exceptions.
     */
    public boolean copyFile(String backgroundPath, String cosBackgroundPath) {
        if (!ensureStsValid()) {
            return false;
        }
        if (!copyingPaths.addIfAbsent(cosBackgroundPath)) {
            return true;
        }
        CopyObjectRequest.CopySourceStruct source = new CopyObjectRequest.CopySourceStruct(sts.appId, sts.bucket, sts.region,
                backgroundPath);
        try {
            CopyObjectRequest copyObjectRequest = new CopyObjectRequest(sts.bucket, cosBackgroundPath, source);
            copyObjectRequest.setSign(SIGN_EXPIRE_SECONDS);
            CopyObjectResult result = cosXmlService.copyObject(copyObjectRequest);
            copyingPaths.remove(cosBackgroundPath);
            Logger.debug(LOG_TAG, "copy: success: " + result.printResult() + "cos path" + cosBackgroundPath);
            return true;
        } catch (CosXmlClientException e) {
            Logger.error(LOG_TAG, "copy: CosXmlClientException" + e.toString());
        } catch (CosXmlServiceException e) {
            Logger.error(LOG_TAG, "copy: CosXmlServiceException" + e.toString());
        }
        copyingPaths.remove(cosBackgroundPath);
        return false;
    }
}
