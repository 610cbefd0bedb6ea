package com.ai.vshare.home.sharecenter.status.vmate.status.data;

import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;
import com.dorrorex.image.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the status feed page by page from the feed server. One loader per video type is shared by
 * the feed list and the player, so the player goes on with the pages the list started.
 */
public final class StatusDataLoader {
    /** The feed server's address (a setting; runs and tests point it at this machine). */
    public static String feedUrl = "https://status-feed.example/feed";
    public static final int PAGE_SIZE = 10;

    public interface Callback {
        void onLoaded(List<CardModel> cards, boolean hasMore);

        void onFailed();
    }

    /**
     * There is one loader per video type, made on first use. get is synchronized so that two
     * callers of one type share it.
     */
    private static final Map<Integer, StatusDataLoader> loaders = new HashMap<>();

    private final int videoType;
    /** The page loadMore asks for next; read and written on the main thread. */
    private int nextPage;

    private StatusDataLoader(int type) {
        videoType = type;
    }

    public static synchronized StatusDataLoader get(int videoType) {
        StatusDataLoader loader = loaders.get(videoType);
        if (loader == null) {
            loader = new StatusDataLoader(videoType);
            loaders.put(videoType, loader);
        }
        return loader;
    }

    /** Loads the first page again. */
    public void refresh(Callback callback) {
        load(0, callback);
    }

    /** Loads the page after the last one loaded. */
    public void loadMore(Callback callback) {
        load(nextPage, callback);
    }

    private void load(final int page, final Callback callback) {
        // Type 1 and page 2 ask for ?type=1&page=2&size=10.
        final String url = feedUrl + "?type=" + videoType + "&page=" + page + "&size=" + PAGE_SIZE;
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                List<CardModel> cards = null;
                boolean hasMore = false;
                try {
                    // Any failure ends in onFailed with nextPage unchanged: a network error, a
                    // non-200 answer, or JSON that does not parse.
                    JSONObject body = new JSONObject(fetch(url));
                    hasMore = body.optBoolean("has_more");
                    cards = parse(body.optJSONArray("items"));
                } catch (Exception e) {
                    cards = null;
                }
                final List<CardModel> result = cards;
                final boolean more = hasMore;
                // Callbacks and the nextPage update always run on the main thread.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            callback.onFailed();
                            return;
                        }
                        // An empty page leaves the next page where it was.
                        nextPage = result.isEmpty() ? page : page + 1;
                        // hasMore is passed on as sent and does not move nextPage. After a refresh
                        // that loads ten cards, nextPage is 1.
                        callback.onLoaded(result, more);
                    }
                });
            }
        });
    }

    private static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Ten seconds each to connect and to read, so a dead server fails the load instead of
        // holding the thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("feed answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            // The body is decoded as UTF-8 whatever the server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, also after the non-200 throw.
            connection.disconnect();
        }
    }

    private static List<CardModel> parse(JSONArray items) throws Exception {
        List<CardModel> cards = new ArrayList<>();
        // A page without items counts as an empty page, not as a failure.
        if (items == null) {
            return cards;
        }
        for (int i = 0; i < items.length(); i++) {
            // An element that is not an object throws and fails the whole page. Missing fields
            // become empty strings and a size of 0.
            JSONObject item = items.getJSONObject(i);
            CardModel card = new CardModel();
            card.id = item.optString("id");
            card.title = item.optString("title");
            card.videoUrl = item.optString("url");
            card.md5 = item.optString("md5");
            card.size = item.optLong("size");
            cards.add(card);
        }
        return cards;
    }
}
