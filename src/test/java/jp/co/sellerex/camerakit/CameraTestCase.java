/*
 * Gives each test a fresh CameraStandIn server and an OLYCamera aimed at its port. It also gives
 * callback recorders that count down a latch at the first end, so tests can wait on asynchronous
 * jobs. setUp starts the server before building the camera because newCamera reads the server's
 * port. tearDown disconnects, stops the server and puts back the default locale a test may have
 * changed. assertFails and awaitEquals are the shared checks for refused calls and values that
 * settle late.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.sellerex.camerakit.internal.Packet;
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
    /** A device locale with Thai digits and the Buddhist calendar. */
    protected static final Locale THAI = Locale.forLanguageTag("th-TH-u-nu-thai");
    /**
     * Read when the test object is built, before any test calls Locale.setDefault, so tearDown
     * restores the locale the run started with.
     */
    private final Locale locale = Locale.getDefault();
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
        // Built only after start, so getPort gives the port the server is listening on.
        camera = newCamera(context);
    }

    @After
    public void tearDown() throws Exception {
        // Tests that never connect, or that end disconnected, leave nothing to close.
        if (camera.isConnected()) {
            camera.disconnect();
        }
        standIn.stop();
        Locale.setDefault(locale);
    }

    protected OLYCamera newCamera(Context context) {
        OLYCamera camera = new OLYCamera();
        camera.setContext(context);
        camera.setHost("127.0.0.1");
        camera.setPort(standIn.getPort());
        return camera;
    }

    /**
     * Only OLYCameraKitException is caught, so any other exception escapes and fails the test. A
     * call that throws nothing fails with "expected: " followed by the message.
     */
    protected static void assertFails(String message, ThrowingRunnable operation) {
        try {
            operation.run();
            fail("expected: " + message);
        } catch (OLYCameraKitException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Lets lambdas and method references that throw the checked OLYCameraKitException be passed to
     * assertFails.
     */
    protected interface ThrowingRunnable {
        void run() throws OLYCameraKitException;
    }

    /** Waits up to 5 s for the value the condition gives to equal the expected one. */
    protected static <T> void awaitEquals(T expected, Callable<T> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms until the value matches or the deadline passes. The assertion after
        // the loop calls the condition once more, so a value that arrives late is reported as the
        // last one seen.
        while (!expected.equals(condition.call()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(expected, condition.call());
    }

    /** What a shooting callback heard: the progress steps and AF results, then "completed" or the error message. */
    protected static class Heard implements OLYCamera.TakePictureCallback, OLYCamera.CompletedCallback {
        /**
         * Synchronized because the callbacks may run on a thread other than the test's while await
         * hands the list back.
         */
        final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
        final CountDownLatch done = new CountDownLatch(1);

        /** "ok 0.5,0.5": the result and the centre of its area. */
        static String describe(OLYCameraAutoFocusResult result) {
            return result.getResult() + " " + result.getRect().centerX() + "," + result.getRect().centerY();
        }

        @Override
        public void onProgress(OLYCamera camera, OLYCamera.TakingProgress progress, OLYCameraAutoFocusResult result) {
            events.add(progress);
            if (result != null) {
                events.add(describe(result));
            }
        }

        @Override
        public void onCompleted() {
            events.add("completed");
            // Either end counts down the single latch, and await then returns the events as they
            // stand.
            done.countDown();
        }

        @Override
        public void onErrorOccurred(Exception e) {
            events.add(e.getMessage());
            done.countDown();
        }

        List<Object> await(long seconds) throws InterruptedException {
            // Fails the test if neither end arrives within the given seconds.
            assertTrue(done.await(seconds, TimeUnit.SECONDS));
            return events;
        }
    }

    /** Every callback of the jobs; marks the progress event consumed from cancelAt on. */
    protected static class Outcome implements OLYCamera.ProgressCallback, OLYCamera.DownloadImageCallback,
            OLYCamera.DownloadContentCallback, OLYCamera.DownloadLargeContentCallback, OLYCamera.DownloadContentListCallback {
        final CountDownLatch done = new CountDownLatch(1);
        final List<Float> progress = Collections.synchronizedList(new ArrayList<Float>());
        final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        /**
         * The scale from which each progress event is marked consumed, which asks the job to stop.
         */
        final float cancelAt;
        /**
         * Volatile because the job's thread writes these fields and the test thread reads them
         * after the latch opens.
         */
        volatile byte[] data;
        volatile Map<String, Object> metadata;
        volatile List<OLYCameraFileInfo> list;
        volatile Exception error;

        /** Never cancels. */
        Outcome() {
            this(Float.MAX_VALUE);
        }

        private Outcome(float cancelAt) {
            this.cancelAt = cancelAt;
        }

        static Outcome at(float cancelAt) {
            return new Outcome(cancelAt);
        }

        /** Waits up to 10 s for the end. */
        Outcome await() throws InterruptedException {
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            return this;
        }

        /** Ends within 10 s with no error. */
        void completes() throws InterruptedException {
            await();
            assertNull(error);
        }

        /** Ends within 10 s with an error of the message. */
        void fails(String message) throws InterruptedException {
            await();
            // error is null when the job succeeded, so a success fails this check against a
            // non-null message.
            assertEquals(message, (error == null) ? null : error.getMessage());
        }

        @Override
        public void onProgress(LiveViewFrame event) {
            progress.add(event.getScale());
            // Every event at or above cancelAt is marked. For example, at(0.5f) marks 0.5, 0.75
            // and 1.0 alike.
            if (event.getScale() >= cancelAt) {
                event.markConsumed();
            }
        }

        @Override
        public void onProgress(byte[] chunk, LiveViewFrame event) {
            chunks.write(chunk, 0, chunk.length);
            // The chunk is kept before the shared handling, so a chunk whose event gets marked
            // consumed is still in chunks.
            onProgress(event);
        }

        @Override
        public void onCompleted() {
            // Every onCompleted overload and onErrorOccurred count down the same latch, so
            // whichever one the job calls first ends await.
            done.countDown();
        }

        @Override
        public void onCompleted(byte[] data, Map<String, Object> metadata) {
            this.data = data;
            this.metadata = metadata;
            done.countDown();
        }

        @Override
        public void onCompleted(byte[] data) {
            this.data = data;
            done.countDown();
        }

        @Override
        public void onCompleted(List<OLYCameraFileInfo> list) {
            this.list = list;
            done.countDown();
        }

        @Override
        public void onErrorOccurred(Exception e) {
            error = e;
            done.countDown();
        }
    }

    /** The frames and the connection changes a stream listener heard. */
    protected static class Frames implements CameraEventListener {
        /**
         * A blocking queue, so a test can poll with a timeout for the first assembled frame.
         */
        final BlockingQueue<Packet> packets = new LinkedBlockingQueue<>();
        final List<Boolean> changes = Collections.synchronizedList(new ArrayList<Boolean>());

        @Override
        public void onConnectionChanged(boolean connected) {
            // Kept in arrival order: starting then stopping live view gives [true, false].
            changes.add(connected);
        }

        @Override
        public void onDataReceived(byte[] data, long timestamp) {
        }

        @Override
        public void onObjectReceived(Packet packet, long timestamp) {
            packets.add(packet);
        }
    }
}
