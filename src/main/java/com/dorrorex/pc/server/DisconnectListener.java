/*
 * Callback that PcServer.disconnect invokes after it drops the accepted PC.
 */
package com.dorrorex.pc.server;

public interface DisconnectListener {
    void onDisconnected();
}
