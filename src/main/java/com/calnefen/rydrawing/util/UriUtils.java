/*
 * Creates destinations for saved images, videos and documents as PathUri objects, choosing the
 * mechanism by API level. On Q and later a MediaStore row is inserted or reused, and only the Uri
 * is set. On N to P a file under external storage is exposed through FileProvider with AUTHORITY,
 * and below N a plain file Uri is used; both of these branches also record the absolute path. The
 * Default variants fix the subfolder, and createFileUri and createAppFileUri use the app's private
 * files directory instead.
 */
package com.calnefen.rydrawing.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.calnefen.rydrawing.model.PathUri;

import java.io.File;
import java.util.regex.Pattern;

public class UriUtils {

    private static final String TAG = "UriUtils";
    /**
     * Must match the authority of a FileProvider declared in the manifest, or getUriForFile throws
     * IllegalArgumentException.
     */
    public static final String AUTHORITY = "com.calnefen.rydrawing.fileprovider";
    /**
     * Matches one or more ASCII letters followed by a colon at the very start.
     */
    private static final Pattern SCHEME_PATTERN = Pattern.compile("^[A-Za-z]+:");

    private UriUtils() {
    }

    /**
     * The lookup matches on display name alone, so a same-named download in any folder is reused,
     * and the given subfolder and MIME type are then not applied. Otherwise a new row is inserted,
     * and that insert can return null. MediaStore.Downloads needs API 29.
     */
    public static Uri insertDownloadUri(Context context, String displayName, String subFolder, String mineType) {
        String relativePath = Environment.DIRECTORY_DOWNLOADS + File.separator + subFolder;
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.DownloadColumns.DISPLAY_NAME, displayName);
        contentValues.put(MediaStore.Downloads.MIME_TYPE, mineType);
        contentValues.put(MediaStore.Downloads.RELATIVE_PATH, relativePath);
        String selection = MediaStore.DownloadColumns.DISPLAY_NAME + " = ?";
        String[] selectionArgs = new String[]{displayName};
        String[] projection = new String[]{MediaStore.Downloads._ID};
        Cursor cursor = contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        Uri uri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
            }
            cursor.close();
        }
        if (uri == null) {
            uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        }
        return uri;
    }

    /**
     * Always inserts a new row with no lookup for an existing one. The MIME type is JPEG for a ".jpg"
     * name, otherwise PNG.
     */
    public static Uri insertImageUri(Context context, String displayName, String subFolder) {

        ContentValues values = new ContentValues();
        final String description = "RoWrite App image";
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        // The suffix test is case-sensitive, so "photo.JPG" is stored as image/png.
        values.put(MediaStore.Images.Media.MIME_TYPE, displayName.endsWith(".jpg") ? "image/jpeg" : "image/png");
        values.put(MediaStore.Images.Media.TITLE, displayName);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + subFolder);

        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Always inserts a new mp4 row under Movies/subFolder and never reuses an existing row.
     */
    private static Uri insertVideoUri(Context context, String displayName, String subFolder) {

        ContentValues values = new ContentValues();
        final String description = "RoWrite App Video";
        values.put(MediaStore.Video.Media.DESCRIPTION, description);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.TITLE, displayName);
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + subFolder);

        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * The three typed creators differ only in the MIME type they hand to createTypedUri, and that
     * type is used only on Q and later.
     */
    public static PathUri createJpgUri(Context context, String fileName, String subFolder) {
        return createTypedUri(context, fileName, subFolder, "image/jpeg");
    }

    public static PathUri createPdfUri(Context context, String fileName, String subFolder) {
        return createTypedUri(context, fileName, subFolder, "application/pdf");
    }

    public static PathUri createTxtUri(Context context, String fileName, String subFolder) {
        return createTypedUri(context, fileName, subFolder, "text/plain");
    }

    /**
     * Callers get an absolute path only below Q; on Q and later only the MediaStore Uri is filled
     * in.
     */
    public static PathUri createPictureUri(Context context, String fileName, String subFolder) {
        PathUri pathUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = insertImageUri(context, fileName, subFolder);
            pathUri = new PathUri(uri);
        } else {
            File file = getExternalFile(fileName, subFolder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // getUriForFile needs the file to lie in a path configured for AUTHORITY.
                Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
                pathUri = new PathUri(uri);
                pathUri.setAbsolutePath(file.getAbsolutePath());
            } else {
                Uri uri = Uri.fromFile(file);
                pathUri = new PathUri(uri);
                pathUri.setAbsolutePath(file.getAbsolutePath());
            }
        }
        return pathUri;
    }

    /**
     * Same three-way split as createPictureUri, with a video row under Movies on Q and later.
     */
    public static PathUri createVideoUri(Context context, String fileName, String subFolder) {
        PathUri pathUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = insertVideoUri(context, fileName, subFolder);
            pathUri = new PathUri(uri);
        } else {
            File file = getExternalFile(fileName, subFolder);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, AUTHORITY, file);
            } else {
                uri = Uri.fromFile(file);
            }
            pathUri = new PathUri(uri);
            pathUri.setAbsolutePath(file.getAbsolutePath());
        }
        return pathUri;
    }

    /**
     * Always uses the app's private files directory, so no MediaStore row is needed. From N on it
     * goes through createAppFileUri, otherwise it builds a file Uri, and both branches set the
     * absolute path.
     */
    public static PathUri createFileUri(Context context, String fileName, String subFolder) {

        PathUri pathUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pathUri = createAppFileUri(context, fileName, subFolder);
        } else {
            File file = getAppFile(context, fileName, subFolder);
            Uri uri = Uri.fromFile(file);
            pathUri = new PathUri(uri);
            pathUri.setAbsolutePath(file.getAbsolutePath());
        }
        return pathUri;
    }

    /**
     * On Q and later the row goes into Downloads/subFolder through insertDownloadUri and can reuse
     * a same-named entry. Earlier versions write to external storage as createPictureUri does.
     */
    public static PathUri createTypedUri(Context context, String displayName, String subFolder, String mineType) {
        PathUri pathUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = insertDownloadUri(context, displayName, subFolder, mineType);

            pathUri = new PathUri(uri);
        } else {
            File file = getExternalFile(displayName, subFolder);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, AUTHORITY, file);
            } else {
                uri = Uri.fromFile(file);
            }
            pathUri = new PathUri(uri);
            pathUri.setAbsolutePath(file.getAbsolutePath());
        }
        return pathUri;
    }

    /**
     * Every Default variant uses the "RoWrite" subfolder.
     */
    public static PathUri createDefaultFileUri(Context context, String fileName) {
        return createFileUri(context, fileName, "RoWrite");
    }

    /**
     * Creates the subfolder under getFilesDir when it is missing; the file itself is not created.
     */
    public static File getAppFile(Context context, String fileName, String subFolder) {
        File appFileDir = new File(context.getFilesDir(), subFolder);
        if (!appFileDir.exists()) {
            appFileDir.mkdirs();
        }
        return new File(appFileDir, fileName);
    }

    public static PathUri createDefaultVideoUri(Context context, String fileName) {
        return createVideoUri(context, fileName, "RoWrite");
    }

    public static File getExternalFile(String fileName, String subFolder) {
        // Rooted at the shared external storage directory, not an app-specific one; the subfolder
        // is prepared before the File is returned.
        File file = new File(Environment.getExternalStorageDirectory(), subFolder);
        FileUtils.createOrExistsDir(file);
        return new File(file, fileName);
    }

    public static PathUri createDefaultPathUri(Context context, String fileName) {
        return createPictureUri(context, fileName, "RoWrite");
    }

    /**
     * Builds a FileProvider Uri for a file in the app's private files directory and records its
     * absolute path.
     */
    public static PathUri createAppFileUri(Context context, String fileName, String subFolder) {
        File file = getAppFile(context, fileName, subFolder);
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        PathUri pathUri = new PathUri(uri);
        pathUri.setAbsolutePath(file.getAbsolutePath());
        return pathUri;
    }

    public static boolean hasScheme(String original) {
        if (TextUtils.isEmpty(original)) {
            return false;
        }
        return SCHEME_PATTERN.matcher(original).find();
    }

}
