/*
 * Decodes the zoom entry. After two unused bytes, the constructor reads three unsigned 16-bit
 * values in the order position, ratio, maximum. On the wire the ratio comes before the maximum,
 * which is not the order of the getters.
 */
package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * ズーム情報
 * <p>
 * ズームの設定値を提供します。
 */
public final class ZoomInfo extends RtpFunction {

    /**
     * 現在のズーム位置を取得します
     */
    public int getZoomPosition() {
        return zoomPosition;
    }

    private int zoomPosition;

    /**
     * 最大ズーム位置を取得します
     */
    public int getZoomMaximum() {
        return zoomMaximum;
    }

    private int zoomMaximum;

    /**
     * 現在のズーム倍率を取得します
     */
    public int getZoomRatio() {
        return zoomRatio;
    }

    private int zoomRatio;

    /**
     * 指定されたバイト列を {@link ZoomInfo} に変換します
     */
    public ZoomInfo(final byte[] buffer, final int offset, final int length) {
        BufferReader reader = BufferReader.wrap(buffer, offset, length);

        // ZoomInfo
        reader.skip(2); /* 未使用 */
        // Must come after the skip; without it every value would shift by one field.
        zoomPosition = reader.readUnsignedShort();      /* ズーム位置 */
        zoomRatio    = reader.readUnsignedShort();      /* ズーム値 */
        zoomMaximum  = reader.readUnsignedShort();      /* ズーム限界値 */
    }

    @Override
    public String getKey() {
        return KEY_ZOOM_INFO;
    }
}
