package jp.co.sellerex.camerakit;

/**
 * Reports a failed operation of the library to its caller; built from a cause it keeps the
 * cause's message.
 */
public class OLYCameraKitException extends Exception {
    public OLYCameraKitException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * The cause stays attached; the message is null when the cause has none.
     */
    public OLYCameraKitException(Throwable throwable) {
        super(throwable.getMessage(), throwable);
    }
}
