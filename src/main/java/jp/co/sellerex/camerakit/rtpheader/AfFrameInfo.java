/*
 * Decodes one AF-frame entry of the RTP header extension into a visibility flag, an Android ARGB
 * color and a rectangle. The constructor reads five unsigned 32-bit values in order: a color code,
 * then x, y, width and height. It sets all three fields at once, and the getters only return them.
 * RtpHeader.parseExtension builds it and stores it under the key from getKey.
 */
package jp.co.sellerex.camerakit.rtpheader;

import android.graphics.Rect;
import android.util.Log;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * AFフレーム情報
 * <p>
 * AFフレームの情報を提供します。<br>
 * 画面上にAFフレームを提供する場合に有効です。
 */
public final class AfFrameInfo extends RtpFunction {

    /**
     * AFフレーム表示設定を取得します
     * <p>
     * {@code true} であれば表示すべきです。
     */
    public boolean getVisible() {
        return visible;
    }

    /**
     * False for color code 0 and for any unknown code; true only for codes 1 and 2.
     */
    private boolean visible;

    /**
     * AFフレーム色を取得します
     * <p>
     * {@link Color} 形式で色が返されるので、描画の色としてそのまま利用できます。
     */
    public int getColor() {
        return color;
    }

    private int color;

    /**
     * AFフレーム矩形を取得します
     */
    public Rect getFrame() {
        return frame;
    }

    /**
     * Right is left plus width and bottom is top plus height; an all-zero Rect when the frame is
     * hidden.
     */
    private Rect frame;

    /**
     * 指定されたバイト列を {@link AfFrameInfo} に変換します
     */
    public AfFrameInfo(final byte[] buffer, final int offset, final int length) {
        BufferReader br = BufferReader.wrap(buffer, offset, length);

        // 色
        int frameColor = (int) br.readUnsignedInt();

        // 矩形
        int frameX = (int) br.readUnsignedInt();
        int frameY = (int) br.readUnsignedInt();
        int frameW = (int) br.readUnsignedInt();
        int frameH = (int) br.readUnsignedInt();

        // 値変換
        switch (frameColor) {
            case 0:
                visible = false;
                color = 0;
                frame = new Rect(0, 0, 0, 0);
                break;
            case 1:
                visible = true;
                // Opaque green in Android's ARGB int form.
                color = 0xFF00FF00;
                // Example: x=10, y=20, w=100, h=50 gives Rect(10, 20, 110, 70).
                frame = new Rect(frameX, frameY, frameX + frameW, frameY + frameH);
                break;
            case 2:
                visible = true;
                // Opaque red in the same ARGB form.
                color = 0xFFFF0000;
                frame = new Rect(frameX, frameY, frameX + frameW, frameY + frameH);
                break;
            // Any other code is logged and treated like code 0, so callers never get a visible
            // frame with an unmapped color.
            default:
                // ありえない値
                Log.d("", String.format("Unknown color: frameColor=%d", frameColor));
                visible = false;
                color = 0;
                frame = new Rect(0, 0, 0, 0);
                break;
        }
    }

    @Override
    public String getKey() {
        return KEY_AF_FRAME_INFO;
    }
}
