package com.calnefen.rydrawing.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import c.b.a.a.a.b_2;
import c.b.a.a.a.c_2;
import c.b.a.a.a.g.a;
import com.bytedance.sdk.open.aweme.d.e_2;
import com.bytedance.sdk.open.aweme.d.f_2;
import com.bytedance.sdk.open.aweme.d.h_2;
import com.bytedance.sdk.open.aweme.f.a.a_2;

import java.util.ArrayList;
import java.util.List;

public class MediaShareHelper {
    private a shareApi;
    private Context appContext;
    private String clientKey = "YOUR_CLIENT_KEY";

    /**
     * Must run before shareImages, because appContext and shareApi are only assigned here and both
     * are used on every share. Only the application context is kept, not the Activity.
     */
    public void initShareSdk(Activity activity) {
        appContext = activity.getApplicationContext();
        c_2 config = new c_2(clientKey);
        b_2.a(config);
        shareApi = b_2.a(activity);
    }

    /**
     * Every uri is resolved in order and added even when it resolves to null or an empty string,
     * so the list keeps one entry per input.
     */
    public boolean shareImages(List<Uri> uris) {
        ArrayList<String> images = new ArrayList<>();
        for (Uri uri : uris) {
            String resolved = resolveImagePath(appContext, uri);
            images.add(resolved);
        }
        return sendShareRequest(0, images);
    }

    /**
     * shareImages always passes 0. The images list is attached by reference, not copied.
     */
    private boolean sendShareRequest(int mediaType, ArrayList<String> images) {
        a_2 req = new a_2();
        switch (mediaType) {
            case 0:
                h_2 multiObject = new h_2();
                multiObject.g = images;
                f_2 contentSingle = new f_2();
                contentSingle.a = multiObject;
                req.g = contentSingle;
                req.l = "ss";
                break;
            case 1:
                e_2 multiImageObject = new e_2();
                multiImageObject.g = images;
                f_2 content = new f_2();
                content.a = multiImageObject;

                req.g = content;
                break;
        }
        return shareApi.a(req);
    }

    /**
     * Returns a file path or a URL string. An empty or "file" scheme gives the path, and "http"
     * gives the whole URI. Any other scheme, including "https", gives null.
     */
    private String resolveImagePath(Context context, Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme) || "file".equals(scheme)) {
            return uri.getPath();
        } else if ("http".equals(scheme)) {
            return uri.toString();
        } else if ("content".equals(scheme)) {
            String str = "";
            Cursor cursor = null;
            String[] filePathColumns = {MediaStore.Images.Media.DATA};
            // Query failures are swallowed. str then stays "" and the media store lookup below is
            // tried.
            try {
                cursor = context.getContentResolver().query(uri, filePathColumns,
                        null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        str = cursor.getString(0);
                    }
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

            if (TextUtils.isEmpty(str)) {
                try {
                    ContentResolver resolver = context.getContentResolver();

                    // For an id such as "image:42" only the part after the colon is kept, giving
                    // "42". That value is then looked up as a MediaStore image _ID.
                    String nodeId = uri.getLastPathSegment();
                    if (Build.VERSION.SDK_INT >= 19 && !TextUtils.isEmpty(nodeId) && nodeId.contains(":")) {
                        nodeId = nodeId.split(":")[1];
                    }
                    String selection = MediaStore.Images.Media._ID + "= ?";
                    cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumns,
                            selection, new String[]{nodeId}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        str = cursor.getString(0);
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
            // A content URI that matches in neither query returns "" rather than null.
            return str;
        }
        return null;
    }
}
