/*
 * Checked exception declared by every timed CameraApi command. Its three constructors take a
 * message, a cause, or both.
 */
package jp.co.sellerex.camerakit;

public class CameraException extends Exception {
    public CameraException(String detailMessage) {
        super(detailMessage);
    }

    public CameraException(Throwable throwable) {
        super(throwable);
    }

    public CameraException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
