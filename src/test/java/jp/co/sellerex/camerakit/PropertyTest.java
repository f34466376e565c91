package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/**
 * Camera properties (J13) through OLYCamera against the camera stand-in on 127.0.0.1.
 */
public class PropertyTest extends CameraTestCase {

    private static final String NOT_PERMITTED = "Changing the value of the property is not permitted.";

    /** Connected in the recording mode, the take mode set if given. */
    private void record(String takeMode) throws Exception {
        camera.connect();
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        if (takeMode != null) {
            // Values are written as "<NAME/value>", the same form they are read in.
            camera.setCameraPropertyValue("TAKEMODE", "<TAKEMODE/" + takeMode + ">");
        }
    }

    @Test
    public void readsProperties() throws Exception {
        camera.connect();
        assertTrue(camera.getCameraPropertyNames().containsAll(Arrays.asList("TAKEMODE", "APERTURE", "ISO", "WB")));
        assertEquals("<ISO/Auto>", camera.getCameraPropertyValue("ISO"));
        Map<String, String> expected = new HashMap<>();
        expected.put("TAKEMODE", "<TAKEMODE/P>");
        expected.put("WB", "<WB/WB_AUTO>");
        // The values come back as a map from property name to "<NAME/value>".
        assertEquals(expected, camera.getCameraPropertyValues(expected.keySet()));
        assertEquals(Arrays.asList("<RAW/OFF>", "<RAW/ON>"), camera.getCameraPropertyValueList("RAW"));

        // The effective areas, normalised by the live view size (the stand-in keeps 1/8 margins).
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        camera.startLiveView();
        // 1/8 margins on each side: 0.125 and 1 - 0.125 = 0.875.
        RectF area = new RectF(0.125f, 0.125f, 0.875f, 0.875f);
        assertEquals(area, camera.getCameraPropertyValueAutoFocusEffectiveAreaRect());
        assertEquals(area, camera.getCameraPropertyValueAutoExposureEffectiveAreaRect());
    }

    @Test
    public void writesProperties() throws Exception {
        record(null);
        // Inactive names follow TAKEMODE: the aperture is set in A, not in P.
        assertFalse(camera.canSetCameraProperty("APERTURE"));
        camera.setCameraPropertyValue("TAKEMODE", "<TAKEMODE/A>");
        assertTrue(camera.canSetCameraProperty("APERTURE"));
        camera.setCameraPropertyValue("APERTURE", "<APERTURE/8.0>");
        assertEquals("8.0", standIn.getProperty("APERTURE"));

        Map<String, String> values = new HashMap<>();
        values.put("TAKEMODE", "<TAKEMODE/S>");
        values.put("WB", "<WB/MWB_FINE>");
        camera.setCameraPropertyValues(values);
        assertEquals("S", standIn.getProperty("TAKEMODE"));
        assertEquals("MWB_FINE", standIn.getProperty("WB"));
        // After the switch to S, the aperture is inactive and the shutter is active.
        assertFalse(camera.canSetCameraProperty("APERTURE"));
        assertTrue(camera.canSetCameraProperty("SHUTTER"));
    }

    @Test
    public void valueListFollowsLensLimitsAndApertureSnaps() throws Exception {
        record("A");
        List<String> all = camera.getCameraPropertyValueList("APERTURE");
        assertEquals("<APERTURE/3.5>", all.get(0));

        // At 30 mm the lens opens to F4.7 only: the list starts there once the live view tells.
        camera.startDrivingZoomLensToFocalLength(30);
        camera.startLiveView();
        // The limit is compared as tenths rounded to a long, 4.7 becoming 47, to avoid an exact
        // float compare.
        awaitEquals(47L, () -> Math.round(camera.getStatusTrait().getMinimumApertureValue() * 10));
        // A German default locale writes decimals with a comma. The list must still read "4.7"
        // with a point.
        Locale.setDefault(Locale.GERMANY);
        List<String> list = camera.getCameraPropertyValueList("APERTURE");
        assertEquals(Arrays.asList("<APERTURE/4.7>", "<APERTURE/5.0>"), list.subList(0, 2));
        // Only the low end moves with the lens. The last value stays the same.
        assertEquals(all.get(all.size() - 1), list.get(list.size() - 1));

        // A value out of the list is refused; the lens limit goes to the camera as its neighbour.
        assertFails(NOT_PERMITTED, () -> camera.setCameraPropertyValue("APERTURE", "<APERTURE/4.0>"));
        camera.setCameraPropertyValue("APERTURE", "<APERTURE/4.7>");
        assertEquals("4.5", standIn.getProperty("APERTURE"));
    }

    @Test
    public void refusesWhatCannotBeSet() throws Exception {
        camera.connect();
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        // The take mode was read on connecting.
        assertTrue(camera.canSetCameraProperty("WB"));

        // Not in the list; not settable; inactive in P (the aperture is in the list all the same).
        assertFails(NOT_PERMITTED, () -> camera.setCameraPropertyValue("WB", "<WB/NOPE>"));
        // A status property such as the battery level can never be set.
        assertFalse(camera.canSetCameraProperty("BATTERY_LEVEL"));
        assertFails(NOT_PERMITTED, () -> camera.setCameraPropertyValue("APERTURE", "<APERTURE/8.0>"));

        // A status property spoils a batch: nothing is sent.
        Map<String, String> values = new HashMap<>();
        values.put("WB", "<WB/MWB_FINE>");
        values.put("TOUCH_EFFECTIVE_AREA_UPPER_LEFT", "<TOUCH_EFFECTIVE_AREA_UPPER_LEFT/00000000>");
        assertFails("The value for parameter 'values' is invalid.", () -> camera.setCameraPropertyValues(values));
        // The batch is all or nothing: WB is still the default.
        assertEquals("WB_AUTO", standIn.getProperty("WB"));
    }

    @Test
    public void pushedChangeClearsTheCache() throws Exception {
        camera.connect();
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        assertEquals("<TOUCH_EFFECTIVE_AREA_UPPER_LEFT/0028001E>", camera.getCameraPropertyValue("TOUCH_EFFECTIVE_AREA_UPPER_LEFT"));
        // A new live view size moves the area on the camera, which pushes the change.
        camera.setLiveViewSize(ImageSize.VGA);
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        // Polled, because the camera's push arrives on its own time after the mode change.
        awaitEquals("<TOUCH_EFFECTIVE_AREA_UPPER_LEFT/0050003C>", () -> camera.getCameraPropertyValue("TOUCH_EFFECTIVE_AREA_UPPER_LEFT"));
    }

    @Test
    public void mapsDisplayNames() {
        PropertyNameMapper mapper = new PropertyNameMapper();
        assertEquals("Aperture", mapper.mapName("APERTURE"));
        // An unknown name maps to itself.
        assertEquals("NO_SUCH", mapper.mapName("NO_SUCH"));
        assertEquals("ESP", mapper.mapValue("<AE/AE_ESP>"));
        assertEquals("5.6", mapper.mapValue("<APERTURE/5.6>"));
        // A value without the "<NAME/value>" form maps to null.
        assertNull(mapper.mapValue("APERTURE"));
    }
}
