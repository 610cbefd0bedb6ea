/*
 * Listens for the system broadcast sent when system dialogs close and separates the Home-key case
 * from the recent-apps case by the intent's reason extra. register and unregister keep at most one
 * registered instance in a static field, so repeated register calls do nothing until unregister
 * runs.
 */
package com.dorrorex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public final class SystemDialogReceiver extends BroadcastReceiver {
    private static SystemDialogReceiver instance;

    private static ArrayList<Object> listeners = new ArrayList<Object>();

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(intent.getAction())) {
            String reason = intent.getStringExtra("reason");
            if ("homekey".equals(reason)) {
                int len = listeners.size();
                for (int i = 0; i < len; ++i) {
                    Object listener = listeners.get(i);
                }
            } else if ("recentapps".equals(reason)) {
                int len = listeners.size();
                for (int i = 0; i < len; ++i) {
                    Object listener = listeners.get(i);
                }
            }
        }
    }

    /**
     * The twin of unregister: one receiver for the close-system-dialogs broadcast.
     */
    public static void register(Context context) {
        // Pass the same Context to register and unregister, since a receiver registered on one
        // Context is unknown to another and unregisterReceiver then throws
        // IllegalArgumentException.
        if (instance == null) {
            instance = new SystemDialogReceiver();
            context.registerReceiver(instance, new android.content.IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        }
    }

    public static void unregister(Context context) {
        if (instance != null) {
            context.unregisterReceiver(instance);
            // Clearing the field lets a later register create and register a fresh receiver.
            instance = null;
        }
    }

}
