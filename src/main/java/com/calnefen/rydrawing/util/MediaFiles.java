/*
 * Builds paths under the app's private files directory and publishes media to the shared store.
 * Bitmaps are written to a picture URI from UriUtils.createPictureUri, and videos and images are
 * recorded as MediaStore rows followed by a media-scanner broadcast for their URI. The path
 * helpers read the application from AppHolder, so it must be set before they are called.
 */
package com.calnefen.rydrawing.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.MediaStore;

import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.model.PathUri;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class MediaFiles {
    private MediaFiles() {

    }

    /**
     * Same directory that getRoWritePath places its files in: the RoWrite folder inside filesDir.
     */
    public static String getRootDirPath() {
        return new File(AppHolder.getApplication().getFilesDir(), "RoWrite")
                .getAbsolutePath();
    }


    /**
     * Joins with "/" between parts; a filename that itself contains "/" lands in a subdirectory of
     * RoWrite.
     */
    public static String getRoWritePath(String filename){
        return String.format("%s/%s/%s", AppHolder.getApplication().getFilesDir(),
                "RoWrite", filename);
    }
    /**
     * 获取印章的地址
     */
    public static String getStampPath(String stampId){
        // Stamps sit beside RoWrite in a "stamp" folder of filesDir, one entry per stampId.
        return String.format("%s/%s/%s", AppHolder.getApplication().getFilesDir(),
                "stamp", stampId);
    }

    public static File getRoWriteFile(String filename){
        return new File(getRoWritePath(filename));
    }



    /**
     * Inserts a video row for pathUri's file, then broadcasts a scan request for the same URI so
     * the media scanner picks up the file.
     */
    public static void insertVideoToMediaStore(Context context, PathUri pathUri, String title) {
        ContentResolver contentResolver = context.getContentResolver();
        long currentTimeMillis = System.currentTimeMillis();
        ContentValues values = buildVideoValues(pathUri, title, currentTimeMillis);
        contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pathUri.getUri()));
    }

    /**
     * Taken, modified and added dates all share one timestamp; the MIME type is fixed to video/mp4
     * and the file is located through the DATA column.
     */
    private static ContentValues buildVideoValues(PathUri pathUri, String title, long currentTimeMillis) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, currentTimeMillis);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, currentTimeMillis);
        values.put(MediaStore.Video.Media.DATE_ADDED, currentTimeMillis);
        values.put(MediaStore.Video.Media.DATA, pathUri.getAbsolutePath());
        return values;
    }

    /**
     * type 0 writes a JPEG under RoWrite/pictures/jpg; any other value writes a PNG under
     * RoWrite/pictures/png, each with a timestamped file name. Both are compressed at quality 100,
     * which PNG ignores since it is lossless.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, int type) {
        StringBuilder path =new StringBuilder(64);
        path.append("RoWrite").append(File.separator).append("pictures");
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        String fileName = null;
        if(type == 0){
            format = Bitmap.CompressFormat.JPEG;
            path.append(File.separator).append("jpg");
            fileName = "RoWrite_jpg_" + LanguageUtils.getCurrentTimestamp() + ".jpg";
        }else {
            format = Bitmap.CompressFormat.PNG;
            path.append(File.separator).append("png");
            fileName = "RoWrite_png_" + LanguageUtils.getCurrentTimestamp() + ".png";
        }
        PathUri pathUri = UriUtils.createPictureUri(context,fileName, path.toString());

        try {
            // A null stream from the resolver skips the write silently, and an IOException returns
            // before any media store registration.
            OutputStream outputStream = context.getContentResolver().openOutputStream(pathUri.getUri());
            if (outputStream != null) {
                bitmap.compress(format, 100, outputStream);
                outputStream.flush();
                outputStream.close();
            }
        } catch (IOException io) {
            io.printStackTrace();
            return;
        }

        // Only below Android 10 (Q) is the image added to the store by path and announced by
        // broadcast; on newer versions that step is skipped here.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
            //将文件插入系统图库
            MediaFiles.insertImageToMediaStore(context.getContentResolver(), pathUri.getAbsolutePath(), fileName,"rowrite image");

            //通知图库更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pathUri.getUri()));
        }
    }
    /**
     * 插入图像
     */
    public static final void insertImageToMediaStore(ContentResolver cr, String imagePath, String name, String description) {
        // The MIME type is image/jpeg for a name ending in ".jpg", otherwise image/png.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE,
                name != null && name.endsWith(".jpg") ? "image/jpeg" : "image/png");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.DATA, imagePath);

        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
