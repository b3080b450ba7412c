/*
 * Process-wide singleton that runs the flow for saving a shared note into the user's own notes. A
 * LabelItem on RxBus, handled 800 ms later on the main thread, starts onSaveRequest. onSaveRequest
 * stores sign, noteId and oprNo and either opens the login dialog or downloads a thumbnail and
 * opens CopyNotePreviewDialog with those same values. copyNote calls the server copy endpoint,
 * writes the returned cluster to the local database and reports the outcome with toasts.
 * initialize must run before getInstance. All subscriptions live in one CompositeDisposable until
 * disposeAll.
 */
package com.calnefen.rydrawing.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.GlideFacade;
import com.calnefen.rydrawing.base.ActivityTracker;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.cloud.model.CloudErrorCode;
import com.calnefen.rydrawing.cloud.model.ShareNoteThumbnail;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto;
import com.calnefen.rydrawing.cloud.sync.CloudDbManager;
import com.calnefen.rydrawing.cloud.sync.ServerSyncStep;
import com.calnefen.rydrawing.cloud.task.NoteParentTask;
import com.calnefen.rydrawing.cloud.task.TaskExecutor;
import com.calnefen.rydrawing.event.IntValue;
import com.calnefen.rydrawing.event.LabelItem;
import com.calnefen.rydrawing.event.NamedItem;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.event.StringValue;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CopyNotePreviewDialog;
import com.calnefen.rydrawing.widget.dialog.LoginDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

public class ShareNoteManager {
    private static final String TAG = ShareNoteManager.class.getSimpleName();

    /**
     * volatile so the double-checked locking in initialize publishes a fully built instance.
     */
    private static volatile ShareNoteManager instance;

    /**
     * Application context, so activities are started with FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;

    /**
     * Set only through setPendingSave and cleared at the start of each save request.
     */
    private NamedItem pendingSave;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * sign, noteId and oprNo hold the latest request and are copied into every dialog intent.
     */
    private String sign;
    private String noteId;
    private int oprNo;
    private static final int DEFAULT_TYPE = 1;

    /**
     * Kept so that a new copy or thumbnail request can cancel the one still in flight.
     */
    private io.reactivex.disposables.Disposable copyDisposable;
    private io.reactivex.disposables.Disposable thumbnailDisposable;

    private ActivityTracker bus;

    /**
     * Thumbnail of the latest request, null until loaded or when loading yields nothing.
     */
    private Bitmap previewBitmap;

    /**
     * Throws instead of creating the instance, because construction needs a Context.
     */
    public static ShareNoteManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        }
        return instance;
    }

    // login dialog
    private void launchLoginDialog() {
        postDismissEvent();
        Intent intent = new Intent(context, LoginDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key_sign", sign);
        intent.putExtra("key_note_id", noteId);
        intent.putExtra("key_opr_no", oprNo);
        context.startActivity(intent);
    }


    // copy note
    public void onSaveRequest(String sign, String noteId, int oprNo) {
        this.sign = sign;
        this.noteId = noteId;
        this.oprNo = oprNo;
        pendingSave = null;
        previewBitmap = null;
        boolean loggedIn = LoginHelper.isLogin();
        if (loggedIn) {
            downloadThumbnail(noteId, sign);
        } else {
            launchLoginDialog();
        }
    }

    public void postPreviewEvent() {
        // Posts IntValue(1), while postDismissEvent posts IntValue(0); subscribers tell the two
        // apart by value.
        RxBus.getInstance().post(new IntValue(DEFAULT_TYPE));
    }

    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    /**
     * Reposts the stored save request as a sticky event, so a subscriber that registers later still
     * receives it. Does nothing when no request is stored.
     */
    public void repostPendingSave() {
        if (pendingSave != null) {
            RxBus.getInstance().postSticky(pendingSave);
        }
    }

    /**
     * Blocks until Glide finishes, so it has to run off the main thread; here it runs inside the
     * io-scheduled flatMap. A null or empty url, or any load failure, returns null.
     * Integer.MIN_VALUE is Glide's original-size marker, and disk caching is turned off.
     */
    private Bitmap loadThumbnail(Context context, String url) {
        Bitmap ret = null;
        if (!TextUtils.isEmpty(url)) {
            try {
                ret = GlideFacade.getGlideRequests(context)
                        .asBitmap()
                        .load(url)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                        .submit()
                        .get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void postDismissEvent() {
        RxBus.getInstance().post(new IntValue(0));
    }

    /**
     * A later call returns the existing instance and ignores its argument.
     */
    public static ShareNoteManager initialize(Context appContext) {
        if (instance == null) {
            synchronized (ShareNoteManager.class) {
                if (instance == null) {
                    instance = new ShareNoteManager(appContext.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Both bus subscriptions last for the life of the instance, until disposeAll.
     */
    private ShareNoteManager(Context appContext) {
        context = appContext;

        bus = AppHolder.getApp();

        // Save request, handled after an 800 ms delay
        disposables.add(RxBus.getInstance()
                .observe(LabelItem.class)
                .delay(800L, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<LabelItem>() {
                    @Override
                    public void accept(LabelItem labelItem) throws Exception {
                        // Each event overwrites the stored request, so only the latest one decides
                        // which dialog opens.
                        onSaveRequest(labelItem.sign, labelItem.noteId, labelItem.oprNo);
                    }
                }));

        // Save successfully!
        disposables.add(RxBus.getInstance()
                .observe(StringValue.class)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<StringValue>() {
                    @Override
                    public void accept(StringValue stringValue) throws Exception {
                        // Any StringValue, whatever its content, logs the analytics event and
                        // shows the success toast.
                        AnalyticsTracker.requireInstance().trackEvent("tap_save_to_my_rowrite");
                        ToastUtils.makeToast(context, R.string.social_share_save_page_success, Toast.LENGTH_SHORT)
                                .show();
                    }
                }));

    }


    /**
     * Cancels an earlier copy still in flight. When offline it shows a toast and sends nothing.
     * The local save runs on the io thread before the code reaches the main thread. Code 0 shows
     * nothing, 1601 shows the already-saved tip, and any other code shows the failure toast.
     */
    public void copyNote(String sign, String uuid, int category) {
        if (copyDisposable != null && !copyDisposable.isDisposed()) {
            copyDisposable.dispose();
            // delete removes the handle from the set without disposing it a second time.
            disposables.delete(copyDisposable);
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.makeToast(context, R.string.system_msg_no_network, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        copyDisposable = CloudConnectClient.getInstance()
                .getCloudServerApi()
                .copyNote(sign, uuid, category)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(new io.reactivex.functions.Function<SimpleRespProto.SimpleClusterResp, ObservableSource<Integer>>() {
                    @Override
                    public ObservableSource<Integer> apply(SimpleRespProto.SimpleClusterResp simpleClusterResp) throws Exception {
                        int code;
                        if (simpleClusterResp != null) {
                            code = simpleClusterResp.getErrorCode();
                            if (simpleClusterResp.getErrorCode() == 0) {
                                // The cluster is written locally only on code 0; if this throws,
                                // the error consumer shows the failure toast.
                                saveClusterLocally(simpleClusterResp.getCluster());
                            }
                        } else {
                            Logger.error(TAG, "copyNoteAsync resultData IS null !!");
                            // The negative code falls into the generic failure toast.
                            code = -10000;
                        }
                        return Observable.just(code);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Integer>() {
                    @Override
                    public void accept(Integer code) throws Exception {
                        // 1601: the page was already saved
                        if (CloudErrorCode.NOTE_ALREADY_EXIST == code) {
                            ToastUtils.makeToast(context, R.string.social_share_save_page_exist_tip, Toast.LENGTH_SHORT)
                                    .show();
                        } else if (code != 0) {
                            ToastUtils.makeToast(context, R.string.social_share_save_page_fail, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.logInfo(TAG, "onError = " + throwable.getMessage());
                        ToastUtils.makeToast(context, R.string.social_share_save_page_fail, Toast.LENGTH_SHORT).show();
                    }
                });
        disposables.add(copyDisposable);
    }


    /**
     * Converts the cluster to a NotesUpdate and runs it as a single NoteParentTask with no parent
     * uuid. The task is added to the list handed to the executor before runAll.
     */
    private void saveClusterLocally(SimpleRespProto.Cluster cluster) {

        NotesUpdate update = ServerSyncStep.toNotesUpdate(cluster);
        ArrayList tasks = new ArrayList<>();
        TaskExecutor taskExecutor = new TaskExecutor(tasks, 1, true);
        CloudDbManager dbManager = new CloudDbManager(DatabaseHelper.getInstance().getSession());

        NoteParentTask task = new NoteParentTask<>(taskExecutor, update, dbManager);
        task.setParentUuid(null);
        tasks.add(task);
        taskExecutor.runAll();
    }

    // thumbnail
    private void downloadThumbnail(String noteId, String sign) {
        if (thumbnailDisposable != null && !thumbnailDisposable.isDisposed()) {
            thumbnailDisposable.dispose();
            disposables.delete(thumbnailDisposable);
        }
        thumbnailDisposable = CloudConnectClient.getInstance()
                .getCloudServerApi()
                .getShareNoteThumbnail(noteId, sign)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(new io.reactivex.functions.Function<Response<ResponseBody>, ObservableSource<Bitmap>>() {
                    @Override
                    public ObservableSource<Bitmap> apply(Response<ResponseBody> response) throws Exception {
                        int resultCode = response.code();
                        String thumbUrl = null;
                        if (resultCode == 200) {
                            thumbUrl = parseThumbnailUrl(response);
                        } else {
                            Logger.logInfo(TAG, "downloadNoteThumbnail: resultCode = " + resultCode);
                        }
                        Bitmap bitmap = loadThumbnail(context, thumbUrl);
                        return bitmap == null ? Observable.<Bitmap>empty() : Observable.just(bitmap);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        // showPreview stores the bitmap, so the completion action that follows
                        // sees it as non-null and does not open a second preview.
                        showPreview(bitmap);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.logInfo(TAG, "downloadNoteThumbnail onError = " + throwable.getMessage());
                        // On error no preview opens; only the failure toast shows.
                        ToastUtils.makeToast(context, R.string.social_share_save_page_fail, Toast.LENGTH_SHORT).show();
                    }
                }, new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        // No thumbnail: the preview still opens, without an image.
                        if (previewBitmap == null) {
                            showPreview(null);
                        }
                    }
                });
        disposables.add(thumbnailDisposable);
    }

    /**
     * Parses the body as a CommonResponseBody and then its data as a ShareNoteThumbnail. Any
     * failure, including a null body, returns "", which loadThumbnail treats as no url.
     */
    private String parseThumbnailUrl(Response<ResponseBody> response) {
        ShareNoteThumbnail result = null;
        String thumbUrl = "";
        try {
            String body = response.body().string();
            com.google.gson.Gson gson = new com.google.gson.Gson();
            CommonResponseBody responseBody = gson.fromJson(body, CommonResponseBody.class);
            if (responseBody != null && responseBody.getData() != null) {
                result = gson.fromJson(responseBody.getData(), ShareNoteThumbnail.class);
            }
            if (result != null) {
                thumbUrl = result.thumbUrl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumbUrl;
    }


    /**
     * The preview event is posted first. The bitmap is stored before startActivity, so
     * getPreviewBitmap already returns it when the activity is launched.
     */
    private void showPreview(Bitmap bitmap) {
        postPreviewEvent();
        previewBitmap = bitmap;
        Intent intent = new Intent(context, CopyNotePreviewDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key_sign", sign);
        intent.putExtra("key_note_id", noteId);
        intent.putExtra("key_opr_no", oprNo);
        context.startActivity(intent);
    }

    public void setPendingSave(NamedItem pendingSave) {
        this.pendingSave = pendingSave;
    }

    /**
     * Ends both bus subscriptions and any request in flight. A disposed CompositeDisposable
     * disposes anything added later, so a later copyNote or downloadThumbnail is cancelled at
     * once, while the instance itself stays in place.
     */
    public void disposeAll() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }
}
