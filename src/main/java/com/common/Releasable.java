package com.common;

/**
 * Something that holds a registration (a receiver, a context) until it is released.
 */
public interface Releasable {
    /**
     * Gives up whatever registration the implementer took.
     */
    void unregister();
}
