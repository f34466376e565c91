/*
 * Provides the playback-side camera operations: listing stored files, fetching thumbnails, reduced
 * images, whole or resized images and files, streaming large files, counting files, reading file
 * information, uploading an image, developing a RAW image, and merging or resizing videos. Each
 * public method checks, in this order, connection, Wi-Fi, run mode and then its parameters.
 * Asynchronous methods report a failed check to the listener, and blocking methods throw it. The
 * asynchronous ones hand their work to camera.runOnNotifier and issue requests through
 * callWithCommands, passing progress on as LiveViewFrame objects; a listener that consumes a frame
 * asks for cancellation. Long camera-side jobs start an EventQueue waiter first, poll push events
 * until an end event arrives, refresh status with getState, and then stop the waiter.
 */
package jp.co.sellerex.camerakit;

import android.graphics.Point;

import jp.co.sellerex.camerakit.internal.EventQueue;
import jp.co.sellerex.camerakit.internal.Packet;
import jp.co.sellerex.camerakit.internal.PushEvent;
import jp.co.sellerex.camerakit.internal.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

/**
 * Groups the playback operations behind one accessor. Every method reads connection and mode state
 * from that accessor and sends each camera request through its callWithCommands.
 */
public class OLYCameraPlaybackTrait {
    /**
     * The accessor for all state queries, command execution, notifier scheduling, event waiters
     * and the status trait. It is set once in the constructor and never reassigned.
     */
    private OLYCamera.PlaybackAccessor camera;

    /**
     * A null accessor is rejected with NullPointerException, so every later this.camera
     * dereference can assume a non-null value.
     */
    protected
    OLYCameraPlaybackTrait(OLYCamera.PlaybackAccessor camera) {
        if (camera == null) {
            throw new NullPointerException();
        }
        if (!(camera instanceof OLYCamera.PlaybackAccessor)) {
            throw new IllegalAccessError();
        }

        this.camera = camera;
    }

    /**
     * Downloads the list of the files stored in the directories under "/DCIM".
     *
     * @param listener
     *     a listener that is requested to deliver the result of the operation although it can be {@code null}.
     */
    @SuppressWarnings("unused")
    public
    void downloadContentList(final OLYCamera.DownloadContentListCallback listener) {
        // Lists /DCIM, then lists each directory found there, and gathers only plain file entries.
        // The flat list goes to onCompleted, and the first failed request goes to onErrorOccurred.
        OLYCameraLog.i("");

        // A failed precondition is logged and reported to a non-null listener, and the method
        // returns before anything is scheduled. With a null listener, the failure only shows in
        // the log.
        if (!this.camera.isConnected()) {
            OLYCameraKitException error = new OLYCameraKitException("The instance is not connected to the camera.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (!this.camera.isWifi()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the instance is " +
                "connected to the camera over Wi-Fi.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        // Listing is allowed in playback mode and also in recording mode; any other run mode is
        // rejected.
        if (!this.camera.isPlayback() && !this.camera.isRecordingMode()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the camera entered " +
                "'OLYCamera.RunMode#Playback' mode.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }

        // The listing runs inside this Runnable, so the result reaches the caller only through the
        // listener callbacks and never through a return value.
        this.camera.runOnNotifier(new Runnable() {
            @Override
            public
            void run() {
                // Collects the file entries from every subdirectory, in the order the directories
                // and their entries are returned.
                List<OLYCameraFileInfo> contents = new ArrayList<>();
                // Holds first the /DCIM listing and then each subdirectory listing in turn. The
                // same variable is reused for both.
                List<OLYCameraFileInfo> entries = null;

                try {
                    entries = OLYCameraPlaybackTrait.this.camera.callWithCommands(
                        new OLYCamera.TransformCallback<List<OLYCameraFileInfo>, CameraApi>() {
                            @Override
                            public
                            List<OLYCameraFileInfo> apply(CameraApi commands) throws Exception {
                                // Lists the top level of /DCIM. The entries of interest there are
                                // directories, and the files are read one level further down.
                                return commands.getContentList("/DCIM", 10.0, null);
                            }
                        });
                }
                catch (Exception ex) {
                    // Any exception from the request, whatever its type, is wrapped in
                    // OLYCameraKitException before it is reported, so listeners see a single error
                    // type.
                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                if (entries == null) {
                    throw new AssertionError();
                }

                // The enhanced for loop holds an iterator over the /DCIM list taken at loop start.
                // Reassigning entries inside the loop does not change which list is iterated.
                for (OLYCameraFileInfo entry : entries) {
                    // Non-directory entries at the top level are skipped, so a file stored
                    // directly in /DCIM is never included in the result.
                    if (entry.getFiletype() != OLYCameraFileInfo.Filetype.Directory) {
                        continue;
                    }

                    // The full directory path is the entry's parent path plus "/" plus its name.
                    // For example, an entry with directory path "/DCIM" and filename "100X"
                    // becomes "/DCIM/100X".
                    final String dirPath = entry.getDirectoryPath() + "/" + entry.getFilename();

                    try {
                        entries = OLYCameraPlaybackTrait.this.camera.callWithCommands(
                            new OLYCamera.TransformCallback<List<OLYCameraFileInfo>, CameraApi>() {
                                @Override
                                public
                                List<OLYCameraFileInfo> apply(CameraApi commands) throws Exception {
                                    return commands.getContentList(dirPath, 10.0, null);
                                }
                            });
                    }
                    catch (Exception ex) {
                        OLYCameraKitException error = new OLYCameraKitException(ex);

                        OLYCameraLog.e(error.getMessage());

                        if (listener != null) {
                            listener.onErrorOccurred(error);
                        }
                        return;
                    }

                    if (entries == null) {
                        throw new AssertionError();
                    }

                    // Only entries whose type is File are kept. Directories nested below a
                    // subdirectory are skipped, so the search goes exactly one level below /DCIM.
                    for (OLYCameraFileInfo file : entries) {
                        if (file.getFiletype() != OLYCameraFileInfo.Filetype.File) {
                            continue;
                        }

                        contents.add(file);
                    }
                }

                // If /DCIM has no subdirectories, or they hold no files, onCompleted receives an
                // empty list rather than null.
                if (listener != null) {
                    listener.onCompleted(contents);
                }
            }
        });
    }

    /**
     * Downloads the thumbnail of a content.
     *
     * @param path
     *     the path of the content.
     * @param listener
     *     a listener that is requested to deliver the result of the operation although it can be {@code null}.
     */
    @SuppressWarnings("unused")
    public
    void downloadContentThumbnail(final String path, final OLYCamera.DownloadImageCallback listener) {
        // Fetches a thumbnail in three progress stages: 0.0 before the request, relayed progress
        // during it, and 1.0 after it. A consumed frame at any stage cancels the fetch. Data and
        // attributes go to onCompleted.
        OLYCameraLog.i("path=%s", path);

        if (!this.camera.isConnected()) {
            OLYCameraKitException error = new OLYCameraKitException("The instance is not connected to the camera.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (!this.camera.isWifi()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the instance is " +
                "connected to the camera over Wi-Fi.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        // Like the listing, thumbnails may be fetched in recording mode as well as playback mode.
        if (!this.camera.isPlayback() && !this.camera.isRecordingMode()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the camera entered " +
                "'OLYCamera.RunMode#Playback' mode.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        // The path is checked only after the connection and mode checks, so a disconnected camera
        // is reported ahead of a bad path. Both null and "" are rejected.
        if ((path == null) || (path.length() == 0)) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'path' is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }

        this.camera.runOnNotifier(new Runnable() {
            @Override
            public
            void run() {
                Packet response = null;

                // This 0.0 progress event gives the listener a chance to cancel before any request
                // is sent. If it consumes the event, the request is never issued.
                if (listener != null) {
                    LiveViewFrame event = new LiveViewFrame(0.0f, true);

                    listener.onProgress(event);

                    if (event.isConsumed()) {
                        OLYCameraLog.w("Cancel downloading a thumbnail.");

                        OLYCameraKitException error = new OLYCameraKitException("Request is canceled by user action.");

                        OLYCameraLog.e(error.getMessage());

                        if (listener != null) {
                            listener.onErrorOccurred(error);
                        }
                        return;
                    }
                }

                try {
                    response = OLYCameraPlaybackTrait.this.camera.callWithCommands(
                        new OLYCamera.TransformCallback<Packet, CameraApi>() {
                            @Override
                            public
                            Packet apply(CameraApi commands) throws Exception {
                                // Each frame from getThumbnail is copied into a new LiveViewFrame
                                // with the same scale and completion flag before the listener sees
                                // it. Consuming that copy calls markConsumed on the original,
                                // which is how a cancel reaches the running request.
                                return commands.getThumbnail(path, 10.0, new ProgressListener() {
                                    @Override
                                    public
                                    void onProgress(LiveViewFrame frame) {
                                        if (listener != null) {
                                            LiveViewFrame event = new LiveViewFrame(
                                                frame.getScale(), frame.isComplete());

                                            listener.onProgress(event);

                                            if (event.isConsumed()) {
                                                OLYCameraLog.w("Cancel downloading a thumbnail.");

                                                frame.markConsumed();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                }
                catch (Exception ex) {
                    // A cancel made during transfer arrives here as whatever exception
                    // getThumbnail raises, and it is reported like any other request failure.
                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                if (response == null) {
                    throw new AssertionError();
                }

                // A final 1.0 event follows a successful fetch. Consuming it discards the data
                // already received and reports a cancellation error instead of onCompleted.
                if (listener != null) {
                    LiveViewFrame event = new LiveViewFrame(1.0f, true);

                    listener.onProgress(event);

                    if (event.isConsumed()) {
                        OLYCameraLog.w("Cancel downloading a thumbnail.");

                        OLYCameraKitException error = new OLYCameraKitException("Request is canceled by user action.");

                        OLYCameraLog.e(error.getMessage());

                        if (listener != null) {
                            listener.onErrorOccurred(error);
                        }
                        return;
                    }
                }

                if (listener != null) {
                    // The packet's data and its attributes are passed together. Without a
                    // listener, the fetched thumbnail is simply dropped.
                    listener.onCompleted(response.getData(), response.getAttributes());
                }
            }
        });
    }

    /**
     * Downloads the reduced image of a content.
     *
     * @param path
     *     the path of the content.
     * @param listener
     *     a listener that is requested to deliver the result of the operation although it can be {@code null}.
     */
    @SuppressWarnings("unused")
    public
    void downloadContentScreennail(final String path, final OLYCamera.DownloadImageCallback listener) {
        // Fetches a reduced image using the same three-stage progress and cancel scheme as the
        // thumbnail download. The difference is that only playback mode is accepted.
        OLYCameraLog.i("path=%s", path);

        if (!this.camera.isConnected()) {
            OLYCameraKitException error = new OLYCameraKitException("The instance is not connected to the camera.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (!this.camera.isWifi()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the instance is " +
                "connected to the camera over Wi-Fi.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        // Unlike the thumbnail and listing operations, recording mode is rejected here: only
        // isPlayback passes this check.
        if (!this.camera.isPlayback()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the camera entered " +
                "'OLYCamera.RunMode#Playback' mode.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if ((path == null) || (path.length() == 0)) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'path' is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }

        this.camera.runOnNotifier(new Runnable() {
            @Override
            public
            void run() {
                Packet response = null;

                // The 0.0 pre-request event works as in the thumbnail flow: consuming it ends the
                // operation with a cancellation error and sends no request.
                if (listener != null) {
                    LiveViewFrame event = new LiveViewFrame(0.0f, true);

                    listener.onProgress(event);

                    if (event.isConsumed()) {
                        OLYCameraLog.w("Cancel downloading a reduced image.");

                        OLYCameraKitException error = new OLYCameraKitException("Request is canceled by user action.");

                        OLYCameraLog.e(error.getMessage());

                        if (listener != null) {
                            listener.onErrorOccurred(error);
                        }
                        return;
                    }
                }

                try {
                    response = OLYCameraPlaybackTrait.this.camera.callWithCommands(
                        new OLYCamera.TransformCallback<Packet, CameraApi>() {
                            @Override
                            public
                            Packet apply(CameraApi commands) throws Exception {
                                // Progress frames from getScreennail are copied for the listener,
                                // and a consumed copy marks the underlying frame consumed so the
                                // transfer can stop.
                                return commands.getScreennail(path, 10.0, new ProgressListener() {
                                    @Override
                                    public
                                    void onProgress(LiveViewFrame frame) {
                                        if (listener != null) {
                                            LiveViewFrame event = new LiveViewFrame(
                                                frame.getScale(), frame.isComplete());

                                            listener.onProgress(event);

                                            if (event.isConsumed()) {
                                                OLYCameraLog.w("Cancel downloading a reduced image.");

                                                frame.markConsumed();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                }
                catch (Exception ex) {
                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                if (response == null) {
                    throw new AssertionError();
                }

                // Consuming the closing 1.0 event turns a finished download into a cancellation
                // error. The fetched packet is not delivered in that case.
                if (listener != null) {
                    LiveViewFrame event = new LiveViewFrame(1.0f, true);

                    listener.onProgress(event);

                    if (event.isConsumed()) {
                        OLYCameraLog.w("Cancel downloading a reduced image.");

                        OLYCameraKitException error = new OLYCameraKitException("Request is canceled by user action.");

                        OLYCameraLog.e(error.getMessage());

                        if (listener != null) {
                            listener.onErrorOccurred(error);
                        }
                        return;
                    }
                }

                if (listener != null) {
                    listener.onCompleted(response.getData(), response.getAttributes());
                }
            }
        });
    }

    /**
     * Downloads an image, optionally resized.
     *
     * @param path
     *     the path of the content.
     * @param resize
     *     the size to resize to (1024, 1600, 1920 or 2048), or {@link Float#MAX_VALUE} for no resizing.
     * @param listener
     *     a listener that is requested to deliver the result of the operation although it can be {@code null}.
     */
    @SuppressWarnings("unused")
    public
    void downloadImage(final String path, final float resize, final OLYCamera.DownloadImageCallback listener) {
        // The log shows resize as "none" when it is Float.MAX_VALUE, and otherwise as a
        // %f-formatted number. For example, 1600f is logged as "1600.000000" in most locales.
        OLYCameraLog.i(
            "path=%s, resize=%s",
            path,
            (resize == Float.MAX_VALUE) ? ("none") : (String.format("%f", resize)));

        if (!this.camera.isConnected()) {
            OLYCameraKitException error = new OLYCameraKitException("The instance is not connected to the camera.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }

        if (!this.camera.isWifi()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the instance is " +
                "connected to the camera over Wi-Fi.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        // Accepted in playback mode or recording mode; the resize checks below narrow what
        // recording mode may request.
        if (!this.camera.isPlayback() && !this.camera.isRecordingMode()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the camera entered " +
                "'OLYCamera.RunMode#Playback' mode.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if ((path == null) || (path.length() == 0)) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'path' is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }

        // The accepted resize values are the four CameraHttpClient size constants plus
        // Float.MAX_VALUE, which means no resizing. The list is built by an anonymous ArrayList
        // subclass with an instance initializer.
        List<Float> validResize = new ArrayList<Float>() {
            private static final long serialVersionUID = 8497083491877445835L;

            {
                add(CameraHttpClient.SIZE_1024);
                add(CameraHttpClient.SIZE_1600);
                add(CameraHttpClient.SIZE_1920);
                add(CameraHttpClient.SIZE_2048);
                add(Float.MAX_VALUE);
            }
        };

        // contains boxes resize and compares with Float.equals, so only an exact match passes. A
        // value between two sizes, or one off by a fraction, is rejected.
        if (!validResize.contains(resize)) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'resize' is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        // In recording mode only the no-resize value is allowed. A resized request in recording
        // mode is rejected, even though the value itself is in the accepted list.
        if (this.camera.isRecordingMode() && (resize != Float.MAX_VALUE)) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'resize' is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }

        // A local holder class gives the anonymous callbacks below a mutable boolean. Captured
        // locals must be effectively final, so a plain boolean could not be set after capture.
        class Flag {
            boolean enabled = false;
        }

        final Flag flag = new Flag();

        // The flag is true only in playback mode. It is passed to getContent as its second
        // argument, and in recording mode getContent receives false.
        if (this.camera.isPlayback()) {
            flag.enabled = true;
        }

        this.camera.runOnNotifier(new Runnable() {
            @Override
            public
            void run() {
                Packet response = null;

                try {
                    // Float.MAX_VALUE selects getContent with 60.0 as its third argument. Any
                    // other accepted size selects getResizedImage with resize and 10.0.
                    if (resize == Float.MAX_VALUE) {
                        response = OLYCameraPlaybackTrait.this.camera.callWithCommands(
                            new OLYCamera.TransformCallback<Packet, CameraApi>() {
                                @Override
                                public
                                Packet apply(CameraApi commands) throws Exception {
                                    // Full-size progress frames are copied for the listener the
                                    // same way as elsewhere. Consuming a copy marks the source
                                    // frame consumed.
                                    return commands.getContent(path, flag.enabled, 60.0, new ProgressListener() {
                                        @Override
                                        public
                                        void onProgress(LiveViewFrame frame) {
                                            if (listener != null) {
                                                LiveViewFrame event = new LiveViewFrame(
                                                    frame.getScale(), frame.isComplete());

                                                listener.onProgress(event);

                                                if (event.isConsumed()) {
                                                    OLYCameraLog.w("Cancel downloading an image.");

                                                    frame.markConsumed();
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                    }
                    else {
                        response = OLYCameraPlaybackTrait.this.camera.callWithCommands(
                            new OLYCamera.TransformCallback<Packet, CameraApi>() {
                                @Override
                                public
                                Packet apply(CameraApi commands) throws Exception {
                                    // A resized download passes the size value straight to
                                    // getResizedImage. The value already matched one of the four
                                    // size constants above.
                                    return commands.getResizedImage(path, resize, 10.0, new ProgressListener() {
                                        @Override
                                        public
                                        void onProgress(LiveViewFrame frame) {
                                            if (listener != null) {
                                                LiveViewFrame event = new LiveViewFrame(
                                                    frame.getScale(), frame.isComplete());

                                                listener.onProgress(event);

                                                if (event.isConsumed()) {
                                                    OLYCameraLog.w("Cancel downloading an image.");

                                                    frame.markConsumed();
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                    }
                }
                catch (Exception ex) {
                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                if (response == null) {
                    throw new AssertionError();
                }

                // Unlike the thumbnail and reduced-image flows, no 0.0 or 1.0 bracketing events
                // are sent here. Progress comes only from the frames relayed during the transfer.
                if (listener != null) {
                    listener.onCompleted(response.getData(), response.getAttributes());
                }
            }
        });
    }

    /**
     * Downloads a content file.
     *
     * @param path
     *     the path of the content.
     * @param listener
     *     a listener that is requested to deliver the result of the operation although it can be {@code null}.
     */
    @SuppressWarnings("unused")
    public
    void downloadContent(final String path, final OLYCamera.DownloadContentCallback listener) {
        // Downloads a whole file and hands its bytes to onCompleted without attributes. Only
        // playback mode is accepted.
        OLYCameraLog.i("path=%s", path);

        if (!this.camera.isConnected()) {
            OLYCameraKitException error = new OLYCameraKitException("The instance is not connected to the camera.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (!this.camera.isWifi()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the instance is " +
                "connected to the camera over Wi-Fi.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (!this.camera.isPlayback()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the camera entered " +
                "'OLYCamera.RunMode#Playback' mode.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if ((path == null) || (path.length() == 0)) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'path' is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }

        class Flag {
            boolean enabled = false;
        }

        final Flag flag = new Flag();

        // The suffix test lowercases with Locale.ENGLISH, so the result does not depend on the
        // device locale's case rules. For example, "P1.JPG" and "p1.orf" set the flag, while
        // "clip.MOV" leaves it false.
        if (path.toLowerCase(Locale.ENGLISH).endsWith(".jpg") ||
            path.toLowerCase(Locale.ENGLISH).endsWith(".orf"))
        {
            flag.enabled = true;
        }

        this.camera.runOnNotifier(new Runnable() {
            @Override
            public
            void run() {
                Packet response = null;

                try {
                    response = OLYCameraPlaybackTrait.this.camera.callWithCommands(
                        new OLYCamera.TransformCallback<Packet, CameraApi>() {
                            @Override
                            public
                            Packet apply(CameraApi commands) throws Exception {
                                // The flag computed from the file suffix becomes getContent's
                                // second argument, so whether it is set depends only on the path's
                                // extension here.
                                return commands.getContent(path, flag.enabled, 60.0, new ProgressListener() {
                                    @Override
                                    public
                                    void onProgress(LiveViewFrame frame) {
                                        if (listener != null) {
                                            LiveViewFrame event = new LiveViewFrame(
                                                frame.getScale(), frame.isComplete());

                                            listener.onProgress(event);

                                            if (event.isConsumed()) {
                                                OLYCameraLog.w("Cancel downloading a file.");

                                                frame.markConsumed();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                }
                catch (Exception ex) {
                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                if (response == null) {
                    throw new AssertionError();
                }

                if (listener != null) {
                    // Only the packet data is delivered, because
                    // DownloadContentCallback.onCompleted takes no attributes argument.
                    listener.onCompleted(response.getData());
                }
            }
        });
    }

    /**
     * Downloads a content file, delivering its data piece by piece.
     *
     * @param path
     *     the path of the content.
     * @param listener
     *     a listener that is requested to deliver the result of the operation although it can be {@code null}.
     */
    @SuppressWarnings("unused")
    public
    void downloadLargeContent(final String path, final OLYCamera.DownloadLargeContentCallback listener) {
        // Streams a file piece by piece. Each received chunk goes to onProgress together with a
        // progress event, and onCompleted takes no arguments once getLargeContent returns.
        OLYCameraLog.i("path=%s", path);

        if (!this.camera.isConnected()) {
            OLYCameraKitException error = new OLYCameraKitException("The instance is not connected to the camera.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (!this.camera.isWifi()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the instance is " +
                "connected to the camera over Wi-Fi.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (!this.camera.isPlayback()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the camera entered " +
                "'OLYCamera.RunMode#Playback' mode.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if ((path == null) || (path.length() == 0)) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'path' is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }

        this.camera.runOnNotifier(new Runnable() {
            @Override
            public
            void run() {
                try {
                    OLYCameraPlaybackTrait.this.camera.callWithCommands(
                        new OLYCamera.TransformCallback<Void, CameraApi>() {
                            @Override
                            public
                            Void apply(CameraApi commands) throws Exception {
                                // getLargeContent's return value is not used. The file content
                                // arrives only through the frames passed to this progress
                                // listener.
                                commands.getLargeContent(path, 60.0, new ProgressListener() {
                                    @Override
                                    public
                                    void onProgress(LiveViewFrame frame) {
                                        // With no listener, chunks are neither kept nor forwarded,
                                        // and the download still runs to the end.
                                        if (listener == null) {
                                            return;
                                        }

                                        // The chunk bytes come from the camera's frame, and a
                                        // separate copy of scale and completion is built for the
                                        // listener. Cancellation is signalled by consuming that
                                        // copy.
                                        byte[] bytes = frame.getData();
                                        LiveViewFrame event = new LiveViewFrame(
                                            frame.getScale(), frame.isComplete());

                                        listener.onProgress(bytes, event);

                                        if (event.isConsumed()) {
                                            OLYCameraLog.w("Cancel downloading a file.");

                                            frame.markConsumed();
                                        }
                                    }
                                });

                                // The TransformCallback is typed Void, so it returns null. The
                                // apply method exists only to run the streaming request inside
                                // callWithCommands.
                                return null;
                            }
                        });
                }
                catch (Exception ex) {
                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                // onCompleted runs only if getLargeContent returned without throwing. A cancel
                // made through a consumed frame reaches the catch block above if the request
                // throws on cancellation.
                if (listener != null) {
                    listener.onCompleted();
                }
            }
        });
    }

    /**
     * Counts the contents stored in the camera.
     *
     * @return the number of contents stored
     * <strong>The method blocks.</strong>
     * @throws OLYCameraKitException
     *     if the camera is not ready for the operation or the request fails.
     */
    @SuppressWarnings("unused")
    public
    int countNumberOfContents() throws OLYCameraKitException {
        // Blocks the calling thread. Failed checks and request failures are thrown as
        // OLYCameraKitException instead of going to a listener.
        int count;

        OLYCameraLog.i("");

        if (!this.camera.isConnected()) {
            OLYCameraKitException error = new OLYCameraKitException("The instance is not connected to the camera.");

            OLYCameraLog.e(error.getMessage());

            throw error;
        }
        if (!this.camera.isWifi()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the instance is " +
                "connected to the camera over Wi-Fi.");

            OLYCameraLog.e(error.getMessage());

            throw error;
        }
        // Counting is allowed in recording mode as well as playback mode, like the listing and
        // thumbnail operations.
        if (!this.camera.isPlayback() && !this.camera.isRecordingMode()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the camera entered " +
                "'OLYCamera.RunMode#Playback' mode.");

            OLYCameraLog.e(error.getMessage());

            throw error;
        }

        try {
            count = this.camera.callWithCommands(new OLYCamera.TransformCallback<Integer, CameraApi>() {
                @Override
                public
                Integer apply(CameraApi commands) throws Exception {
                    // The count comes straight from getContentCount, and Java unboxes it to int on
                    // return. A null Integer from the request would raise NullPointerException
                    // inside this try and be rethrown wrapped.
                    return commands.getContentCount(10.0);
                }
            });
        }
        catch (Exception ex) {
            // Any request failure is wrapped, logged with an extra warning, and rethrown, so count
            // is never returned unset.
            OLYCameraKitException error = new OLYCameraKitException(ex);

            OLYCameraLog.e(error.getMessage());

            OLYCameraLog.w("The value that the mothod returns is not trusted.");

            throw error;
        }

        return count;
    }

    /**
     * Inquires the information of a content.
     *
     * @param path
     *     the path of the content.
     * @return the information of the content
     * <strong>The method blocks.</strong>
     * @throws OLYCameraKitException
     *     if the camera is not ready for the operation, the path is invalid or the request fails.
     */
    @SuppressWarnings("unused")
    public
    Map<String, Object> inquireContentInformation(final String path) throws OLYCameraKitException {
        // Blocks and returns a property map for one file. Movie paths use getMovieFileInfo and all
        // other paths use getImageInfo.
        OLYCameraLog.i("path=%s", path);

        if (!this.camera.isConnected()) {
            OLYCameraKitException error = new OLYCameraKitException("The instance is not connected to the camera.");

            OLYCameraLog.e(error.getMessage());

            throw error;
        }
        if (!this.camera.isWifi()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the instance is " +
                "connected to the camera over Wi-Fi.");

            OLYCameraLog.e(error.getMessage());

            throw error;
        }
        if (!this.camera.isPlayback()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the camera entered " +
                "'OLYCamera.RunMode#Playback' mode.");

            OLYCameraLog.e(error.getMessage());

            throw error;
        }

        if ((path == null) || (path.length() == 0)) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'path' is invalid.");

            OLYCameraLog.e(error.getMessage());

            throw error;
        }

        Map<String, Object> information;

        boolean movie = false;

        // The movie test is case-sensitive and accepts only ".mov" or ".MOV". For example, "a.Mov"
        // is routed to getImageInfo.
        if (path.endsWith(".mov") || path.endsWith(".MOV")) {
            movie = true;
        }

        try {
            // A final copy of movie is needed because the anonymous callback can capture only
            // effectively final locals.
            final boolean isMovie = movie;
            information = this.camera.callWithCommands(new OLYCamera.TransformCallback<Map<String, Object>, CameraApi>() {
                @Override
                public
                Map<String, Object> apply(CameraApi commands) throws Exception {
                    if (isMovie == true) {
                        return commands.getMovieFileInfo(path, 10.0);
                    }
                    else {
                        return commands.getImageInfo(path, 10.0);
                    }
                }
            });
        }
        catch (Exception ex) {
            OLYCameraKitException error = new OLYCameraKitException(ex);

            OLYCameraLog.e(error.getMessage());

            throw error;
        }

        // A null map from either request is treated as impossible, and an AssertionError is thrown
        // instead of returning null.
        if (information == null) {
            throw new AssertionError();
        }

        return information;
    }

    /**
     * Uploads an image to the camera.
     *
     * @param imageData
     *     the image data to upload.
     * @param imageWidth
     *     the width of the image.
     * @param imageHeight
     *     the height of the image.
     * @param createdDate
     *     the creation date of the image.
     * @param modifiedDate
     *     the modification date of the image.
     * @param listener
     *     a listener that is requested to deliver the result of the operation although it can be {@code null}.
     */
    @SuppressWarnings("unused")
    public
    void uploadImage(final byte[] imageData, final int imageWidth, final int imageHeight,
                     final Date createdDate, final Date modifiedDate, final OLYCamera.ProgressCallback listener) {
        // Only the length of imageData is logged, or 0 when it is null, so the image bytes never
        // reach the log.
        OLYCameraLog.i(
            "imageData=%d, imageWidth=%d, imageHeight=%d, createdDate=%s, modifiedDate=%s",
            (imageData != null) ? (imageData.length) : (0),
            imageWidth,
            imageHeight,
            createdDate,
            modifiedDate);

        if (!this.camera.isConnected()) {
            OLYCameraKitException error = new OLYCameraKitException("The instance is not connected to the camera.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (!this.camera.isWifi()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the instance is " +
                "connected to the camera over Wi-Fi.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        // Uploading requires playback mode; recording mode is rejected.
        if (!this.camera.isPlayback()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the camera entered " +
                "'OLYCamera.RunMode#Playback' mode.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        // An empty array is rejected the same way as null, so the camera-side size checks below
        // always see at least one byte.
        if ((imageData == null) || (imageData.length == 0)) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'imageData' is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        // Width and height must both be at least 1. Zero or negative values fail before anything
        // is scheduled.
        if (imageWidth <= 0) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'imageWidth' " +
                "is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (imageHeight <= 0) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'imageHeight' " +
                "is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        // Both dates are required, because postWriteback receives them directly.
        if (createdDate == null) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'createdDate' " +
                "is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (modifiedDate == null) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'modifiedDate' " +
                "is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }

        this.camera.runOnNotifier(new Runnable() {
            @Override
            public
            void run() {
                // The write-back waiter is started before the first request. Each return after
                // this point stops it before the error or the completion is reported.
                EventQueue receiver = OLYCameraPlaybackTrait.this.camera.getWriteBackWaiter();
                PushEvent event;

                receiver.start();

                Map<String, Object> limits;

                try {
                    limits = OLYCameraPlaybackTrait.this.camera.callWithCommands(
                        new OLYCamera.TransformCallback<Map<String, Object>, CameraApi>() {
                            @Override
                            public
                            Map<String, Object> apply(CameraApi commands) throws Exception {
                                // The camera's limits come back as a map. The code below reads
                                // "maxdatasize" as a decimal string and "maxresolution" as a
                                // string for parsePoint.
                                return commands.getWritebackSize(10.0);
                            }
                        });
                }
                catch (Exception ex) {
                    receiver.stop();
                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                if (limits == null) {
                    throw new AssertionError();
                }

                // Integer.parseInt needs the entry to be present and to hold decimal digits. A
                // missing entry or non-numeric text throws NumberFormatException, and the cast
                // needs a String value.
                int maxdatasize = Integer.parseInt((String) limits.get("maxdatasize"));

                // The upload is rejected when the data is larger than the limit, and accepted when
                // it is equal. For example, a limit of 1000 with 1001 bytes fails, while 1000
                // bytes passes.
                if (imageData.length > maxdatasize) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'imageDsata' " +
                        "is invalid.");

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }

                    return;
                }

                // A null Point from parsePoint means the camera's resolution entry could not be
                // read, and it is reported as an unexpected camera value.
                Point maxresolution = CameraHttpClient.parsePoint((String) limits.get("maxresolution"));

                if (maxresolution == null) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException("The camera has returned a value that " +
                        "is broken or a value of the unexpected.");

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                // Each dimension is compared separately and inclusively. With a limit of (1920,
                // 1080), 1920x1080 passes, while 2000x1000 fails because the width exceeds the
                // limit.
                if ((imageWidth > maxresolution.x) || (imageHeight > maxresolution.y)) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException("The value for parameters 'imageWidth' " +
                        "and 'imageHeight' are invalid.");

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                int option;

                try {
                    option = OLYCameraPlaybackTrait.this.camera.callWithCommands(
                        new OLYCamera.TransformCallback<Integer, CameraApi>() {
                            @Override
                            public
                            Integer apply(CameraApi commands) throws Exception {
                                // Asks the camera how many images of this byte length it can take.
                                // The answer gates the upload below.
                                return commands.getWritableCount(imageData.length, 10.0);
                            }
                        });
                }
                catch (Exception ex) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                // A writable count of zero or less means the camera will not accept the image, and
                // nothing is posted.
                if (option <= 0) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException("Uploading any image is not permitted.");

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                try {
                    OLYCameraPlaybackTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                        @Override
                        public
                        Void apply(CameraApi commands) throws Exception {
                            // The device's current default time zone is sent together with the two
                            // dates.
                            commands.postWriteback(
                                imageData, createdDate, modifiedDate, TimeZone.getDefault(), 60.0);

                            return null;
                        }
                    });
                }
                catch (Exception ex) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                // Wait for the end of the transfer, reporting progress; a null event means a timeout.
                for (event = null; event == null;) {
                    try {
                        // Each poll passes 10000L. A TimeoutException or a null event leaves event
                        // null and ends the wait, which is reported as a timeout below.
                        event = receiver.poll(10000L);
                    }
                    catch (TimeoutException ex) {
                        break;
                    }

                    if (event == null) {
                        break;
                    }

                    // Only EndWriteBackTransfer exits the loop with a non-null event. That is the
                    // sole path from this loop to the status refresh and onCompleted.
                    if (event.getType() == PushEvent.EventType.EndWriteBackTransfer) {
                        break;
                    }

                    // Events other than progress and the end event are discarded. Event is reset
                    // to null so the loop condition keeps waiting.
                    if (event.getType() != PushEvent.EventType.ProgressRate) {
                        event = null;
                        continue;
                    }

                    // Progress events carry a ProcessingResponse. Its ratio is passed to the
                    // listener in a frame marked not complete, and consuming that frame has no
                    // effect on the upload.
                    Response.ProcessingResponse processingResponse = (Response.ProcessingResponse) event.getPayload();
                    float progress = processingResponse.getRatio();

                    if (listener != null) {
                        listener.onProgress(new LiveViewFrame(progress, false));
                    }

                    // Resetting event is what keeps the loop running. Leaving it non-null would
                    // end the loop as though the transfer had finished.
                    event = null;
                }

                if (event == null) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException("The camera did not respond in time.");

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                Map<String, Object> status;

                try {
                    status = OLYCameraPlaybackTrait.this.camera.callWithCommands(
                        new OLYCamera.TransformCallback<Map<String, Object>, CameraApi>() {
                            @Override
                            public
                            Map<String, Object> apply(CameraApi commands) throws Exception {
                                // After the transfer, the camera state is fetched again so the
                                // status trait reflects any change the upload caused.
                                return commands.getState(10.0);
                            }
                        });
                }
                catch (Exception ex) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                // This refresh happens before the waiter is stopped and before onCompleted, so a
                // listener sees updated status when it is called.
                OLYCameraPlaybackTrait.this.camera.getStatusTrait().updateWithCommandResultOfGetState(status);

                receiver.stop();

                if (listener != null) {
                    listener.onCompleted();
                }
            }
        });
    }

    /**
     * Develops a RAW image in the camera.
     *
     * @param path
     *     the path of the content.
     * @param parameters
     *     the development parameters.
     * @param preview
     *     whether the developed preview image is downloaded.
     * @param listener
     *     a listener that is requested to deliver the result of the operation although it can be {@code null}.
     */
    @SuppressWarnings("unused")
    public
    void developRawImage(final String path, final String parameters, final boolean preview,
                         final OLYCamera.DownloadImageCallback listener) {
        // Asks the camera to develop a RAW file with the given parameter string, waits for the end
        // event, refreshes status, and, when preview is true, downloads the developed preview.
        OLYCameraLog.i("path=%s, parameters=%s, preview=%s", path, parameters, String.valueOf(preview));

        if (!this.camera.isConnected()) {
            OLYCameraKitException error = new OLYCameraKitException("The instance is not connected to the camera.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }

        if (!this.camera.isWifi()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the instance is " +
                "connected to the camera over Wi-Fi.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (!this.camera.isPlayback()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the camera entered " +
                "'OLYCamera.RunMode#Playback' mode.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if ((path == null) || (path.length() == 0)) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'path' is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        // Only null parameters are rejected. An empty string is passed to editRaw unchanged.
        if (parameters == null) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'parameterss' is " +
                "invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }

        this.camera.runOnNotifier(new Runnable() {
            @Override
            public
            void run() {
                // Uses the progress waiter rather than the write-back waiter. It is started before
                // editRaw and stopped on each return path below.
                EventQueue receiver = OLYCameraPlaybackTrait.this.camera.getProgressWaiter();
                PushEvent event;

                receiver.start();

                try {
                    OLYCameraPlaybackTrait.this.camera.callWithCommands(
                        new OLYCamera.TransformCallback<Void, CameraApi>() {
                            @Override
                            public
                            Void apply(CameraApi commands) throws Exception {
                                commands.editRaw(path, parameters, preview, 10.0);

                                return null;
                            }
                        });
                }
                catch (Exception ex) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                // Wait for the end of the development, reporting progress; a null event means a timeout.
                for (event = null; event == null;) {
                    try {
                        // Same polling rule as the upload: a timeout or null event leaves event
                        // null and produces the timeout error.
                        event = receiver.poll(10000L);
                    }
                    catch (TimeoutException ex) {
                        break;
                    }

                    if (event == null) {
                        break;
                    }

                    // EndEditingRawImage is the only event that ends the loop with a non-null
                    // event and lets the method continue.
                    if (event.getType() == PushEvent.EventType.EndEditingRawImage) {
                        break;
                    }

                    // Progress events are reported without a cancel option; other event types fall
                    // through and are dropped by the reset below.
                    if (event.getType() == PushEvent.EventType.ProgressRate) {
                        Response.ProcessingResponse processingResponse = (Response.ProcessingResponse) event.getPayload();
                        float progress = processingResponse.getRatio();

                        if (listener != null) {
                            listener.onProgress(new LiveViewFrame(progress, false));
                        }
                    }

                    event = null;
                }

                if (event == null) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException("The camera did not respond in time.");

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                Map<String, Object> status;

                try {
                    status = OLYCameraPlaybackTrait.this.camera.callWithCommands(
                        new OLYCamera.TransformCallback<Map<String, Object>, CameraApi>() {
                            @Override
                            public
                            Map<String, Object> apply(CameraApi commands) throws Exception {
                                return commands.getState(10.0);
                            }
                        });
                }
                catch (Exception ex) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                // Status is refreshed after development completes and before any preview is
                // fetched.
                OLYCameraPlaybackTrait.this.camera.getStatusTrait().updateWithCommandResultOfGetState(status);

                Packet response = null;

                // The preview packet is requested only when preview is true. Otherwise response
                // stays null.
                if (preview) {
                    try {
                        response = OLYCameraPlaybackTrait.this.camera.callWithCommands(
                            new OLYCamera.TransformCallback<Packet, CameraApi>() {
                                @Override
                                public
                                Packet apply(CameraApi commands) throws Exception {
                                    return commands.getRawEditPreview(10.0);
                                }
                            });
                    }
                    catch (Exception ex) {
                        receiver.stop();

                        OLYCameraKitException error = new OLYCameraKitException(ex);

                        OLYCameraLog.e(error.getMessage());

                        if (listener != null) {
                            listener.onErrorOccurred(error);
                        }
                        return;
                    }
                }

                // The waiter is stopped before the listener is called on the success path, as on
                // every error path.
                receiver.stop();

                if (listener != null) {
                    if (response != null) {
                        listener.onCompleted(response.getData(), response.getAttributes());
                    }
                    else {
                        // Without a preview, onCompleted still runs, with null data and null
                        // attributes.
                        listener.onCompleted(null, null);
                    }
                }
            }
        });
    }

    /**
     * Merges video clips in the camera.
     *
     * @param parameters
     *     the merge parameters.
     * @param listener
     *     a listener that is requested to deliver the result of the operation although it can be {@code null}.
     */
    @SuppressWarnings("unused")
    public
    void mergeVideoClips(final String parameters, final OLYCamera.ProgressCallback listener) {
        // Starts a camera-side merge of video clips, relays progress with a cancel option, and
        // sends a cancel request the first time a progress frame is consumed. A successful cancel
        // ends in a cancellation error once the camera reports the end.
        OLYCameraLog.i("parameters=%s", parameters);

        if (!this.camera.isConnected()) {
            OLYCameraKitException error = new OLYCameraKitException("The instance is not connected to the camera.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (!this.camera.isWifi()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the instance is " +
                "connected to the camera over Wi-Fi.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (!this.camera.isPlayback()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the camera entered " +
                "'OLYCamera.RunMode#Playback' mode.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        // Only null parameters are rejected; any non-null string goes to mergeMovies as given.
        if (parameters == null) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'parameterss' is " +
                "invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }

        this.camera.runOnNotifier(new Runnable() {
            @Override
            public
            void run() {
                EventQueue receiver = OLYCameraPlaybackTrait.this.camera.getEditingWaiter();
                PushEvent event;

                // The initial 0.0 event comes before receiver.start, so cancelling here needs no
                // stop call. This early cancel is not logged as an error, unlike the other cancel
                // paths.
                if (listener != null) {
                    LiveViewFrame progress = new LiveViewFrame(0.0f, true);

                    listener.onProgress(progress);

                    if (progress.isConsumed()) {
                        OLYCameraLog.w("Cancel resizing video frame.");

                        OLYCameraKitException error = new OLYCameraKitException(
                            "Request is canceled by user action.");

                        if (listener != null) {
                            listener.onErrorOccurred(error);
                        }
                        return;
                    }
                }

                // The editing waiter starts only after the pre-request cancel chance, and it is
                // stopped on each return from here on.
                receiver.start();

                try {
                    OLYCameraPlaybackTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                        @Override
                        public
                        Void apply(CameraApi commands) throws Exception {
                            commands.mergeMovies(parameters, 10.0);

                            return null;
                        }
                    });
                }
                catch (Exception ex) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                // Records whether a cancel request has been accepted. Once it is true, progress is
                // no longer reported and the final outcome is a cancellation error.
                boolean suspend = false;

                // Wait for the end of the editing; a cancel request suspends it once.
                for (event = null; event == null;) {
                    try {
                        // Video editing polls with 180000L, a much larger value than the 10000L
                        // used by the upload and RAW loops.
                        event = receiver.poll(180000L);
                    }
                    catch (TimeoutException ex) {
                        break;
                    }

                    if (event == null) {
                        break;
                    }

                    // EndEditingVideo ends the loop with a non-null event. It is expected after a
                    // cancel as well, so a cancelled merge still waits for it.
                    if (event.getType() == PushEvent.EventType.EndEditingVideo) {
                        break;
                    }

                    if (event.getType() == PushEvent.EventType.ProgressRate) {
                        Response.ProcessingResponse processingResponse = (Response.ProcessingResponse) event.getPayload();
                        float progress;

                        // Progress goes to the listener only until a cancel succeeds. Later
                        // progress events are still consumed by the loop but not reported.
                        if (!suspend && (listener != null)) {
                            progress = processingResponse.getRatio();

                            LiveViewFrame stateEvent = new LiveViewFrame(progress, true);

                            listener.onProgress(stateEvent);

                            // Consuming a progress frame sends cancelMergingMovies. If that
                            // request throws, suspend stays false, so the next progress event
                            // offers the cancel again.
                            if (stateEvent.isConsumed()) {
                                try {
                                    OLYCameraPlaybackTrait.this.camera.callWithCommands(
                                        new OLYCamera.TransformCallback<Void, CameraApi>() {
                                            @Override
                                            public
                                            Void apply(CameraApi commands) throws Exception {
                                                commands.cancelMergingMovies(10.0);

                                                return null;
                                            }
                                        });

                                    suspend = true;
                                }
                                catch (Exception ex) {
                                    suspend = false;
                                }
                            }
                        }
                    }

                    // Resetting event after each non-ending event keeps the loop waiting,
                    // including after a successful cancel.
                    event = null;
                }

                if (event == null) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException("The camera did not respond in time.");

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                Map<String, Object> status;

                try {
                    status = OLYCameraPlaybackTrait.this.camera.callWithCommands(
                        new OLYCamera.TransformCallback<Map<String, Object>, CameraApi>() {
                            @Override
                            public
                            Map<String, Object> apply(CameraApi commands) throws Exception {
                                return commands.getState(10.0);
                            }
                        });
                }
                catch (Exception ex) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                // Status is refreshed after the merge ends, whether it finished normally or was
                // cancelled.
                OLYCameraPlaybackTrait.this.camera.getStatusTrait().updateWithCommandResultOfGetState(status);

                receiver.stop();

                // A merge that was cancelled successfully is reported as an error, not as
                // onCompleted, even though the camera reached its end event normally.
                if (suspend == true) {
                    OLYCameraLog.w("Cancel editing video frame.");

                    if (listener != null) {
                        OLYCameraKitException error = new OLYCameraKitException(
                            "Request is canceled by user action.");

                        listener.onErrorOccurred(error);
                    }
                }
                else if (listener != null) {
                    listener.onCompleted();
                }
            }
        });
    }

    /**
     * Resizes the frames of a video in the camera.
     *
     * @param path
     *     the path of the content.
     * @param resize
     *     the frame size to resize to; only 1280 is accepted.
     * @param frameQuality
     *     the quality of the resized video.
     * @param listener
     *     a listener that is requested to deliver the result of the operation although it can be {@code null}.
     */
    @SuppressWarnings({ "unused" })
    public
    void resizeVideoFrame(final String path, final float resize, final FrameQuality frameQuality,
                          final OLYCamera.ProgressCallback listener) {
        // Starts a camera-side resize of a video's frames with a named quality, relays progress
        // with one cancel option, and reports completion or cancellation after the camera's end
        // event and a status refresh.
        OLYCameraLog.i("path=%s, resize=%f, quality=%s", path, resize, frameQuality);

        if (!this.camera.isConnected()) {
            OLYCameraKitException error = new OLYCameraKitException("The instance is not connected to the camera.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (!this.camera.isWifi()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the instance is " +
                "connected to the camera over Wi-Fi.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (!this.camera.isPlayback()) {
            OLYCameraKitException error = new OLYCameraKitException("The operation requires that the camera entered " +
                "'OLYCamera.RunMode#Playback' mode.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        // Only 1280.0f passes this exact comparison, so every other size is rejected before the
        // path is even checked.
        if (resize != 1280.0f) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'resize' is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if ((path == null) || (path.length() == 0)) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'path' is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }
        if (resize < 1.0 || resize > 1920.0f) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'resize' is invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }

        // Maps each quality to the name sent to the camera. EnumMap.get returns null for a null
        // key, so a null frameQuality is rejected by the check below instead of throwing.
        final String qualityName = new EnumMap<FrameQuality, String>(FrameQuality.class) {
            {
                put(FrameQuality.Fine, "fine");
                put(FrameQuality.Normal, "normal");
            }
        }.get(frameQuality);

        if (qualityName == null) {
            OLYCameraKitException error = new OLYCameraKitException("The value for parameter 'quality' is " +
                "invalid.");

            OLYCameraLog.e(error.getMessage());

            if (listener != null) {
                listener.onErrorOccurred(error);
            }
            return;
        }

        this.camera.runOnNotifier(new Runnable() {
            @Override
            public
            void run() {
                // Uses the editing-video waiter, started before resizeMovie. Unlike the merge, no
                // 0.0 event is offered before the request.
                EventQueue receiver = OLYCameraPlaybackTrait.this.camera.getEditingVideoWaiter();
                PushEvent event;

                receiver.start();

                boolean suspend = false;

                try {
                    OLYCameraPlaybackTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                        @Override
                        public
                        Void apply(CameraApi commands) throws Exception {
                            // The size, the quality name and the path go to the camera together,
                            // and the outcome arrives later through the waiter's events.
                            commands.resizeMovie(path, resize, qualityName, 10.0);

                            return null;
                        }
                    });
                }
                catch (Exception ex) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                // Wait for the end of the editing; a cancel request suspends it once.
                for (event = null; event == null;) {
                    try {
                        // A null event or a TimeoutException ends the wait and leads to the
                        // timeout error below.
                        event = receiver.poll(180000L);
                    }
                    catch (TimeoutException ex) {
                        break;
                    }

                    if (event == null) {
                        break;
                    }

                    if (event.getType() == PushEvent.EventType.EndEditingVideo) {
                        break;
                    }

                    // One condition combines event type, cancel state and listener presence. Once
                    // a cancel succeeds, or with no listener, progress events are drained
                    // silently.
                    if ((event.getType() == PushEvent.EventType.ProgressRate) && (suspend == false) && (listener != null)) {
                        Response.ProcessingResponse processingResponse = (Response.ProcessingResponse) event.getPayload();
                        float progress = processingResponse.getRatio();

                        LiveViewFrame stateEvent = new LiveViewFrame(progress, true);

                        listener.onProgress(stateEvent);

                        // A consumed frame sends cancelResizingMovie. Only a request that does not
                        // throw sets suspend, so a failed cancel can be retried on a later
                        // progress event.
                        if (stateEvent.isConsumed()) {
                            try {
                                OLYCameraPlaybackTrait.this.camera.callWithCommands(
                                    new OLYCamera.TransformCallback<Void, CameraApi>() {
                                        @Override
                                        public
                                        Void apply(CameraApi commands) throws Exception {
                                            commands.cancelResizingMovie(10.0);

                                            return null;
                                        }
                                    });

                                suspend = true;
                            }
                            catch (Exception ex) {
                                suspend = false;
                            }
                        }
                    }
                    event = null;
                }

                if (event == null) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException("The camera did not respond in time.");

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                Map<String, Object> status;

                try {
                    status = OLYCameraPlaybackTrait.this.camera.callWithCommands(
                        new OLYCamera.TransformCallback<Map<String, Object>, CameraApi>() {
                            @Override
                            public
                            Map<String, Object> apply(CameraApi commands) throws Exception {
                                return commands.getState(10.0);
                            }
                        });
                }
                catch (Exception ex) {
                    receiver.stop();

                    OLYCameraKitException error = new OLYCameraKitException(ex);

                    OLYCameraLog.e(error.getMessage());

                    if (listener != null) {
                        listener.onErrorOccurred(error);
                    }
                    return;
                }

                // Camera state is refreshed before the waiter stops and before the outcome is
                // reported.
                OLYCameraPlaybackTrait.this.camera.getStatusTrait().updateWithCommandResultOfGetState(status);

                receiver.stop();

                // A resize that was cancelled successfully ends with a cancellation error, and
                // only an uncancelled resize calls onCompleted.
                if (suspend == true) {
                    OLYCameraLog.w("Cancel resizing video frame.");

                    if (listener != null) {
                        OLYCameraKitException error = new OLYCameraKitException(
                            "Request is canceled by user action.");

                        listener.onErrorOccurred(error);
                    }
                }
                else if (listener != null) {
                    listener.onCompleted();
                }
            }
        });
    }

    /**
     * Quality of a resized video.
     */
    @SuppressWarnings("unused")
    public
    enum FrameQuality {
        /**
         * Lists the two quality levels. Each maps to the lower-case name that resizeVideoFrame
         * sends to the camera.
         */
        Fine, Normal;

        @SuppressWarnings("unused")
        public static
        FrameQuality parse(String desc) {
            // Enum.valueOf needs the exact constant name. For example, "Fine" parses, "fine"
            // throws IllegalArgumentException, and null throws NullPointerException.
            return Enum.valueOf(FrameQuality.class, desc);
        }

        @SuppressWarnings("unused")
        public static
        FrameQuality[] getAll() {
            // Returns a new array on each call, so a caller that modifies it does not affect the
            // enum or other callers.
            return values().clone();
        }
    }
}
