package com.ai.vshare.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.ai.vshare.R;
import com.ai.vshare.VShareApplication;
import com.sdk.device.info.ChannelUtil;
import com.dorrorex.SwofManager;
import com.dorrorex.database.FeedbackItem;
import com.dorrorex.database.FeedbackTable;
import com.dorrorex.database.QuestionTable;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.model.SessionInfo;
import com.dorrorex.model.TransportTask;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.StringCodec;
import com.dorrorex.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the feedback server: submits user feedback, keeps unsent feedback in the local
 * feedback table for retry, and turns server replies into transfer records. Every request is a
 * form POST signed with an MD5 of instance, salt and request-specific values.
 */
public final class FeedbackClient {

    public static String feedbackTag = "feedback";
    // URL to submit new feedback
    public static String submitRecordUrl = "https://feedback.example/feedback/api/submit_record";
    // URL to fetch user's own feedback history
    public static String userRecordsUrl = "https://feedback.example/feedback/api/get_user_records";
    // URL to fetch replies for a specific feedback thread
    public static String recordHistoryUrl = "https://feedback.example/feedback/api/get_record_history";
    // App identifier on the feedback server
    public static String feedbackInstance = "YOUR_INSTANCE_ID";
    // Salt used for the request signature
    public static String authSalt = "YOUR_SIGNING_SALT";

    /**
     * Re-submits feedback that was stored locally and marks every record
     * the server accepted as sent.
     */
    private static void resendPendingFeedback() {
        // Only records the table reports as unsent are retried; each one is posted again as the
        // stored parameter string, without rebuilding it.
        List<FeedbackItem> pendingItems =
                FeedbackTable.getUnsentFeedback(RecordDbManager.getInstance().dbHelper);
        for (FeedbackItem item : pendingItems) {
            // A record stays unsent unless the server answers with status "000000", so a failed
            // retry is simply tried again on the next sync.
            if (submitRecord(item.info)) {
                SQLiteOpenHelper dbHelper = RecordDbManager.getInstance().dbHelper;
                if (item != null) {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    if (db != null) {
                        try {
                            // "replace" with the record's own id overwrites the pending row in
                            // place, so after a success the record exists once with is_send "1"
                            // and is not duplicated.
                            SQLiteStatement statement = db.compileStatement("replace into feedback(id,title,info,is_send,ext_1) values(?,?,?,?,?)");
                            db.beginTransaction();
                            statement.bindLong(1, Long.valueOf(item.id));
                            statement.bindString(2, "");
                            statement.bindString(3, item.info);
                            statement.bindString(4, "1");
                            // ext_1 holds the write time in milliseconds.
                            statement.bindString(5, String.valueOf(System.currentTimeMillis()));
                            statement.executeInsert();
                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                            // skip this record
                        } finally {
                            try {
                                // endTransaction without setTransactionSuccessful rolls back, so
                                // an exception leaves the row unsent.
                                db.endTransaction();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends feedback to the server, or stores it locally when that fails.
     * <p>
     * The feedback text is combined with device and app metadata and signed.
     * If a network connection is available it is submitted immediately;
     * otherwise, or when the submission fails, it is stored in the local
     * SQLite DB for a later retry.
     *
     * @param feedbackText the feedback message typed by the user
     */
    public static void saveFeedback(final String feedbackText) {
        // Network and database work must stay off the main thread.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                String params = null;

                // Try to submit immediately if network is available
                if (CommonUtils.isNetworkConnected(AppContextHolder.context) &&
                        sendFeedback(feedbackText)) {
                    return;
                }

                // Otherwise store locally for later retry
                RecordDbManager manager = RecordDbManager.getInstance();
                // The parameters are built again here; the stored string is the exact body later
                // reposted by resendPendingFeedback.
                params = buildFeedbackParams(feedbackText);
                SQLiteOpenHelper dbHelper = manager.dbHelper;
                if (params != null) {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    if (db != null) {
                        try {
                            // No id is bound, so every failed send adds a new row with is_send
                            // "0".
                            SQLiteStatement statement = db.compileStatement("replace into feedback(title,info,is_send,ext_1) values(?,?,?,?)");
                            db.beginTransaction();
                            statement.bindString(1, "");
                            statement.bindString(2, params);
                            statement.bindString(3, "0");
                            statement.bindString(4, String.valueOf(System.currentTimeMillis()));
                            statement.executeInsert();
                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                            // the record is dropped on failure
                        } finally {
                            try {
                                db.endTransaction();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                }
            }
        });
    }


    // -------------------------------------------------------------------------
    // Feedback submission
    // -------------------------------------------------------------------------

    /**
     * Submits a pre-built feedback parameter string to the server.
     *
     * @param feedbackParams URL-encoded form parameters
     * @return {@code true} if the server returned status "000000" (success)
     */
    private static boolean submitRecord(String feedbackParams) {
        boolean success = false;
        // A null response (network or HTTP error) and malformed JSON both count as failure.
        String response = postForm(submitRecordUrl, feedbackParams);
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // Only the exact string "000000" means success; a missing status or any other
                // value is a failure.
                if (json.has("status") && "000000".equals(json.getString("status"))) {
                    success = true;
                }
            } catch (JSONException e) {
                // ignore
            }
        }
        return success;
    }

    /**
     * Convenience wrapper: builds the parameter string and submits it.
     *
     * @param feedbackText the feedback message to send
     * @return {@code true} if submission succeeded
     */
    public static boolean sendFeedback(String feedbackText) {
        // Builds and posts immediately with no local storage; callers wanting a retry on failure
        // use saveFeedback.
        return submitRecord(buildFeedbackParams(feedbackText));
    }

    // -------------------------------------------------------------------------
    // HTTP helpers
    // -------------------------------------------------------------------------

    /**
     * Sends an HTTP POST request with {@code application/x-www-form-urlencoded}
     * content-type and returns the server's response body as a UTF-8 string.
     *
     * @param urlString  the target URL
     * @param postString the URL-encoded form body (without leading '?')
     * @return response body, or {@code null} on any error
     */
    private static String postForm(String urlString, String postString) {
        URL url = null;
        HttpURLConnection conn = null;
        OutputStreamWriter out = null;
        BufferedInputStream in = null;
        ByteArrayOutputStream result = null;
        String response = null;

        try {
            url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // A connection may take up to 10 s, but the reply must start arriving within 2 s of
            // each read or the whole call returns null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(2000);
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // The body is written as UTF-8 to match the charset declared in Content-Type.
            out = new OutputStreamWriter(conn.getOutputStream(), "utf-8");
            out.write(postString);
            out.flush();

            in = new BufferedInputStream(conn.getInputStream());
            result = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                result.write(buf, 0, len);
                result.flush();
            }
            // The response bytes are decoded as UTF-8 whatever charset the server declares.
            response = result.toString("utf-8");
        } catch (Exception e) {
            // return null on error
        } finally {
            // The connection itself is never disconnected; only the streams are closed.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(result);
            IoUtils.closeQuietly(out);
        }
        return response;
    }

    // -------------------------------------------------------------------------
    // Request building
    // -------------------------------------------------------------------------

    /**
     * Builds the URL-encoded parameter string for a feedback submission.
     * <p>
     * Includes:
     * <ul>
     *   <li>instance — app identifier on the feedback server</li>
     *   <li>code — signature of instance + salt + content</li>
     *   <li>content — the actual feedback text (URL-encoded)</li>
     *   <li>feedback_type — numeric category</li>
     *   <li>ch / ch_ve / rom / bd — device environment metadata</li>
     *   <li>uc_param — nested device metadata string (ei, ni, dd, ve, mi, ss, jb)</li>
     * </ul>
     *
     * @param feedbackText the user's feedback message
     * @return URL-encoded parameter string ready for POST body
     */
    public static String buildFeedbackParams(String feedbackText) {
        // If any encoding step throws, sb may be empty or partly filled, and that string is still
        // returned and posted.
        StringBuilder sb = new StringBuilder();

        // Signature: instance + salt + content (unencoded)
        String codeRaw = feedbackInstance + authSalt + feedbackText;
        codeRaw = CommonUtils.digestHex(codeRaw);

        StringBuilder ucParam = new StringBuilder();
        String encodedUidtag = null;
        String encodedChannel = null;
        try {
            // ei = encoded device id
            encodedUidtag = StringCodec.encodeBase64(
                    CommonUtils.getDeviceId(AppContextHolder.context).getBytes("utf-8"), "utf-8");

            // ni = encoded channel id
            encodedChannel = StringCodec.encodeBase64(
                    ChannelUtil.getChannelId(AppContextHolder.context).getBytes("utf-8"), "utf-8");

            // uc_param is assembled as its own form string, then URL-encoded as a whole into one
            // outer field, so its '&' and '=' appear as %26 and %3D in the body.
            ucParam.append("ei=")
                    .append(URLEncoder.encode(encodedUidtag, "utf-8"))
                    .append("&ni=")
                    .append(URLEncoder.encode(encodedChannel, "utf-8"))
                    .append("&dd=")
                    .append(URLEncoder.encode(encodedChannel, "utf-8"))  // dd = same as ni
                    .append("&ve=2.0.0.0")
                    .append("&mi=").append(Build.MODEL)
                    .append("&cp=xxx")
                    .append("&cu=xxx")
                    .append("&nt=99")
                    .append("&nw=0")
                    .append("&ss=").append(CommonUtils.getScreenResolution(AppContextHolder.context))
                    .append("&jb=0");

            // The instance value here is a fixed literal and not read from feedbackInstance,
            // although the signature uses feedbackInstance; both must stay equal for the code to
            // verify.
            sb.append("instance=YOUR_INSTANCE_ID")
                    .append("&code=").append(codeRaw)
                    .append("&type=2")
                    .append("&content=").append(URLEncoder.encode(feedbackText, "utf-8"))
                    .append("&feedback_type=1")
                    .append("&ch=").append(CommonUtils.getAppName(AppContextHolder.context))
                    .append("&ch_ve=").append(CommonUtils.getAppVersionName())
                    .append("&rom=").append(Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "")
                    .append("&bd=").append(Build.BRAND)
                    .append("&uc_param=").append(URLEncoder.encode(ucParam.toString(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // encoding errors are silently ignored; the result may be incomplete
        }

        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // Periodic sync & reply notification
    // -------------------------------------------------------------------------

    /**
     * Syncs pending (unsent) feedback records to the server, then checks for
     * unread replies and turns them into transfer records.
     * <p>
     * Only runs if more than 24 hours have passed since the last successful check.
     */
    public static void syncFeedback() {
        // The stored check time is in seconds, matching now below, not milliseconds.
        long lastCheckTime = VShareApplication.getAppContext()
                .getSharedPreferences("share_setting", Context.MODE_PRIVATE)
                .getLong("keyLastCheckFb", 0L);
        long now = System.currentTimeMillis() / 1000L;

        // Only check once per 24 hours
        if (now - lastCheckTime <= 86400L) {
            return;
        }

        // The check time is not written before the task starts, so calls during an in-flight sync
        // can start a second one.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Step 1: retry sending any locally-saved feedback that failed earlier
                resendPendingFeedback();

                // Step 2: fetch replies from server and add to transfer list
                List<SessionInfo> replies = notifyUnreadReplies();
                // The time is saved only when reply fetching succeeds; any failure leaves it
                // unchanged so the next call retries at once.
                if (replies != null) {
                    long syncTime = System.currentTimeMillis() / 1000L;
                    SharedPreferences sp = VShareApplication.getAppContext()
                            .getSharedPreferences("share_setting", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("keyLastCheckFb", syncTime);
                    editor.commit();
                }
            }
        });


    }

    /**
     * Fetches the user's feedback records and their reply threads, stores them,
     * saves each newly seen reply as a transfer record and updates the unread
     * feedback counter.
     *
     * @return all fetched records, or {@code null} on error
     */
    private static List<SessionInfo> notifyUnreadReplies() {
        // Returns null only on failure; an empty list still counts as a successful sync.
        int unreadCount = 0;
        List<SessionInfo> allIdRecords = new ArrayList<>();

        try {
            // Fetch the user's own feedback summary records
            List<SessionInfo> userRecords = fetchUserRecords();
            if (userRecords == null) {
                return null;
            }

            // Filter out internal score feedback records
            List<SessionInfo> idRecords = filterScoreReplies(userRecords);

            // For each user record, fetch its full reply thread
            HashMap<Integer, String> parentIdToContent = new HashMap<>();
            for (SessionInfo record : idRecords) {
                // Each user record is followed by its replies, so the save loop sees the user
                // record before its thread.
                allIdRecords.add(record);
                allIdRecords.addAll(fetchReplies(record.id));
                // Keyed by the record's id, matching the parentId read from each reply
                // below.
                parentIdToContent.put(record.id, record.content);
            }

            // Save each record to the database and add new replies to the transfer list
            for (SessionInfo replyRecord : allIdRecords) {
                // saveQuestion's result decides whether a reply is new; replies already stored
                // produce no transfer record, so repeated syncs never notify twice.
                boolean isNew = QuestionTable.saveQuestion(RecordDbManager.getInstance().dbHelper, replyRecord);
                // The user's own records are stored but never notified.
                if (!isNew || replyRecord.isUserRecord) {
                    continue;
                }

                String originalContent = parentIdToContent.get(replyRecord.parentId);
                // Replies whose parent is not a fetched user record are stored without a
                // notification.
                if (originalContent == null) {
                    continue;
                }

                unreadCount++;
                String developerName = SwofManager.getInstance().getUserInfo().name;
                String message = String.format(
                        VShareApplication.getAppContext().getResources().getString(R.string.feedback_reply_message),
                        developerName,
                        originalContent,  // original feedback text
                        replyRecord.content);  // reply text

                TransportTask task = new TransportTask();
                task.fileName = message;
                // Each reply becomes a transfer record of type 8 whose id is the parent feedback
                // id, filed under the feedback contact "UCShare_Service" that the session reads.
                task.fileType = 8;
                task.utdid = "UCShare_Service";
                task.state = 0;
                task.id = replyRecord.parentId;
                RecordDbManager.getInstance().saveTransferAsync(task);

            }

            // Persist the unread count in SharedPreferences
            if (unreadCount > 0) {
                // The counter is overwritten with this sync's count, not added to the previous
                // value, and a zero count leaves the old value untouched.
                PrefsHelper.putInt("feekbackUnreadMsg", unreadCount);
            }

        } catch (Exception e) {
            return null;
        }

        return allIdRecords;
    }

    // -------------------------------------------------------------------------
    // Server query helpers
    // -------------------------------------------------------------------------

    /**
     * Filters out internal "score" feedback records, which are prefixed with
     * {@code "score:for:Acme@app:"}.
     *
     * @param records full list of user records from the server
     * @return filtered list with score records removed
     */
    private static List<SessionInfo> filterScoreReplies(List<SessionInfo> records) {
        List<SessionInfo> normalRecords = new ArrayList<>();
        for (SessionInfo record : records) {
            // A record with null content throws here; notifyUnreadReplies then returns null.
            if (!record.content.startsWith("score:for:Acme@app:")) {
                normalRecords.add(record);
            }
        }
        return normalRecords;
    }

    /**
     * Fetches the list of all feedback summary records for this user from
     * {@link #userRecordsUrl}.
     * <p>
     * Parses each JSON object into a {@link SessionInfo} with the fields:
     * id, content, submit_time, and parent_id, marked as the user's own records.
     *
     * @return list of user feedback records, or {@code null} if the request failed
     * @throws Exception on a non-success server status
     */
    private static List<SessionInfo> fetchUserRecords() throws Exception {
        // Returns a partial list when JSON or encoding fails mid-way, null only when no response
        // arrives, and throws on a non-success status.
        List<SessionInfo> records = new ArrayList<>();

        String channelId = ChannelUtil.getChannelId(AppContextHolder.context);
        // Listing requests are signed over the channel id instead of feedback text.
        String code = CommonUtils.digestHex(feedbackInstance + authSalt + channelId);

        String encodedChannel = null;
        StringBuilder params = null;
        try {
            encodedChannel = URLEncoder.encode(
                    StringCodec.encodeBase64(channelId.getBytes("utf-8"), "utf-8"), "utf-8");

            params = new StringBuilder();
            params.append("instance=YOUR_INSTANCE_ID")
                    .append("&code=").append(code)
                    .append("&sn=").append(encodedChannel)
                    .append("&page_size=1000");

                    String urlString = userRecordsUrl;
                    String response = postForm(urlString, params.toString());
                    if (response == null) {
                        return null;
                    }

                    JSONObject json = new JSONObject(response);

                    // Check server status code
                    if (json.has("status") && "000000".equals(json.getString("status"))) {
                        JSONArray dataArray = json.getJSONArray("data");
                        if (dataArray != null && dataArray.length() > 0) {
                            for (int i = 0; i < dataArray.length(); i++) {
                                SessionInfo record = new SessionInfo();
                                JSONObject item = (JSONObject) dataArray.get(i);
                                record.id = item.optInt("id");
                                record.content = item.optString("content");
                                record.time = item.optString("submit_time");
                                record.parentId = item.optInt("parent_id");
                                record.replierRole = "";
                                record.status = "0";
                                record.isUserRecord = true;
                                records.add(record);
                            }
                        }
                    } else {
                        String errMsg = json.getString("msg");
                        if (errMsg != null) {
                            errMsg = json.getString("msg");
                        }
                        // A non-success status propagates as an exception, which
                        // notifyUnreadReplies turns into a null result and no saved check time.
                        throw new Exception();
                    }
        } catch (JSONException | UnsupportedEncodingException e) {
            // keep what was collected so far
        }

        return records;
    }

    /**
     * Fetches all reply messages for a specific feedback thread from
     * {@link #recordHistoryUrl}.
     * <p>
     * Each reply is parsed into a {@link SessionInfo} with the fields:
     * id, content, reply_time, parent_id, and replier_role.
     *
     * @param parentRecordId the id of the thread to fetch replies for
     * @return list of reply records, or empty list on failure
     */
    private static List<SessionInfo> fetchReplies(int parentRecordId) {
        // Every failure here yields an empty or partial list, never null, so one broken thread
        // does not stop the sync.
        List<SessionInfo> replies = new ArrayList<>();

        String channelId = ChannelUtil.getChannelId(AppContextHolder.context);
        // The parent id is appended as decimal text to the signed string, e.g. channel "c" and id
        // 42 sign instance+salt+"c42".
        String code = CommonUtils.digestHex(feedbackInstance + authSalt + channelId + parentRecordId);

        String encodedChannel = null;
        StringBuilder params = new StringBuilder();
        try {
            encodedChannel = URLEncoder.encode(
                    StringCodec.encodeBase64(channelId.getBytes("utf-8"), "utf-8"), "utf-8");

            params.append("instance=YOUR_INSTANCE_ID")
                    .append("&code=").append(code)
                    .append("&sn=").append(encodedChannel)
                    .append("&parent_id=").append(parentRecordId)
                    .append("&filterhtml=true");

            String urlString = recordHistoryUrl;
            String response = postForm(urlString, params.toString());
            if (response == null) {
                return replies;
            }

            JSONObject json = new JSONObject(response);

            if (json.has("status") && "000000".equals(json.getString("status"))) {
                JSONArray dataArray = json.getJSONArray("data");
                // Only the first element of data is read; its feedback_reply_info array holds the
                // thread's replies.
                JSONObject dataObj = (JSONObject) dataArray.get(0);

                if (dataObj != null && dataObj.has("feedback_reply_info")
                        && dataObj.getJSONArray("feedback_reply_info") instanceof JSONArray) {
                    JSONArray replyArray = dataObj.getJSONArray("feedback_reply_info");
                    if (replyArray != null && replyArray.length() > 0) {
                        for (int i = 0; i < replyArray.length(); i++) {
                            SessionInfo reply = new SessionInfo();
                            JSONObject item = (JSONObject) replyArray.get(i);
                            reply.id = item.optInt("id");
                            reply.content = item.optString("content");
                            reply.time = item.optString("reply_time");
                            reply.parentId = item.optInt("parent_id");
                            reply.replierRole = item.optString("replier_role");
                            reply.status = "0";
                            reply.isUserRecord = false;
                            replies.add(reply);
                        }
                    }
                }
            } else {
                String errMsg = json.optString("msg");
            }
        } catch (JSONException | UnsupportedEncodingException e) {

        }

        return replies;
    }
}
