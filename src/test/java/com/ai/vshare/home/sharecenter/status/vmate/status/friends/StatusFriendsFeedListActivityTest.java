/*
 * Runs FriendsFeedListActivity against a local StatusFeedServer serving two short videos. It
 * checks that the list shows both titles, that a tap starts StatusVideoPalyer at the tapped
 * position, that a pull-down gesture asks for page "0" again, and that a stopped server leads to
 * the failure text. The static startFeedServer and waitFor are shared with the player test.
 * startFeedServer points StatusDataLoader.feedUrl at the server and sets AppContextHolder.context;
 * waitFor pumps the main looper while network work runs on other threads. setUp starts a fresh
 * server for each test, and tearDown destroys any activity before stopping the server.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.sharecenter.status.vmate.status.data.StatusDataLoader;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.PlayDataHolder;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.StatusVideoPalyer;
import com.ai.vshare.stubserver.StatusFeedServer;
import com.dorrorex.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StatusFriendsFeedListActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StatusFeedServer server;
    private ActivityController<FriendsFeedListActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server and files, and feedUrl, a static field, is reassigned to
        // that server's address.
        server = startFeedServer(folder);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the activity's pause, stop and destroy callbacks before the server it talks to
            // is stopped.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** A feed server with two videos (sunrise, harbour) that the feed loader asks. */
    public static StatusFeedServer startFeedServer(TemporaryFolder folder) throws Exception {
        File first = folder.newFile("sunrise.mp4");
        File second = folder.newFile("harbour.mp4");
        // The two files get 3 and 4 bytes, so the videos differ in content; the test expects their
        // base names, sunrise and harbour, as the list titles.
        Files.write(first.toPath(), new byte[]{1, 2, 3});
        Files.write(second.toPath(), new byte[]{4, 5, 6, 7});
        StatusFeedServer server = new StatusFeedServer(first, second);
        server.start();
        StatusDataLoader.feedUrl = server.getFeedUrl();
        // What VShareApplication sets at start.
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        return server;
    }

    /** Runs the main looper until condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 000 ms of wall time. Each pass moves the looper's clock on by 100 ms,
        // running tasks that fall due, and sleeps 20 ms so background threads can progress. The
        // condition is checked first, so one that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private RecyclerView startFeed() throws Exception {
        controller = Robolectric.buildActivity(FriendsFeedListActivity.class).setup();
        final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.status_feed_list);
        // Two child views means both feed items are bound; fewer after 10 s fails the test.
        waitFor(() -> list.getChildCount() == 2);
        return list;
    }

    private static String title(RecyclerView list, int index) {
        // Takes the first child of an item's root view as the title TextView; any other layout
        // throws ClassCastException.
        return ((TextView) ((android.view.ViewGroup) list.getChildAt(index)).getChildAt(0)).getText().toString();
    }

    @Test
    public void showsTheFeedAndATapPlaysFromThatVideo() throws Exception {
        RecyclerView list = startFeed();
        assertEquals("sunrise", title(list, 0));
        assertEquals("harbour", title(list, 1));

        list.getChildAt(1).performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(StatusVideoPalyer.class.getName(), started.getComponent().getClassName());
        // Tapping the second item gives play_position 1, and PlayDataHolder holds both cards so
        // the player has the whole list.
        assertEquals(1, started.getIntExtra("play_position", -1));
        assertEquals(2, PlayDataHolder.getCards().size());
    }

    @Test
    public void pullingTheListDownReloadsIt() throws Exception {
        RecyclerView list = startFeed();
        View refresh = controller.get().findViewById(R.id.status_feed_refresh);
        // Requests from the initial load are counted first, so the pull's request lands at index
        // requests.
        int requests = server.getRequestedPages().size();

        long t = SystemClock.uptimeMillis();
        // Down at y 20, moves every 20 px to 400, up at 400 after 500 ms: a 380 px downward drag
        // for the refresh layout to take as a pull.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 20) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));

        waitFor(() -> server.getRequestedPages().size() > requests);
        // A refresh asks for page "0", the first page, not the next one.
        assertEquals("0", server.getRequestedPages().get(requests));
        waitFor(() -> list.getChildCount() == 2);
    }

    @Test
    public void aFeedServerThatIsGoneGivesTheFailedMessage() throws Exception {
        // Stopping the server before launch makes the first load fail, so the empty view must show
        // status_feed_failed.
        server.stop();
        controller = Robolectric.buildActivity(FriendsFeedListActivity.class).setup();
        final TextView empty = (TextView) controller.get().findViewById(R.id.status_feed_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(controller.get().getString(R.string.status_feed_failed), empty.getText().toString());
    }
}
