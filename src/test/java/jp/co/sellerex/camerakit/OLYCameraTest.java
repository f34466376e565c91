/*
 * Drives OLYCamera through connecting, changing run mode and live view against CameraStandIn. It
 * checks both what the camera object reports and what the server recorded. Each test begins
 * disconnected. connect() makes the status trait and property names readable. changeRunMode()
 * starts and stops the traits and stream receivers tied to each mode, which the later checks rely
 * on. One test uses CameraSocket alone to see that a failed push-channel connection leaves the
 * socket closed.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.sellerex.camerakit.internal.CameraSocket;
import jp.co.sellerex.camerakit.internal.Packet;

import org.junit.Test;

/**
 * OLYCamera against the camera stand-in on 127.0.0.1: connection (J1), run modes (J3), live view
 * (J4).
 */
public class OLYCameraTest extends CameraTestCase {

    @Test
    public void connectsOverWifiAndDisconnects() throws Exception {
        camera.connect();
        assertTrue(camera.isConnected());
        assertTrue(camera.isWifi());
        // Readable straight after connect, before any mode change.
        assertEquals("normal", camera.getStatusTrait().getLensMountStatus());
        assertTrue(camera.getCameraPropertyNames().contains("TAKEMODE"));
        assertEquals("<ISO/Auto>", camera.getCameraPropertyValue("ISO"));
        // A second connect is refused rather than opening a new link.
        assertFails("The instance is already connected to the camera.", camera::connect);

        camera.disconnect();
        assertFalse(camera.isConnected());
        assertFails("The instance is not connected to the camera.", () -> camera.getCameraPropertyValue("ISO"));
    }

    @Test
    public void connectWithoutContextFails() {
        OLYCamera noContext = newCamera(null);
        assertFails("Invalid Context.", noContext::connect);
        assertFalse(noContext.isConnected());
    }

    @Test
    public void pushChannelThatCannotConnectStaysClosed() throws Exception {
        CameraSocket socket = new CameraSocket();
        // Binding port 0 picks a free port. Closing the socket at the end of the try leaves that
        // port with no listener, so the connect below is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            socket.setPort(closed.getLocalPort());
        }
        socket.setContext(context);
        socket.setHost("127.0.0.1");
        assertFails("error occurred.", socket::connect);
        assertFalse(socket.isConnected());
    }

    @Test
    public void changesRunModeWithItsTraits() throws Exception {
        // Numbers such as the push port and the live view size go out in ASCII digits.
        Locale.setDefault(THAI);
        camera.connect();
        OLYCamera.RunMode[] modes = {OLYCamera.RunMode.Standalone, OLYCamera.RunMode.Recording,
            OLYCamera.RunMode.Playback, OLYCamera.RunMode.Playmaintenance, OLYCamera.RunMode.Maintenance,
            OLYCamera.RunMode.Playstream};
        List<String> names = Arrays.asList("standalone", "rec", "play", "playmaintenance", "maintenance", "playstream");
        // modes and names are parallel arrays. Each mode must be reported by the camera object and
        // recorded by the server under the paired name.
        for (int i = 0; i < modes.length; i++) {
            camera.changeRunMode(modes[i]);
            assertEquals(modes[i], camera.getRunMode());
            assertEquals(names.get(i), standIn.getRunMode());
        }

        // Playstream opens the two movie stream receivers; leaving it closes them.
        assertTrue(camera.getVideoStreamer().isConnected());
        // The loop ends in Playstream, so both receivers are open here.
        assertTrue(camera.getFrameStreamer().isConnected());
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        assertFalse(camera.getVideoStreamer().isConnected());
        assertFalse(camera.getFrameStreamer().isConnected());

        // Recording starts the recording traits: a zoom drive left running is forgotten when the
        // mode is left and entered again, so a new drive is allowed.
        camera.startDrivingZoomLensForDirection(OLYCamera.DrivingZoomLensDirection.Tele, OLYCamera.DrivingZoomLensSpeed.Slow);
        // The first drive is still running, so a second start in the same mode is refused.
        assertFails("The operation is allowed only when the camera is not driving the zoom lens.",
                () -> camera.startDrivingZoomLensForDirection(OLYCamera.DrivingZoomLensDirection.Tele, OLYCamera.DrivingZoomLensSpeed.Slow));
        camera.changeRunMode(OLYCamera.RunMode.Playback);
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        // Allowed only because leaving and re-entering Recording dropped the earlier drive.
        camera.startDrivingZoomLensForDirection(OLYCamera.DrivingZoomLensDirection.Tele, OLYCamera.DrivingZoomLensSpeed.Slow);

        // An operation of another mode is refused by its trait.
        camera.changeRunMode(OLYCamera.RunMode.Playback);
        assertFails("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.", camera::unlockAutoFocus);
        assertFails("The operation requires that the camera entered 'OLYCamera.RunMode#Playmaintenance' mode.",
                () -> camera.protectContent("/DCIM/100STAND/P1010001.JPG"));
    }

    @Test
    public void liveViewDeliversFramesAndHeaders() throws Exception {
        Frames frames = new Frames();
        camera.setLiveViewListener(frames);
        camera.connect();
        // Live view needs Recording mode, and connecting alone does not enter it.
        assertFails("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.", camera::startLiveView);
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        // NaN until the header functions of a live view frame supply the range.
        assertTrue(Double.isNaN(camera.getStatusTrait().getMinimumApertureValue()));

        camera.startLiveView();
        assertTrue(camera.isLiveViewEnabled());
        // Waits up to 5 s; null would mean no whole frame was assembled in time.
        Packet frame = frames.packets.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame);
        // A whole JPEG, assembled from the packets of one frame.
        byte[] data = frame.getData();
        // 0xFF 0xD8 opens a JPEG, and 0xD9 is the last byte of its 0xFF 0xD9 end marker.
        assertEquals((byte) 0xFF, data[0]);
        assertEquals((byte) 0xD8, data[1]);
        assertEquals((byte) 0xD9, data[data.length - 1]);

        // The header functions reached the status trait.
        OLYCameraStatusTrait status = camera.getStatusTrait();
        // These ranges are read from the header functions of the received frames: 1/4000 s to 4 s,
        // aperture 3.5 to 22, compensation -5 to +5.
        assertEquals(1.0 / 4000, status.getMinimumShutterSpeed(), 1e-9);
        assertEquals(4.0, status.getMaximumShutterSpeed(), 1e-9);
        assertEquals(3.5, status.getMinimumApertureValue(), 1e-6);
        assertEquals(22.0, status.getMaximumApertureValue(), 1e-6);
        assertEquals(-5.0, status.getMinimumExposureCompensation(), 1e-6);
        assertEquals(5.0, status.getMaximumExposureCompensation(), 1e-6);

        camera.stopLiveView();
        assertFalse(camera.isLiveViewEnabled());
        // One change per start and one per stop, in that order.
        assertEquals(Arrays.asList(true, false), frames.changes);
    }
}
