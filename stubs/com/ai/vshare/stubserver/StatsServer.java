// Replacement for the stats collection server (not available): a small HTTP server on the JDK's
// com.sun.net.httpserver. POST /collect?chk=&vno=&uuid=&app=&zip=gzip checks chk (the last 8 hex
// digits of md5(app + uuid + vno + salt)), gunzips the body, stores its lines and answers
// "retcode=0"; a wrong checksum or an unreadable body gets HTTP 400.
package com.ai.vshare.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class StatsServer {
    private final HttpServer server;
    private final String salt;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Binds 127.0.0.1 on the given port (0 picks a free one).
     */
    public StatsServer(int port, String salt) throws IOException {
        this.salt = salt;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/collect", this::collect);
    }

    public StatsServer start() {
        server.start();
        return this;
    }

    public void stop() {
        // lets a request in progress get its answer before the server goes
        server.stop(1);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The decompressed lines received so far, in arrival order.
     */
    public List<String> getLines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    private void collect(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String expected = md5(query.get("app") + query.get("uuid") + query.get("vno") + salt);
            String chk = query.get("chk");
            if (!"POST".equals(exchange.getRequestMethod()) || chk == null
                    || !expected.endsWith(chk) || chk.length() != 8) {
                reply(exchange, 400, "retcode=1");
                return;
            }
            if ("gzip".equals(query.get("zip"))) {
                body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
            }
            for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
            reply(exchange, 200, "retcode=0");
        } catch (Exception e) {
            reply(exchange, 400, "retcode=1");
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
