/*
 * Runs periodically from HotspotManager.scheduleRetry and cancels itself once the saved network is
 * active. It reports 116 when no configuration exists. It reports 117 when on the server side,
 * when no longer in state 2, or after five reconnects fail. At an 8-second period, the reconnects
 * run at 0–32 s and 117 comes at 40 s.
 */
package com.dorrorex.wifi;

import com.dorrorex.SwofManager;

final class RetryTask implements Runnable {
    private int retryCount;
    private HotspotManager manager;

    RetryTask(HotspotManager hotspotManager) {
        this.manager = hotspotManager;
    }

    @Override
    public final void run() {
        boolean isServer = SwofManager.getInstance().transferStarted;
        new StringBuilder("retry count=").append(this.retryCount);
        if (this.manager.apConfig == null) {
            this.manager.cancelRetry();
            HotspotManager.reportFailure(isServer, 116, null);
        } else if (this.manager.isConnectedToAp()) {
            this.manager.cancelRetry();
        } else if (!isServer && 2 == this.manager.connectState && this.retryCount < 5) {
            this.manager.reconnect();
            this.retryCount++;
        } else {
            this.manager.cancelRetry();
            HotspotManager.reportFailure(isServer, 117, null);
        }
    }
}
