package com.dorrorex.stats;

/**
 * A click on a screen's control, logged as a WaLog "ck" event.
 */
public final class ActionStats {
    /**
     * Each call sends at once; module and page say where the click happened.
     */
    public static void record(String module, String page, String ckUrl) {
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "ck";
        builder.module = module;
        builder.page = page;
        builder.ckUrl = ckUrl;
        builder.send();
    }
}
