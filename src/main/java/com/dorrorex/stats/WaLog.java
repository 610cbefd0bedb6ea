/*
 * Describes one analytics event and turns it into the key-value map that the stats client queues.
 * Callers fill a Builder; send then copies its fields into a new WaLog, maps each non-empty field
 * to a short wire key, merges any extras and passes the map to StatsReporter's client. An event
 * whose action is "new_ch_st" is also uploaded at once instead of waiting for a scheduled flush.
 */
package com.dorrorex.stats;

import java.util.HashMap;

public final class WaLog {

    /**
     * Filled only by Builder.send; a WaLog built directly leaves it empty.
     */
    public HashMap<String, String> params = new HashMap<>();

    String logType = "";
    String module = "";
    String page = "";
    String action = "";
    String ckUrl = "";
    String position = "";
    String suffix = "";
    String size = "";
    String time = "";
    String count = "";
    String error = "";
    String errorMsg = "";
    String mobileRate = "";
    String screenRate = "";
    String fileType = "";
    String speed = "";
    String chco = "";
    String logId = "";
    String fileName = "";
    String originChco = "";


    public WaLog(Builder logBuilder) {
        this.logType = logBuilder.logType;
        this.module = logBuilder.module;
        this.page = logBuilder.page;
        this.action = logBuilder.action;
        this.ckUrl = logBuilder.ckUrl;
        this.position = logBuilder.position;
        this.suffix = logBuilder.suffix;
        this.size = logBuilder.size;
        this.time = logBuilder.time;
        this.count = logBuilder.count;
        this.error = logBuilder.error;
        this.errorMsg = logBuilder.errorMsg;
        this.mobileRate = logBuilder.mobileRate;
        this.screenRate = logBuilder.screenRate;
        this.fileType = logBuilder.fileType;
        this.speed = logBuilder.speed;
        this.chco = logBuilder.chco;
        this.logId = logBuilder.logId;
        this.fileName = logBuilder.fileName;
        this.originChco = logBuilder.originChco;
    }

    /**
     * Lists only some fields and prints suffix under the label resType; speed, both rates, chco,
     * logId, fileName and originChco are left out.
     */
    @Override
    public final String toString() {
        return "WaLog{" +", logType='" + logType + '\'' + ", module='" + module + '\'' + ", page='" +
                page + '\'' + ", action='" + action + '\'' + ", ckUrl='" + ckUrl + '\'' + ", position='" +
                position + '\'' + ", resType='" + suffix + '\'' + ", size='" + size + '\'' + ", time='" + time + '\'' +
                ", count='" + count + '\'' + ", error='" + error + '\'' + ", errorMsg='" + errorMsg + '\'' +
                ", fileType='" + fileType + '\'' + '}';
    }

    /**
     * Every field defaults to the empty string, which send treats as "not set" and leaves out of
     * the map.
     */
    public static final class Builder {

        public String logType = "";
        public String module = "";
        public String page = "";
        public String action = "";
        public String ckUrl = "";
        public String position = "";
        /**
         * Package-private, so other packages set it only through setSuffix.
         */
        String suffix = "";
        public String size = "";
        public String time = "";
        public String mobileRate = "";
        public String screenRate = "";
        public String count = "";
        public String error = "";
        public String errorMsg = "";
        public String fileType = "";
        public String speed = "";
        public String logId = "";
        String fileName = "";
        String chco = "";
        String originChco = "";
        private HashMap<String, String> extras = new HashMap<>();

        /**
         * An empty suffix becomes the literal text "null", so the "suf" key is still sent:
         * setSuffix("") yields suf=null in the log.
         */
        public final Builder setSuffix(String suffix) {
            this.suffix = suffix;
            if ("".equals(suffix)) {
                this.suffix = "null";
            }
            return this;
        }

        /**
         * setCount(0) stores "0", which is non-empty and so is sent as num=0.
         */
        public final Builder setCount(int count) {
            this.count = String.valueOf(count);
            return this;
        }

        /**
         * Empty keys or values are dropped; a null is not empty by this test and is stored as
         * given.
         */
        public final Builder putExtra(String key, String value) {
            if ("".equals(key) || "".equals(value)) {
                return this;
            }
            extras.put(key, value);
            return this;
        }

        public final void send() {
            WaLog waLog = new WaLog(this);
            // ltype is the one key always written, even when logType is empty.
            waLog.params.put("ltype", waLog.logType);
            if (!"".equals(waLog.module)) {
                waLog.params.put("mod", waLog.module);
            }
            if (!"".equals(waLog.page)) {
                waLog.params.put("page", waLog.page);
            }
            if (!"".equals(waLog.action)) {
                waLog.params.put("action", waLog.action);
            }
            if (!"".equals(waLog.ckUrl)) {
                waLog.params.put("ck_url", waLog.ckUrl);
            }

            if (!"".equals(waLog.position)) {
                waLog.params.put("pos", waLog.position);
            }
            if (!"".equals(waLog.suffix)) {
                waLog.params.put("suf", waLog.suffix);
            }

            if (!"".equals(waLog.size)) {
                waLog.params.put("size", waLog.size);
            }
            if (!"".equals(waLog.time)) {
                waLog.params.put("dtime", waLog.time);
            }
            if (!"".equals(waLog.count)) {
                waLog.params.put("num", waLog.count);
            }
            if (!"".equals(waLog.error)) {
                waLog.params.put("error", waLog.error);
            }
            if (!"".equals(waLog.errorMsg)) {
                waLog.params.put("err_m", waLog.errorMsg);
            }
            if (!"".equals(waLog.mobileRate)) {
                waLog.params.put("m_rate", waLog.mobileRate);
            }
            if (!"".equals(waLog.screenRate)) {
                waLog.params.put("s_rate", waLog.screenRate);
            }
            if (!"".equals(waLog.fileType)) {
                waLog.params.put("filet", waLog.fileType);
            }
            if (!"".equals(waLog.speed)) {
                waLog.params.put("speed", waLog.speed);
            }
            if (!"".equals(waLog.chco)) {
                waLog.params.put("chco", waLog.chco);
            }
            if (!"".equals(waLog.logId)) {
                waLog.params.put("l_id", waLog.logId);
            }
            if (!"".equals(waLog.fileName)) {
                waLog.params.put("fName", waLog.fileName);
            }
            if (!"".equals(waLog.originChco)) {
                waLog.params.put("o_chco", waLog.originChco);
            }
            // Extras go in last, so an extra named "mod" or "page" replaces the value taken from
            // the matching field.
            if (!extras.isEmpty()) {
                waLog.params.putAll(extras);
            }
            waLog.params.toString();
            // getClient sets the reporter up on first use, so an event can be sent before init is
            // called directly.
            StatsReporter.getInstance().getClient().addLog(waLog.params);

            // Besides queuing, this action triggers an upload straight away, so the channel init
            // event does not wait for the next flush.
            if("new_ch_st".equals(waLog.action)) {
                StatsReporter.getInstance().getClient().upload();
            }
        }
    }

}
