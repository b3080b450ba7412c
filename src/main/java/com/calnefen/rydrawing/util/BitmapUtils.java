/*
 * Decodes, tints, rescales and layers bitmaps. Resources and files are decoded with BitmapFactory
 * options, then images are stacked on a Canvas in a fixed back-to-front order to build export
 * pictures, merged notes and a category cover grid. Several decoders first read only the bounds,
 * derive a sample size with calculateInSampleSize, then decode for real, sometimes into a reused
 * bitmap. Every layered draw goes through the one shared static paint, so changing it changes the
 * output of all compositing methods. The watermark choice depends on a stored setting and the
 * device language.
 */
package com.calnefen.rydrawing.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;

import java.util.List;

/**
 * A utility class for {@link android.graphics.Bitmap}.
 *
 */
public class BitmapUtils {

    private final static String TAG = "BitmapUtils";

    /**
     * Shared by every compositing draw in this class and built once at class load, so bitmaps
     * scaled while drawing are filtered and dithered.
     */
    private static Paint paint = createDefaultPaint();

    /**
     * inDensity equals inTargetDensity, so the scale factor is 1 and the resource decodes at its
     * stored pixel size whatever the screen density.
     */
    public static Bitmap loadResourceBitmap(int resourceId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = true;
        opts.inDensity = 480;
        opts.inTargetDensity = 480;
        return BitmapFactory.decodeResource(AppHolder.getApplication().getResources(), resourceId, opts);
    }

    /**
     * Paints the color over the bitmap in place with SRC_IN, which keeps each pixel's alpha and
     * replaces its color: a shape keeps its outline but takes the new color. The bitmap must be
     * mutable for the Canvas to accept it. Null is returned unchanged.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        if (bitmap == null){
            return bitmap;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN);
        return bitmap;
    }

    /**
     * Gives the same SRC_IN tint as tintBitmap, but draws through a color filter into a new bitmap
     * of the same size and config, so the source stays untouched and may be immutable.
     */
    public static Bitmap createTintedBitmap(Bitmap bitmap, int color) {
        if (bitmap == null){
            return null;
        }
        Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return copy;
    }

    /**
     * Decodes the file with BitmapFactory defaults and returns null when the file cannot be
     * decoded.
     */
    public static Bitmap decodeFileBitmap(String filePath) {
        Bitmap bp = BitmapFactory.decodeFile(filePath);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = true;
        opts.inDensity = 480;
        opts.inTargetDensity = 480;
        return bp;
    }

    /**
     * Decodes the resource at its stored size into targetBitmap's memory through inBitmap. The
     * target must be mutable and large enough for the decoded image, otherwise the decode fails.
     */
    public static Bitmap loadResourceIntoBitmap(Bitmap targetBitmap, int resourceId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inDensity = 480;
        opts.inTargetDensity = 480;
        opts.inBitmap = targetBitmap;
        return BitmapFactory.decodeResource(AppHolder.getApplication().getResources(), resourceId, opts);
    }

    /**
     * Makes two passes over the resource. The first, with inJustDecodeBounds, only fills outWidth
     * and outHeight. The second decodes with the sample size derived from those bounds and the
     * requested width and height.
     */
    public static Bitmap decodeSampledResource(Resources resources, int resourceId,
                                               int width, int height) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resourceId, opts);
        opts.inSampleSize = calculateInSampleSize(opts, width, height);
        // Must be cleared before the second decode, otherwise that decode would again return only
        // bounds and no pixels.
        opts.inJustDecodeBounds = false;
        opts.inDensity = 480;
        opts.inTargetDensity = 480;
        return BitmapFactory.decodeResource(resources, resourceId, opts);
    }

    /**
     * Uses the same equal density pair as loadResourceBitmap, so the file decodes at its stored
     * size. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeScaledFile(String filePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = true;
        opts.inDensity = 480;
        opts.inTargetDensity = 480;
        return BitmapFactory.decodeFile(filePath, opts);
    }


    /**
     * Does the same sampled decode as decodeSampledResource, but into targetBitmap's memory. The
     * density fields are left unset here, so the decoder's default resource density scaling
     * applies on top of the sampling.
     */
    public static Bitmap decodeSampledResourceInto(Bitmap targetBitmap, Resources resources, int resourceId,
                                                   int width, int height) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resourceId, opts);

        opts.inSampleSize = calculateInSampleSize(opts, width, height);
        opts.inJustDecodeBounds = false;

        opts.inBitmap = targetBitmap;
        return BitmapFactory.decodeResource(resources, resourceId, opts);
    }

    /**
     * Picks the decode divisor from the bounds that a bounds-only pass left in opts. It is 1 when
     * the image already fits both requested sides; otherwise it is the smaller of the rounded-up
     * height and width ratios. Example: raw 1000x800 with a 300x300 request gives ceil(800/300)=3
     * and ceil(1000/300)=4, so 3. BitmapFactory rounds a non-power-of-two value down, so 3 acts as
     * 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int rawHeight = opts.outHeight;
        final int rawWidth = opts.outWidth;
        int inSampleSize = 1;

        if (rawHeight > reqHeight || rawWidth > reqWidth) {

            final int heightRatio = (int) Math.ceil( ((double) rawHeight / reqHeight) );
            final int widthRatio = (int) Math.ceil( ((double) rawWidth / reqWidth) );

            // Choose the smaller ratio as inSampleSize value.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * CLEAR mode sets every pixel of the canvas to fully transparent, whatever color is passed.
     */
    public static void clearCanvas(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    /**
     * Builds a share picture by laying the note image decoded from path over a base image. The
     * result has the base's size and the note image's pixel config. When the stored setting is on
     * and isHiddenPage is true, the base is a language-specific watermark picture and the note
     * shifts 20 pixels right and down. Otherwise the base is a plain background resource and the
     * note sits at the origin. Parts of the note image beyond the base's size are cut off.
     */
    @NonNull
    public static Bitmap addWatermark(String path, Context context, boolean isHiddenPage) {
        Bitmap original = BitmapFactory.decodeFile(path);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = true;
        opts.inDensity = 480;
        opts.inTargetDensity = 480;
        Bitmap watermark;
        boolean ifNeedWaterMark = SettingsManager.getDefault().getBoolean("watermarke", true);
        Logger.error("Utils", "watermark -> " + ifNeedWaterMark);
        if (ifNeedWaterMark && isHiddenPage) {
            if (LanguageUtils.isChinese()) {
                watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_watermark_for_pic_cn, opts);
            } else {
                watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_watermark_for_pic_en, opts);
            }
        }else {
            watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.background_0, opts);
        }
        Bitmap result = Bitmap.createBitmap(watermark.getWidth(), watermark.getHeight(), original.getConfig());
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        // The base goes first, so the note image drawn after it covers it wherever the note is
        // opaque.
        canvas.drawBitmap(watermark, matrix, paint);
        if (ifNeedWaterMark && isHiddenPage) {
            // The translation is added after the base is drawn, so only the note image moves.
            matrix.postTranslate(20, 20);
        }
        canvas.drawBitmap(original, matrix, paint);
        return result;
    }
    /**
     * Stacks, back to front, a base layer, the note's built-in background, its custom background
     * file when one loads, and the note image. With the watermark on and isHiddenPage true, the
     * base is the language-specific watermark redrawn into a bitmap of the background's config,
     * and the three upper layers shift by (20,20). Otherwise the base is an empty bitmap of the
     * background's size and nothing shifts.
     */
    @NonNull
    public static Bitmap addWatermarkWithBackground(String path, Context context, boolean isHiddenPage, Note note) {
        Matrix matrix = new Matrix();
        Bitmap original = BitmapFactory.decodeFile(path);
        Bitmap background = NoteUtils.loadBackgroundBitmapById(note.getBgImgType());
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = true;
        opts.inDensity = 480;
        opts.inTargetDensity = 480;
        Bitmap watermark;
        boolean ifNeedWaterMark = SettingsManager.getDefault().getBoolean("watermarke", true);
        Logger.error("Utils", "watermark -> " + ifNeedWaterMark);
        if (ifNeedWaterMark && isHiddenPage) {
            if (LanguageUtils.isChinese()) {
                watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_watermark_for_pic_cn, opts);
            } else {
                watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_watermark_for_pic_en, opts);
            }
            Bitmap result = Bitmap.createBitmap(watermark.getWidth(), watermark.getHeight(), background.getConfig());
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(watermark, matrix, paint);
            watermark = result;
        }else {
            watermark = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
        }

        Bitmap result;
        // getConfig returns null when the bitmap's config is not one of the public values, and
        // createBitmap needs a config, so ARGB_8888 is the fallback.
        if (original.getConfig() != null) {
            result = Bitmap.createBitmap(watermark.getWidth(), watermark.getHeight(), original.getConfig());
        }else {
            result = Bitmap.createBitmap(watermark.getWidth(), watermark.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(watermark, matrix, paint);
        if (ifNeedWaterMark && isHiddenPage) {
            // One matrix serves every draw; translating it here moves the background, the custom
            // background and the note image together, while the base stays at the origin.
            matrix.postTranslate(20, 20);
        }
        canvas.drawBitmap(background, matrix, paint);
        Bitmap customBg = NoteUtils.loadBitmap(note.getBgFileName());
        if (customBg != null){
            canvas.drawBitmap(customBg, matrix, paint);
        }
        canvas.drawBitmap(original, matrix, paint);
        return result;
    }

    /**
     * Uses the note held by the gallery item.
     */
    public static Bitmap addWatermarkForItem(String path, Context context, boolean isHiddenPage, GalleryItem item) {
        return addWatermarkWithBackground(path, context, isHiddenPage, item.getNote());
    }

    /**
     * Layers like addWatermarkWithBackground but without a watermark. The result is sized to the
     * note's built-in background in ARGB_8888. The background, the optional custom background and
     * the note image are all drawn at the origin, with later layers covering earlier ones.
     */
    public static Bitmap composeItemImage(String path, GalleryItem item) {
        Bitmap original = BitmapFactory.decodeFile(path);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = true;
        opts.inDensity = 480;
        opts.inTargetDensity = 480;
        Bitmap background = NoteUtils.loadBackgroundBitmapById(item.getNote().getBgImgType());
        Bitmap customBg = NoteUtils.loadBitmap(item.getNote().getBgFileName());
        Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        canvas.drawBitmap(background, matrix, paint);
        if (customBg != null){
            canvas.drawBitmap(customBg, matrix, paint);
        }
        canvas.drawBitmap(original, matrix, paint);
        return result;
    }

    // fit bitmap into the given size keeping its aspect ratio, centered
    public static Bitmap fitBitmapCenter(int dstWidth, int dstHeight, Bitmap original) {
        Bitmap result = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Example: 200x100 into 100x100 gives 0.5 and 1.0. The smaller, 0.5, yields 100x50 drawn
        // at offset (0,25).
        float widthScale=(float)dstWidth/original.getWidth();
        float heightScale=(float)dstHeight/original.getHeight();
        float minScale;
        int scaledWidth, scaledHeight;
        // On a tie the height branch runs, which gives the same size because both scales are
        // equal.
        if(widthScale < heightScale) {
            minScale = widthScale;
            scaledHeight = (int) (original.getHeight() * minScale);
            scaledWidth = dstWidth;
        }else {
            minScale = heightScale;
            scaledWidth = (int) (original.getWidth() * minScale);
            scaledHeight = dstHeight;
        }
        // The leftover space is split in half with integer division: with 7 pixels to spare, the
        // offset is 3 and 4 pixels remain after the image.
        int deltaWidth = (dstWidth - scaledWidth)/2;
        int deltaHeight = (dstHeight - scaledHeight)/2;
        canvas.drawBitmap(original,
                new Rect(0, 0, original.getWidth(), original.getHeight()),
                new Rect(deltaWidth, deltaHeight, deltaWidth + scaledWidth, deltaHeight + scaledHeight),
                paint);
        return result;
    }

    /**
     * Stretches each axis on its own to exactly newWidth by newHeight, so the aspect ratio changes
     * unless both factors match: 100x50 to 200x200 gives factors 2 and 4. The final true turns on
     * filtering.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight){
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = (float)newWidth / width;
        float scaleHeight = (float)newHeight / height;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, true);
    }

    /**
     * FILTER_BITMAP_FLAG smooths bitmaps drawn scaled or transformed, and DITHER_FLAG reduces
     * banding in lower-depth targets.
     */
    public static Paint createDefaultPaint() {
        return new Paint(
                Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG
        );
    }
    /**
     * Merges two consecutive notes into one picture. It draws a background built from the previous
     * note's settings, falling back to the next note's background file when the previous one has
     * none. Over that it draws the previous note's image, then the next note's image, all at the
     * origin. Returns null if either image or the background cannot be produced.
     */
    @Nullable
    public static Bitmap mergeNoteImages(Note previousNote, Note nextNote){
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = true;
        opts.inDensity = 480;
        opts.inTargetDensity = 480;

        String ovImageFilePath = MediaFiles.getRoWritePath(previousNote.getImageFileName());
        String ovNextFilePath = MediaFiles.getRoWritePath(nextNote.getImageFileName());
        String bgName = TextUtils.isEmpty(previousNote.getBgFileName()) ? nextNote.getBgFileName(): previousNote.getBgFileName();
        // background type 5 takes the next note's background type
        Bitmap bgBitmap = NoteUtils.composeBackgroundWithImage(previousNote.getBgImgType() == 5 ? nextNote.getBgImgType() : previousNote.getBgImgType(), bgName, null);

        Bitmap ovBmp = BitmapFactory.decodeFile(ovImageFilePath, opts);
        Bitmap nextBmp = BitmapFactory.decodeFile(ovNextFilePath, opts);
        if (ovBmp == null || nextBmp == null || bgBitmap == null){
            return null;
        }
        // Canvas needs a mutable bitmap; copying with the mutable flag also leaves the bitmap from
        // composeBackgroundWithImage unchanged.
        bgBitmap = bgBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bgBitmap);
        canvas.drawBitmap(ovBmp, 0,0,paint);
        canvas.drawBitmap(nextBmp, 0,0,paint);
        return bgBitmap;
    }

    /**
     * Draws up to nine categories as a three-column grid of cover tiles, each with its name
     * centered beneath. Index 4, for example, lands at column 1, row 1: its left edge is one item
     * width in and its top is one row stride down.
     */
    public static Bitmap createCategoryCover(List<Category> categories) {
        int coverWidth = AppHolder.getAppContext().getResources().getDimensionPixelSize(R.dimen.x585);
        int coverHeight = AppHolder.getAppContext().getResources().getDimensionPixelSize(R.dimen.x867);
        int itemWidth = AppHolder.getAppContext().getResources().getDimensionPixelSize(R.dimen.x195);
        int itemHeight = AppHolder.getAppContext().getResources().getDimensionPixelSize(R.dimen.x264);
        int verticalMargin = AppHolder.getAppContext().getResources().getDimensionPixelSize(R.dimen.x36);
        int textMargin = AppHolder.getAppContext().getResources().getDimensionPixelSize(R.dimen.x33);
        int textSize = AppHolder.getAppContext().getResources().getDimensionPixelSize(R.dimen.x24);

        Paint textPaint = new Paint();
        // Alpha 204 of 255 makes the label black at 80 percent opacity.
        textPaint.setARGB(204,0,0,0);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        String ellipsis = "...";
        float ellipsisLen = textPaint.measureText(ellipsis);
        int ellipsisCeilLen = (int) Math.ceil(ellipsisLen);
        // This is the width left for text once the ellipsis is reserved, so a cut name plus "..."
        // still fits within the tile width.
        int targetLen = itemWidth - ellipsisCeilLen;


        int size = ListUtils.sizeOf(categories);
        size = Math.min(size, 9);

        Bitmap outBmp = Bitmap.createBitmap(coverWidth, coverHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outBmp);

        for (int i = 0; i < size; i++) {
            Category category = categories.get(i);
            String categoryName = category.getName();
            // A name wider than the tile is cut at the last character that fits in targetLen,
            // measured from the start, and then gets the ellipsis.
            if (textPaint.measureText(categoryName) > itemWidth) {
                int end = textPaint.breakText(categoryName, true, targetLen, null);
                categoryName = categoryName.substring(0, end) + ellipsis;
            }
            int column = i % 3;
            int row = i / 3;
            float left = column * itemWidth;
            // The row stride is the tile height plus the label band and the gap below it.
            float top = row * (itemHeight + textMargin + verticalMargin);
            float right = left + itemWidth;
            float bottom = top + itemHeight;
            Bitmap cover = BitmapFactory.decodeResource(AppHolder.getAppContext().getResources(),
                    CategoryUtils.getCoverResId(category.getCoverId()));
            // A null source rect scales the whole cover into the tile rectangle.
            canvas.drawBitmap(cover, null, new RectF(left, top, right, bottom), paint);
            // This baseline puts the text's vertical middle at the middle of the textMargin band
            // under the tile. Font metrics give a negative top and a positive bottom, so
            // subtracting half their sum centers the glyph box.
            canvas.drawText(categoryName, left + itemWidth / 2f, bottom + textMargin / 2f - (textPaint.getFontMetrics().bottom + textPaint.getFontMetrics().top) / 2, textPaint);
            // Each cover is decoded for its tile and recycled right after drawing, so only one
            // decoded cover is held at a time.
            cover.recycle();
        }
        return outBmp;
    }
}
