package com.dorrorex.transport;

import org.json.JSONArray;

/**
 * 消息内容
 *
 */
public final class Packet {
    /**
     * JSON header whose bodyLen must equal body.length. setBody keeps the two in step.
     */
    Message2 header;
    byte[] body;

    public Packet() {
        header = new Message2();
    }

    /**
     * 取值
     * @param key
     *              key name
     * @return value
     */
    public final int getInt(String key) {
        // Missing or non-numeric keys read as 0.
        return header.json.optInt(key);
    }

    /**
     * 取值
     * @param key
     *              key name
     * @return value
     */
    public final String getString(String key) {
        return header.json.optString(key);
    }

    /**
     * 取值
     * @param key
     *              key name
     * @return value
     */
    public final int[] getIntArray(String key) {
        // Returns null, not an empty array, when the key is missing or the array is empty.
        int[] result = null;
        JSONArray array = header.json.optJSONArray(key);
        if (array != null && array.length() > 0) {
            result = new int[array.length()];
            for (int i = 0; i < array.length(); i++) {
                result[i] = array.optInt(i);
            }
        }
        return result;
    }

    /**
     * 插入
     * @param key
     *            key name
     * @param values
     *            value
     */
    public final void putIntArray(String key, int[] values) {
        // A null values array throws inside the try and is swallowed, leaving the key unset.
        try {
            JSONArray array = new JSONArray();
            for (int v : values) {
                array.put(v);
            }
            header.json.put(key, array);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * 插入
     * @param key
     *            key name
     * @param value
     *            value
     */
    public final void putInt(String key, int value) {
        try {
            header.json.put(key, value);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * 插入
     * @param key
     *            key name
     * @param value
     *            value
     */
    public final void putString(String key, String value) {
        try {
            header.json.put(key, value);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * 设置body
     *
     * @param bytes
     *            body
     */
    public final void setBody(byte[] bytes) {
        // Null and empty bodies are both recorded as bodyLen 0 with no body, so no body bytes are
        // sent or read.
        if (bytes == null || bytes.length == 0) {
            putInt("bodyLen", 0);
            body = null;
        } else {
            putInt("bodyLen", bytes.length);
            body = bytes;
        }
    }
}
