package com.ai.vshare.home.sharecenter.status.vmate.stats;

import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;
import com.dorrorex.stats.WaLog;

/**
 * Sends the status screens' events through the app's stats log (WaLog).
 */
public final class StatusReporter {
    private static final String MODULE = "status";

    private StatusReporter() {
    }

    /** A click event on the page named by spm, with extras given as key, value, key, value… */
    public static void reportEvent(String spm, String... keyValues) {
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "ck";
        builder.module = MODULE;
        builder.page = spm;
        // Values are read in pairs, so an odd last key is dropped: ("a", "1", "b") sends only a=1.
        // A null value is sent as an empty string.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            builder.putExtra(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        }
        builder.send();
    }

    /**
     * A card with no md5 gives an empty string, so the md5 extra is never null.
     */
    public static String getMd5(CardModel model) {
        return model.md5 == null ? "" : model.md5;
    }

    /** How long the last video played, whether one was played to its end, and how often it started. */
    public static void reportPlay(String time, String finished, String count) {
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "dura";
        builder.module = MODULE;
        builder.page = "status_detail";
        builder.time = time;
        builder.count = count;
        builder.putExtra("finish", finished);
        builder.send();
    }
}
