package com.dorrorex.transport;

/**
 * 消息Listener
 *
 */
public interface MessageListener {
	
	/**
	 * 消息发送
	 * @param message
	 * 				消息
	 */
	void onSendMessage(Packet message);
	
	/**
	 * 消息接收
	 * @param message
	 * 				消息
	 */

	void onReceiveMessage(Packet message);
}
