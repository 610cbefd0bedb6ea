/*
 * Checks StatusVideoPalyer against the shared feed server. One test plays the first card, flings
 * to the second and waits for the next feed page to be requested. The other opens at the second
 * card, flings back and pulls to refresh. setUp registers media info for both video URLs with
 * ShadowMediaPlayer so the shadowed player can prepare them. Before each activity is built, its
 * cards are placed in PlayDataHolder.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import static com.ai.vshare.home.sharecenter.status.vmate.status.friends.StatusFriendsFeedListActivityTest.startFeedServer;
import static com.ai.vshare.home.sharecenter.status.vmate.status.friends.StatusFriendsFeedListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ai.vshare.home.sharecenter.status.vmate.status.data.StatusDataLoader;
import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;
import com.ai.vshare.stubserver.StatusFeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusVideoPalyerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StatusFeedServer server;
    private ActivityController<StatusVideoPalyer> controller;

    @Before
    public void setUp() throws Exception {
        server = startFeedServer(folder);
        // The player kept across screens belongs to the previous test's application.
        PlayController.getPlayerProvider().player = null;
        for (int i = 0; i < 2; i++) {
            // ShadowMediaPlayer looks media info up by data source, so these URLs are built from
            // the server's port and the paths video/0 and video/1. MediaInfo(60000, 0) gives each
            // a 60 000 ms duration and no preparation delay.
            String url = "http://127.0.0.1:" + server.getPort() + "/video/" + i;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** The feed's first page, as the feed list hands it to the player. */
    private List<CardModel> loadFirstPage() throws Exception {
        final List<CardModel> page = new ArrayList<>();
        // Results arrive asynchronously, so the callback only collects them and waitFor pumps the
        // looper until the list is non-empty. onFailed leaves the list empty, so a failed load
        // ends in the 10 s timeout.
        StatusDataLoader.get(0).refresh(new StatusDataLoader.Callback() {
            @Override
            public void onLoaded(List<CardModel> cards, boolean hasMore) {
                page.addAll(cards);
            }

            @Override
            public void onFailed() {
            }
        });
        waitFor(() -> !page.isEmpty());
        return page;
    }

    private StatusVideoPalyer startPlayer(int position) throws Exception {
        // The cards are loaded from page 0 and set before the activity is built. The 500 ms idle
        // after setup lets posted start-up work run.
        PlayDataHolder.setCards(loadFirstPage());
        Intent intent = new Intent().putExtra("play_position", position);
        controller = Robolectric.buildActivity(StatusVideoPalyer.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller.get();
    }

    @Test
    public void playsFirstMovesToSecondAndLoadsMoreAtTheEnd() throws Exception {
        final StatusVideoPalyer activity = startPlayer(0);
        final PlayController ctrl = activity.controller;
        assertEquals(2, activity.adapter.getItemCount());
        // Playback starts through posted work, so the test waits for isPlaying before checking
        // that the player holds the first card's URL.
        waitFor(() -> ctrl.player.isPlaying());
        assertEquals(ctrl.cards.get(0).videoUrl, ctrl.player.getVideoPath());

        // A fling moves one page on; the second video plays once the pager settles.
        activity.recyclerView.fling(0, 8000);
        waitFor(() -> ctrl.currentPosition == 1 && ctrl.player.isPlaying());
        assertEquals(ctrl.cards.get(1).videoUrl, ctrl.player.getVideoPath());
        // Refresh is expected to be disabled once the player is off the first page.
        assertFalse(activity.refreshLayout.isEnabled());

        // On the last page the next feed page is asked for.
        waitFor(() -> server.getRequestedPages().contains("1") && !activity.loadingMore);
    }

    /** Pull-to-refresh is open only on the first page, whichever page the player opened at. */
    @Test
    public void pullDownReloadsTheFeedOnlyOnTheFirstPage() throws Exception {
        final StatusVideoPalyer activity = startPlayer(1);
        final PlayController ctrl = activity.controller;
        // Opened at position 1, refresh starts disabled even though the player has not been on
        // page 0.
        assertFalse(activity.refreshLayout.isEnabled());
        int requests = server.getRequestedPages().size();

        activity.recyclerView.fling(0, -8000);
        // Scroll state 0 means idle, so the pager has settled on the first card. The extra 500 ms
        // idle lets pending work run before the drag.
        waitFor(() -> ctrl.currentPosition == 0 && activity.recyclerView.getScrollState() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Keeps the first card object so the test can show that a refresh replaces it with a new
        // object for the same URL.
        CardModel before = ctrl.cards.get(0);
        long t = SystemClock.uptimeMillis();
        // Drags from y 50 to 650 in 30 px steps over 700 ms; refreshing must already be set right
        // after the up event.
        activity.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 80; y <= 650; y += 30) {
            activity.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        activity.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 650, 0));
        assertTrue(ctrl.refreshing);

        waitFor(() -> !ctrl.refreshing);
        // Exactly one more request, for page "0", and afterwards the spinner is off and the list
        // holds two cards again.
        assertEquals(requests + 1, server.getRequestedPages().size());
        assertEquals("0", server.getRequestedPages().get(requests));
        assertFalse(activity.refreshLayout.isRefreshing());
        assertEquals(2, ctrl.cards.size());
        assertNotSame(before, ctrl.cards.get(0));
        assertEquals(before.videoUrl, ctrl.cards.get(0).videoUrl);
    }
}
