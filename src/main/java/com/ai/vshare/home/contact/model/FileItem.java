/*
 * Mutable row model for one contact: identity, display data, recency, online flag and unread
 * count.
 */
package com.ai.vshare.home.contact.model;

public final class FileItem {
    public boolean online = false;
    public String id;
    public String name;
    public int avatar;
    public String status;
    public long lastActive;
    public int unreadCount = 0;
}
