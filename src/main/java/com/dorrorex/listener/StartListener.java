/*
 * Single callback, onStart2, that takes no arguments and returns nothing.
 */
package com.dorrorex.listener;

public interface StartListener {

    void onStart2();
}
