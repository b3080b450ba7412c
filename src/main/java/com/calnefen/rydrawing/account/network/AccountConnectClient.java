/*
 * Sends the account feature's HTTP requests through one shared client and turns their responses
 * into DataBridge results for IServlet callers. Each request method builds a JSON body where
 * needed, gets an Observable or Call from the Retrofit AccountServerApi, and passes the Observable
 * to track. track keeps the subscription in one CompositeDisposable until it ends, so close can
 * cancel whatever is still running. The DataBridge wrappers map a 200 response to a success code
 * plus the body text and any other status to a failure code. They then pass the response to
 * handleErrorToken, which reads the server's error code and reports certain codes to
 * AccountManager as a kick.
 */
package com.calnefen.rydrawing.account.network;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import com.calnefen.login.api.KickInfo;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.service.AccountServerApi;
import com.calnefen.rydrawing.net.ConnectService;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.servlet.IServlet;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.util.Logger;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.schedulers.ImmediateThinScheduler;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class AccountConnectClient {
    public static final String TAG = "AccountConnectClient";
    /**
     * Volatile is what makes the double-checked locking in getInstance correct: without it another
     * thread could see a non-null reference to an object whose fields are not yet set.
     */
    private static volatile AccountConnectClient sInstance;
    /**
     * Media type given to every JSON request body built in this class.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Both fields are set once, when the singleton is constructed, so every request goes through
     * the same AccountServerApi instance.
     */
    private ConnectService connectService = ConnectService.getInstance();
    private AccountServerApi apiService =
            connectService.getService(AccountServerApi.class);
    /**
     * Shared by all requests started through track; entries are removed as each request finishes.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private AccountConnectClient() {
    }

    public static AccountConnectClient getInstance() {
        if (sInstance == null) {
            synchronized (AccountConnectClient.class) {
                if (sInstance == null) {
                    sInstance = new AccountConnectClient();
                }
            }

        }
        return sInstance;
    }

    /**
     * clear disposes every subscription still tracked and empties the container but leaves it
     * usable, unlike dispose, so requests started after close are still tracked.
     */
    public void close() {
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.clear();
        }
    }

    /**
     * No subscribeOn is applied, so the request is subscribed on the caller's thread.
     */
    public void sendImmediateRequest(Consumer<Response<ResponseBody>> onNext,
                                     Consumer<Throwable> onError, String full_url) {
        track(apiService.sendGetRequest(full_url), onNext, onError);
    }

    /**
     * Subscribes and keeps the subscription in compositeDisposable only until it terminates.
     */
    private void track(Observable<Response<ResponseBody>> source,
                       Consumer<Response<ResponseBody>> onNext, Consumer<Throwable> onError) {
        // Holder for the subscription's own Disposable, which is needed inside doFinally but only
        // exists once subscribe returns; if the source ends during subscribe, holder is still null
        // there and nothing is deleted.
        final AtomicReference<Disposable> holder = new AtomicReference<>();
        Disposable disposable = source
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        Disposable d = holder.get();
                        if (d != null) {
                            compositeDisposable.delete(d);
                        }
                    }
                })
                .subscribe(onNext, onError);
        holder.set(disposable);

        // Covers the case where the source already ended inside subscribe: the finished observer
        // reports isDisposed, so it is added and removed again at once instead of staying in the
        // container.
        compositeDisposable.add(disposable);
        if (disposable.isDisposed()) {
            compositeDisposable.delete(disposable);
        }
    }

    /**
     * Returns the same DataBridge it was given; it carries a result on return only if the source
     * emitted synchronously on this thread, otherwise it is filled later.
     */
    public DataBridge sendImmediateRequest(String full_url, final DataBridge data) {
        sendImmediateRequest(new Consumer<Response<ResponseBody>>() {

            @Override
            public void accept(Response<ResponseBody> response) throws Exception {
                try {
                    int responseCode = response.code();
                    if (responseCode == 200) {
                        // The body can be read only once, so its text is kept and handed to
                        // handleErrorToken as a backup.
                        String result = response.body().string();
                        data.setResultCode(DataBridge.RESULT_CODE_SUCCESS);
                        data.setPlainResult(result);
                        // Called on 200 too, because the server can put an error code in the JSON
                        // of a successful HTTP response; this wrapper notifies no servlet.
                        handleErrorToken(responseCode, response, result);

                    } else {
                        handleErrorToken(responseCode, response);
                        data.setResultCode(DataBridge.RESULT_CODE_FAILED);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "request error" + e.getMessage());
                    data.setResultCode(DataBridge.RESULT_CODE_FAILED);
                }
            }
        }, new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e(TAG, "request error" + throwable.getMessage());
                data.setResultCode(DataBridge.RESULT_CODE_FAILED);
            }
        }, full_url);
        return data;
    }

    public void sendPlainRequest(
            Consumer<Response<ResponseBody>> onNext,
            Consumer<Throwable> onError, String full_url) {
        // Runs the request on the IO scheduler; with no observeOn, the callbacks also run off the
        // calling thread, so servlets must not assume the main thread.
        track(apiService.sendGetRequest(full_url)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()), onNext, onError);
    }

    public void sendGetRequest(String full_url, final DataBridge data,
                               final IServlet servlet) {
        sendPlainRequest(new Consumer<Response<ResponseBody>>() {

            @Override
            public void accept(Response<ResponseBody> response) throws Exception {
                try {
                    int responseCode = response.code();
                    if (responseCode == 200) {
                        String result = response.body().string();
                        data.setResultCode(DataBridge.RESULT_CODE_SUCCESS);
                        data.setPlainResult(result);
                        // The servlet gets the result before any kick handling; if receive throws,
                        // the catch marks the data failed and calls receive again.
                        servlet.receive(data);
                        handleErrorToken(responseCode, response, result);

                    } else {
                        handleErrorToken(responseCode, response);
                        data.setResultCode(DataBridge.RESULT_CODE_FAILED);
                        servlet.receive(data);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "request error" + e.getMessage());
                    data.setResultCode(DataBridge.RESULT_CODE_FAILED);
                    servlet.receive(data);
                }
            }
        }, new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.error(TAG, "request error:" + throwable.getMessage());
                data.setResultCode(DataBridge.RESULT_CODE_FAILED);
                servlet.receive(data);
            }
        }, full_url);
    }

    /**
     * bodyJson is sent as is, with no check that it is valid JSON.
     */
    public void sendPostRequest(Consumer<Response<ResponseBody>> onNext,
                                Consumer<Throwable> onError, String full_url, String bodyJson) {
        RequestBody body = RequestBody
                .create(JSON, bodyJson);

        track(apiService.sendPostRequest(full_url, body)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()), onNext, onError);
    }

    public void sendPostRequestSync(
            Consumer<Response<ResponseBody>> onNext,
            Consumer<Throwable> onError, String full_url, Object body) {
        // Serialises the body object with a new Gson each call, so only Gson's default rules
        // apply.
        String bodyJson = new Gson().toJson(body);
        RequestBody requestBody = RequestBody
                .create(JSON, bodyJson);
        Logger.debug(TAG, bodyJson);

        // ImmediateThinScheduler runs the subscription at once on the calling thread; whether the
        // response has arrived when this returns depends on the source emitting synchronously.
        track(apiService.sendPostRequest(full_url, requestBody)
                .subscribeOn(ImmediateThinScheduler.INSTANCE), onNext, onError);
    }

    public void sendPostRequest(String full_url, final DataBridge data,
                                final String bodyJson, final IServlet servlet) {
        sendPostRequest(new Consumer<Response<ResponseBody>>() {

            @Override
            public void accept(Response<ResponseBody> response) throws Exception {
                try {
                    // Read before the status check; null when the header is absent, and only
                    // stored on a 200 response.
                    String token = response.headers().get("token");
                    int responseCode = response.code();
                    Log.e(TAG, "ResponseBody code:" + responseCode);
                    if (responseCode == 200) {
                        String result = response.body().string();
                        data.setResultCode(DataBridge.RESULT_CODE_SUCCESS);
                        data.setPlainResult(result);
                        data.setToken(token);
                        servlet.receive(data);
                        handleErrorToken(responseCode, response, result);

                    } else {
                        handleErrorToken(responseCode, response);
                        // Stores the raw HTTP status, for example 500, rather than
                        // RESULT_CODE_FAILED, unlike the GET wrapper, so servlets can tell
                        // statuses apart.
                        data.setResultCode(responseCode);
                        servlet.receive(data);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "request error" + e.getMessage());
                    data.setResultCode(DataBridge.RESULT_CODE_FAILED);
                    servlet.receive(data);
                }
            }
        }, new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e(TAG, "request error" + throwable.getMessage());
                data.setResultCode(DataBridge.RESULT_CODE_FAILED);
                servlet.receive(data);
            }
        }, full_url, bodyJson);
    }

    public void sendPostRequest(String full_url, final DataBridge data,
                                final Object bodyObject, final IServlet servlet) {
        // Serialises with Gson and then takes the same path as the String overload.
        String bodyJson = new Gson().toJson(bodyObject);
        sendPostRequest(full_url, data, bodyJson, servlet);
    }

    public void sendPutRequest(Consumer<Response<ResponseBody>> onNext,
                               Consumer<Throwable> onError, String full_url, String bodyJson) {
        RequestBody body = RequestBody
                .create(JSON, bodyJson);

        track(apiService.sendPutRequest(full_url, body)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()), onNext, onError);
    }

    public void sendPutRequest(String full_url, final DataBridge data,
                               final String bodyJson, final IServlet servlet) {
        sendPutRequest(new Consumer<Response<ResponseBody>>() {

            @Override
            public void accept(Response<ResponseBody> response) throws Exception {
                try {
                    int responseCode = response.code();
                    if (responseCode == 200) {
                        String result = response.body().string();
                        data.setResultCode(DataBridge.RESULT_CODE_SUCCESS);
                        data.setPlainResult(result);
                        servlet.receive(data);
                        handleErrorToken(responseCode, response, result);

                    } else {
                        handleErrorToken(responseCode, response);
                        // Raw HTTP status stored, as in the POST wrapper.
                        data.setResultCode(responseCode);
                        servlet.receive(data);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "request error : " + e.getMessage());
                    data.setResultCode(DataBridge.RESULT_CODE_FAILED);
                    servlet.receive(data);
                }
            }
        }, new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e(TAG, "request error : " + throwable.getMessage());
                data.setResultCode(DataBridge.RESULT_CODE_FAILED);
                servlet.receive(data);
            }
        }, full_url, bodyJson);
    }

    public void sendPutRequest(String full_url, final DataBridge data,
                               final Object bodyObject, final IServlet servlet) {
        String bodyJson = new Gson().toJson(bodyObject);
        sendPutRequest(full_url, data, bodyJson, servlet);
    }

    public void sendDeleteRequest(Consumer<Response<ResponseBody>> onNext,
                                  Consumer<Throwable> onError, String full_url, String bodyJson) {
        RequestBody body = RequestBody
                .create(JSON, bodyJson);

        track(apiService.sendDeleteRequest(full_url, body)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()), onNext, onError);
    }

    public void sendDeleteRequest(String full_url, final DataBridge data,
                                  final String bodyJson, final IServlet servlet) {
        sendDeleteRequest(new Consumer<Response<ResponseBody>>() {

            @Override
            public void accept(Response<ResponseBody> response) throws Exception {
                try {
                    String token = response.headers().get("token");
                    int responseCode = response.code();
                    Log.e(TAG, "ResponseBody code:" + responseCode);
                    if (responseCode == 200) {
                        String result = response.body().string();
                        data.setResultCode(DataBridge.RESULT_CODE_SUCCESS);
                        data.setPlainResult(result);
                        // The token header is recorded only on success, as for POST.
                        data.setToken(token);
                        servlet.receive(data);
                        handleErrorToken(responseCode, response, result);

                    } else {
                        handleErrorToken(responseCode, response);
                        data.setResultCode(responseCode);
                        servlet.receive(data);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "request error" + e.getMessage());
                    data.setResultCode(DataBridge.RESULT_CODE_FAILED);
                    servlet.receive(data);
                }
            }
        }, new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e(TAG, "request error" + throwable.getMessage());
                data.setResultCode(DataBridge.RESULT_CODE_FAILED);
                servlet.receive(data);
            }
        }, full_url, bodyJson);
    }

    /**
     * Not added to compositeDisposable, so close does not cancel it; the caller keeps the returned
     * Call to cancel it.
     */
    public Call<ResponseBody> sendStreamRequest(String full_url, Callback<ResponseBody> callback) {
        Call<ResponseBody> call = apiService.sendGetStreamRequest(full_url);
        call.enqueue(callback);
        return call;
    }

    public Observable<ResultData<String>> getUserHelpUrl(String language, String region) {
        // The Observable is returned without subscribing, so nothing is sent until the caller
        // subscribes, and the subscription is not tracked by close.
        return apiService.getUserHelpUrl(language, region, "ANDROID");
    }

    public static void putRequestBodyMap(
            Map map, String key, RequestBody body
    ) {
        // Skips the entry when the key is null or empty or the body is null, leaving the map
        // unchanged.
        if (!TextUtils.isEmpty(key) && (null != body)) {
            map.put(key, body);
        }
    }

    public static void putRequestBodyMap(
            Map map, String key, String val
    ) {
        // A null val still adds a part, because createPartFromString turns it into an empty body.
        putRequestBodyMap(map, key, createPartFromString(val));
    }

    @NonNull
    public static RequestBody createPartFromString(String descriptionString) {
        // Null becomes "", so this never returns null.
        return RequestBody.create(MediaType.parse("multipart/form-data"),
                descriptionString == null ? "" : descriptionString);
    }

    public void handleErrorToken(int responseCode, Response<ResponseBody> response) {
        // An empty backup means the status code can only be overridden by text read from the
        // response itself.
        handleErrorToken(responseCode, response, "");
    }

    public void handleErrorToken(int responseCode, Response<ResponseBody> response, String backupResponse) {
        try {
            // 只有登录的用户才有 Token 过期(kicked)的相关问题
            if (!LoginHelper.isLogin()) return;

            // The success body is used when present and the error body otherwise, since Retrofit
            // fills only one of them.
            ResponseBody errorBody = null;
            if (response.body() != null) {
                errorBody = response.body();
            } else {
                errorBody = response.errorBody();
            }
            KickInfo data = null;
            if (errorBody != null) {
                Gson gson = new Gson();
                String body = errorBody.string();
                // Falls back to the caller's text when the body reads empty.
                if (TextUtils.isEmpty(body)) body = backupResponse;
                if (!TextUtils.isEmpty(body)) {
                    CommonResponseBody commonResponseBody = gson.fromJson(body, CommonResponseBody.class);
                    if (commonResponseBody != null) {
                        // The JSON error code replaces the HTTP status, e.g. HTTP 200 with
                        // errorCode 1401 is checked as 1401; kick info is parsed only for 1409.
                        responseCode = commonResponseBody.getErrorCode();
                        if (commonResponseBody.getErrorCode() == 1409) {
                            data = new Gson().fromJson(commonResponseBody.getData(), KickInfo.class);
                        }
                    }
                }
            }
            // data stays null for every code except 1409.
            handleErrorToken(responseCode, data);
        } catch (Exception e) {
            // Any failure while reading or parsing, such as a non-JSON body, is only printed, so a
            // request never fails because of this check.
            e.printStackTrace();
        }
    }

    private void handleErrorToken(int responseCode, KickInfo data) {
        if (responseCode == 1308 || responseCode == 1309
                || responseCode == 1401 || responseCode == 1402
                || responseCode == 1409) {
            // Called with null data for each listed code other than 1409.
            AccountManager.getInstance().onKicked(data);
        }
    }
}
