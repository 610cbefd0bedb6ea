/*
 * Single callback that carries two integer arguments and a string payload.
 */
package com.dorrorex.listener;

public interface MessageListener {
    void onMessage(int arg, String data, int arg2);
}
