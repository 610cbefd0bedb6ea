// Replacement for the PC's connect-back page (the PC client is not available): a small HTTP
// server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1. GET /1.2.0/index.html?url=<the
// phone's server address> records the phone's address, as the PC page does before its browser
// opens the phone's pages, and answers with a page that links to it; any other path gets 404.
package com.ai.vshare.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PcPageServer {
    private final HttpServer server;
    private final List<String> phoneUrls = Collections.synchronizedList(new ArrayList<String>());

    /** Binds 127.0.0.1 on the given port (0 picks a free one). */
    public PcPageServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public PcPageServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the PC's QR code holds. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The phone addresses received so far, in arrival order. */
    public List<String> getPhoneUrls() {
        synchronized (phoneUrls) {
            return new ArrayList<>(phoneUrls);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String phone = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("url=")) {
                    phone = URLDecoder.decode(pair.substring(4), "UTF-8");
                }
            }
        }
        if (!"/1.2.0/index.html".equals(exchange.getRequestURI().getPath()) || phone == null) {
            send(exchange, 404, "not found");
            return;
        }
        phoneUrls.add(phone);
        send(exchange, 200, "<html><body><a href=\"" + phone + "/index.html\">" + phone + "</a></body></html>");
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
