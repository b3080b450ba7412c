package com.calnefen.rydrawing.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.SettingsManager;

import common.module.event.RedPointEvent;

public class SupportBroadcastReceiver extends BroadcastReceiver {

    private static final String HAS_SUPPORT_MSG_KEY = "has_support_msg";

    public SupportBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("SupportBroadcastReceiver",intent.toString());
        int action = intent.getIntExtra("m_k", -1);
        if (action == -1) {
            return;
        }
        RedPointEvent redPointEvent = new RedPointEvent();
        switch (action) {
            case SupportUtils.TYPE_NEW_MESSAGE:
                //有新消息
                setHasSupportMsg();
                redPointEvent.state = 1;
                RxBus.getInstance().post(redPointEvent);
                break;
            case SupportUtils.TYPE_CHAT_STATE:
                //已读消息，消去红点
                clearHasSupportMsg();
                redPointEvent.state = 2;
                RxBus.getInstance().post(redPointEvent);
                break;
        }
    }

    public static void clearHasSupportMsg() {
        SettingsManager.getDefaultPrefs().edit().putBoolean(HAS_SUPPORT_MSG_KEY, false).commit();
    }

    public static void setHasSupportMsg() {
        SettingsManager.getDefaultPrefs().edit().putBoolean(HAS_SUPPORT_MSG_KEY, true).commit();
    }

    public static boolean hasSupportMsg() {
        return SettingsManager.getDefaultPrefs().getBoolean(HAS_SUPPORT_MSG_KEY, false);
    }
}
