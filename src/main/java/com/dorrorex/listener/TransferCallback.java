package com.dorrorex.listener;

import com.dorrorex.model.PeerInfo;

import java.util.Map;

/**
 * 接收交互事件回调接口
 */

public interface TransferCallback {
    /**
     * 底层传输状态回调
     */
    void onFileStatus(int result, int type, int fid, String path);

    /**
     * 传输进度回调
     */
    void onProgress(int fid, int percent);

    /**
     * 连接结果回调
     */
    void onConnectionResult(boolean success, int what, String message);

    /**
     * 新设备连接回调
     */
    void onDeviceStatus(boolean success, String id, Map<String, PeerInfo> map);

    /**
     * 设备文资源回调
     */
    void onDeviceFilesUpdated(boolean success, String id, Map<String, PeerInfo> map);

    /**
     * 列表文件回调
     */
    void onFilesLoaded(Map<String, PeerInfo> map);

    /**
     * 状态回调
     */
    void onStateChanged(int single);

    /**
     * 状态回调
     */
    void onEnabledChanged(boolean single);

    /**
     * 状态回调
     */
    void onFinished();
}
