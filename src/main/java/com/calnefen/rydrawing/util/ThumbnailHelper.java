package com.calnefen.rydrawing.util;

import android.content.Context;

import com.kwai.opensdk.sdk.model.postshare.SingleVideoClip;
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;

import java.io.File;

/**
 * Cover image handling for video shares.
 */
public final class ThumbnailHelper {

    private ThumbnailHelper() {
    }

    /**
     * Path of the cover image to share in place of the video, or null when there is none.
     */
    public static String prepareCover(Context context, File cover, SingleVideoClip.Req request, IKwaiOpenAPI api) {
        if (cover == null || !cover.isFile()) {
            return null;
        }
        return cover.getAbsolutePath();
    }
}
