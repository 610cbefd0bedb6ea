/*
 * Keeps a process-wide list of clean listeners and calls each one with every event, on the thread
 * that calls dispatch.
 */
package com.dorrorex.junkclean.event;

import com.dorrorex.model.TransportFileBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands clean events to every registered listener, on the thread that sends them.
 */
public final class JunkCleanEventManager {
    private static final List<JunkCleanListener> listeners = new ArrayList<>();

    public static synchronized void register(JunkCleanListener listener) {
        // Registering the same listener twice keeps one entry, so it gets each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void unregister(JunkCleanListener listener) {
        listeners.remove(listener);
    }

    public static void dispatch(int eventType, TransportFileBean fileEntry) {
        List<JunkCleanListener> copy;
        synchronized (JunkCleanEventManager.class) {
            // Listeners are called from a copy taken under the lock. A listener may therefore
            // register or unregister during an event, and no listener runs while the lock is held.
            copy = new ArrayList<>(listeners);
        }
        for (JunkCleanListener listener : copy) {
            listener.onEvent(eventType, fileEntry);
        }
    }
}
