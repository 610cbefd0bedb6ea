/*
 * Records local diagnostics when enabled and hands all file work to one LogFileWriter. formatEvent
 * flattens an event map into backtick-separated key=value pairs that end with ev_vl=1 and a tm
 * timestamp. The report methods Base64-encode that line into a new record file. countEvents sums
 * the ev_vl values from such lines, and filterIds collects mnt_id pairs newer than the last id
 * kept in a file, in numeric order.
 */
package com.talrabex.monitor;

import android.content.Context;
import android.util.Base64;

import com.ralleren.stat2.StatUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 本地诊断
 */
public final class DiagnosticLogger {
    private String tag = "RalleRenMonitor";

    public boolean enabled = false;

    /**
     * Null unless enabled. The report* methods and filterIds use it without checking, so
     * call them only when enabled.
     */
    public LogFileWriter writer;

    /**
     * Building the writer also creates its directory, so a disabled logger creates none.
     */
    public DiagnosticLogger(Context context, boolean enabled, String name) {
        tag = StatUtils.combine(tag, name);
        this.enabled = enabled;
        if (this.enabled) {
            writer = new LogFileWriter(context, name);
        }
    }

    public final void recordSaveCount(HashMap<String, Integer> saveMap) {
        if (enabled) {
            // For {a=2, b=3} the save_file.log counter grows by 5.
            int allSize = 0;
            for (Integer recordSize : saveMap.values()) {
                allSize += recordSize;
            }
            writer.increaseCount("save_file.log", allSize);
        }
    }

    public final void reportUploadStat(HashMap<String, String> eventParams) {
        // These puts change the caller's map and overwrite any existing ct, ev_ct or ev_ac values;
        // reportStoreStat differs only by setting ev_ac to mdl, and each call writes its own
        // timestamp-named record file.
        eventParams.put("ct", "com/uc/base/a/tnwa");
        eventParams.put("ev_ct", "inner");
        eventParams.put("ev_ac", "upl");

        String content = formatEvent(eventParams);
        byte[] data = Base64.encode(content.getBytes(), Base64.DEFAULT);
        writer.saveRecord(data);
    }

    public final void reportStoreStat(HashMap<String, String> eventParams) {
        eventParams.put("ct", "com/uc/base/a/tnwa");
        eventParams.put("ev_ct", "inner");
        eventParams.put("ev_ac", "mdl");

        String content = formatEvent(eventParams);
        byte[] data = Base64.encode(content.getBytes(), Base64.DEFAULT);
        writer.saveRecord(data);
    }

    /**
     * Parses each backtick-separated section that contains ev_vl from its seventh character on.
     * Null input gives 0 and unparsable sections add nothing, so a=x`ev_vl=1`tm=t adds 1.
     */
    public static int countEvents(List<String> eventLines) {
        int sumEventValue = 0;

        if (eventLines != null) {
            for (String line : eventLines) {
                String[] sections = line.split("`");
                for (String section : sections) {
                    if (section.contains("ev_vl")) {
                        try {
                            sumEventValue += Integer.parseInt(section.substring(6)); // 跳过"ev_vl="
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }

        return sumEventValue;
    }

    public static String formatEvent(HashMap<String, String> eventParams) {
        String timeStr = now();
        StringBuilder builder = new StringBuilder();

        // Key order follows HashMap iteration, and a map key named ev_vl or tm would appear twice.
        for (String key : eventParams.keySet()) {
            builder.append(key).append("=").append(eventParams.get(key))
                    .append("`");
        }

        builder.append("ev_vl").append("=").append("1")
                .append("`");

        // So {k=v} becomes k=v`ev_vl=1`tm=<time>` followed by a newline.
        builder.append("tm").append("=").append(timeStr).append("`").append("\n");

        return builder.toString();
    }

    public static String now() {
        // A fresh formatter per call avoids sharing one SimpleDateFormat between callers, since
        // its instances keep mutable state.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        return sdf.format(date);
    }

    /**
     * Two newlines after each record leave a blank line between them; empty input gives an empty
     * string.
     */
    public static String joinIds(Collection<String> records) {
        StringBuilder builder = new StringBuilder();
        for (String line : records) {
            builder.append(line).append("\n").append("\n");
        }
        return builder.toString();
    }


    /**
     * 得到新的trace content，并已排序
     */
    public final String filterIds(Collection<String> allRecords, String filename) {
        StringBuilder builder = new StringBuilder();

        List<String> mntIds = new ArrayList<>(allRecords.size());
        // lastId is -1 when the file is missing or has no parsable mnt_id line.
        int lastId = writer.readMntId(filename);
        for (String record : allRecords) {
            String recordMntStr = "mnt_id";
            if (!record.contains(recordMntStr)) {
                continue;
            }
            // 从record中解析出mnt id，形如mnt_id=xx
            int startIndex = record.indexOf(recordMntStr);
            // The kept text runs from mnt_id to the next backtick, so a=1`mnt_id=12`tm=t yields
            // mnt_id=12 and the number 12.
            int endIndex = record.indexOf("`", startIndex);
            String mntValue = record.substring(startIndex, endIndex);
            int mntValueInt = -1;
            try {
                String strId = mntValue.substring("mnt_id=".length());
                mntValueInt = Integer.parseInt(strId);
            } catch (NumberFormatException ignore) {
            }
            // An unparsable id stays -1, so it passes only if lastId is below -1; duplicates are
            // kept.
            if (mntValueInt > lastId) {
                mntIds.add(mntValue);
            }
        }
        // 排序（已包含字符串数字大小比较）
        Collections.sort(mntIds, new Comparator<String>() {
            public int compare(String s1, String s2) {
                // With the shared mnt_id= prefix, length-first ordering puts mnt_id=9 before
                // mnt_id=10, which is numeric order for non-negative ids without leading zeros.
                if (s1.length() != s2.length()) {
                    return s1.length() - s2.length();
                }
                return s1.compareTo(s2);
            }
        });

        for (String mntValue : mntIds) {
            builder.append(mntValue).append("\n");
        }

        return builder.toString();
    }
}
