package jp.co.sellerex.camerakit.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.RectF;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushEventTest {

    private static Response payload(int id, String xml) {
        return PushEvent.create(0, id, xml.getBytes(StandardCharsets.UTF_8)).getPayload();
    }

    @Test
    public void endFocusingGivesAreaFromLocationAndSize() {
        Response.FocusResponse r = (Response.FocusResponse) payload(0x65,
                "<root><result>ok</result><location>10x20</location><size>30x40</size></root>");
        assertEquals("ok", r.getResult());
        assertEquals(new RectF(10, 20, 40, 60), r.getArea());
    }

    @Test
    public void progressRateGivesDoneOverTotal() {
        Response.ProcessingResponse r = (Response.ProcessingResponse) payload(0x6f, "<processing>3/4</processing>");
        assertEquals(0.75f, r.getRatio(), 0f);
    }

    @Test
    public void formatEraseAndPixelMappingGiveTheirResult() {
        String xml = "<root><result>ng</result></root>";
        assertEquals("ng", ((Response.FormatResponse) payload(0xca, xml)).getResult());
        assertEquals("ng", ((Response.EraseResponse) payload(0xcb, xml)).getResult());
        assertEquals("ng", ((Response.ResultResponse) payload(0xcc, xml)).getResult());
    }

    @Test
    public void propertyChangeGivesTheName() {
        assertEquals("AE", ((Response.PropertyResponse) payload(0xce, "<prop>AE</prop>")).getProp());
    }

    @Test
    public void parseSplitsHeaderFromPayload() {
        byte[] xml = "<processing>1/2</processing>".getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[4 + xml.length];
        packet[1] = 0x6f;
        packet[3] = (byte) xml.length;
        System.arraycopy(xml, 0, packet, 4, xml.length);
        PushEvent e = PushEvent.parse(packet);
        assertEquals(PushEvent.EventType.ProgressRate, e.getType());
        assertEquals(0.5f, ((Response.ProcessingResponse) e.getPayload()).getRatio(), 0f);
    }

    @Test
    public void unmappedIdGivesNoEvent() {
        assertNull(PushEvent.create(0, 0x70, null));
    }
}
