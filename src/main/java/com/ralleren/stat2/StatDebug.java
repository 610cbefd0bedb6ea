/*
 * Global switch the stat2 classes check before building debug messages.
 */
package com.ralleren.stat2;

public final class StatDebug {
    public static boolean enabled = false;
}
