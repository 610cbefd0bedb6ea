package com.dorrorex.junkclean.cache;

import com.dorrorex.model.TransportFileBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Temporary lists of the junk engine: items holds every item of the last scan, pendingItems the
 * items of a running clean (null when none runs).
 */
public final class JunkCache {
    private static final JunkCache INSTANCE = new JunkCache();

    /**
     * Set by cleanSelected, shrunk as items are deleted, and set back to null by clearCleanState.
     */
    public List<TransportFileBean> pendingItems;
    /**
     * Changed only under the JunkCache.class lock.
     */
    public final List<TransportFileBean> items = new ArrayList<>();

    public static JunkCache getInstance() {
        return INSTANCE;
    }
}
