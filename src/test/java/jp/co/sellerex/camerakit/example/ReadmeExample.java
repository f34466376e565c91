package jp.co.sellerex.camerakit.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.sellerex.camerakit.CameraEventListener;
import jp.co.sellerex.camerakit.OLYCamera;
import jp.co.sellerex.camerakit.OLYCameraAutoFocusResult;
import jp.co.sellerex.camerakit.OLYCameraFileInfo;
import jp.co.sellerex.camerakit.internal.Packet;
import jp.co.sellerex.camerakit.standin.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: the library driving the camera stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's ConnectivityManager is left with no networks before the context is handed
        // to the camera.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        CameraStandIn standIn = new CameraStandIn();
        standIn.start();

        OLYCamera camera = new OLYCamera();
        camera.setContext(context);
        camera.setHost("127.0.0.1");
        // start() binds a free port, so the port can only be read after standIn.start().
        camera.setPort(standIn.getPort());
        final AtomicInteger frames = new AtomicInteger();
        camera.setLiveViewListener(new CameraEventListener() {
            public void onConnectionChanged(boolean connected) {
                System.out.println("live view " + (connected ? "started" : "stopped"));
            }

            public void onDataReceived(byte[] data, long timestamp) {
            }

            public void onObjectReceived(Packet packet, long timestamp) {
                // Each object received counts as one frame. onDataReceived is left empty and
                // counts nothing.
                frames.incrementAndGet();
            }
        });

        camera.connect();
        System.out.println("connected, lens " + camera.getStatusTrait().getLensMountStatus());
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        camera.startLiveView();
        // Live view runs for one second, so the count printed next is roughly frames per second.
        Thread.sleep(1000);
        System.out.println("live view frames in a second: " + frames.get());

        // startTakingPicture completes at the capture, stopTakingPicture when the picture is stored.
        final CountDownLatch taken = new CountDownLatch(2);
        // Both calls share this one callback, so onCompleted runs twice and brings the latch from
        // 2 to 0.
        OLYCamera.TakePictureCallback callback = new OLYCamera.TakePictureCallback() {
            public void onProgress(OLYCamera camera, OLYCamera.TakingProgress progress, OLYCameraAutoFocusResult result) {
                System.out.println("taking: " + progress + (result != null ? " " + result.getResult() : ""));
            }

            public void onCompleted() {
                taken.countDown();
            }

            public void onErrorOccurred(Exception e) {
                System.out.println("taking failed: " + e.getMessage());
            }
        };
        camera.startTakingPicture(null, callback);
        // The shot stays open between the start and stopTakingPicture, whose last argument, 0, is
        // the shutter speed.
        Thread.sleep(500);
        camera.stopTakingPicture(callback, 0);
        // await gives false if both completions have not come within 30 s, and the example prints
        // that result rather than failing.
        System.out.println("picture taken: " + taken.await(30, TimeUnit.SECONDS));
        // Live view is stopped before Recording is left for Playback, where the content list is
        // read.
        camera.stopLiveView();

        camera.changeRunMode(OLYCamera.RunMode.Playback);
        final CompletableFuture<List<OLYCameraFileInfo>> contents = new CompletableFuture<>();
        camera.downloadContentList(new OLYCamera.DownloadContentListCallback() {
            public void onCompleted(List<OLYCameraFileInfo> list) {
                contents.complete(list);
            }

            public void onErrorOccurred(Exception e) {
                contents.completeExceptionally(e);
            }
        });
        // get throws if the download failed or took longer than 30 s, which ends the test with
        // that exception.
        for (OLYCameraFileInfo file : contents.get(30, TimeUnit.SECONDS)) {
            System.out.println("content: " + file.getDirectoryPath() + "/" + file.getFilename());
        }

        camera.disconnect();
        System.out.println("disconnected");
        standIn.stop();
    }
}
