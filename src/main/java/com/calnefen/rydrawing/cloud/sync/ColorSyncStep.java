/*
 * Synchronises the user's color palette with the color service. With no local timestamp or colors
 * it only downloads. Otherwise, if the palette is below MAX_USER_COLOR_SIZE, it first downloads
 * and applies the server copy, then uploads the local palette and applies the reply. Failures are
 * only logged; doWork always returns STATUS_OK.
 */
package com.calnefen.rydrawing.cloud.sync;

import android.text.TextUtils;
import android.util.Log;

import com.calnefen.rydrawing.cloud.model.ColorErrorCode;
import com.calnefen.rydrawing.cloud.model.UserColors;
import com.calnefen.rydrawing.cloud.model.UserConfig;
import com.calnefen.rydrawing.cloud.network.ColorConnectClient;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.servlet.ResultData;

import org.json.JSONException;
import org.json.JSONObject;

public class ColorSyncStep extends BaseCloudStep {

    ColorConnectClient client = ColorConnectClient.getInstance();

    /**
     * Applies the server colors only when all of these hold: the response code is 200, the body
     * code is 0 or USER_COLORS_LOCAL_OUT_OF_DATE, and the data holds non-empty colors newer than
     * timestamp. For example, with timestamp 1000 an updateTime of 1200 is stored and 900 is
     * ignored. Body code 1500 is logged; other body codes are dropped.
     */
    private void applyColorResult(UserColors userColors, ResultData<CommonResponseBody> response, long timestamp) {
        if (response != null) {
            if (response.getErrorCode() == 200) {
                CommonResponseBody body = response.getData();
                switch (body.getErrorCode()) {
                    case 0:
                    case ColorErrorCode.USER_COLORS_LOCAL_OUT_OF_DATE:
                        if (body.getData() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(body.getData().toString());
                                long updateTime = jsonObject.optLong("updateTime", 0L);
                                String colors = jsonObject.optString("colors", "");
                                if (updateTime > timestamp && !TextUtils.isEmpty(colors)) {
                                    userColors.setColorJson(colors, updateTime);
                                }
                            } catch (JSONException e) {
                                Log.e("CloudStep", "syncUserColor: error = " + e.getMessage());
                            }
                        }
                        break;
                    case 1500:
                        Log.e("CloudStep", "syncUserColor: errorMessage = " + body.getErrorMessage());
                        break;
                }
            } else {
                Log.e("CloudStep", "syncUserColor: errorCode = " + response.getErrorCode());
            }
        }
    }

    private void syncUserColors() {
        UserColors userColors = UserConfig.getInstance().getUserColors();
        String colors = userColors.getUserColorContent();
        long timestamp = userColors.getUpdateTime();
        ResultData<CommonResponseBody> response;
        long oldTimestamp = 0L;
        // With nothing stored locally, oldTimestamp stays 0, so any server record with a positive
        // updateTime and colors is applied.
        if (timestamp == 0L || TextUtils.isEmpty(colors)) {
            response = client.getPersonalColors(0L);
        } else {
            int colorSize = userColors.size();
            if (colorSize < UserColors.MAX_USER_COLOR_SIZE) {
                // Compared against 0, the downloaded copy is applied whenever it has colors;
                // timestamp and colors are then reread so the upload sends what is now stored.
                applyColorResult(userColors, client.getPersonalColors(0L), 0L);
                timestamp = userColors.getUpdateTime();
                colors = userColors.getUserColorContent();
            }
            response = client.updatePersonalColors(colors, timestamp);
            // The reply is applied only if the server holds a version newer than the one just
            // sent.
            oldTimestamp = timestamp;
        }

        applyColorResult(userColors, response, oldTimestamp);
    }

    public ColorSyncStep(CloudAutoMachine machine) {
        super(machine);
    }

    @Override
    public int doWork() {
        syncUserColors();
        return Status.STATUS_OK;
    }

}
