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

import androidx.annotation.h0;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a third-party sharing SDK. init must run first, because api is only set there.
 */
public class KuaiShareHelper {

    private static final String TAG = "KuaiShareUtil";
    private com.kwai.opensdk.sdk.openapi.c_2 api;
    private Context context;

    private void unregister() {
        api.a();
    }

    private void applyConfig() {
        com.kwai.opensdk.sdk.d.a.c_2 config = new com.kwai.opensdk.sdk.d.a.c_2.b_2()
                .a(true)
                .b(true)
                .c(true)
                .d(true)
                .e(true)
                .a();

        api.a(config);
    }

    public void init(Context context) {
        this.context = context;
        // The application-level setup runs before the API object is built and configured.
        com.kwai.auth.c_2.a((Application) context.getApplicationContext());
        api = new com.kwai.opensdk.sdk.openapi.d_2(this.context);
        applyConfig();
        try {
            // Reads APP_ID only to log it. A missing package just prints the stack trace.
            final Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Log.i(TAG, "appId=" + metaData.getString("APP_ID"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void registerCallback() {

        api.a(new com.kwai.opensdk.sdk.openapi.b_2() {
            @Override
            public void a(@h0 com.kwai.opensdk.sdk.d.a.b_2 resp) {
                Log.i(TAG, "resp=" + resp);
                if (resp != null) {
                    Log.i(TAG, "errorCode=" + resp.a_4 + ", errorMsg=" + resp.b +
                            ", cmd=" + resp.b() + ", transaction=" + resp.c + ", platform=" + resp.e);
                } else {
                    Log.i(TAG, "CallBackResult: resp is null");
                }
            }
        });
    }

    /**
     * path must be a file system path, not a Uri string.
     */
    public void shareVideoPath(Activity activity, String path) {
        Logger.logInfo(TAG, "++++++srcFilePath:" + path);
        shareVideoFile(activity, new File(path));
    }

    public void shareVideoFile(Activity activity, File video) {
        // The cover is null and useCover is false, so the cover branch below never runs from here.
        // The video path is shared as given.
        ShareParams shareParams = new ShareParams(video, null, false);
        com.kwai.opensdk.sdk.d.b.i_2.a request = new com.kwai.opensdk.sdk.d.b.i_2.a();
        Logger.logInfo(TAG, "++++++mKwaiOpenAPI:" + api);

        request.b = api.b();
        request.a_4 = "SingleVideoClip";

        // Both target identifiers are sent on every request, in this order.
        ArrayList<String> platformArray = new ArrayList<>(2);
        platformArray.add("kwai_app");
        platformArray.add("nebula_app");
        Logger.logInfo(TAG, "++++++setPlatformArray:" + platformArray.toArray(new String[platformArray.size()]));
        request.a(platformArray.toArray(new String[platformArray.size()]));

        request.e = new com.kwai.opensdk.sdk.d.b.f_2();
        ArrayList<String> photoPaths = new ArrayList<>();

        String filePath = shareParams.file.getAbsolutePath();
        if (shareParams.useCover && null != shareParams.cover && shareParams.cover.exists()) {
            String coverImagePath = ThumbnailHelper.prepareCover(context, shareParams.cover, request, api);
            if (!TextUtils.isEmpty(coverImagePath)) {
                filePath = coverImagePath;
            }
        }
        Logger.logInfo(TAG, "++++++publishSingleVideo:" + filePath);
        photoPaths.add(filePath);
        request.e.a = photoPaths;
        logPaths(photoPaths);
        request.e.c = true;

        Logger.logInfo(TAG, "++++++req--->sessionId=" + request.b + ";transaction=" + request.a_4 + ",getPlatformArray="
                + request.d()[0] + ",mediaInfo=" + request.e.a.get(0) + ",mDisableFallback=" + request.e.c + ",mTag="
                + request.e.b + ",mExtraInfo=" + request.e.e + ",thirdExtraInfo=" + request.c);

        api.a(request, activity);
    }

    public void shareVideoUri(Activity activity, Uri uri) {
        // When the lookup fails getPathFromUri returns null, and new File(null) throws
        // NullPointerException.
        File video = new File(getPathFromUri(activity.getApplicationContext(), uri));
        Logger.logInfo(TAG, "++++++publishSingleVideo:" + video.toString());
        shareVideoFile(activity, video);
    }

    /**
     * Each Uri is resolved to a path. A failed lookup adds a null entry rather than skipping it.
     */
    public void shareVideoUris(Activity activity, List<Uri> uriList) {
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uriList) {
            paths.add(getPathFromUri(activity.getApplicationContext(), uri));
        }

        shareMultiMedia(activity,  paths);
    }

    public void shareMultiMedia(Activity activity, ArrayList<String> paths) {

        com.kwai.opensdk.sdk.d.b.c_2.a request = new com.kwai.opensdk.sdk.d.b.c_2.a();
        request.b = api.b();
        request.a_4 = "MultiMediaClip";

        ArrayList<String> platformArray = new ArrayList<>(2);
        platformArray.add("kwai_app");
        platformArray.add("nebula_app");
        Logger.logInfo(TAG, "++++++setPlatformArray:" + platformArray.toArray(new String[platformArray.size()]));
        request.a(platformArray.toArray(new String[platformArray.size()]));
        request.e = new com.kwai.opensdk.sdk.d.b.f_2();

        // The caller's list is stored in the request, not copied.
        request.e.a = paths;
        logPaths(paths);
        api.a(request, activity);
    }

    /**
     * Reads the DATA column. A null cursor, no row or a missing column is logged and yields null.
     * The cursor is always closed.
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
     * Non-static inner class, so each instance holds its outer helper.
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
