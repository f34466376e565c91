package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * CameraHttpClient's own rules that the jobs through OLYCamera do not reach, against the camera
 * stand-in on 127.0.0.1 (the inherited `camera` is not used).
 */
public class CameraHttpClientTest extends CameraTestCase {
    /**
     * Passed as the timeout of every request in this class.
     */
    private static final double TIMEOUT = 5;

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

    @Test
    public void aBatchTheCameraDeniesFailsNamingTheDenied() throws Exception {
        // The property trait sends only values of its lists; a value the camera refuses all the
        // same fails the whole call. The client wraps the error of its request.
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("ISO", "999");
        settings.put("WB", "MWB_SHADE");
        try {
            client.applySettings(settings, TIMEOUT);
            fail("expected a denied batch");
        } catch (CameraException e) {
            // Only the refused key is named; WB, which the camera accepts, is not listed.
            assertEquals("The camera has denied setting some values. ([ISO])", e.getCause().getMessage());
        }
    }

    @Test
    public void opensOnlyWithAPortAndCloses() throws Exception {
        // 0 and 65536 lie just outside 1..65535; open() refuses both and leaves the client
        // disconnected.
        for (CameraHttpClient refused : new CameraHttpClient[] {newClient(0), newClient(65536)}) {
            try {
                refused.open();
                fail("expected: Invalid CGI port number.");
            } catch (CameraException e) {
                assertEquals("Invalid CGI port number.", e.getMessage());
            }
            assertFalse(refused.isConnected());
        }

        // close() ends the client: later calls fail until it is opened again.
        assertTrue(client.close());
        assertFalse(client.isConnected());
        // Any exception counts, since the test fixes no type for a call on a closed client.
        try {
            client.getPropertyValue("ISO", TIMEOUT);
            fail("expected a failure after close");
        } catch (Exception expected) {
        }
        // The same instance can be opened again and works as before.
        client.open();
        assertEquals("Auto", client.getPropertyValue("ISO", TIMEOUT));
    }
}
