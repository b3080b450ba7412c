/*
 * Pairs a Uri, fixed at construction, with an absolute path that can be filled in later through
 * the setter. toString shows only the Uri.
 */
package com.calnefen.rydrawing.model;

import android.net.Uri;

import androidx.annotation.NonNull;

public class PathUri {
    private String mAbsolutePath;
    private final Uri mUri;

    public PathUri(Uri uri) {
        mUri = uri;
    }

    public String getAbsolutePath() {
        return mAbsolutePath;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setAbsolutePath(String absolutePath) {
        mAbsolutePath = absolutePath;
    }

    @NonNull
    @Override
    public String toString() {
        // Requires a non-null Uri at construction, since this dereferences it.
        return mUri.toString();
    }
}
