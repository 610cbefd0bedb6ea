/*
 * Checks SwofConnectActivity. After setup and a looper drain, the oc container must hold a
 * HotspotConnectFragment. A scan result passed to onActivityResult with RESULT_OK must start
 * HttpShareActivity with the URL under "PC_URL" and finish the screen.
 */
package com.ai.vshare.home.sharecenter.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ai.vshare.function.pc.activity.HttpShareActivity;
import com.ai.vshare.home.share.views.HotspotConnectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesSwofConnectActivityTest {
    /** The page shows the hotspot connect fragment; a scanned PC address goes to HttpShareActivity. */
    @Test
    public void showsConnectPageAndSendsPcUrlToHttpShare() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwofConnectActivity.class);
        SwofConnectActivity activity = Robolectric.buildActivity(SwofConnectActivity.class, intent).setup().get();
        // The fragment transaction may be posted, so the looper is drained before the container is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(com.ai.vshare.R.id.oc) instanceof HotspotConnectFragment);

        Intent result = new Intent();
        result.putExtra("result", "http://127.0.0.1:8080/1.2.0/index.html");
        // Calls the result callback directly with request code 123, RESULT_OK and a "result"
        // extra, as if a scan screen had returned.
        activity.onActivityResult(123, Activity.RESULT_OK, result);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HttpShareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/1.2.0/index.html", next.getStringExtra("PC_URL"));
        assertTrue(activity.isFinishing());
    }
}
