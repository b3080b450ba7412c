/*
 * Replays a note's recorded strokes into an MP4. After storage permission is confirmed, a progress
 * dialog opens and an RxJava observable on the io scheduler rebuilds the drawing point by point.
 * Each frame is composed onto a background-and-watermark canvas. Frames are scaled to 720x1080,
 * copied into one shared pixel buffer and handed to a VideoEncoder through a one-slot blocking
 * queue, so drawing cannot run ahead of the encoder. Progress counts reach the main thread through
 * the observer, which drives the dialog. Completion or a thrown error ends in a success or error
 * tip, and cancelling only sets a volatile flag that the drawing loop checks per point.
 */
package com.calnefen.videokit;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.Toast;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.PathUri;
import com.calnefen.rydrawing.model.Point;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.BitmapUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.util.NoteUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.util.UriUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.SaveVideoDialog;
import com.calnefen.rydrawing.widget.dialog.TipDialog;
import com.calnefen.rydrawing.widget.drawingview.DrawingHelper;
import com.calnefen.videokit.frame.EncodedFrame;
import com.calnefen.videokit.listener.ExportProgressListener;
import com.calnefen.videokit.export.ExportResultListener;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Fields below are rebuilt on each export subscription, and the progress listener is replaced
 * whenever startExport runs.
 */
public class VideoGenerateHelper {

  private static final String TAG = "VideoGenerateHelper";

  /**
   * Encoded frame size; it keeps the 2:3 ratio of both composed frame sizes (1120x1680 and
   * 1080x1620), so the scaling in pushFrame does not distort.
   */
  private static final int VIDEO_WIDTH = 720;
  private static final int VIDEO_HEIGHT = 1080;
  private SaveVideoDialog mProgressDialog;
  private Bitmap mWatermarkBitmap;
  private Bitmap mDrawing;
  /**
   * Accumulates finished strokes and every paint type 4 stroke; mDrawing holds only the stroke in
   * progress, cleared at each stroke start and merged into this layer at its end.
   */
  private Bitmap mVideoDisplayBitmap;
  /**
   * Full composed frame: background/watermark at the origin with the display layer over it, offset
   * by 20,20 when watermarked.
   */
  private Bitmap mVideoFrame;

  private VideoEncoder mEncoder;
  /**
   * Capacity 1: put blocks while the previous frame still waits, which paces drawing to the
   * encoder.
   */
  private ArrayBlockingQueue<EncodedFrame> mFrameQueue;

  private ExportProgressListener mProgressListener;
  private ExportResultListener mExportListener;

  private Canvas mCanvas;
  private Note mNote;
  private int mTotalFrames;
  private int mFinishedFrames;
  /**
   * Allocated per run with 720*1080 = 777600 entries and reused for every frame.
   */
  private int[] mPixels; // filled per frame by Bitmap.getPixels()
  /**
   * Written by the dialog's cancel listener on the main thread and read on the io thread inside
   * the point loop, hence volatile.
   */
  private volatile boolean mCancelled;
  private BleBaseActivity mActivity;
  private Matrix mMatrix;
  private String mFileName;
  private long mStartTime;
  private boolean withWatermark;
  private int mVideoWidth;
  private int mVideoHeight;

  /**
   * Alpha is set per stroke just before drawing with it and reset to 255 afterwards.
   */
  private final Paint mAlphaPaint;
  private Paint mPaint;

  public VideoGenerateHelper(BleBaseActivity activity, Note note) {
    mActivity = activity;
    mNote = note;
    mMatrix = new Matrix();
    mAlphaPaint = BitmapUtils.createDefaultPaint();
    mPaint = BitmapUtils.createDefaultPaint();
  }

  public void export(final boolean fastExportEnabled) {
    // If permission is already held the export starts at once; otherwise the request's callbacks
    // decide.
    if (AndPermission.hasPermissions(mActivity, LanguageUtils.getStoragePermissions()) ) {
      startExport(fastExportEnabled);
    } else {
      AndPermission.with(mActivity).runtime().permission(LanguageUtils.getStoragePermissions())
          .onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
              AnalyticsTracker.requireInstance().trackAllowStorage();
              AnalyticsTracker.requireInstance().trackAllowPhotograph();
              startExport(fastExportEnabled);
            }
          })
          .onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
              // Three denied permissions get the combined storage-and-camera message; a first
              // denied READ_EXTERNAL_STORAGE gets the storage message; any other denial shows
              // nothing.
              if (permissions.size() == 3) {
                ToastUtils.makeToast(mActivity, R.string.system_msg_open_storage_camera_permission_android,
                    Toast.LENGTH_LONG).show();
                AnalyticsTracker.requireInstance().trackRefuseStorage();
                AnalyticsTracker.requireInstance().trackRefusePhotograph();
              } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions.get(0))){
                ToastUtils.makeToast(mActivity, R.string.system_msg_open_storage_permission_android,
                    Toast.LENGTH_LONG).show();
                AnalyticsTracker.requireInstance().trackRefuseStorage();
              }
            }
          }).start();
    }
  }

  private void startExport(final boolean fastExportEnabled) {
    mProgressDialog = new SaveVideoDialog(mActivity);
    mProgressDialog.setOnCancelListener(new SaveVideoDialog.CancelListener() {

      @Override public void onCancel() {
        AnalyticsTracker.requireInstance().trackEvent("tap_generating_cancel");
        mCancelled = true;
      }
    });
    // Replaces any listener set earlier through setProgressListener; the dialog closes once
    // progress reaches a positive max, or on error.
    setProgressListener(new ExportProgressListener() {

      @Override public void onProgressChange(int max, int progress) {
        mProgressDialog.setProgress(max, progress);
        Logger.debug(TAG, "onProgressChange max -> " + max + "  progress -> "+progress);
        if (max > 0 && progress == max) {
          mProgressDialog.dismiss();
        }
      }

      @Override public void onError() {
        mProgressDialog.dismiss();
      }
    });
    mProgressDialog.show();
    mFileName = "RoWrite_mp4_" + LanguageUtils.getCurrentTimestamp() + ".mp4";
    PathUri uri = UriUtils.createDefaultVideoUri(mActivity, mFileName);
    // The note's saved picture, decoded on the calling thread, fills the three opening frames
    // before the replay starts from blank.
    Bitmap bitmap = BitmapFactory.decodeFile(MediaFiles.getRoWritePath(mNote.getImageFileName()));
    // Work runs on the io scheduler; progress, errors and completion reach createExportObserver on
    // the main thread.
    createExportObservable(mActivity, bitmap,
        fastExportEnabled, uri.toString())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(createExportObserver(uri, mFileName));
  }

  private void pushFrame(boolean isKeyFrame) {
    try {
      // Example: a watermarked 1120x1680 frame scales by 9/14 to 720x1080; an unwatermarked
      // 1080x1620 frame scales by 2/3.
      Bitmap bitmap = Bitmap.createScaledBitmap(mVideoFrame, VIDEO_WIDTH, VIDEO_HEIGHT, true);
      bitmap.getPixels(mPixels, 0, VIDEO_WIDTH, 0, 0, VIDEO_WIDTH, VIDEO_HEIGHT);
      // A failed encoder ends the export here: stallAndFail throws, and Observable.create passes
      // the exception to the observer's onError.
      if (mEncoder.failed) {
        stallAndFail();
      }
      // Blocks until the one-slot queue is free; every frame passes the same mPixels array.
      mFrameQueue.put(new EncodedFrame(mPixels, isKeyFrame));
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }


  /**
   * Waits 800 ms, then throws a RuntimeException so the observable ends through onError instead of
   * onComplete.
   */
  private void stallAndFail() {
    try {
      Thread.sleep(800L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    throw new RuntimeException();
  }

  /**
   * Show Export finished tip dialog, or stop the encoder if the export was cancelled
   * @param uri mp4 file uri
   * @param fileName mp4 file Name
   */

  private void onExportFinished(PathUri uri, String fileName) {
    // Elapsed time since subscription, in whole seconds, is logged in both branches.
    if (!mCancelled) {
      MobclickAgent.onEventValue(mActivity,"video_time_success",null,
          (int)((System.currentTimeMillis() - mStartTime) / 1000));
      // Below Android Q the written file is added to the MediaStore here.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        MediaFiles.insertVideoToMediaStore(mActivity, uri, fileName);
      }
      if (mExportListener != null) mExportListener.onExportResult(uri);
      final TipDialog tipDialog
          = new TipDialog.TipBuilder(mActivity).setType(TipDialog.TipBuilder.TYPE_SUCCESS)
          .setMessage(mActivity.getString(R.string.export_video_completed)).create();
      tipDialog.show();
      // The tip closes itself after one second unless it is already dismissed.
      Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
              if (tipDialog.isShowing()) {
                tipDialog.dismiss();
              }
            }
          });
    } else {
      MobclickAgent.onEventValue(mActivity,"tap_export_cancel",null,
          (int)((System.currentTimeMillis() - mStartTime) / 1000));
      // Reached through onComplete after the loop broke on the cancel flag; the encoder is then
      // cancelled and interrupted.
      mEncoder.cancel();
      mEncoder.interrupt();
    }
  }


  private Observable<Integer> createExportObservable(final Context context, final Bitmap imageBitmap,
      final boolean fastExportEnabled, final String path) {
    return Observable.create(new ObservableOnSubscribe<Integer>() {
      @Override
      public void subscribe(@NonNull ObservableEmitter<Integer> observableEmitter)
          throws Exception {
        // Taken here so the logged durations cover the whole background run.
        mStartTime = System.currentTimeMillis();
        final int FRAME_RATE = 15;
        // total frame count of a fast export
        final int FAST_TOTAL_FRAMES = 133;
        int delta = 0;
        int pointsPerFrame = 0;
        long totalPoints = 0;
        int index = 0;

        DrawingHelper drawingHelper = new DrawingHelper();
        DrawingPath drawingPath = new DrawingPath();
        List<DrawingPath> operateList = mNote.getOperationArray();
        List<Point> totalPointList = new ArrayList<>();
        // Default true. It picks the frame size: 1120x1680 with watermark, 1080x1620 without.
        withWatermark = SettingsManager.getDefault().getBoolean("watermarke", true);
        mVideoWidth = withWatermark ? 1120 : 1080;
        mVideoHeight = withWatermark ? 1680 : 1620;
        mFrameQueue = new ArrayBlockingQueue<EncodedFrame>(1);
        // Created per run with the fixed 720x1080 output size and the destination URI string.
        mEncoder = new VideoEncoder(context, VIDEO_WIDTH, VIDEO_HEIGHT, mFrameQueue, path);

        mDrawing = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
        Canvas drawingCanvas = new Canvas(mDrawing);

        mVideoDisplayBitmap = Bitmap
            .createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
        Canvas videoDisplayCanvas = new Canvas(mVideoDisplayBitmap);

        if (withWatermark) {
          final Bitmap watermarkSource =
              LanguageUtils.isChinese() ? BitmapUtils.loadResourceBitmap(R.drawable.img_watermark_cn)
                  : BitmapUtils.loadResourceBitmap(R.drawable.img_watermark_en);
          // The watermark image is copied to a mutable bitmap, and the note background plus the
          // optional background picture are painted onto it at 20,20, the same inset the display
          // layer gets later.
          mWatermarkBitmap = watermarkSource.copy(Bitmap.Config.ARGB_8888, true);
          Bitmap bmpBackground = NoteUtils.loadBackgroundBitmap(mNote.getBgImgType(), watermarkSource);
          Bitmap bmpBackgroundImg = NoteUtils.loadBitmap(mNote.getBgFileName());
          Canvas drawBackgroundCanvas = new Canvas(mWatermarkBitmap);
          mMatrix.reset();
          mMatrix.postTranslate(20.0F, 20.0F);
          drawBackgroundCanvas.drawBitmap(bmpBackground, mMatrix, mPaint);
          if (bmpBackgroundImg != null) {
            drawBackgroundCanvas.drawBitmap(bmpBackgroundImg, mMatrix, mPaint);
          }
        } else {
          // Without a watermark, the background is copied to a mutable bitmap and the background
          // picture, if any, is drawn at its origin.
          mWatermarkBitmap = NoteUtils.loadBackgroundBitmap(mNote.getBgImgType(), mWatermarkBitmap);
          mWatermarkBitmap = mWatermarkBitmap.copy(mWatermarkBitmap.getConfig(), true);
          Bitmap bmpBackgroundImg = NoteUtils.loadBitmap(mNote.getBgFileName());
          if (bmpBackgroundImg != null) {
            Canvas drawBackgroundCanvas = new Canvas(mWatermarkBitmap);
            drawBackgroundCanvas.drawBitmap(bmpBackgroundImg, 0, 0, mPaint);
          }
        }

        mVideoFrame = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mVideoFrame);
        // Flags each path's end points for the switch below: a valid path's first point becomes 3
        // (single dot); otherwise the first point becomes 1 and the last becomes 2. Empty paths
        // contribute no points.
        for (DrawingPath item : operateList) {
          if (item.isEmpty()) {
            Logger.error(TAG, "getSaveObservable: path is empty!!!");
            continue;
          }
          item.getPoints();
          if (item.isValid()) {
            item.getFirstPoint().type = 3;
          } else {
            item.getFirstPoint().type = 1;
            item.getLastPoint().type = 2;
          }
          totalPointList.addAll(item.getPoints());
          totalPoints += item.getPointCount();
        }
        long highspeed = totalPoints / 210;

        // Fast export uses min(133, totalPoints) frames. Example: 1000 points gives delta 69 and a
        // base of 7, raised to 8; after 69 frames the loop drops to 7, so 69*8 + 64*7 = 1000
        // points across 133 frames.
        if (fastExportEnabled) {
          delta = (int) (totalPoints % FAST_TOTAL_FRAMES);
          pointsPerFrame = (int) ((totalPoints - delta) / FAST_TOTAL_FRAMES);
          mTotalFrames = (int) Math.min(FAST_TOTAL_FRAMES, totalPoints);

          if (delta > 0) {
            pointsPerFrame++;
          }
        } else {
          // Points per frame come from totalPoints/210. Above 360 (75810+ points) the video is
          // held near 360 s at 15 fps, e.g. 100000 points gives 19 per frame and 5264 frames. From
          // 12810 points it is 28, and from 420 points it is 14. Below that it is totalPoints/20,
          // at least 1, e.g. 300 points gives 15 per frame and 20 frames.
          if (highspeed > 360) {
            pointsPerFrame = Math.round((totalPoints) / (360 * FRAME_RATE * 1.0f));
          } else if (highspeed > 60) {
            pointsPerFrame = 28;
          } else if (highspeed > 1) {
            pointsPerFrame = 14;
          } else {
            long tempPointPerFram = totalPoints / 20;
            pointsPerFrame = (tempPointPerFram > 0) ? (int) tempPointPerFram : 1;
          }
          // Example: 5000 points at 14 per frame gives ceil(357.1) = 358 frames.
          mTotalFrames = (int) Math.ceil(totalPoints / (float) pointsPerFrame);
          long videoSeconds = totalPoints / (pointsPerFrame * FRAME_RATE);
          delta = 0;
        }

        mFinishedFrames = 0;
        mPixels = new int[VIDEO_WIDTH * VIDEO_HEIGHT];
        mEncoder.start();
        // Opening frames: the saved picture over the background, pushed three times.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        videoDisplayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        videoDisplayCanvas.drawBitmap(imageBitmap, 0, 0, mPaint);
        mMatrix.reset();
        mCanvas.drawBitmap(mWatermarkBitmap, mMatrix, mPaint);
        if (withWatermark) {
          mMatrix.postTranslate(20.0F, 20.0F);
        }
        mCanvas.drawBitmap(mVideoDisplayBitmap, mMatrix, mPaint);
        //Add 3 Frames before
        for (int i = 0; i < 3; i++) {
          pushFrame(false);
        }
        // Both layers are then cleared and the frame holds only the background, so the replay
        // starts blank.
        videoDisplayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mCanvas.drawBitmap(mWatermarkBitmap, 0, 0, mPaint);
        Matrix matrix = new Matrix();
        int lastRecognitionCount = -1;
        // A frame is emitted when n reaches lastRecognitionCount + pointsPerFrame, starting from
        // -1, so at 8 per frame frames follow points 7, 15, 23 and so on; a stroke end at the last
        // point overall also emits.
        for (int n = 0; n < totalPoints; n++) {
          if (mCancelled) {
            break;
          }
          // once the remainder frames are done, use one point less per frame
          if (delta > 0
              && mFinishedFrames == delta) {
            pointsPerFrame--;
            delta = 0;
          }
          Point point = totalPointList.get(n);
          // Empty paths add no points, so they are skipped here too.
          while (operateList.get(index).isEmpty()) {
            index++;
          }
          // index advances only at stroke ends (cases 2 and 3), keeping it on the path that owns
          // point n.
          DrawingPath item = operateList.get(index);
          // Pressure drawing is on unless the point's p equals 60000.
          boolean isDrawPresure = point.p != 60000;

          // Paint type 4 strokes are drawn straight onto the display layer; the others go onto the
          // mDrawing layer and are merged at stroke end.
          Canvas canvas =
              (item.getPaintType() == 4) ? videoDisplayCanvas : drawingCanvas;

          switch (point.type) {
            case 0:
              // move point
              drawingHelper.renderPathBounds(point, drawingPath, canvas, isDrawPresure);
              if (n == pointsPerFrame + lastRecognitionCount) {
                lastRecognitionCount = n;
                emitFrame(observableEmitter, item, false);
              }
              break;
            case 1:
              // Stroke start: the working layer is cleared and the reused drawingPath takes this
              // stroke's style.
              drawingCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
              copyPathStyle(item, drawingPath);
              drawingHelper.computePathBounds(point, drawingPath, isDrawPresure);
              if (n == pointsPerFrame + lastRecognitionCount) {
                lastRecognitionCount = n;
                emitFrame(observableEmitter, item, false);
              }
              break;
            case 2:
              // Stroke end: the finished stroke is blended into the display layer with its own
              // alpha, the working path is reset, and a key frame is emitted.
              if (!isDrawPresure) {
                drawingHelper.renderPathBounds(point, drawingPath, canvas, false);
              }
              drawingHelper.drawPathBounds(point, drawingPath, canvas, isDrawPresure);
              if (drawingPath.getPaintType() != 4) {
                mAlphaPaint.setAlpha(item.getPaintAlpha());
                videoDisplayCanvas.drawBitmap(mDrawing, matrix,
                    item.getPaintAlpha() == 255 ? mPaint : mAlphaPaint);
                mAlphaPaint.setAlpha(255);
              }
              drawingPath.reset();

              index++;
              if (n == pointsPerFrame + lastRecognitionCount || n == totalPointList.size() - 1) {
                lastRecognitionCount = n;
                emitFrame(observableEmitter, item, true);
              }
              break;
            case 3:
              // Single-point stroke: drawn as a dot and then handled like a stroke end.
              drawingCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
              copyPathStyle(item, drawingPath);
              drawingHelper.drawDot(point, drawingPath, canvas);
              drawingPath.reset();

              index++;
              if (drawingPath.getPaintType() != 4) {
                mAlphaPaint.setAlpha(item.getPaintAlpha());
                videoDisplayCanvas.drawBitmap(mDrawing, matrix,
                    item.getPaintAlpha() == 255 ? mPaint : mAlphaPaint);
                mAlphaPaint.setAlpha(255);
              }
              if (n == pointsPerFrame + lastRecognitionCount || n == totalPointList.size() - 1) {
                lastRecognitionCount = n;
                emitFrame(observableEmitter, item, true);
              }
              break;
            default:
              break;
          }
        }

        Logger.debug(TAG, "TotalFrame" + mTotalFrames + "mFinishedFrame" + mFinishedFrames);
        // Blocks the io thread until the encoder thread ends.
        mEncoder.join();
        // A failed conversion or save is known only once the encoder has ended.
        if (mEncoder.failed) {
          stallAndFail();
        }
        observableEmitter.onComplete();
      }
    });
  }

  /**
   * 初始化pathStyle
   *
   * @param item 原数据
   * @param des pathStyle
   */
  private void copyPathStyle(DrawingPath item, DrawingPath des) {
    // Called at each stroke start (cases 1 and 3), so the single reused drawingPath carries the
    // current stroke's type, color, width and alpha.
    des.setPaintType(item.getPaintType());
    des.setPaintColor(item.getPaintColor());
    des.setPaintWidth(item.getPaintWidth());
    des.setPaintAlpha(item.getPaintAlpha());
  }

  /**
   * Push one frame to VideoEncoder
   * @param observableEmitter Emit progress frame number
   * @param item path of emit frame
   * @param isKey whether the frame ends a path
   */


  private void emitFrame(ObservableEmitter<Integer> observableEmitter, DrawingPath item,
      boolean isKey) {
    // Counted before drawing so that drawFrame can compare it with mTotalFrames. Each frame
    // restarts from the background at the origin, then adds the display layer at the 20,20 inset
    // when watermarked.
    mFinishedFrames++;
    mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    mMatrix.reset();
    mCanvas.drawBitmap(mWatermarkBitmap, mMatrix, mPaint);
    if (withWatermark) {
      mMatrix.postTranslate(20.0F, 20.0F);
    }
    // Type 4 strokes and stroke ends are already on the display layer, so drawFrame is enough;
    // mid-stroke frames also overlay mDrawing with the stroke's alpha.
    if (item.getPaintType() == 4) {
      drawFrame();
    } else {
      Logger.debug(TAG, "drawVideoDisplay" + mVideoFrame.getWidth() + isKey);
      if (isKey) {
        drawFrame();
      } else {
        mCanvas.drawBitmap(mVideoDisplayBitmap, mMatrix, mPaint);
        mAlphaPaint.setAlpha(item.getPaintAlpha());
        mCanvas.drawBitmap(mDrawing, mMatrix,
            item.getPaintAlpha() == 255 ? mPaint : mAlphaPaint);
        mAlphaPaint.setAlpha(255);
        pushFrame(false);
      }
    }
    // The count goes to the observer; a failed encoder instead raises the same 800 ms-delayed
    // exception as stallAndFail.
    if (!mEncoder.failed) {
      observableEmitter.onNext(mFinishedFrames);
    } else {
      try {
        Thread.sleep(800L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      throw new RuntimeException();
    }
  }

  /**
   * Draw the display layer and push a frame; after the last frame,
   * add 22 trailing frames and a final key frame
   */
  private void drawFrame() {
    mCanvas.drawBitmap(mVideoDisplayBitmap, mMatrix, mPaint);
    // On the last counted frame the final image is held: 22 more frames report progress straight
    // to the listener, then a key frame follows. Example: with 133 frames these report 133 to 154
    // of 155, and emitFrame then emits 155, which equals max and closes the dialog.
    if (mFinishedFrames == mTotalFrames) {
      for (int i = 0; i < 22; i++) {
        pushFrame(false);
        mProgressListener.onProgressChange(mTotalFrames + 22, mFinishedFrames++);
      }
      pushFrame(true);
    } else {
      pushFrame(false);
    }
  }


  /**
   * Main-thread observer: relays counts against a max of mTotalFrames + 22, the 22 being the
   * trailing frames that drawFrame adds.
   */
  private DisposableObserver<Integer> createExportObserver(final PathUri uri, final String fileName) {
    return new DisposableObserver<Integer>() {

      @Override public void onNext(@NonNull Integer integer) {
        if (mProgressListener != null) {
          mProgressListener.onProgressChange(mTotalFrames + 22, integer);
        }
      }

      // Any exception from the export, including the encoder-failure RuntimeException, lands here:
      // an error tip shows for one second, the encoder is cancelled and interrupted if created,
      // and the progress dialog is closed.
      @Override public void onError(@NonNull Throwable e) {
        Logger.debug(TAG, "onError");
        final TipDialog tipDialog
            = new TipDialog.TipBuilder(mActivity).setType(TipDialog.TipBuilder.TYPE_ERROR)
            .setMessage(mActivity.getString(R.string.export_video_export_error)).create();
        tipDialog.show();
        Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Long>() {
              @Override
              public void accept(Long aLong) throws Exception {
                if (tipDialog.isShowing()) {
                  tipDialog.dismiss();
                }
              }
            });
        if (mEncoder != null) {
          mEncoder.cancel();
          mEncoder.interrupt();
        }
        if (mProgressListener != null) mProgressListener.onError();
      }

      // Reached after the loop ends normally or by cancellation; onExportFinished tells the two
      // apart.
      @Override public void onComplete() {
        Logger.debug(TAG, "onComplete");
        onExportFinished(uri, fileName);
      }
    };
  }

  /**
   * Overwritten inside startExport, so a listener set before export() does not stay in place.
   */
  public void setProgressListener(ExportProgressListener progressListener) {
    this.mProgressListener = progressListener;
  }

  /**
   * Receives the video URI after a successful, uncancelled export.
   */
  public void setExportListener(ExportResultListener exportListener) {
    this.mExportListener = exportListener;
  }

}
