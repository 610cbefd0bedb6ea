package com.dorrorex.handler;

/**
 * Gets the first go at a back press; returns true when it consumed the press.
 */
public interface BackHandler {
    /**
     * Returning false leaves the press to the next handler.
     */
    boolean handleBackPressed();
}
