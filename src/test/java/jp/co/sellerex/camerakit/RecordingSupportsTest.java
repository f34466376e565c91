/*
 * Tests zoom lens drives, digital zoom, magnified live view and the last-image download, most of
 * them after recording() has connected, entered Recording and started the live view. Focal lengths
 * are read back from standIn. Magnified areas are read from the "_displayarearect" entry of
 * getMagnifyingLiveViewArea as normalised rectangles, compared to within 1e-6. takePicture and
 * downloadLastCapturedImage wrap the callback-based calls so that a test can block until they
 * finish. The last test checks the mode and state preconditions and the messages these calls fail
 * with.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Map;

import org.junit.Test;

/**
 * Recording supports from OLYCamera against the camera stand-in: optical zoom (J9), digital zoom
 * (J10), magnified live view (J11), the last captured image (J12), and the rules they rest on.
 */
public class RecordingSupportsTest extends CameraTestCase {

    private void recording() throws Exception {
        camera.connect();
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        camera.startLiveView();
    }

    /** Takes one picture: start, then stop once started. */
    private void takePicture() throws InterruptedException {
        // Stopping is only issued after the start callback has been heard, so the stop never races
        // the start.
        Heard started = new Heard();
        camera.startTakingPicture(null, started);
        started.await(5);
        Heard stopped = new Heard();
        camera.stopTakingPicture(stopped, Double.NaN);
        // The stop listener must report "completed" within the wait, or the picture is treated as
        // not taken.
        assertTrue(stopped.await(5).contains("completed"));
    }

    private void assertArea(float left, float top, float right, float bottom) throws OLYCameraKitException {
        // The magnified area is read from the "_displayarearect" entry, cast to RectF.
        RectF area = (RectF) camera.getMagnifyingLiveViewArea().get("_displayarearect");
        assertArrayEquals(new float[] {left, top, right, bottom}, new float[] {area.left, area.top, area.right, area.bottom}, 1e-6f);
    }

    private Outcome downloadLastCapturedImage() throws InterruptedException {
        Outcome download = new Outcome();
        camera.downloadLastCapturedImage(download);
        return download.await();
    }

    @Test
    public void drivesTheZoomLens() throws Exception {
        recording();
        camera.startDrivingZoomLensForDirection(OLYCamera.DrivingZoomLensDirection.Tele, OLYCamera.DrivingZoomLensSpeed.Fast);
        camera.stopDrivingZoomLens();
        // A Fast tele drive that is started and then stopped leaves the lens 4 above 14.
        assertEquals(14 + 4, standIn.getFocalLength());

        // A drive to a focal length ends by itself: its end event clears the driving state, so
        // there is nothing to stop and a new drive may start.
        camera.startDrivingZoomLensToFocalLength(25f);
        assertEquals(25, standIn.getFocalLength());
        // Retries the Wide drive until the drive to 25 has ended. Each refusal must carry the
        // still-driving message, and at most 100 tries with 50 ms sleeps allow about five seconds.
        for (int i = 0; ; i++) {
            try {
                camera.startDrivingZoomLensForDirection(OLYCamera.DrivingZoomLensDirection.Wide, OLYCamera.DrivingZoomLensSpeed.Burst);
                break;
            } catch (OLYCameraKitException e) {
                assertEquals("The operation is allowed only when the camera is not driving the zoom lens.", e.getMessage());
                assertTrue(i < 100);
                Thread.sleep(50);
            }
        }
        // The Burst wide drive ends 7 below the 25 reached before.
        assertEquals(25 - 7, standIn.getFocalLength());
    }

    @Test
    public void changesTheDigitalZoom() throws Exception {
        recording();
        Map<String, Float> range = camera.getDigitalZoomScaleRange();
        assertEquals(1.0f, range.get("minimumZoomScale"), 1e-6f);
        assertEquals(4.0f, range.get("maximumZoomScale"), 1e-6f);
        camera.changeDigitalZoomScale(2.5f);
        // 4.5 lies above the reported maximum of 4.0, so it is refused with the scale message.
        assertFails("The value for parameter 'scale' is invalid.", () -> camera.changeDigitalZoomScale(4.5f));
    }

    @Test
    public void magnifiesTheLiveView() throws Exception {
        recording();
        camera.startMagnifyingLiveImage(OLYCamera.MagnifyingLiveViewScale.X5);
        // At X5 the area is 0.2 wide, centred on 0.5, giving 0.4 to 0.6.
        assertArea(0.4f, 0.4f, 0.6f, 0.6f);
        camera.changeMagnifyingLiveViewScale(OLYCamera.MagnifyingLiveViewScale.X10);
        camera.changeMagnifyingLiveImageArea(OLYCamera.MagnifyingLiveViewScrollDirection.Right);
        // X10 narrows the area to 0.45 to 0.55, and one Right scroll moves it by 0.05
        // horizontally, giving 0.5 to 0.6.
        assertArea(0.5f, 0.45f, 0.6f, 0.55f);
        camera.startMagnifyingLiveViewAtPoint(new PointF(0.25f, 0.25f), OLYCamera.MagnifyingLiveViewScale.X5);
        // A 0.2-wide area centred on the point gives 0.25 ± 0.1.
        assertArea(0.15f, 0.15f, 0.35f, 0.35f);
        camera.stopMagnifyingLiveView();
        // After stopping, reading the area is refused with the not-enlarging message.
        assertFails("The operation requires that the camera entered live prevew enlarging mode.", camera::getMagnifyingLiveViewArea);
    }

    @Test
    public void downloadsTheLastCapturedImage() throws Exception {
        recording();
        takePicture();
        Outcome download = downloadLastCapturedImage();
        // The single picture is the only file on the card, so get(0) is the image just taken.
        assertArrayEquals(standIn.getFile(standIn.listCard().get(0)), download.data);
        // The last progress report is 1.
        assertEquals(1.0f, download.progress.get(download.progress.size() - 1), 1e-6f);
    }

    @Test
    public void aCameraErrorReachesTheCallback() throws Exception {
        recording();
        // Nothing has been shot yet.
        assertEquals(CameraException.class.getName() + ": The server that command was requested gave back status 404.",
                downloadLastCapturedImage().error.getMessage());
    }

    @Test
    public void supportsNeedRecordingModeAndTheirState() throws Exception {
        camera.connect();
        assertFails("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.", camera::getDigitalZoomScaleRange);
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        assertFails("The operation is allowed only when the camera is driving the zoom lens.", camera::stopDrivingZoomLens);
        assertFails("The value for parameter 'focalLength' is invalid.", () -> camera.startDrivingZoomLensToFocalLength(0f));
        assertFails("The operation requires that the camera entered live prevew enlarging mode.",
                () -> camera.changeMagnifyingLiveImageArea(OLYCamera.MagnifyingLiveViewScrollDirection.Up));
        assertFails("The value for parameter 'point' is invalid.",
                () -> camera.startMagnifyingLiveViewAtPoint(new PointF(1.0f, 0.5f), OLYCamera.MagnifyingLiveViewScale.X5));
        camera.startMagnifyingLiveImage(OLYCamera.MagnifyingLiveViewScale.X7);
        // Once enlarging has started, changing the digital zoom is refused.
        assertFails("The camera already entered live prevew enlarging mode.", () -> camera.changeDigitalZoomScale(2f));
    }
}
