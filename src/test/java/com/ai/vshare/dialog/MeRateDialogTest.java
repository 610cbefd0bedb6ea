/*
 * Drives the rating dialog inside a plain Robolectric activity and checks both the activity it
 * starts and the record it posts. Each test starts a local FeedbackServer and points
 * FeedbackClient.submitRecordUrl at it, so the submitted record lands in that server's list. rate
 * shows the dialog, sets the stars and clicks. waitForRecord then polls until the server holds a
 * record. Five stars must also start a market intent for the package and fewer must start nothing;
 * in both cases the record text carries the score.
 */
package com.ai.vshare.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RatingBar;

import com.ai.vshare.R;
import com.ai.vshare.stubserver.FeedbackServer;
import com.ai.vshare.util.FeedbackClient;
import com.dorrorex.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeRateDialogTest {
    private FeedbackServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Set first so that code reading the shared context holder finds the test application.
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        // Built with the client's own instance and salt values, so that server and client use the
        // same settings; the base URL is read back after start instead of assuming a port.
        server = new FeedbackServer(0, FeedbackClient.feedbackInstance, FeedbackClient.authSalt).start();
        FeedbackClient.submitRecordUrl = server.getBaseUrl() + "submit_record";
        // setup runs create, start and resume, so the dialog has a live activity window to show
        // in.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stopped after every test, so the next test's server is a new one with an empty record
        // list.
        server.stop();
    }

    private void rate(float stars) {
        // Shows the dialog before looking up its views, sets the fd view (cast to a RatingBar) to
        // the given stars, then clicks the el view.
        RateDialog rate = new RateDialog(activity);
        rate.dialog.show();
        ((RatingBar) rate.dialog.findViewById(R.id.fd)).setRating(stars);
        rate.dialog.findViewById(R.id.el).performClick();
    }

    private void waitForRecord() throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds. On timeout it returns quietly, and
        // the following get(0) fails instead.
        for (int i = 0; i < 100 && server.getRecords().isEmpty(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void fiveStarsOpenTheStorePage() throws Exception {
        rate(5f);
        // getNextStartedActivity removes the intent it returns, so this sees only what the click
        // started.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        waitForRecord();
        // The float 5f is written as 5.0, and content stays empty because no text was entered.
        assertEquals("score:for:Acme@app: score:5.0 content:", server.getRecords().get(0).content);
    }

    @Test
    public void fewerStarsOnlySendFeedback() throws Exception {
        rate(3f);
        // Three stars must start no activity, so the queue of started intents is empty.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitForRecord();
        assertEquals("score:for:Acme@app: score:3.0 content:", server.getRecords().get(0).content);
    }
}
