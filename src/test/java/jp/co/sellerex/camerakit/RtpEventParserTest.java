/*
 * Feeds hand-built response pairs to RtpEventParser and checks what reaches its sink: range values
 * in OLYCameraStatusTrait, a single ISO header map, or nothing for input the parser cannot use.
 * pair() lays the bytes out as the parser reads them. Each parse() call uses a new parser whose
 * sink appends to headers, so one test can check what several inputs gave together.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.sellerex.camerakit.rtpheader.IsoSpeedInfo;
import jp.co.sellerex.camerakit.rtpheader.RtpFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtpEventParserTest {

    /**
     * Every header map that parse() hands its sink, in order. A test that expects no headers
     * checks that this list stays empty.
     */
    private final List<Map<String, RtpFunction>> headers = new ArrayList<Map<String, RtpFunction>>();

    /** A response pair as BleCameraConnection hands it on: the type at byte 7 of the first
     *  packet, six little-endian 16-bit words at bytes 9-16 of the first and 9-12 of the second. */
    private static List<byte[]> pair(int type, int... words) {
        // 19 and 15 bytes leave room for the type at byte 7 and the words at bytes 9-16 and 9-12.
        byte[] first = new byte[19];
        byte[] second = new byte[15];
        first[7] = (byte) type;
        for (int i = 0; i < 6; i++) {
            byte[] p = i < 4 ? first : second;
            // Words 0-3 go to the first packet and words 4-5 to the second, both starting at byte
            // 9, so i=4 writes bytes 9 and 10 of the second packet.
            p[9 + 2 * (i % 4)] = (byte) words[i];
            // The low byte comes first, so 4000 (0x0FA0) is written as 0xA0 then 0x0F, and -50 as
            // 0xCE then 0xFF.
            p[10 + 2 * (i % 4)] = (byte) (words[i] >> 8);
        }
        return Arrays.asList(first, second);
    }

    private void parse(List<byte[]> responses) {
        RtpEventParser parser = new RtpEventParser();
        parser.setSink(headers::add);
        parser.onResponses(null, responses);
    }

    @Test
    public void settingEventsGiveTheStatusTraitItsRanges() {
        OLYCameraStatusTrait status = new OLYCameraStatusTrait();
        RtpEventParser parser = new RtpEventParser();
        parser.setSink(status);
        // shutter speed 1/250 within 1/4000 .. 60"; aperture F5.6 within F2.8 .. F22;
        // exposure compensation 0.0 within -5.0 .. +5.0 (tenths, 32-bit, low word first)
        parser.onResponses(null, pair(8, 1, 250, 1, 4000, 60, 1));
        // Apertures are in tenths: 56 is F5.6, 28 is F2.8, 220 is F22.
        parser.onResponses(null, pair(9, 56, 0, 28, 0, 220, 0));
        // -50 with a high word of -1 (0xFFFF) reads as the 32-bit value -50, i.e. -5.0, and 50
        // with a high word of 0 is +5.0.
        parser.onResponses(null, pair(10, 0, 0, -50, -1, 50, 0));
        assertEquals(1.0 / 4000, status.getMinimumShutterSpeed(), 1e-9);
        assertEquals(60.0, status.getMaximumShutterSpeed(), 0);
        assertEquals(2.8, status.getMinimumApertureValue(), 1e-6);
        assertEquals(22.0, status.getMaximumApertureValue(), 1e-6);
        assertEquals(-5.0, status.getMinimumExposureCompensation(), 1e-6);
        assertEquals(5.0, status.getMaximumExposureCompensation(), 1e-6);
    }

    @Test
    public void isoEventGivesOneIsoSpeedHeader() {
        // Three 32-bit values in low/high pairs: ISO 200, then 1 for the auto flag and 1 for the
        // warning.
        parse(pair(12, 200, 0, 1, 0, 1, 0));
        assertEquals(1, headers.size());
        assertEquals(Collections.singleton(RtpFunction.KEY_ISO_SPEED_VALUE), headers.get(0).keySet());
        IsoSpeedInfo iso = (IsoSpeedInfo) headers.get(0).get(RtpFunction.KEY_ISO_SPEED_VALUE);
        assertEquals(200f, iso.getIsoSpeed(), 0f);
        assertTrue(iso.getAutoIsoSpeed());
        assertTrue(iso.getAutoIsoSpeedWarning());
    }

    @Test
    public void unknownTypeOrBrokenPairGivesNoHeaders() {
        // Type 11 gives nothing. The second call passes only the first packet of a valid pair, and
        // the third passes a packet too short to hold byte 7.
        parse(pair(11, 1, 2, 3, 4, 5, 6));
        parse(pair(8, 1, 250, 1, 4000, 60, 1).subList(0, 1));
        parse(Collections.singletonList(new byte[] {0, 0, 0, 0, 0, 0, 0}));
        assertTrue(headers.isEmpty());
    }
}
