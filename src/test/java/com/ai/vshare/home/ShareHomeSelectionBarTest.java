package com.ai.vshare.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.views.AudioFragment;
import com.ai.vshare.home.share.views.ShareHomeFragment;
import com.ai.vshare.home.share.views.SharePickFilesTest;
import com.ai.vshare.home.share.views.ShareTestStorage;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.transport.LinkedTaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareHomeSelectionBarTest {
    private ShareTestStorage storage;

    @Before
    public void setUp() throws Exception {
        storage = new ShareTestStorage();
        // LinkedTaskManager is a singleton, so picks left by another test would inflate the count.
        LinkedTaskManager.getInstance().clearPendingFiles();
    }

    @After
    public void tearDown() {
        // This clears again so this test's picks don't reach the next test.
        LinkedTaskManager.getInstance().clearPendingFiles();
        storage.delete();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two songs picked in the share tab show 2 in the bar; the popup lists them, removes one and clears all. */
    @Test
    public void barCountsSelectionAndPopupRemovesAndClears() throws Exception {
        // Two songs with sizes 500 and 700 and durations of 60 s and 90 s.
        ShareTestStorage.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music", "first.mp3", 500, 60000);
        ShareTestStorage.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music", "second.mp3", 700, 90000);
        // This skips the first-run terms screen. The grant below skips the storage request.
        PrefsHelper.putString("firstIn", "hasIntalled");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();

        ShareHomeFragment share = (ShareHomeFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_tab_1");
        AudioFragment audio = null;
        // The audio page is found by type because the share tab's child pages have no tag here.
        for (Fragment page : share.getChildFragmentManager().getFragments()) {
            if (page instanceof AudioFragment) {
                audio = (AudioFragment) page;
            }
        }
        assertNotNull(audio);
        ListView list = audio.getView().findViewById(R.id.e_);
        // Real rows exclude headers and footers. This waits up to 2 s for both songs.
        for (int i = 0; i < 100 && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() < 2; i++) {
            Thread.sleep(20);
            idle();
        }
        for (int row = 0; row < 2; row++) {
            SharePickFilesTest.tap(list, row);
        }
        View bar = home.findViewById(R.id.a9);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("2", ((TextView) bar.findViewById(R.id.cz)).getText().toString());

        // the count opens the popup with both files; a tap on one takes it out
        bar.findViewById(R.id.cz).performClick();
        ListView popup = home.findViewById(R.id.f6).findViewById(R.id.dr);
        assertEquals(2, popup.getAdapter().getCount());
        popup.getAdapter().getView(0, null, popup).findViewById(R.id.d4).performClick();
        // The popup row's button removes the file from the shared pending list, not just from the
        // popup.
        assertEquals(1, LinkedTaskManager.getInstance().pendingFiles.size());
        assertEquals("1", ((TextView) bar.findViewById(R.id.cz)).getText().toString());

        // bk clears the whole selection at once.
        home.findViewById(R.id.f6).findViewById(R.id.bk).performClick();
        assertEquals(0, LinkedTaskManager.getInstance().pendingFiles.size());
        // Updates posted by the clear run before teardown.
        idle();
    }
}
