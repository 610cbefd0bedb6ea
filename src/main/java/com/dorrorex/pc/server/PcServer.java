/*
 * PcServer is a single shared instance. prepare must run before start: it finds a free port and
 * builds the HttpServer once, and start only launches that server. Each request passes isAllowed
 * before routing. isAllowed compares the caller with acceptedIp and otherwise blocks on
 * ConnectConfirm under confirmLock. The static helpers turn the data source's lists into JSON
 * arrays for the routes. acceptedIp is set by an accepted answer, replaced by the next accepted PC
 * and cleared by disconnect, while the HTTP server keeps running.
 */
package com.dorrorex.pc.server;

import android.graphics.Bitmap;

import com.dorrorex.model.FileGroup;
import com.dorrorex.model.FileInfoBean;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.pc.PcConfig;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The phone's HTTP server for a PC's browser, on NanoHTTPD. A PC gets nothing before the user
 * accepts it (ConnectConfirm); then it reads the data source's lists as JSON under /api/, and
 * downloads (/download?path=), opens on the phone (/open?path=) or uploads (POST /upload) files.
 */
public final class PcServer {
    /**
     * Created eagerly with the class, so every caller of getInstance shares one server, port and
     * accepted PC.
     */
    private static final PcServer INSTANCE = new PcServer();

    /**
     * Public and unguarded; disconnect calls it on whatever thread triggered the disconnect.
     */
    public DisconnectListener disconnectListener;
    private ServerStartListener startListener;
    /**
     * Null until a prepare succeeds, then kept; later prepares reuse it and never rebuild it.
     */
    private HttpServer server;
    /**
     * Stays 0 until prepare finds a port, which is what getPort reports before that.
     */
    private int port;
    /** The PC the user accepted; other addresses are asked about first. */
    private volatile String acceptedIp;
    /** Held while the user is asked, apart from the server's own lock, which the screen uses. */
    private final Object confirmLock = new Object();

    public static PcServer getInstance() {
        return INSTANCE;
    }

    public void setStartListener(ServerStartListener listener) {
        this.startListener = listener;
    }

    /** Picks a free port. True: start() can be called at once. */
    public synchronized boolean prepare(ServerStartListener listener) {
        // The listener is replaced even when the server already exists, so start's errors go to
        // the latest caller.
        this.startListener = listener;
        // Only the first successful call builds the server; any later call just returns true.
        if (server == null) {
            try {
                // Port 0 lets the system choose any free port; the socket is closed at once so the
                // HTTP server can bind that number itself.
                ServerSocket socket = new ServerSocket(0);
                port = socket.getLocalPort();
                socket.close();
            } catch (IOException e) {
                // A null listener is allowed; the failure is then reported only by the false
                // result.
                if (listener != null) listener.onError(e);
                return false;
            }
            // Bound to the phone's Wi-Fi address; without one (hotspot owner) to every interface.
            String ip = getIp();
            // An empty address counts as none, the same as null or 0.0.0.0.
            server = new HttpServer(ip == null || ip.length() == 0 || "0.0.0.0".equals(ip) ? null : ip, port);
        }
        return true;
    }

    public synchronized void start() {
        // A no-op before a successful prepare or while already running, so repeated calls never
        // bind twice.
        if (server == null || server.isAlive()) {
            return;
        }
        try {
            // NanoHTTPD's start(timeout, daemon) uses its default socket read timeout and runs the
            // listener as a daemon thread.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            // Failures reach only startListener; nothing here calls onStarted.
            if (startListener != null) startListener.onError(e);
        }
    }

    public synchronized boolean isRunning() {
        return server != null && server.isAlive();
    }

    /** The phone's Wi-Fi address. */
    public String getIp() {
        // Can be null or empty without Wi-Fi, a case prepare checks for.
        return CommonUtils.getWifiIpAddress(AppContextHolder.context);
    }

    public int getPort() {
        return port;
    }

    public boolean isConnected() {
        // True from an accepted answer until disconnect, whether or not the server is running.
        return acceptedIp != null;
    }

    /** Forgets the accepted PC; its next request asks the user again. */
    public void disconnect() {
        // Only the acceptance is dropped; the server keeps listening and the same PC's next
        // request triggers the question again.
        acceptedIp = null;
        if (disconnectListener != null) {
            disconnectListener.onDisconnected();
        }
    }

    /** One PC at a time is asked about, so a page's parallel requests wait for one answer. */
    boolean isAllowed(String ip) {
        // Even the accepted PC must take this lock, so its requests wait while another address is
        // being asked about, for up to the question's minute.
        synchronized (confirmLock) {
            // ip must be non-null; while nobody is accepted acceptedIp is null and this is false.
            if (ip.equals(acceptedIp)) {
                return true;
            }
            // An accepted answer replaces the previous PC: with A accepted and then B accepted,
            // A's next request asks the user again.
            if (ConnectConfirm.ask(ip)) {
                acceptedIp = ip;
                return true;
            }
            return false;
        }
    }

    /**
     * An inner class, so its handlers can reach isAllowed and disconnect on the enclosing
     * instance.
     */
    private final class HttpServer extends NanoHTTPD {
        HttpServer(String host, int port) {
            super(host, port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Checked before routing, so even an unknown path from an unknown address raises the
            // question.
            if (!isAllowed(session.getRemoteIpAddress())) {
                return newFixedLengthResponse(Response.Status.FORBIDDEN, "application/json", "{\"error\":\"refused\"}");
            }
            PcConfig.DataSource source = PcConfig.getInstance().dataSource;
            Map<String, String> parms = session.getParms();
            String uri = session.getUri();
            try {
                // The index page is served both at the root and at /index.html.
                if ("/".equals(uri) || "/index.html".equals(uri)) {
                    return newFixedLengthResponse(Response.Status.OK, "text/html", indexPage(source));
                } else if ("/api/apps".equals(uri)) {
                    return json(apps(source.getApps()));
                } else if ("/api/apps/reload".equals(uri)) {
                    // The reload is acknowledged with an empty array; the fresh list comes from a
                    // later /api/apps.
                    source.reloadApps();
                    return json(new JSONArray());
                } else if ("/api/albums".equals(uri)) {
                    // Only the exact text folder=true selects folder grouping; any other value or
                    // none means false.
                    return json(albums(source.getAlbums("true".equals(parms.get("folder")))));
                } else if ("/api/music".equals(uri)) {
                    return json(files(source.getMusic()));
                } else if ("/api/videos".equals(uri)) {
                    return json(files(source.getVideos()));
                } else if ("/api/files".equals(uri)) {
                    String path = parms.get("path");
                    // Without a path the listing starts at the external storage root.
                    return json(files(source.listFiles(path == null ? CommonUtils.getExternalStoragePath() : path)));
                } else if ("/icon".equals(uri)) {
                    Bitmap icon = source.getTypeIcon(parms.get("type"));
                    // A type with no icon gets 404 rather than an empty image.
                    if (icon == null) {
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no icon");
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value has no effect.
                    icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                    return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(out.toByteArray()), out.size());
                } else if ("/download".equals(uri)) {
                    // String.valueOf turns a missing parameter into the text null, which is
                    // checked as a path like any other.
                    File file = new File(String.valueOf(parms.get("path")));
                    if (!file.isFile()) {
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
                    }
                    Response response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new FileInputStream(file), file.length());
                    response.addHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
                    return response;
                } else if ("/open".equals(uri)) {
                    String path = parms.get("path");
                    // Only an existing regular file is opened as a file; a directory, a missing
                    // path or null goes to openPath as given.
                    if (path != null && new File(path).isFile()) {
                        TransportFileBean entry = new TransportFileBean();
                        entry.filePath = path;
                        entry.fileName = new File(path).getName();
                        source.openFile(entry);
                    } else {
                        source.openPath(path);
                    }
                    return json(new JSONArray());
                } else if ("/upload".equals(uri) && Method.POST.equals(session.getMethod())) {
                    return upload(session, source);
                } else if ("/api/disconnect".equals(uri)) {
                    // The request already passed isAllowed, so this is the accepted PC
                    // disconnecting itself.
                    disconnect();
                    return json(new JSONArray());
                }
            } catch (Exception e) {
                // Any failure in a route, such as JSON, I/O or the data source, becomes a 500
                // whose body is the exception's text.
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }

        private Response upload(IHTTPSession session, PcConfig.DataSource source) throws Exception {
            // NanoHTTPD's parseBody fills this map with each uploaded part's field name and the
            // temporary file holding its bytes.
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            JSONArray saved = new JSONArray();
            for (Map.Entry<String, String> part : files.entrySet()) {
                // For a file part NanoHTTPD puts the browser's file name into the parameters under
                // the field name.
                String name = session.getParms().get(part.getKey());
                File dir = new File(FileUtils.getShareAppDir());
                dir.mkdirs();
                // getName keeps only the last segment, so a/b/c.txt is saved as c.txt; an empty or
                // missing name falls back to the field name.
                File target = new File(dir, name == null || name.length() == 0 ? part.getKey() : new File(name).getName());
                File temp = new File(part.getValue());
                // renameTo fails across file systems, in which case the bytes are copied instead.
                if (!temp.renameTo(target)) {
                    copy(temp, target);
                }
                // The data source hears of the file only once it sits at its final path.
                source.onFileReceived(target);
                // The reply lists the absolute path of every saved part, in map order.
                saved.put(target.getAbsolutePath());
            }
            return json(saved);
        }

        private Response json(JSONArray array) {
            // Every JSON answer is 200; errors go through the plain-text responses instead.
            return newFixedLengthResponse(Response.Status.OK, "application/json", array.toString());
        }
    }

    private static String indexPage(PcConfig.DataSource source) {
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(PcConfig.version).append("</title></head><body><ul>");
        // The first three labels come from the data source and the last two are fixed; a null
        // label shows the URL, such as /api/apps.
        String[][] links = {{"/api/apps", source.getLabel(0)}, {"/api/albums", source.getLabel(1)},
                {"/api/music", source.getLabel(2)}, {"/api/videos", "videos"}, {"/api/files", "files"}};
        for (String[] link : links) {
            page.append("<li><a href=\"").append(link[0]).append("\">").append(link[1] == null ? link[0] : link[1]).append("</a></li>");
        }
        // The client link appears only when a download URL is configured.
        String client = PcConfig.getInstance().downloadUrl;
        if (client != null) {
            page.append("<li><a href=\"").append(client).append("\">PC client</a></li>");
        }
        return page.append("</ul></body></html>").toString();
    }

    private static JSONArray files(List<TransportFileBean> list) throws JSONException {
        JSONArray array = new JSONArray();
        // A null list yields an empty array rather than an error.
        if (list == null) return array;
        for (TransportFileBean bean : list) {
            JSONObject item = new JSONObject();
            item.put("name", bean.fileName);
            item.put("path", bean.filePath);
            item.put("size", bean.fileSize);
            // true only when the path exists as a directory; a null path gives false.
            item.put("dir", bean.filePath != null && new File(bean.filePath).isDirectory());
            array.put(item);
        }
        return array;
    }

    private static JSONArray apps(List<FileInfoBean> list) throws JSONException {
        // The copy into a TransportFileBean list compiles only because FileInfoBean is one; files
        // keeps the order, so index i below is the same app.
        JSONArray array = files(list == null ? null : new java.util.ArrayList<TransportFileBean>(list));
        for (int i = 0; list != null && i < list.size(); i++) {
            // The package name is taken from the bean's path field.
            array.getJSONObject(i).put("package", list.get(i).path);
        }
        return array;
    }

    private static JSONArray albums(List<FileGroup> list) throws JSONException {
        JSONArray array = files(list == null ? null : new java.util.ArrayList<TransportFileBean>(list));
        for (int i = 0; list != null && i < list.size(); i++) {
            // Each album also reports how many files its group holds.
            array.getJSONObject(i).put("count", list.get(i).files.size());
        }
        return array;
    }

    private static void copy(File from, File to) throws IOException {
        FileInputStream in = new FileInputStream(from);
        java.io.FileOutputStream out = new java.io.FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
