package com.ai.vshare.home;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.ai.vshare.stubserver.StatsServer;
import com.android.installreferrer.api.ReferrerDetails;
import com.dorrorex.stats.StatsUploadTest;
import com.dorrorex.stats.WaLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatsReferrerTest {
    private StatsServer server;

    @Before
    public void setUp() throws Exception {
        server = StatsUploadTest.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void installReferrerParamsReachTheUpload() throws Exception {
        // An event sent before the referrer is known. The upload must still carry the values for
        // later events.
        WaLog.Builder first = new WaLog.Builder();
        first.logType = "event";
        first.action = "before";
        first.send();
        Bundle bundle = new Bundle();
        bundle.putString("install_referrer", "utm_source=friend&utm_campaign=spring");
        HomeActivity.applyInstallReferrer(new ReferrerDetails(bundle));
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "event";
        builder.action = "after";
        builder.send();
        // This flushes until the "after" event reaches the server, so the earlier event alone does
        // not end the wait.
        List<String> lines = StatsUploadTest.flushUntil(server, l -> l.stream().anyMatch(s -> s.contains("action=after`")));
        // Fields end in a backtick, so "spring`" cannot match a longer campaign name such as
        // "springtime".
        assertTrue(lines.toString(), lines.stream().anyMatch(s -> s.contains("action=after`")
                && s.contains("utm_s=friend`") && s.contains("utm_ca=spring`")));
    }
}
