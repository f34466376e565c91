package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import jp.co.sellerex.camerakit.standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the camera stand-in on 127.0.0.1 and an OLYCamera pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraTestCase {
    protected Context context;
    protected CameraStandIn standIn;
    protected OLYCamera camera;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Without shadow networks the sockets take the JDK path.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        standIn = new CameraStandIn();
        standIn.start();
        camera = newCamera(context);
    }

    @After
    public void tearDown() throws Exception {
        if (camera.isConnected()) {
            camera.disconnect();
        }
        standIn.stop();
    }

    protected OLYCamera newCamera(Context context) {
        OLYCamera camera = new OLYCamera();
        camera.setContext(context);
        camera.setHost("127.0.0.1");
        camera.setPort(standIn.getPort());
        return camera;
    }

    protected static void assertFails(String message, ThrowingRunnable operation) {
        try {
            operation.run();
            fail("expected: " + message);
        } catch (OLYCameraKitException e) {
            assertEquals(message, e.getMessage());
        }
    }

    protected interface ThrowingRunnable {
        void run() throws OLYCameraKitException;
    }
}
