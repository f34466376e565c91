/*
 * Holds one unsigned 32-bit value from the frame size entry. The constructor reads it once and
 * getFrameSize returns it unchanged; getKey files it under KEY_FRAME_SIZE.
 */
package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * フレームサイズ
 *
 * @hide
 */
public class FrameSizeInfo extends RtpFunction {

    public long getFrameSize() {
        return frameSize;
    }

    protected long frameSize;

    /**
     * 指定されたバイト列を {@link FrameSizeInfo} に変換します
     */
    public FrameSizeInfo(final byte[] buffer, final int offset, final int length) {
        BufferReader reader = BufferReader.wrap(buffer, offset, length);
        this.frameSize = reader.readUnsignedInt();
    }

    @Override
    public String getKey() {
        return KEY_FRAME_SIZE;
    }
}
