/*
 * Turns the reactive Retrofit endpoints of CloudServerApi into calls that return a ResultData
 * holder. Each request method subscribes on ImmediateThinScheduler, which runs the subscription on
 * the calling thread, so the holder carries the reply or an error code by return time only when
 * the source also emits on that thread. Successful bodies go to setData, and failures go through
 * the static cloudHandleError chain. That chain turns a Throwable into an HTTP status or
 * STATUS_NETWORK_ERROR and, for the unauthorized-gateway status, asks the routed login service to
 * kick the user. All subscriptions share one CompositeDisposable owned by the singleton until
 * shutdown.
 */
package com.calnefen.rydrawing.cloud.network;

import android.text.TextUtils;

import com.google.gson.Gson;
import app.login.LoginService;

import com.calnefen.login.api.KickInfo;
import com.calnefen.rydrawing.cloud.CloudConstants;
import com.calnefen.rydrawing.cloud.model.CloudErrorCode;
import com.calnefen.rydrawing.cloud.proto.CategoryProto;
import com.calnefen.rydrawing.cloud.proto.NoteProto;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.util.Logger;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.schedulers.ImmediateThinScheduler;

import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

public class CloudConnectClient {

    private static final String TAG = "CloudConnectClient";

    private CloudHttpClient cloudHttpClient;
    private CloudServerApi cloudServerApi;

    /**
     * Holds the subscriptions that were still running when tracked; finished ones are removed at
     * once by release.
     */
    private CompositeDisposable compositeDisposable;

    /**
     * Private so that getInstance is the only way to get a client; the API proxy is built once
     * from the shared CloudHttpClient.
     */
    private CloudConnectClient() {
        cloudHttpClient = CloudHttpClient.getInstance();
        compositeDisposable = new CompositeDisposable();

        cloudServerApi = cloudHttpClient.getService(CloudServerApi.class);
    }

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile CloudConnectClient sInstance;

    /**
     * Lazily creates the single client; the second null check under the lock stops two racing
     * threads from each building one.
     */
    public static CloudConnectClient getInstance() {
        if (sInstance == null) {
            synchronized (CloudConnectClient.class) {
                if (sInstance == null) {
                    sInstance = new CloudConnectClient();
                }
            }
        }
        return sInstance;
    }

    /**
     * Disposes every pending subscription. The singleton is never recreated, and a disposed
     * CompositeDisposable disposes anything added to it later, so subscriptions tracked after this
     * are cancelled as they are added.
     */
    public void shutdown() {
        compositeDisposable.dispose();
    }

    public CloudServerApi getCloudServerApi() {
        return cloudServerApi;
    }

    /**
     * Removes d from the composite only once it has terminated or been cancelled; a still-running
     * subscription stays so shutdown can cancel it. Null is ignored.
     */
    private void release(Disposable d) {
        if (d != null && d.isDisposed()) {
            compositeDisposable.delete(d);
        }
    }

    /**
     * Adds first and then releases: a subscription that already ran to its end on the calling
     * thread reports itself disposed and is dropped right away, so the composite keeps only
     * requests still in flight.
     */
    private void track(Disposable d) {
        compositeDisposable.add(d);
        release(d);
    }

    /**
     * Fetches the default category. Every request method below follows this shape: a fresh
     * ResultData captured by both callbacks gets the decoded body on success or the code from
     * cloudHandleError on failure, and it is returned once subscribe comes back.
     */
    public ResultData<CategoryProto.CategoryResp> getDefaultCategory() {
        final ResultData<CategoryProto.CategoryResp> data = new ResultData<>();

        // ImmediateThinScheduler does not switch threads, so the request starts inside subscribe
        // on the caller's thread.
        track(cloudServerApi.getDefaultCategory()
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<CategoryProto.CategoryResp>() {
                               @Override
                               public void accept(CategoryProto.CategoryResp categoryResp) throws Exception {
                                   data.setData(categoryResp);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Example: an HttpException with status 500 stores 500, while an
                                // IOException from a dropped connection stores
                                // STATUS_NETWORK_ERROR.
                                data.setErrorCode(CloudConnectClient.cloudHandleError(throwable));
                            }
                        }
                ));

        return data;
    }

    /**
     * Posts the category as a protobuf body to the create endpoint; the reply is stored the same
     * way as in getDefaultCategory.
     */
    public ResultData<CategoryProto.CategoryResp> addCategory(CategoryProto.Category category) {
        final ResultData<CategoryProto.CategoryResp> data = new ResultData<>();

        track(cloudServerApi.addCategory(category)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<CategoryProto.CategoryResp>() {
                               @Override
                               public void accept(CategoryProto.CategoryResp categoryResp) throws Exception {
                                   data.setData(categoryResp);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                data.setErrorCode(CloudConnectClient.cloudHandleError(throwable));
                            }
                        }
                ));

        return data;
    }

    /**
     * Posts changes to an existing category; result handling matches addCategory.
     */
    public ResultData<CategoryProto.CategoryResp> updateCategory(CategoryProto.Category category) {
        final ResultData<CategoryProto.CategoryResp> data = new ResultData<>();

        track(cloudServerApi.updateCategory(category)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<CategoryProto.CategoryResp>() {
                               @Override
                               public void accept(CategoryProto.CategoryResp categoryResp) throws Exception {
                                   data.setData(categoryResp);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                data.setErrorCode(CloudConnectClient.cloudHandleError(throwable));
                            }
                        }
                ));

        return data;
    }

    /**
     * Uses Flowable's subscribeOn/subscribe instead of Observable's because CloudServerApi declares
     * pullCategory with return type Flowable rather than Observable.
     */
    public ResultData<CategoryProto.CategoryResp> pullCategory(String cateId) {
        final ResultData<CategoryProto.CategoryResp> data = new ResultData<>();

        // The cateId becomes a path segment of the request URL.
        track(cloudServerApi.pullCategory(cateId)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<CategoryProto.CategoryResp>() {
                               @Override
                               public void accept(CategoryProto.CategoryResp categoryResp) throws Exception {
                                   data.setData(categoryResp);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                data.setErrorCode(CloudConnectClient.cloudHandleError(throwable));
                            }
                        }
                ));
        return data;
    }

    /**
     * Posts the whole note as protobuf to the draw endpoint and stores the NoteResp reply.
     */
    public ResultData<NoteProto.NoteResp> updateNote(NoteProto.Note note) {
        final ResultData<NoteProto.NoteResp> data = new ResultData<>();
        track(cloudServerApi.updateNote(note)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<NoteProto.NoteResp>() {
                               @Override
                               public void accept(NoteProto.NoteResp noteResp) throws Exception {
                                   data.setData(noteResp);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                data.setErrorCode(CloudConnectClient.cloudHandleError(throwable));
                            }
                        }
                ));
        return data;
    }

    /**
     * Requests one note; serverOprNo and noteId are sent as query parameters of a GET.
     */
    public ResultData<NoteProto.NoteResp> pullNote(int serverOprNo, String noteId) {
        final ResultData<NoteProto.NoteResp> data = new ResultData<>();

        track(cloudServerApi.pullNote(serverOprNo, noteId)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<NoteProto.NoteResp>() {
                               @Override
                               public void accept(NoteProto.NoteResp noteResp) throws Exception {
                                   data.setData(noteResp);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                data.setErrorCode(CloudConnectClient.cloudHandleError(throwable));
                            }
                        }
                ));
        return data;
    }

    /**
     * Creates a note on the server; unlike updateNote, the reply is a SimpleResp rather than a
     * NoteResp.
     */
    public ResultData<SimpleRespProto.SimpleResp> addNewNote(NoteProto.Note note) {
        final ResultData<SimpleRespProto.SimpleResp> data = new ResultData<>();

        track(cloudServerApi.addNote(note)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<SimpleRespProto.SimpleResp>() {
                               @Override
                               public void accept(SimpleRespProto.SimpleResp simpleResp) throws Exception {
                                   data.setData(simpleResp);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                data.setErrorCode(CloudConnectClient.cloudHandleError(throwable));
                            }
                        }
                ));

        return data;
    }

    /**
     * Asks the note-ids endpoint for cloud update data, passing globalSyncDate unchanged as a
     * query parameter.
     */
    public ResultData<SimpleRespProto.ClusterResp> getCloudUpdateData(String globalSyncDate) {
        final ResultData<SimpleRespProto.ClusterResp> data = new ResultData<>();

        track(cloudServerApi.getCloudUpdateData(globalSyncDate)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<SimpleRespProto.ClusterResp>() {
                               @Override
                               public void accept(SimpleRespProto.ClusterResp simpleResp) throws Exception {
                                   data.setData(simpleResp);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                data.setErrorCode(CloudConnectClient.cloudHandleError(throwable));
                            }
                        }
                ));

        return data;
    }

    /**
     * Fetches storage usage as raw text. Because the endpoint returns Response<ResponseBody>,
     * Retrofit hands every HTTP status to the success callback, so non-2xx replies land there
     * rather than in the error callback.
     */
    public ResultData<String> getCloudCapacity() {
        final ResultData<String> data = new ResultData<>();
        track(cloudServerApi.getCloudCapacity()
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<Response<ResponseBody>>() {
                               @Override
                               public void accept(Response<ResponseBody> response) throws Exception {
                                   // The HTTP status is stored as the error code for every reply,
                                   // 200 included.
                                   data.setErrorCode(response.code());
                                   // body() is null for non-2xx replies, so the data becomes an
                                   // empty string in that case.
                                   data.setData(response.body() != null? response.body().string() : "");
                                   // Passes the error body when there is no success body. The text
                                   // already read goes in as the data fallback, which
                                   // cloudHandleError parses if the body yields empty text.
                                   cloudHandleError(response.code(), (response.body() != null ? response.body() : response.errorBody()), data.getData());
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                data.setErrorCode(CloudConnectClient.cloudHandleError(throwable));
                            }
                        }
                ));
        return data;
    }

    /**
     * Maps a failure to a code. Only an HttpException carries a status, which is taken from its
     * response together with the error body; any other Throwable yields STATUS_NETWORK_ERROR.
     */
    public static int cloudHandleError(Throwable exception) {
        int code = CloudConstants.STATUS_NETWORK_ERROR;
        if (exception instanceof HttpException) {
            Response<?> response = ((HttpException) exception).response();
            code = cloudHandleError(response.code(), response.errorBody());
        }
        return code;
    }

    /**
     * Form with no fallback text, so only the error body can supply the JSON.
     */
    public static int cloudHandleError(int code, ResponseBody errorBody) {
        return cloudHandleError(code, errorBody, "");
    }

    /**
     * Returns code unchanged in every case. The kick is a side effect that runs only when code
     * equals CloudErrorCode.UNAUTHORIZED_GATEWAY and errorBody is non-null.
     */
    public static int cloudHandleError(int code, ResponseBody errorBody, String data) {
        if (code == CloudErrorCode.UNAUTHORIZED_GATEWAY && errorBody != null) {
            KickInfo kickInfo = null;
            try {
                // string() consumes the body. Text read here replaces data when it is non-empty,
                // so data only matters when the body is empty.
                String errorMsg = errorBody.string();

                if (!TextUtils.isEmpty(errorMsg)) {
                    data = errorMsg;
                }

                if (!TextUtils.isEmpty(data)) {
                    // A malformed string throws here and jumps to the catch, which skips the kick.
                    CommonResponseBody responseBody = new Gson().fromJson(data, CommonResponseBody.class);

                    // error code 1409 carries the kick details in its data field
                    if (null != responseBody && responseBody.getErrorCode() == 1409) {
                        kickInfo = new Gson().fromJson(responseBody.getData(), KickInfo.class);
                    }
                }


                // The login service is found by route path. kickUser is called even with a null
                // kickInfo, as happens when the error code is not 1409 or the text was empty.
                LoginService loginService = (LoginService) com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/login/service")
                        .navigation();
                if (null != loginService) {
                    loginService.kickUser(kickInfo);
                }
            } catch (Exception e) {
                // Any read, parse or routing failure is only logged; the caller still gets the
                // original code.
                Logger.error(TAG, "cloudHandleError: message = " + e.getMessage());
            }
        }

        return code;
    }
}
