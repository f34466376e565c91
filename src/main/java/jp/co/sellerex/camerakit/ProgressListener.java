package jp.co.sellerex.camerakit;

/**
 * Receives the progress of a transfer as the data is read; marking the frame consumed asks the
 * transfer to stop.
 */
public abstract class ProgressListener {
    /**
     * Package-private and abstract, so a class must live in this package to supply the callback.
     */
    abstract void onProgress(LiveViewFrame frame);
}
