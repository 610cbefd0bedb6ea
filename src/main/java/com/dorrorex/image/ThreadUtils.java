/*
 * Offers three places to run work. One is an unbounded cached thread pool for parallel background
 * tasks. Another is the main thread through a lazily made Handler. The last is one lazily started
 * HandlerThread named Work, which runs its posted tasks one at a time in order. Both handlers use
 * double-checked locking with volatile fields, so each is created once even under concurrent first
 * calls.
 */
package com.dorrorex.image;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 包含了跟线程相关的简单方法
 */

public final class ThreadUtils {

    private static final Executor backgroundExecutor = Executors.newCachedThreadPool();
    private static volatile Handler mainHandler;
    private static volatile Handler workHandler;

    public static void runInBackground(Runnable task) {
        backgroundExecutor.execute(task);
    }

    public static void runOnMainThread(Runnable task) {
        initMainHandler();
        mainHandler.post(task);
    }

    public static void runOnMainThreadDelayed(Runnable task) {
        initMainHandler();
        // The delay is fixed at 500 ms.
        mainHandler.postDelayed(task, 500);
    }

    private static void initMainHandler() {
        if (mainHandler == null) {
            synchronized (ThreadUtils.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
    }

    public static Handler getMainHandler() {
        initMainHandler();
        return mainHandler;
    }

    private static Handler getWorkHandler() {
        if (workHandler == null) {
            synchronized (ThreadUtils.class) {
                if (workHandler == null) {
                    HandlerThread workThread = new HandlerThread("Work");
                    // The thread must be started first, because getLooper waits until the thread
                    // has made its looper.
                    workThread.start();
                    workHandler = new Handler(workThread.getLooper());
                }
            }
        }
        return workHandler;
    }

    public static void runOnWorkThread(Runnable task) {
        getWorkHandler().post(task);
    }

}
