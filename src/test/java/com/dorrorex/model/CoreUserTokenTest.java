/*
 * Builds the hotspot name from the current user's data and parses it back the way a scanning phone
 * would, checking that name, port, ids, avatar and color survive. The test sets static state
 * first: the application holder, a local stats address, the share config and a fixed listen port.
 * It restores the port at the end.
 */
package com.dorrorex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.config.ShareConfigBuilder;
import com.dorrorex.SwofManager;
import com.dorrorex.stats.StatsReporter;
import com.dorrorex.transport.ReceiveService;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreUserTokenTest {

    @Test
    public void hotspotNameWrittenByTheSenderIsReadBackByTheReceiver() {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        StatsReporter.statsUrl = "http://127.0.0.1:9/";
        new ShareConfigBuilder().build(RuntimeEnvironment.getApplication());
        int listenPort = ReceiveService.listenPort;
        ReceiveService.listenPort = 7890;
        UserInfo user = SwofManager.getInstance().getUserInfo();
        user.avatarIndex = 1;
        user.setName("Kim");

        String ssid = UserInfo.buildUserToken();
        // An SSID holds at most 32 bytes, so the token must fit within that.
        assertTrue(ssid.length() <= 32);
        // as WifiScanThread reads a scanned "swof-" SSID
        String[] split = ssid.split("-");
        WifiConfig config = new WifiConfig();
        config.name = split[1];
        config.parseConfig(split[2], ssid.endsWith("-"));

        assertEquals("Kim", config.name);
        assertEquals(7890, config.port);
        assertEquals(CommonUtils.getUniqueId(), config.utdid);
        assertEquals(CommonUtils.getHostCode(), config.hostCode);
        assertEquals(1, config.avatarIndex);
        // The parsed color index must equal hashSsid of the parsed id.
        assertEquals(WifiConfig.hashSsid(config.utdid), config.colorIndex);
        ReceiveService.listenPort = listenPort;
    }
}
