package jp.co.sellerex.camerakit;

import android.graphics.RectF;

/**
 * The result of an auto focus: "ok", "ng" or "none", and the focused area normalised to the live
 * view (0..1), or null when the camera reported none.
 */
public class OLYCameraAutoFocusResult {
    private final String result;
    private final RectF rect;

    /**
     * Both values are stored as given without checks; a null rect means the camera reported no
     * focused area.
     */
    public OLYCameraAutoFocusResult(String result, RectF rect) {
        this.result = result;
        this.rect = rect;
    }

    public String getResult() {
        return this.result;
    }

    public RectF getRect() {
        return this.rect;
    }
}
