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

    private static RtpHeader header(int seq, boolean extension) {
        ByteBuffer b = ByteBuffer.allocate(64);
        b.put((byte) (extension ? 0x90 : 0x80)).put((byte) (0x80 | 96));   // V=2, X; marker, PT 96
        b.putShort((short) seq).putInt(1000).putInt(7);
        if (extension) {
            b.putShort((short) 1).putShort((short) 12);
            b.putShort((short) RtpFunction.ID_EXP_COMP).putShort((short) 3).putInt(-7).putInt(-50).putInt(50);
            b.putShort((short) 0x7f).putShort((short) 2).putInt(-1).putInt(-1);   // unknown ID: skipped
            b.putShort((short) RtpFunction.ID_FOCAL_VALUE).putShort((short) 3)
                    .putInt(28).putInt(20).putInt(220);
        }
        b.put(new byte[] {(byte) 0xff, (byte) 0xd8});   // payload
        RtpHeader h = new RtpHeader();
        assertTrue(h.parse(b.array(), 0, b.position()));
        return h;
    }

    @Test
    public void parsesFixedFieldsAndExtensionEntries() {
        RtpHeader h = header(0x1234, true);
        assertTrue(h.getMarker());
        assertEquals(0x1234, h.getSequenceNumber());
        assertEquals(1000, h.getTimestamp());
        assertEquals(12 + 4 + 12 * 4, h.getHeaderSize());
        assertEquals(2, h.getFunctions().size());
        ExposureCompInfo exp = (ExposureCompInfo) h.getFunctions().get(RtpFunction.KEY_EXP_COMP);
        assertEquals(-0.7f, exp.getExposureComp(), 1e-6f);
        assertEquals(5.0f, exp.getExposureCompMax(), 1e-6f);
        FocalValueInfo focal = (FocalValueInfo) h.getFunctions().get(RtpFunction.KEY_FOCAL_VALUE);
        assertEquals(2.8f, focal.getFocalValue(), 1e-6f);
    }

    @Test
    public void nextPacketHasTheNextSequenceNumber() {
        assertTrue(header(0xffff, false).isNextPacketOf(header(0, false)));
        assertFalse(header(0, false).isNextPacketOf(header(0xffff, false)));
    }
}
