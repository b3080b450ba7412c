/*
 * Produces a share link for a set of gallery notes. share2 checks the network, finishes any
 * running cloud sync, and asks the cloud for remaining space; that call also stores the server
 * timestamp in lastTimestamp. For each note it renders the background and ink into a white-backed
 * PNG, uploads it as the note's thumbnail and marks the note modified. It then uploads the notes
 * through a TaskExecutor and sends a share request that returns the link, with a 150x150 thumbnail
 * of the first note. Every outcome goes into the one ShareResult it returns, and a sync that was
 * finished is restarted at the end.
 */
package com.calnefen.rydrawing.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.cloud.model.ShareUrlData;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.network.H5ShareService;
import com.calnefen.rydrawing.cloud.task.BaseTask;
import com.calnefen.rydrawing.cloud.task.NoteUploadTask;
import com.calnefen.rydrawing.cloud.task.TaskExecutor;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.net.RyHttpClient;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.BitmapUtils;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.NoteUtils;
import com.calnefen.rydrawing.util.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CloudShareTask {
    private static final String TAG = "n";
    /**
     * This size is written into the local thumbnail file name by minLocalPath, e.g.
     * 'min/<uuid>400x572.png'. The image itself takes the background bitmap's size, not these
     * values.
     */
    private static final int MIN_IMAGE_WIDTH = 400;
    private static final int MIN_IMAGE_HEIGHT = 572;
    /**
     * Edge length in pixels of the square thumbnail returned in ShareResult.
     */
    private static final int SHARE_IMAGE_SIZE = 150;

    private Context context;
    private List<Note> notes;
    /**
     * Single result shared by share2 and fetchRemainingCapacity, which may write a raw server
     * error code into it; share2 returns this same instance.
     */
    private ShareResult result;
    /**
     * Default paint reused for every drawBitmap call in this class.
     */
    private Paint paint;
    /**
     * Server timestamp from the last successful capacity reply; it stays zero until
     * fetchRemainingCapacity succeeds and is read by screenshotPath and shareKey.
     */
    private long lastTimestamp;
    /**
     * Written by the share request callbacks and read straight after subscribe in share2.
     */
    private boolean shareSucceeded;
    /**
     * Chooses the share scene: NOTE_CAN_SAVE when true, NOTE_NOT_SAVE otherwise.
     */
    private boolean saveFlag = false;

    /**
     * Shares without letting receivers save the notes.
     */
    public CloudShareTask(Context context,List<GalleryItem> items){
        this(context,items,false);
    }

    /**
     * Draws the background file, then the ink file, at the top-left without scaling onto a fixed
     * 1080x1512 transparent canvas. A file that fails to load is skipped, so a note with neither
     * file gives a fully transparent bitmap.
     */
    @NonNull
    private Bitmap renderNote(Note note) {
        Matrix matrix = new Matrix();
        Bitmap bgImage = NoteUtils.loadBitmap(note.getBgFileName());
        Bitmap inkImage = BitmapFactory.decodeFile(MediaFiles.getRoWritePath(note.getImageFileName()));
        Bitmap renderedImage = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(renderedImage);
        if (bgImage != null) {
            can.drawBitmap(bgImage, matrix, paint);
        }
        if (inkImage != null) {
            can.drawBitmap(inkImage, matrix, paint);
        }
        return renderedImage;
    }

    /**
     * Gives '<uid>/screenshot/<uid><lastTimestamp>.png', so it depends on fetchRemainingCapacity
     * having set lastTimestamp.
     */
    private String screenshotPath(Note note){
        return userScreenshotPath(LoginHelper.getUid() + lastTimestamp + ".png");
    }

    /**
     * Remote key for an uploaded thumbnail, e.g. '<uid>/screenshot/min/<uuid>400x572.png'. A fresh
     * random UUID on each call means every share uploads to a new key.
     */
    private String newMinImagePath(Note note){
        return userScreenshotPath("min/" + UUID.randomUUID().toString() + "400x572.png");
    }

    /**
     * Local file the rendered thumbnail is written to. It is keyed by the note's uuid, so sharing
     * the same note again overwrites it.
     */
    private String minLocalPath(Note note){
        return MediaFiles.getRoWritePath("min/" + note.getUuid() + MIN_IMAGE_WIDTH +"x"+ MIN_IMAGE_HEIGHT + ".png");
    }


    /**
     * Collects the notes of the given items in order; a null or empty list leaves notes empty.
     */
    public CloudShareTask(Context context,List<GalleryItem> items,boolean saveFlag) {
        this.context = context;
        notes = new ArrayList<>();
        if (items != null && items.size() != 0) {
            for (GalleryItem item : items) {
                notes.add(item.getNote());
            }
        }
        result = new ShareResult();
        this.saveFlag = saveFlag;
        paint = BitmapUtils.createDefaultPaint();
    }

    /**
     * An upload-enabled config wins over the debug flag; otherwise debug mode selects the dev
     * host.
     */
    private String getBaseUrl(){
        if (AppConfig.isUploadEnabled()) {
            return AppConfig.getServerUrl();
        }
        if (AppConfig.isDebugMode()) {
            return "https://share-dev.example/";
        } else {
            return "https://share.example/";
        }
    }

    /**
     * Runs the whole share flow and returns the filled-in result. resultCode stays STATE_NONE only
     * if every step succeeded, and thumbnail and url are set only when the share request succeeds.
     */
    public ShareResult share2(){
        NoteCosManager manager = NoteCosManager.getInstance();
        // Records whether this call finished a running sync, so that the same sync can be
        // restarted after the share.
        boolean needCloseCloudHint =  false ;
        CloudManager cm = CloudManager.getInstance();
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);
        // Runs once; each break skips the remaining steps but still reaches the sync-restart step
        // after the loop.
        do {
            if (!networkAvailable) {
                result.resultCode = ShareResult.STATE_NO_NETWORK;
                break;
            }
            needCloseCloudHint = cm.getSyncState() == SyncState.STATE_SYNCING;
            if (needCloseCloudHint) {
                cm.finishSync(true);
            }
            // Also sets lastTimestamp, which the path builders below use.
            long remainCapacity = fetchRemainingCapacity();
            // fetchRemainingCapacity returns 0 on failure, so a failure, a full account or used
            // space above the total stops here. For example, total 1000 and used 1200 gives -200.
            if (remainCapacity <= 0) {
                // A non-200 capacity reply copies its code into resultCode. A 401 is kept as
                // STATE_UNAUTHORIZED; any other code, or simply no free space, becomes
                // STATE_OFFLINE. For example, a 500 reply ends as 2.
                if (result.resultCode == ShareResult.STATE_UNAUTHORIZED) {
                    result.resultCode = ShareResult.STATE_UNAUTHORIZED;
                } else {
                    result.resultCode = ShareResult.STATE_OFFLINE;
                }
                break;
            }
            // Notes whose thumbnail was built and uploaded, in order; these are handed to the
            // upload executor.
            List<Note> noteList = new ArrayList<>();
            // A failure for any note breaks out of this loop only. The non-NONE resultCode then
            // skips the upload block below.
            for (Note note : notes) {
                Bitmap bg = NoteUtils.loadBackgroundBitmapById(note.getBgImgType());
                Bitmap inkImage = renderNote(note);
                String minLocalPath = minLocalPath(note);
                // The rendered 1080x1512 note is fitted into the background's size, so the stored
                // thumbnail takes the background bitmap's dimensions.
                Bitmap fitToSizeBitmap = scaleBitmap(bg.getWidth(), bg.getHeight(), inkImage);
                Bitmap combined = composeBitmaps(bg.getWidth(), bg.getHeight(), fitToSizeBitmap, bg);
                // Placing the image on white removes the transparency left where neither layer
                // drew.
                combined = fillColor(combined, Color.WHITE);
                // PNG is lossless, so the quality value of 100 does not change the output.
                boolean success = saveBitmap(combined, minLocalPath, 100);
                if (!success) {
                    result.resultCode = ShareResult.STATE_IMAGE_ERROR;
                    break;
                }
                Logger.logInfo(TAG, "share() fileSize = " + FileUtils.toFile(minLocalPath).length());
                String minImagePath = newMinImagePath(note);
                // Uploads the local PNG to the new random key; the note is pointed at that key
                // only when the upload succeeds.
                boolean upSuccess = manager.uploadFile(minImagePath,minLocalPath);
                if (!upSuccess) {
                    result.resultCode = ShareResult.STATE_UPLOAD_FAILED;
                    break;
                }
                //更新当前笔记的缩略图地址
                note.setThumbnailFileName(minImagePath);
                NoteDbHelper.markModified(note);

                note.getSize();

                Logger.logInfo(TAG,"note not sync:" + note.getServiceId() + " sync state: " + note.getStatus());
                noteList.add(note);
            }

            if(result.resultCode == ShareResult.STATE_NONE){

                // The executor is created before the tasks because each NoteUploadTask is built
                // with it. The tasks are added to the list passed to its constructor.
                List<BaseTask<Object>> tasks = new ArrayList<>(noteList.size());
                TaskExecutor executor = new TaskExecutor(tasks, 3, true);
                for (Note note : noteList){
                    tasks.add(new NoteUploadTask(executor, note));
                }

                // A return of 2000 maps to the share limit state; any other non-zero value maps to
                // a service error.
                int ret = executor.runAll();
                if (ret == 2000){
                    result.resultCode = ShareResult.STATE_SHARE_LIMIT;
                } else if (ret != 0){
                    result.resultCode = ShareResult.STATE_SERVICE_ERROR;
                } else {
                    // Uploading must leave every note with a service id, because joinNoteIds sends
                    // those ids; one empty id fails the share.
                    for (Note note : notes) {
                        if (TextUtils.isEmpty(note.getServiceId())) {
                            Logger.error(TAG, "share: ServiceId isEmpty" + note);
                            result.resultCode = ShareResult.STATE_SERVICE_ERROR;
                            break;
                        }
                    }
                    if (ShareResult.STATE_SERVICE_ERROR != result.resultCode) {
                        // Only the first note is drawn for the returned thumbnail. Here the
                        // 1080x1512 ink canvas sets the size, and the result is fitted into
                        // 150x150 and backed with white.
                        Note note = notes.get(0);
                        Bitmap inkImage = renderNote(note);
                        Bitmap bg = NoteUtils.loadBackgroundBitmapById(note.getBgImgType());
                        Bitmap combined = composeBitmaps(inkImage.getWidth(), inkImage.getHeight(), inkImage, bg);
                        Bitmap scaled = scaleBitmap(SHARE_IMAGE_SIZE, SHARE_IMAGE_SIZE, combined);
                        final Bitmap thumbnail = fillColor(scaled, Color.WHITE);
                        H5ShareService service = RyHttpClient.getInstance().getService(H5ShareService.class);
                        String user_id = LoginHelper.getUid();
                        String user_token = LoginHelper.getToken();
                        String noteIdName = joinNoteIds(notes);
                        int shareScene = saveFlag ? H5ShareService.NOTE_CAN_SAVE : H5ShareService.NOTE_NOT_SAVE;
                        Logger.debug(TAG, "share request "+noteIdName+"\n user id:"+user_id+"\n saveFlag:"+shareScene);
                        // The immediate scheduler subscribes on the calling thread. shareSucceeded
                        // is read straight after subscribe, so the check below reflects the
                        // callbacks only if they have already run.
                        service.requestShare(user_id,user_token,noteIdName,shareScene)
                                .subscribeOn(io.reactivex.internal.schedulers.ImmediateThinScheduler.INSTANCE)
                                .subscribe(new io.reactivex.functions.Consumer<ResultData<ShareUrlData>>() {
                                    @Override
                                    public void accept(ResultData<ShareUrlData> shareUrlData) throws Exception {
                                        // A null reply or any non-zero error code counts as a
                                        // failure. On success, UrlUtils appends region and
                                        // language to the link.
                                        if (shareUrlData == null || shareUrlData.getErrorCode() != 0){
                                            shareSucceeded = false;
                                        } else {
                                            result.thumbnail = thumbnail;
                                            result.url = UrlUtils.appendRegionLanguage(shareUrlData.getData().url);
                                            shareSucceeded = true;
                                        }
                                    }
                                }, new io.reactivex.functions.Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        shareSucceeded = false;
                                    }
                                });
                        // shareSucceeded starts false, so if neither callback has run, the share
                        // is reported as STATE_REQUEST_FAILED.
                        if (!shareSucceeded) {
                            result.resultCode = ShareResult.STATE_REQUEST_FAILED;
                        }
                    }
                }
            }
        } while (false);
        // Restarts sync only when this call finished one and no new sync has started since.
        if (needCloseCloudHint && cm.getSyncState() != SyncState.STATE_SYNCING){
            cm.startSyncIfIdle();
        }
        return result;
    }

    /**
     * Returns total minus used space, or 0 on any failure, including exceptions, which are printed
     * and swallowed. The reply is parsed as JSON twice: rd's data string parses to a
     * CommonResponseBody, and that body's data string parses to UserCloudCapacity. For example,
     * total 5000 and used 1200 return 3800.
     */
    private long  fetchRemainingCapacity(){
        long totalSpace = 0;
        try {
            ResultData rd = CloudConnectClient.getInstance().getCloudCapacity();
            if (rd.getErrorCode() == 200){
                com.google.gson.Gson gson = new com.google.gson.Gson();
                CommonResponseBody<String> responseBody = gson.fromJson((String)rd.getData(),CommonResponseBody.class);
                if (responseBody.getErrorCode() == 0){
                    // Kept for building paths and keys later in the share.
                    lastTimestamp = responseBody.getTimestamp();
                    UserCloudCapacity capacity = gson.fromJson(responseBody.getData(), UserCloudCapacity.class);
                    if (capacity != null) {
                        totalSpace = capacity.getTotalSpace() - capacity.getUsedSpace();
                    }
                }
            } else {
                // Only a non-200 transport code is copied into the result. A 200 reply with a
                // non-zero body error code just returns 0, which share2 reports as STATE_OFFLINE.
                result.resultCode = rd.getErrorCode();
                Logger.error(TAG,"getCloudCapacityRemain:errorCode = " + rd.getErrorCode());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalSpace;
    }

    /**
     * The output is always exactly destX by destY. The bitmap from BitmapUtils.fitBitmapCenter is
     * drawn at the top-left, and any area it leaves uncovered stays transparent.
     */
    private Bitmap scaleBitmap(int destX, int destY, Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(destX, destY, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        Bitmap resizedBitmap = BitmapUtils.fitBitmapCenter(destX, destY, bitmap);
        Canvas can = new Canvas(result);
        can.drawBitmap(resizedBitmap, matrix, paint);
        return result;
    }

    /**
     * Draws back, then fore, at the top-left without scaling, clipped to destX by destY; fore
     * covers back wherever it is opaque.
     */
    private Bitmap composeBitmaps(int destX, int destY, Bitmap fore, Bitmap back) {
        Bitmap result = Bitmap.createBitmap(destX, destY, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        Canvas can = new Canvas(result);
        can.drawBitmap(back, matrix, paint);
        can.drawBitmap(fore, matrix, paint);
        return result;
    }

    /**
     * Returns a same-size copy with the color painted under the image, so transparent pixels show
     * the color.
     */
    private Bitmap fillColor(Bitmap background, int color) {
        Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        Canvas can = new Canvas(result);
        can.drawColor(color);
        can.drawBitmap(background, matrix, paint);
        return result;
    }

    /**
     * Replaces an existing file, or creates missing parent directories, then writes a PNG. Returns
     * false only when opening or closing the stream throws IOException.
     */
    private boolean saveBitmap(Bitmap bitmap, String destFilePath, int quality) {
        File destFile = new File(destFilePath);
        if (destFile.isFile() && destFile.exists()) {
            destFile.delete();
        } else {
            destFile.getParentFile().mkdirs();
        }
        try {
            FileOutputStream out = new FileOutputStream(destFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same as the method above with quality 80, which PNG output ignores.
     */
    private boolean saveBitmap(Bitmap bitmap, String destFilePath) {
        return saveBitmap(bitmap, destFilePath, 80);
    }

   /**
    * Adds the prefix '<uid>/screenshot/'; e.g. uid '42' and 'min/a.png' give
    * '42/screenshot/min/a.png'.
    */
   private String userScreenshotPath(String local) {
       StringBuilder builder = new StringBuilder(LoginHelper.getUid());
       builder.append("/screenshot/");
       builder.append(local);
       return builder.toString();
   }

   /**
    *
    * @param note An item of note.
    * @return the upper-case MD5 of uid + serviceId + operating_number(oprNo) + ts(lastTimestamp).
    */
   private String shareKey(Note note){
       StringBuilder builder = new StringBuilder(200);
       builder.append(LoginHelper.getUid());
       builder.append(note.getServiceId());
       builder.append(note.getCurOprNo());
       builder.append(lastTimestamp);
       return LanguageUtils.md5(builder.toString()).toUpperCase();
   }

   /**
    * Builds 'serviceId-oprNo' pairs joined by commas; e.g. ids 'a' and 'b' at operation numbers 3
    * and 5 give 'a-3,b-5'.
    */
   private String joinNoteIds(List<Note> list){
       StringBuilder builder = new StringBuilder();
       for (Note note : list){
           builder.append(note.getServiceId());
           builder.append("-");
           builder.append(note.getCurOprNo());
           builder.append(",");
       }
       // Drops the trailing comma. An empty list makes this deleteCharAt(-1), which throws
       // StringIndexOutOfBoundsException, so callers must pass at least one note.
       builder.deleteCharAt(builder.length() - 1);
       return builder.toString();
   }

   /**
    * Outcome of share2: resultCode holds one of the STATE_ values, and thumbnail and url are set
    * only on a successful share request.
    */
   public static final class ShareResult{
        public static final int STATE_NONE = 0;
        public static final int STATE_NO_NETWORK = 1;
        public static final int STATE_OFFLINE = 2;
        public static final int STATE_IMAGE_ERROR = 3;
        public static final int STATE_RESERVED = 4;
        public static final int STATE_SHARE_LIMIT = 5;
        public static final int STATE_UPLOAD_FAILED = 6;
        public static final int STATE_SERVICE_ERROR = 7;
        public static final int STATE_REQUEST_FAILED = 8;
        public static final int STATE_LAST = 9;
        /**
         * Matches HTTP 401, the raw code fetchRemainingCapacity may copy in, so share2 keeps it as
         * is rather than mapping it to STATE_OFFLINE.
         */
        public static final int STATE_UNAUTHORIZED=401;
        public int resultCode = STATE_NONE;
        public Bitmap thumbnail;
        public String url;
    }

}
