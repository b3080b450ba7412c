/*
 * Answers the store page's timing query with a JSON string built from two long extras of the
 * intent handed in at construction.
 */
package com.calnefen.rydrawing.sonic;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object the store page reaches as "sonic": it reports the load timing the fragment put in the
 * intent.
 */
public class SonicJsBridge {

    private static final String PARAM_CLICK_TIME = "clickTime";
    private static final String PARAM_LOAD_URL_TIME = "loadUrlTime";

    private final SonicClient sessionClient;
    private final Intent intent;

    public SonicJsBridge(SonicClient sessionClient, Intent intent) {
        this.sessionClient = sessionClient;
        this.intent = intent;
    }

    @JavascriptInterface
    public String getPerformance() {
        JSONObject result = new JSONObject();
        try {
            // An absent extra comes back as -1, so both keys are present in every reply, for
            // example {"clickTime":-1,"loadUrlTime":-1} when neither was set.
            result.put(PARAM_CLICK_TIME, intent.getLongExtra(PARAM_CLICK_TIME, -1));
            result.put(PARAM_LOAD_URL_TIME, intent.getLongExtra(PARAM_LOAD_URL_TIME, -1));
        } catch (JSONException e) {
            // If the object cannot be built, the page receives an empty string instead of JSON.
            return "";
        }
        return result.toString();
    }
}
