package com.dorrorex.stats;

/**
 * A screen event, logged as a WaLog "event".
 */
public final class EventStats {
    public static void report(String module, String action, String label) {
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "event";
        builder.module = module;
        builder.action = action;
        // The label travels in the ckUrl field, as the click's target does in ActionStats.
        builder.ckUrl = label;
        builder.send();
    }
}
