/*
 * Servlet for cloud requests. request handles code 40000 only: it calls the cloud client on the
 * calling thread and, on HTTP 200, parses the body into a CommonResponseBody whose errorCode
 * becomes the result code. When that code is 0, the capacity data goes into long_arg_1 (total) and
 * long_arg_2 (used). Every outcome of a 40000 request is dispatched to action 1001, including
 * failures. receive forwards results other than 10000 to action 1000 and, for 10000, stores the
 * JSON errorCode as the business result code.
 */
package com.calnefen.rydrawing.cloud;

import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.servlet.BaseServlet;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.util.Logger;

import org.json.JSONObject;

public class CloudServlet extends BaseServlet {

    protected static final String KEY_ERROR_CODE = "errorCode";
    public static final String TAG = "CloudServlet";
    @Override
    public void receive(DataBridge data) {
        // Only a 10000 result is parsed here, and it is not dispatched again after parsing.
        if (data.getResultCode() != 10000) {
            appWorker.dispatch(1000,data);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(data.getPlainResult());
            // getInt throws when the key is missing or not a number; the catch below then logs it
            // and the business code stays unset.
            int errorCode = jsonObject.getInt(KEY_ERROR_CODE);
            data.setBusniessResultCode(errorCode);
            Logger.error(TAG,"request code :" +data.getRequestCode() +" , error_code : " +errorCode);
        } catch (Exception e) {
            Logger.error(TAG,e.getMessage());
        }
    }

    @Override
    public void request(DataBridge data) {
        if (data == null) {
            return;
        }
        // 40000: user cloud capacity query, answered to action code 1001
        if (data.getRequestCode() == 40000) {
            try {
                ResultData<String> capacity =  CloudConnectClient.getInstance().getCloudCapacity();
                if(capacity.getErrorCode() == 200) {
                    com.google.gson.Gson gson =  new com.google.gson.Gson();
                    CommonResponseBody responseBody =gson.fromJson(capacity.getData(), CommonResponseBody.class);
                    // On this path the result code is the body's errorCode, so 0 means success; on
                    // the else path it is the HTTP status, for example 500.
                    data.setResultCode(responseBody.getErrorCode());
                    UserCloudCapacity capacityData = null;
                    if(responseBody.getErrorCode() == 0) {
                        capacityData = gson.fromJson(responseBody.getData(), UserCloudCapacity.class);
                    }
                    // When errorCode is not 0, no extras are added and an observer reading them
                    // gets its own defaults.
                    if(capacityData != null) {
                        data.putExtra("long_arg_1",capacityData.getTotalSpace());
                        data.putExtra("long_arg_2",capacityData.getUsedSpace());
                    }
                    appWorker.dispatch(1001,data);
                } else {
                    data.setResultCode(capacity.getErrorCode());
                    appWorker.dispatch(1001,data);
                }
            } catch (Exception e) {
                // Any exception, for example a null responseBody, still dispatches, carrying
                // whatever result code data already held.
                appWorker.dispatch(1001,data);
            }

        }
    }
}
