package com.dorrorex.listener;

import com.dorrorex.model.FileInfo;

/**
 * 任务管理相关回调接口
 */

public interface TaskListener {
    /**
     * 传输速度变阿虎回调
     */
    void onSpeedUpdate(boolean isSendTask, int fileId, float speed);

    /**
     * 任务数量
     */
    void onCountUpdate(boolean isSendTask, int count, int tagId);

    /**
     * 针对任务的操作结果回调
     */
    void onItemResult(boolean isSendTask, int fileId, int busId, String fileInfo, boolean result);

    /**
     * 任务状态改变回调
     */
    void onItemChanged(boolean isSendTask, int taskId, FileInfo fui, boolean isSingle);

    /**
     * 切换状态回调
     */
    void onToggle(boolean isSendTask, int bisId, boolean isSystem);
}
