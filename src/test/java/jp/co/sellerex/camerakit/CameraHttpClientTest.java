package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.sellerex.camerakit.standin.CameraStandIn;

import org.junit.Before;
import org.junit.Test;

/**
 * CameraHttpClient's own requests against the camera stand-in on 127.0.0.1 (the inherited
 * `camera` is not used).
 */
public class CameraHttpClientTest extends CameraTestCase {
    private static final double TIMEOUT = 5;
    private static final String DIR = "/DCIM/100STAND";

    private CameraHttpClient client;

    @Before
    public void openClient() throws Exception {
        client = newClient(standIn.getPort());
        client.open();
    }

    private CameraHttpClient newClient(int port) {
        CameraHttpClient client = new CameraHttpClient();
        client.setContext(context);
        client.setHost("127.0.0.1");
        client.setPort(port);
        return client;
    }

    private static List<String> names(List<OLYCameraFileInfo> files) {
        List<String> names = new ArrayList<>();
        for (OLYCameraFileInfo file : files) {
            names.add(file.getFilename() + (file.getFiletype() == OLYCameraFileInfo.Filetype.Directory ? "/" : ""));
        }
        return names;
    }

    private interface Call {
        void run() throws Exception;
    }

    /** The client wraps the error of its request; the wrapped message is the one it gave. */
    private static void assertCameraError(String message, Call call) throws Exception {
        try {
            call.run();
            fail("expected: " + message);
        } catch (CameraException e) {
            assertEquals(message, e.getCause().getMessage());
        }
    }

    @Test
    public void switchesCameraMode() throws Exception {
        assertEquals("OK", client.formatImageSize(ImageSize.XGA, TIMEOUT));
        assertEquals("rec", standIn.getRunMode());
        // lvqty 1024x768 reached the camera: its effective area ends 1/8 inside that size.
        assertEquals("038002A0", standIn.getProperty("TOUCH_EFFECTIVE_AREA_LOWER_RIGHT"));
        assertEquals("OK", client.getProperty(TIMEOUT));
        assertEquals("play", standIn.getRunMode());
        assertEquals("OK", client.getCurrentMode(TIMEOUT));
        assertEquals("standalone", standIn.getRunMode());
    }

    @Test
    public void setsAndGetsProperties() throws Exception {
        client.setSetting("ISO", "400", TIMEOUT);
        assertEquals("400", client.getValueText("ISO", TIMEOUT));

        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("ISO", "800");
        settings.put("WB", "MWB_SHADE");
        client.applySettings(settings, TIMEOUT);
        assertEquals(settings, client.getPropertyValues(settings.keySet(), TIMEOUT));

        // A value the camera refuses in a batch fails the whole call, naming the refused ones.
        settings.put("ISO", "999");
        assertCameraError("The camera has denied setting some values. ([ISO])",
                () -> client.applySettings(settings, TIMEOUT));
    }

    @Test
    public void listsTheCard() throws Exception {
        standIn.addFile(DIR, "P1010001.JPG", CameraStandIn.jpeg("1"));
        standIn.addFile(DIR, "P1010002.JPG", CameraStandIn.jpeg("2"));
        client.getProperty(TIMEOUT);

        assertEquals(Collections.singletonList("100STAND/"), names(client.listFilesWithFilter("/DCIM", TIMEOUT, null)));
        List<OLYCameraFileInfo> files = client.listFilesWithFilter(DIR, TIMEOUT, null);
        assertEquals(Arrays.asList("P1010001.JPG", "P1010002.JPG"), names(files));
        assertEquals(DIR, files.get(0).getDirectoryPath());
        // A directory the camera does not have (404) lists as empty.
        assertTrue(client.listFilesWithFilter("/DCIM/999NONE", TIMEOUT, null).isEmpty());
    }

    @Test
    public void downloadsJpegWithProgressAndCancel() throws Exception {
        byte[] jpeg = Arrays.copyOf(CameraStandIn.jpeg("large"), 3000);
        standIn.addFile(DIR, "P1010001.JPG", jpeg);
        client.getProperty(TIMEOUT);

        final List<Float> progress = new ArrayList<>();
        byte[] data = client.getImageWithFlag(DIR + "/P1010001.JPG", false, TIMEOUT, new ProgressListener() {
            @Override
            void onProgress(LiveViewFrame frame) {
                progress.add(frame.getScale());
            }
        }).getData();
        assertArrayEquals(jpeg, data);
        assertEquals(Arrays.asList(1024f / 3000, 2048f / 3000, 1f), progress);

        // Marking a progress frame consumed stops the download.
        assertCameraError("Cancelled the download the response.",
                () -> client.getImageWithFlag(DIR + "/P1010001.JPG", false, TIMEOUT, new ProgressListener() {
                    @Override
                    void onProgress(LiveViewFrame frame) {
                        frame.markConsumed();
                    }
                }));
    }

    @Test
    public void errorStatusBecomesCameraException() throws Exception {
        // 520 carries the camera's errorcode; another status only its number.
        assertCameraError("The server that command was requested gave back status 520. (errorcode=refused)",
                () -> client.setSetting("ISO", "999", TIMEOUT));
        assertCameraError("The server that command was requested gave back status 400.",
                () -> client.getValueText("NO_SUCH_PROPERTY", TIMEOUT));
    }

    @Test
    public void opensOnlyWithContextAndPortAndCloses() throws Exception {
        CameraHttpClient noContext = newClient(standIn.getPort());
        noContext.setContext(null);
        for (Object[] refused : new Object[][] {{noContext, "Invalid Context."},
                {newClient(0), "Invalid CGI port number."}, {newClient(65536), "Invalid CGI port number."}}) {
            try {
                ((CameraHttpClient) refused[0]).open();
                fail("expected: " + refused[1]);
            } catch (CameraException e) {
                assertEquals(refused[1], e.getMessage());
            }
            assertFalse(((CameraHttpClient) refused[0]).isConnected());
        }

        // isRecording closes the client: later calls fail until it is opened again.
        assertTrue(client.isRecording());
        assertFalse(client.isConnected());
        try {
            client.getValueText("ISO", TIMEOUT);
            fail("expected a failure after close");
        } catch (Exception expected) {
        }
        client.open();
        assertEquals("Auto", client.getValueText("ISO", TIMEOUT));
    }
}
