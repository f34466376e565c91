/*
 * Defines the base of the extension entry types: each subclass decodes its own value bytes in its
 * constructor and names its map key through getKey. The ID constants are the function IDs that
 * RtpHeader.parseExtension switches on. The KEY constants are the strings its function map uses as
 * keys. ID_NONE is the only ID with no decoder in that switch.
 */
package jp.co.sellerex.camerakit.rtpheader;

/**
 * The subclasses shown here set their fields only in the constructor and offer no setters, so each
 * instance describes one entry from one header.
 */
public abstract class RtpFunction {

    /**
     * Returns the key under which RtpHeader stores this entry. Because HashMap.put overwrites, a
     * repeated key within one header replaces the earlier entry.
     */
    public abstract String getKey();

    /**
     * 空の機能
     */
    public static final int ID_NONE = 0x00;

    /**
     * フレームサイズ通知機能 (0x01)
     */
    public static final int ID_FRAME_SIZE = 0x01;

    /**
     * AFフレーム情報 (0x02)
     */
    public static final int ID_AF_FRAME_INFO = 0x02;

    /**
     * 動画記録可・再生可通知機能 (0x03)
     */
    public static final int ID_MNT_MEDIA_INFO = 0x03;

    /**
     * カメラ回転角度通知機能 (0x04)
     */
    public static final int ID_ROTATION = 0x04;

    /**
     * 記録可能コマ数通知機能 (0x05)
     */
    public static final int ID_MAX_TAKE_NUM = 0x05;

    /**
     * シャッタースピード通知機能 (0x08)
     */
    public static final int ID_SHUTTER_SPEED = 0x08;

    /**
     * 絞り値通知機能 (0x09)
     */
    public static final int ID_FOCAL_VALUE = 0x09;

    /**
     * 露出補正値通知機能 (0x0A)
     */
    public static final int ID_EXP_COMP = 0x0A;

    /**
     * ISO 通知機能 (0x0C)
     */
    public static final int ID_ISO_SPEED = 0x0C;

    /**
     * 露出警告通知機能 (0x10)
     */
    public static final int ID_EXPOSURE_WARNING = 0x10;

    /**
     * フォーカスモード通知機能 (0x11)
     */
    public static final int ID_FOCUS_INFO = 0x11;

    /**
     * ズーム状態通知機能 (0x12)
     */
    public static final int ID_ZOOM_INFO = 0x12;

    /**
     * 残り動画時間通知機能 (0x6A)
     */
    public static final int ID_MAX_MOVIE_TIME = 0x6A;

    /**
     * 水準器の傾き (0x6B)
     */
    public static final int ID_LEVEL_VIAL = 0x6B;

    /**
     * 顔認識関連1
     *
     * @hide
     */
    public static final int ID_FACE_RECOGNIZE_1 = 0x6C;

    /**
     * 顔認識関連2
     *
     * @hide
     */
    public static final int ID_FACE_RECOGNIZE_2 = 0x6D;

    /**
     * 顔認識関連3
     *
     * @hide
     */
    public static final int ID_FACE_RECOGNIZE_3 = 0x6E;

    /**
     * 顔認識関連4
     *
     * @hide
     */
    public static final int ID_FACE_RECOGNIZE_4 = 0x6F;

    /**
     * 顔認識関連5
     *
     * @hide
     */
    public static final int ID_FACE_RECOGNIZE_5 = 0x70;

    /**
     * 顔認識関連6
     *
     * @hide
     */
    public static final int ID_FACE_RECOGNIZE_6 = 0x71;

    /**
     * 顔認識関連7
     *
     * @hide
     */
    public static final int ID_FACE_RECOGNIZE_7 = 0x72;

    /**
     * 顔認識関連8
     *
     * @hide
     */
    public static final int ID_FACE_RECOGNIZE_8 = 0x73;

    /**
     * コントラストビュー通知
     *
     * @hide
     */
    public static final int ID_CONTRAST_VIEW = 0xC8;

    /**
     * Keys are plain lowercase strings. Face keys 1 to 8 pair with ID_FACE_RECOGNIZE_1 to
     * ID_FACE_RECOGNIZE_8 through the switch in FaceRecognizeInfo.
     */
    public static final String KEY_FRAME_SIZE = "framesize";
    public static final String KEY_AF_FRAME_INFO = "afframeinfo";
    public static final String KEY_MNT_MEDIA_INFO = "mntmediainfo";
    public static final String KEY_ROTATION = "rotation";
    public static final String KEY_MAX_TAKE_NUM = "maxtakenum";
    public static final String KEY_SHUTTER_SPEED_VALUE = "shutspeedvalue";
    public static final String KEY_FOCAL_VALUE = "focalvalue";
    public static final String KEY_EXP_COMP = "expcomp";
    public static final String KEY_ISO_SPEED_VALUE = "isospeedvalue";
    public static final String KEY_EXP_PHOTO_WARNING = "expphotowarning";
    public static final String KEY_FOCUS_INFO = "focusinfo";
    public static final String KEY_ZOOM_INFO = "zoominfo";
    /**
     * MaxMovieTimeInfo, built for ID_MAX_MOVIE_TIME, reports under this key.
     */
    public static final String KEY_MAX_MOVIE_TIME2 = "maxmovietime2";
    public static final String KEY_LEVEL_VIAL = "levelvial";
    public static final String KEY_FACE_RECOGNIZE_1 = "facerecognize1";
    public static final String KEY_FACE_RECOGNIZE_2 = "facerecognize2";
    public static final String KEY_FACE_RECOGNIZE_3 = "facerecognize3";
    public static final String KEY_FACE_RECOGNIZE_4 = "facerecognize4";
    public static final String KEY_FACE_RECOGNIZE_5 = "facerecognize5";
    public static final String KEY_FACE_RECOGNIZE_6 = "facerecognize6";
    public static final String KEY_FACE_RECOGNIZE_7 = "facerecognize7";
    public static final String KEY_FACE_RECOGNIZE_8 = "facerecognize8";
    /**
     * ContrastViewInfo, built for ID_CONTRAST_VIEW, reports under this key; look it up through the
     * constant.
     */
    public static final String KEY_CONTRAST_VIEW = "contrevciew";
}
