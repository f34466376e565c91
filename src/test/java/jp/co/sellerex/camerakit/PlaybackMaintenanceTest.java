/*
 * Runs OLYCamera's playback-maintenance jobs against CameraStandIn: GPS log writes, GPS tagging,
 * protection, erasing and formatting. Files are put on the server's card with addFiles or addFile
 * before connecting. Then enter() connects and switches mode. Asynchronous jobs report through
 * Outcome, or through FileList for tagging. Each test checks the callback results against the
 * server's card, protection flags and stored logs. The failing cases check three things: a job
 * refused outside Playmaintenance leaves the card alone, a log over capacity is refused, and a job
 * that ends badly or never ends reports its own message.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.sellerex.camerakit.standin.CameraStandIn;

import org.junit.Test;

/**
 * The playback maintenance jobs (J21 GPS log, J22 protection, J23 erasure and format) from
 * OLYCamera against the camera stand-in, in playmaintenance mode.
 */
public class PlaybackMaintenanceTest extends CameraTestCase {
    private static final String DIR = "/DCIM/100STAND/";
    /**
     * The message every job gives outside Playmaintenance mode.
     */
    private static final String IN_MODE = "The operation requires that the camera entered 'OLYCamera.RunMode#Playmaintenance' mode.";

    @Test
    public void storesGpsLogSplitByTheCameraUnit() throws Exception {
        enter(OLYCamera.RunMode.Playmaintenance);
        Date date = new Date();
        // rmc formats with the default locale, so it runs before the test switches to THAI.
        List<String> logs = rmc(date, 120);
        // The camera takes 50 entries a write: 120 go in three writes, the first new, then appended.
        Outcome outcome = new Outcome();
        camera.writeCameraGpsLog(date, logs, false, outcome);
        outcome.completes();
        // 120 entries at 50 a write make writes of 50, 50 and 20. Progress starts at 0 and gains a
        // third after each write.
        assertEquals(Arrays.asList(0f, 1f / 3, 2f / 3, 1f), outcome.progress);
        // The server keys stored logs by day as yyyyMMdd, and the three writes together hold all
        // entries in order.
        assertEquals(String.join("", logs), standIn.getGpsLogs().get(day(date)));

        // The day goes out as a Gregorian date in ASCII digits whatever the device locale.
        Locale.setDefault(THAI);
        // With true the single entry goes after the day's existing log. The expected text is
        // therefore the 120 entries plus the first one again.
        camera.writeCameraGpsLog(date, logs.subList(0, 1), true, outcome = new Outcome());
        outcome.completes();
        assertEquals(String.join("", logs) + logs.get(0), standIn.getGpsLogs().get(day(date)));
    }

    @Test
    public void attachesGpsTagsToContents() throws Exception {
        standIn.addFile(DIR, "P1010001.JPG", CameraStandIn.jpeg("one"));
        standIn.addFile(DIR, "P1010002.JPG", CameraStandIn.jpeg("two"));
        enter(OLYCamera.RunMode.Playmaintenance);
        FileList files = new FileList();
        camera.attachGpsTagToDcfContents(rmc(new Date(), 2), files);
        assertTrue(files.done.await(10, TimeUnit.SECONDS));
        assertNull(files.error);
        // Both files come back in the list the callback receives, in name order.
        assertEquals(Arrays.asList("P1010001.JPG", "P1010002.JPG"), files.names);
    }

    @Test
    public void protectsAndUnprotectsContents() throws Exception {
        addFiles(2);
        enter(OLYCamera.RunMode.Playmaintenance);
        camera.protectContent(DIR + "P1010001.JPG");
        assertTrue(standIn.isProtected(DIR + "P1010001.JPG"));
        camera.unprotectContent(DIR + "P1010001.JPG");
        assertFalse(standIn.isProtected(DIR + "P1010001.JPG"));

        camera.protectContent(DIR + "P1010001.JPG");
        camera.protectContent(DIR + "P1010002.JPG");
        Outcome outcome = new Outcome();
        camera.unprotectAllContents(outcome);
        outcome.completes();
        // Two protected files: progress rises by half per file.
        assertEquals(Arrays.asList(0.5f, 1f), outcome.progress);
        assertFalse(standIn.isProtected(DIR + "P1010001.JPG") || standIn.isProtected(DIR + "P1010002.JPG"));
    }

    @Test
    public void erasesOneContentButNotAProtectedOne() throws Exception {
        addFiles(2);
        enter(OLYCamera.RunMode.Playmaintenance);
        camera.protectContent(DIR + "P1010001.JPG");
        // The camera refuses to erase a protected file, and the file stays on the card.
        assertFails("The camera has rejected the operation.", () -> camera.eraseDcfContents(DIR + "P1010001.JPG"));
        camera.eraseDcfContents(DIR + "P1010002.JPG");
        assertEquals(Collections.singletonList(DIR + "P1010001.JPG"), standIn.listCard());
    }

    @Test
    public void erasesAllContentsAndFormatsTheCard() throws Exception {
        addFiles(2);
        enter(OLYCamera.RunMode.Playmaintenance);
        Outcome outcome = new Outcome();
        camera.eraseAllContents(outcome);
        outcome.completes();
        // Progress comes in thirds here, not one step per file as unprotecting gave.
        assertEquals(Arrays.asList(1f / 3, 2f / 3, 1f), outcome.progress);
        assertEquals(Collections.emptyList(), standIn.listCard());

        // Formatting takes protected contents too.
        addFiles(1);
        camera.protectContent(DIR + "P1010001.JPG");
        // A new Outcome is needed because each latch ends only once.
        camera.formatMedia(outcome = new Outcome());
        outcome.completes();
        assertEquals(Arrays.asList(1f / 3, 2f / 3, 1f), outcome.progress);
        assertEquals(Collections.emptyList(), standIn.listCard());
    }

    @Test
    public void refusesEveryJobOutsidePlaymaintenance() throws Exception {
        addFiles(1);
        enter(OLYCamera.RunMode.Playback);
        String path = DIR + "P1010001.JPG";
        assertFails(IN_MODE, () -> camera.protectContent(path));
        assertFails(IN_MODE, () -> camera.unprotectContent(path));
        assertFails(IN_MODE, () -> camera.eraseDcfContents(path));
        FileList files = new FileList();
        camera.attachGpsTagToDcfContents(rmc(new Date(), 1), files);
        assertTrue(files.done.await(10, TimeUnit.SECONDS));
        // Tagging reports the mode error through FileList's onErrorOccurred2 instead of throwing.
        assertEquals(IN_MODE, files.error.getMessage());
        Outcome[] outcomes = {new Outcome(), new Outcome(), new Outcome(), new Outcome()};
        camera.writeCameraGpsLog(new Date(), rmc(new Date(), 1), false, outcomes[0]);
        camera.unprotectAllContents(outcomes[1]);
        camera.eraseAllContents(outcomes[2]);
        camera.formatMedia(outcomes[3]);
        // All four jobs were started before any wait, and each must fail with the same message.
        for (Outcome each : outcomes) {
            each.fails(IN_MODE);
        }
        // No refused job changed the card.
        assertEquals(Collections.singletonList(path), standIn.listCard());
    }

    @Test
    public void refusesALogOverTheFreeCapacity() throws Exception {
        enter(OLYCamera.RunMode.Playmaintenance);
        char[] line = new char[1024];
        Arrays.fill(line, 'x');
        // 1025 KiB against the 1 MiB the camera has free.
        List<String> logs = Collections.nCopies(1025, new String(line));
        Outcome outcome = new Outcome();
        camera.writeCameraGpsLog(new Date(), logs, false, outcome);
        outcome.fails("The value for parameter 'log' is invalid.");
        // Nothing is stored for any day after the refusal.
        assertEquals(Collections.emptyMap(), standIn.getGpsLogs());
    }

    @Test
    public void reportsAnEndResultOtherThanOk() throws Exception {
        addFiles(2);
        enter(OLYCamera.RunMode.Playmaintenance);
        // Erasing all leaves the protected content; the camera ends with a result other than ok.
        camera.protectContent(DIR + "P1010001.JPG");
        Outcome outcome = new Outcome();
        camera.eraseAllContents(outcome);
        outcome.fails("Erasing all contents failed.");
        // The protected file survives the failed erase.
        assertEquals(Collections.singletonList(DIR + "P1010001.JPG"), standIn.listCard());
    }

    @Test
    public void reportsAnEndEventThatNeverComes() throws Exception {
        addFiles(1);
        enter(OLYCamera.RunMode.Playmaintenance);
        // The link goes away while formatting: the end event can no longer come.
        Outcome outcome = new Outcome() {
            @Override
            public void onProgress(LiveViewFrame frame) {
                super.onProgress(frame);
                try {
                    // Ends the link while the job runs. The checked exception is rethrown as an
                    // AssertionError because onProgress cannot throw it.
                    camera.disconnect();
                } catch (OLYCameraKitException e) {
                    throw new AssertionError(e);
                }
            }
        };
        camera.formatMedia(outcome);
        outcome.fails("The camera did not respond in time.");
    }

    private void enter(OLYCamera.RunMode mode) throws OLYCameraKitException {
        camera.connect();
        camera.changeRunMode(mode);
    }

    private void addFiles(int count) {
        for (int i = 1; i <= count; i++) {
            // "P101%04d.JPG" with 1 gives P1010001.JPG. String.format follows the default locale,
            // so call this before a switch to THAI.
            standIn.addFile(DIR, String.format("P101%04d.JPG", i), CameraStandIn.jpeg("file " + i));
        }
    }

    private static String day(Date date) {
        // Locale.US keeps the date Gregorian with ASCII digits, matching the server's key even
        // after a test sets THAI.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }

    /** GPS log entries: RMC sentences of the date, one a line. */
    private static List<String> rmc(Date date, int count) {
        String ddmmyy = new SimpleDateFormat("ddMMyy", Locale.US).format(date);
        List<String> logs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Hours and minutes count up with i, so i = 61 gives the time field 010100. The
            // latitude minutes carry i as three digits, and the checksum field is a fixed *00.
            logs.add(String.format("$GPRMC,%02d%02d00,A,3539.%03d,N,13945.000,E,0.0,0.0,%s,,,A*00\r\n",
                    i / 60 % 24, i % 60, i, ddmmyy));
        }
        return logs;
    }

    /**
     * Collects the file names from the list callback. Either the list or an error counts down the
     * latch once.
     */
    private static class FileList implements OLYCamera.InternalCallback {
        final List<String> names = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        volatile Exception error;

        @Override
        public void onProgressChanged(LiveViewFrame progress) {
        }

        @Override
        public void onFileListLoaded(List<OLYCameraFileInfo> list) {
            for (OLYCameraFileInfo info : list) {
                names.add(info.getFilename());
            }
            done.countDown();
        }

        @Override
        public void onErrorOccurred2(OLYCameraKitException e) {
            error = e;
            done.countDown();
        }
    }
}
