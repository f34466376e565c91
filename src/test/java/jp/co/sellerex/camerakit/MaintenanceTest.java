package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * OLYCamera against the camera stand-in on 127.0.0.1: maintenance (J24) and firmware (J25).
 */
public class MaintenanceTest extends CameraTestCase {

    @Test
    public void resetsWifiPassword() throws Exception {
        maintenance();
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
        Progress progress = new Progress();
        camera.performPixelMapping(progress);
        progress.awaitEnd();
        assertNull(progress.error);
        assertEquals(Arrays.asList(1f / 3, 2f / 3, 1f), progress.values);
    }

    @Test
    public void restoresFactorySettingsAndClearsPropertyCache() throws Exception {
        maintenance();
        camera.setCameraPropertyValue("ISO", "<ISO/400>");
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
        byte[] image = image((1 << 20) + 100);
        Progress progress = update(image);
        assertNull(progress.error);
        assertEquals(Arrays.asList(0f, 0.05f, 0.475f, 0.9f, 0.95f, 1f), progress.values);
        assertArrayEquals(image, standIn.getFirmware());
        assertEquals("normal", camera.inquireFirmwareInformation().get("mode"));
    }

    @Test
    public void refusesWrongRunModeOrLink() throws Exception {
        assertFails("The instance is not connected to the camera.", () -> camera.resetWiFiPassword(true));
        camera.connect();
        camera.changeRunMode(OLYCamera.RunMode.Playmaintenance);
        String mode = "The operation requires that the camera entered 'OLYCamera.RunMode#Maintenance' mode.";
        assertFails(mode, () -> camera.resetWiFiPassword(true));
        assertFails(mode, () -> camera.resetLevelGauge(true));
        assertFails(mode, camera::restoreFactorySettings);
        assertFails(mode, camera::inquireFirmwareInformation);
        Progress mapping = new Progress();
        camera.performPixelMapping(mapping);
        assertEquals(mode, mapping.error.getMessage());
        Progress update = new Progress();
        camera.updateFirmware(image(100), update);
        assertEquals(mode, update.error.getMessage());
        assertNull(standIn.getFirmware());

        camera.changeRunMode(OLYCamera.RunMode.Maintenance);
        assertFails("The operation requires that the instance is connected to the camera over Bluetooth LE.",
                camera::resetBluetoothSettings);
    }

    @Test
    public void refusesEmptyFirmware() throws Exception {
        maintenance();
        Progress progress = new Progress();
        camera.updateFirmware(new byte[0], progress);
        assertEquals("The value for parameter 'firmware' is invalid.", progress.error.getMessage());
        assertNull(standIn.getFirmware());
    }

    @Test
    public void retriesRefusedChunk() throws Exception {
        maintenance();
        // The stand-in's 2 MiB receive buffer is full after two chunks: it refuses the third once
        // (busy) while it writes the buffer out.
        byte[] image = image((2 << 20) + 100);
        Progress progress = update(image);
        assertNull(progress.error);
        assertArrayEquals(image, standIn.getFirmware());
    }

    @Test
    public void failsWhenFirmwareStatusIsNotSuccess() throws Exception {
        maintenance();
        // Someone announces another image after the last chunk: the check finds it incomplete and
        // the status turns to Error, not Success.
        Progress progress = new Progress() {
            @Override
            public void onProgress(LiveViewFrame frame) {
                super.onProgress(frame);
                if (frame.getScale() == 0.9f) {
                    request("fwup_sendinfo.cgi?ObjectCompressSize=100");
                }
            }
        };
        camera.updateFirmware(image(100), progress);
        progress.awaitEnd();
        assertEquals("The camera did not respond 'Success' in time.", progress.error.getMessage());
        assertFalse(progress.values.contains(0.95f));
    }

    private void maintenance() throws Exception {
        camera.connect();
        camera.changeRunMode(OLYCamera.RunMode.Maintenance);
    }

    private static byte[] image(int size) {
        byte[] image = new byte[size];
        new Random(size).nextBytes(image);
        return image;
    }

    private Progress update(byte[] image) throws InterruptedException {
        Progress progress = new Progress();
        camera.updateFirmware(image, progress);
        progress.awaitEnd();
        return progress;
    }

    private void request(String command) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + standIn.getPort() + "/" + command).openConnection();
            assertEquals(200, connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Collects the progress values and the end of a job run on the notifier. */
    private static class Progress implements OLYCamera.ProgressCallback {
        final List<Float> values = Collections.synchronizedList(new ArrayList<Float>());
        final CountDownLatch end = new CountDownLatch(1);
        volatile Exception error;

        @Override
        public void onProgress(LiveViewFrame progress) {
            values.add(progress.getScale());
        }

        @Override
        public void onCompleted() {
            end.countDown();
        }

        @Override
        public void onErrorOccurred(Exception e) {
            error = e;
            end.countDown();
        }

        void awaitEnd() throws InterruptedException {
            assertTrue("the job did not end", end.await(10, TimeUnit.SECONDS));
        }
    }
}
