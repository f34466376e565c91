/*
 * Holds the remaining still-shot count. The constructor reads it as one unsigned 32-bit value and
 * keeps it in a long, so values above the int range stay positive.
 */
package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * 最大記録可能コマ数
 * <p>
 * 静止画撮影可能枚数の通知機能です<br>
 * 残り枚数は4バイトの整数値で提供されます
 */
public final class MaxTakeNumInfo extends RtpFunction {

    public long getMaxTakeNum() {
        return maxTakeNum;
    }

    private long maxTakeNum;

    /**
     * 指定されたバイト列を {@link MaxTakeNumInfo} に変換します
     */
    public MaxTakeNumInfo(final byte[] buffer, final int offset, final int length) {
        BufferReader reader = BufferReader.wrap(buffer, offset, length);
        this.maxTakeNum = reader.readUnsignedInt();
    }

    @Override
    public String getKey() {
        return KEY_MAX_TAKE_NUM;
    }
}
