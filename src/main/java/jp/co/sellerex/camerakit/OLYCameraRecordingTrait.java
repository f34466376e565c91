package jp.co.sellerex.camerakit;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Map;
import java.util.concurrent.TimeoutException;

import jp.co.sellerex.camerakit.internal.EventQueue;
import jp.co.sellerex.camerakit.internal.PushEvent;
import jp.co.sellerex.camerakit.internal.Response;

/**
 * Holds the recording-side state for one accessor: the stage of the still sequence, whether a
 * movie is being recorded, and the last focus point the camera reported.
 */
public class OLYCameraRecordingTrait {

    /**
     * Per-event wait used only at the end of stopTakingPicture, while waiting for Finished after
     * capture has ended.
     */
    private static final int SHOOTING_TIMEOUT_MS = 30000;
    /**
     * Longer wait applied to the poll that follows a CreatedRecview event; every other event in
     * that final wait gets SHOOTING_TIMEOUT_MS instead.
     */
    private static final int RECVIEW_TIMEOUT_MS = 60000;

    /**
     * Every connection check, mode query, command, notification and runOnNotifier call goes
     * through this accessor; the constructor rejects null, so it is never null afterwards.
     */
    private OLYCamera.RecordingAccessor camera;
    /**
     * Written only through setTakingState, so each change is logged. Unknown and Ready mean idle;
     * every other value makes isTakingPicture return true.
     */
    private OLYCameraRecordingTrait.TakingState takingState;
    /**
     * Centre of the last successful focus area, in the coordinates of the area the camera
     * reported, or null when no usable result is known.
     */
    private PointF actualFocusPoint = null;
    /**
     * True from the moment a movie start is attempted or reported until a stop is attempted or
     * reported; the picture and movie guards read it.
     */
    private boolean recordingVideo = false;

    /**
     * Rejects a null accessor with NullPointerException and starts in Unknown, the same idle value
     * that stop() restores.
     */
    protected OLYCameraRecordingTrait(OLYCamera.RecordingAccessor accessor) {
        if (accessor == null) {
            throw new NullPointerException();
        }
        if (!(accessor instanceof OLYCamera.RecordingAccessor)) {
            throw new IllegalAccessError();
        }
        this.camera = accessor;
        this.setTakingState(TakingState.Unknown);
    }

    /**
     * Only Unknown and Ready count as idle. Finish also counts as busy, although stopTakingPicture
     * sets Ready straight after the progress call that follows it.
     */
    public boolean isTakingPicture() {
        return this.takingState != TakingState.Unknown && this.takingState != TakingState.Ready;
    }

    public OLYCameraRecordingTrait.TakingState getTakingState() {
        return this.takingState;
    }

    public boolean isRecordingVideo() {
        return this.recordingVideo;
    }

    /**
     * Returns the stored PointF itself, which stays until the next focus result or a call to start
     * or stop replaces or clears it.
     */
    public PointF getActualFocusPoint() {
        return this.actualFocusPoint;
    }

    /**
     * Moves to the Ready idle state and forgets the movie flag and the focus point; the accessor's
     * shooting waiter is not touched here.
     */
    public void start() {
        this.setTakingState(TakingState.Ready);
        this.recordingVideo = false;
        this.actualFocusPoint = null;
    }

    /**
     * Returns to Unknown and drops the movie flag and the focus point. A picture sequence already
     * running on the notifier is not interrupted and can still write takingState afterwards.
     */
    public void stop() {
        this.setTakingState(TakingState.Unknown);
        this.recordingVideo = false;
        this.actualFocusPoint = null;
    }

    /**
     * result must be non-null, because it is read before any check. Only a result of exactly "ok"
     * that has an area stores a point; for example, an area of (0.4, 0.4, 0.6, 0.6) gives (0.5,
     * 0.5). Any other outcome clears the point. Listeners are notified with the raw result and
     * area in both cases.
     */
    public void onChangeAutoFocusResult(Response.FocusResponse result) {
        if ("ok".equals(result.getResult()) && result.getArea() != null) {
            RectF rect = result.getArea();
            this.actualFocusPoint = new PointF(rect.centerX(), rect.centerY());
        } else {
            this.actualFocusPoint = null;
        }

        OLYCameraAutoFocusResult autoFocusResult = new OLYCameraAutoFocusResult(result.getResult(), result.getArea());
        this.camera.notifyAutoFocusResult(autoFocusResult);
    }

    /**
     * Validates the request, then hands the start half of a still shot to runOnNotifier. Every
     * outcome, validation errors included, goes only to callback, which may be null. On success
     * onCompleted fires once capture has begun, takingState is left at BeginCapturing, and the
     * shooting waiter stays open for stopTakingPicture.
     */
    public void startTakingPicture(final Map<String, Object> options,
            final OLYCamera.TakePictureCallback callback) {
        int limit;
        OLYCameraKitException error;
        OLYCameraKitException exception;
        OLYCameraLog.i("options=%s", options);
        // The guards run in a fixed order, and the first one that fails decides the message. A
        // rejected call sends nothing to the camera and changes no state.
        if(!this.camera.isConnected()) {
            error = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(error.getMessage());
            if(callback != null) {
                callback.onErrorOccurred(error);
            }
        } else if(!this.camera.isRecordingMode()) {
            error = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(error.getMessage());
            if(callback != null) {
                callback.onErrorOccurred(error);
            }
        } else if(!this.camera.isLiveViewEnabled()) {
            error = new OLYCameraKitException("The operation is allowed only when the live view is starting.");
            OLYCameraLog.e(error.getMessage());
            if(callback != null) {
                callback.onErrorOccurred(error);
            }
        } else if(this.isTakingPicture()) {
            error = new OLYCameraKitException("The operation is allowed only when the camera is not performing the shooting.");
            OLYCameraLog.e(error.getMessage());
            if(callback != null) {
                callback.onErrorOccurred(error);
            }
        } else if(this.isRecordingVideo()) {
            error = new OLYCameraKitException("The operation is allowed only when the camera is not performing the shooting.");
            OLYCameraLog.e(error.getMessage());
            if(callback != null) {
                callback.onErrorOccurred(error);
            }
        } else {
            // Only the Single and Sequential action types are accepted; Movie and any other type
            // are refused before the limit is read.
            OLYCamera.ActionType type = this.camera.getActionType();
            if(type != OLYCamera.ActionType.Single && type != OLYCamera.ActionType.Sequential) {
                error = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.ActionType#Single' mode or 'OLYCamera.ActionType#Sequential' mode.");
                OLYCameraLog.e(error.getMessage());
                if(callback != null) {
                    callback.onErrorOccurred(error);
                }
            } else {
                // _limit must be an Integer from 0 to 200 inclusive. A value of another type
                // throws ClassCastException here, and a null value throws NullPointerException on
                // unboxing. With null options or no such key, the limit defaults to 20.
                if(options != null && options.containsKey("_limit")) {
                    limit = ((Integer)options.get("_limit")).intValue();
                    if(limit < 0 || limit > 200) {
                        exception = new OLYCameraKitException("The value for parameter 'options' is invalid.");
                        OLYCameraLog.e(exception.getMessage());
                        if(callback != null) {
                            callback.onErrorOccurred(exception);
                        }

                        // Returns so that an out-of-range limit never reaches the camera and no
                        // state changes.
                        return;
                    }
                } else {
                    limit = 20;
                }

                // Copied to a final local so the anonymous command callback below can capture it.
                final int effectiveLimit = limit;
                this.camera.runOnNotifier(new Runnable() {
                    @Override
                    public void run() {
                        final OLYCamera camera = OLYCameraRecordingTrait.this.camera.getCamera();
                        final EventQueue queue = OLYCameraRecordingTrait.this.camera.getShootingWaiter();
                        // actionType is read again inside the runnable, and this value decides
                        // below whether each failure sends stopTakingPicture.
                        OLYCamera.ActionType actionType = OLYCameraRecordingTrait.this.camera.getActionType();
                        // The busy state is set before the command is sent, so isTakingPicture
                        // already refuses a second start while this one is in flight.
                        OLYCameraRecordingTrait.this.setTakingState(TakingState.SendStarttake);
                        // The waiter is opened before startTakingPicture so that focus events the camera
                        // sends right after the command are not missed. Every failure path below
                        // calls stop() to close it again.
                        queue.start();

                        try {
                            OLYCameraRecordingTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                                @Override
                                public Void apply(CameraApi api) throws Exception {
                                    // Sends the validated limit, for example 20 when the options
                                    // gave none, together with a fixed 100.0 argument.
                                    api.startTakingPicture(effectiveLimit, 100.0D);
                                    return null;
                                }
                            });
                        } catch (Exception ex) {
                            // A failed start command returns to Ready and closes the waiter opened
                            // above; it sends no stop command, even in Sequential mode.
                            OLYCameraRecordingTrait.this.setTakingState(TakingState.Ready);
                            queue.stop();
                            OLYCameraKitException e = new OLYCameraKitException(ex);
                            OLYCameraLog.e(e.getMessage());
                            if (callback != null) {
                                callback.onErrorOccurred(e);
                            }

                            return;
                        }

                        PushEvent evt = null;
                        // BeginFocusing is reported as soon as the start command returns, without
                        // waiting for any camera event.
                        OLYCameraRecordingTrait.this.setTakingState(TakingState.BeginFocusing);
                        if (callback != null) {
                            callback.onProgress(camera, OLYCamera.TakingProgress.BeginFocusing, null);
                        }

                        try {
                            // Each poll waits up to 10000 ms, and events other than EndFocusing
                            // are skipped. A Finished event, a null event and a timeout all leave
                            // evt null, which the branches below treat as no response.
                            for (evt = queue.poll(10000L); evt != null && evt.getType() != PushEvent.EventType.EndFocusing; evt = queue.poll(10000L)) {
                                if (evt.getType() == PushEvent.EventType.Finished) {
                                    evt = null;
                                    break;
                                }
                            }
                        } catch (TimeoutException ex) {
                            evt = null;
                        }

                        if (evt == null) {
                            // In Sequential mode the session opened by startTakingPicture is closed on
                            // failure. A failure of that close is ignored so the state still
                            // returns to Ready.
                            if (actionType == OLYCamera.ActionType.Sequential) {
                                try {
                                    OLYCameraRecordingTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                                        @Override
                                        public Void apply(CameraApi api) throws Exception {
                                            api.stopTakingPicture(60.0D);
                                            return null;
                                        }
                                    });
                                } catch (Exception ignored) {
                                }
                            }

                            // Every failure branch in this sequence ends the same way: the state
                            // returns to Ready, the waiter is closed, and only then is the error
                            // reported.
                            OLYCameraRecordingTrait.this.setTakingState(TakingState.Ready);
                            queue.stop();
                            OLYCameraKitException e = new OLYCameraKitException("The camera did not respond in time.");
                            OLYCameraLog.e(e.getMessage());
                            if (callback != null) {
                                callback.onErrorOccurred(e);
                            }
                        } else if (evt.getPayload() == null) {
                            if (actionType == OLYCamera.ActionType.Sequential) {
                                try {
                                    OLYCameraRecordingTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                                        @Override
                                        public Void apply(CameraApi api) throws Exception {
                                            api.stopTakingPicture(60.0D);
                                            return null;
                                        }
                                    });
                                } catch (Exception ignored) {
                                }
                            }

                            OLYCameraRecordingTrait.this.setTakingState(TakingState.Ready);
                            queue.stop();
                            OLYCameraKitException e = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.e(e.getMessage());
                            if (callback != null) {
                                callback.onErrorOccurred(e);
                            }
                        } else {
                            OLYCameraRecordingTrait.this.setTakingState(TakingState.EndFocusing);
                            if (callback != null) {
                                // The payload is cast to Response.FocusResponse. A payload of
                                // another type would throw ClassCastException inside the runnable,
                                // so the callback would get no error.
                                Response.FocusResponse result = (Response.FocusResponse) evt.getPayload();
                                callback.onProgress(camera, OLYCamera.TakingProgress.EndFocusing, new OLYCameraAutoFocusResult(result.getResult(), result.getArea()));
                            }

                            // Focus counts as failed only when the status is null or exactly "ng";
                            // any other string, not only "ok", goes on to capture.
                            String status = ((Response.FocusResponse) evt.getPayload()).getResult();
                            if (status == null || status.equals("ng")) {
                                try {
                                    // After a failed focus, events are drained until Finished. evt
                                    // still holds EndFocusing on entry, so the first pass polls. A
                                    // timeout ends the drain silently, and the focus error is
                                    // still reported.
                                    while (evt != null && evt.getType() != PushEvent.EventType.Finished) {
                                        evt = queue.poll(10000L);
                                    }
                                } catch (TimeoutException ignored) {
                                }

                                if (actionType == OLYCamera.ActionType.Sequential) {
                                    try {
                                        OLYCameraRecordingTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                                            @Override
                                            public Void apply(CameraApi api) throws Exception {
                                                api.stopTakingPicture(60.0D);
                                                return null;
                                            }
                                        });
                                    } catch (Exception ignored) {
                                    }
                                }

                                OLYCameraRecordingTrait.this.setTakingState(TakingState.Ready);
                                queue.stop();
                                OLYCameraKitException e = new OLYCameraKitException("The camera failed to focus.");
                                OLYCameraLog.e(e.getMessage());
                                if (callback != null) {
                                    callback.onErrorOccurred(e);
                                }
                            } else {
                                try {
                                    // evt still holds EndFocusing, so the next event is polled
                                    // first. The loop then looks for ReadyCapturing, and Finished,
                                    // a null event or a timeout counts as no response.
                                    evt = queue.poll(10000L);
                                    while (evt != null && evt.getType() != PushEvent.EventType.ReadyCapturing) {
                                        if (evt.getType() == PushEvent.EventType.Finished) {
                                            evt = null;
                                            break;
                                        }

                                        evt = queue.poll(10000L);
                                    }
                                } catch (TimeoutException ex) {
                                    evt = null;
                                }

                                if (evt == null) {
                                    if (actionType == OLYCamera.ActionType.Sequential) {
                                        try {
                                            OLYCameraRecordingTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                                                @Override
                                                public Void apply(CameraApi api) throws Exception {
                                                    api.stopTakingPicture(60.0D);
                                                    return null;
                                                }
                                            });
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    OLYCameraRecordingTrait.this.setTakingState(TakingState.Ready);
                                    queue.stop();
                                    OLYCameraKitException e = new OLYCameraKitException("The camera did not respond in time.");
                                    OLYCameraLog.e(e.getMessage());
                                    if (callback != null) {
                                        callback.onErrorOccurred(e);
                                    }
                                } else {
                                    // ReadyCapturing is reported before the wait for
                                    // BeginCapturing starts.
                                    OLYCameraRecordingTrait.this.setTakingState(TakingState.ReadyCapturing);
                                    if (callback != null) {
                                        callback.onProgress(camera, OLYCamera.TakingProgress.ReadyCapturing, null);
                                    }

                                    try {
                                        // evt starts as the ReadyCapturing event, so the first
                                        // pass always polls; each poll again waits up to 10000 ms.
                                        while (evt != null && evt.getType() != PushEvent.EventType.BeginCapturing) {
                                            if (evt != null && evt.getType() == PushEvent.EventType.Finished) {
                                                evt = null;
                                                break;
                                            }

                                            evt = queue.poll(10000L);
                                        }
                                    } catch (TimeoutException ex) {
                                        evt = null;
                                    }

                                    if (evt == null) {
                                        if (actionType == OLYCamera.ActionType.Sequential) {
                                            try {
                                                OLYCameraRecordingTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                                                    @Override
                                                    public Void apply(CameraApi api) throws Exception {
                                                        api.stopTakingPicture(60.0D);
                                                        return null;
                                                    }
                                                });
                                            } catch (Exception ignored) {
                                            }
                                        }

                                        OLYCameraRecordingTrait.this.setTakingState(TakingState.Ready);
                                        queue.stop();
                                        OLYCameraKitException e = new OLYCameraKitException("The camera did not respond in time.");
                                        OLYCameraLog.e(e.getMessage());
                                        if (callback != null) {
                                            callback.onErrorOccurred(e);
                                        }
                                    } else {
                                        // On the success path the state stays at BeginCapturing
                                        // and the waiter is left open, because stopTakingPicture
                                        // keeps reading the same queue for the events of the
                                        // capture's end.
                                        OLYCameraRecordingTrait.this.setTakingState(TakingState.BeginCapturing);
                                        if (callback != null) {
                                            callback.onProgress(camera, OLYCamera.TakingProgress.BeginCapturing, null);
                                        }

                                        if (callback != null) {
                                            callback.onCompleted();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Second half of a still shot. It requires only a non-idle takingState, sends the stop command
     * in Sequential mode alone, and then follows the waiter's events to Finished. On every path
     * that runs on the notifier, the state ends at Ready and the waiter is closed.
     */
    public void stopTakingPicture(final OLYCamera.TakePictureCallback callback, final double actualShutterSpeed) {
        OLYCameraLog.i("");

        OLYCameraKitException e;
        if (!camera.isConnected()) {
            e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            if (callback != null) {
                callback.onErrorOccurred(e);
            }

        } else if (!camera.isRecordingMode()) {
            e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(e.getMessage());
            if (callback != null) {
                callback.onErrorOccurred(e);
            }
        } else if (!this.isTakingPicture()) {
            e = new OLYCameraKitException("The operation is allowed only when the camera is performing the shooting.");
            OLYCameraLog.e(e.getMessage());
            if (callback != null) {
                callback.onErrorOccurred(e);
            }
        } else {
            this.camera.runOnNotifier(new Runnable() {
                @Override
                public void run() {
                    final OLYCamera camera = OLYCameraRecordingTrait.this.camera.getCamera();
                    final EventQueue queue = OLYCameraRecordingTrait.this.camera.getShootingWaiter();
                    OLYCamera.ActionType actionType = OLYCameraRecordingTrait.this.camera.getActionType();
                    // In Single mode no command is sent, and the method only waits for the events
                    // the camera pushes after the shot.
                    OLYCameraRecordingTrait.this.setTakingState(TakingState.SendStoptake);
                    if (actionType == OLYCamera.ActionType.Sequential) {
                        try {
                            OLYCameraRecordingTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                                @Override
                                public Void apply(CameraApi api) throws Exception {
                                    api.stopTakingPicture(60.0D);
                                    return null;
                                }
                            });
                        } catch (Exception ex) {
                            // A failed stop command abandons the sequence: the state returns to
                            // Ready, the waiter is closed, and the error is reported.
                            OLYCameraRecordingTrait.this.setTakingState(TakingState.Ready);
                            queue.stop();
                            OLYCameraKitException e = new OLYCameraKitException(ex);
                            OLYCameraLog.e(e.getMessage());
                            if (callback != null) {
                                callback.onErrorOccurred(e);
                            }

                            return;
                        }
                    }


                    // The first wait grows with the shutter speed: 30000 ms plus the value times
                    // 1000. For example, 2.5 gives 32500 ms, while NaN keeps 30000 ms and logs a
                    // warning.
                    long waitForCapturing = 30000L;
                    if (Double.isNaN(actualShutterSpeed)) {
                        OLYCameraLog.w("The 'actualShutterSpeed' property is not trusted.");
                    } else {
                        waitForCapturing = (long) (30000.0D + actualShutterSpeed * 1000.0D);
                    }

                    PushEvent evt = null;

                    try {
                        // The loop ends at BeginNoiseReduction or EndCapturing, whichever arrives
                        // first, and skips other events. Finished, a null event or a timeout
                        // counts as no response.
                        for (evt = queue.poll(waitForCapturing); evt != null && evt.getType() != PushEvent.EventType.BeginNoiseReduction; evt = queue.poll(waitForCapturing)) {
                            if (evt.getType() == PushEvent.EventType.Finished) {
                                evt = null;
                                break;
                            }

                            if (evt.getType() == PushEvent.EventType.EndCapturing) {
                                break;
                            }
                        }
                    } catch (TimeoutException ex) {
                        evt = null;
                    }

                    if (evt == null) {

                        OLYCameraRecordingTrait.this.setTakingState(TakingState.Ready);
                        queue.stop();
                        OLYCameraKitException e = new OLYCameraKitException("The camera did not respond in time.");
                        OLYCameraLog.e(e.getMessage());
                        if (callback != null) {
                            callback.onErrorOccurred(e);
                        }

                    } else {

                        // In the noise reduction branch, EndNoiseReduction and then EndCapturing
                        // are awaited in turn, and each is reported as progress.
                        if (evt.getType() == PushEvent.EventType.BeginNoiseReduction) {
                            OLYCameraRecordingTrait.this.setTakingState(TakingState.BeginNoiseReduction);
                            if (callback != null) {
                                callback.onProgress(camera, OLYCamera.TakingProgress.BeginNoiseReduction, null);
                            }

                            // Here zero, rather than NaN, falls back to 30000 ms; any other value
                            // uses the same formula, so 4.0 gives 34000 ms.
                            long waitForNoiseReduction = 30000L;
                            if (actualShutterSpeed == 0.0D) {
                                OLYCameraLog.w("The 'actualShutterSpeed' property is not trusted.");
                                waitForNoiseReduction = 30000L;
                            } else {
                                waitForNoiseReduction = (long) (30000.0D + actualShutterSpeed * 1000.0D);
                            }

                            try {
                                // evt starts as BeginNoiseReduction, so the first pass polls. The
                                // early return on no response skips the EndCapturing wait below.
                                while (evt != null && evt.getType() != PushEvent.EventType.EndNoiseReduction) {
                                    if (evt.getType() == PushEvent.EventType.Finished) {
                                        evt = null;
                                        break;
                                    }

                                    evt = queue.poll(waitForNoiseReduction);
                                }
                            } catch (TimeoutException ex) {
                                evt = null;
                            }

                            if (evt == null) {
                                OLYCameraRecordingTrait.this.setTakingState(TakingState.Ready);
                                queue.stop();
                                OLYCameraKitException e = new OLYCameraKitException("The camera did not respond in time.");
                                OLYCameraLog.e(e.getMessage());
                                if (callback != null) {
                                    callback.onErrorOccurred(e);
                                }

                                return;
                            }

                            OLYCameraRecordingTrait.this.setTakingState(TakingState.EndNoiseReduction);
                            if (callback != null) {
                                callback.onProgress(camera, OLYCamera.TakingProgress.EndNoiseReduction, null);
                            }

                            // The same shutter-based timeout is computed again for each wait on
                            // EndCapturing.
                            long waitForEndCapturing = 30000L;
                            if (actualShutterSpeed == 0.0D) {
                                OLYCameraLog.w("The 'actualShutterSpeed' property is not trusted.");
                                waitForEndCapturing = 30000L;
                            } else {
                                waitForEndCapturing = (long) (30000.0D + actualShutterSpeed * 1000.0D);
                            }

                            try {
                                // evt holds EndNoiseReduction on entry, so the wait begins with a
                                // poll.
                                while (evt != null && evt.getType() != PushEvent.EventType.EndCapturing) {
                                    if (evt.getType() == PushEvent.EventType.Finished) {
                                        evt = null;
                                        break;
                                    }

                                    evt = queue.poll(waitForEndCapturing);
                                }
                            } catch (TimeoutException ex) {
                                evt = null;
                            }

                            if (evt == null) {
                                OLYCameraRecordingTrait.this.setTakingState(TakingState.Ready);
                                queue.stop();
                                OLYCameraKitException e = new OLYCameraKitException("The camera did not respond in time.");
                                OLYCameraLog.e(e.getMessage());
                                if (callback != null) {
                                    callback.onErrorOccurred(e);
                                }

                                return;
                            }

                            OLYCameraRecordingTrait.this.setTakingState(TakingState.EndCapturing);
                            if (callback != null) {
                                callback.onProgress(camera, OLYCamera.TakingProgress.EndCapturing, null);
                            }
                        } else {
                            // When EndCapturing arrived without noise reduction, it is reported
                            // directly, and both noise reduction stages are skipped.
                            OLYCameraRecordingTrait.this.setTakingState(TakingState.EndCapturing);
                            if (callback != null) {
                                callback.onProgress(camera, OLYCamera.TakingProgress.EndCapturing, null);
                            }
                        }

                        try {
                            // The final wait runs until Finished. Each new event restarts the
                            // timeout, so the total time has no fixed bound while events keep
                            // arriving.
                            evt = queue.poll(SHOOTING_TIMEOUT_MS);

                            // Creating the rec view image takes longer than the other steps.
                            while (evt != null && evt.getType() != PushEvent.EventType.Finished) {
                                evt = queue.poll(evt.getType() == PushEvent.EventType.CreatedRecview ? RECVIEW_TIMEOUT_MS : SHOOTING_TIMEOUT_MS);
                            }
                        } catch (TimeoutException ex) {
                            evt = null;
                        }

                        if (evt == null) {
                            OLYCameraRecordingTrait.this.setTakingState(TakingState.Ready);
                            queue.stop();
                            OLYCameraKitException e = new OLYCameraKitException("The camera did not respond in time.");
                            OLYCameraLog.e(e.getMessage());
                            if (callback != null) {
                                callback.onErrorOccurred(e);
                            }

                        } else {
                            // Finish is visible only during its progress call. The state becomes
                            // Ready and the waiter closes before onCompleted, so a new shot
                            // started from onCompleted passes the isTakingPicture guard.
                            OLYCameraRecordingTrait.this.setTakingState(TakingState.Finish);
                            if (callback != null) {
                                callback.onProgress(camera, OLYCamera.TakingProgress.Finished, null);
                            }

                            OLYCameraRecordingTrait.this.setTakingState(TakingState.Ready);
                            queue.stop();
                            if (callback != null) {
                                callback.onCompleted();
                            }

                        }
                    }
                }
            });
        }
    }

    /**
     * The only writer of takingState; it logs each transition at debug level before storing it.
     */
    private void setTakingState(OLYCameraRecordingTrait.TakingState takingState) {
        OLYCameraLog.d("state=%s", takingState);
        this.takingState = takingState;
    }

    /**
     * Starts a movie. The guards mirror startTakingPicture but require the Movie action type, and
     * every outcome goes only to callback, which may be null.
     */
    public void startRecordingVideo(Map<String, Object> options, final OLYCamera.CompletedCallback callback) {
        OLYCameraLog.i("options=%s", options);
        OLYCameraKitException e;
        if (!this.camera.isConnected()) {
            e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            if (callback != null) {
                callback.onErrorOccurred(e);
            }

        } else if (!this.camera.isRecordingMode()) {
            e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(e.getMessage());
            if (callback != null) {
                callback.onErrorOccurred(e);
            }

        } else if (!this.camera.isLiveViewEnabled()) {
            e = new OLYCameraKitException("The operation is allowed only when the live view is starting.");
            OLYCameraLog.e(e.getMessage());
            if (callback != null) {
                callback.onErrorOccurred(e);
            }

        } else if (this.isTakingPicture()) {
            e = new OLYCameraKitException("The operation is allowed only when the camera is not performing the shooting.");
            OLYCameraLog.e(e.getMessage());
            if (callback != null) {
                callback.onErrorOccurred(e);
            }

        } else if (this.isRecordingVideo()) {
            e = new OLYCameraKitException("The operation is allowed only when the camera is not performing the shooting.");
            OLYCameraLog.e(e.getMessage());
            if (callback != null) {
                callback.onErrorOccurred(e);
            }

        } else if (this.camera.getActionType() != OLYCamera.ActionType.Movie) {
            e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.ActionType#Movie' mode.");
            OLYCameraLog.e(e.getMessage());
            if (callback != null) {
                callback.onErrorOccurred(e);
            }

        } else {
            this.camera.runOnNotifier(new Runnable() {
                @Override
                public void run() {
                    // The flag is set before the command, so a second start is refused while this
                    // one is pending; it is cleared again if the command throws.
                    OLYCameraRecordingTrait.this.recordingVideo = true;

                    try {
                        OLYCameraRecordingTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                            @Override
                            public Void apply(CameraApi api) throws Exception {
                                api.startRecordingVideo(10.0D);
                                return null;
                            }
                        });
                    } catch (Exception ex) {
                        OLYCameraRecordingTrait.this.recordingVideo = false;
                        OLYCameraKitException e = new OLYCameraKitException(ex);
                        OLYCameraLog.e(e.getMessage());
                        if (callback != null) {
                            callback.onErrorOccurred(e);
                        }

                        return;
                    }

                    // onCompleted means the start command returned; onStartRecordingVideo sets the
                    // flag again and notifies listeners when the camera reports the start.
                    if (callback != null) {
                        callback.onCompleted();
                    }

                }
            });
        }
    }

    /**
     * Stopping a movie needs only the connection, recording mode and the local recordingVideo
     * flag; live view and action type are not checked.
     */
    public void stopRecordingVideo(final OLYCamera.CompletedCallback callback) {
        OLYCameraLog.i("");
        OLYCameraKitException e;
        if (!this.camera.isConnected()) {
            e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            if (callback != null) {
                callback.onErrorOccurred(e);
            }

        } else if (!this.camera.isRecordingMode()) {
            e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(e.getMessage());
            if (callback != null) {
                callback.onErrorOccurred(e);
            }

        } else if (!this.isRecordingVideo()) {
            e = new OLYCameraKitException("The operation is allowed only when the camera is performing the shooting.");
            OLYCameraLog.e(e.getMessage());
            if (callback != null) {
                callback.onErrorOccurred(e);
            }

        } else {
            this.camera.runOnNotifier(new Runnable() {
                @Override
                public void run() {
                    try {
                        OLYCameraRecordingTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                            @Override
                            public Void apply(CameraApi api) throws Exception {
                                api.stopRecordingVideo(60.0D);
                                return null;
                            }
                        });
                    } catch (Exception ex) {
                        // The flag is cleared even when the stop command fails, so that failure
                        // does not leave later movie or picture starts blocked.
                        OLYCameraRecordingTrait.this.recordingVideo = false;
                        OLYCameraKitException e = new OLYCameraKitException(ex);
                        OLYCameraLog.e(e.getMessage());
                        if (callback != null) {
                            callback.onErrorOccurred(e);
                        }

                        return;
                    }

                    // On success the flag clears before onCompleted runs, so a new start from the
                    // callback passes the isRecordingVideo guard.
                    OLYCameraRecordingTrait.this.recordingVideo = false;
                    if (callback != null) {
                        callback.onCompleted();
                    }

                }
            });
        }
    }

    /**
     * Handles a recording start reported by the camera. The camera reports each start once, so
     * listeners are notified once per start, including when startRecordingVideo already set the
     * flag.
     */
    public void onStartRecordingVideo() {
        this.camera.runOnNotifier(new Runnable() {
            @Override
            public void run() {
                // The flag is written on the notifier, like in the start and stop runnables, and
                // listeners are notified right after it changes.
                OLYCameraRecordingTrait.this.recordingVideo = true;
                OLYCameraRecordingTrait.this.camera.notifyStartRecordingVideo();
            }
        });
    }

    /**
     * Mirror of onStartRecordingVideo: listeners hear of each stop, including one that
     * stopRecordingVideo already cleared the flag for.
     */
    public void onStopRecordingVideo() {
        this.camera.runOnNotifier(new Runnable() {
            @Override
            public void run() {
                OLYCameraRecordingTrait.this.recordingVideo = false;
                OLYCameraRecordingTrait.this.camera.notifyStopRecordingVideo();
            }
        });
    }

    /**
     * Locks autofocus. It reads the take and focus modes on the calling thread, then on the
     * notifier unlocks and relocks AF and, unless continuous AF is active, waits for one focus
     * result.
     */
    public void lockAutoFocus(final OLYCamera.TakePictureCallback callback) {
        OLYCameraLog.i("");
        OLYCameraKitException e;
        if (!this.camera.isConnected()) {
            e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            if (callback != null) {
                callback.onErrorOccurred(e);
            }

        } else if (!this.camera.isRecordingMode()) {
            e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(e.getMessage());
            if (callback != null) {
                callback.onErrorOccurred(e);
            }

        } else if (this.isTakingPicture()) {
            e = new OLYCameraKitException("The operation is allowed only when the camera is not performing the shooting.");
            OLYCameraLog.e(e.getMessage());
            if (callback != null) {
                callback.onErrorOccurred(e);
            }

        } else {
            String takeMode;
            try {
                // Errors from reading the take mode or the focus mode reach callback as they are,
                // without wrapping, and nothing is queued.
                takeMode = this.camera.getTakeMode();
            } catch (OLYCameraKitException ex) {
                OLYCameraLog.e(ex.getMessage());
                if (callback != null) {
                    callback.onErrorOccurred(ex);
                }
                return;
            }
            // A null mode is treated as impossible and raises AssertionError on the caller's
            // thread, so it never reaches callback.
            if (takeMode == null) {
                throw new AssertionError();
            }

            String focusMode;
            try {
                // The movie take mode reads the movie focus mode; any other take mode uses the
                // still focus mode.
                if ("<TAKEMODE/movie>".equals(takeMode)) {
                    focusMode = this.camera.getFocusMovieMode();
                } else {
                    focusMode = this.camera.getFocusStillMode();
                }
            } catch (OLYCameraKitException ex) {
                OLYCameraLog.e(ex.getMessage());
                if (callback != null) {
                    callback.onErrorOccurred(ex);
                }
                return;
            }
            if (focusMode == null) {
                throw new AssertionError();
            }

            // Either of the two continuous-AF mode strings skips the focus wait; any other focus
            // mode waits for EndFocusing below.
            final boolean isCAF = "<FOCUS_STILL/FOCUS_CAF>".equals(focusMode) || "<FOCUS_MOVIE/FOCUS_CAF>".equals(focusMode);
            this.camera.runOnNotifier(new Runnable() {
                @Override
                public void run() {
                    EventQueue queue = OLYCameraRecordingTrait.this.camera.getShootingWaiter();
                    // The queue is opened before either command so that the EndFocusing event
                    // pushed after the lock is queued rather than lost.
                    queue.start();

                    try {
                        OLYCameraRecordingTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                            @Override
                            public Void apply(CameraApi api) throws Exception {
                                // Unlocking first releases any earlier lock. If the unlock fails,
                                // the waiter closes and the lock is not sent.
                                api.unlockAutoFocus(10.0D);
                                return null;
                            }
                        });
                    } catch (Exception ex) {
                        queue.stop();
                        OLYCameraKitException e = new OLYCameraKitException(ex);
                        OLYCameraLog.e(e.getMessage());
                        if (callback != null) {
                            callback.onErrorOccurred(e);
                        }

                        return;
                    }

                    try {
                        OLYCameraRecordingTrait.this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                            @Override
                            public Void apply(CameraApi api) throws Exception {
                                api.lockAutoFocus(10.0D);
                                return null;
                            }
                        });
                    } catch (Exception ex) {
                        queue.stop();
                        OLYCameraKitException e = new OLYCameraKitException(ex);
                        OLYCameraLog.e(e.getMessage());
                        if (callback != null) {
                            callback.onErrorOccurred(e);
                        }

                        return;
                    }

                    // In continuous AF mode no focusing result is awaited.
                    if (isCAF) {
                        queue.stop();
                        if (callback != null) {
                            callback.onCompleted();
                        }

                    } else {
                        PushEvent evt = null;

                        try {
                            // Only the first event within 10000 ms counts. Anything other than
                            // EndFocusing, a null event or a timeout is reported as no response,
                            // and later events are not read.
                            PushEvent received = queue.poll(10000L);
                            if (received != null && received.getType() == PushEvent.EventType.EndFocusing) {
                                evt = received;
                            }
                        } catch (TimeoutException ex) {
                        }

                        if (evt != null && evt.getPayload() != null) {
                            Response.FocusResponse result = (Response.FocusResponse) evt.getPayload();
                            String status = result.getResult();
                            // The status must be non-null and not "ng", the same rule that
                            // startTakingPicture uses.
                            if (status != null && !status.equals("ng")) {
                                if (callback != null) {
                                    // The result is reported as progress before the waiter closes
                                    // and onCompleted fires. Neither takingState nor
                                    // actualFocusPoint changes here.
                                    callback.onProgress(OLYCameraRecordingTrait.this.camera.getCamera(), OLYCamera.TakingProgress.EndFocusing, new OLYCameraAutoFocusResult(result.getResult(), result.getArea()));
                                }

                                queue.stop();
                                if (callback != null) {
                                    callback.onCompleted();
                                }

                            } else {
                                queue.stop();
                                OLYCameraKitException e = new OLYCameraKitException("The camera failed to focus.");
                                OLYCameraLog.e(e.getMessage());
                                if (callback != null) {
                                    callback.onErrorOccurred(e);
                                }

                            }
                        } else {
                            queue.stop();
                            OLYCameraKitException e = new OLYCameraKitException("The camera did not respond in time.");
                            OLYCameraLog.e(e.getMessage());
                            if (callback != null) {
                                callback.onErrorOccurred(e);
                            }

                        }
                    }
                }
            });
        }
    }

    /**
     * Synchronous: failures are thrown instead of being passed to a callback, and the shooting
     * state and live view are not checked.
     */
    public void unlockAutoFocus() throws OLYCameraKitException {
        OLYCameraLog.i("");
        OLYCameraKitException e;
        if (!this.camera.isConnected()) {
            e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!this.camera.isRecordingMode()) {
            e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else {
            try {
                this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                    @Override
                    public Void apply(CameraApi api) throws Exception {
                        api.unlockAutoFocus(10.0D);
                        return null;
                    }
                });
            } catch (Exception ex) {
                // Any command failure is wrapped in OLYCameraKitException so that the throws
                // clause covers it.
                OLYCameraKitException wrapped = new OLYCameraKitException(ex);
                OLYCameraLog.e(wrapped.getMessage());
                throw wrapped;
            }
        }
    }

    /**
     * Converts a normalised point to live view pixels and sends it as the AF point. point must be
     * non-null, because its coordinates are read at the first range check.
     */
    public void setAutoFocusPoint(PointF point) throws OLYCameraKitException {
        OLYCameraLog.i("");
        final Point focusPoint;
        // Read before the guards, so it is fetched even when a guard then throws.
        ImageSize liveViewSize = this.camera.getLiveViewSize();
        OLYCameraKitException e;
        if (!this.camera.isConnected()) {
            e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!this.camera.isWifi()) {
            e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!this.camera.isRecordingMode()) {
            e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!this.camera.isLiveViewEnabled()) {
            e = new OLYCameraKitException("The operation is allowed only when the live view is starting.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else {
            RectF effectiveArea;
            // Both coordinates must lie in [0, 1). RectF.contains excludes the right and bottom
            // edges, so an x or y of exactly 1.0 is rejected, and NaN fails as well.
            if (!(new RectF(0.0F, 0.0F, 1.0F, 1.0F)).contains(point.x, point.y)) {
                e = new OLYCameraKitException("The value for parameter 'point' is invalid.");
                OLYCameraLog.e(e.getMessage());
                throw e;
            } else {
                try {
                    // The area from the camera is compared directly with point, so it is taken in
                    // the same normalised units; a point outside it is rejected before any command
                    // is sent.
                    effectiveArea = this.camera.getAutoFocusEffectiveArea();
                } catch (OLYCameraKitException ex) {
                    OLYCameraLog.e(ex.getMessage());
                    throw ex;
                }

                if (!effectiveArea.contains(point.x, point.y)) {
                    e = new OLYCameraKitException("The value for parameter 'point' is invalid.");
                    OLYCameraLog.e(e.getMessage());
                    throw e;
                } else {
                    // Scales each coordinate and truncates toward zero. For example, (0.5, 0.25)
                    // on a 640x480 live view gives (320, 120), and an x of 0.999 on width 640
                    // gives 639.
                    focusPoint = new Point((int) ((float) liveViewSize.getWidth() * point.x), (int) ((float) liveViewSize.getHeight() * point.y));

                    try {
                        this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                            @Override
                            public Void apply(CameraApi api) throws Exception {
                                api.setAutoFocusPoint(focusPoint, 10.0D);
                                return null;
                            }
                        });
                    } catch (Exception ex) {
                        OLYCameraKitException wrapped = new OLYCameraKitException(ex);
                        OLYCameraLog.e(wrapped.getMessage());
                        throw wrapped;
                    }
                }
            }
        }
    }

    /**
     * Same guards as setAutoFocusPoint except live view, which is not required for clearing the
     * point.
     */
    public void clearAutoFocusPoint() throws OLYCameraKitException {
        OLYCameraLog.i("");
        OLYCameraKitException e;
        if (!this.camera.isConnected()) {
            e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!this.camera.isWifi()) {
            e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!this.camera.isRecordingMode()) {
            e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else {
            try {
                this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                    @Override
                    public Void apply(CameraApi api) throws Exception {
                        api.clearAutoFocusPoint(10.0D);
                        return null;
                    }
                });
            } catch (Exception ex) {
                OLYCameraKitException wrapped = new OLYCameraKitException(ex);
                OLYCameraLog.e(wrapped.getMessage());
                throw wrapped;
            }
        }
    }

    /**
     * Sends unlock and then lock, in the same order as lockAutoFocus. If the unlock throws, the
     * lock is not sent and the wrapped error propagates.
     */
    public void lockAutoExposure() throws OLYCameraKitException {
        OLYCameraLog.i("");
        OLYCameraKitException e;
        if (!this.camera.isConnected()) {
            e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!this.camera.isRecordingMode()) {
            e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else {
            try {
                this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                    @Override
                    public Void apply(CameraApi api) throws Exception {
                        api.unlockAutoExposure(10.0D);
                        return null;
                    }
                });
            } catch (Exception ex) {
                OLYCameraKitException wrapped = new OLYCameraKitException(ex);
                OLYCameraLog.e(wrapped.getMessage());
                throw wrapped;
            }

            try {
                this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                    @Override
                    public Void apply(CameraApi api) throws Exception {
                        api.lockAutoExposure(10.0D);
                        return null;
                    }
                });
            } catch (Exception ex) {
                OLYCameraKitException wrapped = new OLYCameraKitException(ex);
                OLYCameraLog.e(wrapped.getMessage());
                throw wrapped;
            }
        }
    }

    /**
     * Sends a single unlock command with the same connection and recording-mode guards; Wi-Fi and
     * live view are not required.
     */
    public void unlockAutoExposure() throws OLYCameraKitException {
        OLYCameraLog.i("");
        OLYCameraKitException e;
        if (!this.camera.isConnected()) {
            e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!this.camera.isRecordingMode()) {
            e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else {
            try {
                this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                    @Override
                    public Void apply(CameraApi api) throws Exception {
                        api.unlockAutoExposure(10.0D);
                        return null;
                    }
                });
            } catch (Exception ex) {
                OLYCameraKitException wrapped = new OLYCameraKitException(ex);
                OLYCameraLog.e(wrapped.getMessage());
                throw wrapped;
            }
        }
    }

    /**
     * Uses the same normalised-to-pixel conversion as setAutoFocusPoint, checked against the
     * auto-exposure effective area; the local named focusPoint holds the exposure point.
     */
    public void setAutoExposurePoint(PointF point) throws OLYCameraKitException {
        OLYCameraLog.i("");
        final Point focusPoint;
        ImageSize liveViewSize = this.camera.getLiveViewSize();
        OLYCameraKitException e;
        if (!this.camera.isConnected()) {
            e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!this.camera.isWifi()) {
            e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!this.camera.isRecordingMode()) {
            e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!this.camera.isLiveViewEnabled()) {
            e = new OLYCameraKitException("The operation is allowed only when the live view is starting.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else {
            RectF effectiveArea;
            // The same [0, 1) range rule as for the AF point applies, so an edge value of 1.0 is
            // rejected.
            if (!(new RectF(0.0F, 0.0F, 1.0F, 1.0F)).contains(point.x, point.y)) {
                e = new OLYCameraKitException("The value for parameter 'point' is invalid.");
                OLYCameraLog.e(e.getMessage());
                throw e;
            } else {
                try {
                    effectiveArea = this.camera.getAutoExposureEffectiveArea();
                } catch (OLYCameraKitException ex) {
                    OLYCameraLog.e(ex.getMessage());
                    throw ex;
                }

                if (!effectiveArea.contains(point.x, point.y)) {
                    e = new OLYCameraKitException("The value for parameter 'point' is invalid.");
                    OLYCameraLog.e(e.getMessage());
                    throw e;
                } else {
                    // For example, (0.25, 0.75) on a 640x480 live view gives (160, 360).
                    focusPoint = new Point((int) ((float) liveViewSize.getWidth() * point.x), (int) ((float) liveViewSize.getHeight() * point.y));

                    try {
                        this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                            @Override
                            public Void apply(CameraApi api) throws Exception {
                                api.setAutoExposurePoint(focusPoint, 10.0D);
                                return null;
                            }
                        });
                    } catch (Exception ex) {
                        OLYCameraKitException wrapped = new OLYCameraKitException(ex);
                        OLYCameraLog.e(wrapped.getMessage());
                        throw wrapped;
                    }
                }
            }
        }
    }

    /**
     * Needs the connection, Wi-Fi and recording mode, but not live view.
     */
    public void clearAutoExposurePoint() throws OLYCameraKitException {
        OLYCameraLog.i("");
        OLYCameraKitException e;
        if (!this.camera.isConnected()) {
            e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!this.camera.isWifi()) {
            e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!this.camera.isRecordingMode()) {
            e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else {
            try {
                this.camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                    @Override
                    public Void apply(CameraApi api) throws Exception {
                        api.clearAutoExposurePoint(10.0D);
                        return null;
                    }
                });
            } catch (Exception ex) {
                OLYCameraKitException wrapped = new OLYCameraKitException(ex);
                OLYCameraLog.e(wrapped.getMessage());
                throw wrapped;
            }
        }
    }

    /**
     * Stages in the order the picture sequence sets them: the start half runs from SendStarttake
     * to BeginCapturing, and the stop half from SendStoptake to Finish. Unknown and Ready are the
     * only idle values.
     */
    public static enum TakingState {
        Unknown,
        Ready,
        SendStarttake,
        BeginFocusing,
        EndFocusing,
        ReadyCapturing,
        BeginCapturing,
        SendStoptake,
        BeginNoiseReduction,
        EndNoiseReduction,
        EndCapturing,
        Finish
    }
}
