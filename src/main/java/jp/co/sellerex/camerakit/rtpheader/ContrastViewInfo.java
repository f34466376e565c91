/*
 * Wraps one unsigned 32-bit value from the contrast-view extension entry. The constructor reads it
 * once and getContrastView returns it unchanged; getKey files it under KEY_CONTRAST_VIEW.
 */
package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * コントラストビュー
 *
 * @hide
 */
public final class ContrastViewInfo extends RtpFunction {

    public long getContrastView() {
        return contrastView;
    }

    protected long contrastView;

    /**
     * 指定されたバイト列を {@link ContrastViewInfo} に変換します
     */
    public ContrastViewInfo(final byte[] buffer, final int offset, final int length) {
        BufferReader br = BufferReader.wrap(buffer, offset, length);
        contrastView = br.readUnsignedInt();
    }

    @Override
    public String getKey() {
        return KEY_CONTRAST_VIEW;
    }
}
