/*
 * Runs OLYCamera's maintenance and firmware jobs against CameraStandIn and checks both the
 * callback results and the state the server ends in. Each job test first connects and enters
 * Maintenance mode through maintenance(), and the asynchronous jobs report through an Outcome the
 * test waits on. Firmware images come from image(), seeded by the size, so one size always gives
 * the same bytes to compare with what the server received. request() sends a raw HTTP command
 * beside the camera to disturb an update in progress.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

/**
 * OLYCamera against the camera stand-in on 127.0.0.1: maintenance (J24) and firmware (J25).
 */
public class MaintenanceTest extends CameraTestCase {

    @Test
    public void resetsWifiPassword() throws Exception {
        maintenance();
        // With true the camera makes the password up, so the test compares it with the one the
        // server now holds.
        String random = camera.resetWiFiPassword(true);
        assertEquals(standIn.getWifiPassword(), random);
        assertEquals("12345678", camera.resetWiFiPassword(false));
        assertEquals("12345678", standIn.getWifiPassword());
    }

    @Test
    public void calibratesAndResetsLevelGauge() throws Exception {
        maintenance();
        camera.resetLevelGauge(true);
        camera.resetLevelGauge(false);
    }

    @Test
    public void performsPixelMappingWithProgress() throws Exception {
        maintenance();
        Outcome outcome = new Outcome();
        camera.performPixelMapping(outcome);
        outcome.completes();
        // Three progress events, each adding a third of the mapping.
        assertEquals(Arrays.asList(1f / 3, 2f / 3, 1f), outcome.progress);
    }

    @Test
    public void restoresFactorySettingsAndClearsPropertyCache() throws Exception {
        maintenance();
        camera.setCameraPropertyValue("ISO", "<ISO/400>");
        // The new value reads back here, so the "<ISO/Auto>" read after the restore shows the
        // earlier value was dropped.
        assertEquals("<ISO/400>", camera.getCameraPropertyValue("ISO"));
        camera.restoreFactorySettings();
        assertEquals("Auto", standIn.getProperty("ISO"));
        assertEquals("<ISO/Auto>", camera.getCameraPropertyValue("ISO"));
    }

    @Test
    public void inquiresFirmwareInformation() throws Exception {
        maintenance();
        Map<String, Object> info = camera.inquireFirmwareInformation();
        assertEquals("1.0", info.get("Body"));
        assertEquals("1.0", info.get("Lens"));
        assertEquals("----", info.get("Flash"));
        assertEquals("normal", info.get("mode"));
    }

    @Test
    public void updatesFirmwareInChunks() throws Exception {
        maintenance();
        // One MiB plus 100 bytes: one full chunk and one short chunk.
        byte[] image = image((1 << 20) + 100);
        Outcome outcome = update(image);
        assertNull(outcome.error);
        // The chunks share the span from 0.05 to 0.9 by count. With two chunks, the first ends at
        // 0.05 + 0.85 / 2 = 0.475 and the second at 0.9. Then 0.95 and 1 follow the last chunk.
        assertEquals(Arrays.asList(0f, 0.05f, 0.475f, 0.9f, 0.95f, 1f), outcome.progress);
        assertArrayEquals(image, standIn.getFirmware());
        // After a finished update the camera reports normal mode again.
        assertEquals("normal", camera.inquireFirmwareInformation().get("mode"));
    }

    @Test
    public void refusesWrongRunModeOrLink() throws Exception {
        // Checked before connect, so the missing link is the error reported.
        assertFails("The instance is not connected to the camera.", () -> camera.resetWiFiPassword(true));
        camera.connect();
        camera.changeRunMode(OLYCamera.RunMode.Playmaintenance);
        String mode = "The operation requires that the camera entered 'OLYCamera.RunMode#Maintenance' mode.";
        assertFails(mode, () -> camera.resetWiFiPassword(true));
        assertFails(mode, () -> camera.resetLevelGauge(true));
        assertFails(mode, camera::restoreFactorySettings);
        assertFails(mode, camera::inquireFirmwareInformation);
        Outcome mapping = new Outcome();
        camera.performPixelMapping(mapping);
        mapping.fails(mode);
        Outcome update = new Outcome();
        camera.updateFirmware(image(100), update);
        update.fails(mode);
        // The refused update sent nothing to the server.
        assertNull(standIn.getFirmware());

        camera.changeRunMode(OLYCamera.RunMode.Maintenance);
        // The connection is over Wi-Fi, so Maintenance mode alone does not allow this call.
        assertFails("The operation requires that the instance is connected to the camera over Bluetooth LE.",
                camera::resetBluetoothSettings);
    }

    @Test
    public void refusesEmptyFirmware() throws Exception {
        maintenance();
        Outcome outcome = new Outcome();
        camera.updateFirmware(new byte[0], outcome);
        outcome.fails("The value for parameter 'firmware' is invalid.");
        assertNull(standIn.getFirmware());
    }

    @Test
    public void retriesRefusedChunk() throws Exception {
        maintenance();
        // The stand-in's 2 MiB receive buffer is full after two chunks: it refuses the third once
        // (busy) while it writes the buffer out.
        byte[] image = image((2 << 20) + 100);
        Outcome outcome = update(image);
        assertNull(outcome.error);
        // The image still arrives byte for byte after the refused chunk is sent again.
        assertArrayEquals(image, standIn.getFirmware());
    }

    @Test
    public void failsWhenFirmwareStatusIsNotSuccess() throws Exception {
        maintenance();
        // Someone announces another image after the last chunk: the check finds it incomplete and
        // the status turns to Error, not Success.
        Outcome outcome = new Outcome() {
            @Override
            public void onProgress(LiveViewFrame frame) {
                super.onProgress(frame);
                // 0.9 is the progress after the last chunk, per the expected list in
                // updatesFirmwareInChunks.
                if (frame.getScale() == 0.9f) {
                    request("fwup_sendinfo.cgi?ObjectCompressSize=100");
                }
            }
        };
        camera.updateFirmware(image(100), outcome);
        outcome.fails("The camera did not respond 'Success' in time.");
        // The update stops before the step that would report 0.95.
        assertFalse(outcome.progress.contains(0.95f));
    }

    private void maintenance() throws Exception {
        camera.connect();
        camera.changeRunMode(OLYCamera.RunMode.Maintenance);
    }

    private static byte[] image(int size) {
        byte[] image = new byte[size];
        // Seeded with the size, so the same size always yields the same image.
        new Random(size).nextBytes(image);
        return image;
    }

    private Outcome update(byte[] image) throws InterruptedException {
        Outcome outcome = new Outcome();
        camera.updateFirmware(image, outcome);
        return outcome.await();
    }

    private void request(String command) {
        try {
            // A plain request on the server's port, sent beside the camera's own client.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + standIn.getPort() + "/" + command).openConnection();
            assertEquals(200, connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            // Rethrown unchecked because the onProgress override that calls this cannot throw
            // IOException.
            throw new UncheckedIOException(e);
        }
    }
}
