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
    /** A feedback message: the user's question (isUserRecord) or a reply to parentId. */
    public int id;
    public String content;
    public String time;
    public int parentId;
    public String replierRole;
    public String status;
    public boolean isUserRecord;
}
