package com.dorrorex;

/**
 * Runnable that joins the given access point on the manager's transport when run.
 */
public final class SwofManager$1 implements Runnable {
    final SwofManager this$0;
    final String val$ssid;
    final String val$password;
    final int val$protocol_version;
    final String val$extra;

    public SwofManager$1(SwofManager this$0, String ssid, String password, int protocol_version, String extra) {
        this.this$0 = this$0;
        this.val$ssid = ssid;
        this.val$password = password;
        this.val$protocol_version = protocol_version;
        this.val$extra = extra;
    }

    @Override
    public final void run() {
        this.this$0.transport.connectToAp(this.val$ssid, this.val$password, this.val$protocol_version, this.val$extra);
    }
}
