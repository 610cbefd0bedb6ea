package com.dorrorex.transport.server;

import com.dorrorex.util.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server that hands this app's APK to a phone on the hotspot: any GET returns the
 * file at apkPath. ApShareActivity starts its loop (ServeLoop) and closes the socket.
 */
public final class ApkShareServer {
    public String apkPath;
    /**
     * Starts at 3999 and is raised on each failed bind, so after binding it holds the port
     * actually used.
     */
    public int port = 3999;
    public volatile boolean running;
    public ServerSocket serverSocket;
    /**
     * One pooled thread per connection, so a slow download never holds up accept.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The serve loop of ApkShareServer: binds port 3999 (the next free one if it is taken), then
     * answers every request with the APK until the socket is closed.
     */
    public static final class ServeLoop implements Runnable {
        final ApkShareServer server;

        public ServeLoop(ApkShareServer server) {
            this.server = server;
        }

        @Override
        public final void run() {
            // Up to 10 binds, ports 3999 to 4008. If all of them fail, the loop returns and
            // running stays false.
            for (int i = 0; i < 10 && server.serverSocket == null; i++) {
                try {
                    server.serverSocket = new ServerSocket(server.port);
                } catch (Exception e) {
                    server.port++;
                }
            }
            if (server.serverSocket == null) {
                return;
            }
            // running becomes true only once a socket is bound.
            server.running = true;
            // Closing the socket makes accept throw and the loop end. Clearing running ends it
            // after the next accept returns.
            while (server.running && !server.serverSocket.isClosed()) {
                try {
                    final Socket socket = server.serverSocket.accept();
                    server.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            sendApk(socket);
                        }
                    });
                } catch (Exception e) {
                    // the socket was closed by ApShareActivity.onDestroy
                }
            }
            server.running = false;
        }

        private void sendApk(Socket socket) {
            InputStream in = null;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Reads up to the blank line that ends the headers. Any body is ignored, and a
                // stream that ends early still gets the APK.
                for (String line = reader.readLine(); line != null && line.length() > 0; line = reader.readLine()) {
                    // request line and headers: every request gets the APK
                }
                File apk = new File(server.apkPath);
                OutputStream out = socket.getOutputStream();
                // Content-Length comes from the file's size. Connection: close matches the socket
                // being closed after this one response.
                String header = "HTTP/1.1 200 OK\r\n"
                        + "Content-Type: application/vnd.android.package-archive\r\n"
                        + "Content-Length: " + apk.length() + "\r\n"
                        + "Content-Disposition: attachment; filename=\"" + apk.getName() + "\"\r\n"
                        + "Connection: close\r\n\r\n";
                out.write(header.getBytes("UTF-8"));
                in = new FileInputStream(apk);
                // The file is copied in 64 KiB chunks.
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                out.flush();
            } catch (Exception e) {
            } finally {
                // The file and the socket are closed whatever happened; a failure ends only this
                // request.
                IoUtils.closeQuietly(in);
                IoUtils.closeQuietly(socket);
            }
        }
    }
}
