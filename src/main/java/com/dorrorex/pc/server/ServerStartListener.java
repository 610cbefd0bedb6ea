/*
 * PcServer passes port and start failures to onError.
 */
package com.dorrorex.pc.server;

public interface ServerStartListener {
    void onStarted(int port);

    void onError(Exception ex);
}
