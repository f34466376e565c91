package jp.co.sellerex.camerakit;

import java.util.Map;

import jp.co.sellerex.camerakit.internal.header.RtpHeaderSink;
import jp.co.sellerex.camerakit.rtpheader.ExposureCompInfo;
import jp.co.sellerex.camerakit.rtpheader.FocalValueInfo;
import jp.co.sellerex.camerakit.rtpheader.RtpFunction;
import jp.co.sellerex.camerakit.rtpheader.ShutterSpeedInfo;

/**
 * Holds the status of the camera: the lens mount status from the get_state reply, and the ranges
 * of shutter speed (seconds), aperture value and exposure compensation from the header functions
 * of the live view (or of the BLE setting events). A range stays NaN until it is known, and
 * becomes NaN again when the camera reports it as unavailable.
 */
public class OLYCameraStatusTrait implements RtpHeaderSink {

    /**
     * Each field is volatile, so a reader sees its latest write. A minimum and maximum are written
     * one after the other, so a reader may see one end updated before the other.
     */
    private volatile String lensMountStatus = null;
    private volatile double minimumShutterSpeed = Double.NaN;
    private volatile double maximumShutterSpeed = Double.NaN;
    private volatile double minimumApertureValue = Double.NaN;
    private volatile double maximumApertureValue = Double.NaN;
    private volatile double minimumExposureCompensation = Double.NaN;
    private volatile double maximumExposureCompensation = Double.NaN;

    protected OLYCameraStatusTrait() {
    }

    /**
     * Takes the reply of get_state, e.g. {lensmountstatus=normal, cardstatus=normal, ...}. Only
     * the keys present in the reply are taken.
     */
    public void updateWithCommandResultOfGetState(Map<String, Object> status) {
        if (status == null) {
            return;
        }
        // A missing key keeps the previous status. A key that is present with a null value clears
        // the status to null.
        if (status.containsKey(CameraHttpClient.LENS_MOUNT_STATUS_KEY)) {
            Object value = status.get(CameraHttpClient.LENS_MOUNT_STATUS_KEY);
            this.lensMountStatus = (value != null) ? value.toString() : null;
        }
        OLYCameraLog.d("lensMountStatus=%s", this.lensMountStatus);
    }

    /**
     * Takes the header functions by their keys; functions of other kinds are ignored.
     */
    @Override
    public void onHeaders(Map<String, RtpFunction> functions) {
        if (functions == null) {
            return;
        }

        // When an entry is missing or has another type, the stored range is left as it was.
        RtpFunction function = functions.get(RtpFunction.KEY_SHUTTER_SPEED_VALUE);
        if (function instanceof ShutterSpeedInfo) {
            ShutterSpeedInfo info = (ShutterSpeedInfo) function;
            // The six values are three numerator/denominator pairs: current, minimum, maximum.
            // For example 1/4000 is (1, 4000) and 60" is (60, 1).
            if (info.getZero() || info.getState() != ShutterSpeedInfo.ShutterSpeedState.Normal) {
                this.minimumShutterSpeed = Double.NaN;
                this.maximumShutterSpeed = Double.NaN;
            } else {
                // Pair 3/4 is the minimum and pair 5/6 the maximum. For example, (1, 4000) gives
                // 0.00025 s and (60, 1) gives 60 s.
                this.minimumShutterSpeed = seconds(info.getShutterSpeed3(), info.getShutterSpeed4());
                this.maximumShutterSpeed = seconds(info.getShutterSpeed5(), info.getShutterSpeed6());
            }
        }

        function = functions.get(RtpFunction.KEY_FOCAL_VALUE);
        if (function instanceof FocalValueInfo) {
            FocalValueInfo info = (FocalValueInfo) function;
            if (info.getZero()) {
                this.minimumApertureValue = Double.NaN;
                this.maximumApertureValue = Double.NaN;
            } else {
                // Aperture and exposure compensation bounds are taken as given, without checking
                // that the minimum is below the maximum.
                this.minimumApertureValue = info.getFocalValueMin();
                this.maximumApertureValue = info.getFocalValueMax();
            }
        }

        function = functions.get(RtpFunction.KEY_EXP_COMP);
        if (function instanceof ExposureCompInfo) {
            ExposureCompInfo info = (ExposureCompInfo) function;
            if (info.getZero()) {
                this.minimumExposureCompensation = Double.NaN;
                this.maximumExposureCompensation = Double.NaN;
            } else {
                this.minimumExposureCompensation = info.getExposureCompMin();
                this.maximumExposureCompensation = info.getExposureCompMax();
            }
        }
    }

    private static double seconds(float numerator, float denominator) {
        // A zero denominator gives NaN rather than infinity, so an ill-formed pair reads as
        // unknown, like a range not yet reported.
        if (denominator == 0) {
            return Double.NaN;
        }
        // Both values are widened before dividing, so 1/3 keeps double precision rather than float
        // precision.
        return (double) numerator / (double) denominator;
    }

    /**
     * The lens mount status of the last get_state reply, e.g. "normal"; null until one arrived.
     */
    public String getLensMountStatus() {
        return this.lensMountStatus;
    }

    /**
     * This may return NaN, and every comparison with NaN is false, so callers test with
     * Double.isNaN before using the range.
     */
    public double getMinimumShutterSpeed() {
        return this.minimumShutterSpeed;
    }

    public double getMaximumShutterSpeed() {
        return this.maximumShutterSpeed;
    }

    public double getMinimumApertureValue() {
        return this.minimumApertureValue;
    }

    public double getMaximumApertureValue() {
        return this.maximumApertureValue;
    }

    public double getMinimumExposureCompensation() {
        return this.minimumExposureCompensation;
    }

    public double getMaximumExposureCompensation() {
        return this.maximumExposureCompensation;
    }
}
