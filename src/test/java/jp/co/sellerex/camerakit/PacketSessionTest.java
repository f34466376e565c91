/*
 * Feeds PacketSession one hand-built push message at a time and checks which PushEvent reaches its
 * callback. The type comes from the EID byte and the payload from the data bytes. Each push()
 * builds a fresh session, but all sessions share the events list. A test that pushes more than
 * once therefore sees the events of all its pushes.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jp.co.sellerex.camerakit.internal.CameraSocket;
import jp.co.sellerex.camerakit.internal.PushEvent;
import jp.co.sellerex.camerakit.internal.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketSessionTest {

    private final List<PushEvent> events = new ArrayList<PushEvent>();

    /** A push as BleCameraConnection delivers it: 0x04, event, length 8, CID 255, OID 1, FID 1,
     *  EID, four data bytes, a pad byte, checksum. */
    private PushEvent push(int eid, int... data) {
        byte[] m = new byte[13];
        m[0] = 0x04;
        m[2] = 8;
        m[3] = (byte) 0xff;
        m[4] = 1;
        m[5] = 1;
        m[6] = (byte) eid;
        for (int i = 0; i < data.length; i++) m[7 + i] = (byte) data[i];
        // Sums bytes 3 to 10, the eight bytes the length byte counts, into m[11]; the byte
        // addition wraps at 256.
        for (int i = 3; i < 11; i++) m[11] += m[i];
        PacketSession session = new PacketSession();
        session.setCallback(new CameraSocket.CameraSocketListener() {
            public void onEvent(CameraSocket sender, PushEvent e) { events.add(e); }
            public void onDisconnected(CameraSocket sender) {}
        });
        session.onPushData(null, m);
        // Only the first event in the shared list is returned, so a later push in the same test
        // returns that one again.
        return events.isEmpty() ? null : events.get(0);
    }

    @Test
    public void code101GivesEndFocusingWithResult() {
        PushEvent e = push(101, 0x10);
        assertEquals(PushEvent.EventType.EndFocusing, e.getType());
        assertEquals("ok", e.getFocusResponse().getResult());
    }

    @Test
    public void code111GivesProgressDoneOverTotal() {
        // The bytes 3,0 and 4,0 give done 3 and total 4, so the ratio is 3 / 4 = 0.75.
        PushEvent e = push(111, 3, 0, 4, 0);
        assertEquals(PushEvent.EventType.ProgressRate, e.getType());
        assertEquals(0.75f, ((Response.ProcessingResponse) e.getPayload()).getRatio(), 0f);
    }

    @Test
    public void code204GivesPixelMappingResult() {
        assertEquals("ng", ((Response.ResultResponse) push(204, 1).getPayload()).getResult());
    }

    @Test
    public void code206GivesTheNameOfThePid() {
        // Low byte first: 0x04, 0x00 is PID 0x0004, which CameraKeys' PID map turns back into
        // "AE".
        PushEvent e = push(206, 0x04, 0x00);
        assertEquals(PushEvent.EventType.DidChangeCameraPropertyValue, e.getType());
        assertEquals("AE", ((Response.PropertyResponse) e.getPayload()).getProp());
    }

    @Test
    public void otherMappedCodeGivesItsEventWithoutPayload() {
        PushEvent e = push(0x7a);
        assertEquals(PushEvent.EventType.EndZooming, e.getType());
        assertNull(e.getPayload());
    }

    @Test
    public void skippedOrUnmappedCodeGivesNoEvent() {
        push(108);
        push(0x01);
        // Neither push reached the callback.
        assertTrue(events.isEmpty());
    }
}
