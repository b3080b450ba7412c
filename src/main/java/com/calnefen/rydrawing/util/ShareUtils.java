/*
 * Static helpers that turn gallery notes into images, PDFs, text files, videos or cloud links and
 * hand them to the share SDK, the system share chooser, a create-note intent or the clipboard
 * listener. Many methods wrap the work in an RxJava Observable that runs on the io scheduler and
 * comes back to the main thread to call the ShareListener's onShow, onDismiss and onResult. Two
 * static flags are shared between calls. cancelled is reset by shareToPlatform and checked between
 * its steps. useAppNameAsSubject changes the image subject. Saved-share preferences are keyed per
 * file type and signed-in user.
 */
package com.calnefen.rydrawing.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.login.LoginService;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.cloud.CloudShareTask;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.PathUri;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.ShareFragment;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.videokit.VideoGenerateHelper;
import com.calnefen.videokit.export.ExportResultListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public final class ShareUtils {
    /**
     * Package-private so ShareSubscriber and ShareCallback in the same package log under this tag
     * too.
     */
    static final String TAG = "k0";
    /**
     * shareItems and copyShareLink refuse larger lists with a toast: 20 items pass, while 21 are
     * rejected before onShow is called.
     */
    public static final int MAX_SHARE_COUNT = 20;
    /**
     * Combined with the file type and user id in shareSaveKey, so each user keeps a separate
     * setting per type.
     */
    private static final String SHARE_SAVE_KEY_PREFIX = "note_share_save";


    private ShareUtils() {

    }

    /**
     * 分享过程中用户是否已取消
     */
    private static volatile boolean cancelled = false;

    /**
     * Sets the flag read by shareToPlatform's worker. shareToPlatform clears it on entry, so only
     * a cancel made after that call takes effect. Each check that finds it true clears it again
     * and stops the share.
     */
    public static void setCancelled(boolean cancel) {
        cancelled = cancel;
    }


    /**
     * Only shareToPlatform calls this, for file type 3, and it passes its fileType as platForm and
     * its platform code as from. Here platForm is therefore 3, and from is the code
     * ShareSubscriber maps to a platform.
     */
    private static void shareItems(final Activity activity, final String path, final int platForm, final ShareFragment.ShareListener listener,
                                   final int from, final List<GalleryItem> list) {
        // A signed-in user is required: promptLogin opens the login route and reports failure,
        // without onShow or onDismiss.
        if (platForm == 3 && !LoginHelper.isLogin()) {
            promptLogin(activity, listener);
            return;
        }
        // Rejected before onShow, so no dismiss is needed on this path.
        if (list.size() > MAX_SHARE_COUNT) {
            ToastUtils.makeToast(activity, R.string.social_share_more_video_limit, Toast.LENGTH_LONG).show();
            return;
        }
        if (listener != null) {
            listener.onShow();
        }
        // ShareSubscriber does the cloud request and the share on the io scheduler. Its listener
        // calls may therefore come from that thread, while this observer's dismiss calls run on
        // the main thread.
        Observable.create(new ShareSubscriber(activity, list, from, listener, platForm))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String s) {
                        // onNext and onComplete both dismiss, so a successful share calls
                        // onDismiss twice; the listener must tolerate repeated calls.
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(TAG, "onError E:" + e.toString());
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                });

    }

    /**
     * When true, shareImageToPlatform uses the app name instead of the note name as the share
     * subject; setUseAppName sets it.
     */
    private static boolean useAppNameAsSubject = false;

    /**
     * Returns false without doing anything when the listener is null or the list is empty.
     * Otherwise it starts the export asynchronously and returns true before the files are written.
     * Source 2 writes one PDF of all items, source 1 saves each image undecorated, and any other
     * source saves each image with a watermark.
     */
    public static boolean exportAndSave(final Activity activity, final List<GalleryItem> list, final int source, final ShareFragment.ShareListener listener) {
        if (listener == null || list == null || list.size() == 0) {
            return false;
        }

        // Progress UI is shown only for more than one item; a single item gets just the result
        // message.
        if (list.size() > 1) {
            listener.onShow();
        }
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                String absolutePath = "";
                // The emitted string is the PDF's path for source 2 and stays empty for image
                // sources, where the success tip does not use it.
                if (source != 2) {
                    for (GalleryItem galleryItem : list) {
                        Bitmap bitmap;
                        if (source == 1) {
                            bitmap = BitmapUtils.decodeFileBitmap(MediaFiles.getRoWritePath(galleryItem.getNote().getImageFileName()));
                        } else {
                            bitmap = BitmapUtils.addWatermarkForItem(MediaFiles.getRoWritePath(galleryItem.getNote().getImageFileName()), activity, true, galleryItem);
                        }
                        // The source is passed on, so MediaFiles.saveBitmap can tell the
                        // watermarked and undecorated saves apart.
                        MediaFiles.saveBitmap(activity, bitmap, source);
                    }
                } else {
                    // The timestamp in the name keeps repeated exports from reusing one file name.
                    String fileNameTemp = "RoWrite_pdf_" + LanguageUtils.getCurrentTimestamp() + ".pdf";
                    PathUri pathUri = UriUtils.createPdfUri(activity, fileNameTemp, LanguageUtils.getRelativeStoragePath());
                    // If no PDF uri can be created, nothing is written and the success tip is
                    // still shown with an empty path.
                    if (pathUri != null) {
                        OutputStream os = activity.getContentResolver().openOutputStream(pathUri.getUri());
                        // The finally closes the stream even when PDF writing throws. The
                        // exception then reaches onError, which only dismisses.
                        try {
                            PdfExporter.writeGalleryPdf(activity, list, os);
                        } finally {
                            if (os != null) os.close();
                        }
                        // Without an absolute path, a display path is built from the Downloads
                        // directory name, the relative storage path and the file name, for example
                        // Download/<relative>/RoWrite_pdf_<timestamp>.pdf.
                        if (!TextUtils.isEmpty(pathUri.getAbsolutePath())) {
                            // Scanning the file adds the new PDF to the media index so other apps
                            // can find it.
                            MediaScannerConnection.scanFile(activity, new String[]{pathUri.getAbsolutePath()}, new String[]{"application/pdf"}, null);
                            absolutePath = pathUri.getAbsolutePath();
                        } else {
                            absolutePath = Environment.DIRECTORY_DOWNLOADS + File.separator + LanguageUtils.getRelativeStoragePath() + File.separator + fileNameTemp;
                        }
                    }
                }
                emitter.onNext(absolutePath);
                emitter.onComplete();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull String s) {
                        if (listener != null) {
                            if (list.size() > 1) {
                                listener.onDismiss();
                            }
                            // For PDFs the tip is the save-path text followed by the emitted path;
                            // for images it is the fixed saved message.
                            String tips = source == 2 ? activity.getString(R.string.social_share_pdf_save_path_tips_android) + s : activity.getString(R.string.social_share_img_saved);
                            listener.onResult(true, tips);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Errors show no message: the listener is only dismissed, and only when
                        // progress was shown for several items.
                        if (listener != null && list.size() > 1) {
                            listener.onDismiss();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        return true;
    }

    /**
     * 默认导出PNG JPG PDF 图片  视频会根据平台分享
     */
    public static void shareToPlatform(final Activity activity, final String path, final int fileType, final ShareFragment.ShareListener listener, final int platForm, final List<GalleryItem> list) {
        // Clearing the flag first keeps a cancel left over from an earlier share from aborting
        // this one.
        cancelled = false;
        if (list == null || list.size() == 0) {
            return;
        }
        // File type 3 goes to the cloud-link path and never checks the path. Every other type
        // needs the file to exist, and returns silently before onShow if it does not.
        if (fileType == 3) {
            shareItems(activity, path, fileType, listener, platForm, list);
            return;
        } else {
            File file = new File(path);
            if (!file.exists()) {
                return;
            }
        }
        if (listener != null) {
            listener.onShow();
        }
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                SHARE_MEDIA tempShareMedia = null;
                // Code 11 maps to MORE, which shareImageToPlatform sends to a create-note intent
                // instead of the share SDK. Code 6 and values outside 0–11 have no mapping.
                switch (platForm) {
                    case 0: {
                        tempShareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
                        break;
                    }
                    case 1: {
                        tempShareMedia = SHARE_MEDIA.WEIXIN;
                        break;
                    }
                    case 2: {
                        tempShareMedia = SHARE_MEDIA.FACEBOOK;
                        break;
                    }
                    case 3: {
                        tempShareMedia = SHARE_MEDIA.FACEBOOK_MESSAGER;
                        break;
                    }
                    case 4: {
                        tempShareMedia = SHARE_MEDIA.TWITTER;
                        break;
                    }
                    case 5: {
                        tempShareMedia = SHARE_MEDIA.INSTAGRAM;
                        break;
                    }
                    case 7: {
                        tempShareMedia = SHARE_MEDIA.QQ;
                        break;
                    }
                    case 8: {
                        tempShareMedia = SHARE_MEDIA.SINA;
                        break;
                    }
                    case 9: {
                        tempShareMedia = SHARE_MEDIA.WHATSAPP;
                        break;
                    }
                    case 10: {
                        tempShareMedia = SHARE_MEDIA.EVERNOTE;
                        break;
                    }
                    case 11: {
                        tempShareMedia = SHARE_MEDIA.MORE;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Without a platform the listener is dismissed here and nothing is emitted, so the
                // success consumer never runs.
                if (tempShareMedia == null) {
                    if (listener != null) {
                        listener.onDismiss();
                    }
                    return;
                }
                // A cancel seen here returns without emitting, so this chain does not call
                // onDismiss.
                if (cancelled) {//用户在加载的时候取消
                    cancelled = false;
                    return;
                }
                // Only the first item is shared, even when the list holds several. Exceptions
                // thrown inside reach the error consumer below.
                shareImageToPlatform(activity, path, fileType, tempShareMedia, list.get(0));
                emitter.onNext("");
                emitter.onComplete();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Every failure inside the worker, including decode and share-SDK
                        // exceptions, ends here with a log and a dismiss.
                        Logger.error(TAG, "shareToPlatform: error = " + throwable.getMessage());
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                });
    }

    /**
     * File type 1 decodes the image as is; any other type is watermarked for the item. The
     * cancelled flag is checked after each costly step, and each positive check clears it and
     * returns without sharing.
     */
    private static void shareImageToPlatform(final Activity activity, final String path, final int fileType, SHARE_MEDIA tempShareMedia, GalleryItem item) throws Exception {
        Bitmap bitmap = null;
        if (fileType == 1) {
            bitmap = BitmapUtils.decodeFileBitmap(path);
        } else {
            bitmap = BitmapUtils.addWatermarkForItem(path, activity, true, item);
        }
        if (cancelled) {
            cancelled = false;
            return;
        }
        // MORE never reaches the share SDK; the bitmap is written to storage and sent through an
        // intent instead.
        if (tempShareMedia == SHARE_MEDIA.MORE) {
            shareToYinXiangNote(activity, fileType, item, bitmap);
            return;
        }
        Logger.error(TAG, "doShare finished");
        UMImage image = new UMImage(activity, bitmap);
        if (cancelled) {
            cancelled = false;
            return;
        }
        // Note name or app name is chosen per call from the static flag, so setUseAppName affects
        // every later image share.
        String title = item.getNote().getNoteName();//默认直接用名字分享
        if (useAppNameAsSubject) {
            title = activity.getResources().getString(R.string.app_name);
        }
        new ShareAction(activity).withSubject(title)
                .withMedia(image)
                .setPlatform(tempShareMedia)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                        Logger.error(TAG, "UMShareListener onStart" + share_media);
                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        Logger.error(TAG, "UMShareListenersuccess");
                        // The success callback posts through BaseApplication.mainHandler, so the
                        // toast and the analytics event run on that handler's thread.
                        BaseApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.H5_share_content7, Toast.LENGTH_LONG).show();
                                AnalyticsTracker.requireInstance().trackShareSuccess();
                            }
                        });
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        throwable.printStackTrace();
                        Logger.error(TAG, "UMShareListener" + throwable);
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        Logger.error(TAG, "UMShareListener + onCancel");
                    }
                })
                .share();
    }

    /**
     * File type 0 compresses to JPEG and anything else to PNG, at quality 100. The bitmap is
     * written to a uri derived from the note's image file name. Write errors are only logged, and
     * the intent is still sent with that uri.
     */
    private static void shareToYinXiangNote(final Activity activity, final int fileType, GalleryItem item, Bitmap bitmap) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        if (fileType == 0) {
            format = Bitmap.CompressFormat.JPEG;
        }
        PathUri pathUri = UriUtils.createDefaultPathUri(activity, item.getNote().getImageFileName());
        OutputStream os = null;
        try {
            os = activity.getContentResolver().openOutputStream(pathUri.getUri());
            if (os != null) {
                bitmap.compress(format, 100, os);
                os.close();
            }
        } catch (Exception e) {
            Logger.error(TAG, "shareToYinXiangNote: error1 = " + e.getMessage());
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                Logger.error(TAG, "shareToYinXiangNote: error2 = " + e.getMessage());
            }
        }
        ArrayList<Uri> photoUris = new ArrayList<>();
        photoUris.add(pathUri.getUri());
        UserInfo info = null;
        // The title uses the signed-in nickname; a missing service or user yields the title
        // formatted with an empty name.
        LoginService service = (LoginService) ARouter.getInstance().build("/login/service").navigation();
        if (service != null) {
            info = service.getUserInfo();
        }
        String title = String.format(activity.getResources().getString(R.string.H5_share_content1_android), info != null ? info.getNickname() : "");

        Intent intent = new Intent("com.yinxiang.action.CREATE_NEW_NOTE");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra("SOURCE_APP", "RoWrite");
        intent.putExtra("EXTRA_QUICK_SEND", true);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photoUris);//添加了文件路径
        // Read access to the uri is granted explicitly to the receiving package, which needs it to
        // open the image attached as the stream.
        activity.grantUriPermission("com.yinxiang", pathUri.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * 分享视频 MP4(视频平台)
     */
    public static void shareVideosByDefault(final Activity activity, final List<GalleryItem> list, final int fileType, final ShareFragment.ShareListener listener) {
        // Runs only for file type 3 with a listener and a non-empty list. It never calls onShow or
        // onDismiss, and it casts the activity to BleBaseActivity, so other activity types fail
        // with a cast error.
        if (listener == null || list == null || list.size() == 0 || fileType != 3) {//分享 MP4是视频格式
            return;
        }

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                // Subscribed on the main thread. The emitter never emits; the result is delivered
                // only through the export listener once the first note's video is exported.
                VideoGenerateHelper videoGenerateHleper = new VideoGenerateHelper((BleBaseActivity) activity, list.get(0).getNote());
                videoGenerateHleper.setExportListener(new ExportResultListener() {
                    @Override
                    public void onExportResult(PathUri pathUri) {
                        ArrayList<Uri> photoUris = new ArrayList<>();
                        photoUris.add(pathUri.getUri());
                        KuaiShareHelper kuaiShareHelper = new KuaiShareHelper();
                        kuaiShareHelper.init(activity);
                        // The list always holds exactly one uri here, so only the single-video
                        // branch runs.
                        if (photoUris.size() == 1) {
                            kuaiShareHelper.shareVideoUri(activity, photoUris.get(0));
                        } else if (photoUris.size() > 1) {
                            kuaiShareHelper.shareVideoUris(activity, photoUris);
                        }
                    }
                });
                videoGenerateHleper.export(false);
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {

            }
        });
    }

    /**
     * Returns null when the source file is missing or writing fails. The name is timestamp plus
     * ry_temp.png for type 1 and ry_temp.jpg otherwise, while the bytes are JPEG for type 0 and
     * PNG for the rest.
     */
    private static Uri writeTempImage(Context context, String path, int fileType, boolean needAddWaterMark, GalleryItem item) {
        if (!new File(path).exists()) {
            return null;
        }
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        if (fileType == 0) {
            format = Bitmap.CompressFormat.JPEG;
        }
        Bitmap bitmap;
        // The undecorated decode needs both type 1 and no watermark request; every other
        // combination, including type 0 with the flag false, goes through addWatermarkForItem.
        if (fileType == 1 && !needAddWaterMark) {
            bitmap = BitmapUtils.decodeFileBitmap(path);
        } else {
            bitmap = BitmapUtils.addWatermarkForItem(path, context, true, item);
        }

        String fileName = "ry_temp." + (fileType == 1 ? "png" : "jpg");
        PathUri pathUri = UriUtils.createPictureUri(context, LanguageUtils.getCurrentTimestamp() + fileName, LanguageUtils.getRelativeStoragePath());

        try {
            OutputStream os;
            os = context.getContentResolver().openOutputStream(pathUri.getUri());
            if (os != null) {
                bitmap.compress(format, 100, os);
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Before Android Q, the written file is also inserted into the gallery; from Q on, this
        // step is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            LanguageUtils.insertImageToGallery(context, pathUri.getAbsolutePath(), fileName);
        }
        return pathUri.getUri();
    }

    /**
     * Opens the login route tagged with from_ac 101 and reports a failed share with the
     * login-required message. It does not dismiss the listener.
     */
    private static void promptLogin(Activity activity, ShareFragment.ShareListener listener) {
        ARouter.getInstance().
                build("/login/login")
                .withInt("from_ac", 101).navigation(activity);
        if (listener != null) {
            listener.onResult(false, activity.getResources().getString(R.string.H5_view_login_share));
        }
    }

    /**
     * Limit check, then onShow, then a login check for file type 3 that opens the login route and
     * dismisses. The worker dismisses before the cloud request and reports the outcome through
     * onCopyLine, called from the io thread.
     */
    public static void copyShareLink(final Activity activity, final int fileType, final ShareFragment.ShareListener listener, final List<GalleryItem> list) {
        if (list.size() > MAX_SHARE_COUNT) {
            ToastUtils.makeToast(activity, R.string.social_share_more_video_limit, Toast.LENGTH_LONG).show();
            return;
        }
        if (listener != null) {
            listener.onShow();
        }
        if (fileType == 3 && !LoginHelper.isLogin()) {
            ARouter.getInstance().
                    build("/login/login").
                    withInt("from_ac", 101).navigation(activity);
            if (listener != null) {
                listener.onDismiss();
            }
            return;
        }
        final long timestamp = System.currentTimeMillis();
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                if (listener != null) {
                    listener.onDismiss();
                }
                CloudShareTask task = new CloudShareTask(activity, list, isShareSaved(fileType));
                CloudShareTask.ShareResult result = task.share2();
                // Any non-null url counts as success here, including an empty one. Otherwise
                // result code 401 yields the login-required message, and a null result or any
                // other code yields the network-error message.
                if (result != null && result.url != null) {//提示拷贝成功
                    if (listener != null) {
                        listener.onCopyLine(true, result.url, activity.getResources().getString(R.string.social_share_copy_link_ok));
                    }
                } else {
                    if (result != null && result.resultCode == 401) {
                        if (listener != null) {
                            listener.onCopyLine(false, "", activity.getResources().getString(R.string.H5_view_login_share));
                        }
                    } else {
                        if (listener != null) {
                            listener.onCopyLine(false, "", activity.getResources().getString(R.string.system_msg_networking_error));
                        }
                    }
                }
                // Only onNext is emitted, so the observer's onComplete never runs for this chain.
                emitter.onNext("");
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                });
    }

    /**
     * Returns null only when no PDF uri can be created. In every other case the uri is returned,
     * even after a logged write error.
     */
    private static Uri getPdfUri(Context context, List<String> imgNameList, List<GalleryItem> itemList, int from) {
        String fileName = "RoWrite_pdf_" + LanguageUtils.getCurrentTimestamp() + ".pdf";
        PathUri pathUri = UriUtils.createPdfUri(context, fileName, LanguageUtils.getRelativeStoragePath());

        if (pathUri == null) {
            return null;
        }

        try {
            OutputStream os = context.getContentResolver().openOutputStream(pathUri.getUri());
            try {
                // from 2 with items writes the gallery copy, and a null itemList writes the first
                // name as text. Any other combination, such as from 4 with items, opens and closes
                // the stream without writing.
                if (from == 2 && itemList != null && itemList.size() > 0) {
                    PdfExporter.writeGalleryPdfCopy(context, itemList, os);
                } else if (itemList == null) {
                    PdfExporter.writeTextPdf(imgNameList.get(0), os);
                }
            } finally {
                if (os != null) os.close();
            }
            if (!TextUtils.isEmpty(pathUri.getAbsolutePath())) {
                MediaScannerConnection.scanFile(context, new String[]{pathUri.getAbsolutePath()}, new String[]{"application/pdf"}, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getPdfUri: error = " + e.getMessage());
        }
        return pathUri.getUri();
    }

    public static Uri getVideoContentUri(Context context, File videoFile) {
        String filePath = videoFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=? ",
                new String[]{filePath}, null);
        // The cursor is closed on both branches before returning.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/video/media");
            return Uri.withAppendedPath(baseUri, id + "");
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (videoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Starts the export with the clipped flag and returns true at once, without waiting for the
     * export's outcome.
     */
    public static boolean exportVideo(final Activity activity, final Note note,
                                      ShareFragment.ShareListener listener, boolean clipped) {
        VideoGenerateHelper videoGenerateHelper = new VideoGenerateHelper((BleBaseActivity) activity, note);
        videoGenerateHelper.export(clipped);

        return true;
    }

    @SuppressLint("CheckResult")
    public static void shareBySystem(final Context context, final List<GalleryItem> list, final int type, final ShareFragment.ShareListener listener) {
        if (listener == null || list == null || list.size() == 0) {
            return;
        }
        if (type == 3) {
            Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(@NonNull final ObservableEmitter<String> emitter) {
                    BleBaseActivity baseActivity = (BleBaseActivity) context;
                    VideoGenerateHelper videoGenerateHleper = new VideoGenerateHelper(baseActivity, list.get(0).getNote());
                    videoGenerateHleper.setExportListener(new ExportResultListener() {
                        @Override
                        public void onExportResult(PathUri pathUri) {
                            ArrayList<Uri> photoUris = new ArrayList<>();
                            Intent intent = new Intent();
                            photoUris.add(pathUri.getUri());
                            intent.setType("video/*");
                            // The list holds one uri, so the single ACTION_SEND branch is the one
                            // taken.
                            if (photoUris.size() == 1) {
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, photoUris.get(0));
                            } else if (photoUris.size() > 1) {
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photoUris);
                            }
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
                            emitter.onNext("");
                        }
                    });
                    videoGenerateHleper.export(false);
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                @Override
                public void accept(String s) throws Exception {

                }
            });
            return;
        }

        listener.onShow();
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                // True only for a single item of a type other than 1, and cleared after the first
                // item. Traced through writeTempImage, type 0 is watermarked for every item and
                // type 1 is never watermarked.
                boolean needAddWaterMark = list.size() <= 1 && type != 1;
                ArrayList<Uri> photoUris = new ArrayList<>();
                Intent intent = new Intent();
                switch (type) {
                    // Type 0 has no break, so it falls through and shares its images exactly like
                    // type 1.
                    case 0: {
                    }
                    case 1: {
                        for (GalleryItem galleryItem : list) {
                            Uri uri = writeTempImage(context, MediaFiles.getRoWritePath(galleryItem.getNote().getImageFileName()),
                                    type, needAddWaterMark, galleryItem);
                            if (uri != null) {
                                photoUris.add(uri);
                            }
                            needAddWaterMark = false;
                        }
                        intent.setType("image/*");
                        // If every write returned null, the intent gets neither an action nor a
                        // stream, yet the chooser is still started.
                        if (photoUris.size() == 1) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, photoUris.get(0));
                        } else if (photoUris.size() > 1) {
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photoUris);
                        }
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
                        emitter.onNext("");
                        break;
                    }
                    case 2: {
                        List<String> imgNameList = new ArrayList<>(list.size());
                        for (GalleryItem item : list) {
                            imgNameList.add(item.getNote().getImageFileName());
                        }
                        // from 2 makes getPdfUri write all items into the PDF copy; the name list
                        // is built but goes unread on that path.
                        Uri uri = getPdfUri(context, imgNameList, list, 2);
                        if (uri != null) {
                            photoUris.add(uri);
                            intent.setType("text/plain");
                            if (photoUris.size() == 1) {
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, photoUris.get(0));
                            } else if (photoUris.size() > 1) {
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photoUris);
                            }
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
                        } else {
                            Logger.error(TAG, "doShareBySystem  getPdfUri is null");
                        }
                        emitter.onNext("");
                        emitter.onComplete();
                        break;
                    }
                    // Any other type emits nothing, so after onShow this chain does not call
                    // onDismiss.
                    default: {
                    }
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                });
    }

    /**
     * Reads the per-user setting for this type. When nothing is stored, it defaults to true only
     * for type 3, so type 3 gives true and type 1 gives false.
     */
    public static boolean isShareSaved(int type) {
        String key = shareSaveKey(type);
        boolean savedByDefault = type == 3;
        return SettingsManager.getDefault().getBoolean(key, savedByDefault);
    }

    /**
     * Example: type 2 with user id u gives "note_share_save2" followed by u. The same type
     * therefore keys separately for each signed-in user.
     */
    private static String shareSaveKey(int type) {
        return SHARE_SAVE_KEY_PREFIX + type + LoginHelper.getUid();
    }

    public static void setShareSaved(int fileType, boolean isSaved) {
        String key = shareSaveKey(fileType);
        SettingsManager.getDefault().putBoolean(key, isSaved);
    }

    @SuppressLint("CheckResult")
    public static void shareVideosByKit(final Activity activity, final List<GalleryItem> list, final int fileType, final ShareFragment.ShareListener listener) {
        if (listener == null || list == null || list.size() == 0 || fileType != 3) {//分享 MP4是视频格式
            return;
        }

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                VideoGenerateHelper videoGenerateHleper = new VideoGenerateHelper((BleBaseActivity) activity, list.get(0).getNote());
                videoGenerateHleper.setExportListener(new ExportResultListener() {
                    @Override
                    public void onExportResult(PathUri pathUri) {
                        ArrayList<Uri> photoUris = new ArrayList<>();
                        photoUris.add(pathUri.getUri());
                        MediaShareHelper shareHelper = new MediaShareHelper();
                        shareHelper.initShareSdk(activity);
                        shareHelper.shareImages(photoUris);
                    }
                });
                videoGenerateHleper.export(false);
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {

            }
        });

    }

    public static synchronized void setUseAppName(boolean useAppName) {
        useAppNameAsSubject = useAppName;
    }

    /**
     * From Android N on, a FileProvider uri under this authority is built; if the result is null
     * or empty, the same call is made again. When the resolver reports a video MIME type, the uri
     * is replaced by the MediaStore one from getVideoContentUri. Before N, a plain file uri is
     * returned.
     */
    private static Uri getUriForFile(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.calnefen.rydrawing.fileprovider", file);
            ContentResolver contentResolver = context.getContentResolver();
            if (uri == null || TextUtils.isEmpty(uri.toString())) {
                uri = FileProvider.getUriForFile(context, "com.calnefen.rydrawing.fileprovider", file);
            } else {
                String type = contentResolver.getType(uri);
                if (!TextUtils.isEmpty(type) && type.contains("video/")) {
                    uri = getVideoContentUri(context, file);
                }
            }
            Logger.logInfo(TAG, "getUriByFile :" + uri);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * The listener is used without a null check for onShow, so callers must pass one.
     */
    public static void saveAndShareText(final Context context, final String name, final List<GalleryItem> itemList, final ShareFragment.ShareListener listener) {
        listener.onShow();
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                ArrayList<String> names = new ArrayList<>(1);
                names.add(name);
                Intent intent = new Intent();
                intent.setType("text/plain");
                intent.setAction(Intent.ACTION_SEND);
                // With from 4, getPdfUri writes name as text only when itemList is null. A
                // non-null itemList leaves the document unwritten, and the uri is still shared.
                Uri uri = ShareUtils.getPdfUri(context, names, itemList, 4);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
                emitter.onNext("");
                emitter.onComplete();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    /**
     * The watermarked bitmap with background is built on the io scheduler, and the share starts on
     * the main thread. A null bitmap becomes an error that is only logged, and the share callbacks
     * do nothing.
     */
    public static void shareImageWithText(final Activity activity, final String description, final Note note, final SHARE_MEDIA platform) {
        Observable.create(new ObservableOnSubscribe<UMImage>() {
            @Override
            public void subscribe(ObservableEmitter<UMImage> emitter) throws Exception {
                Bitmap bitmap = BitmapUtils.addWatermarkWithBackground(MediaFiles.getRoWritePath(note.getImageFileName()),
                                            activity, true, note);
                if (null == bitmap) {
                    emitter.onError(new Throwable("result is null!!!"));
                    return;
                }
                UMImage image = new UMImage(activity, bitmap);
                emitter.onNext(image);
                emitter.onComplete();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UMImage>() {
                    @Override
                    public void accept(UMImage image) throws Exception {
                        new ShareAction(activity)
                                .setPlatform(platform)
                                .withText(description)
                                .withMedia(image)
                                .withSubject(note.getNoteName())
                                .setCallback(new UMShareListener() {
                                    @Override
                                    public void onStart(SHARE_MEDIA share_media) {

                                    }
                                    @Override
                                    public void onResult(SHARE_MEDIA share_media) {

                                    }
                                    @Override
                                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {

                                    }
                                    @Override
                                    public void onCancel(SHARE_MEDIA share_media) {

                                    }
                                }).share();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.error(TAG, "shareWordAndImg2Platform: error = " + throwable.getMessage());
                    }
                });
    }

    /**
     * Shares plain text directly on the calling thread; the outcome callbacks are empty.
     */
    public static void shareText(final Activity activity, final String description, final SHARE_MEDIA platform) {
        new ShareAction(activity)
                .setPlatform(platform)
                .withText(description)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {

                    }
                    @Override
                    public void onResult(SHARE_MEDIA share_media) {

                    }
                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {

                    }
                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {

                    }
                }).share();
    }

    /**
     * Subscribed on the main thread, so the file write runs there too. The name combines
     * currentName and a timestamp, and the stream opens in append mode.
     */
    public static void shareTextFile(final Context context, final String content, final String currentName,
                                     final ShareFragment.ShareListener listener) {
        if (listener != null) {
            listener.onShow();
        }
        Observable.create(new ObservableOnSubscribe<PathUri>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<PathUri> emitter) throws Exception {
                String fileName = "RoWrite_txt_" + currentName + "_" + LanguageUtils.getCurrentTimestamp() + ".txt";
                PathUri pathUri = UriUtils.createTxtUri(context, fileName, LanguageUtils.getRelativeStoragePath());

                OutputStream os = context.getContentResolver().openOutputStream(pathUri.getUri(), "wa");
                if (os != null) {
                    os.write(content.getBytes("UTF-8"));
                    os.close();
                }
                emitter.onNext(pathUri);
                emitter.onComplete();
            }
        }).subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PathUri>() {
            @Override
            public void accept(PathUri pathUri) throws Exception {
                if (listener != null) {
                    listener.onDismiss();
                }
                Intent intent = new Intent();
                intent.setType("text/plain");
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, pathUri.getUri());
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The chooser opens only for non-null content; the listener has already been
                // dismissed at that point.
                if (content != null) {
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
                }
            }
        });
    }

    /**
     * A note item shares itself and logs the tap_export analytics event. Any other item is treated
     * as a folder, whose notes are loaded, sorted by the folder's sort type and wrapped as gallery
     * items. An empty folder returns null and shows no dialog.
     */
    public static ShareFragment createShareDialog(FragmentActivity activity, GalleryItem currentItem, ShareFragment.ShareListener listener) {
        ShareFragment fragment = null;
        List<GalleryItem> shareItems = new ArrayList<>();
        if (currentItem.getType() == GalleryItem.TYPE_NOTE) {
            shareItems.add(currentItem);
            MobclickAgent.onEvent(activity, "tap_export");
        } else {
            //文件夹情况,排序 分享
            List<Note> notes = NoteDbHelper.getNotes(currentItem.getCategory().getUuid());
            NoteUtils.sortNotes(notes, currentItem.getCategory().getSortType());
            for (Note note : notes) {
                GalleryItem galleryItem = new GalleryItem();
                galleryItem.setNote(note);
                shareItems.add(galleryItem);
            }
        }

        if (shareItems.size() > 0) {
            FragmentManager manager = activity.getSupportFragmentManager();
            fragment = new ShareFragment();
            fragment.showShareDialog(shareItems, activity, manager, "single", listener);
        }
        return fragment;
    }
}
