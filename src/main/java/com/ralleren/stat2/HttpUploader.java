/*
 * Builds, gzips, optionally encrypts and posts a batch of log lines to a collect endpoint, then
 * reports the result through UploadListener. upload splits each record into lines and prefixes
 * each line with device fields and extra params via buildPayload. It then compresses the joined
 * text, passes it through the encryptor when one is set, and hands the bytes to sendPayload.
 * sendPayload builds a checked URL and makes up to three tries, using the ConfigProvider if set
 * and an HttpURLConnection POST otherwise, then calls the listener once. All settings live in one
 * mutable UploadConfig shared by every call.
 */
package com.ralleren.stat2;

import android.os.Build;
import android.text.TextUtils;

import com.ralleren.stat.BytesSupplier;
import com.ralleren.stat.ConfigProvider;
import com.ralleren.stat.StatPayload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class HttpUploader {
    private String tag = "RalleRenStatUploader";
    private UploadConfig config;

    /**
     * Every argument is stored unchanged; sender, encryptor, encType and callback may each be
     * null, and each has its own null branch later.
     */
    public HttpUploader(String configId, String logType, String host, String appId, String uuid,
                        HashMap<String, String> params, ConfigProvider sender, BytesSupplier encryptor,
                        String encType, UploadListener callback) {
        this.config = new UploadConfig(configId, logType, host, appId, uuid, params, sender, encryptor, encType, callback);
    }

    public final void upload(List<String> records, HashMap<String, String> newParams)
            throws IOException, NoSuchAlgorithmException {
        UploadConfig cfg = this.config;
        // A null or empty map keeps the current extra params; a non-empty one replaces them for
        // this upload and all later ones.
        if (newParams != null && !newParams.isEmpty()) {
            cfg.extraParams = newParams;
        }

        StringBuilder out = new StringBuilder();

        for (String record : records) {
            // A record holding "a\nb" becomes two output lines, each with the full device prefix,
            // and every line ends with a newline.
            String[] items = record.split("\\n");
            for (String item : items) {
                out.append(this.buildPayload(item));
                out.append("\n");
            }
        }

        byte[] compressed = compress(out.toString());
        byte[] finalBatch = compressed;
        if (this.config.encryptor != null) {
            finalBatch = this.config.encryptor.getData(compressed);
        }

        // An encryptor that returns null or no bytes aborts the batch before any network call;
        // plain gzip output always has a header, so it is never empty.
        if (finalBatch == null || finalBatch.length == 0) {
            throw new RuntimeException("upload encrypt fail");
        } else {
            this.sendPayload(finalBatch);
        }
    }

    /**
     * Fields are joined as k=v plus a backtick: fixed device fields first, then extra params in
     * map iteration order, then the raw record with no trailing backtick.
     */
    private String buildPayload(String record) {
        StringBuilder sb = new StringBuilder();
        sb.append("lt=").append(this.config.logType).append("`");
        sb.append("cfg=").append(this.config.configId).append("`");
        sb.append("ml=").append(Build.MODEL).append("`");
        sb.append("bd=").append(Build.BRAND).append("`");
        // A null release string becomes empty text instead of "null".
        sb.append("rom=").append(Build.VERSION.RELEASE == null ?"": Build.VERSION.RELEASE).append("`");
        sb.append("fr=android`");
        sb.append("asdk=").append(String.valueOf(Build.VERSION.SDK_INT)).append("`");

        for (Map.Entry<String, String> e : this.config.extraParams.entrySet()) {
            sb.append(e.getKey()).append("=").append(e.getValue()).append("`");
        }

        sb.append(record);

        return sb.toString();
    }

    /**
     * Text is encoded with the platform default charset; gzip is closed inside try so its trailer
     * is written before toByteArray, and the close in finally only matters when writing failed.
     */
    private static byte[] compress(String str) throws IOException {
        ByteArrayOutputStream os = null;
        GZIPOutputStream gzip = null;

        byte[] result;
        try {
            os = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(os);
            gzip.write(str.getBytes());
            gzip.close();
            result = os.toByteArray();
        } finally {
            try {
                if (gzip != null) {
                    gzip.close();
                }

                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }

        }

        return result;
    }

    private void sendPayload(byte[] payload) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The same timestamp is sent as vno, and the last eight characters of this digest are sent
        // as chk.
        String hash = StatUtils.md5(this.config.appId + this.config.uuid + timestamp + "<checksum-salt>");

        StringBuilder url = new StringBuilder();
        if (this.config.host.startsWith("http")) {
            url.append(this.config.host);
            if (this.config.host.endsWith("/")) {
                url.append("collect?chk=");
            } else {
                url.append("/collect?chk=");
            }
        } else {
            url.append("https://").append(this.config.host);
            if (this.config.host.endsWith("/")) {
                url.append("collect?chk=");
            } else {
                url.append("/collect?chk=");
            }
        }
        url.append(hash.substring(hash.length() - 8, hash.length()))
                .append("&vno=").append(timestamp)
                .append("&uuid=").append(URLEncoder.encode(this.config.uuid, "utf-8"))
                .append("&app=").append(this.config.appId)
                .append("&zip=gzip");

        if (!TextUtils.isEmpty(this.config.encType)) {
            url.append("&enc=").append(this.config.encType);
        }

        if (StatDebug.enabled) {
            new StringBuilder("request url:").append(url.toString());
        }

        String reqUrl = url.toString();
        StatPayload resp = new StatPayload();
        int payloadLen = payload.length;
        boolean success = false;

        int attempts;
        // On success the break leaves attempts at the zero-based index of the winning try, so
        // onUploaded gets 1 to 3; after three failures resp is the last response.
        for (attempts = 0; attempts < 3; ++attempts) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            headers.put("Content-Length", String.valueOf(payloadLen));
            // With a sender, its getConfig result stands in for the HTTP response and no request
            // is made.
            if (this.config.sender != null) {
                resp = this.config.sender.getConfig();
            } else {
                resp = httpPost(reqUrl, headers, payload);
            }

            if (isSuccess(resp)) {
                success = true;
                break;
            }
        }

        // At most one callback fires, and only when one is set; the error path passes the last
        // response's status code and message, and the flag is always false here.
        if (this.config.callback != null) {
            if (success) {
                this.config.callback.onUploaded(attempts + 1, payloadLen, false);
            } else {
                this.config.callback.onUploadError(resp.fileIndex, resp.key, false);
            }
        }
    }

    /**
     * Success needs a body containing "retcode=0" and a status of 200, which httpPost stores in
     * fileIndex.
     */
    private static boolean isSuccess(StatPayload payload) {
        return !(payload == null || payload.bytes == null) && new String(payload.bytes).contains("retcode=0") && payload.fileIndex == 200;
    }

    /**
     * Never throws: a non-200 status returns with bytes unset, and any exception returns with key
     * set to its message, so isSuccess fails in both cases.
     */
    private static StatPayload httpPost(String url, HashMap<String, String> headers, byte[] payload) {
        StatPayload result = new StatPayload();
        OutputStream os = null;
        InputStream is = null;
        ByteArrayOutputStream buffer = null;

        StatPayload response;
        try {
            HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);

            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }

            os = conn.getOutputStream();
            os.write(payload);
            // getResponseCode sends the request, so the body must be written before this call.
            result.fileIndex = conn.getResponseCode();
            if (result.fileIndex != 200) {
                if (StatDebug.enabled) {
                    new Throwable();
                }
                return result;
            }

            is = conn.getInputStream();
            byte[] buf = new byte[1024];
            // available() only sizes the initial buffer; the loop reads to end of stream whatever
            // it returns.
            buffer = new ByteArrayOutputStream(is.available());

            int bytesRead;
            while ((bytesRead = is.read(buf)) != -1) {
                buffer.write(buf, 0, bytesRead);
            }

            result.bytes = buffer.toByteArray();
            // key gets the body as text in the default charset, which onUploadError receives only
            // when a later check fails.
            result.key = buffer.toString();
            response = result;
        } catch (Throwable e) {
            result.key = e.getMessage();
            return result;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }

                if (is != null) {
                    is.close();
                }

                if (buffer != null) {
                    buffer.close();
                }
            } catch (Exception e) {
            }

        }

        return response;
    }

    /**
     * A mutable holder read by every method; extraParams is the only field changed after
     * construction.
     */
    private final class UploadConfig {
        String configId;
        String logType;
        String host;
        String appId;
        HashMap<String, String> extraParams;
        HttpUploader.UploadListener callback;
        String uuid;
        ConfigProvider sender;
        BytesSupplier encryptor;
        String encType;

        UploadConfig(String configId, String logType, String host, String appId, String uuid,
                     HashMap<String, String> extraParams, ConfigProvider sender, BytesSupplier encryptor,
                     String encType, UploadListener callback) {
            this.configId = configId;
            this.logType = logType;
            this.host = host;
            this.appId = appId;
            this.extraParams = extraParams;
            this.callback = callback;
            this.uuid = uuid;
            this.sender = sender;
            this.encryptor = encryptor;
            this.encType = encType;
        }
    }

    /**
     * Both methods take a flag; sendPayload always passes false.
     */
    public interface UploadListener {
        void onUploaded(int attempt, int payloadLength, boolean flag);

        void onUploadError(int statusCode, String message, boolean flag);
    }
}
