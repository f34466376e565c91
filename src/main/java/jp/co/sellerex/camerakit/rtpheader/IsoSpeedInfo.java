package jp.co.sellerex.camerakit.rtpheader;

import android.util.Log;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * ISO 情報
 * <p>
 * ISO情報を提供します。
 */
public final class IsoSpeedInfo extends RtpFunction {

    /**
     * Auto ISO が有効にされている場合に {@code true} を返します
     */
    public boolean getAutoIso() {
        return autoIso;
    }

    private boolean autoIso;

    /**
     * 現在のISO感度を取得します
     * <p>
     * カメラに値が取得できない場合、この値は無効です。
     */
    public float getIsoSpeed() {
        return isoSpeed;
    }

    private float isoSpeed;

    /**
     * ISO感度が未設定ならば {@code true} を返します
     */
    public boolean getNotSet() {
        return notSet;
    }

    private boolean notSet;

    /**
     * ISO Auto モードの場合に {@code true} を返します
     */
    public boolean getAutoIsoSpeed() {
        return autoIsoSpeed;
    }

    private boolean autoIsoSpeed;

    /**
     * ISO Auto の露出条件に問題があるならば {@code true} を返します
     */
    public boolean getAutoIsoSpeedWarning() {
        return autoIsoSpeedWarning;
    }

    private boolean autoIsoSpeedWarning;

    /**
     * 指定されたバイト列を {@link IsoSpeedInfo} に変換します
     */
    public IsoSpeedInfo(final byte[] buffer, final int offset, final int length) {
        BufferReader reader = BufferReader.wrap(buffer, offset, length);

        // ISO 感度
        isoSpeed = reader.readUnsignedInt();

        // (==0xFFFE) ? AutoISO
        autoIso = isoSpeed == 65534.0f;
        // (==0xFFFF) ? NotSet
        notSet = isoSpeed == 65535.0f;

        // Auto ISO フラグ
        int isoSpeedAutoRaw = reader.readUnsignedShort();
        switch (isoSpeedAutoRaw) {
            case 0x00:
                // Manual mode
                autoIsoSpeed = false;
                break;
            case 0x01:
                // Auto mode
                autoIsoSpeed = true;
                break;
            // Unknown flag values are logged and treated as manual.
            default:
                // 未確認値
                autoIsoSpeed = false;
                Log.d(this.toString(), String.format("Unknown status: autoIsoSpeed=%d", isoSpeedAutoRaw));
                break;
        }

        // パディング
        reader.skip(2);

        // ISO 露出を越えているかを判定
        int isoSpeedWarningRaw = (int) reader.readUnsignedInt();
        switch (isoSpeedWarningRaw) {
            case 0x00:  /* 範囲内 */
                autoIsoSpeedWarning = false;
                break;
            case 0x01:  /* 範囲外 */
                autoIsoSpeedWarning = true;
                break;
            // Unknown warning codes are logged and treated as in range.
            default:
                autoIsoSpeedWarning = false;
                Log.d(this.toString(), String.format("Unknown status: autoIsoSpeedWarning=%d", isoSpeedWarningRaw));
                break;
        }
    }

    @Override
    public String getKey() {
        return KEY_ISO_SPEED_VALUE;
    }
}
