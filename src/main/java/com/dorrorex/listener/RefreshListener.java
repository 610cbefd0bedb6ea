/*
 * Single callback, onRefresh, that takes no arguments and returns nothing.
 */
package com.dorrorex.listener;

public interface RefreshListener {

    void onRefresh();
}
