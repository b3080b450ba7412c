/*
 * Shares local images through the share SDK imported here. initShareSdk must run first: it stores
 * the application context and creates the API object that sendShareRequest uses, and without it
 * shareImages fails on null. shareImages turns each Uri into a file path or URL with
 * resolveImagePath and sends them all as one image share request.
 */
package com.calnefen.rydrawing.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

import java.util.ArrayList;
import java.util.List;

public class MediaShareHelper {
    private DouYinOpenApi shareApi;
    private Context appContext;
    private String clientKey = "YOUR_CLIENT_KEY";

    public void initShareSdk(Activity activity) {
        // resolveImagePath later queries the content resolver through this application context,
        // not through the activity.
        appContext = activity.getApplicationContext();
        DouYinOpenConfig config = new DouYinOpenConfig(clientKey);
        DouYinOpenApiFactory.init(config);
        shareApi = DouYinOpenApiFactory.create(activity);
    }

    public boolean shareImages(List<Uri> uris) {
        ArrayList<String> images = new ArrayList<>();
        for (Uri uri : uris) {
            String resolved = resolveImagePath(appContext, uri);
            // A Uri that cannot be resolved still adds null or "" to the list, so the list size
            // always equals uris.size().
            images.add(resolved);
        }
        return sendShareRequest(0, images);
    }

    /**
     * mediaType 0 sends the list as image paths and 1 as video paths; any other value sends a
     * request with no media content. The return value is whatever shareApi.share reports.
     */
    private boolean sendShareRequest(int mediaType, ArrayList<String> images) {
        Share.Request req = new Share.Request();
        switch (mediaType) {
            case 0:
                ImageObject imageObject = new ImageObject();
                imageObject.mImagePaths = images;
                MediaContent contentSingle = new MediaContent();
                contentSingle.mMediaObject = imageObject;
                req.mMediaContent = contentSingle;
                req.mState = "ss";
                break;
            case 1:
                VideoObject videoObject = new VideoObject();
                videoObject.mVideoPaths = images;
                MediaContent content = new MediaContent();
                content.mMediaObject = videoObject;

                req.mMediaContent = content;
                break;
        }
        return shareApi.share(req);
    }

    private String resolveImagePath(Context context, Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        // A Uri with no scheme or with "file" is treated as a plain path, and "http" Uris pass
        // through whole. "https" and every other scheme except "content" reach the final return
        // null.
        if (TextUtils.isEmpty(scheme) || "file".equals(scheme)) {
            return uri.getPath();
        } else if ("http".equals(scheme)) {
            return uri.toString();
        } else if ("content".equals(scheme)) {
            String path = "";
            Cursor cursor = null;
            String[] filePathColumns = {MediaStore.Images.Media.DATA};
            // Query failures are swallowed. path then stays "" and the media store lookup below is
            // tried.
            try {
                // First asks the given Uri itself for the DATA column; an empty or null cursor
                // leaves path as "".
                cursor = context.getContentResolver().query(uri, filePathColumns,
                        null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
            } finally {
                // Also closes the cursor when query or getString threw before the close inside the
                // try.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }

            if (TextUtils.isEmpty(path)) {
                try {
                    ContentResolver resolver = context.getContentResolver();

                    // A last segment of the form "type:id" is cut to the part after the first
                    // colon, so "image:42" becomes "42", which is then looked up by _ID among
                    // external images.
                    String nodeId = uri.getLastPathSegment();
                    if (Build.VERSION.SDK_INT >= 19 && !TextUtils.isEmpty(nodeId) && nodeId.contains(":")) {
                        nodeId = nodeId.split(":")[1];
                    }
                    String selection = MediaStore.Images.Media._ID + "= ?";
                    cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumns,
                            selection, new String[]{nodeId}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // Is "" when neither lookup found a path; null is returned only for a null Uri or an
            // unhandled scheme.
            return path;
        }
        return null;
    }
}
