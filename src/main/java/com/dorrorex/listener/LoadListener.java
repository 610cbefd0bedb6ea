/*
 * Callback pair for the start and the result of loading WifiConfig entries.
 */
package com.dorrorex.listener;

import com.dorrorex.model.WifiConfig;

import java.util.List;

public interface LoadListener {
    void onLoadStarted();

    void onLoaded(List<WifiConfig> data);
}
