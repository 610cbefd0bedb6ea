/*
 * Drives the feedback submit screen against a local FeedbackServer stub and checks what reaches
 * it. setUp starts the stub on a free port and points the three FeedbackClient URLs at it, and
 * tearDown stops it; the main test points them away and back again midway. submit builds a new
 * FeedbackSubmitActivity for each message, types the text and clicks the send view, and waitFor
 * pumps the main looper while background requests finish. The tests cover trimming, queueing while
 * the server is unreachable, a reply fetched by sync, the session row it creates, and refusal of
 * blank text.
 */
package com.ai.vshare.home.me.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.ai.vshare.R;
import com.ai.vshare.stubserver.FeedbackServer;
import com.ai.vshare.util.FeedbackClient;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.model.CompletedTransportTask;
import com.dorrorex.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MeFeedbackTest {
    private FeedbackServer server;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        // Port 0 lets the stub take any free port, and the client's own feedbackInstance and
        // authSalt are handed to it.
        server = new FeedbackServer(0, FeedbackClient.feedbackInstance, FeedbackClient.authSalt).start();
        point(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * All three endpoints share one base plus a fixed suffix, so the base must end with a
     * separator, as the unreachable base below does.
     */
    private static void point(String base) {
        FeedbackClient.submitRecordUrl = base + "submit_record";
        FeedbackClient.userRecordsUrl = base + "get_user_records";
        FeedbackClient.recordHistoryUrl = base + "get_record_history";
    }

    /**
     * Up to 100 rounds of idling the main looper and then sleeping 100 ms, so about 10 s at most;
     * a timeout returns quietly and leaves the next assertion to fail.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    private static void submit(String text) {
        // Each call builds a fresh activity with the extra "tag" set to 2, so no screen state
        // carries over between submissions.
        ActivityController<FeedbackSubmitActivity> controller = Robolectric.buildActivity(FeedbackSubmitActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedbackSubmitActivity.class).putExtra("tag", 2)).setup();
        FeedbackSubmitActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.bt)).setText(text);
        activity.findViewById(R.id.gw).performClick();
    }

    @Test
    public void submittedQueuedAndRepliedFeedbackReachesTheSession() throws Exception {
        submit("  cannot find my friend's phone  ");
        submit("transfer stops at 50%");
        waitFor(() -> server.getRecords().size() == 2);
        // Records arrive in submission order, and the leading and trailing spaces of the first
        // text are gone by the time it is stored.
        assertEquals("cannot find my friend's phone", server.getRecords().get(0).content);
        assertEquals("transfer stops at 50%", server.getRecords().get(1).content);

        // server down: the text is queued in SQLite and sent by the next sync
        point("http://127.0.0.1:1/feedback/api/");
        submit("videos are not received");
        // The fixed pause lets the failed attempt finish before the URLs are restored. If they
        // were restored earlier, the text could reach the stub directly and the assertFalse below
        // would fail.
        Thread.sleep(1500);
        point(server.getBaseUrl());
        assertFalse(contents().contains("videos are not received"));

        // The reply is attached to the id the stub gave the first record.
        server.addReply(server.getRecords().get(0).id, "Turn on location, then scan again");
        FeedbackClient.syncFeedback();
        // The unread counter is the signal that sync has finished: it sends the queued text and
        // picks up the single reply, giving 1.
        waitFor(() -> PrefsHelper.getInt("feekbackUnreadMsg") == 1);
        assertTrue(contents(), contents().contains("| videos are not received |"));
        assertEquals(1, PrefsHelper.getInt("feekbackUnreadMsg"));

        waitFor(() -> !RecordDbManager.getInstance().getTransfersByUid("UCShare_Service").isEmpty());
        List<CompletedTransportTask> session = RecordDbManager.getInstance().getTransfersByUid("UCShare_Service");
        assertEquals(1, session.size());
        assertEquals(8, session.get(0).fileType);
        assertTrue(session.get(0).fileName, session.get(0).fileName.contains("Turn on location, then scan again"));
    }

    /**
     * Joins every stored content as " | a | b |". For example, records "x" and "y" give " | x | y
     * |", so a contains check on "| x |" matches only a whole entry, not a prefix of a longer one.
     */
    private String contents() {
        StringBuilder sb = new StringBuilder();
        for (FeedbackServer.Record record : server.getRecords()) {
            sb.append(" | ").append(record.content);
        }
        return sb.append(" |").toString();
    }

    @Test
    public void emptyTextIsRefused() throws Exception {
        submit("   ");
        // The refusal toast is checked right away, with no wait, so it is shown synchronously on
        // the click.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.g3), ShadowToast.getTextOfLatestToast());
        // The pause gives any request that was wrongly sent time to reach the stub before the
        // count is checked.
        Thread.sleep(500);
        assertEquals(0, server.getRecords().size());
    }
}
