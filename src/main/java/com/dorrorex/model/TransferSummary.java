package com.dorrorex.model;

/**
 * Totals of the transfer records (the share center's record card): how many files were
 * transferred, the bytes received (size) and the bytes sent (otherSize).
 */
public final class TransferSummary {
    /**
     * One count covering both directions; only the byte totals are split.
     */
    public int fileCount;
    public long size;
    public long otherSize;
}
