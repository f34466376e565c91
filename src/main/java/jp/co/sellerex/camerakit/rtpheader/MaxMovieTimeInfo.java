/*
 * Decodes the remaining movie time as one 48-bit count split over two reads: a 32-bit lower part,
 * then a 16-bit upper part.
 */
package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * 動画可能時間機能
 * <p>
 * 残りの動画時間を提供します。
 */
public final class MaxMovieTimeInfo extends RtpFunction {

    /**
     * 動画の記録可能時間を取得します
     */
    public long getMaxMovieTime() {
        return maxMovieTime;
    }

    private long maxMovieTime;

    /**
     * 指定されたバイト列を {@link MaxMovieTimeInfo} に変換します
     */
    public MaxMovieTimeInfo(final byte[] buffer, final int offset, final int length) {
        BufferReader reader = BufferReader.wrap(buffer, offset, length);
        long lower = reader.readUnsignedInt();
        long upper = reader.readUnsignedShort();
        // The upper part fills bits 32 to 47. Example: lower 10 and upper 1 give 4294967306.
        maxMovieTime = (upper << 32) | lower;
    }

    @Override
    public String getKey() {
        return KEY_MAX_MOVIE_TIME2;
    }
}
