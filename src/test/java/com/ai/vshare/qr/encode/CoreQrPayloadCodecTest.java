/*
 * Round-trips a FileEntry through QrPayloadCodec and checks how decode classifies other payloads.
 * The encoded JSON holds a header object and a body string, and decode takes the type from the
 * header, so a payload with no body still yields its type.
 */
package com.ai.vshare.qr.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.vshare.data.model.FileEntry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreQrPayloadCodecTest {

    @Test
    public void payloadEncodedIsDecodedAgain() throws Exception {
        FileEntry entry = new FileEntry();
        // Path and name carry punctuation and an apostrophe, so the round trip covers more than
        // letters.
        entry.path = "swof-Bob-2>;n=x";
        entry.name = "Bob's phone";
        entry.checked = true;

        String payload = QrPayloadCodec.encode(entry);
        // the body is not carried as plain text
        assertFalse(new JSONObject(payload).getString("b").contains("Bob"));
        assertTrue(QrPayloadCodec.isVersionOne(payload));

        // The decoded entry reports type 0 for this encoded kind and keeps the path, the name and
        // the checked flag.
        FileEntry back = QrPayloadCodec.decode(payload);
        assertEquals(0, back.type);
        assertEquals(entry.path, back.path);
        assertEquals(entry.name, back.name);
        assertTrue(back.checked);
    }

    @Test
    public void otherTypesNewerVersionsAndJunkAreTold() {
        assertEquals(2, QrPayloadCodec.decode("{\"h\":{\"t\":2}}").type);
        assertEquals(1, QrPayloadCodec.decode("{\"h\":{\"t\":1,\"v\":\"1.0.1\",\"e\":1},\"b\":\"\"}").type);
        // Text that is not such JSON decodes to null instead of throwing.
        assertNull(QrPayloadCodec.decode("http://example.org"));
        assertFalse(QrPayloadCodec.isVersionOne("http://example.org"));
    }
}
