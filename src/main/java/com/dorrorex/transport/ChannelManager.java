/*
 * Keeps one process-wide registry of message channels keyed by peer IP and acts as the single
 * MessageListener that every channel reports to, fanning each sent or received packet out to the
 * listeners registered through addListener. openChannel creates a channel on first use and asks
 * the transfer manager to start a session for it, while getChannel only creates the map entry;
 * removeChannel drops the entry and closes the channel.
 */
package com.dorrorex.transport;

import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 通道管理
 *
 */
public final class ChannelManager implements MessageListener {
    private static ChannelManager instance;
    /**
     * Keyed by the peer address string; MessageChannel removes its entry using the socket's host
     * address, so a channel is only found again when both spellings match.
     */
    public Map<String, MessageChannel> channels = new ConcurrentHashMap<String, MessageChannel>();

    static {
        instance = new ChannelManager();
    }

    private ChannelManager() {
    }

    private CopyOnWriteArraySet<MessageListener> listeners =
            new CopyOnWriteArraySet<MessageListener>();

    public static ChannelManager getInstance() {
        return instance;
    }

    /**
     * remove channel by ip
     *
     * @param ip
     *            peer ip
     */
    public final void removeChannel(String ip) {
        // ConcurrentHashMap.remove is atomic, so of two concurrent removals for the same ip only
        // one gets the channel and closes it.
        MessageChannel channel = channels.remove(ip);
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * get message channel
     */
    public final synchronized MessageChannel openChannel(String target, int port) {
        // Synchronized so two callers asking for the same new target cannot both create a channel
        // and both request a session.
        MessageChannel channel = channels.get(target);
        if (channel == null) {
            new StringBuilder("create message channel:ip:").append(target).append(", port:")
                    .append(port);
            channel = new MessageChannel();
            channels.put(target, channel);

            // ask the transfer manager to start the session
            Intent intent = new Intent();
            intent.putExtra("action_name", Message2.Action.ACTION_START_SESSION);
            intent.putExtra("transfer_to_ip", target);
            intent.putExtra("port", port);

            TransferManager.getInstance().handleIntent(intent);
        }
        return channel;
    }

    /**
     * get message channel,without notify sender
     */
    public final synchronized MessageChannel getChannel(String target) {
        MessageChannel channel = channels.get(target);
        if (channel == null) {
            channel = new MessageChannel();
            channels.put(target, channel);
        }
        return channel;
    }

    /**
     * 发送消息
     */
    @Override
    public final void onSendMessage(Packet message) {
        // The copy-on-write set iterates over a snapshot, so a listener added during dispatch
        // first sees the next packet, and adding the same listener twice registers it once.
        for (MessageListener l : listeners) {
            l.onSendMessage(message);
        }
    }

    /**
     * 接受消息
     */
    @Override
    public final void onReceiveMessage(Packet message) {
        for (MessageListener l : listeners) {
            l.onReceiveMessage(message);
        }
    }

    public final void addListener(MessageListener listener) {
        listeners.add(listener);
    }
}
