/*
 * Holds one feedback row: its id, info text and send flag.
 */
package com.dorrorex.database;

public final class FeedbackItem {
    public String id;
    public String info;
    String isSend;
}
