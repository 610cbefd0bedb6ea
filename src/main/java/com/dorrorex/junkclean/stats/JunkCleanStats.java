/*
 * Builds a stats log entry for each junk clean event under module and page clean, with the given
 * state as a state extra.
 */
package com.dorrorex.junkclean.stats;

import com.dorrorex.stats.WaLog;

/**
 * Junk clean events, sent through the stats log.
 */
public final class JunkCleanStats {
    public static void report(String key) {
        send("ck", key, null);
    }

    public static void report(String key, int state) {
        send("ck", key, String.valueOf(state));
    }

    public static void statAction(String action, int state) {
        send("event", action, String.valueOf(state));
    }

    public static void statResultClick(String target) {
        send("ck", "result", target);
    }

    private static void send(String logType, String ckUrl, String state) {
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = logType;
        builder.module = "clean";
        builder.page = "clean";
        builder.ckUrl = ckUrl;
        // A null state, as from report(key), sends the entry without a state extra.
        if (state != null) {
            builder.putExtra("state", state);
        }
        builder.send();
    }
}
