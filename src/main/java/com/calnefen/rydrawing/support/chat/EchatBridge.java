/*
 * Receives calls from the chat web page's JavaScript through a single @JavascriptInterface method,
 * which takes a JSON string holding functionName and value. The name is mapped to an internal
 * event code. A second switch then parses value according to that code, as a status string, as
 * dash-separated codes, or as a nested object. Beyond logging, the one branch with an outward
 * effect is the new-message event, which relays a broadcast through SupportUtils using the
 * Activity that the bridge holds weakly.
 */
package com.calnefen.rydrawing.support.chat;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.calnefen.rydrawing.support.JsonUtil;
import com.calnefen.rydrawing.support.SupportUtils;
import com.calnefen.rydrawing.util.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class EchatBridge {

    /**
     * Held weakly so the bridge does not keep the Activity from being collected. Once the
     * reference is cleared, new-message events send no broadcast.
     */
    private WeakReference<Activity> activityRef;

    public EchatBridge(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * 聊天页面通知管理页面当前状态
     *
     * @param jsonArgs JSONObject.toString()
     */
    @JavascriptInterface
    public void callEchatNative(String jsonArgs) {
        // Expected input looks like {"functionName":"chatStatus","value":"end-1-0"}.
        Logger.warn(LOG_TAG, jsonArgs);
        String functionName = null;
        String value = null;
        // 解析JSON
        JSONObject jsonObject = JsonUtil.toJsonObject(jsonArgs);
        try {
            // functionName is read first. If value is missing, the exception still leaves
            // functionName set and handling continues with value null. If functionName is missing,
            // both stay null and the call returns.
            functionName = jsonObject.getString("functionName");
            value = jsonObject.getString("value");
        } catch (JSONException e) {
            Log.i(LOG_TAG, "callEchatNative: 解析JSON失败" + e.getLocalizedMessage());
        }
        if (functionName == null) {
            return;
        }
        // Names not listed below leave what at -1, which reaches the default branch and does
        // nothing.
        int what = -1;
        switch (functionName) {
            case FUNC_SHOW_QUEUEPOSTION:
                what = ECHAT_CUSTOM_QUEUE;
                break;
            case FUNC_SHOW_CHATSTAFFINFO:
                what = ECHAT_CHAT_STAFFINFO;
                break;
            case FUNC_SHOW_CHATSTATUS:
                what = ECHAT_CHAT_STATUS;
                break;
            case FUNC_SHOW_VISITOREVALUATE:
                what = ECHAT_VISITOR_EVALUATE;
                break;
            case FUNC_SHOW_CALLBACK:
                what = ECHAT_CALLBACK;
                break;
            case FUNC_VISITOR_CLOSECALLBACK:
                what = ECHAT_VISITOR_CLOSE_CALLBACK;
                break;
            case FUNC_VISITOR_HIDE:
                what = ECHAT_VISITOR_HIDE;
                break;
            case FUNC_SHOW_NEWMSG:
                what = ECHAT_NEW_MSG;
                break;
        }

        Activity activity;
        switch (what) {
            case ECHAT_CUSTOM_QUEUE:
                break;
            case ECHAT_CHAT_STAFFINFO:
                break;
            case ECHAT_CHAT_STATUS:
                // A Java switch on a null String throws NullPointerException, hence the null check
                // before switching on value.
                if (value == null) {
                    return;
                }
                switch (value) {
                    case STATUS_CHATTING:
                        break;
                    case STATUS_WAITING:
                        // TODO FINISH
                        break;
                    case STATUS_LEAVETOSERVICE:
                        // TODO FINISH
                        break;
                    case STATUS_LEAVETOURL:
                        // TODO FINISH
                        break;
                    case STATUS_LEAVEDISABLED:
                        // TODO FINISH
                        break;
                }

                // End statuses carry codes after dashes and match none of the exact names above.
                // Example: "end-1-0" splits into ["end","1","0"]; "1" maps to
                // END_QUEUE_FULL_NO_ACPTED, and the third part "0" selects the manual-close case.
                if (value.startsWith(STATUS_END)) {
                    String[] split = value.split("-");
                    String endTypeStr = split[1];
                    int endType = -1;
                    // The code in the string differs from the END_ constant it maps to; for
                    // example, "8" becomes END_TIMEOUT, which is 5. An unknown code keeps -1 and
                    // matches no case.
                    switch (endTypeStr) {
                        case "8":
                            // 超时
                            endType = END_TIMEOUT;
                            break;
                        case "6":
                            // 访客关闭
                            endType = END_VISITOR;
                            break;
                        case "5":
                            // 客服关闭
                            endType = END_CUSTOMER;
                            break;
                        case "2":
                            // 客服未接前，访客取消排队
                            endType = END_BEFORE_ACPTED;
                            break;
                        case "1":
                            // 客服未接、排队满，访客取消排队
                            endType = END_QUEUE_FULL_NO_ACPTED;
                            break;
                        case "0":
                            // 排队中断开连接
                            endType = END_NET_BREAK;
                            break;
                    }

                    switch (endType) {
                        case END_TIMEOUT:
                            // TODO FINISH
                            break;
                        case END_VISITOR:
                            // TODO FINISH
                            break;
                        case END_BEFORE_ACPTED:
                            // TODO FINISH
                            break;
                        case END_QUEUE_FULL_NO_ACPTED:
                            // Only this end type reads a third part, so only here does the value
                            // need two dashes.
                            String result = split[2];
                            switch (result) {
                                case "1":
                                    // TODO 点击取消按钮
                                    break;
                                case "0":
                                    // TODO 手动取消关闭排队页面
                                    break;
                            }
                            break;
                        case END_NET_BREAK:
                            // TODO FINISH
                            break;
                        case END_CUSTOMER:
                            // TODO FINISH
                            break;
                    }
                }
                break;
            case ECHAT_VISITOR_EVALUATE:
                if (value == null) {
                    return;
                }
                // Expects "evaluation-answered"; for example, "1-2" gives evaluation "1" and
                // answered "2".
                String[] response = value.split("-");
                String evaluation = response[0];
                switch (evaluation) {
                    case "1":
                        // TODO FINISH
                        break;
                    case "0":
                        // TODO FINISH
                        break;
                }
                String answered = response[1];
                switch (answered) {
                    case "1":
                        // TODO FINISH
                        break;
                    case "2":
                        // TODO FINISH
                        break;
                }
                break;
            case ECHAT_CALLBACK:
                break;
            case ECHAT_VISITOR_CLOSE_CALLBACK:
                String hint;
                String memo;
                try {
                    // Here value is a nested object such as {"type":"close","memo":"..."} rather
                    // than a string, so it is read again from jsonObject. Missing fields are
                    // logged and the call returns.
                    JSONObject object = jsonObject.getJSONObject("value");
                    hint = object.getString("type");
                    memo = object.getString("memo");

                } catch (JSONException e) {
                    Logger.error(LOG_TAG, "visitorCloseCallback:解析JSON失败" + e.getLocalizedMessage());
                    return;
                }

                switch (hint) {
                    case "wait":
                        // TODO FINISH
                        break;
                    case "close":
                        // TODO FINISH
                        break;
                    case "cancel":
                        // TODO FINISH
                        break;
                }
                break;
            case ECHAT_VISITOR_HIDE:
                break;
            case ECHAT_NEW_MSG:

                Logger.logInfo(LOG_TAG, "callEchatNative: newMsg");
                // The Activity may already be gone, so the broadcast is sent only while the weak
                // reference still holds it.
                activity = activityRef.get();
                if (activity != null) {
                    SupportUtils.sendNewMessageBroadcast(activity);
                }
                break;
            default:
                break;
        }
    }


    private static final String FUNC_SHOW_VISITOREVALUATE = "visitorEvaluate";
    private static final String FUNC_SHOW_NEWMSG = "newMsg";
    private static final String FUNC_SHOW_QUEUEPOSTION = "queuePostion";
    private static final String FUNC_SHOW_CALLBACK = "callBack";
    private static final String FUNC_SHOW_CHATSTAFFINFO = "chatStaffInfo";
    private static final String FUNC_SHOW_CHATSTATUS = "chatStatus";
    private static final String FUNC_VISITOR_CLOSECALLBACK = "visitorCloseCallback";
    private static final String FUNC_VISITOR_HIDE = "visitorHide";
    private static final String LOG_TAG = "a";


    /**
     * These codes exist only for the internal switch. They must stay distinct, since duplicate
     * case labels do not compile, and none may be -1, the no-match value.
     */
    private static final int ECHAT_NEW_MSG = 0;
    private static final int ECHAT_CUSTOM_QUEUE = 1;
    private static final int ECHAT_CHAT_STAFFINFO = 2;
    private static final int ECHAT_CHAT_STATUS = 3;
    private static final int ECHAT_VISITOR_EVALUATE = 4;
    private static final int ECHAT_CALLBACK = 5;
    private static final int ECHAT_VISITOR_CLOSE_CALLBACK = 6;
    private static final int ECHAT_VISITOR_HIDE = 7;

    private static final String STATUS_CHATTING = "chatting";

    private static final String STATUS_WAITING = "waiting";

    private static final String STATUS_LEAVETOSERVICE = "leaveToService";

    private static final String STATUS_LEAVETOURL = "leaveToUrl";

    /**
     * 结束聊天
     */
    private static final String STATUS_END = "end";

    /**
     * Internal end types, separate from the numeric codes in end status strings. -1 is kept free
     * as the unknown marker.
     */
    private static final int END_TIMEOUT = 5;
    private static final int END_VISITOR = 4;
    private static final int END_CUSTOMER = 3;
    private static final int END_BEFORE_ACPTED = 2;
    private static final int END_QUEUE_FULL_NO_ACPTED = 1;
    private static final int END_NET_BREAK = 0;

    private static final String STATUS_LEAVEDISABLED = "leaveDisabled";
}
