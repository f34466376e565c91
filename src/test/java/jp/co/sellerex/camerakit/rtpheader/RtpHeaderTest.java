package jp.co.sellerex.camerakit.rtpheader;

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
        b.put((byte) 0x80).put((byte) (0x80 | 96));   // V=2; marker, PT 96
        b.putShort((short) seq).putInt(1000).putInt(7);
        b.put(new byte[] {(byte) 0xff, (byte) 0xd8});   // payload
        RtpHeader h = new RtpHeader();
        assertTrue(h.parse(b.array(), 0, b.position()));
        return h;
    }

    @Test
    public void nextPacketHasTheNextSequenceNumber() {
        assertTrue(header(0xffff).isNextPacketOf(header(0)));
        assertFalse(header(0).isNextPacketOf(header(0xffff)));
    }
}
