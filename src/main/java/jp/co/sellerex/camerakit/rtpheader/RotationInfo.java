/*
 * Holds the camera rotation. The constructor reads it as one unsigned 32-bit value and narrows it
 * to int; getKey files it under KEY_ROTATION.
 */
package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * カメラ回転角度通知機能
 * <p>
 * カメラの角度を整数値で通知します
 */
public final class RotationInfo extends RtpFunction {

    /**
     * カメラの角度を取得します
     */
    public int getRotation() {
        return rotation;
    }

    private int rotation;

    /**
     * 指定されたバイト列を {@link RotationInfo} に変換します
     */
    public RotationInfo(final byte[] buffer, final int offset, final int length) {
        BufferReader br = BufferReader.wrap(buffer, offset, length);
        rotation = (int) br.readUnsignedInt();
    }

    @Override
    public String getKey() {
        return KEY_ROTATION;
    }
}
