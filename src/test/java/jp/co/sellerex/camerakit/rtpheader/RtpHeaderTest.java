/*
 * Checks that RtpHeader parses a minimal packet and orders sequence numbers across their wrap, and
 * how ShutterSpeedInfo reads values it cannot use.
 */
package jp.co.sellerex.camerakit.rtpheader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtpHeaderTest {

    private static RtpHeader header(int seq) {
        ByteBuffer b = ByteBuffer.allocate(14);
        // 0x80 also means no padding, no extension and no CSRCs, so the fixed header is exactly 12
        // bytes.
        b.put((byte) 0x80).put((byte) (0x80 | 96));   // V=2; marker, PT 96
        // Sequence number, then timestamp 1000 and SSRC 7, which complete the 12-byte header.
        b.putShort((short) seq).putInt(1000).putInt(7);
        b.put(new byte[] {(byte) 0xff, (byte) 0xd8});   // payload
        RtpHeader h = new RtpHeader();
        // Only the 14 bytes written are passed: 12 of header and 2 of payload.
        assertTrue(h.parse(b.array(), 0, b.position()));
        return h;
    }

    @Test
    public void nextPacketHasTheNextSequenceNumber() {
        // Sequence numbers are 16-bit and wrap, so 0 follows 0xffff, but 0xffff does not follow 0.
        assertTrue(header(0xffff).isFollowedBy(header(0)));
        assertFalse(header(0).isFollowedBy(header(0xffff)));
    }

    @Test
    public void unobtainableShutterSpeedsReadZero() {
        ByteBuffer b = ByteBuffer.allocate(12).putShort((short) 1).putShort((short) 250).putShort((short) 1)
                .putShort((short) 4000).putShort((short) 0xfffe).putShort((short) 0xfffe);
        ShutterSpeedInfo info = new ShutterSpeedInfo(b.array(), 0, 12);
        assertEquals(ShutterSpeedInfo.ShutterSpeedState.Unknown, info.getState());
        assertEquals(0, info.getShutterSpeed1() + info.getShutterSpeed4() + info.getShutterSpeed6(), 0);
    }
}
