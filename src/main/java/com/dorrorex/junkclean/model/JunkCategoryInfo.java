package com.dorrorex.junkclean.model;

import com.dorrorex.model.TransportFileBean;

import java.util.ArrayList;
import java.util.List;

/**
 * One category's scan result: its items and their total size.
 */
public final class JunkCategoryInfo {
    public int type;
    /**
     * Sum of the items' fileSize, set by the scan and lowered as items are cleaned.
     */
    public long size;
    public List<TransportFileBean> items = new ArrayList<>();

    public JunkCategoryInfo(int type) {
        this.type = type;
    }
}
