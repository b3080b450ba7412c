package com.calnefen.rydrawing.servlet;

import com.calnefen.rydrawing.base.TaskManager;

public abstract class BaseServlet implements IServlet {
    protected TaskManager appWorker;

    public BaseServlet() {
        appWorker = TaskManager.getInstance();
    }
    
}
