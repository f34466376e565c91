/*
 * Turns event packets from a BLE connection into setting objects for a sink. open registers this
 * parser as the connection's response listener, and close removes it. While registered, each
 * onResponses call reads byte 7 of the first packet to choose among shutter speed, focal value,
 * exposure compensation and ISO decoding. Each decoder rebuilds a 12-byte value from bytes 9–16 of
 * the first packet and bytes 9–12 of the second. The result reaches the sink as a one-entry map
 * keyed by the setting name. Events with a header under 8 bytes, an unknown type, badly sized
 * packets or no sink are dropped without notice.
 */
package jp.co.sellerex.camerakit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.sellerex.camerakit.internal.header.RtpHeaderSink;
import jp.co.sellerex.camerakit.rtpheader.ExposureCompInfo;
import jp.co.sellerex.camerakit.rtpheader.FocalValueInfo;
import jp.co.sellerex.camerakit.rtpheader.IsoSpeedInfo;
import jp.co.sellerex.camerakit.rtpheader.RtpFunction;
import jp.co.sellerex.camerakit.rtpheader.ShutterSpeedInfo;

public class RtpEventParser implements BleCameraConnection.ResponseListener {
    /**
     * Can be set at any time and is read on each event. While it is null, decoded events are
     * discarded. It is independent of open, so a parser can be open without a sink.
     */
    protected RtpHeaderSink sink;
    /**
     * Guards open and close against repeated calls. The router is non-null only while this is
     * true.
     */
    private boolean open;
    private BleCameraConnection router;

    public void setSink(RtpHeaderSink sink) {
        this.sink = sink;
    }

    public boolean isOpen() {
        return this.open;
    }

    public RtpEventParser() {
        this.router = null;
        this.open = false;
    }

    /**
     * A null connection throws. A second open only logs and keeps the first connection, so
     * switching to another connection requires calling close first.
     */
    public void open(BleCameraConnection bleCameraConnection) throws OLYCameraKitException {
        if (bleCameraConnection == null) {
            OLYCameraLog.d("The value for parameter 'router' is invalid.");
            throw new OLYCameraKitException("The value for parameter 'router' is invalid.");
        } else if (this.open) {
            OLYCameraLog.d("The instance is already open.");
        } else {
            this.router = bleCameraConnection;
            this.router.setResponseListener(this);
            this.open = true;
        }
    }

    /**
     * Hands the connection a null listener before dropping the reference. A second close only
     * logs.
     */
    public void close() {
        if (!this.open) {
            OLYCameraLog.d("The instance is already closed.");
            return;
        }
        if (this.router != null) {
            this.router.setResponseListener(null);
            this.router = null;
        }
        this.open = false;
    }

    @Override
    public void onResponses(BleCameraConnection bleCameraConnection, List<byte[]> list) {
        RtpFunction rtpFunction;
        byte[] header = list.get(0);
        if (header.length >= 8) {
            // byte 7 tells which setting the event carries
            byte type = header[7];
            String name = null;
            switch (type) {
                case 8:
                    name = "shutspeedvalue";
                    rtpFunction = parseShutterSpeed(list);
                    break;
                case 9:
                    name = "focalvalue";
                    rtpFunction = parseFocalValue(list);
                    break;
                case 10:
                    name = "expcomp";
                    rtpFunction = parseExposureComp(list);
                    break;
                case 12:
                    name = "isospeedvalue";
                    rtpFunction = parseIsoSpeed(list);
                    break;
                default:
                    rtpFunction = null;
                    break;
            }
            if (!(rtpFunction == null || name == null || this.sink == null)) {
                // A fresh map is built per event with exactly one entry, so the sink receives one
                // setting per call.
                Map<String, RtpFunction> headers = new HashMap<>();
                headers.put(name, rtpFunction);
                this.sink.onHeaders(headers);
            }
        }
    }

    ShutterSpeedInfo parseShutterSpeed(List<byte[]> list) {
        // Requires exactly two packets, the first at least 19 bytes long and the second at least
        // 15. These limits exceed the highest indices read (16 and 12), so no read goes out of
        // bounds. A null return makes onResponses drop the event.
        if (list.size() != 2 || list.get(0).length < 19 || list.get(1).length < 15) {
            return null;
        }
        // collects the payload of both packets with the byte order of each pair swapped
        byte[] result = new byte[12];
        byte[] first = list.get(0);
        byte[] second = list.get(1);
        // Example: first[9..16] = a b c d e f g h gives result[0..7] = b a d c f e h g. Then
        // second[9..12] = i j k l gives result[8..11] = j i l k.
        result[0] = first[10];
        result[1] = first[9];
        result[2] = first[12];
        result[3] = first[11];
        result[4] = first[14];
        result[5] = first[13];
        result[6] = first[16];
        result[7] = first[15];
        result[8] = second[10];
        result[9] = second[9];
        result[10] = second[12];
        result[11] = second[11];
        // The whole 12-byte array is passed with offset 0 and full length.
        return new ShutterSpeedInfo(result, 0, result.length);
    }

    FocalValueInfo parseFocalValue(List<byte[]> list) {
        if (list.size() != 2 || list.get(0).length < 19 || list.get(1).length < 15) {
            return null;
        }
        // collects the payload of both packets with the byte order of each 4-byte group reversed
        byte[] result = new byte[12];
        byte[] first = list.get(0);
        byte[] second = list.get(1);
        // Example: first[9..12] = a b c d becomes result[0..3] = d c b a. Bytes 13–16 and then the
        // second packet's bytes 9–12 fill the next two groups the same way.
        result[0] = first[12];
        result[1] = first[11];
        result[2] = first[10];
        result[3] = first[9];
        result[4] = first[16];
        result[5] = first[15];
        result[6] = first[14];
        result[7] = first[13];
        result[8] = second[12];
        result[9] = second[11];
        result[10] = second[10];
        result[11] = second[9];
        return new FocalValueInfo(result, 0, result.length);
    }

    /**
     * Uses the same length checks and byte layout as parseFocalValue; only the result type
     * differs.
     */
    ExposureCompInfo parseExposureComp(List<byte[]> list) {
        if (list.size() != 2 || list.get(0).length < 19 || list.get(1).length < 15) {
            return null;
        }
        // collects the payload of both packets with the byte order of each 4-byte group reversed
        byte[] result = new byte[12];
        byte[] first = list.get(0);
        byte[] second = list.get(1);
        result[0] = first[12];
        result[1] = first[11];
        result[2] = first[10];
        result[3] = first[9];
        result[4] = first[16];
        result[5] = first[15];
        result[6] = first[14];
        result[7] = first[13];
        result[8] = second[12];
        result[9] = second[11];
        result[10] = second[10];
        result[11] = second[9];
        return new ExposureCompInfo(result, 0, result.length);
    }

    IsoSpeedInfo parseIsoSpeed(List<byte[]> list) {
        if (list.size() != 2 || list.get(0).length < 19 || list.get(1).length < 15) {
            return null;
        }
        // collects the payload of both packets; the first and last groups are reversed, the middle pairs swapped
        byte[] result = new byte[12];
        byte[] first = list.get(0);
        byte[] second = list.get(1);
        // Example: first[9..16] = a b c d e f g h gives result[0..7] = d c b a f e h g. The second
        // packet's bytes 9–12 then fill result[8..11] reversed.
        result[0] = first[12];
        result[1] = first[11];
        result[2] = first[10];
        result[3] = first[9];
        result[4] = first[14];
        result[5] = first[13];
        result[6] = first[16];
        result[7] = first[15];
        result[8] = second[12];
        result[9] = second[11];
        result[10] = second[10];
        result[11] = second[9];
        return new IsoSpeedInfo(result, 0, result.length);
    }
}
