// Replacement for the feedback API server (not available): a small HTTP server on the JDK's
// com.sun.net.httpserver with the three form-POST calls the app makes under /feedback/api/:
// submit_record stores a user's text (checking code = md5(instance + salt + content)),
// get_user_records lists the records of one sender (sn = Base64 of its device id, code over that
// id) and get_record_history returns the replies of one thread (code over id + parent id).
// Replies are added with addReply. Answers are JSON with status "000000", or an error status.
package com.ai.vshare.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FeedbackServer {
    /** One stored message: a user's record (parentId == id) or a reply to parentId. */
    public static final class Record {
        public int id;
        public int parentId;
        public String sender;
        public String content;
        public String time;
        public String replierRole;
    }

    private final HttpServer server;
    private final String instance;
    private final String salt;
    private final List<Record> records = new ArrayList<>();
    private final List<Record> replies = new ArrayList<>();
    private int nextId = 1;

    /**
     * Binds 127.0.0.1 on the given port (0 picks a free one).
     */
    public FeedbackServer(int port, String instance, String salt) throws IOException {
        this.instance = instance;
        this.salt = salt;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/feedback/api/", this::handle);
    }

    public FeedbackServer start() {
        server.start();
        return this;
    }

    public void stop() {
        // lets a request in progress get its answer before the server goes
        server.stop(1);
    }

    /** The base the app's URLs start with, e.g. http://127.0.0.1:PORT/feedback/api/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback/api/";
    }

    public synchronized List<Record> getRecords() {
        return new ArrayList<>(records);
    }

    public synchronized Record addReply(int parentId, String content) {
        Record reply = new Record();
        reply.id = nextId++;
        reply.parentId = parentId;
        reply.content = content;
        reply.time = now();
        reply.replierRole = "developer";
        replies.add(reply);
        return reply;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/feedback/api/".length());
        JSONObject answer = new JSONObject();
        try {
            Map<String, String> form = StatsServer.parseQuery(
                    new String(StatsServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (!"POST".equals(exchange.getRequestMethod()) || !instance.equals(form.get("instance"))) {
                answer.put("status", "100001").put("msg", "bad request");
            } else if ("submit_record".equals(call)) {
                answer = submit(form);
            } else if ("get_user_records".equals(call)) {
                answer = userRecords(form);
            } else if ("get_record_history".equals(call)) {
                answer = history(form);
            } else {
                answer.put("status", "100004").put("msg", "unknown call");
            }
        } catch (Exception e) {
            try {
                answer = new JSONObject().put("status", "100005").put("msg", String.valueOf(e));
            } catch (Exception ignored) {
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private synchronized JSONObject submit(Map<String, String> form) throws Exception {
        String content = form.get("content");
        if (content == null || !StatsServer.md5(instance + salt + content).equals(form.get("code"))) {
            return new JSONObject().put("status", "100002").put("msg", "bad code");
        }
        // the sender is the "ni" field (Base64 of its device id) inside uc_param
        Map<String, String> ucParam = StatsServer.parseQuery(form.get("uc_param"));
        Record record = new Record();
        record.id = nextId++;
        record.parentId = record.id;
        record.sender = decodeSender(ucParam.get("ni"));
        record.content = content;
        record.time = now();
        records.add(record);
        return new JSONObject().put("status", "000000").put("msg", "ok");
    }

    private synchronized JSONObject userRecords(Map<String, String> form) throws Exception {
        String sender = decodeSender(form.get("sn"));
        if (!StatsServer.md5(instance + salt + sender).equals(form.get("code"))) {
            return new JSONObject().put("status", "100002").put("msg", "bad code");
        }
        JSONArray data = new JSONArray();
        for (Record record : records) {
            if (record.sender.equals(sender)) {
                data.put(new JSONObject().put("id", record.id).put("content", record.content)
                        .put("submit_time", record.time).put("parent_id", record.parentId));
            }
        }
        return new JSONObject().put("status", "000000").put("data", data);
    }

    private synchronized JSONObject history(Map<String, String> form) throws Exception {
        String sender = decodeSender(form.get("sn"));
        String parentId = form.get("parent_id");
        if (!StatsServer.md5(instance + salt + sender + parentId).equals(form.get("code"))) {
            return new JSONObject().put("status", "100002").put("msg", "bad code");
        }
        JSONArray thread = new JSONArray();
        for (Record reply : replies) {
            if (String.valueOf(reply.parentId).equals(parentId)) {
                thread.put(new JSONObject().put("id", reply.id).put("content", reply.content)
                        .put("reply_time", reply.time).put("parent_id", reply.parentId)
                        .put("replier_role", reply.replierRole));
            }
        }
        JSONArray data = new JSONArray().put(new JSONObject().put("feedback_reply_info", thread));
        return new JSONObject().put("status", "000000").put("data", data);
    }

    private static String decodeSender(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64 == null ? "" : base64.trim()), StandardCharsets.UTF_8);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
