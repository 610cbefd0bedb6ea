/*
 * Maps position keys from 0 upward to integer values, using six entries when the "transfered"
 * preference is set and five otherwise.
 */
package com.ai.vshare.util;

import java.util.HashMap;

public final class ShareTabUtil {
    public static HashMap getShareTabs() {
        HashMap hashMap = new HashMap();
        if (PrefsHelper.getBoolean2("transfered")) {
            // Here 7 takes key 0, and the other five values keep their order one key higher.
            hashMap.put(0, 7);
            hashMap.put(1, 4);
            hashMap.put(2, 3);
            hashMap.put(3, 5);
            hashMap.put(4, 2);
            hashMap.put(5, 6);
        } else {
            hashMap.put(0, 4);
            hashMap.put(1, 3);
            hashMap.put(2, 5);
            hashMap.put(3, 2);
            hashMap.put(4, 6);
        }
        return hashMap;
    }
}
