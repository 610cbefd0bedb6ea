/*
 * Keeps one shared instance with three named timing stages, for hotspot creation, connection and
 * disconnection. Each stage stores a start time when marked and later sends an "event" log record
 * with the elapsed time, its flag sent as ap_type "1" or "0", and any error. markConnected must
 * come before reportStage on a stage, because reportStage measures from the start time stored
 * under that stage's name. The two static report methods send a bare event record with no timing
 * or extras.
 */
package com.dorrorex.wifi;

import android.text.TextUtils;

import com.dorrorex.stats.WaLog;
import com.dorrorex.util.CommonUtils;

public final class ApStateManager {
    private static final ApStateManager instance = new ApStateManager();

    /**
     * Extra key under which reportStage writes a stage's flag; typeOn and typeOff are the only two
     * values it can carry.
     */
    String apTypeKey = "ap_type";

    public ApStage disconnectStage = new ApStage("APDisconnect");
    String typeOff = "0";

    String typeOn = "1";

    ApStage createStage = new ApStage("APCreate");

    ApStage connectStage = new ApStage("APConnect");

    public static ApStateManager getInstance() {
        return instance;
    }
    
    /**
     * One timed step; its name is the key passed to CommonUtils both when storing the start time
     * and when reading it back.
     */
    public final class ApStage {
        boolean connected = false;
        private String stageName = "";

        ApStage(String stageName) {
            this.stageName = stageName;
        }

        /**
         * Stores the flag later reported as ap_type and records the current time as this stage's
         * start.
         */
        final void markConnected(boolean isConnected) {
            this.connected = isConnected;
            CommonUtils.markStartTime(this.stageName, System.currentTimeMillis());
        }

        public final void reportStage(String action, int errorCode, String errorMsg) {
            // Measured against the start stored by markConnected under the same name, so
            // markConnected has to run first.
            long cost = CommonUtils.getElapsedTime(this.stageName, System.currentTimeMillis());
            WaLog.Builder logBuilder = new WaLog.Builder();
            logBuilder.logType = "event";
            logBuilder.module = "t_ling";
            logBuilder.action = action;
            logBuilder.time = CommonUtils.formatDuration(cost);
            logBuilder = logBuilder.putExtra(ApStateManager.this.apTypeKey, this.connected ? ApStateManager.this.typeOn : ApStateManager.this.typeOff);
            // A zero code means no error and leaves the field unset; a null or empty message is
            // skipped the same way.
            if (errorCode != 0) {
                logBuilder.error = String.valueOf(errorCode);
            }
            if (!TextUtils.isEmpty(errorMsg)) {
                logBuilder.errorMsg = errorMsg;
            }
            logBuilder.send();
        }
    }

    public static void reportAppEvent() {
        WaLog.Builder logBuilder = new WaLog.Builder();
        logBuilder.logType = "event";
        logBuilder.module = "t_ling";
        logBuilder.action = "";
        logBuilder.send();

    }

    public static void reportAppEventAgain() {

        WaLog.Builder logBuilder = new WaLog.Builder();
        logBuilder.logType = "event";
        logBuilder.module = "t_ling";
        logBuilder.action = "";
        logBuilder.send();
    }

    private ApStateManager() {
    }
}
