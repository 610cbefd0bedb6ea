/*
 * Groups a byte array, a string key and a file index, initially -1.
 */
package com.ralleren.stat;

public final class StatPayload {
    public byte[] bytes;
    public String key;
    public int fileIndex = -1;
}
