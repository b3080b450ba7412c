package com.calnefen.rydrawing.servlet;

public interface IObserver {
    void update(DataBridge data);

    int getActionCode();
}
