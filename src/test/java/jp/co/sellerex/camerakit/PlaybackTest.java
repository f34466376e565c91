/*
 * Tests content listing, downloads, image upload, RAW development and movie edits against standIn,
 * most of them after playback() has put three files on the card and entered Playback. Asynchronous
 * jobs go through run, which hands an Outcome to the camera as its callback and blocks until it
 * completes. The Outcome then holds the list, data, chunks, metadata, progress rates or error.
 * Outcome.at(rate) gives an Outcome that the tests use to cancel at a progress rate. Jobs that
 * write to the card are checked with added(), which diffs the card against the known list so that
 * each call finds the one file that job created.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.sellerex.camerakit.standin.CameraStandIn;

import org.junit.Test;

/**
 * The playback jobs (J14-J19) from OLYCamera against the camera stand-in, in playback mode.
 */
public class PlaybackTest extends CameraTestCase {

    private static final String DIR = "/DCIM/100STAND";
    private static final String JPG = DIR + "/P1010001.JPG";
    private static final String MOV = DIR + "/P1010002.MOV";
    private static final String ORF = DIR + "/P1010003.ORF";
    private static final String CANCELED = "Request is canceled by user action.";
    /**
     * The expected text starts with CameraException's class name, so a read that stops
     * mid-transfer arrives as a wrapped exception rather than as the plain cancel message.
     */
    private static final String STOPPED_READING = CameraException.class.getName() + ": Cancelled the download the response.";
    private static final String NOT_PLAYBACK = "The operation requires that the camera entered 'OLYCamera.RunMode#Playback' mode.";
    private static final byte[] PICTURE = CameraStandIn.jpeg("picture");
    /**
     * 5000 zero bytes. Read 1024 at a time, this gives five progress reports, the last one at
     * exactly 1.
     */
    private static final byte[] MOVIE = new byte[5000];

    /**
     * Card paths already present, filled by playback() and extended by added(), so that later
     * calls see only newer files.
     */
    private final List<String> known = new ArrayList<>();

    @Test
    public void downloadsTheContentListOfEverySubdirectory() throws Exception {
        camera.connect();
        camera.changeRunMode(OLYCamera.RunMode.Playback);
        // A card without /DCIM (the camera answers 404) lists as empty.
        assertEquals(Collections.emptyList(), run(camera::downloadContentList, new Outcome()).list);
        addFiles();
        standIn.addFile("/DCIM/101STAND", "P1010009.JPG", PICTURE);
        // This file sits directly under /DCIM and is left out of the expected list, while the file
        // in 101STAND is included after all three files of 100STAND.
        standIn.addFile("/DCIM", "LOOSE.JPG", PICTURE);
        List<String> paths = new ArrayList<>();
        for (OLYCameraFileInfo file : run(camera::downloadContentList, new Outcome()).list) {
            paths.add(file.getDirectoryPath() + "/" + file.getFilename());
        }
        assertEquals(Arrays.asList(JPG, MOV, ORF, "/DCIM/101STAND/P1010009.JPG"), paths);
    }

    @Test
    public void downloadsImagesAndContents() throws Exception {
        playback();
        assertArrayEquals(PICTURE, run(c -> camera.downloadContentThumbnail(JPG, c), new Outcome()).data);
        Outcome movieThumbnail = run(c -> camera.downloadContentThumbnail(MOV, c), new Outcome());
        // A movie thumbnail carries metadata, and its "moviesec" is the string "1".
        assertEquals("1", movieThumbnail.metadata.get("moviesec"));
        assertArrayEquals(PICTURE, run(c -> camera.downloadContentScreennail(JPG, c), new Outcome()).data);
        // A resized image, and the image as it is.
        for (float size : new float[] {1024, Float.MAX_VALUE}) {
            // Both sizes return the stored JPEG bytes unchanged.
            assertArrayEquals(PICTURE, run(c -> camera.downloadImage(JPG, size, c), new Outcome()).data);
        }
        Outcome content = run(c -> camera.downloadContent(MOV, c), new Outcome());
        assertArrayEquals(MOVIE, content.data);
        // The body is read 1024 bytes at a time.
        assertEquals(Arrays.asList(0.2048f, 0.4096f, 0.6144f, 0.8192f, 1f), content.progress);
        Outcome large = run(c -> camera.downloadLargeContent(MOV, c), new Outcome());
        // The large download comes back in chunks, which together rebuild the whole movie.
        assertArrayEquals(MOVIE, large.chunks.toByteArray());
        assertTrue(large.progress.size() > 1);
    }

    @Test
    public void downloadsAreCancelledThroughTheProgressEvent() throws Exception {
        playback();
        // A cancel at the first progress report of a thumbnail gives the plain cancel message,
        // with no wrapping.
        assertEquals(CANCELED, run(c -> camera.downloadContentThumbnail(JPG, c), Outcome.at(0)).error.getMessage());
        // Mid-transfer the client stops reading: the content ends with an error, not completed.
        Outcome content = run(c -> camera.downloadContent(MOV, c), Outcome.at(0));
        assertEquals(STOPPED_READING, content.error.getMessage());
        // Only the first report, 1024/5000, was made before the cancel stopped the read.
        assertEquals(Arrays.asList(0.2048f), content.progress);
        Outcome large = run(c -> camera.downloadLargeContent(MOV, c), Outcome.at(0.1f));
        assertEquals(STOPPED_READING, large.error.getMessage());
        // Stopping at 0.1 leaves fewer bytes received than the movie holds.
        assertTrue(large.chunks.size() < MOVIE.length);
    }

    @Test
    public void countsContentsAndInquiresTheirInformation() throws Exception {
        playback();
        assertEquals(3, camera.countNumberOfContents());
        Map<String, Object> picture = camera.inquireContentInformation(JPG);
        assertEquals("P1010001.JPG", picture.get("filename"));
        // The size comes back as a decimal string, not as a number.
        assertEquals(String.valueOf(PICTURE.length), picture.get("filesize"));
        Map<String, Object> movie = camera.inquireContentInformation(MOV);
        assertEquals("1", movie.get("playtime"));
        assertEquals(String.valueOf(MOVIE.length), movie.get("filesize"));
    }

    @Test
    public void uploadsAnImage() throws Exception {
        playback();
        // The dates go out as Gregorian timestamps in ASCII digits whatever the device locale.
        Locale.setDefault(THAI);
        byte[] image = CameraStandIn.jpeg("uploaded");
        Outcome upload = run(c -> camera.uploadImage(image, 640, 480, new Date(), new Date(), c), new Outcome());
        assertNull(upload.error);
        assertFalse(upload.progress.isEmpty());
        // The uploaded bytes land unchanged on the card as one new file.
        assertArrayEquals(image, standIn.getFile(added()));
    }

    @Test
    public void developsARawImage() throws Exception {
        playback();
        // The expected JPEG is built from a text naming the RAW file and the parameter string, and
        // it must equal what standIn develops.
        byte[] developed = CameraStandIn.jpeg("developed P1010003.ORF WB=sunny");
        Outcome stored = run(c -> camera.developRawImage(ORF, "WB=sunny", false, c), new Outcome());
        assertNull(stored.error);
        // With the flag false, the result is stored on the card and no data comes back to the
        // callback.
        assertNull(stored.data);
        assertArrayEquals(developed, standIn.getFile(added()));

        assertArrayEquals(developed, run(c -> camera.developRawImage(ORF, "WB=sunny", true, c), new Outcome()).data);
        // Three files from addFiles plus the one stored earlier: the run with the flag true
        // returned its data without adding a fifth file.
        assertEquals(4, standIn.listCard().size());
    }

    @Test
    public void mergesAndResizesMovies() throws Exception {
        standIn.addFile(DIR, "P1010004.MOV", new byte[3000]);
        playback();
        Outcome merge = run(c -> camera.mergeVideoClips(MOV + "," + DIR + "/P1010004.MOV", c), new Outcome());
        assertNull(merge.error);
        assertFalse(merge.progress.isEmpty());
        // The two clips of 5000 and 3000 bytes merge into one file of 8000 bytes.
        assertEquals(8000, standIn.getFile(added()).length);

        Outcome resize = run(c -> camera.resizeVideoFrame(MOV, 1280, OLYCameraPlaybackTrait.FrameQuality.Fine, c), new Outcome());
        assertNull(resize.error);
        assertFalse(resize.progress.isEmpty());
        // The resized file is compared byte for byte with the source movie.
        assertArrayEquals(MOVIE, standIn.getFile(added()));
    }

    @Test
    public void movieEditsCancelledSendTheCancelCommand() throws Exception {
        playback();
        // A cancel at the first progress rate: the camera abandons the edit, the card stays as it was.
        assertEquals(CANCELED, run(c -> camera.mergeVideoClips(MOV, c), Outcome.at(0.1f)).error.getMessage());
        assertEquals(CANCELED, run(c -> camera.resizeVideoFrame(MOV, 1280, OLYCameraPlaybackTrait.FrameQuality.Normal, c),
                Outcome.at(0.1f)).error.getMessage());
        // Before the command is sent the merge can be cancelled without reaching the camera.
        assertEquals(CANCELED, run(c -> camera.mergeVideoClips(MOV, c), Outcome.at(0)).error.getMessage());
        // No cancelled edit added a file, so the card still holds only the three files from
        // addFiles.
        assertEquals(3, standIn.listCard().size());
    }

    @Test
    public void playbackOnlyJobsAreRefusedInAnotherMode() throws Exception {
        camera.connect();
        addFiles();
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        // Listing is allowed while recording, downloading a whole content is not.
        assertEquals(3, run(camera::downloadContentList, new Outcome()).list.size());
        assertEquals(NOT_PLAYBACK, run(c -> camera.downloadContent(JPG, c), new Outcome()).error.getMessage());
        assertFails(NOT_PLAYBACK, () -> camera.inquireContentInformation(JPG));
        assertEquals("The value for parameter 'resize' is invalid.",
                run(c -> camera.downloadImage(JPG, 1024, c), new Outcome()).error.getMessage());
        camera.changeRunMode(OLYCamera.RunMode.Playmaintenance);
        assertFails(NOT_PLAYBACK, camera::countNumberOfContents);
        // Playmaintenance is refused too, for both the count and the upload.
        assertEquals(NOT_PLAYBACK, run(c -> camera.uploadImage(PICTURE, 1, 1, new Date(), new Date(), c), new Outcome())
                .error.getMessage());
    }

    @Test
    public void uploadsOverTheCameraLimitsAreRefused() throws Exception {
        playback();
        assertEquals("The value for parameters 'imageWidth' and 'imageHeight' are invalid.",
                run(c -> camera.uploadImage(PICTURE, 4608, 3457, new Date(), new Date(), c), new Outcome()).error.getMessage());
        // Pads the JPEG with zeros to (10 << 20) + 1 = 10485761 bytes, one byte over 10 MiB.
        byte[] tooLarge = Arrays.copyOf(PICTURE, (10 << 20) + 1);
        assertEquals("The value for parameter 'imageDsata' is invalid.",
                run(c -> camera.uploadImage(tooLarge, 640, 480, new Date(), new Date(), c), new Outcome()).error.getMessage());
        // Neither refused upload reached the card.
        assertEquals(3, standIn.listCard().size());
    }

    @Test
    public void unsupportedResizesAreRefused() throws Exception {
        playback();
        String invalid = "The value for parameter 'resize' is invalid.";
        // 1280 is refused for downloadImage, where 1024 was accepted. For resizeVideoFrame, 1920
        // is refused, where 1280 was accepted.
        assertEquals(invalid, run(c -> camera.downloadImage(JPG, 1280, c), new Outcome()).error.getMessage());
        assertEquals(invalid, run(c -> camera.resizeVideoFrame(MOV, 1920, OLYCameraPlaybackTrait.FrameQuality.Fine, c),
                new Outcome()).error.getMessage());
    }

    @Test
    public void statusIsRefreshedAfterAnEdit() throws Exception {
        playback();
        OLYCameraStatusTrait status = camera.getStatusTrait();
        // Plants a "stale" lens mount value, so "normal" afterwards can only come from a status
        // read made after the develop.
        status.updateWithCommandResultOfGetState(Collections.singletonMap(CameraHttpClient.LENS_MOUNT_STATUS_KEY, "stale"));
        run(c -> camera.developRawImage(ORF, "store", false, c), new Outcome());
        assertEquals("normal", status.getLensMountStatus());
    }

    // ---- helpers

    private void addFiles() {
        standIn.addFile(DIR, "P1010001.JPG", PICTURE);
        standIn.addFile(DIR, "P1010002.MOV", MOVIE);
        standIn.addFile(DIR, "P1010003.ORF", new byte[700]);
    }

    /** The one file the last job added to the card. */
    private String added() {
        // A copy of the card minus every known path. Exactly one must remain, and it is recorded
        // so that the next call skips it.
        List<String> card = new ArrayList<>(standIn.listCard());
        card.removeAll(known);
        assertEquals(1, card.size());
        known.add(card.get(0));
        return card.get(0);
    }

    private void playback() throws Exception {
        addFiles();
        camera.connect();
        camera.changeRunMode(OLYCamera.RunMode.Playback);
        // Recorded after connecting, so every file on the card at that point counts as known,
        // including any a test added before calling playback().
        known.addAll(standIn.listCard());
    }

    /**
     * Starts the job with the outcome as its callback, then blocks in await. The same outcome, now
     * filled in, is returned.
     */
    private static Outcome run(Job job, Outcome outcome) throws Exception {
        job.start(outcome);
        return outcome.await();
    }

    private interface Job {
        void start(Outcome callback) throws Exception;
    }
}
