package com.dorrorex.transport.server;

import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server that hands this app's APK to a phone on the hotspot: any GET returns the
 * file at apkPath. ApShareActivity starts its loop (ApkShareServer$1) and closes the socket.
 */
public final class ApkShareServer {
    public String apkPath;
    /**
     * Start value only; the serve loop raises it past taken ports, so after binding it holds the
     * bound port.
     */
    public int port = 3999;
    public volatile boolean running;
    public ServerSocket serverSocket;
    public final ExecutorService executor = Executors.newCachedThreadPool();
}
