/*
 * Drives the full-screen video activity under Robolectric with two small files registered as 10 s
 * media. It checks play, pause, seek and next/previous through the shadow player. setUp points
 * AppContextHolder at the test application and creates scratch storage. tearDown releases the
 * statically held player and deletes that storage, so neither outlives the test. The main looper
 * is paused between steps, so each action that posts work is followed by idle() before its effect
 * is asserted.
 */
package com.ai.vshare.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.views.ShareTestStorage;
import com.ai.vshare.home.share.views.video.MediaPlayerHolder;
import com.ai.vshare.home.share.views.video.TexturePlayerView;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoFullScreenActivityTest {
    private ShareTestStorage storage;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        storage = new ShareTestStorage();
    }

    @After
    public void tearDown() {
        MediaPlayerHolder.release();
        storage.delete();
    }

    private static TransportFileBean video(File file) {
        // each file plays for 10 s on the device's player
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        TransportFileBean bean = new TransportFileBean();
        bean.filePath = file.getAbsolutePath();
        bean.fileName = file.getName();
        bean.fileType = 2;
        return bean;
    }

    /**
     * Runs every task queued on the paused main looper, including player callbacks and posted UI
     * updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A video plays full screen: pause and play, seek, then next and previous through the list. */
    @Test
    public void playsPausesSeeksAndMovesThroughTheList() throws Exception {
        File movies = new File(storage.root, "Movies");
        ArrayList<TransportFileBean> list = new ArrayList<>();
        list.add(video(ShareTestStorage.write(movies, "one.mp4", 1000)));
        list.add(video(ShareTestStorage.write(movies, "two.mp4", 1000)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoFullScreenActivity.class);
        intent.putExtra("video_pos", 0);
        intent.putParcelableArrayListExtra("video_list", list);
        VideoFullScreenActivity activity = Robolectric.buildActivity(VideoFullScreenActivity.class, intent).setup().get();

        // the device hands the player view its surface
        TexturePlayerView player = activity.findViewById(R.id.kb);
        // Robolectric never attaches a real surface, so the listener is called by hand; playback
        // is only expected after this call and the idle that follows it.
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240);
        idle();
        assertTrue(MediaPlayerHolder.getPlayer().isPlaying());
        assertEquals("one.mp4", ((TextView) activity.findViewById(R.id.k3)).getText().toString());

        // The same view is clicked twice: the first click must stop playback and the second must
        // restart it. No idle is run in between, so the toggle has to take effect synchronously.
        activity.findViewById(R.id.k6).performClick();
        assertFalse(MediaPlayerHolder.getPlayer().isPlaying());
        activity.findViewById(R.id.k6).performClick();
        assertTrue(MediaPlayerHolder.getPlayer().isPlaying());

        // dragging the bar to its middle seeks to half the length
        SeekBar bar = activity.findViewById(R.id.k8);
        bar.setProgress(500);
        // setProgress alone does not call onStopTrackingTouch, so the release of the thumb is
        // delivered through the listener the shadow captured.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        // Worked: with the 10 000 ms length registered in video(), progress 500 is expected to
        // land at 5000 ms, give or take 200 ms.
        assertEquals(5000, MediaPlayerHolder.getPlayer().getCurrentPosition(), 200);

        activity.findViewById(R.id.k4).performClick();
        idle();
        assertEquals("two.mp4", ((TextView) activity.findViewById(R.id.k3)).getText().toString());
        assertTrue(MediaPlayerHolder.getPlayer().isPlaying());
        // Comparing the data source, not just the title, shows that the player was pointed at the
        // second file and not only relabelled.
        assertEquals(DataSource.toDataSource(list.get(1).filePath), shadowOf(MediaPlayerHolder.getPlayer()).getDataSource());

        activity.findViewById(R.id.k_).performClick();
        idle();
        assertEquals("one.mp4", ((TextView) activity.findViewById(R.id.k3)).getText().toString());
        assertEquals(DataSource.toDataSource(list.get(0).filePath), shadowOf(MediaPlayerHolder.getPlayer()).getDataSource());
    }
}
