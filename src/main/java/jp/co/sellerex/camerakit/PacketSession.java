/*
 * Turns raw push messages from a BleCameraConnection into framed packets that PushEvent.parse can
 * read, and passes the parsed events to a listener. open registers this object as the connection's
 * push listener and close removes it. The open flag makes repeated calls do nothing except log.
 * Each message carries its event code in byte 6. Some codes are dropped, while the rest get a
 * small XML body built from the bytes that follow, plus a four-byte header holding the code and
 * the body length. The callback can be replaced at any time and is read again for each message.
 */
package jp.co.sellerex.camerakit;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import jp.co.sellerex.camerakit.internal.CameraSocket;
import jp.co.sellerex.camerakit.internal.PushEvent;

/**
 * Adapts raw push messages from a BleCameraConnection into PushEvent objects and hands them to the
 * callback while the session is open.
 */
public class PacketSession implements BleCameraConnection.PushListener {

    /**
     * Receives each parsed event; while it is null, messages are still parsed but the events are
     * discarded.
     */
    protected CameraSocket.CameraSocketListener callback;

    /**
     * Connection this session is registered with as push listener; set by open and cleared by
     * close.
     */
    private BleCameraConnection router = null;
    private boolean open = false;

    public void setCallback(CameraSocket.CameraSocketListener callback) {
        this.callback = callback;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * A null router is logged and rejected with an exception. If the session is already open, the
     * call returns without switching to the new router, so close must run first to move to another
     * connection.
     */
    public void open(BleCameraConnection router) throws OLYCameraKitException {
        if (router == null) {
            OLYCameraKitException exception = new OLYCameraKitException("The value for parameter 'router' is invalid.");
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        if (open) {
            OLYCameraLog.d("The instance is already open.");
            return;
        }
        this.router = router;

        router.setPushListener(this);

        open = true;
    }

    /**
     * Unregisters this session from the connection before clearing the flag, so a later open can
     * register it again.
     */
    public void close() {
        if (!open) {
            OLYCameraLog.d("The instance is already closed.");
            return;
        }

        if (router != null) {
            router.setPushListener(null);
            router = null;
        }

        open = false;
    }

    @Override
    public void onPushData(BleCameraConnection router, byte[] message) {
        // Header layout: marker 0x02, event code, then the body length as a big-endian 16-bit
        // value; a 300-byte body gives length bytes 0x01 and 0x2C.
        byte[] packet = new byte[4];

        // The payload starts at byte 7, so the message must be long enough for the fields of its
        // code, or an ArrayIndexOutOfBoundsException is thrown.
        int code = toUnsigned(message[6]);
        switch (code) {
            // These codes are not forwarded to the callback.
            case 6:
                break;
            case 108:
                break;
            case 126:
                break;
            case 129:
                break;
            case 134:
                break;
            case 123:
                break;
            case 124:
                break;
            case 202:
                break;
            case 203:
                break;
            default:
                // A code that matches none of the branches below keeps a null body and is sent as
                // a bare header with length zero.
                byte[] body = null;

                if (code == 101) {
                    // The upper four bits of the byte hold the result state.
                    int state = toUnsigned(message[7]) >> 4 & 0xf;
                    // State 2 keeps this "ng" default, while states 3 to 15 set null so that the
                    // root element is sent without a result.
                    String status = "ng";

                    switch (state) {
                        case 0:
                            status = "none";
                            break;
                        case 1:
                            status = "ok";
                            break;
                        case 2:
                            break;
                        default:
                            status = null;
                            break;
                    }

                    StringBuilder xml = new StringBuilder();
                    xml.append("<?xml version=\"1.0\"?>");
                    xml.append("<root>");
                    if (status != null) {
                        xml.append(String.format("<result>%s</result>", status));
                        if ("ok".equals(status)) {
                            // Fixed placeholder values, written only for an ok result.
                            xml.append("<location>0000x0000</location>");
                            xml.append("<size>0000x0000</size>");
                        }
                    }
                    xml.append("</root>");

                    // UTF-8 is supported on every Java platform, so the ignored exception does not
                    // occur and the body is set.
                    try {
                        body = xml.toString().getBytes("UTF-8");
                    } catch (UnsupportedEncodingException ignored) {
                    }
                } else if (code == 111) {
                    // Done and total are little-endian 16-bit values, so bytes 0x80 0x02 give
                    // 640.
                    int done = toUnsigned(message[7]) | (toUnsigned(message[8]) << 8);
                    int total = toUnsigned(message[9]) | (toUnsigned(message[10]) << 8);

                    StringBuilder xml = new StringBuilder();
                    xml.append("<?xml version=\"1.0\"?>");
                    xml.append(String.format("<processing>%d/%d</processing>", done, total));
                    body = xml.toString().getBytes(StandardCharsets.UTF_8);
                } else if (code == 202) {
                    int result = toUnsigned(message[7]);

                    StringBuilder xml = new StringBuilder();
                    xml.append("<?xml version=\"1.0\"?>");
                    xml.append("<root>");
                    xml.append(String.format("<result>%s</result>", result == 0 ? "ok" : "ng"));
                    xml.append("</root>");
                    body = xml.toString().getBytes(StandardCharsets.UTF_8);
                } else if (code == 203) {
                    int result = toUnsigned(message[7]);

                    StringBuilder xml = new StringBuilder();
                    xml.append("<?xml version=\"1.0\"?>");
                    xml.append("<root>");
                    xml.append(String.format("<result>%s</result>", result == 0 ? "ok" : "ng"));
                    xml.append("</root>");
                    body = xml.toString().getBytes(StandardCharsets.UTF_8);
                } else if (code == 204) {
                    // A zero result byte is reported as ok and any other value as ng.
                    int result = toUnsigned(message[7]);

                    StringBuilder xml = new StringBuilder();
                    xml.append("<?xml version=\"1.0\"?>");
                    xml.append("<root>");
                    xml.append(String.format("<result>%s</result>", result == 0 ? "ok" : "ng"));
                    xml.append("</root>");
                    body = xml.toString().getBytes(StandardCharsets.UTF_8);
                } else if (code == 206) {
                    // The PID is little-endian, so bytes 0x01 0x02 give 0x0201 and the key
                    // "PID0201", which is then looked up as a setting name.
                    int word = toUnsigned(message[7]) | (toUnsigned(message[8]) << 8);
                    String pidKey = String.format("PID%04X", word);
                    String property = CameraKeys.getPidToSettingMap().get(pidKey);

                    StringBuilder xml = new StringBuilder();
                    xml.append("<?xml version=\"1.0\"?>");
                    xml.append(String.format("<prop>%s</prop>", property));
                    body = xml.toString().getBytes(StandardCharsets.UTF_8);
                }

                packet[0] = 0x02;   // header
                packet[1] = (byte)(code & 0xff);
                if (body != null) {
                    packet[2] = (byte)(body.length >> 8);
                    packet[3] = (byte)(body.length & 0xff);
                } else {
                    packet[2] = 0x00;
                    packet[3] = 0x00;
                }

                // With a body, header and body are copied into one new array; without one, the
                // four-byte header alone is parsed.
                if (body != null) {
                    byte[] buffer = new byte[packet.length + body.length];
                    for (int i = 0; i < packet.length; ++i) {
                        buffer[i] = packet[i];
                    }
                    for (int i = 0; i < body.length; ++i) {
                        buffer[packet.length + i] = body[i];
                    }
                    packet = buffer;
                }

                // Packets that PushEvent.parse cannot read come back as null and are dropped; the
                // socket argument passed to the callback is null.
                PushEvent event = PushEvent.parse(packet);
                if (event == null) return;
                if (callback != null) callback.onEvent(null, event);

                break;
        }
    }

    /**
     * Widens a byte to the range 0 to 255, so (byte)0x81 is -127 and becomes 129; without this,
     * codes above 127 would never match their switch cases.
     */
    private int toUnsigned(byte value) {
        int unsigned = value;
        if (unsigned < 0) unsigned += 256;
        return unsigned;
    }

}
