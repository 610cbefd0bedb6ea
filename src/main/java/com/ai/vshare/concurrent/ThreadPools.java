/*
 * Holds two shared executors whose threads all come from one factory that gives each new thread
 * the lowest priority.
 */
package com.ai.vshare.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPools {
    private static ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public final Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    };
    /**
     * No core threads and a direct hand-off queue. Each task either takes an idle thread or starts
     * a new one, with no upper limit. Threads idle for 60 seconds end.
     */
    private static ExecutorService cachedExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    /**
     * Exactly five threads. Tasks beyond five wait in an unbounded queue.
     */
    private static ExecutorService fixedExecutor = new ThreadPoolExecutor(5, 5, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), threadFactory);

    public static ExecutorService getCachedExecutor() {
        return cachedExecutor;
    }

    public static ExecutorService getFixedExecutor() {
        return fixedExecutor;
    }
}
