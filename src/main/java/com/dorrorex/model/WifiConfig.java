/*
 * Connection details for a peer read from a scanned string: network identity, password, port, host
 * code, avatar index and colour index. parseConfig decodes the string with
 * StringCodec.xorStringCopy and fills the fields, and hashSsid derives a colour index from an id.
 * The port stays -1 until a positional token is parsed.
 */
package com.dorrorex.model;

import android.text.TextUtils;

import com.dorrorex.util.StringCodec;

import java.io.Serializable;

public final class WifiConfig implements Serializable {
    public String bssid;
    public String ssid;
    public String password;
    public String hostCode;
    public int colorIndex;
    public int port;
    public boolean isHotspot;
    public int avatarIndex;
    public boolean isValid;
    public String name;
    public String utdid;
    public String ip;

    public WifiConfig() {
        this.port = -1;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("name:").append(this.name);
        builder.append(" ssid:").append(this.ssid);
        builder.append(" bssid:").append(this.bssid);
        return builder.toString();
    }

    /**
     * Any exception during parsing is swallowed: fields set before it keep their values, and
     * isHotspot is then left unchanged.
     */
    public final void parseConfig(String qrCode, boolean isHotspot) {
        try {
            String config = StringCodec.xorStringCopy(qrCode);
            String[] parts = config.split("`");
            // the positional format applies once a part is not a key=value pair
            boolean valid = false;
            String[] kv;
            for (String part : parts) {
                if (!TextUtils.isEmpty(part)) {
                    // A part with exactly one = counts as a key=value pair, and only key c is
                    // used, as the colour index.
                    kv = part.split("=");
                    if (kv.length != 2) {
                        valid = true;
                        break;
                    }
                    String key = kv[0];
                    String value = kv[1];
                    if (key.equals("c")) {
                        this.colorIndex = Integer.valueOf(value);
                    }
                }
            }
            if (valid) {
                // Read in the order UserInfo.buildUserToken writes: port offset, utdid, host code,
                // avatar index. The first part is a port offset; for example 2 gives port 7880.
                this.port = Integer.parseInt(parts[0]) + 7878;
                this.utdid = parts[1];
                // The colour index derived from the utdid replaces any c value read above.
                this.colorIndex = hashSsid(utdid);
                // Host code and avatar index are optional; a token with two parts leaves both at
                // their previous values.
                if (parts.length > 2) {
                    this.hostCode = parts[2];
                }
                if (parts.length > 3) {
                    this.avatarIndex = Integer.parseInt(parts[3]);
                }
            }
            this.isHotspot = isHotspot;
        } catch (Exception ex) {}
    }

    /**
     * Folds the string's hash into 12 buckets; a null string gives 0.
     */
    public static int hashSsid(String ssid) {
        return ssid != null ? Math.abs(ssid.hashCode()) % 12 : 0;
    }
}
