/*
 * A lazily created singleton owns one controller, a cached pool of daemon worker threads, a
 * main-thread handler and the observer list. sendRequestAsync runs a servlet call off the caller's
 * thread, while sendMessage and its alias dispatch post to the main looper before fanning out, so
 * every update call runs on the main thread. The observer list is read only when the posted
 * runnable runs, not when sendMessage is called.
 */
package com.calnefen.rydrawing.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calnefen.rydrawing.servlet.BaseServlet;
import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.servlet.IObserver;
import com.calnefen.rydrawing.servlet.ServletController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Request dispatcher of the servlet layer: requests run on a worker pool through the
 * ServletController, and results go back on the main thread to every observer registered for
 * the result's action code.
 */
public final class TaskManager {

    /**
     * Volatile so the double-checked lock in getInstance never publishes a partly constructed
     * object to another thread.
     */
    private static volatile TaskManager instance;

    private final ServletController controller = new ServletController();
    /**
     * A cached pool reuses idle threads and starts a new one whenever all are busy, so concurrent
     * requests each get a thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "TaskManager");
            // Daemon threads do not keep the JVM alive on their own.
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write: the loop in sendMessage iterates a snapshot, so an observer added or removed
     * inside update takes effect from the next message.
     */
    private final List<IObserver> observers = new CopyOnWriteArrayList<>();

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }

    public Context getContext() {
        return AppHolder.getAppContext();
    }

    public Executor getExecutor() {
        return executor;
    }

    public void sendRequestAsync(final Class<? extends BaseServlet> servlet, final DataBridge data) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                controller.sendRequest(servlet, data);
            }
        });
    }

    /**
     * Delivers data on the main thread to the observers whose action code is actionCode.
     */
    public void sendMessage(final int actionCode, final DataBridge data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IObserver observer : observers) {
                    if (observer.getActionCode() == actionCode) {
                        observer.update(data);
                    }
                }
            }
        });
    }

    public void dispatch(int actionCode, DataBridge data) {
        sendMessage(actionCode, data);
    }

    public void addObserver(IObserver observer) {
        // contains compares with equals, so an observer already registered is not added twice and
        // gets each matching message once.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(IObserver observer) {
        observers.remove(observer);
    }

    public void register(IObserver observer) {
        addObserver(observer);
    }

    public void unregister(IObserver observer) {
        removeObserver(observer);
    }
}
