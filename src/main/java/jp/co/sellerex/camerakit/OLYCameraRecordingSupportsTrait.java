/*
 * Wraps a camera accessor with recording-time helpers for optical zoom driving, digital zoom,
 * magnified live view and fetching the last captured image. Each public operation first checks the
 * accessor's connection state, Wi-Fi where it is required, and recording mode. It then validates
 * its arguments and this object's own flags. Only after that does it send a command through
 * callWithCommands, either directly or inside callOnNotifier or runOnNotifier. Two flags record
 * what the camera was last successfully told: drivingZoomLens and magnifyingLiveImage. start and
 * stop clear both, so stopping a drive needs a prior successful start, and the magnification
 * change, scroll and query methods need a prior successful magnification start. Failures are
 * logged and thrown as OLYCameraKitException, except in downloadLastCapturedImage, which reports
 * them to its callback.
 */
package jp.co.sellerex.camerakit;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.sellerex.camerakit.internal.Packet;

/**
 * The extension which adds recording support functions of {@link OLYCamera}.
 */
public class OLYCameraRecordingSupportsTrait {
    /**
     * Accessor through which every state query and camera command in this class goes; it is
     * assigned once, in the constructor.
     */
    private OLYCamera.RecordingSupportsAccessor camera;
    /**
     * True from a zoom-drive start that the camera answered with OK until the next successful
     * stopDrivingZoomLens, onStopDrivingZoomLens, start or stop. Both start methods refuse to run
     * while it is set, and stopDrivingZoomLens refuses to run while it is clear.
     */
    private boolean drivingZoomLens = false;
    /**
     * Set after startMagnifyingLiveImage or startMagnifyingLiveViewAtPoint return without an
     * exception, and cleared by stopMagnifyingLiveView, start or stop. It gates the change, scroll
     * and area-query methods and blocks changeDigitalZoomScale while set.
     */
    private boolean magnifyingLiveImage = false;

    /**
     * A null accessor fails the instanceof test and makes construction throw IllegalAccessError;
     * any non-null accessor passes, because the parameter already has that type.
     */
    protected OLYCameraRecordingSupportsTrait(OLYCamera.RecordingSupportsAccessor camera) {
        if (!(camera instanceof OLYCamera.RecordingSupportsAccessor)) {
            throw new IllegalAccessError();
        }
        this.camera = camera;
    }

    /**
     * Returns the local bookkeeping flag without querying the camera.
     */
    public boolean isDrivingZoomLens() {
        return this.drivingZoomLens;
    }

    /**
     * Returns the local flag only; nothing is asked of the camera.
     */
    public boolean isMagnifyingLiveImage() {
        return this.magnifyingLiveImage;
    }

    /**
     * Resets both flags so a new session begins with no zoom drive or magnification assumed;
     * nothing is sent to the camera.
     */
    public void start() {
        this.drivingZoomLens = false;
        this.magnifyingLiveImage = false;
    }

    /**
     * Same reset as start; no stop command is sent, even if a drive or magnification was recorded
     * as active.
     */
    public void stop() {
        this.drivingZoomLens = false;
        this.magnifyingLiveImage = false;
    }

    /**
     * Starts zoom lens driving.
     *
     * @param direction A driving direction.
     * @param speed A zooming speed.
     * @throws OLYCameraKitException
     */
    public void startDrivingZoomLensForDirection(OLYCamera.DrivingZoomLensDirection direction,
            OLYCamera.DrivingZoomLensSpeed speed) throws OLYCameraKitException {
        OLYCameraLog.i("direction=%s, speed=%s", direction, speed);

        // Checks run in a fixed order: connection, recording mode, arguments, shooting state, then
        // the drive flag. The first one that fails decides the exception message. Unlike the
        // magnification methods, zoom driving does not require Wi-Fi.
        if (!this.camera.isConnected()) {
            OLYCameraKitException exception = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isRecordingMode()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // The anonymous EnumMap subclass is rebuilt on each call and turns the enum into the
        // camera's command word. For a null direction, or a constant missing from the map, get
        // returns null, which is rejected below.
        final String directionValue = new EnumMap<OLYCamera.DrivingZoomLensDirection, String>(OLYCamera.DrivingZoomLensDirection.class) {{
            put(OLYCamera.DrivingZoomLensDirection.Wide, "wide");
            put(OLYCamera.DrivingZoomLensDirection.Tele, "tele");
        }}.get(direction);
        if (null == directionValue) {
            OLYCameraKitException exception = new OLYCameraKitException("The value for parameter 'direction' is invalid.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }
        // Speed maps to one of four command words; for example, Normal becomes contnormal. As with
        // direction, a null or unmapped speed yields null and an invalid-argument exception.
        final String speedValue = new EnumMap<OLYCamera.DrivingZoomLensSpeed, String>(OLYCamera.DrivingZoomLensSpeed.class) {{
            put(OLYCamera.DrivingZoomLensSpeed.Slow, "contslow");
            put(OLYCamera.DrivingZoomLensSpeed.Fast, "contfast");
            put(OLYCamera.DrivingZoomLensSpeed.Normal, "contnormal");
            put(OLYCamera.DrivingZoomLensSpeed.Burst, "burst");
        }}.get(speed);
        if (null == speedValue) {
            OLYCameraKitException exception = new OLYCameraKitException("The value for parameter 'speed' is invalid.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // A drive is not started while the accessor reports that a picture is being taken.
        if (this.camera.isTakingPicture()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation is allowed only when the camera is not performing the shooting.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // Only one drive may be active at a time, so the caller must stop the current one first.
        if (this.drivingZoomLens) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation is allowed only when the camera is not driving the zoom lens.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        try {
            // The command is issued inside a Callable handed to callOnNotifier, and the drive flag
            // is written from within that Callable. Whatever callOnNotifier throws is wrapped
            // again, logged and rethrown to the caller.
            this.camera.callOnNotifier(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    String response;
                    try {
                        response = OLYCameraRecordingSupportsTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<String, CameraApi>() {
                            @Override
                            public String apply(CameraApi cameraApi) throws Exception {
                                return cameraApi.startDrivingZoomLens(directionValue, speedValue, 10.0);
                            }
                        });
                    } catch (Exception exception) {
                        // Transport or command failures are wrapped here and leave drivingZoomLens
                        // unchanged.
                        OLYCameraKitException except = new OLYCameraKitException(exception);
                        OLYCameraLog.e(except.getMessage());
                        throw except;
                    }
                    // Anything other than the exact text OK counts as a rejection, including a
                    // null response. Calling equals on the literal avoids a NullPointerException
                    // on null.
                    if (!"OK".equals(response)) {
                        OLYCameraKitException exception = new OLYCameraKitException("The camera has rejected the operation.");
                        OLYCameraLog.e(exception.getMessage());
                        throw exception;
                    }
                    // The flag is set only after the camera accepted the command, so after a
                    // rejected start the flag stays clear and a retry is still allowed.
                    OLYCameraRecordingSupportsTrait.this.drivingZoomLens = true;
                    return null;
                }
            });
        } catch (Exception exception) {
            OLYCameraKitException except = new OLYCameraKitException(exception);
            OLYCameraLog.e(except.getMessage());
            throw except;
        }
    }

    /**
     * Starts zoom lens driving.
     *
     * @param focalLength A focal length.
     * @throws OLYCameraKitException
     */
    public void startDrivingZoomLensToFocalLength(float focalLength) throws OLYCameraKitException {
        OLYCameraLog.i("focalLength=%f", focalLength);

        if (!this.camera.isConnected()) {
            OLYCameraKitException exception = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isRecordingMode()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // Zero and negative focal lengths are refused before the camera is contacted. No upper
        // bound is checked here, so staying within the lens range is left to the camera's reply.
        if (0 >= focalLength) {
            OLYCameraKitException exception = new OLYCameraKitException("The value for parameter 'focalLength' is invalid.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (this.camera.isTakingPicture()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation is allowed only when the camera is not performing the shooting.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (this.drivingZoomLens) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation is allowed only when the camera is not driving the zoom lens.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // Follows the same callOnNotifier pattern as the direction variant, and drivingZoomLens is
        // set only on an OK reply.
        try {
            this.camera.callOnNotifier(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    String response;
                    try {
                        response = OLYCameraRecordingSupportsTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<String, CameraApi>() {
                            @Override
                            public String apply(CameraApi cameraApi) throws Exception {
                                // The focal length is forwarded unchanged, with no conversion.
                                return cameraApi.startDrivingZoomLensToFocalLength(focalLength, 10.0);
                            }
                        });
                    } catch (Exception exception) {
                        OLYCameraKitException except = new OLYCameraKitException(exception);
                        OLYCameraLog.e(except.getMessage());
                        throw except;
                    }
                    if (!"OK".equals(response)) {
                        OLYCameraKitException exception = new OLYCameraKitException("The camera has rejected the operation.");
                        OLYCameraLog.e(exception.getMessage());
                        throw exception;
                    }
                    OLYCameraRecordingSupportsTrait.this.drivingZoomLens = true;
                    return null;
                }
            });
        } catch (Exception exception) {
            OLYCameraKitException except = new OLYCameraKitException(exception);
            OLYCameraLog.e(except.getMessage());
            throw except;
        }
    }

    /**
     * Stops the zoom lens driving.
     * <p>
     * When the driving is stopped successfully, the {@link #isDrivingZoomLens()} method returns
     * {@code false}.
     *
     * @throws OLYCameraKitException
     */
    public void stopDrivingZoomLens() throws OLYCameraKitException {
        OLYCameraLog.i("");

        // Stopping needs the same connection, recording-mode and not-shooting conditions as
        // starting, but the flag check is inverted.
        if (!this.camera.isConnected()) {
            OLYCameraKitException exception = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isRecordingMode()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (this.camera.isTakingPicture()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation is allowed only when the camera is not performing the shooting.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // No stop is sent when this object has no record of an active drive. This happens, for
        // example, after start or stop reset the flag, or after onStopDrivingZoomLens has already
        // cleared it.
        if (!this.drivingZoomLens) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation is allowed only when the camera is driving the zoom lens.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        try {
            this.camera.callOnNotifier(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    String response;
                    try {
                        response = OLYCameraRecordingSupportsTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<String, CameraApi>() {
                            @Override
                            public String apply(CameraApi cameraApi) throws Exception {
                                return cameraApi.stopDrivingZoomLens(10.0);
                            }
                        });
                    } catch (Exception exception) {
                        OLYCameraKitException except = new OLYCameraKitException(exception);
                        OLYCameraLog.e(except.getMessage());
                        throw except;
                    }
                    if (!"OK".equals(response)) {
                        OLYCameraKitException exception = new OLYCameraKitException("The camera has rejected the operation.");
                        OLYCameraLog.e(exception.getMessage());
                        throw exception;
                    }
                    // Cleared only on an OK reply; a rejected stop keeps the flag set, so the
                    // caller can try again.
                    OLYCameraRecordingSupportsTrait.this.drivingZoomLens = false;
                    return null;
                }
            });
        } catch (Exception exception) {
            OLYCameraKitException except = new OLYCameraKitException(exception);
            OLYCameraLog.e(except.getMessage());
            throw except;
        }
    }

    /**
     * Handles an end-of-drive event without contacting the camera. On the notifier it clears
     * drivingZoomLens first and then calls notifyStopDrivingZoomLens, so the flag already reads
     * false when that notification runs.
     */
    public void onStopDrivingZoomLens() {
        this.camera.runOnNotifier(new Runnable() {
            @Override
            public void run() {
                OLYCameraRecordingSupportsTrait.this.drivingZoomLens = false;
                OLYCameraRecordingSupportsTrait.this.camera.notifyStopDrivingZoomLens();
            }
        });
    }

    /**
     * Obtains an available range for the digital zoom factor.
     *
     * @return An available range for the digital zoom factor. The following keys are returned:
     *         <ul>
     *         <li>{@code minimumZoomScale}: Lower limit value.</li>
     *         <li>{@code maximumZoomScale}: Upper limit value.</li>
     *         </ul>
     * @throws OLYCameraKitException
     */
    public Map<String, Float> getDigitalZoomScaleRange() throws OLYCameraKitException {
        OLYCameraLog.i("");

        if (!this.camera.isConnected()) {
            OLYCameraKitException exception = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // Digital zoom and magnification need a Wi-Fi connection as well as being connected. The
        // connection check comes first, so an unconnected instance gets that message instead.
        if (!this.camera.isWifi()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isRecordingMode()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        Map<String, Object> response;
        try {
            // The scope query runs through callOnNotifier, and the map it returns is examined
            // after that call completes.
            response = this.camera.callOnNotifier(new Callable<Map<String, Object>>() {
                @Override
                public Map<String, Object> call() throws Exception {
                    return OLYCameraRecordingSupportsTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Map<String, Object>, CameraApi>() {
                        @Override
                        public Map<String, Object> apply(CameraApi cameraApi) throws Exception {
                            return cameraApi.getDigitalZoomScope(10.0);
                        }
                    });
                }
            });
        } catch (Exception exception) {
            OLYCameraKitException except = new OLYCameraKitException(exception);
            OLYCameraLog.e(except.getMessage());
            throw except;
        }

        // Both bounds must be present before parsing, so a missing key is reported as a broken
        // reply rather than a NullPointerException.
        if (!response.containsKey("upper") || !response.containsKey("lower")) {
            OLYCameraKitException exception = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // The result map uses its own key names rather than the camera's lower and upper.
        Map<String, Float> range = new HashMap<String, Float>();
        float lower, upper;
        // Values are converted through toString, so the reply may hold them as strings or as
        // numbers. Text that is not a float produces the same broken-reply exception.
        try {
            lower = Float.parseFloat(response.get("lower").toString());
            upper = Float.parseFloat(response.get("upper").toString());
        } catch (NumberFormatException exception) {
            OLYCameraKitException except = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(except.getMessage());
            throw except;
        }
        // The camera reports scale in hundredths, so lower 100 and upper 400 become 1.0 and 4.0 in
        // the returned map.
        range.put("minimumZoomScale", lower * .01f);
        range.put("maximumZoomScale", upper * .01f);

        return range;
    }

    /**
     * Changes the digital zoom factor.
     *
     * @param scale A digital zoom factor.
     * @throws OLYCameraKitException
     */
    public void changeDigitalZoomScale(final float scale) throws OLYCameraKitException {
        OLYCameraLog.i("scale=%f", scale);

        if (!this.camera.isConnected()) {
            OLYCameraKitException exception = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isWifi()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isRecordingMode()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // Zero and negative factors are rejected locally; the real range check happens later,
        // against the bounds the camera reports.
        if (0 >= scale) {
            OLYCameraKitException exception = new OLYCameraKitException("The value for parameter 'scale' is invalid.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // Digital zoom is not changed while this object records that magnified live view is
        // active.
        if (this.magnifyingLiveImage) {
            OLYCameraKitException exception = new OLYCameraKitException("The camera already entered live prevew enlarging mode.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        String response;
        try {
            // Two commands run back to back inside the same Callable: the scope query and then, if
            // the factor fits, the change request.
            response = this.camera.callOnNotifier(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    Map<String, Object> range = OLYCameraRecordingSupportsTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Map<String, Object>, CameraApi>() {
                        @Override
                        public Map<String, Object> apply(CameraApi cameraApi) throws Exception {
                            return cameraApi.getDigitalZoomScope(10.0);
                        }
                    });
                    // Bounds are compared in factor units by scaling the camera's hundredths by
                    // 0.01. With lower 100 and upper 400, a scale of 0.5 is rejected and 2.5
                    // passes. Each bound is cast to String before parsing.
                    if (scale < 0.01 * Float.parseFloat((String)range.get("lower"))
                            || scale > 0.01 * Float.parseFloat((String)range.get("upper"))) {
                        OLYCameraKitException exception = new OLYCameraKitException("The value for parameter 'scale' is invalid.");
                        OLYCameraLog.e(exception.getMessage());
                        throw exception;
                    }
                    return OLYCameraRecordingSupportsTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<String, CameraApi>() {
                        @Override
                        public String apply(CameraApi cameraApi) throws Exception {
                            // The factor is converted back to hundredths and truncated by the int
                            // cast, so 2.5 becomes 250 and 1.237 becomes 123.
                            return cameraApi.changeDigitalZoomScale((int)(scale * 100), 10.0);
                        }
                    });
                }
            });
        } catch (Exception exception) {
            OLYCameraKitException except = new OLYCameraKitException(exception);
            OLYCameraLog.e(except.getMessage());
            throw except;
        }
        // The OK check runs after callOnNotifier returns, and no flag changes whether the camera
        // accepts or rejects.
        if (!"OK".equals(response)) {
            OLYCameraKitException exception = new OLYCameraKitException("The camera has rejected the operation.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }
    }

    /**
     * Starts live preview enlarging.
     * <p>
     * To use the Wi-Fi connection only.
     *
     * @param scale A enlarging ratio.
     * @throws OLYCameraKitException
     */
    public void startMagnifyingLiveImage(OLYCamera.MagnifyingLiveViewScale scale) throws OLYCameraKitException {
        OLYCameraLog.i("scale=%s", scale);

        if (!this.camera.isConnected()) {
            OLYCameraKitException exception = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isWifi()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isRecordingMode()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // This map of the four supported ratios to their float values is built on each call. A
        // null or unmapped scale fails containsKey and is refused.
        EnumMap<OLYCamera.MagnifyingLiveViewScale, Float> scales = new EnumMap<OLYCamera.MagnifyingLiveViewScale, Float>(OLYCamera.MagnifyingLiveViewScale.class) {{
            put(OLYCamera.MagnifyingLiveViewScale.X5, 5f);
            put(OLYCamera.MagnifyingLiveViewScale.X7, 7f);
            put(OLYCamera.MagnifyingLiveViewScale.X10, 10f);
            put(OLYCamera.MagnifyingLiveViewScale.X14, 14f);
        }};
        if (!scales.containsKey(scale)) {
            OLYCameraKitException exception = new OLYCameraKitException("The value for parameter 'scale' is invalid.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }
        // Unboxing does not meet null here, because containsKey passed and every value in the map
        // is non-null.
        final float scaleValue = scales.get(scale);

        // Starting again while already magnified only logs a warning and the command is still
        // sent, unlike the zoom-drive start methods, which refuse a second start.
        if (this.magnifyingLiveImage) {
            OLYCameraLog.w("The camera already entered live prevew enlarging mode.");
        }

        try {
            // Sent through callWithCommands without callOnNotifier, and the camera's return value
            // is not inspected, so only an exception marks failure.
            this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                @Override
                public Void apply(CameraApi cameraApi) throws Exception {
                    cameraApi.startMagnifyingLiveView(scaleValue, 10.0);
                    return null;
                }
            });
        } catch (Exception exception) {
            OLYCameraKitException except = new OLYCameraKitException(exception);
            OLYCameraLog.e(except.getMessage());
            throw except;
        }
        // Reached only when the command threw nothing.
        this.magnifyingLiveImage = true;
    }

    /**
     * Starts live preview enlarging at the given point.
     * <p>
     * To use the Wi-Fi connection only.
     *
     * @param point A point relative to the live view, each coordinate between 0 and 1.
     * @param scale A enlarging ratio.
     * @throws OLYCameraKitException
     */
    public void startMagnifyingLiveViewAtPoint(PointF point, OLYCamera.MagnifyingLiveViewScale scale) throws OLYCameraKitException {
        OLYCameraLog.i("point=%s, scale=%s", point, scale);

        if (!this.camera.isConnected()) {
            OLYCameraKitException exception = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isWifi()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isRecordingMode()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        EnumMap<OLYCamera.MagnifyingLiveViewScale, Float> scales = new EnumMap<OLYCamera.MagnifyingLiveViewScale, Float>(OLYCamera.MagnifyingLiveViewScale.class) {{
            put(OLYCamera.MagnifyingLiveViewScale.X5, 5f);
            put(OLYCamera.MagnifyingLiveViewScale.X7, 7f);
            put(OLYCamera.MagnifyingLiveViewScale.X10, 10f);
            put(OLYCamera.MagnifyingLiveViewScale.X14, 14f);
        }};
        if (!scales.containsKey(scale)) {
            OLYCameraKitException exception = new OLYCameraKitException("The value for parameter 'scale' is invalid.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }
        final float scaleValue = scales.get(scale);

        // Unit square used to validate the normalized point. RectF.contains includes the left and
        // top edges but excludes the right and bottom ones, so an x or y of 1 is refused while 0
        // is accepted.
        RectF effectiveArea = new RectF(0f, 0f, 1f, 1f);
        if (!effectiveArea.contains(point.x, point.y)) {
            OLYCameraKitException exception = new OLYCameraKitException("The value for parameter 'point' is invalid.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (this.magnifyingLiveImage) {
            OLYCameraLog.w("The camera already entered live prevew enlarging mode.");
        }

        // Converts the normalized point to live-view pixels, truncating toward zero. For example,
        // (0.5, 0.25) on a 640 by 480 live view becomes (320, 120).
        final Point pixelPoint = new Point((int)(point.x * this.camera.getLiveViewSize().getWidth()), (int)(point.y * this.camera.getLiveViewSize().getHeight()));
        try {
            this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                @Override
                public Void apply(CameraApi cameraApi) throws Exception {
                    cameraApi.startMagnifyingLiveViewAtPoint(scaleValue, pixelPoint, 10.0);
                    return null;
                }
            });
        } catch (Exception exception) {
            OLYCameraKitException except = new OLYCameraKitException(exception);
            OLYCameraLog.e(except.getMessage());
            throw except;
        }
        // As in startMagnifyingLiveImage, the flag is set after any reply that did not throw.
        this.magnifyingLiveImage = true;
    }

    /**
     * Stops live preview enlarging.
     * <p>
     * To use the Wi-Fi connection only.
     *
     * @throws OLYCameraKitException
     */
    public void stopMagnifyingLiveView() throws OLYCameraKitException {
        OLYCameraLog.i("");

        if (!this.camera.isConnected()) {
            OLYCameraKitException exception = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isWifi()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isRecordingMode()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // Stopping when this object has no record of magnification logs a warning and returns
        // without an error; nothing is sent to the camera.
        if (!this.magnifyingLiveImage) {
            OLYCameraLog.w("The camera did no enter live prevew enlarging mode yet.");
            return;
        }

        try {
            this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                @Override
                public Void apply(CameraApi cameraApi) throws Exception {
                    cameraApi.stopMagnifyingLiveView(10.0);
                    return null;
                }
            });
        } catch (Exception exception) {
            OLYCameraKitException except = new OLYCameraKitException(exception);
            OLYCameraLog.e(except.getMessage());
            throw except;
        }
        // Cleared only after the stop command returned without an exception; if it fails, the flag
        // stays true.
        this.magnifyingLiveImage = false;
    }

    /**
     * Changes the live preview enlarging ratio.
     * <p>
     * To use the Wi-Fi connection only.
     *
     * @param scale A enlarging ratio.
     * @throws OLYCameraKitException
     */
    public void changeMagnifyingLiveViewScale(OLYCamera.MagnifyingLiveViewScale scale) throws OLYCameraKitException {
        OLYCameraLog.i("scale=%s", scale);

        if (!this.camera.isConnected()) {
            OLYCameraKitException exception = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isWifi()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isRecordingMode()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        EnumMap<OLYCamera.MagnifyingLiveViewScale, Float> scales = new EnumMap<OLYCamera.MagnifyingLiveViewScale, Float>(OLYCamera.MagnifyingLiveViewScale.class) {{
            put(OLYCamera.MagnifyingLiveViewScale.X5, 5f);
            put(OLYCamera.MagnifyingLiveViewScale.X7, 7f);
            put(OLYCamera.MagnifyingLiveViewScale.X10, 10f);
            put(OLYCamera.MagnifyingLiveViewScale.X14, 14f);
        }};
        if (!scales.containsKey(scale)) {
            OLYCameraKitException exception = new OLYCameraKitException("The value for parameter 'scale' is invalid.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }
        final float scaleValue = scales.get(scale);

        // Unlike start, changing the ratio requires an active magnification. The argument is
        // validated first, so an invalid scale is reported even when nothing is magnified.
        if (!this.magnifyingLiveImage) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the camera entered live prevew enlarging mode.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // The new ratio is sent without touching magnifyingLiveImage, which stays true.
        try {
            this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                @Override
                public Void apply(CameraApi cameraApi) throws Exception {
                    cameraApi.changeMagnifyingLiveViewScale(scaleValue, 10.0);
                    return null;
                }
            });
        } catch (Exception exception) {
            OLYCameraKitException except = new OLYCameraKitException(exception);
            OLYCameraLog.e(except.getMessage());
            throw except;
        }
    }

    /**
     * Changes the live preview enlarging area.
     * <p>
     * To use the Wi-Fi connection only.
     *
     * @param direction A enlarging area scroll direction.
     * @throws OLYCameraKitException
     */
    public void changeMagnifyingLiveImageArea(OLYCamera.MagnifyingLiveViewScrollDirection direction) throws OLYCameraKitException {
        OLYCameraLog.i("direction=%s", direction);

        if (!this.camera.isConnected()) {
            OLYCameraKitException exception = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isWifi()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isRecordingMode()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // Scroll directions map to lowercase command words; a null direction fails containsKey and
        // is refused.
        EnumMap<OLYCamera.MagnifyingLiveViewScrollDirection, String> directions = new EnumMap<OLYCamera.MagnifyingLiveViewScrollDirection, String>(OLYCamera.MagnifyingLiveViewScrollDirection.class) {{
            put(OLYCamera.MagnifyingLiveViewScrollDirection.Up, "up");
            put(OLYCamera.MagnifyingLiveViewScrollDirection.Left, "left");
            put(OLYCamera.MagnifyingLiveViewScrollDirection.Right, "right");
            put(OLYCamera.MagnifyingLiveViewScrollDirection.Down, "down");
        }};
        if (!directions.containsKey(direction)) {
            OLYCameraKitException exception = new OLYCameraKitException("The value for parameter 'direction' is invalid.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }
        // The word is looked up before the flag check but used only once that check passes.
        final String directionName = directions.get(direction);

        if (!this.magnifyingLiveImage) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the camera entered live prevew enlarging mode.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // The direction word is passed as it is. Nothing about the new position comes back here,
        // so getMagnifyingLiveViewArea is the way to read it.
        try {
            this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                @Override
                public Void apply(CameraApi cameraApi) throws Exception {
                    cameraApi.scrollMagnifyingLiveView(directionName, 10.0);
                    return null;
                }
            });
        } catch (Exception exception) {
            OLYCameraKitException except = new OLYCameraKitException(exception);
            OLYCameraLog.e(except.getMessage());
            throw except;
        }
    }

    /**
     * Obtains the currently available area of live preview enlarging.
     * <p>
     * To use the Wi-Fi connection only.
     *
     * @return The currently available area of live preview enlarging with the following keys:
     *         <ul>
     *         <li>{@code _overallviewsize}: Size of the overall view, {@link Point} object.</li>
     *         <li>{@code _displayarearect}: Enlarged area position, {@link RectF} object.</li>
     *         </ul>
     * @throws OLYCameraKitException
     */
    public Map<String, Object> getMagnifyingLiveViewArea() throws OLYCameraKitException {
        OLYCameraLog.i("");

        if (!this.camera.isConnected()) {
            OLYCameraKitException exception = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isWifi()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        if (!this.camera.isRecordingMode()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // The area is defined only while magnified, so the query is refused when the flag is
        // clear.
        if (!this.magnifyingLiveImage) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the camera entered live prevew enlarging mode.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        Map<String, Object> response;
        try {
            // Called without callOnNotifier; the reply map must then carry the three keys checked
            // below.
            response = this.camera.callWithCommands(new OLYCamera.TransformCallback<Map<String, Object>, CameraApi>() {
                @Override
                public Map<String, Object> apply(CameraApi cameraApi) throws Exception {
                    return cameraApi.getLiveViewLocation(10.0);
                }
            });
        } catch (Exception exception) {
            OLYCameraKitException except = new OLYCameraKitException(exception);
            OLYCameraLog.e(except.getMessage());
            throw except;
        }

        // Copies the reply so the two computed entries can be added without changing the map
        // returned by the camera layer. The raw keys stay in the result next to them.
        Map<String, Object> data = new HashMap<String, Object>(response);
        // All three raw entries are needed, each as WIDTHxHEIGHT-style text: entiredomain gives
        // the full view size, point the top-left of the shown area, and size its extent.
        if (!data.containsKey("entiredomain") || !data.containsKey("point") || !data.containsKey("size")) {
            OLYCameraKitException exception = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // Each value is cast to String before parsing. parseSize returns null for text that is not
        // two decimal integers joined by x, and that null becomes the broken-reply exception.
        Point overallViewSize = parseSize((String)data.get("entiredomain"));
        if (null == overallViewSize) {
            OLYCameraKitException exception = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }
        Point displayPoint = parseSize((String)data.get("point"));
        if (null == displayPoint) {
            OLYCameraKitException exception = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }
        Point displaySize = parseSize((String)data.get("size"));
        if (null == displaySize) {
            OLYCameraKitException exception = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(exception.getMessage());
            throw exception;
        }

        // The overall size is stored in the camera's raw units, unlike the normalized rectangle
        // below.
        data.put("_overallviewsize", overallViewSize);
        // Normalizes the area by the full view size. With entiredomain 1000x800, point 250x200 and
        // size 500x400, left and top are 0.25 and width and height are 0.5. A zero overall
        // dimension yields infinity or NaN from float division rather than an exception.
        float left = (float)displayPoint.x / (float)overallViewSize.x;
        float top = (float)displayPoint.y / (float)overallViewSize.y;
        float width = (float)displaySize.x / (float)overallViewSize.x;
        float height = (float)displaySize.y / (float)overallViewSize.y;
        // Right is left plus width and bottom is top plus height, so the example gives RectF(0.25,
        // 0.25, 0.75, 0.75).
        data.put("_displayarearect", new RectF(left, top, left + width, top + height));

        return data;
    }

    /**
     * Downloads the most recently captured image from the camera.
     *
     * @param listener A callback object to receive the result and image data.
     */
    public void downloadLastCapturedImage(OLYCamera.DownloadImageCallback listener) {
        OLYCameraLog.i("");

        // Failures are reported through listener.onErrorOccurred instead of being thrown, and they
        // are dropped when listener is null. The three precondition checks run before anything is
        // handed to runOnNotifier.
        if (!this.camera.isConnected()) {
            OLYCameraKitException exception = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(exception.getMessage());
            if (null != listener) {
                listener.onErrorOccurred(exception);
            }
            return;
        }

        if (!this.camera.isWifi()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(exception.getMessage());
            if (null != listener) {
                listener.onErrorOccurred(exception);
            }
            return;
        }

        if (!this.camera.isRecordingMode()) {
            OLYCameraKitException exception = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(exception.getMessage());
            if (null != listener) {
                listener.onErrorOccurred(exception);
            }
            return;
        }

        // The transfer is handed to runOnNotifier, and since this method returns nothing, the
        // outcome reaches the caller only through the listener.
        this.camera.runOnNotifier(new Runnable() {
            @Override
            public void run() {
                Packet response;
                try {
                    response = OLYCameraRecordingSupportsTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Packet, CameraApi>() {
                        @Override
                        public Packet apply(CameraApi cameraApi) throws Exception {
                            // Each progress frame from the camera layer is copied into a new
                            // LiveViewFrame for the listener. A consumed mark set by the listener
                            // therefore reaches the original frame only through the explicit
                            // markConsumed call below.
                            return cameraApi.getLastCapturedImage(60., new ProgressListener() {
                                @Override
                                public void onProgress(LiveViewFrame liveViewFrame) {
                                    if (null != listener) {
                                        LiveViewFrame event = new LiveViewFrame(liveViewFrame.getScale(), liveViewFrame.isComplete());
                                        listener.onProgress(event);
                                        // If the listener marked its copy consumed, the original
                                        // frame is marked too, and the log records this as
                                        // cancelling the download.
                                        if (event.isConsumed()) {
                                            OLYCameraLog.w("Cancel downloading an image.");
                                            liveViewFrame.markConsumed();
                                        }
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception exception) {
                    // Errors during the transfer are wrapped, logged and passed to the listener,
                    // and onCompleted is then skipped.
                    OLYCameraKitException except = new OLYCameraKitException(exception);
                    OLYCameraLog.e(except.getMessage());
                    if (null != listener) {
                        listener.onErrorOccurred(except);
                    }
                    return;
                }
                // A null packet from a call that did not throw raises AssertionError instead of
                // reaching the listener.
                if (null == response) {
                    throw new AssertionError();
                }
                if (null != listener) {
                    // On success, the listener receives the packet's data and attributes.
                    listener.onCompleted(response.getData(), response.getAttributes());
                }
            }
        });
    }


//--------------------------------------------------------------------------------------------------
//  Helpers
//--------------------------------------------------------------------------------------------------

    private static Point parseSize(String size) {
        // Returns null rather than throwing, both for null input and for text that does not match.
        if (null == size) {
            return null;
        }
        // The anchored pattern accepts only digits, a lowercase x and more digits, with nothing
        // around them. So 640x480 gives Point(640, 480), while 640 x 480 or 640X480 give null. A
        // digit run too large for int makes parseInt throw NumberFormatException, which this
        // helper does not catch.
        Pattern pattern = Pattern.compile("^(\\d+)x(\\d+)$");
        Matcher matcher = pattern.matcher(size);
        if (!matcher.find()) {
            return null;
        }
        String widthString = matcher.group(1);
        String heightString = matcher.group(2);
        return new Point(Integer.parseInt(widthString), Integer.parseInt(heightString));
    }
}
