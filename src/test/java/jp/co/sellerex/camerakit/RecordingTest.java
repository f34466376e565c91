/*
 * Drives OLYCamera through connect, the Recording run mode and live view, then checks each
 * shooting job in three ways: what its callback hears, what the recording listener hears, and
 * which files appear on standIn's card. Most tests begin with recording(), which installs the
 * listener before connecting. The startTaking, stopTaking and lockAutoFocus helpers each pass a
 * fresh Heard and block on it for a number of seconds, so the calls within a test run strictly one
 * after another. The expected lists hold progress steps, focus results written as "ok x,y",
 * "completed" and error messages, in the order the callback gets them.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Recording jobs from OLYCamera against the camera stand-in: taking pictures (J5), movies (J6),
 * AF (J7) and AE (J8) lock and point, and the rules they rest on.
 */
public class RecordingTest extends CameraTestCase {

    /**
     * Short aliases for the progress steps that the expected lists are written with.
     */
    private static final OLYCamera.TakingProgress BEGIN_FOCUSING = OLYCamera.TakingProgress.BeginFocusing;
    private static final OLYCamera.TakingProgress END_FOCUSING = OLYCamera.TakingProgress.EndFocusing;
    private static final OLYCamera.TakingProgress READY = OLYCamera.TakingProgress.ReadyCapturing;
    private static final OLYCamera.TakingProgress BEGIN_CAPTURING = OLYCamera.TakingProgress.BeginCapturing;
    private static final OLYCamera.TakingProgress END_CAPTURING = OLYCamera.TakingProgress.EndCapturing;
    private static final OLYCamera.TakingProgress FINISHED = OLYCamera.TakingProgress.Finished;

    /** What the recording listener heard. */
    private final List<String> listened = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Connects and enters Recording before starting live view, the same order that
     * shootingNeedsRecordingModeLiveViewAndNoShotRunning walks through by hand. Passing false
     * leaves live view off, for tests of that precondition.
     */
    private void recording(boolean liveView) throws Exception {
        camera.setRecordingListener(new OLYCameraRecordingListener() {
            @Override
            public void onStartRecordingVideo(OLYCamera camera) {
                listened.add("start");
            }

            @Override
            public void onStopRecordingVideo(OLYCamera camera) {
                listened.add("stop");
            }

            @Override
            public void onChangeAutoFocusResult(OLYCamera camera, OLYCameraAutoFocusResult result) {
                // Heard.describe turns a focus result into text in the same form the expected
                // lists use, e.g. "ok 0.5,0.5".
                listened.add(Heard.describe(result));
            }
        });
        camera.connect();
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        if (liveView) {
            camera.startLiveView();
        }
    }

    private void setProperty(String name, String value) throws OLYCameraKitException {
        // Values are sent in the camera's bracketed form, so ("TAKE_DRIVE", "DRIVE_CONTINUE")
        // becomes "<TAKE_DRIVE/DRIVE_CONTINUE>".
        camera.setCameraPropertyValue(name, "<" + name + "/" + value + ">");
    }

    private List<Object> startTaking(Map<String, Object> options) throws InterruptedException {
        Heard heard = new Heard();
        camera.startTakingPicture(options, heard);
        return heard.await(5);
    }

    private List<Object> stopTaking(double shutterSpeed, long seconds) throws InterruptedException {
        Heard heard = new Heard();
        // The shutter speed is passed through unchanged. Ordinary stops give NaN, while
        // aShotEndsWhenTheCameraDoesNotRespondInTime gives a negative value to shorten the
        // library's wait.
        camera.stopTakingPicture(heard, shutterSpeed);
        return heard.await(seconds);
    }

    private List<Object> lockAutoFocus() throws InterruptedException {
        Heard heard = new Heard();
        camera.lockAutoFocus(heard);
        return heard.await(15);
    }

    /** Waits until the recording listener heard what is expected. */
    private void assertListened(String... expected) throws Exception {
        awaitEquals(Arrays.asList(expected), () -> new ArrayList<>(listened));
    }

    @Test
    public void takesASinglePicture() throws Exception {
        recording(true);
        // With no AF point set, the focus result is the centre, 0.5,0.5. The start reports
        // completed right after BeginCapturing, yet the shot stays open until stopTakingPicture,
        // as the next assertion shows.
        assertEquals(Arrays.<Object>asList(BEGIN_FOCUSING, END_FOCUSING, "ok 0.5,0.5", READY, BEGIN_CAPTURING, "completed"),
                startTaking(null));
        assertTrue(camera.isTakingPicture());
        assertEquals(Arrays.<Object>asList(END_CAPTURING, FINISHED, "completed"), stopTaking(Double.NaN, 5));
        assertFalse(camera.isTakingPicture());
        // A single-drive shot puts exactly one file on the card.
        assertEquals(1, standIn.listCard().size());
        assertListened("ok 0.5,0.5");
    }

    @Test
    public void takesPicturesInSequence() throws Exception {
        recording(true);
        setProperty("TAKE_DRIVE", "DRIVE_CONTINUE");
        // Index 5 is the last of the six entries a start hears (compare takesASinglePicture), so
        // only completion is checked here. The _limit option caps the sequence at 3 shots.
        assertEquals("completed", startTaking(Collections.<String, Object>singletonMap("_limit", 3)).get(5));
        // The camera shoots until told to stop, at most the limit (the stand-in one every 100 ms,
        // counted at the stop: 400 ms leave room for more than 3).
        Thread.sleep(400);
        assertEquals(Arrays.<Object>asList(END_CAPTURING, FINISHED, "completed"), stopTaking(Double.NaN, 5));
        // standIn counts 1 + elapsed/100 ms shots at the stop. After at least 400 ms that is at
        // least 1 + 4 = 5, which the limit cuts to 3.
        assertEquals(3, standIn.listCard().size());
    }

    @Test
    public void recordsAMovie() throws Exception {
        recording(true);
        // standIn refuses a movie start as busy unless TAKEMODE is movie.
        setProperty("TAKEMODE", "movie");
        Heard started = new Heard();
        camera.startRecordingVideo(null, started);
        assertEquals(Arrays.<Object>asList("completed"), started.await(5));
        // assertListened waits, so the listener's "start" may arrive after the callback has
        // already completed.
        assertListened("start");
        Heard stopped = new Heard();
        camera.stopRecordingVideo(stopped);
        assertEquals(Arrays.<Object>asList("completed"), stopped.await(5));
        assertListened("start", "stop");
        // The movie is the first file on the card and is stored with the .MOV extension when
        // recording stops.
        assertTrue(standIn.listCard().get(0).endsWith(".MOV"));
    }

    @Test
    public void locksAutoFocusAtThePointSet() throws Exception {
        recording(true);
        // A size asked for in the recording mode is taken on entering it again; until then the
        // camera keeps sending the live view in the size it took.
        camera.setLiveViewSize(ImageSize.VGA);
        // The point is given as fractions of the live view, and the focus result reports it back
        // in the same form, 0.25,0.75.
        camera.setAutoFocusPoint(new PointF(0.25f, 0.75f));
        assertEquals(Arrays.<Object>asList(END_FOCUSING, "ok 0.25,0.75", "completed"), lockAutoFocus());
        // Unlocking and clearing the point both happen before Recording is entered again, so the
        // next lock falls back to the centre, 0.5,0.5.
        camera.unlockAutoFocus();
        camera.clearAutoFocusPoint();
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        camera.startLiveView();
        assertEquals(Arrays.<Object>asList(END_FOCUSING, "ok 0.5,0.5", "completed"), lockAutoFocus());
        assertListened("ok 0.25,0.75", "ok 0.5,0.5");
    }

    @Test
    public void locksAutoExposureAndSetsItsPoint() throws Exception {
        recording(true);
        // There are no assertions here: the test passes when lock, unlock, setting a point inside
        // the effective area and clearing it all throw nothing.
        camera.lockAutoExposure();
        camera.unlockAutoExposure();
        camera.setAutoExposurePoint(new PointF(0.25f, 0.75f));
        camera.clearAutoExposurePoint();
    }

    @Test
    public void shootingNeedsRecordingModeLiveViewAndNoShotRunning() throws Exception {
        // Each precondition is broken in turn, and then met before the next one is checked: run
        // mode, live view, a running shot for the stop, and valid options.
        camera.connect();
        assertEquals(Arrays.<Object>asList("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode."),
                startTaking(null));
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        assertEquals(Arrays.<Object>asList("The operation is allowed only when the live view is starting."), startTaking(null));
        camera.startLiveView();
        assertEquals(Arrays.<Object>asList("The operation is allowed only when the camera is performing the shooting."),
                stopTaking(Double.NaN, 5));
        // A limit of 201 is refused, while takesPicturesInSequence shows that 3 is accepted.
        assertEquals(Arrays.<Object>asList("The value for parameter 'options' is invalid."),
                startTaking(Collections.<String, Object>singletonMap("_limit", 201)));
        // This start succeeds and leaves a shot running. That is why both the second picture start
        // and the movie start below are refused.
        startTaking(null);
        assertEquals(Arrays.<Object>asList("The operation is allowed only when the camera is not performing the shooting."),
                startTaking(null));
        Heard movie = new Heard();
        camera.startRecordingVideo(null, movie);
        assertEquals(Arrays.<Object>asList("The operation is allowed only when the camera is not performing the shooting."), movie.await(5));
    }

    @Test
    public void pointsOutsideTheEffectiveAreaAreRefused() throws Exception {
        recording(false);
        // Without live view, even a centred point is refused.
        assertFails("The operation is allowed only when the live view is starting.", () -> camera.setAutoFocusPoint(new PointF(0.5f, 0.5f)));
        camera.startLiveView();
        // The effective areas leave a margin of 1/8 of the live view.
        assertFails("The value for parameter 'point' is invalid.", () -> camera.setAutoFocusPoint(new PointF(0.1f, 0.5f)));
        // For a 640x480 view, the 1/8 margins leave x from 80 to 560 and y from 60 to 420. Here
        // 0.1 across is 64 and 0.9 down is 432, both outside, and 1.0 across lies at the far edge,
        // 640.
        assertFails("The value for parameter 'point' is invalid.", () -> camera.setAutoExposurePoint(new PointF(0.5f, 0.9f)));
        assertFails("The value for parameter 'point' is invalid.", () -> camera.setAutoFocusPoint(new PointF(1.0f, 0.5f)));
    }

    @Test
    public void aCameraErrorReachesTheCallback() throws Exception {
        // A card with no room for one more picture.
        standIn.addFile("/DCIM/100STAND", "P1010001.MOV", new byte[(64 << 20) - 100]);
        recording(true);
        // The card is 64 MiB minus 100 bytes, less than one JPEG needs. The start therefore fails
        // with errorcode cardfull under HTTP status 520, and the callback receives that as a
        // CameraException.
        assertEquals(Arrays.<Object>asList(CameraException.class.getName()
                + ": The server that command was requested gave back status 520. (errorcode=cardfull)"), startTaking(null));
        // A start that failed leaves no shot running.
        assertFalse(camera.isTakingPicture());
    }

    @Test
    public void aShotEndsWhenTheCameraDoesNotRespondInTime() throws Exception {
        recording(true);
        setProperty("TAKE_DRIVE", "DRIVE_CONTINUE");
        startTaking(null);
        // Back to single drive within the sequence: the stop sends no newstoptake, so the camera
        // never ends the shot. The wait is 30 s plus the shutter speed given: -29.8 s leaves 0.2 s.
        setProperty("TAKE_DRIVE", "DRIVE_NORMAL");
        assertEquals(Arrays.<Object>asList("The camera did not respond in time."), stopTaking(-29.8, 5));
        // The shot counts as ended once the wait runs out, even though the camera never ended it.
        assertFalse(camera.isTakingPicture());
    }
}
