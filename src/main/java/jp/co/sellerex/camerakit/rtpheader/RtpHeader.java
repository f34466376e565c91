/*
 * Parses the 12-byte fixed RTP header received from the camera and, when the extension bit is set,
 * its extension entries. The entries become RtpFunction objects keyed by their getKey strings.
 * parse accepts only version 2, no padding, no CSRC entries and payload type 96, 97 or 98, and
 * throws IllegalArgumentException otherwise. It then stores the marker, sequence number, timestamp
 * and SSRC and records how many bytes the header used. isSamePacket and isFollowedBy compare the
 * stored fields of two headers, so parse must have run on both. Each later parse overwrites the
 * state.
 */
package jp.co.sellerex.camerakit.rtpheader;

import android.util.Log;

import java.util.HashMap;

import jp.co.sellerex.camerakit.OLYCameraLog;
import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * RTPヘッダー
 * <p>
 * カメラから受信したRTPヘッダーを解析します。
 */
public class RtpHeader {

    /**
     * Tag for the Log calls, taken from Object.toString when the instance is created.
     */
    private final String tag = toString();

    /**
     * Bytes consumed by the fixed header plus any extension, set only at the end of a successful
     * parse.
     */
    protected int headerSize;
    protected boolean marker;
    protected int sequenceNumber;
    protected long timestamp;
    protected long ssrc;
    /**
     * Null when the last parsed header had no extension, so callers must check for null before
     * use.
     */
    protected HashMap<String, RtpFunction> functions;

    /**
     * ヘッダー全体のバイト長を取得します
     */
    public int getHeaderSize() {
        return headerSize;
    }

    /**
     * マーカーが設定されていれば {@code true} を返します
     *
     * @hide
     */
    public boolean getMarker() {
        return marker;
    }

    /**
     * シーケンス番号を取得します
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * タイムスタンプを取得します
     *
     * @hide
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * SSRCを取得します
     *
     * @hide
     */
    public long getSsrc() {
        return ssrc;
    }

    /**
     * 拡張ヘッダーの機能を取得します
     */
    public HashMap<String, RtpFunction> getFunctions() {
        // Returns the map held by this header, which may be null as described for the field.
        return functions;
    }

    /**
     * ソースバッファbufferのoffsetからlengthバイトを解析します
     *
     * @return 解析に成功した場合は {@code true}
     */
    public boolean parse(final byte[] buffer, final int offset, final int length) throws IllegalArgumentException {
        // Input shorter than the fixed header returns false and changes no field; malformed
        // headers throw instead.
        if (length < 12) {
            return false;
        }

        // The reader is limited to length bytes, so reads past them fail inside BufferReader instead
        // of running into the payload.
        BufferReader br = BufferReader.wrap(buffer, offset, length);

        // 1st byte
        int firstByte = br.readUnsignedByte();
        // The first byte packs a two-bit version, then padding and extension bits, then a four-bit
        // CSRC count.
        int V = ((firstByte >> 6) & 0x03);   // version
        int P = ((firstByte >> 5) & 0x01);   // padding
        int X = ((firstByte >> 4) & 0x01);   // extension
        int CC = (firstByte & 0x0F);         // CSRC count

        // 2nd byte
        int secondByte = br.readUnsignedByte();
        // The second byte packs the marker in its top bit and the payload type in the lower seven
        // bits.
        int M = ((secondByte >> 7) & 0x01);   // marker
        int PT = (secondByte & 0x7F);         // payload type

        // others
        int SN = br.readUnsignedShort();
        long TS = br.readUnsignedInt();
        long SSRC = br.readUnsignedInt();

        if ((SN < 0) || (TS < 0) || (SSRC < 0)) {
            Log.e(tag, "TODO: Check casting!");
        }

        // 不正チェック・値取り出し
        if ((V != 2) || (P != 0) || (CC != 0)) {
            // A CSRC list would sit before the extension, so only a count of 0 is accepted.
            Log.e(tag, String.format("RTP header is not valid: V=%d, P=%d, CC=%d", V, P, CC));
            throw new IllegalArgumentException();
        }
        // Payload types outside 96 to 98 are rejected in the same way as an invalid first byte.
        if ((PT != 96) && (PT != 97) && (PT != 98)) {
            Log.e(tag, String.format("RTP header is not valid: PT=%d", PT));
            throw new IllegalArgumentException();
        }
        // These fields are assigned only after both checks pass, so a parse that throws leaves the
        // previous values in place.
        marker = (M != 0);
        sequenceNumber = SN;
        timestamp = TS;
        ssrc = SSRC;

        // Extension
        if (X == 1) {
            // A new map for each parse, so entries from an earlier header never carry over.
            functions = new HashMap<>();
            parseExtension(br);
        } else {
            functions = null;
        }

        // 完了
        headerSize = br.getPosition();
        return true;
    }

    /**
     * 2つのヘッダーが同じフレームであるか調べます
     *
     * @return 同じペイロードであるとみなせる場合に {@code true} を返します
     */
    public boolean isSamePacket(RtpHeader newHeader) {
        // A null header never matches.
        if (newHeader == null) {
            return false;
        }
        // SSRC, timestamp and sequence number must all be equal; the marker and the extension
        // entries are not compared.
        if (ssrc != newHeader.ssrc) {
            return false;
        }
        if (timestamp != newHeader.timestamp) {
            return false;
        }
        if (sequenceNumber != newHeader.sequenceNumber) {
            return false;
        }
        return true;
    }

    /**
     * 新しいヘッダーがこのヘッダーの次につづくものか調べます
     *
     * @hide
     */
    public boolean isFollowedBy(RtpHeader newHeader) {
        if (newHeader == null) {
            return false;
        }
        if (ssrc != newHeader.ssrc) {
            return false;
        }
        // A following packet must keep the same timestamp as this one.
        if (timestamp != newHeader.timestamp) {
            return false;
        }
        // The sequence number wraps at 16 bits. For example, if this header has 0xFFFF, newHeader
        // must have 0: newHeader's sequence number is this one plus one.
        long newSequence = (sequenceNumber + 1) & 0xFFFF;
        if (newHeader.sequenceNumber != newSequence) {
            return false;
        }
        return true;
    }

    /**
     * Reads the extension header, a protocol version and a length in 32-bit words, then walks the
     * entries. It expects the reader to sit right after the fixed header, where parse leaves it.
     */
    protected void parseExtension(BufferReader br) {
        // Extension header
        int protocolVersion = br.readUnsignedShort();
        int extensionLength = br.readUnsignedShort();

        // Extension functions
        if (protocolVersion == 1) {
            // Each decoder gets the reader's backing array plus an offset and wraps its own reader
            // over just its value bytes.
            byte[] buffer = br.getData();
            // extensionLength counts 32-bit words. The loop's i++ covers each entry's one-word ID
            // and length header, and the i += below covers its value words. Example: length 5
            // holding one entry with two value words and one with one value word gives 1+2 then
            // 1+1, so i reaches 5.
            for (int i = 0; i < extensionLength; i++) {
                int functionId = br.readUnsignedShort();
                // The length field counts words; multiplying by 4 gives bytes, so a field of 3
                // means 12 value bytes.
                int functionValueLength = br.readUnsignedShort() * 4;

                // Position right after the entry header, where the value bytes start.
                int offset = br.getPosition();

                RtpFunction function = null;
                switch (functionId) {
                    case RtpFunction.ID_FRAME_SIZE:
                        function = new FrameSizeInfo(buffer, offset, functionValueLength);
                        break;
                    case RtpFunction.ID_AF_FRAME_INFO:
                        function = new AfFrameInfo(buffer, offset, functionValueLength);
                        break;
                    case RtpFunction.ID_MNT_MEDIA_INFO:
                        function = new MntMediaInfo(buffer, offset, functionValueLength);
                        break;
                    case RtpFunction.ID_ROTATION:
                        function = new RotationInfo(buffer, offset, functionValueLength);
                        break;
                    case RtpFunction.ID_MAX_TAKE_NUM:
                        function = new MaxTakeNumInfo(buffer, offset, functionValueLength);
                        break;
                    case RtpFunction.ID_SHUTTER_SPEED:
                        function = new ShutterSpeedInfo(buffer, offset, functionValueLength);
                        break;
                    case RtpFunction.ID_FOCAL_VALUE:
                        function = new FocalValueInfo(buffer, offset, functionValueLength);
                        break;
                    case RtpFunction.ID_EXP_COMP:
                        function = new ExposureCompInfo(buffer, offset, functionValueLength);
                        break;
                    case RtpFunction.ID_ISO_SPEED:
                        function = new IsoSpeedInfo(buffer, offset, functionValueLength);
                        break;
                    case RtpFunction.ID_EXPOSURE_WARNING:
                        function = new ExposureWarningInfo(buffer, offset, functionValueLength);
                        break;
                    case RtpFunction.ID_FOCUS_INFO:
                        function = new FocusInfo(buffer, offset, functionValueLength);
                        break;
                    case RtpFunction.ID_ZOOM_INFO:
                        function = new ZoomInfo(buffer, offset, functionValueLength);
                        break;
                    case RtpFunction.ID_MAX_MOVIE_TIME:
                        function = new MaxMovieTimeInfo(buffer, offset, functionValueLength);
                        break;
                    case RtpFunction.ID_LEVEL_VIAL:
                        function = new LevelVialInfo(buffer, offset, functionValueLength);
                        break;
                    case RtpFunction.ID_FACE_RECOGNIZE_1:
                    case RtpFunction.ID_FACE_RECOGNIZE_2:
                    case RtpFunction.ID_FACE_RECOGNIZE_3:
                    case RtpFunction.ID_FACE_RECOGNIZE_4:
                    case RtpFunction.ID_FACE_RECOGNIZE_5:
                    case RtpFunction.ID_FACE_RECOGNIZE_6:
                    case RtpFunction.ID_FACE_RECOGNIZE_7:
                    case RtpFunction.ID_FACE_RECOGNIZE_8:
                        function = new FaceRecognizeInfo(buffer, offset, functionValueLength, functionId);
                        break;
                    case RtpFunction.ID_CONTRAST_VIEW:
                        function = new ContrastViewInfo(buffer, offset, functionValueLength);
                        break;
                    default:
                        // Unknown IDs are logged and skipped, and nothing is stored for them.
                        OLYCameraLog.w("The parser found an unknown RTP header function. ID=%d", functionId);
                        break;
                }
                if (function != null) {
                    // A later entry with the same key replaces an earlier one.
                    functions.put(function.getKey(), function);
                }

                i += functionValueLength / 4;
                // The decoders read through their own readers, so the shared reader must be moved
                // past the value here to reach the next entry.
                br.skip(functionValueLength);
            }
        } else {
            // Other protocol versions are skipped whole by their word count and leave the map
            // empty.
            OLYCameraLog.d(String.format("This RTP header extension type is not supported: protocolVersion=%d", protocolVersion));

            // Unknown protocol extension; skip bytes
            br.skip(extensionLength * 4);
        }
    }
}
