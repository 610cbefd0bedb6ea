package com.dorrorex.pc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A scanned code is taken for a PC's address only when it is http on an IPv4 address with a port. */
@RunWith(RobolectricTestRunner.class)
public class PcUrlCheckerTest {
    @Test
    public void onlyHttpOnAnAddressWithPortIsAPcUrl() {
        assertTrue(PcUrlChecker.isPcUrl("http://10.0.0.7:8080"));
        // An address without a port, https, other schemes and null are all rejected, and null does
        // not throw.
        assertFalse(PcUrlChecker.isPcUrl("http://10.0.0.7"));
        assertFalse(PcUrlChecker.isPcUrl("https://example.com:443/page"));
        assertFalse(PcUrlChecker.isPcUrl("WIFI:S:share;T:WPA;P:secret;;"));
        assertFalse(PcUrlChecker.isPcUrl(null));
    }
}
