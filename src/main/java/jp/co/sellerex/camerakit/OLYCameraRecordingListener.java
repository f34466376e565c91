/*
 * Callback interface, extending EventListener, for video recording start and stop and for changes
 * in the autofocus result; each method receives the camera concerned.
 */
package jp.co.sellerex.camerakit;

import java.util.EventListener;

@OLYPublicAPI
public interface OLYCameraRecordingListener extends EventListener {

    /** カメラが動画の録画を開始した時に呼び出されます。*/
    public void onStartRecordingVideo(OLYCamera camera);

    /** カメラが動画の録画を終了した時に呼び出されます。*/
    public void onStopRecordingVideo(OLYCamera camera);

    /** オートフォーカスの結果が変化した時に呼び出されます。*/
    public void onChangeAutoFocusResult(OLYCamera camera, OLYCameraAutoFocusResult result);
}
