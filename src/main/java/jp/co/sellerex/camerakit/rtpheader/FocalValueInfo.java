/*
 * Decodes the aperture entry: three unsigned 32-bit values, current, minimum and maximum, stored
 * in tenths. The constructor reads them in that order and divides each by ten. When all three raw
 * values are 0 it leaves every value at 0 and sets zero instead.
 */
package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * 絞り値情報
 * <p>
 * 絞り値情報を提供します。
 */
public final class FocalValueInfo extends RtpFunction {

    /**
     * 現在の絞りを取得します
     */
    public float getFocalValue() {
        return focalValue;
    }

    private float focalValue;

    /**
     * カメラの設定可能な絞り値の最小値を取得します
     */
    public float getFocalValueMin() {
        return focalValueMin;
    }

    private float focalValueMin;

    /**
     * カメラの設定可能な絞り値の最大値を取得します
     */
    public float getFocalValueMax() {
        return focalValueMax;
    }

    private float focalValueMax;

    /**
     * 値がすべて 0 の場合に {@code true}
     */
    public boolean getZero() {
        return zero;
    }

    /**
     * True only when all three raw values were 0; the float fields are then 0 too.
     */
    private boolean zero;

    /**
     * 指定されたバイト列を {@link FocalValueInfo} に変換します
     */
    public FocalValueInfo(final byte[] buffer, final int offset, final int length) {
        BufferReader reader = BufferReader.wrap(buffer, offset, length);

        long focal = reader.readUnsignedInt();
        long focalMin = reader.readUnsignedInt();
        long focalMax = reader.readUnsignedInt();

        if ((focal == 0) && (focalMin == 0) && (focalMax == 0)) {
            // 全部0、つまり絞り値が0固定で無効な状態
            this.focalValue = 0;
            this.focalValueMin = 0;
            this.focalValueMax = 0;
            this.zero = true;
        } else {
            // 実絞り値と変換
            this.focalValue = focal / 10.0f;
            this.focalValueMin = focalMin / 10.0f;
            this.focalValueMax = focalMax / 10.0f;
            this.zero = false;
        }
    }

    @Override
    public String getKey() {
        return KEY_FOCAL_VALUE;
    }
}
