package com.ralleren.stat;

/**
 * Source of raw bytes, held in StatConfig as dataSource.
 */
public interface BytesSupplier {
    byte[] getData();
}
