/*
 * Keeps one app-wide list of listeners and passes each activity result to all of them, in the
 * order they were added. Adding the same listener twice keeps a single entry.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the activity results the status screens receive to whoever waits for them.
 */
public final class StatusResultDispatcher {
    public interface Listener {
        void onActivityResult(int requestCode, int resultCode);
    }

    private static final StatusResultDispatcher INSTANCE = new StatusResultDispatcher();

    private final List<Listener> listeners = new ArrayList<>();

    public static StatusResultDispatcher getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void onActivityResult(int requestCode, int resultCode) {
        // Iterates over a copy so a listener may remove itself or others during the call.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onActivityResult(requestCode, resultCode);
        }
    }
}
