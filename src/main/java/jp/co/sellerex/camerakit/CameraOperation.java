package jp.co.sellerex.camerakit;

/**
 * An operation of the camera whose lifecycle an OperationListener follows.
 */
public interface CameraOperation {
}
