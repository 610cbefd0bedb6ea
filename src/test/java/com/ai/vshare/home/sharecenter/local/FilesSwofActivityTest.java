package com.ai.vshare.home.sharecenter.local;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorrorex.SwofManager;
import com.dorrorex.transport.LinkedTaskManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FilesSwofActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        LinkedTaskManager.getInstance().clearPendingFiles();
    }

    /** action_send_file without a peer queues the existing files and opens the connect page. */
    @Test
    public void sendFileWithoutPeerQueuesFilesAndOpensConnectPage() throws Exception {
        SwofManager.getInstance().isConnected = false;
        File a = tmp.newFile("a.txt");
        File b = tmp.newFile("b.jpg");
        ArrayList<String> paths = new ArrayList<>();
        paths.add(a.getAbsolutePath());
        paths.add(b.getAbsolutePath());
        paths.add(new File(tmp.getRoot(), "gone.txt").getAbsolutePath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwofActivity.class);
        intent.setAction("action_send_file");
        intent.putStringArrayListExtra("file_path_list", paths);
        SwofActivity activity = Robolectric.buildActivity(SwofActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, LinkedTaskManager.getInstance().pendingFiles.size());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SwofConnectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("action_search_hotspot", next.getAction());
    }

    /** A second intent reaches the running screen. */
    @Test
    public void newIntentIsHandled() throws Exception {
        SwofManager.getInstance().isConnected = false;
        org.robolectric.android.controller.ActivityController<SwofActivity> controller =
                Robolectric.buildActivity(SwofActivity.class,
                        new Intent(RuntimeEnvironment.getApplication(), SwofActivity.class)).setup();
        File a = tmp.newFile("c.txt");
        Intent send = new Intent(RuntimeEnvironment.getApplication(), SwofActivity.class);
        send.setAction("action_send_file");
        send.putExtra("file_path", a.getAbsolutePath());
        controller.newIntent(send);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, LinkedTaskManager.getInstance().pendingFiles.size());
        assertEquals(SwofConnectActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
