/*
 * Checks that CameraKeys' lookups run both ways: setting names to PIDs, and values to bit codes.
 * It also checks that each value's code names the same PID as the setting the value belongs to.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraKeysTest {

    @Test
    public void pidLookupGoesBothWays() {
        assertEquals("PID0004", CameraKeys.getSettingToPidMap().get("AE"));
        // Every setting must map back from its own PID, so no two settings may share one PID.
        for (Map.Entry<String, String> e : CameraKeys.getSettingToPidMap().entrySet()) {
            assertEquals(e.getKey(), CameraKeys.getPidToSettingMap().get(e.getValue()));
        }
    }

    @Test
    public void valueLookupGoesBothWays() {
        assertEquals("<PID0004/TID01/BIT03>", CameraKeys.getValueToBitMap().get("<AE/AE_ESP>"));
        assertEquals("<AE/AE_ESP>", CameraKeys.getBitToValueMap().get("<PID0004/TID01/BIT03>"));
    }

    @Test
    public void eachValueCarriesThePidOfItsSetting() {
        for (Map.Entry<String, String> e : CameraKeys.getValueToBitMap().entrySet()) {
            // "<AE/AE_ESP>" gives "AE" and "<PID0004/TID01/BIT03>" gives "PID0004": the text
            // between '<' and the first '/'.
            String setting = e.getKey().substring(1, e.getKey().indexOf('/'));
            String pid = e.getValue().substring(1, e.getValue().indexOf('/'));
            assertEquals(e.getKey(), CameraKeys.getSettingToPidMap().get(setting), pid);
        }
    }
}
