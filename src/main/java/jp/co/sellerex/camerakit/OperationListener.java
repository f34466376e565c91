/*
 * Callbacks for an operation's start, progress, pause, resume, completion, cancellation and
 * failure, each receiving the CameraOperation. Only the failure callback also receives an
 * OLYCameraKitException.
 */
package jp.co.sellerex.camerakit;

import java.util.EventListener;

public interface OperationListener extends EventListener {
    void onOperationCancelled(CameraOperation cameraOperation);

    void onOperationCompleted(CameraOperation cameraOperation);

    void onOperationFailed(CameraOperation cameraOperation, OLYCameraKitException exception);

    void onOperationStarted(CameraOperation cameraOperation);

    void onPaused(CameraOperation cameraOperation);

    void onProgress(CameraOperation cameraOperation);

    void onResumed(CameraOperation cameraOperation);
}
