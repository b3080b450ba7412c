/*
 * Posts videos or media lists through the Kwai open SDK. init must run first: it sets up the auth
 * API with the application context, creates the IKwaiOpenAPI client and applies the SDK config,
 * and every share reads that client. A single share goes from a path, File or content Uri into
 * shareVideoFile, which builds a SingleVideoClip request. A list of Uris is resolved to paths and
 * sent as one MultiMediaClip request. Both request types carry the client's session id and the
 * same two platform identifiers.
 */
package com.calnefen.rydrawing.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.kwai.auth.KwaiAuthAPI;
import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig;
import com.kwai.opensdk.sdk.model.postshare.MultiMediaClip;
import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo;
import com.kwai.opensdk.sdk.model.postshare.SingleVideoClip;
import com.kwai.opensdk.sdk.openapi.IKwaiAPIEventListener;
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;
import com.kwai.opensdk.sdk.openapi.KwaiOpenAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KuaiShareHelper {

    private static final String TAG = "KuaiShareUtil";
    private IKwaiOpenAPI api;
    private Context context;

    private void unregister() {
        api.removeKwaiAPIEventListerer();
    }

    /**
     * Turns on each of the five builder options before installing the config on the client; init
     * runs this only after the client exists.
     */
    private void applyConfig() {
        OpenSdkConfig config = new OpenSdkConfig.Builder()
                .setGoToMargetAppNotInstall(true)
                .setGoToMargetAppVersionNotSupport(true)
                .setSetNewTaskFlag(true)
                .setSetClearTaskFlag(true)
                .setShowDefaultLoading(true)
                .build();

        api.setOpenSdkConfig(config);
    }

    public void init(Context context) {
        this.context = context;
        KwaiAuthAPI.init((Application) context.getApplicationContext());
        api = new KwaiOpenAPI(this.context);
        applyConfig();
        try {
            // Reads the manifest meta-data only to log APP_ID; a missing package name is printed
            // and otherwise ignored.
            final Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Log.i(TAG, "appId=" + metaData.getString("APP_ID"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void registerCallback() {

        // Logs each SDK response, and a null response gets its own log line.
        api.addKwaiAPIEventListerer(new IKwaiAPIEventListener() {
            @Override
            public void onRespResult(@NonNull BaseResp resp) {
                Log.i(TAG, "resp=" + resp);
                if (resp != null) {
                    Log.i(TAG, "errorCode=" + resp.errorCode + ", errorMsg=" + resp.errorMsg +
                            ", cmd=" + resp.getCommand() + ", transaction=" + resp.transaction + ", platform=" + resp.platform);
                } else {
                    Log.i(TAG, "CallBackResult: resp is null");
                }
            }
        });
    }

    /**
     * Wraps the path in a File with no existence check.
     */
    public void shareVideoPath(Activity activity, String path) {
        Logger.logInfo(TAG, "++++++srcFilePath:" + path);
        shareVideoFile(activity, new File(path));
    }

    public void shareVideoFile(Activity activity, File video) {
        // There is no cover and useCover is false, so the cover branch below is skipped and the
        // asset is the video's own absolute path.
        ShareParams shareParams = new ShareParams(video, null, false);
        SingleVideoClip.Req request = new SingleVideoClip.Req();
        Logger.logInfo(TAG, "++++++mKwaiOpenAPI:" + api);

        // The session id comes from the client created in init, so calling this before init throws
        // on the null api.
        request.sessionId = api.getOpenAPISessionId();
        request.transaction = "SingleVideoClip";

        ArrayList<String> platformArray = new ArrayList<>(2);
        platformArray.add("kwai_app");
        platformArray.add("nebula_app");
        Logger.logInfo(TAG, "++++++setPlatformArray:" + platformArray.toArray(new String[platformArray.size()]));
        request.setPlatformArray(platformArray.toArray(new String[platformArray.size()]));

        request.mediaInfo = new PostShareMediaInfo();
        ArrayList<String> photoPaths = new ArrayList<>();

        String filePath = shareParams.file.getAbsolutePath();
        // All three conditions must hold, and if prepareCover returns an empty path the video path
        // is kept.
        if (shareParams.useCover && null != shareParams.cover && shareParams.cover.exists()) {
            String coverImagePath = ThumbnailHelper.prepareCover(context, shareParams.cover, request, api);
            if (!TextUtils.isEmpty(coverImagePath)) {
                filePath = coverImagePath;
            }
        }
        Logger.logInfo(TAG, "++++++publishSingleVideo:" + filePath);
        photoPaths.add(filePath);
        request.mediaInfo.mMultiMediaAssets = photoPaths;
        logPaths(photoPaths);
        // Only single-video requests set this; shareMultiMedia leaves it untouched.
        request.mediaInfo.mDisableFallback = true;

        // Index 0 is safe here because both the platform array and the asset list were just
        // filled.
        Logger.logInfo(TAG, "++++++req--->sessionId=" + request.sessionId + ";transaction=" + request.transaction + ",getPlatformArray="
                + request.getPlatformArray()[0] + ",mediaInfo=" + request.mediaInfo.mMultiMediaAssets.get(0) + ",mDisableFallback=" + request.mediaInfo.mDisableFallback + ",mTag="
                + request.mediaInfo.mTag + ",mExtraInfo=" + request.mediaInfo.mExtraInfo + ",thirdExtraInfo=" + request.thirdExtraInfo);

        // Hands the finished request to the SDK, using the given activity for the launch.
        api.sendReq(request, activity);
    }

    public void shareVideoUri(Activity activity, Uri uri) {
        // When the lookup fails getPathFromUri returns null, and nothing is shared.
        String path = getPathFromUri(activity.getApplicationContext(), uri);
        if (path == null) {
            Log.e(TAG, "no path for uri " + uri);
            return;
        }
        File video = new File(path);
        Logger.logInfo(TAG, "++++++publishSingleVideo:" + video.toString());
        shareVideoFile(activity, video);
    }

    public void shareVideoUris(Activity activity, List<Uri> uriList) {
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uriList) {
            // A failed lookup adds a null entry, and the list is passed on without filtering.
            paths.add(getPathFromUri(activity.getApplicationContext(), uri));
        }

        shareMultiMedia(activity,  paths);
    }

    /**
     * The caller's list becomes the request's asset list as is, with no existence check and no
     * cover handling.
     */
    public void shareMultiMedia(Activity activity, ArrayList<String> paths) {

        MultiMediaClip.Req request = new MultiMediaClip.Req();
        request.sessionId = api.getOpenAPISessionId();
        request.transaction = "MultiMediaClip";

        ArrayList<String> platformArray = new ArrayList<>(2);
        platformArray.add("kwai_app");
        platformArray.add("nebula_app");
        Logger.logInfo(TAG, "++++++setPlatformArray:" + platformArray.toArray(new String[platformArray.size()]));
        request.setPlatformArray(platformArray.toArray(new String[platformArray.size()]));
        request.mediaInfo = new PostShareMediaInfo();

        request.mediaInfo.mMultiMediaAssets = paths;
        logPaths(paths);
        api.sendReq(request, activity);
    }

    /**
     * Reads the media DATA column from the first row. Any exception, such as a null cursor, an
     * empty result or a missing column, is logged and gives null. The cursor is closed either way.
     */
    private String getPathFromUri(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Video.Media.DATA};
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndex(proj[0]));
        } catch (Exception e) {
            Log.e("AllInSdkUtil", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    private void logPaths(ArrayList<String> photoPaths) {
        for (String s : photoPaths) {
            Log.d(TAG, "path is " + s);
        }
    }

    /**
     * Non-static inner holder for one share: the video file, an optional cover and whether to use
     * that cover.
     */
    class ShareParams {
        public File file;
        public File cover;
        public boolean useCover;

        public ShareParams(File file, File cover, boolean useCover) {
            this.file = file;
            this.cover = cover;
            this.useCover = useCover;
        }
    }
}
