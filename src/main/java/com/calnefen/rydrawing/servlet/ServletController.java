package com.calnefen.rydrawing.servlet;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class ServletController {
    private static final String TAG = "ServletController";
    private ConcurrentHashMap<Class<? extends BaseServlet>, BaseServlet> servlets;

    public ServletController() {
        servlets = new ConcurrentHashMap<>(10);
    }

    public void sendRequest(Class<? extends BaseServlet> longType, DataBridge intent) {

        if (longType == null || intent == null) {
            throw new RuntimeException("clazz and data can not be null!");
        }
        BaseServlet temp = servlets.get(longType);
        if (temp == null) {
            try {
                temp = longType.newInstance();
                servlets.put(longType, temp);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

        }
        temp.request(intent);
    }

    public void receiveResponse(Class<? extends BaseServlet> longType, DataBridge intent) {
        if (longType == null || intent == null) {
            throw new RuntimeException("clazz and data can not be null!");
        }
        BaseServlet temp = servlets.get(longType);
        if (temp == null) {
            try {
                temp = longType.newInstance();
                servlets.put(longType, temp);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        temp.receive(intent);
    }

}
