package com.calnefen.rydrawing.servlet;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class ServletController {
    private static final String TAG = "ServletController";
    private ConcurrentHashMap<Class<? extends BaseServlet>, BaseServlet> servlets;

    public ServletController() {
        servlets = new ConcurrentHashMap<>(10);
    }

    public void sendRequest(Class<? extends BaseServlet> servletClass, DataBridge intent) {

        if (servletClass == null || intent == null) {
            throw new RuntimeException("clazz and data can not be null!");
        }
        BaseServlet servlet = servlets.get(servletClass);
        if (servlet == null) {
            try {
                servlet = servletClass.newInstance();
                servlets.put(servletClass, servlet);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

        }
        servlet.request(intent);
    }

    public void receiveResponse(Class<? extends BaseServlet> servletClass, DataBridge intent) {
        if (servletClass == null || intent == null) {
            throw new RuntimeException("clazz and data can not be null!");
        }
        BaseServlet servlet = servlets.get(servletClass);
        if (servlet == null) {
            try {
                servlet = servletClass.newInstance();
                servlets.put(servletClass, servlet);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        servlet.receive(intent);
    }

}
