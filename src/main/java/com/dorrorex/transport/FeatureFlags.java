package com.dorrorex.transport;

/**
 *
 * feature flags
 *
 */
@SuppressWarnings("unused")
public final class FeatureFlags {

    /**
     * This device accept files larger than 4GB.
     */
    private static final long ACCEPT_LARGE_FILES = 1 << 1;

    /**
     * True when bit 1 (value 2) is set; all other bits are ignored.
     */
    public static boolean isFlagSet(long flags) {
        return (flags & ACCEPT_LARGE_FILES) != 0;
    }

}
