/*
 * Reads and writes the user's personal color set through ColorServerApi, which is built from the
 * shared ConnectService. Each call subscribes on the calling thread and fills a ResultData with
 * the HTTP status and, for a 200 reply, the parsed CommonResponseBody. After every reply, success
 * included, handleErrorToken reads the body again and takes the JSON errorCode. It builds a
 * KickInfo for code 1409 and hands both to the routed login service, but only while the user is
 * logged in. Failures raised as exceptions become a status or STATUS_NETWORK_ERROR through
 * handleError.
 */
package com.calnefen.rydrawing.cloud.network;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import app.login.LoginService;

import com.calnefen.login.api.KickInfo;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.cloud.CloudConstants;
import com.calnefen.rydrawing.net.ConnectService;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.servlet.ResultData;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.schedulers.ImmediateThinScheduler;

import okhttp3.ResponseBody;
import okhttp3.MediaType;

import retrofit2.HttpException;
import retrofit2.Response;

public class ColorConnectClient {
    public static final String TAG = "AccountConnectClient";
    private ConnectService connectService;
    private ColorServerApi apiService;
    /**
     * Collects every subscription made by the request methods; nothing removes them until close.
     */
    private CompositeDisposable compositeDisposable;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private ColorConnectClient() {
        connectService = ConnectService.getInstance();
        compositeDisposable = new CompositeDisposable();
        apiService = connectService.getService(ColorServerApi.class);
    }

    private static volatile ColorConnectClient sInstance;

    public static ColorConnectClient getInstance() {
        if (sInstance == null) {
            synchronized (ColorConnectClient.class) {
                if (sInstance == null) {
                    sInstance = new ColorConnectClient();
                }
            }
        }
        return sInstance;
    }

    /**
     * clear() cancels pending subscriptions but, unlike dispose(), leaves the composite usable for
     * later requests.
     */
    public void close() {
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.clear();
        }
    }

    /**
     * Requests colors with updateTime as a query parameter. The endpoint returns
     * Response<ResponseBody>, so every HTTP status, errors included, arrives in the first
     * callback.
     */
    public ResultData<CommonResponseBody> getPersonalColors(long updateTime) {
        ResultData<CommonResponseBody> data = new ResultData<>();
        compositeDisposable.add(apiService.getPersonalColors(updateTime)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> response) throws Exception {
                        int code = response.code();
                        try {
                            data.setErrorCode(code);
                            // Only exactly 200 counts as success; any other status, 204 included,
                            // takes the else branch with no data set.
                            if (code == 200) {
                                // A null body throws NullPointerException here. The catch then
                                // maps it through handleError to STATUS_NETWORK_ERROR, which
                                // overwrites the 200 already stored.
                                String jsonString = response.body().string();
                                CommonResponseBody commonResponse = new Gson().fromJson(jsonString, CommonResponseBody.class);
                                data.setData(commonResponse);
                                // The body was consumed by string() above, so the text already
                                // read is passed for handleErrorToken to fall back on.
                                handleErrorToken(code, response, jsonString);

                            } else {
                                // Non-200 replies have no success body, so handleErrorToken reads
                                // the error body instead.
                                handleErrorToken(code, response);
                                data.setErrorCode(code);
                            }
                        } catch (Throwable throwable) {
                            Log.e(TAG, "request error" + throwable.getMessage());
                            code = handleError(throwable);
                            data.setErrorCode(code);
                        }
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        int code = handleError(throwable);
                        data.setErrorCode(code);
                    }
                }));
        return data;
    }

    /**
     * Uploads colors and version as query parameters of a POST with no body; reply handling
     * matches getPersonalColors.
     */
    public ResultData<CommonResponseBody> updatePersonalColors(String colors, long version) {
        ResultData<CommonResponseBody> data = new ResultData<>();
        compositeDisposable.add(apiService.updatePersonalColors(colors, version)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> response) throws Exception {
                        int code = response.code();
                        try {
                            data.setErrorCode(code);
                            if (code == 200) {
                                String jsonString = response.body().string();
                                CommonResponseBody commonResponse = new Gson().fromJson(jsonString, CommonResponseBody.class);
                                data.setData(commonResponse);
                                handleErrorToken(code, response, jsonString);
                            } else {
                                handleErrorToken(code, response);
                                data.setErrorCode(code);
                            }
                        } catch (Throwable throwable) {
                            Log.e(TAG, "request error" + throwable.getMessage());
                            code = handleError(throwable);
                            data.setErrorCode(code);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        int code = handleError(throwable);
                        data.setErrorCode(code);
                    }
                }));
        return data;
    }


    public void handleErrorToken(int errorCode, Response<ResponseBody> response) {
        handleErrorToken(errorCode, response, "");
    }

    /**
     * Does nothing for a logged-out user. Non-empty text read from the body replaces jsonString,
     * and a parsed JSON errorCode replaces the HTTP status. Example: a 401 whose body has
     * errorCode 1409 ends in kickWithCode(1409, the parsed KickInfo), while a reply with empty
     * text passes the HTTP status and a null KickInfo.
     */
    public void handleErrorToken(int errorCode, Response<ResponseBody> response, String jsonString) {
        try {
            if(!LoginHelper.isLogin()) {
                return;
            }
            ResponseBody responseBody = response.body() != null ? response.body() : response.errorBody();
            KickInfo kickInfo = null;
            if(responseBody != null) {
                Gson gson = new Gson();
                String msg = responseBody.string();
                if(!TextUtils.isEmpty(msg)) {
                    jsonString = msg;
                }
                if(!TextUtils.isEmpty(jsonString)) {
                    CommonResponseBody commonResponse = gson.fromJson(jsonString, CommonResponseBody.class);
                    if (commonResponse != null) {
                        errorCode = commonResponse.getErrorCode();
                        // error code 1409 carries the kick details in its data field
                        if (commonResponse.getErrorCode() == 1409) {
                            kickInfo = new Gson().fromJson(commonResponse.getData(), KickInfo.class);

                        }
                    }
                }
            }
            handleErrorToken(errorCode, kickInfo);
        } catch (Exception e) {
            // Read, parse or routing failures are printed and otherwise ignored, so the stored
            // request result is unaffected.
            e.printStackTrace();
        }
    }

    /**
     * Hands the code and KickInfo to the service routed at /login/service; nothing happens when
     * navigation returns null.
     */
    private void handleErrorToken(int errorCode, KickInfo kickInfo) {
        LoginService loginService = (LoginService) com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/login/service")
                .navigation();
        if (null != loginService) {
            loginService.kickWithCode(errorCode, kickInfo);
        }
    }


    /**
     * An HttpException yields its HTTP status; anything else, such as an IOException or the
     * NullPointerException from a missing body, yields STATUS_NETWORK_ERROR.
     */
    private int handleError(Throwable throwable) {
        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            return httpException.response().code();
        }
        return CloudConstants.STATUS_NETWORK_ERROR;
    }
}
