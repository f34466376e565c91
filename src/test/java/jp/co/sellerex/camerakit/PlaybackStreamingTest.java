/*
 * Checks movie streaming in playstream mode. Every test first calls enterPlaystream, which puts a
 * movie of 2048-byte frames on standIn's card, connects and enters Playstream; the test then
 * starts playback with a format map built by format. The shared Frames listener collects the
 * received packets and the changes it is told of, and the tests read both after starting. The
 * cases are a normal start and stop with the first frame compared byte for byte, refusal of bad
 * formats and of a second start, leaving the mode ending playback, and a short movie that the
 * camera ends by itself.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import jp.co.sellerex.camerakit.internal.Packet;

import org.junit.Test;

/**
 * Movie streaming (J20) from OLYCamera against the camera stand-in: ready_moviestream on entering
 * the playstream mode, start/stop_moviestream, the frames on the caller's listener, the end pushed
 * by the camera.
 */
public class PlaybackStreamingTest extends CameraTestCase {
    /**
     * Must match the directory and name that enterPlaystream gives to standIn.addFile.
     */
    private static final String MOVIE = "/DCIM/100STAND/P1010001.MOV";
    // The stand-in streams a movie in 2048-byte frames, ten a second.
    private static final int FRAME_BYTES = 2048;

    /**
     * One listener per test instance, fed from the frame streamer. Tests poll its packets and read
     * its changes list.
     */
    private final Frames frames = new Frames();

    @Test
    public void playsAndStopsMovie() throws Exception {
        // 50 frames make 50 × 2048 = 102400 bytes, so playback lasts well past the first frame the
        // test reads.
        byte[] movie = enterPlaystream(50);

        camera.startPlayingVideo(MOVIE, 0.0, format("48000", "2", "VGA", "30"));
        assertTrue(camera.isPlayingVideo());
        // Waits up to five seconds for the first packet. A null result means nothing arrived, and
        // the next assert fails on it.
        Packet frame = frames.packets.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame);
        // The first frame must be exactly the movie's first 2048 bytes, which shows that streaming
        // starts at offset 0.0.
        assertArrayEquals(Arrays.copyOf(movie, FRAME_BYTES), frame.getData());

        camera.stopPlayingVideo();
        assertFalse(camera.isPlayingVideo());
        // Once stopped, a second stop is refused with the not-playing message.
        assertFails("The operation is allowed only when the camera is playing the video.", camera::stopPlayingVideo);

        // Leaving the mode closes the receivers (and tells the camera to exit the stream).
        camera.changeRunMode(OLYCamera.RunMode.Playback);
        assertFalse(camera.getFrameStreamer().isConnected());
        assertFalse(camera.getVideoStreamer().isConnected());
        // The listener saw exactly one change to true and then one back to false, across the whole
        // start, stop and mode change.
        assertEquals(Arrays.asList(true, false), frames.changes);
    }

    @Test
    public void refusesBadFormat() throws Exception {
        enterPlaystream(50);
        String invalid = "The value for parameter 'format' is invalid.";
        // Each of these calls spoils one field of an otherwise accepted format: sample rate 32000,
        // three channels, quality "hd", rate 31, a non-numeric channel count, and a null quality.
        assertFails(invalid, () -> camera.startPlayingVideo(MOVIE, 0.0, format("32000", "2", "vga", "30")));
        assertFails(invalid, () -> camera.startPlayingVideo(MOVIE, 0.0, format("48000", "3", "vga", "30")));
        assertFails(invalid, () -> camera.startPlayingVideo(MOVIE, 0.0, format("48000", "2", "hd", "30")));
        assertFails(invalid, () -> camera.startPlayingVideo(MOVIE, 0.0, format("48000", "2", "vga", "31")));
        assertFails(invalid, () -> camera.startPlayingVideo(MOVIE, 0.0, format("48000", "two", "vga", "30")));
        assertFails(invalid, () -> camera.startPlayingVideo(MOVIE, 0.0, format("48000", "2", null, "30")));
        // None of the refused calls left playback running.
        assertFalse(camera.isPlayingVideo());
    }

    @Test
    public void refusesStartingTwice() throws Exception {
        enterPlaystream(50);
        camera.startPlayingVideo(MOVIE, 0.0, format("44100", "1", "qvga", "15"));
        // The second start comes while the first is still playing, so it is refused with the
        // is-playing message.
        assertFails("The operation is allowed only when the camera is not playing the video.",
                () -> camera.startPlayingVideo(MOVIE, 0.0, format("44100", "1", "qvga", "15")));
    }

    @Test
    public void leavingTheModeEndsTheMovie() throws Exception {
        enterPlaystream(50);
        camera.startPlayingVideo(MOVIE, 0.0, format("44100", "1", "qvga", "15"));
        // Changing the mode ends playback with no stopPlayingVideo call, and re-entering
        // Playstream lets a new start succeed.
        camera.changeRunMode(OLYCamera.RunMode.Playback);
        assertFalse(camera.isPlayingVideo());
        camera.changeRunMode(OLYCamera.RunMode.Playstream);
        camera.startPlayingVideo(MOVIE, 0.0, format("44100", "1", "qvga", "15"));
        assertTrue(camera.isPlayingVideo());
    }

    @Test
    public void streamEndedByCamera() throws Exception {
        // Only three frames, so the camera reaches the end soon after playback starts.
        enterPlaystream(3);
        camera.startPlayingVideo(MOVIE, 0.0, format("22050", "1", "qvga", "10"));
        // Polls until the camera's pushed end has cleared the playing state. A start on the next
        // line would be refused if that state were still set.
        awaitEquals(false, camera::isPlayingVideo);
        // The camera has ended the stream: a new one may start.
        camera.startPlayingVideo(MOVIE, 0.0, format("22050", "1", "qvga", "10"));
    }

    /** A movie of the given number of frames on the card, the frame listener set, in playstream mode. */
    private byte[] enterPlaystream(int frameCount) throws Exception {
        // Fills frameCount × 2048 bytes. i*7 alone repeats every 256 bytes; adding i/256 shifts
        // each 256-byte block, so frames taken at different offsets differ. For example, i = 300
        // gives 2100 + 1 = 2101, which casts to the byte 53.
        byte[] movie = new byte[frameCount * FRAME_BYTES];
        for (int i = 0; i < movie.length; i++) {
            movie[i] = (byte) (i * 7 + i / 256);
        }
        standIn.addFile("/DCIM/100STAND", "P1010001.MOV", movie);
        // The listener is set before connecting and entering the mode, so it is already in place
        // when the streamer starts reporting.
        camera.getFrameStreamer().setListener(frames);
        camera.connect();
        camera.changeRunMode(OLYCamera.RunMode.Playstream);
        return movie;
    }

    /**
     * Builds the four-key format map that startPlayingVideo reads. Every value is passed as a
     * string, including numbers, so that non-numeric and null values can also be tried.
     */
    private static HashMap<String, Object> format(String sample, String channels, String quality, String rate) {
        HashMap<String, Object> format = new HashMap<>();
        format.put("audiosample", sample);
        format.put("audiochannel", channels);
        format.put("videoquality", quality);
        format.put("videorate", rate);
        return format;
    }
}
