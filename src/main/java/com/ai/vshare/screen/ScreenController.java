package com.ai.vshare.screen;

/**
 * The process's screen controller, released when the home screen goes. The default one holds
 * nothing.
 */
public abstract class ScreenController {
    /**
     * A static reference, null until something assigns it.
     */
    public static ScreenController controller;

    public abstract void release();

    public static final class Factory {
        /**
         * A shared no-op; calling release() on it any number of times does nothing.
         */
        public static final ScreenController DEFAULT = new ScreenController() {
            @Override
            public void release() {
            }
        };
    }
}
