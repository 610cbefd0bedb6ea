/*
 * Describes a remote device: identity, name, model and brand, address, server port, avatar and
 * colour indexes, and a feature mask that SwofManager checks before sending profile data; toJson
 * turns it into a JSON object string.
 */
package com.dorrorex.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class PeerInfo {
    public int avatarIndex;
    public String brand;
    public String ip;
    public String model;
    public String name;
    public String utdid;
    public long features = 0;
    public boolean isServer = false;
    public int serverPort = -1;
    public long lastSeen = 0;

    /**
     * Writes ten fields, leaving out lastSeen; JSONObject drops a key whose value is null, so a
     * missing name or ip does not appear at all. serverPort is -1 and features 0 until set.
     */
    public final String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("utdid", this.utdid);
        jsonObject.put("ip", this.ip);
        jsonObject.put("name", this.name);
        jsonObject.put("model", this.model);
        jsonObject.put("brand", this.brand);
        jsonObject.put("headColorIndex", this.headColorIndex);
        jsonObject.put("isServer", this.isServer);
        jsonObject.put("serverPort", this.serverPort);
        jsonObject.put("avatarIndex", this.avatarIndex);
        jsonObject.put("features", this.features);
        return jsonObject.toString();
    }
    public int headColorIndex;
}
