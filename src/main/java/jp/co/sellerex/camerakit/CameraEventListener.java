/*
 * Receives connection state changes and incoming camera data, as raw bytes or a Packet, each with
 * a long timestamp.
 */
package jp.co.sellerex.camerakit;

import java.util.EventListener;

import jp.co.sellerex.camerakit.internal.Packet;

public interface CameraEventListener extends EventListener {
    void onConnectionChanged(boolean connected);

    void onDataReceived(byte[] data, long timestamp);

    void onObjectReceived(Packet packet, long timestamp);
}
