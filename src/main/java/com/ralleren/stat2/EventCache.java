package com.ralleren.stat2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public final class EventCache {
    private String name = "RalleRenCache";
    public final HashMap<String, Integer> counts = new HashMap<>();

    public EventCache(String name) {
        this.name = StatUtils.combine(this.name, name);
    }

    /**
     * The key joins every entry as k=v followed by a backtick, in sorted key order, so maps
     * that compare equal should give the same key. Null values become empty text. An empty map
     * yields an empty key, which is not counted.
     */
    public final void addRecord(HashMap<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        List<String> keys = new ArrayList<>(parameters.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                if (a == null) {
                    return b == null ? 0 : -1;
                }
                return b == null ? 1 : a.compareTo(b);
            }
        });
        for (String k : keys) {
            sb.append(k).append("=").append(parameters.get(k) == null?"": parameters.get(k)).append("`");
        }
        String key = sb.toString();
        if (!TextUtils.isEmpty(key)) {
            if (counts.containsKey(key)) {
                counts.put(key, counts.get(key) + 1);
            } else {
                counts.put(key,1);
            }
            if (StatDebug.enabled) {
                new StringBuilder().append(key).append("ev_vl=").append(counts.get(key));
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the live counts through it.
     */
    public final HashMap<String, Integer> getCounts() {
        return new HashMap<>(counts);
    }
}
