/*
 * Transfer task built on TransportFileBean, adding per-transfer status, error, timing, speed,
 * resume and link data. updateSpeed keeps a running minimum and maximum, and getTaskId assigns an
 * id on first use and keeps it.
 */
package com.dorrorex.model;

/**
 * Transfer task; state starts at 3, which disconnect handling treats as in flight.
 */
public class TransportTask extends TransportFileBean {
    public String errorMessage;
    public int direction;
    public long beginTime;
    public int retryCount;
    public boolean cancelled;
    public float speed;
    public String sessionId;
    public String targetPath = null;
    public int state = 3;
    public int errorCode = 0;
    public long lastUpdateTime;
    public String tempFilePath = null;

    public int resumeState = 0;
    public int pauseCount = 0;
    public long maxSpeed = 0;
    public long minSpeed = 0;
    public float progress;
    public String utdid;
    public boolean exists;
    public int linkState;
    public boolean requested;
    public String baseName;
    public float mobileRate;
    public float screenRate;
    public String sendExtra;
    public Object beanInfo;

    /**
     * A minimum of 0 is seen as unset, so the first nonzero speed seeds it.
     */
    public final void updateSpeed(long speed) {
        this.speed = speed;
        // For example, speeds 0, 500 and 300 leave the minimum at 500 and then 300, with a maximum
        // of 500; a later 0 sets the minimum to 0, and the next nonzero speed seeds it again.
        if (this.minSpeed == 0L) {
            this.minSpeed = speed;
        }
        this.maxSpeed = Math.max(this.maxSpeed, speed);
        this.minSpeed = Math.min(this.minSpeed, speed);
    }

    /**
     * Generated once from the path followed by the current time in milliseconds and stored in id;
     * a null path contributes the text null.
     */
    public final int getTaskId() {
        if (this.id == -1) {
            this.id = (this.filePath + System.currentTimeMillis()).hashCode();
        }
        return this.id;
    }
}
