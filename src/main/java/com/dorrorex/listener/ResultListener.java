/*
 * Single callback that reports a type, an integer result and a handled flag.
 */
package com.dorrorex.listener;

public interface ResultListener {
    void onResult(int type, int result, boolean handled);
}
