package com.ai.vshare.home.sharecenter.local.listener;

import com.dorrorex.listener.TransferCallback;
import com.dorrorex.model.PeerInfo;

import java.util.Map;

/**
 * Connection state of the share center's hotspot link, from SwofManager's listeners (add it with
 * SwofManager.addListener): a peer connecting gives onStateChanged(true), the link breaking
 * onStateChanged(false). The other events are there to override.
 */
public abstract class HotspotStateListener implements TransferCallback {
    /**
     * Called with true on onDeviceStatus and with false on onDeviceFilesUpdated. No other event
     * reaches it.
     */
    protected abstract void onStateChanged(boolean connected);

    /**
     * Reports connected whatever success says. Neither the id nor the map is looked at.
     */
    @Override
    public void onDeviceStatus(boolean success, String id, Map<String, PeerInfo> map) {
        onStateChanged(true);
    }

    @Override
    public void onDeviceFilesUpdated(boolean success, String id, Map<String, PeerInfo> map) {
        onStateChanged(false);
    }

    @Override
    public void onFileStatus(int result, int type, int fid, String path) {
    }

    @Override
    public void onProgress(int fid, int percent) {
    }

    @Override
    public void onConnectionResult(boolean success, int what, String message) {
    }

    @Override
    public void onFilesLoaded(Map<String, PeerInfo> map) {
    }

    /**
     * This is the int overload from TransferCallback, separate from the abstract boolean one, and
     * it stays empty.
     */
    @Override
    public void onStateChanged(int single) {
    }

    @Override
    public void onEnabledChanged(boolean single) {
    }

    @Override
    public void onFinished() {
    }
}
