/*
 * Decodes the exposure warning entry into two flags. The constructor reads two unsigned 16-bit
 * status codes, exposure first and photometry second, and maps each one separately. A code of 1
 * sets the flag and 0 clears it; any other code is logged and also clears it.
 */
package jp.co.sellerex.camerakit.rtpheader;

import android.util.Log;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * 露出警告情報
 * <p>
 * 露出警告情報を提供します。
 */
public class ExposureWarningInfo extends RtpFunction {

    /**
     * 露出警告が出ていれば {@code true}
     */
    public boolean getExposureWarning() {
        return exposureWarning;
    }

    /**
     * Set only when the first status code is exactly 1.
     */
    private boolean exposureWarning;

    /**
     * 測光関連の警告を表示しているかどうか
     * <p>
     * {@code true} の場合、測光関連の警告を表示しています。
     */
    public boolean getPhotometryWarning() {
        return photometryWarning;
    }

    /**
     * Set only when the second status code is exactly 1.
     */
    private boolean photometryWarning;

    /**
     * 指定されたバイト列を {@link ExposureWarningInfo} に変換します
     */
    public ExposureWarningInfo(final byte[] buffer, final int offset, final int length) {
        BufferReader br = BufferReader.wrap(buffer, offset, length);

        // Read status values
        int exposureRaw = br.readUnsignedShort();
        // Must follow the exposure read, since the two codes sit back to back in this fixed order.
        int photometryRaw = br.readUnsignedShort();

        // Convert exposure warning
        switch (exposureRaw) {
            case 0:
                exposureWarning = false;
                break;
            case 1:
                exposureWarning = true;
                break;
            // Unknown codes fall back to false, so an unrecognised code never shows a warning.
            default:
                Log.d(this.toString(), String.format("Unknown status: exposureWarning=%d", exposureRaw));
                exposureWarning = false;
                break;
        }

        // Convert photometry warning
        switch (photometryRaw) {
            case 0:
                photometryWarning = false;
                break;
            case 1:
                photometryWarning = true;
                break;
            // Same fallback as the exposure code: log it and report no warning.
            default:
                Log.d(this.toString(), String.format("Unknown status: photometryWarning=%d", photometryRaw));
                photometryWarning = false;
                break;
        }
    }

    @Override
    public String getKey() {
        return KEY_EXP_PHOTO_WARNING;
    }
}
