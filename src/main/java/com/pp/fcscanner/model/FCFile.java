package com.pp.fcscanner.model;

/**
 * One entry reported by the native scan: its path, size in bytes and matched suffix.
 */
public class FCFile {
    private String path;
    private long size;
    /**
     * Each field stays null or 0 until its setter is called.
     */
    private String suffix;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
