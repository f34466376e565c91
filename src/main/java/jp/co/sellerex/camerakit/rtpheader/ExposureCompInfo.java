/*
 * Decodes the exposure compensation entry: three 32-bit values, current, minimum and maximum, each
 * in tenths. The constructor reads them in that order and divides each by ten into a float. When
 * all three raw values are 0 it leaves every value at 0 and sets zero instead.
 */
package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * 露出補正情報
 * <p>
 * 露出補正の情報を提供します。
 */
public final class ExposureCompInfo extends RtpFunction {

    /**
     * 現在の露出補正値を取得します
     */
    public float getExposureComp() {
        return exposureComp;
    }

    private float exposureComp;

    /**
     * 露出補正の最小値を取得します
     */
    public float getExposureCompMin() {
        return exposureCompMin;
    }

    private float exposureCompMin;

    /**
     * 露出補正の最大値を取得します
     */
    public float getExposureCompMax() {
        return exposureCompMax;
    }

    private float exposureCompMax;

    /**
     * 値がすべて 0 の場合に {@code true} を返します
     */
    public boolean getZero() {
        return zero;
    }

    /**
     * True only when all three raw values were 0; the float fields are then 0 as well.
     */
    private boolean zero;

    /**
     * 指定されたバイト列を {@link ExposureCompInfo} に変換します
     */
    public ExposureCompInfo(final byte[] buffer, final int offset, final int length) {
        BufferReader reader = BufferReader.wrap(buffer, offset, length);

        long exp = reader.readInt();
        long expMin = reader.readInt();
        long expMax = reader.readInt();

        if ((exp == 0) && (expMin == 0) && (expMax == 0)) {
            // 全部0、つまり露出補正が0固定で無効な状態
            exposureComp = 0;
            exposureCompMin = 0;
            exposureCompMax = 0;
            zero = true;
        } else {
            // 実補正値と変換
            exposureComp = exp / 10.0f;
            exposureCompMin = expMin / 10.0f;
            exposureCompMax = expMax / 10.0f;
            zero = false;
        }
    }

    @Override
    public String getKey() {
        return KEY_EXP_COMP;
    }
}
