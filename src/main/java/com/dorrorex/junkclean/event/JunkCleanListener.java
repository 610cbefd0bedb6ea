package com.dorrorex.junkclean.event;

import com.dorrorex.model.TransportFileBean;

public interface JunkCleanListener {
    /** An item was deleted; fileEntry is the item. */
    int EVENT_DELETED = 1;
    /** The clean is over; fileEntry is null. */
    int EVENT_CLEAN_FINISHED = 2;

    /**
     * Runs on the thread that cleans, since dispatch calls listeners directly.
     */
    void onEvent(int eventType, TransportFileBean fileEntry);
}
