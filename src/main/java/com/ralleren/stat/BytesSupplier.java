package com.ralleren.stat;

/**
 * Turns the bytes of an upload batch into the bytes that are posted, held in StatConfig as
 * dataSource.
 */
public interface BytesSupplier {
    byte[] getData(byte[] origin);
}
