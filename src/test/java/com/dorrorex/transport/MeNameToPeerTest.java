/*
 * Connects this JVM as owner to a peer JVM, saves a new name on NameActivity, and then polls the
 * peer until its contact record for this phone's user id holds that name.
 */
package com.dorrorex.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ai.vshare.R;
import com.ai.vshare.home.me.NameActivity;
import com.dorrorex.SwofManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 9: a name saved on the Me tab's name screen reaches the connected phone, which stores it in
 * its contact record. The other phone runs in a second JVM (TransportPeerSide).
 */
@RunWith(RobolectricTestRunner.class)
public class MeNameToPeerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        TransportPhones.stop();
    }

    @Test
    public void newNameReachesThePeersContactRecord() throws Exception {
        TransportPhones.start(true, "127.0.0.1", tmp.newFolder("owner"));
        TransportPhones.startPeer(tmp.newFolder("joiner"));
        assertTrue(TransportPhones.ask("connect " + ReceiveService.listenPort).startsWith("CONNECTED "));
        assertTrue(TransportPhones.waitFor(() -> SwofManager.getInstance().remoteDevice != null, 20000));
        // The peer's contact row is keyed by this user id, so the id is read before the name
        // changes.
        String myId = SwofManager.getInstance().getUserInfo().userId;

        NameActivity screen = Robolectric.buildActivity(NameActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.eb)).setText("Kestrel");
        // Typing into R.id.eb and clicking R.id.aj saves the name, which must then be sent to the
        // connected peer.
        screen.findViewById(R.id.aj).performClick();

        String contact = "";
        // Asks at most 20 times and stops early on a match; the peer waits 300 ms before each
        // lookup, so the name has about six seconds to arrive.
        for (int i = 0; i < 20 && !contact.equals("CONTACT Kestrel"); i++) {
            contact = TransportPhones.ask("contact " + myId);
        }
        assertEquals("CONTACT Kestrel", contact);
    }
}
