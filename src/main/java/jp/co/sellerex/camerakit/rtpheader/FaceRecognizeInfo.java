/*
 * Decodes one of eight face recognition frames into a rectangle. The constructor first maps the
 * extension ID to one of the eight face keys, so each ID gets its own entry in the header's
 * function map. It then reads four unsigned 16-bit values: left, top, width and height.
 */
package jp.co.sellerex.camerakit.rtpheader;

import android.graphics.Rect;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * 顔認識情報
 * <p>
 * 顔認識枠の情報を提供します。
 */
public final class FaceRecognizeInfo extends RtpFunction {

    /**
     * 枠のキー名
     * <p>
     * KEY_FACE_RECOGNIZE_1 から KEY_FACE_RECOGNIZE_8 のいずれかです。
     */
    private String name;

    /**
     * 枠の矩形を取得します
     */
    public Rect getRect() {
        return rect;
    }

    /**
     * Right is left plus width and bottom is top plus height.
     */
    private Rect rect;

    /**
     * 指定されたバイト列を {@link FaceRecognizeInfo} に変換します
     */
    public FaceRecognizeInfo(final byte[] buffer, final int offset, final int length, int id) {
        // Runs before any read: an ID outside the eight face IDs throws IllegalArgumentException
        // and no bytes are parsed.
        switch (id) {
            case RtpFunction.ID_FACE_RECOGNIZE_1:
                name = KEY_FACE_RECOGNIZE_1;
                break;
            case RtpFunction.ID_FACE_RECOGNIZE_2:
                name = KEY_FACE_RECOGNIZE_2;
                break;
            case RtpFunction.ID_FACE_RECOGNIZE_3:
                name = KEY_FACE_RECOGNIZE_3;
                break;
            case RtpFunction.ID_FACE_RECOGNIZE_4:
                name = KEY_FACE_RECOGNIZE_4;
                break;
            case RtpFunction.ID_FACE_RECOGNIZE_5:
                name = KEY_FACE_RECOGNIZE_5;
                break;
            case RtpFunction.ID_FACE_RECOGNIZE_6:
                name = KEY_FACE_RECOGNIZE_6;
                break;
            case RtpFunction.ID_FACE_RECOGNIZE_7:
                name = KEY_FACE_RECOGNIZE_7;
                break;
            case RtpFunction.ID_FACE_RECOGNIZE_8:
                name = KEY_FACE_RECOGNIZE_8;
                break;
            default:
                throw new IllegalArgumentException("id");
        }

        BufferReader br = BufferReader.wrap(buffer, offset, length);
        int rectX = br.readUnsignedShort();   /* 左 */
        int rectY = br.readUnsignedShort();    /* 上 */
        int rectW = br.readUnsignedShort();    /* 幅 */
        int rectH = br.readUnsignedShort();    /* 高さ */
        // Example: 100, 40, 64, 64 gives Rect(100, 40, 164, 104).
        rect = new Rect(rectX, rectY, rectX + rectW, rectY + rectH);
    }

    @Override
    public String getKey() {
        return name;
    }
}
