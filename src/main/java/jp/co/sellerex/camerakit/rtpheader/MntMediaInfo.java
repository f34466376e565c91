package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * 動画記録・再生可能状態
 * <p>
 * 動画の記録可能状態を提供します。<br>
 * 動画記録状態は、バイト配列中のそれぞれの位で情報を提供します。
 */
public final class MntMediaInfo extends RtpFunction {

    /**
     * カメラが動画の記録（カードの挿入）可能状態であれば {@code true} を返します
     */
    public boolean getRecordingEnabled() {
        return recordingEnabled;
    }

    private boolean recordingEnabled;

    /**
     * カメラが再生可能状態であれば {@code true} を返します
     */
    public boolean getPlaybackEnabled() {
        return playbackEnabled;
    }

    private boolean playbackEnabled;

    /**
     * カメラに SD カードが挿入されている場合に {@code true} を返します
     */
    public boolean getCardInserted() {
        return cardInserted;
    }

    private boolean cardInserted;

    /**
     * カメラに挿入されている SD カードが書き込み禁止の場合に {@code true} を返します
     */
    public boolean getWriteProtected() {
        return writeProtected;
    }

    private boolean writeProtected;

    /**
     * カメラの SD カードの保存領域が枯渇している場合に {@code true} を返します
     */
    public boolean getCardFull() {
        return cardFull;
    }

    private boolean cardFull;

    /**
     * 指定されたバイト列を {@link MntMediaInfo} に変換します
     */
    public MntMediaInfo(final byte[] buffer, final int offset, final int length) {
        BufferReader reader = BufferReader.wrap(buffer, offset, length);

        // Only bits 0 to 5 of the status word are used. Higher bits are ignored.
        long mediaStatus = reader.readUnsignedInt();
        /* bit0-1 : 記録が可能な状態か */
        /* bit2 : 再生が可能な状態か */
        /* bit3 : カードが挿入されているか */
        /* bit4 : カードが書き込み禁止になっているか */
        /* bit5 : カードの保存領域が枯渇しているか */
        recordingEnabled = (mediaStatus & 0x03) == 0x03;
        playbackEnabled = (mediaStatus & 0x04) == 0x04;
        cardInserted = (mediaStatus & 0x08) == 0x08;
        writeProtected = (mediaStatus & 0x10) == 0x10;
        cardFull = (mediaStatus & 0x20) == 0x20;
    }

    @Override
    public String getKey() {
        return KEY_MNT_MEDIA_INFO;
    }
}
