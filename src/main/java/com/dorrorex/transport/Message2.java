/*
 * Wraps a JSON object as one protocol message and frames it on a stream as a 4-byte big-endian
 * length followed by the JSON text. writeMessage and readMessage are the two ends of that framing,
 * with readHeaderLength and readBody usable separately when the caller must inspect the length
 * first. Action and response codes sit under fixed keys, peer lists are nested objects keyed by
 * client id, and version strings are compared numerically part by part.
 */
package com.dorrorex.transport;

import android.text.TextUtils;

import com.dorrorex.model.PeerInfo;
import com.dorrorex.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The socket protocol for CLIENT and SERVER to communicate.
 *
 * The protocol is very simple now. Every message has the same structure.
 * Header:
 *
 *     message body length in bytes -- a 4-bytes big-endian interger.
 *
 * Body:
 *
 *     Message body in JSON format.
 *
 *
 *
 */
@SuppressWarnings("unused")
public final class Message2 {

    private static final String KEY_ACTION = "action";
    private static final String KEY_RESPONSE_CODE = "responsecode";

    public static final String KEY_FROM_IP = "fromip";
    public static final String KEY_ALL_CLIENTS = "allclients";
    /**
     * Package-visible so Packet and the services can read and add arbitrary keys beyond the typed
     * accessors.
     */
    JSONObject json;

    public Message2() {
        json = new JSONObject();
        return;
    }

    private Message2(JSONObject json) {
        this.json = json;
        return;
    }

    /**
     *
     * response code
     *
     */
    public static final class ResponseCode {
        public static final int ACTION_SUCCESS = 1000001; // Success
        public static final int ACTION_DISCONNECT_FAILED = 1000002; // Disconnect Failed
        public static final int REQUEST_FILE_NOT_EXIST = 201; // Received file incomplete
        public static final int REQUEST_FILE_RENAME_FAILED = 202; // The required resource rename failed

        private ResponseCode(){
            // just util Class, none instance is allowed
        }
    }

    /**
     * 
     * Message2 action tags
     *
     */
    public static final class Action {
        public static final int ACTION_HELLO = 101;// Say HELLO
        public static final int ACTION_REQUEST_FILE = 102;// Request file
        public static final int ACTION_DISCONNECT = 105;// Disconnect request
        public static final int ACTION_START_SESSION = 109;// start session
        private Action(){
            // util Class, can not create instance
        }
    }

    final void setAction(int action) throws JSONException {
        json.put(KEY_ACTION, action);
    }

    final int getAction() throws JSONException {
        return json.getInt(KEY_ACTION);
    }

    final void setResponseCode(int code) throws JSONException {
        json.put(KEY_RESPONSE_CODE, code);
    }

    final int getResponseCode() throws JSONException {
        return json.getInt(KEY_RESPONSE_CODE);
    }

    /**
     * Each peer is stored as its own JSON object under its map key; parseClients reads the same
     * shape back.
     */
    public final void putClients(String key, Map<String,PeerInfo> clients) throws JSONException {
        JSONObject map = new JSONObject();
        for (Map.Entry<String, PeerInfo> e : clients.entrySet()) {
            map.put(e.getKey(), e.getValue().toJson());
        }
        json.put(key, map);
    }

    public static Map<String,PeerInfo> parseClients(JSONObject obj) throws JSONException {
        Map<String, PeerInfo> map = new HashMap<String, PeerInfo>();

        for (Iterator<String> i = obj.keys(); i.hasNext(); ) {
            String key = i.next();
            // getString returns a nested object's text, which is then parsed again, so each value
            // may be either an object or a string holding one.
            String value = obj.getString(key);
            PeerInfo c = new PeerInfo();
            JSONObject jObj = new JSONObject(value);
            c.ip = jObj.optString("ip");
            c.name = jObj.optString("name");
            c.model = jObj.optString("model");
            c.brand = jObj.optString("brand");
            c.headColorIndex = jObj.optInt("headColorIndex");
            c.isServer = jObj.optBoolean("isServer");
            c.utdid = jObj.optString("utdid");
            // optString yields an empty string rather than null for missing keys, so this fallback
            // applies whenever utdid is absent; model "M1" and brand "B" give "M1B".
            if (TextUtils.isEmpty(c.utdid) && (c.model != null || c.brand != null)) {
                c.utdid = "" + c.model + c.brand;
            }

            if (TextUtils.isEmpty(c.name)) {
                c.name = c.model;
            }
            // A missing port becomes -1 so callers can tell it apart from a real port.
            c.serverPort = jObj.optInt("serverPort", -1);
            c.avatarIndex = jObj.optInt("avatarIndex", 0);

            c.features = jObj.optLong("features");

            map.put(key, c);
        }
        return map;
    }

    /**
     * Synchronized on the class, so the header and body of one message are never interleaved with
     * another message written through this method.
     */
    static synchronized void writeMessage(OutputStream out, Message2 msg) throws IOException {
        byte[] body = msg.json.toString().getBytes();
        int len = body.length;
        // Example: a 300-byte body gives header bytes 0x00 0x00 0x01 0x2C.
        byte[] header = new byte[] { (byte) ((len >> 24) & 0xff), (byte) ((len >> 16) & 0xff),
                (byte) ((len >> 8) & 0xff), (byte) ((len >> 0) & 0xff) };
        out.write(header);
        out.write(body);
        out.flush();
    }

    static int readHeaderLength(InputStream in) throws IOException {
        // Reassembles the big-endian length; a first byte of 0x80 or more yields a negative int,
        // which MessageChannel treats as the end of the stream.
        byte[] header = IoUtils.readBytes(in, 4, 4);
        return ((header[0] & 0xff) << 24) + ((header[1] & 0xff) << 16) + ((header[2] & 0xff) << 8)
                + ((header[3] & 0xff) << 0);
    }

    static Message2 readBody(InputStream in, int len) throws IOException {
        // Bodies up to 1024 bytes pass their own length as the third argument, larger ones pass
        // 1024.
        byte[] bodyBytes = IoUtils.readBytes(in, len, len <= 1024 ? len : 1024);
        try {
            JSONObject json = new JSONObject(new String(bodyBytes));
            return new Message2(json);
        } catch (JSONException e) {
            // Parse errors become an unchecked exception carrying the length and raw text, so
            // callers catching only IOException do not stop it.
            throw new RuntimeException("Json parse error, head length:" + len + ", "
                    + new String(bodyBytes));
        }
    }

    static Message2 readMessage(InputStream in) throws IOException {
        int len = readHeaderLength(in);
        return readBody(in, len);
    }

    public final String getSwofVersion() {
        try {
            // optString returns an empty string when the key is missing, so null comes back only
            // if the lookup throws.
            return json.optString("SwofVersion");
        } catch (Exception e) {
            // do nothing
        }
        return null;
    }

    public final String getMinSwofVersion() {
        try {
            return json.optString("minSwofVersion");
        } catch (Exception e) {
            // do nothing
        }
        return null;
    }

    /**
     * Returns 1, -1 or 0; missing parts count as 0, so "1.2" vs "1.10" compares 2 with 10 and
     * gives -1, and "1.0" vs "1" gives 0.
     */
    public static int compareVersions(String version1, String version2) {
        if (version1 == null && version2 != null) {
            return -1;
        } else if (version1 != null && version2 == null) {
            return 1;
        }
        try {
            String[] hostVersion = version1.split("\\.");
            String[] clientVersion = version2.split("\\.");
            for (int i = 0; i < Math.max(hostVersion.length, clientVersion.length); i++) {
                int host = i < hostVersion.length ? Integer.parseInt(hostVersion[i]) : 0;
                int client = i < clientVersion.length ? Integer.parseInt(clientVersion[i]) : 0;
                if (host > client) {
                    return 1;
                } else if (host < client) {
                    return -1;
                }
            }
        } catch (Exception e) {
            // A non-numeric part, or both versions null (split then throws), ends here and reports
            // the versions as equal.
            return 0;
        }

        return 0;
    }
}
