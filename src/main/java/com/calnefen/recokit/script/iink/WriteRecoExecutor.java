/*
 * Provides a fixed-size thread pool with an unbounded queue, sized at twice the processor count
 * plus one, whose threads get numbered names and maximum priority.
 */
package com.calnefen.recokit.script.iink;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WriteRecoExecutor {
    private int threadCounter = 0;
    private final ThreadFactory threadFactory = new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            int number;
            synchronized (this) {
                // Locking the factory keeps thread numbers distinct when threads are created
                // concurrently.
                number = ++threadCounter;
            }
            Thread thread = new Thread(r, "write_reco_worker_thread_" + number);
            // Run worker threads at the highest priority.
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        }
    };

    /**
     * Core and maximum sizes are equal, so the pool stays fixed; with 4 processors it holds 9
     * threads.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(availableThreadCount(), availableThreadCount(), 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);

    WriteRecoExecutor() {

    }

    public void shutdown() {
        if (executor != null) {
            // shutdownNow interrupts running tasks and drops queued ones.
            executor.shutdownNow();
        }
    }

    protected int availableThreadCount() {
        return Runtime.getRuntime().availableProcessors() * 2 + 1;
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }
}
