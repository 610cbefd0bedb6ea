/*
 * Receives each ImageInfo handed to ShareEventBus.dispatch.
 */
package com.ai.vshare.events.listener;

import com.ai.vshare.data.model.ImageInfo;

public interface ShareListener {
    void onShare(ImageInfo imageInfo);
}
