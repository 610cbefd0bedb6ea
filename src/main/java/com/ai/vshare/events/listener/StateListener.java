/*
 * Receives pause, start and stop calls from its owner.
 */
package com.ai.vshare.events.listener;

public interface StateListener {
    void pause();

    void start();

    void stop();
}
