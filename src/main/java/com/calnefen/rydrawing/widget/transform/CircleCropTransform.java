/*
 * Glide bitmap transformation that paints the source, scaled to cover a square, into a circle on a
 * new ARGB_8888 bitmap. equals, hashCode and updateDiskCacheKey all derive from the fixed ID, so
 * Glide treats every instance as the same transformation when caching in memory and on disk.
 */
package com.calnefen.rydrawing.widget.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Crops the loaded image to the largest centred circle (used for the account avatar).
 */
public class CircleCropTransform extends BitmapTransformation {
    private static final String ID = "com.calnefen.rydrawing.widget.transform.CircleCropTransform";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The output is a square of the smaller requested side; for example, 200x300 gives
        // 200x200.
        int size = Math.min(outWidth, outHeight);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The larger ratio makes the image cover the whole square; a 400x200 source into 200
        // scales by max(0.5, 1) = 1, then shifts by (200 - 400) / 2 = -100 on x and 0 on y.
        float scale = Math.max((float) size / toTransform.getWidth(), (float) size / toTransform.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((size - toTransform.getWidth() * scale) / 2f,
                (size - toTransform.getHeight() * scale) / 2f);
        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        // Only the inscribed circle of radius size / 2 is painted; the corners of the result are
        // not drawn on.
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CircleCropTransform;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
