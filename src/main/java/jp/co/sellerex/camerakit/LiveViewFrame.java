/*
 * Wraps one live-view image's bytes together with its scale and a completeness flag. The
 * two-argument constructor leaves the data null.
 */
package jp.co.sellerex.camerakit;

public class LiveViewFrame {
    private boolean complete;
    private boolean consumed;
    private byte[] data;
    private float scale;

    public byte[] getData() {
        return this.data;
    }

    public float getScale() {
        return this.scale;
    }

    public boolean isComplete() {
        return this.complete;
    }

    protected boolean isConsumed() {
        return this.consumed;
    }

    public LiveViewFrame(byte[] dataIn, float scaleIn, boolean completeIn) {
        this.data = dataIn;
        this.scale = scaleIn;
        this.complete = completeIn;
        this.consumed = false;
    }

    public LiveViewFrame(float scaleIn, boolean completeIn) {
        this(null, scaleIn, completeIn);
    }

    /**
     * Every frame starts unconsumed. Only a complete frame can be marked, so an incomplete frame
     * stays unconsumed however often this is called.
     */
    public void markConsumed() {
        if (this.complete) {
            this.consumed = true;
        }
    }
}
