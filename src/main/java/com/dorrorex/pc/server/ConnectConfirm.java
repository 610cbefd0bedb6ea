package com.dorrorex.pc.server;

/**
 * The user's answer to a PC that asks to connect. The server calls onConnectRequest while holding
 * the callback's monitor and waits on it; the answer sets isAccepted and calls notify.
 */
public final class ConnectConfirm {
    private static final long ANSWER_TIMEOUT_MS = 60 * 1000;

    public interface Callback {
        boolean isAccepted();

        void onConnectRequest(String ip);
    }

    /**
     * Set by whoever shows the question to the user; while it is null, ask() refuses every PC at
     * once.
     */
    public static Callback callback;

    /** Blocks until the user answers (or a minute passes); false when nobody can answer. */
    static boolean ask(String ip) {
        Callback cb = callback;
        if (cb == null) {
            return false;
        }
        synchronized (cb) {
            // The request goes out with the monitor held, so the answer's notify cannot run before
            // the wait starts and be lost.
            cb.onConnectRequest(ip);
            long start = System.currentTimeMillis();
            try {
                cb.wait(ANSWER_TIMEOUT_MS);
            } catch (InterruptedException e) {
                return false;
            }
            // No answer in time is a refusal, whatever an earlier answer left in the callback.
            return System.currentTimeMillis() - start < ANSWER_TIMEOUT_MS && cb.isAccepted();
        }
    }
}
