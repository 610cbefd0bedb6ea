// Replacement for the remote status feed server, which cannot be had. It serves, on 127.0.0.1, a
// feed of video items made from the video files it is given, and the files themselves:
//   GET /feed?page=P&size=S   -> {"page":P,"has_more":bool,"items":[{"id","title","url","md5","size"}]}
//                                (page P of S items, in the order the files were given)
//   GET /video/N              -> the bytes of file N (a single "Range: bytes=a-b" is honoured)
// The app's feed URL setting (StatusDataLoader.feedUrl) is pointed at getFeedUrl() in runs and tests.
package com.ai.vshare.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StatusFeedServer {
    private static final int DEFAULT_PAGE_SIZE = 10;

    private final List<File> videos;
    private final List<String> requestedPages = new ArrayList<>();
    private HttpServer server;

    public StatusFeedServer(File... videoFiles) {
        videos = new ArrayList<>(Arrays.asList(videoFiles));
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/feed", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFeed(exchange);
            }
        });
        server.createContext("/video/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveVideo(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getFeedUrl() {
        return "http://127.0.0.1:" + getPort() + "/feed";
    }

    /** The page numbers asked for so far, in order. */
    public synchronized List<String> getRequestedPages() {
        return new ArrayList<>(requestedPages);
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int page = parseInt(query.get("page"), 0);
        int size = parseInt(query.get("size"), DEFAULT_PAGE_SIZE);
        synchronized (this) {
            requestedPages.add(String.valueOf(page));
        }
        if (page < 0 || size <= 0) {
            send(exchange, 400, "text/plain", "bad page or size".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            JSONArray items = new JSONArray();
            int from = page * size;
            int to = Math.min(videos.size(), from + size);
            for (int i = from; i < to; i++) {
                File file = videos.get(i);
                JSONObject item = new JSONObject();
                item.put("id", String.valueOf(i));
                item.put("title", titleOf(file));
                item.put("url", "http://127.0.0.1:" + getPort() + "/video/" + i);
                item.put("md5", md5Of(file));
                item.put("size", file.length());
                items.put(item);
            }
            JSONObject body = new JSONObject();
            body.put("page", page);
            body.put("has_more", to < videos.size());
            body.put("items", items);
            send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveVideo(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/video/".length());
        int index = parseInt(name, -1);
        if (index < 0 || index >= videos.size() || !videos.get(index).isFile()) {
            send(exchange, 404, "text/plain", "no such video".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = videos.get(index);
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            try {
                start = Long.parseLong(parts[0].trim());
                if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                    end = Math.min(end, Long.parseLong(parts[1].trim()));
                }
                partial = true;
            } catch (NumberFormatException e) {
                start = 0;
            }
        }
        if (start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        long count = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", contentTypeOf(file));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (partial) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.sendResponseHeaders(partial ? 206 : 200, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[16 * 1024];
            long left = count;
            while (left > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String titleOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String contentTypeOf(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (name.endsWith(".3gp")) {
            return "video/3gpp";
        }
        if (name.endsWith(".webm")) {
            return "video/webm";
        }
        return "application/octet-stream";
    }

    private static String md5Of(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
