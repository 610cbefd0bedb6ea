package com.dorrorex.model;

/**
 * Transfer task; status starts at 3, which disconnect handling treats as in flight.
 */
public class TransportTask extends TransportFileBean {
    public String errorMessage;
    public int direction;
    public long startTime;
    public long elapsedTime;
    public int retryCount;
    public boolean cancelled;
    public float speed;
    public String packageId;
    public String targetPath = null;
    public int status = 3;
    public int errorCode = 0;
    public long lastUpdateTime;
    public String tempFilePath = null;

    public int resumeState = 0;
    public int pauseCount = 0;
    public int taskId = -1;
    public long currentProgress = 0;
    public long maxProgress = 0;
    public long minProgress = 0;

    /**
     * A minimum of 0 is seen as unset, so the first nonzero progress seeds it.
     */
    public final void updateProgress(long progress) {
        this.currentProgress = progress;
        if (this.minProgress == 0L) {
            this.minProgress = progress;
        }
        this.maxProgress = Math.max(this.maxProgress, progress);
        this.minProgress = Math.min(this.minProgress, progress);
    }

    /**
     * Lazily derives the id from path plus the current time, so two tasks made for one path still
     * differ.
     */
    public final int getTaskId() {
        if (this.taskId == -1) {
            this.taskId = (this.filePath + System.currentTimeMillis()).hashCode();
        }
        return this.taskId;
    }
}
