package com.calnefen.rydrawing.servlet;

public interface IServlet {
    void request(DataBridge data);

    void receive(DataBridge data);
}
