package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * シャッタースピード情報
 * <p>
 * シャッタースピードの情報を提供します。
 */
public final class ShutterSpeedInfo extends RtpFunction {

    /**
     * シャッタースピードの状態を表す列挙体
     */
    public enum ShutterSpeedState {
        /**
         * 不明
         */
        Unknown,
        /**
         * 通常
         */
        Normal;

        /**
         * 名前から {@link ShutterSpeedState} を取得します
         *
         * @hide
         */
        public static ShutterSpeedState fromName(String name) {
            return Enum.valueOf(ShutterSpeedState.class, name);
        }

        /**
         * {@link ShutterSpeedState} をからすべて複製で取得します
         *
         * @hide
         */
        public static ShutterSpeedState[] cloneValues() {
            return ShutterSpeedState.values().clone();
        }
    }

    /**
     * シャッタースピードの状態を取得します
     */
    public ShutterSpeedState getState() {
        return state;
    }
    private ShutterSpeedState state;

    /**
     * シャッタースピードを取得します。
     * <p>
     * シャッタースピードが取得不可能な状態であれば、すべてのシャッタースピードは {@code 0} を返します。
     */
    public float getShutterSpeed1() {
        return shutterSpeed1;
    }

    private float shutterSpeed1;

    /**
     * シャッタースピードを取得します。
     * <p>
     * シャッタースピードが取得不可能な状態であれば、すべてのシャッタースピードは {@code 0} を返します。
     */
    public float getShutterSpeed2() {
        return shutterSpeed2;
    }

    private float shutterSpeed2;

    /**
     * シャッタースピードを取得します。
     * <p>
     * シャッタースピードが取得不可能な状態であれば、すべてのシャッタースピードは {@code 0} を返します。
     */
    public float getShutterSpeed3() {
        return shutterSpeed3;
    }

    private float shutterSpeed3;

    /**
     * シャッタースピードを取得します。
     * <p>
     * シャッタースピードが取得不可能な状態であれば、すべてのシャッタースピードは {@code 0} を返します。
     */
    public float getShutterSpeed4() {
        return shutterSpeed4;
    }

    private float shutterSpeed4;

    /**
     * シャッタースピードを取得します。
     * <p>
     * シャッタースピードが取得不可能な状態であれば、すべてのシャッタースピードは {@code 0} を返します。
     */
    public float getShutterSpeed5() {
        return shutterSpeed5;
    }

    private float shutterSpeed5;

    /**
     * シャッタースピードを取得します。
     * <p>
     * シャッタースピードが取得不可能な状態であれば、すべてのシャッタースピードは {@code 0} を返します。
     */
    public float getShutterSpeed6() {
        return shutterSpeed6;
    }

    private float shutterSpeed6;

    /**
     * 値がすべて 0 の場合に {@code true}
     */
    public boolean getZero() {
        return zero;
    }

    private boolean zero;

    /**
     * 指定されたバイト列を {@link ShutterSpeedInfo} に変換します
     */
    public ShutterSpeedInfo(final byte[] buffer, final int offset, final int length) {
        BufferReader reader = BufferReader.wrap(buffer, offset, length);

        // 00-11 SS
        int ss1 = reader.readUnsignedShort();
        int ss2 = reader.readUnsignedShort();
        int ss3 = reader.readUnsignedShort();
        int ss4 = reader.readUnsignedShort();
        int ss5 = reader.readUnsignedShort();
        int ss6 = reader.readUnsignedShort();

        // 無効な設定
        if ((ss1 == 0) && (ss2 == 0) && (ss3 == 0) && (ss4 == 0) && (ss5 == 0) && (ss6 == 0)) {
            this.shutterSpeed1 = 0;
            this.shutterSpeed2 = 0;
            this.shutterSpeed3 = 0;
            this.shutterSpeed4 = 0;
            this.shutterSpeed5 = 0;
            this.shutterSpeed6 = 0;
            this.zero = true;

            return;
        }

        // ShutterSpeed状態
        state = ShutterSpeedState.Normal;
        // When ss5 and ss6 are equal and hold 0xFFFC, 0xFFFD or 0xFFFE, the state is marked
        // Unknown and no value is stored, so every speed reads 0.
        if (ss5 == ss6) {
            switch (ss5) {
                case 0xFFFC:
                case 0xFFFD:
                case 0xFFFE:
                    state = ShutterSpeedState.Unknown;
                    return;
                default:
                    break;
            }
        }

        // 代入
        this.shutterSpeed1 = ss1;
        this.shutterSpeed2 = ss2;
        this.shutterSpeed3 = ss3;
        this.shutterSpeed4 = ss4;
        this.shutterSpeed5 = ss5;
        this.shutterSpeed6 = ss6;
        this.zero = false;
    }

    @Override
    public String getKey() {
        return KEY_SHUTTER_SPEED_VALUE;
    }
}
