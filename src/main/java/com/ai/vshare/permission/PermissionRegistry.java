/*
 * A process-wide list that links PermissionActivity to the helpers waiting on permission requests.
 * Helpers register before the activity starts. The activity calls dispatchActivity() from onCreate
 * and dispatchResult() with the dialog result, and each call is passed to every registered
 * listener. Listeners remove themselves once they are served, and hasListeners() tells the
 * activity whether to stay open.
 */
package com.ai.vshare.permission;

import android.app.Activity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 允许Activity分发请求授权结果
 */
public final class PermissionRegistry {

    /**
     * Copy-on-write, so a listener can unregister itself while dispatchResult() is iterating; the
     * loop keeps walking the snapshot taken when it began.
     */
    private static CopyOnWriteArrayList<PermissionListener> listeners;

    static {
        listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * 注册一个权限队列
     */
    public static void register(PermissionListener listener) {
        // A duplicate registration is ignored, so each listener is called once per dispatch.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 反注册一个权限队列
     */
    public static void unregister(PermissionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Whether a registered listener still waits for its result.
     */
    static boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /**
     * 分发权限请求队列到Activity
     */
    public static void dispatchActivity(Activity activity) {
        if (listeners.size() > 0) {
            for (PermissionListener listener : listeners) {
                listener.requestPending(activity);
            }
        }
    }

    public static void notifyDestroy() {
        if (listeners.size() > 0) {
            // listeners take no action when the activity is destroyed
            for (PermissionListener listener : listeners) {
            }
        }
    }

    /**
     * 分发权限请求结果到队列
     */
    public static void dispatchResult(int requestCode, int[] grantResults) {
        if (listeners.size() > 0) {
            for (PermissionListener listener : listeners) {
                listener.onRequestPermissionsResult(requestCode, grantResults);
            }
        }
    }

}
