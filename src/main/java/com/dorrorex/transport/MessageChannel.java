/*
 * Runs one bidirectional packet session over a socket: the thread calling startSession reads
 * framed packets into a receive queue, a pooled reader thread hands them to the listener, and a
 * pooled writer thread drains the send queue onto the socket. Each packet is a Message2 header
 * whose bodyLen key tells how many raw bytes follow it. When reading stops, both pooled tasks are
 * cancelled and the channel is removed from ChannelManager, which closes its streams and socket.
 * send is the entry point for outgoing packets and creates the channel on demand.
 */
package com.dorrorex.transport;

import com.dorrorex.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Messages for bidirection socket channel
 *
 */

public final class MessageChannel {
    /**
     * Defaults to the ChannelManager singleton, which relays every packet to its registered
     * listeners.
     */
    private MessageListener listener = ChannelManager.getInstance();
    private final BlockingQueue<Packet> receiveQueue = new LinkedBlockingQueue<Packet>();
    private final BlockingQueue<Packet> sendQueue = new LinkedBlockingQueue<Packet>();
    private Socket socket;
    private String remoteIp;
    private InputStream input;
    private OutputStream output;
    private static ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * create socket，connect to server by ip and port
     *
     * @param ip
     *            peer ip
     * @param port
     *            peer port
     * @return socket
     * @throws IOException
     *             socket connection error
     */
    public static Socket connect(String ip, int port) throws IOException {
        InetSocketAddress remoteAddr = new InetSocketAddress(ip, port);
        Socket socket = new Socket();
        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);
        // Keep-alive and no-delay are set before connecting; the connect gives up after 5000 ms
        // with an IOException.
        socket.connect(remoteAddr, 5000);
        return socket;
    }

    /**
     * 打开交互通道
     *
     * @param socket
     *            socket对象
     * @param in
     *            输入流
     * @param out
     *            输出流
     */
    public final void startSession(Socket socket, InputStream in, OutputStream out) {
        this.socket = socket;
        remoteIp = socket.getInetAddress().getHostAddress();
        input = in;
        output = out;
        // The loops start before any packet is read; a packet queued by send before this call
        // waits in sendQueue until WriteLoop takes it.
        Future<?> writeTask = threadPool.submit(new WriteLoop());
        Future<?> readTask = threadPool.submit(new ReadLoop());

        try {
            while (true) {
                Packet packet = null;
                packet = new Packet();
                int len = Message2.readHeaderLength(input);
                // A zero or negative length ends the session normally, the same as a closed stream
                // raising IOException.
                if (len <= 0) {
                    packet = null;
                } else {
                    packet.header = Message2.readBody(input, len);
                    // getInt yields 0 when bodyLen is absent, so such packets carry no body bytes.
                    int bodyLen = packet.getInt("bodyLen");
                    if (bodyLen > 0) {
                        packet.body =
                                IoUtils.readBytes(input, bodyLen, 1024);
                    }
                }
                if (packet == null) {
                    break;
                }
                receiveQueue.add(packet);
            }
        } catch (IOException e) {
        } finally {
            // Cancelling interrupts the pooled threads blocked in take(), which throws and ends
            // their loops.
            writeTask.cancel(true);
            readTask.cancel(true);
            // Keyed by the socket's host address, so the entry is only removed if it was stored
            // under that same string; removal also closes this channel.
            ChannelManager.getInstance().removeChannel(remoteIp);
        }
    }

    /**
     * 关闭
     */
    public final void close() {
        IoUtils.closeQuietly(input);
        IoUtils.closeQuietly(output);
        IoUtils.closeQuietly(socket);
    }

    final class ReadLoop implements Runnable {
        @Override
        public final void run() {
            Thread.currentThread().setName("ReceiveMessageThread");
            try {
                while (!socket.isClosed()) {
                    Packet packet = receiveQueue.take();
                    // 处理消息
                    if (listener != null) {
                        try {
                            // A failing listener is ignored so one bad packet does not end the
                            // reader loop.
                            listener.onReceiveMessage(packet);
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
            sendQueue.size();
        }
    }

    final class WriteLoop implements Runnable {
        @Override
        public final void run() {
            Thread.currentThread().setName("WriteMessageThread");
            try {
                while (!socket.isClosed()) {
                    Packet packet = sendQueue.take();
                    try {
                        OutputStream out = output;
                        if (packet != null) {
                            // The header is framed and flushed first, then the raw body follows
                            // directly with no framing of its own.
                            Message2.writeMessage(out, packet.header);
                            int bodyLen = packet.getInt("bodyLen");
                            if (bodyLen > 0) {
                                out.write(packet.body);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
            sendQueue.size();
        }
    }

    /**
     * 发送消息
     *
     * @param ip
     *            对端ip
     * @param port
     *            端口号
     * @param packet
     *            消息内容
     */
    public static void send(String ip, int port, Packet packet) {
        MessageChannel channel = ChannelManager.getInstance().openChannel(ip, port);
        if (channel.listener != null) {
            channel.listener.onSendMessage(packet);
        }
        // The listener is told before the packet is queued, so observers see it even if it is
        // never written.
        channel.sendQueue.add(packet);
    }
}
