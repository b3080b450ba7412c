/*
 * Collects static helpers used across the app: byte-size and date formatting, MD5 hex digests,
 * locale queries that forward to LocaleUtils, a store URL built from region and language, storage
 * and camera permission handling, camera and album intents, a memory tier and battery icon picked
 * from thresholds, and a touch-area expander. The methods share no mutable state, and the only
 * fields are constants fixed when the class loads. Permission requests finish asynchronously, so
 * the caller gets false at once and learns the outcome only through its callback.
 */
package com.calnefen.rydrawing.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Toast;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class LanguageUtils {

    public static final String TAG = "Utils";

    /**
     * Absolute path under the external storage root, resolved once when the class loads;
     * deleteStorageDir works on this directory.
     */
    private static final String storageDir = Environment.getExternalStorageDirectory() + "/RoWrite/st/";

    /**
     * The same RoWrite/st folder as storageDir, but as a relative path joined with the platform
     * separator.
     */
    private static final String relativeStorageDir = "RoWrite" + File.separator + "st";

    /**
     * Picks the largest unit the value reaches and formats it with two decimals; for example 1536
     * gives 1536 / 1024 = 1.5, shown as "1.50KB". Negative input is clamped to 0 and gives
     * "0bytes", and 1 TB or more gives "size: error".
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 0) {
            bytes = 0;
        }
        // The integer part uses only optional digits, but a unit is chosen only once the value
        // reaches 1024 of the unit below, so formatted results are always at least 1.00.
        DecimalFormat df = new DecimalFormat("####.00");
        if (bytes < 1024) {
            return bytes + "bytes";
        } else if (bytes < 1048576) {
            return df.format(bytes / 1024F) + "KB";
        } else if (bytes < 1073741824) {
            return df.format(bytes / 1024F / 1024F) + "MB";
        } else if (bytes < 1099511627776L) {
            return df.format(bytes / 1024F / 1024F / 1024F) + "GB";
        } else {
            return "size: error";
        }
    }

    public static String getRegion() {
        return LocaleUtils.getCountry();
    }

    public static String getSupportedLanguageCode() {
        return LocaleUtils.getSupportedLanguage();
    }

    /**
     * Starts from the production or dev host, chosen by AppConfig.isCrashReportEnabled, and
     * appends region and language query parameters, for example region=US&language=en for the code
     * "en_US". When user tracking is on and a tracking server is set, that string replaces the
     * whole built URL.
     */
    public static String buildStoreUrl() {
        String accountServer = "https://store.example/";
        if (AppConfig.isCrashReportEnabled()) {
            accountServer = "https://dev.store.example/";
        }
        StringBuilder builder = new StringBuilder(500);
        builder.append(accountServer)
                .append("h5-store/index.html?")
                .append("region=")
                .append(LocaleUtils.getCountry())
                .append("&language=")
                .append(LocaleUtils.getLanguage());
        if (AppConfig.isUserTrackingEnabled()) {
            String trackingServer = AppConfig.getTrackingServer();
            if (trackingServer != null) {
                builder = new StringBuilder(trackingServer);
            }
        }

        return builder.toString();
    }

    public static String getRelativeStoragePath() {
        return relativeStorageDir;
    }

    /**
     * Returns a new array on each call, so a caller that changes it affects no other caller.
     */
    public static final String[] getStoragePermissions() {
        return new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    }

    /**
     * Includes milliseconds and uses only hyphens as separators, so the result has no spaces or
     * colons.
     */
    public static String getCurrentTimestamp() {
        final String pattern = "yyyy-MM-dd-HH-mm-ss-SSS";
        return DateUtils.format(new Date(), pattern);
    }

    public static String getTimeZoneName() {
        return LocaleUtils.getTimeZoneName();
    }

    public static boolean isChinese() {
        return LocaleUtils.isChineseLocale();
    }

    public static boolean isSupportedLanguage() {
        return LocaleUtils.isSupportedLanguage();
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, 32 characters long; null or empty input
     * gives an empty string. The checked failures come from getInstance or getBytes, before any
     * digit is appended, so a failure also returns an empty string.
     */
    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        String strMd5 = "";
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes("UTF-8"));
            for (byte b : bytes) {
                // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
                // "ffffffff"; one-digit results get a leading zero to keep two characters per
                // byte.
                String str = Integer.toHexString(b & 0xFF);
                if (str.length() == 1) {
                    strMd5 += "0" + str;
                } else {
                    strMd5 += str;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMd5;
    }

    public static boolean requestStoragePermission(Activity activity) {
        return requestStoragePermissionWithCallback(activity, null);
    }

    /**
     * Returns true at once if both storage permissions are already held, and then the callback is
     * not run. Otherwise it starts an asynchronous request and returns false; the callback runs
     * after the user answers, whether they grant or deny, so it has to check the permission
     * itself.
     */
    public static boolean requestStoragePermissionWithCallback(Activity activity, final Runnable callback) {
        if (!AndPermission.hasPermissions(activity, LanguageUtils.getStoragePermissions())) {
            AndPermission.with(activity)
                    .runtime()
                    .permission(LanguageUtils.getStoragePermissions())
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            AnalyticsTracker.requireInstance().trackAllowStorage();
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            AnalyticsTracker.requireInstance().trackRefuseStorage();
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    })
                    .start();
            return false;
        }
        return true;
    }

    /**
     * Formats a millisecond epoch value as the date plus hours and minutes, without seconds.
     */
    public static String formatDateTime(long timeStamp) {
        final String pattern = "yyyy-MM-dd HH:mm";
        return DateUtils.format(new Date(timeStamp), pattern);
    }

    public static void showCameraPermissionDenied(Context context) {
        ToastUtils.makeToast(context, R.string.system_msg_open_camera_permission_android, Toast.LENGTH_LONG).show();
        AnalyticsTracker.requireInstance().trackRefusePhotograph();
    }

    /**
     * Returns an empty string if the source file is not found; MediaStore's insertImage can itself
     * return null when the insert fails.
     */
    public static String insertImageToGallery(Context context, String uri, String fileName) {
        String saveUrl = "";
        try {
            saveUrl = MediaStore.Images.Media.insertImage(context.getContentResolver(), uri, fileName, "Rydrawing note");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return saveUrl;
    }

    public static void deleteStorageDir() {
        FileUtils.deleteDirContents(new File(storageDir));
    }

    /**
     * Maps the large-heap memory class, in megabytes, to a tier: 512 or more gives 15, 384 to 511
     * gives 10, 321 to 383 gives 8, 257 to 320 gives 5, anything lower gives 3. The upper two
     * checks include their bound and the lower two do not, so exactly 320 gives 5.
     */
    public static int getMemoryTier(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int largeMemoryClass = activityManager.getLargeMemoryClass();
        Logger.debug(TAG, "getLargeMemoryClass" + largeMemoryClass);
        if (largeMemoryClass >= 512) {
            return 15;
        } else if (largeMemoryClass >= 384) {
            return 10;
        } else if (largeMemoryClass > 320) {
            return 8;
        } else if (largeMemoryClass > 256) {
            return 5;
        } else {
            return 3;
        }
    }

    /**
     * Scans the running processes for the given pid; returns null when the system gives no list or
     * no entry matches.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        if (procList == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo proc: procList) {
            if (proc.pid == pid) {
                return proc.processName;
            }
        }
        return null;
    }

    /**
     * Thresholds are checked from the lowest up and the first match wins: below 14 gives
     * battery_1, 14 to 62 battery_2, 63 to 69 battery_3, 70 to 79 battery_4, and 80 or more keeps
     * the default battery_5. For example 65 gives battery_3.
     */
    public static int getBatteryIconResId(int level) {
        int batteryRes = R.drawable.battery_5;
        if (level < 14) {
            batteryRes = R.drawable.battery_1;
        } else if (level < 63) {
            batteryRes = R.drawable.battery_2;
        } else if (level < 70) {
            batteryRes = R.drawable.battery_3;
        } else if (level < 80) {
            batteryRes = R.drawable.battery_4;
        }

        return batteryRes;
    }

    /**
     * Logs an analytics event, then opens an image-capture activity; EXTRA_OUTPUT asks the camera
     * app to write the full image to uri, and the result comes back to the caller's
     * onActivityResult under requestCode.
     */
    public static void startCameraForResult(Activity activity, int requestCode, Uri uri) {
        MobclickAgent.onEvent(activity,"tap_save_background_camera");

        Logger.logInfo("Utils", "startCameraForResult: uri = " + uri);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("other", uri);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startAlbumForResult(Activity activity, int requestCode) {
        MobclickAgent.onEvent(activity,"tap_save_background_photo_album");

        // ACTION_PICK on external image content lets the user choose one picture, whose uri comes
        // back in onActivityResult under requestCode.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns null for null or empty input and when the decoded bytes are not a readable image;
     * malformed Base64 makes Base64.decode throw IllegalArgumentException.
     */
    public static Bitmap decodeBase64Bitmap(String encodedImage) {
        if (TextUtils.isEmpty(encodedImage)) {
            return null;
        }
        final byte[] decodedBytes = Base64.decode(encodedImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Enlarges the view's touch target by padding pixels on every side through a TouchDelegate set
     * on its parent; nothing happens if the parent is not a View.
     */
    public static void expandTouchArea(final View view, final int padding) {
        if (view.getParent() instanceof View) {
            final View parent = (View) view.getParent();
            // Posting runs the work later on the parent's message queue, after a pending layout
            // pass, so getHitRect reads laid-out bounds.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    final Rect rect = new Rect();
                    view.getHitRect(rect);
                    rect.top -= padding;
                    rect.bottom += padding;
                    rect.left -= padding;
                    rect.right += padding;
                    // A parent holds a single TouchDelegate, so calling this for a second child of
                    // the same parent replaces the first child's enlarged area.
                    parent.setTouchDelegate(new TouchDelegate(rect, view));
                }
            });
        }
    }
}
