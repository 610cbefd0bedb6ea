/*
 * Callback that receives one result of any type through accept.
 */
package com.ai.vshare.events.listener;

public interface ResultCallback {
    void accept(Object obj);
}
