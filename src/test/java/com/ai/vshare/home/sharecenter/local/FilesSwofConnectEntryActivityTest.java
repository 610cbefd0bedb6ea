/*
 * Checks SwofConnectEntryActivity's ko view under both values of SwofManager's shared isConnected
 * flag. Disconnected, it opens SwofConnectActivity and finishes. Connected, it sends SwofActivity
 * a "switch_page" intent carrying the ex_type it was started with.
 */
package com.ai.vshare.home.sharecenter.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ai.vshare.R;
import com.dorrorex.SwofManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesSwofConnectEntryActivityTest {
    private SwofConnectEntryActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwofConnectEntryActivity.class);
        // ex_type 3 is set so the connected case can check that the value is passed on unchanged.
        intent.putExtra("ex_type", 3);
        return Robolectric.buildActivity(SwofConnectEntryActivity.class, intent).setup().get();
    }

    /** Connect without a peer opens the connect page; with a peer it switches to the send page. */
    @Test
    public void connectOpensConnectPageOrSwitchesWhenConnected() {
        SwofManager.getInstance().isConnected = false;
        SwofConnectEntryActivity activity = start();
        activity.findViewById(R.id.ko).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SwofConnectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        SwofManager.getInstance().isConnected = true;
        // The flag is a singleton field that other tests read, so finally sets it back to false
        // even when an assertion fails.
        try {
            activity = start();
            activity.findViewById(R.id.ko).performClick();
            next = shadowOf(activity).getNextStartedActivity();
            assertEquals(SwofActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("switch_page", next.getAction());
            assertEquals(3, next.getIntExtra("ex_type", -1));
        } finally {
            SwofManager.getInstance().isConnected = false;
        }
    }
}
