/*
 * Decodes the focus mode entry. The constructor reads one unsigned 16-bit code and maps 0, 1 and 2
 * to single AF, continuous AF and manual focus; any other code becomes Unknown. The nested enum
 * also offers lookup by constant name and a copy of all its values.
 */
package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * フォーカス情報
 * <p>
 * フォーカスモードを提供します。
 */
public final class FocusInfo extends RtpFunction {

    /**
     * フォーカスモードの列挙体
     */
    public enum FocusMode {
        /**
         * 未知の値
         */
        Unknown,
        /**
         * 単写AF
         */
        SingleAuto,
        /**
         * 連写AF
         */
        ContinuousAuto,
        /**
         * MF
         */
        Manual;

        /**
         * 名前から {@link FocusMode} を取得します
         *
         * @hide
         */
        public static FocusMode fromName(String name) {
            // Enum.valueOf throws IllegalArgumentException for a name that matches no constant and
            // NullPointerException for null.
            return Enum.valueOf(FocusMode.class, name);
        }

        /**
         * {@link FocusMode} をからすべて複製で取得します
         *
         * @hide
         */
        public static FocusMode[] cloneValues() {
            // values() already returns a new array on each call; the clone copies it once more.
            return FocusMode.values().clone();
        }
    }

    /**
     * フォーカスモードを取得します
     */
    public FocusMode getMode() {
        return mode;
    }

    private FocusMode mode;

    /**
     * 指定されたバイト列を {@link FocusInfo} に変換します
     */
    public FocusInfo(final byte[] buffer, final int offset, final int length) {
        BufferReader reader = BufferReader.wrap(buffer, offset, length);

        int modeRaw = reader.readUnsignedShort();
        switch (modeRaw) {
            case 0x0000:
                mode = FocusMode.SingleAuto;
                break;
            case 0x0001:
                mode = FocusMode.ContinuousAuto;
                break;
            case 0x0002:
                mode = FocusMode.Manual;
                break;
            default:
                // Unknown codes become Unknown instead of failing, so mode is never left null
                // after construction.
                mode = FocusMode.Unknown;
                break;
        }
    }

    @Override
    public String getKey() {
        return KEY_FOCUS_INFO;
    }
}
