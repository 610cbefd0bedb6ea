package com.dorrorex.model;

/**
 * Plain holder for session fields.
 */
public final class SessionInfo {
    public boolean isHotspot;
    public String hostCode;
    public String hostName;
    public String ssid;
    public String password;
    public int port;
    public int sessionId;
}
