/*
 * Packs a FileEntry's path, name and checked flag into a JSON QR payload made of a header and an
 * encoded body, and unpacks it again. decode checks the header type and version before it reads
 * the body. isVersionOne tests only the header type, which CaptureHandler uses to tell this app's
 * codes from other QR text.
 */
package com.ai.vshare.qr.encode;

import com.ai.vshare.data.model.FileEntry;
import com.ai.vshare.util.FormatUtils;
import com.dorrorex.util.StringCodec;

import org.json.JSONException;
import org.json.JSONObject;

public final class QrPayloadCodec {
    /**
     * Output shape: {"h":{"e":1,"v":"1.0.0","t":1},"b":<StringCodec text>}. Because e is 1, decode
     * runs the body back through StringCodec.xorStringCopy. A JSONException is swallowed, so the result
     * may be partial.
     */
    public static String encode(FileEntry fileEntry) {
        JSONObject root = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            header.put("e", 1);
            header.put("v", "1.0.0");
            header.put("t", 1);
            JSONObject body = new JSONObject();
            body.put("s", fileEntry.path);
            body.put("u", fileEntry.name);
            body.put("c", fileEntry.checked);
            root.put("h", header);
            root.put("b", StringCodec.xorString(body.toString()));
        } catch (JSONException e) {
        }
        return root.toString();
    }

    public static FileEntry decode(String str) {
        try {
            JSONObject root = new JSONObject(str);
            JSONObject header = root.optJSONObject("h");
            if (header == null) {
                return null;
            }
            // A type other than 1 returns FileEntry(2) instead of null, and a missing "t" counts
            // here because optInt reads it as 0.
            if (header.optInt("t") != 1) {
                return new FileEntry(2);
            }
            if (FormatUtils.isVersionNewer(header.optString("v"), "1.0.0")) {
                return new FileEntry(1);
            }
            String payload = root.optString("b");
            int encoding = header.optInt("e");
            if (encoding == 1) {
                payload = StringCodec.xorStringCopy(payload);
            } else if (encoding != 0) {
                payload = "";
            }
            JSONObject body = new JSONObject(payload);
            FileEntry fileEntry = new FileEntry();
            fileEntry.path = body.optString("s");
            fileEntry.name = body.optString("u");
            fileEntry.checked = body.optBoolean("c");
            return fileEntry;
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean isVersionOne(String str) {
        if (str != null) {
            try {
                JSONObject header = new JSONObject(str).optJSONObject("h");
                if (header != null) {
                    // Only "t" is checked, not the version or the body. A string that passes here
                    // can still decode to a FileEntry(1) marker or to null.
                    if (header.optInt("t") == 1) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return false;
    }
}
