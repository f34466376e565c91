/*
 * Implements the camera API as a byte-level request and reply protocol carried over a
 * BleCameraConnection. Each supported call turns its arguments into little-endian parameter bytes,
 * frames them with buildPayload and buildPacket, sends that one packet through the router, and
 * wraps the reply in Response to read a status byte and an optional payload. A transport
 * PacketException, a status other than zero or a payload of the wrong length becomes a
 * CameraException, which is also written to the debug log. Property names and values are
 * translated to and from numeric PID, TID and BIT codes through four static string tables loaded
 * once from CameraKeys. setRouter must succeed before any request method runs, because they all
 * use the router field directly.
 */
package jp.co.sellerex.camerakit;

import android.graphics.Point;

import jp.co.sellerex.camerakit.internal.BufferReader;
import jp.co.sellerex.camerakit.internal.Packet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraCommands implements CameraApi {
    /**
     * Command codes. getCode supplies the first payload byte of every request, and the constant's
     * name is what the debug log prints as CID. One code can serve several operations that differ
     * only in the OID byte; ExecTakemotion, for example, covers taking pictures, video, and the
     * focus and exposure locks.
     */
    private enum Command {
        ExecPwoff           (0x01),
        GetCamprop          (0x02),
        SetCamprop          (0x03),
        ExecTakemotion      (0x04),
        ExecTakemisc        (0x05),
        SwitchCammode       (0x06),
        ExecReset           (0x07),
        ExecPixelmapping    (0x08),
        SetUtctimediff      (0x09),
        GetState            (0x0A),
        GetCamindstate      (0x0B),
        SetPassword         (0x0C),
        SetPasswordDisable  (0x0D),
        GetPassword         (0x0E),
        ExecPwon            (0x0F),
        BleLocalName        (0x13),
        SwitchCommpath      (0x14),
        GetCommpath         (0x15),
        RegisterMyset       (0x16),
        ResetBle            (0x17),
        GetPasswordEnable   (0x1B),
        ReqCalibration      (0x1C);

        /**
         * Set once per constant by the constructor and read only through getCode. buildPacket
         * narrows it to a byte, which keeps its value because every code here is below 0x80.
         */
        private int code;

        /**
         * Looks a constant up by its exact Java name, such as "GetState". Enum.valueOf throws
         * IllegalArgumentException for any other string.
         */
        public static final Command fromName(final String name) {
            return Enum.valueOf(Command.class, name);
        }

        public static final Command[] all() {
            return Command.values().clone();
        }

        private Command(final int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }

    /**
     * Decodes one reply frame. It reads the length byte at index 2, the same place buildPacket
     * writes it, takes the status from index 6 and the payload from index 7 onward. Whenever the
     * reply can't be read, status keeps Integer.MIN_VALUE and payload stays null, and
     * describeStatus reports MIN_VALUE as a broken reply.
     */
    private class Response {
        /**
         * Integer.MIN_VALUE marks that no status was read. A real status can't take this value,
         * because data[6] is a sign-extended byte in -128..127.
         */
        private int status = Integer.MIN_VALUE;
        private byte[] payload = null;

        public Response(List<byte[]> responses) {
            parseResponse(responses);
        }

        private void parseResponse(List<byte[]> responses) {
            // A null list leaves both fields at their defaults, so the caller's status check sees
            // MIN_VALUE and rejects the reply.
            if (responses == null) {
                return;
            }
            // Only a single reply frame is parsed. An empty list, or two or more frames, also
            // leave the status at MIN_VALUE.
            if (responses.size() == 1) {
                byte[] data = responses.get(0);
                // Seven bytes is the least that reaches the status at index 6, so any shorter
                // frame counts as unreadable.
                if (data.length < 7) {
                    return;
                }
                // The status is stored before the length checks below. A frame with a valid status
                // but no usable payload therefore still passes the status test and simply yields a
                // null payload.
                status = data[6];
                // data[2] is a signed byte. A length byte of 0x80 or more becomes negative, fails
                // the check against 4 below, and leaves payload null.
                int payloadLength = data[2];
                if (payloadLength == 0) {
                    return;
                }
                // The first four bytes after the header, data[3] to data[6], end with the status.
                // A length below four can't even hold the status, so no payload is taken.
                if (payloadLength < 4) {
                    return;
                }
                // Guards the copy below. The payload section ends at index payloadLength + 2, so
                // the frame must be at least payloadLength + 3 bytes long. For a length byte of 9,
                // the frame needs 12 bytes and the payload is data[7] to data[11].
                if (data.length < payloadLength + 3) {
                    return;
                }
                // A length of exactly 4 yields an empty, non-null array. Methods that only test
                // for null, such as getPassword, accept it and return an empty string.
                byte[] payload = new byte[payloadLength - 4];
                for (int i = 0; i < payload.length; ++i) {
                    payload[i] = data[i + 7];
                }
                this.payload = payload;
            }
        }

        public int getStatus() {
            return status;
        }

        public byte[] getPayload() {
            return payload;
        }
    }

    /**
     * Maps a "<property/value>" key to a code string of the form "<PIDxxxx/TIDnn/BITnn>". Read by
     * findValueCode when a property is set.
     */
    private static Map<String, String> valueCodeByKey;
    /**
     * The opposite direction: maps a "<PIDxxxx/TIDnn/BITnn>" key to a value description, which
     * findPropertyValue parses.
     */
    private static Map<String, String> valueByCode;
    /**
     * Maps "PID" plus four uppercase hex digits to property names. Read by findPropertyName.
     */
    private static Map<String, String> propertyNameById;
    /**
     * Maps property names to "PID" plus hex digits. findPropertyId parses the hex part into the
     * number sent on the wire.
     */
    private static Map<String, String> propertyIdByName;

    /**
     * The connection every request goes through. It is null until setRouter succeeds and again
     * after close, and the request methods dereference it without checking.
     */
    private BleCameraConnection router;

    static {
        // Runs once when the class loads. The tables are therefore shared by all instances and
        // filled before any lookup can run.
        loadTables();
    }

    /**
     * <p>Sets the router used to send requests to the camera.</p>
     * @param router The router; it must open successfully.
     * @throws CameraException If the router could not be opened.
     */
    public void setRouter(BleCameraConnection router) throws CameraException {
        // Rejected before connect is tried, so a null argument never reaches the connection code.
        if (router == null) {
            throw new IllegalArgumentException("router can't be null.");
        }
        try {
            // The router is connected before it is stored. If connect throws, the field keeps
            // whatever it held before, null or an earlier router.
            router.connect();
        } catch (PacketException e) {
            // The PacketException is kept as the cause, so the transport's reason for failing
            // stays reachable from the CameraException.
            throw new CameraException("open faild.", e);
        }
        this.router = router;
    }

    @Override
    public boolean isConnected() {
        // Makes no call on the router. The result only reflects whether setRouter has succeeded
        // since the last close.
        return router != null;
    }

    @Override
    public boolean close() {
        // Drops the reference without calling anything on the router, so any disconnect is left to
        // whoever owns that object. After this, isConnected returns false and every request method
        // would meet a null router.
        router = null;
        return true;
    }

    @Override
    public Packet getContent(String action, boolean isNative, double timeout, ProgressListener listener) throws CameraException {
        // Like every unsupported call in this class, this throws at once without touching the
        // router. The caller gets a CameraException whose cause is an
        // UnsupportedOperationException.
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void getLargeContent(String imageOption, double timeout, ProgressListener listener) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public String getConnectMode(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    private String switchCameraMode(int mode, double timeout) throws CameraException {
        // Shared by the mode switches that need only a one-byte mode code. switchToRecordingMode
        // builds its own request because it adds an image size. With mode 1 the payload is 06 01
        // 01 01, and the full packet is 01 01 04 06 01 01 01 09 00.
        final Command command = Command.SwitchCammode;
        final List<byte[]> parameters = new ArrayList<>();
        // encodeInt(1, mode) keeps only the low byte, so a mode above 255 would go out modulo 256.
        parameters.add(encodeInt(1, mode));
        final byte[] request = buildPacket(command, 1, parameters);
        // The log line is written before sending, so it records the attempt even when the send
        // then fails.
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(parameters));
        List<byte[]> rawResponse = null;
        try {
            // The double-brace list is an anonymous ArrayList holding only this packet. One
            // request per call matches Response, which parses a reply only when exactly one frame
            // comes back.
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            // The transport error becomes the cause of a CameraException, which is logged and
            // rethrown, so callers handle a single exception type.
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        // Response never throws on bad input. An unreadable reply shows up as the MIN_VALUE
        // status, which fails the check below.
        final Response response = new Response(rawResponse);
        // Zero is the only status accepted. describeStatus turns any other value, MIN_VALUE
        // included, into the exception message.
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        // The string is constant. Success is signalled by returning at all, and failure by the
        // exception.
        return "OK";
    }

    @Override
    public String switchToPlaybackMode(double timeout) throws CameraException {
        // Sends mode code 1 through the shared helper. The other switches pass 5, 3, 7 and 8, and
        // switchToRecordingMode sends 2 together with size bytes.
        return switchCameraMode(1, timeout);
    }

    @Override
    public String switchToRecordingMode(ImageSize imageSize, double timeout) throws CameraException {
        final Command command = Command.SwitchCammode;
        final List<byte[]> parameters = new ArrayList<>();
        // Mode code 2 is its own parameter, so the payload carries the OID twice: once before the
        // mode byte and once before the size.
        parameters.add(encodeInt(1, 2));
        // Width and then height, each as two little-endian bytes, form a second four-byte
        // parameter. A 1280 by 720 size gives 00 05 D0 02, and the whole payload is 06 01 01 02 01
        // 00 05 D0 02. imageSize must not be null, because its getters are called here.
        parameters.add(concatBytes(new byte[][] {
                encodeInt(2, imageSize.getWidth()),
                encodeInt(2, imageSize.getHeight())
        }));
        final byte[] request = buildPacket(command, 1, parameters);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(parameters));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        return "OK";
    }

    @Override
    public String switchToStandaloneMode(double timeout) throws CameraException {
        return switchCameraMode(5, timeout);
    }

    @Override
    public String switchToMaintenanceMode(double timeout) throws CameraException {
        return switchCameraMode(3, timeout);
    }

    @Override
    public String switchToPlayMaintenanceMode(double timeout) throws CameraException {
        return switchCameraMode(7, timeout);
    }

    @Override
    public String switchToPlayStreamMode(double timeout) throws CameraException {
        return switchCameraMode(8, timeout);
    }

    @Override
    public void powerOff(double timeout) throws CameraException {
        final Command command = Command.ExecPwoff;
        // A null parameter list makes buildPayload emit only three bytes, command, 1 and OID,
        // which here is 01 01 01.
        final byte[] request = buildPacket(command, 1, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        // No reply payload is read. The status alone decides whether the power-off request
        // succeeded.
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public Packet getResizedImage(String imagePath, float zoomRatio, double timeout, ProgressListener listener) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public List<OLYCameraFileInfo> getContentList(String filter, double timeout, ProgressListener listener) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public Packet getThumbnail(String filePath, double timeout, ProgressListener listener) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public Packet getScreennail(String filePath, double timeout, ProgressListener listener) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void startTakingPicture(int value, double timeout) throws CameraException {
        // Delegates with a null point, which the overload encodes as four zero bytes in place of
        // the coordinates.
        startTakingPicture(null, value, timeout);
    }

    @Override
    public void startTakingPicture(Point point, int value, double timeout) throws CameraException {
        final Command command = Command.ExecTakemotion;
        final List<byte[]> parameters = new ArrayList<>();
        // With a point, x and y each go out as two little-endian bytes, so only their low 16 bits
        // reach the camera. A point at (320, 240) gives 40 01 F0 00.
        if (point != null) {
            parameters.add(concatBytes(new byte[][] {
                    encodeInt(2, point.x),
                    encodeInt(2, point.y) }));
        }
        else {
            // Four zero bytes make this branch the same length as the coordinate form, so the
            // value parameter always sits at the same offset in the payload.
            parameters.add(encodeInt(4, 0));
        }
        // value is a second parameter with its own OID prefix. The full payload is 04 01 01, then
        // the four position bytes, then 01, then the two value bytes: ten bytes in all.
        parameters.add(encodeInt(2, value));

        final byte[] request = buildPacket(command, 1, parameters);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(parameters));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public void stopTakingPicture(double timeout) throws CameraException {
        final Command command = Command.ExecTakemotion;
        // Same command as startTakingPicture, told apart only by OID 2 and the absence of
        // parameters. The payload is 04 01 02.
        final byte[] request = buildPacket(command, 2, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 2, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public void startRecordingVideo(double timeout) throws CameraException {
        final Command command = Command.ExecTakemotion;
        // OID 5 of ExecTakemotion with no parameters. stopRecordingVideo uses the next OID, 6.
        final byte[] request = buildPacket(command, 5, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 5, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public void stopRecordingVideo(double timeout) throws CameraException {
        final Command command = Command.ExecTakemotion;
        // OID 6 of ExecTakemotion. Like its start counterpart, the request carries nothing beyond
        // command, 1 and OID.
        final byte[] request = buildPacket(command, 6, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 6, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public void setAutoFocusPoint(Point point, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void clearAutoFocusPoint(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void lockAutoFocus(double timeout) throws CameraException {
        final Command command = Command.ExecTakemotion;
        // OID 9 of ExecTakemotion. unlockAutoFocus uses 10, and the exposure locks use 13 and 14,
        // all without parameters.
        final byte[] request = buildPacket(command, 9, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 9, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public void unlockAutoFocus(double timeout) throws CameraException {
        final Command command = Command.ExecTakemotion;
        // OID 10 of ExecTakemotion, giving the payload 04 01 0A.
        final byte[] request = buildPacket(command, 10, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 10, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public void setAutoExposurePoint(Point point, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void clearAutoExposurePoint(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void lockAutoExposure(double timeout) throws CameraException {
        final Command command = Command.ExecTakemotion;
        // OID 13 of ExecTakemotion, giving the payload 04 01 0D.
        final byte[] request = buildPacket(command, 13, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 13, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public void unlockAutoExposure(double timeout) throws CameraException {
        final Command command = Command.ExecTakemotion;
        // OID 14 of ExecTakemotion, the last of the lock and unlock pair for exposure.
        final byte[] request = buildPacket(command, 14, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 14, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public void startLiveView(int value, double timeout) throws CameraException {
        final Command command = Command.ExecTakemisc;
        final List<byte[]> parameters = new ArrayList<>();
        // The value goes out as two little-endian bytes, so only its low 16 bits are sent. The
        // payload is 05 01 02 followed by those two bytes.
        parameters.add(encodeInt(2, value));

        final byte[] request = buildPacket(command, 2, parameters);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 2, describeParams(parameters));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public void stopLiveView(double timeout) throws CameraException {
        final Command command = Command.ExecTakemisc;
        // OID 3 of ExecTakemisc with no parameters. startLiveView uses OID 2, and the zoom-drive
        // methods use OID 1.
        final byte[] request = buildPacket(command, 3, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 3, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public Packet getRecView(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public Packet getLastCapturedImage(double timeout, ProgressListener listener) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public String startDrivingZoomLens(String direction, String speed, double timeout) throws CameraException {
        final Command command = Command.ExecTakemisc;
        // Both codes start at -1. When the string matches none of the known names, null included,
        // encodeInt(1, ...) sends that -1 as FF and no exception is raised.
        int actualDirection = -1;
        if ("tele".equals(direction)) {
            actualDirection = 0;
        }
        else if ("wide".equals(direction)) {
            actualDirection = 1;
        }
        int actualSpeed = -1;
        if ("contslow".equals(speed)) {
            actualSpeed = 0;
        }
        else if ("contfast".equals(speed)) {
            actualSpeed = 1;
        }
        else if ("contnormal".equals(speed)) {
            actualSpeed = 2;
        }
        else if ("burst".equals(speed)) {
            actualSpeed = 3;
        }
        // The single parameter is five bytes: 1, direction, speed and two zero bytes. For "wide"
        // at "contfast" it is 01 01 01 00 00, and the payload is 05 01 01 01 01 01 00 00.
        final byte[] value = concatBytes(
                encodeInt(1, 1),
                encodeInt(1, actualDirection),
                encodeInt(1, actualSpeed),
                encodeInt(2, 0));
        final List<byte[]> parameters = new ArrayList<>();
        parameters.add(value);

        final byte[] request = buildPacket(command, 1, parameters);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(parameters));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        return "OK";
    }

    @Override
    public String startDrivingZoomLensToFocalLength(float aperture, double timeout) throws CameraException {
        final Command command = Command.ExecTakemisc;
        // Uses the same five-byte layout as startDrivingZoomLens, with fixed bytes 1, 2 and 3 in
        // the first three places and the target in the last two. The float is truncated toward
        // zero, so 42.9 goes out as 42, encoded 2A 00, and only the low 16 bits are kept.
        final byte[] value = concatBytes(
                encodeInt(1, 1),
                encodeInt(1, 2),
                encodeInt(1, 3),
                encodeInt(2, (int)aperture));
        final List<byte[]> parameters = new ArrayList<>();
        parameters.add(value);

        final byte[] request = buildPacket(command, 1, parameters);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(parameters));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        return "OK";
    }

    @Override
    public String stopDrivingZoomLens(double timeout) throws CameraException {
        final Command command = Command.ExecTakemisc;
        // All five bytes are zero. The first byte is what sets this apart from the two start
        // commands, which send 1 there.
        final byte[] value = concatBytes(
                encodeInt(1, 0),
                encodeInt(1, 0),
                encodeInt(1, 0),
                encodeInt(2, 0));
        final List<byte[]> parameters = new ArrayList<>();
        parameters.add(value);

        final byte[] request = buildPacket(command, 1, parameters);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(parameters));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        return "OK";
    }

    @Override
    public Map<String, Object> getDigitalZoomScope(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public String changeDigitalZoomScale(int optionId, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public String changeLiveViewSize(ImageSize imageSize, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void restoreFactorySettings(double timeout) throws CameraException {
        final Command command = Command.ExecReset;
        // ExecReset with OID 1 and no parameters. The camera's status is the only result.
        final byte[] request = buildPacket(command, 1, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public String formatCard(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public String eraseAllContents(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public String eraseContent(String optionId, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public String getFirmwareMode(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public Map<String, Object> getFirmwareVersions(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void beginFirmwareUpdate(int value, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void sendFirmwareData(int oid, byte[] payload, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void endFirmwareTransfer(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public String getFirmwareUpdateStatus(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void finishFirmwareUpdate(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public String startPixelMapping(double timeout) throws CameraException {
        final Command command = Command.ExecPixelmapping;
        // Returns the constant "OK" once the camera accepts the request. There is no progress
        // reporting after that.
        final byte[] request = buildPacket(command, 1, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        return "OK";
    }

    @Override
    public void setClockTime(Date clockTime, TimeZone timeZone, double timeout) throws CameraException {
        final Command command = Command.SetUtctimediff;

        // Each part is formatted in UTC, so the bytes sent are UTC wall-clock fields whatever
        // timeZone is; the zone only affects the offset code. Locale.US keeps the digits ASCII so
        // that Integer.parseInt can read them.
        SimpleDateFormat yearForm = new SimpleDateFormat("yyyy", Locale.US);
        yearForm.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat monthDayForm = new SimpleDateFormat("MMdd", Locale.US);
        monthDayForm.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat timeForm = new SimpleDateFormat("HHmmss", Locale.US);
        timeForm.setTimeZone(TimeZone.getTimeZone("UTC"));

        // utcDiffForm takes the given zone, so it formats that zone's offset at clockTime.
        SimpleDateFormat utcDiffForm = new SimpleDateFormat("Z", Locale.US);
        utcDiffForm.setTimeZone(timeZone);
        // The "Z" pattern yields text such as "+0900" or "-0530", which parses to 900 or -530:
        // hours times 100 plus minutes. The clamp holds the result to -1200..1400.
        int utcDiff = Math.min(Math.max((int) Float.parseFloat(utcDiffForm.format(clockTime)), -1200), 1400);
        // The sign goes into bit 15 and the magnitude into the bits below it. -530 becomes 0x8000
        // | 530 = 33298, sent as 12 82, and +0900 becomes 900, sent as 84 03.
        int flag = utcDiff >= 0 ? 0 : 32768;
        int code = flag | Math.abs(utcDiff);

        // Seven bytes: the year as two little-endian bytes, then month, day, hour, minute and
        // second, one byte each.
        final byte[] dateTimeValue = new byte[7];
        int year = Integer.parseInt(yearForm.format(clockTime));
        int monthDay = Integer.parseInt(monthDayForm.format(clockTime));
        int time = Integer.parseInt(timeForm.format(clockTime));
        dateTimeValue[0] = (byte) ((year >> 0) & 0xFFL);
        dateTimeValue[1] = (byte) ((year >> 8) & 0xFFL);
        // monthDay holds MMdd as a single number, so dividing by 100 gives the month and the
        // remainder gives the day. The same split on HHmmss turns 134501 into 13, 45 and 1.
        dateTimeValue[2] = (byte) ((monthDay / 100) % 100);
        dateTimeValue[3] = (byte) ((monthDay / 1) % 100);
        dateTimeValue[4] = (byte) ((time / 10000) % 100);
        dateTimeValue[5] = (byte) ((time / 100) % 100);
        dateTimeValue[6] = (byte) ((time / 1) % 100);
        // The parameter totals nine bytes, seven of date and time plus two of offset code. That
        // gives a twelve-byte payload, within buildPayload's limit.
        final byte[] value = concatBytes(
                dateTimeValue,
                encodeInt(2, code));
        final List<byte[]> parameters = new ArrayList<>();
        parameters.add(value);

        final byte[] request = buildPacket(command, 1, parameters);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(parameters));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public int getGpsDivisionUnit(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public ArrayList<OLYCameraFileInfo> attachGpsInfo(String filter, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void storeGpsInfo(String dateString, boolean isDst, Date dateObject, TimeZone timeZone, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public long getUnusedCapacity(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public int getContentCount(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public Packet storeImage(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public Map<String, Object> getState(double timeout) throws CameraException {
        // Filled by three GetState requests in turn, with OID 1, 2 and 3. If any one fails, the
        // whole call throws and the partly filled map is discarded. Every value stored is a
        // String.
        Map<String, Object> dictionary = new HashMap<>();
        String actualValue;

        // 本体状態取得
        {
            final Command command = Command.GetState;
            final byte[] request = buildPacket(command, 1, null);
            OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(null));

            List<byte[]> rawResponse = null;
            try {
                rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                    add(request);
                }}, timeout);
            }
            catch (PacketException e) {
                CameraException exception = new CameraException(e);
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }
            final Response response = new Response(rawResponse);
            if (response.getStatus() != 0) {
                CameraException exception = new CameraException(describeStatus(response));
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }
            // Exactly five bytes are read below, three status codes and a two-byte focal length,
            // so a payload of any other length is rejected before reading.
            if ((response.getPayload() == null) || (response.getPayload().length != 5)) {
                CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }

            final BufferReader reader = BufferReader.wrap(response.getPayload(), 0, response.getPayload().length);

            int cardstatus = reader.readUnsignedByte();
            // Each code is looked up in a fresh map. An unknown code gives null, and further down
            // that key is left out of the result rather than stored as null.
            actualValue = new HashMap<Integer, String>() {{
                put(0, "unmount");
                put(1, "normal");
                put(2, "error");
                put(3, "readonly");
                put(4, "cardfull");
            }}.get(cardstatus);
            String cardstatus_value = actualValue;

            int lensmountstatus = reader.readUnsignedByte();
            actualValue = new HashMap<Integer, String>() {{
                put(0, "normal");
                put(1, "down");
                put(2, "cantshoot");
                put(3, "nolens");
                put(4, "error");
            }}.get(lensmountstatus);
            String lensmountstatus_value = actualValue;

            int imagingstate = reader.readUnsignedByte();
            actualValue = new HashMap<Integer, String>() {{
                put(0, "normal");
                put(1, "hightemp");
            }}.get(imagingstate);
            String imagingstate_value = actualValue;

            int focallength_low = reader.readUnsignedByte();
            int focallength_high = reader.readUnsignedByte();
            // Little-endian, low byte first, so the bytes 2C 01 give 0x012C = 300.
            int focallength = (focallength_high << 8) | focallength_low;

            if (cardstatus_value != null) {
                dictionary.put("cardstatus", cardstatus_value);
            }
            if (lensmountstatus_value != null) {
                dictionary.put("lensmountstatus", lensmountstatus_value);
            }
            if (imagingstate_value != null) {
                dictionary.put("imagingstate", imagingstate_value);
            }
            // Stored as a decimal string even when zero, unlike the looked-up codes, which can be
            // absent.
            dictionary.put("focallength", String.valueOf(focallength));
        }

        // 光学レンズ状態取得
        {
            final Command command = Command.GetState;
            final byte[] request = buildPacket(command, 2, null);
            OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 2, describeParams(null));

            List<byte[]> rawResponse = null;
            try {
                rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                    add(request);
                }}, timeout);
            }
            catch (PacketException e) {
                CameraException exception = new CameraException(e);
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }
            final Response response = new Response(rawResponse);
            if (response.getStatus() != 0) {
                CameraException exception = new CameraException(describeStatus(response));
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }
            // Eight bytes: four 16-bit little-endian fields read in order.
            if ((response.getPayload() == null) || (response.getPayload().length != 8)) {
                CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }

            final BufferReader reader = BufferReader.wrap(response.getPayload(), 0, response.getPayload().length);

            int widefl_low = reader.readUnsignedByte();
            int widefl_high = reader.readUnsignedByte();
            int widefl = (widefl_high << 8) | widefl_low;

            int telefl_low = reader.readUnsignedByte();
            int telefl_high = reader.readUnsignedByte();
            int telefl = (telefl_high << 8) | telefl_low;

            int electriczoom_low = reader.readUnsignedByte();
            int electriczoom_high = reader.readUnsignedByte();
            int electriczoom = (electriczoom_high << 8) | electriczoom_low;
            // Only 1 and 2 are mapped. Zero or any other value leaves the electriczoom key out;
            // macrosetting below works the same way.
            actualValue = new HashMap<Integer, String>() {{
                put(1, "OK");
                put(2, "NG");
            }}.get(electriczoom);
            String electriczoom_value = actualValue;

            int macrosetting_low = reader.readUnsignedByte();
            int macrosetting_high = reader.readUnsignedByte();
            int macrosetting = (macrosetting_high << 8) | macrosetting_low;
            actualValue = new HashMap<Integer, String>() {{
                put(1, "OK");
                put(2, "NG");
            }}.get(macrosetting);
            String macrosetting_value = actualValue;

            dictionary.put("widefocallength", String.valueOf(widefl));
            dictionary.put("telefocallength", String.valueOf(telefl));
            if (electriczoom_value != null) {
                dictionary.put("electriczoom", electriczoom_value);
            }
            if (macrosetting_value != null) {
                dictionary.put("macrosetting", macrosetting_value);
            }
        }

        // ストレージ状態取得
        {
            final Command command = Command.GetState;
            final byte[] request = buildPacket(command, 3, null);
            OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 3, describeParams(null));

            List<byte[]> rawResponse = null;
            try {
                rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                    add(request);
                }}, timeout);
            }
            catch (PacketException e) {
                CameraException exception = new CameraException(e);
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }
            final Response response = new Response(rawResponse);
            if (response.getStatus() != 0) {
                CameraException exception = new CameraException(describeStatus(response));
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }
            // Ten bytes: two three-byte counts followed by one four-byte count, all little-endian.
            if ((response.getPayload() == null) || (response.getPayload().length != 10)) {
                CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }

            final BufferReader reader = BufferReader.wrap(response.getPayload(), 0, response.getPayload().length);

            int cardremainnum_arr1 = reader.readUnsignedByte();
            int cardremainnum_arr2 = reader.readUnsignedByte();
            int cardremainnum_arr3 = reader.readUnsignedByte();
            // Three bytes fit in an int without reaching its sign bit; the largest value, FF FF
            // FF, is 16777215.
            int cardremainnum = (cardremainnum_arr3 << 16) | (cardremainnum_arr2 << 8) | cardremainnum_arr1;

            int cardremainsec_arr1 = reader.readUnsignedByte();
            int cardremainsec_arr2 = reader.readUnsignedByte();
            int cardremainsec_arr3 = reader.readUnsignedByte();
            int cardremainsec = (cardremainsec_arr3 << 16) | (cardremainsec_arr2 << 8) | cardremainsec_arr1;

            // Read into longs so that shifting the top byte by 24 can't make the result negative.
            // FF FF FF FF gives 4294967295 rather than -1.
            long cardremainbyte_arr1 = reader.readUnsignedByte();
            long cardremainbyte_arr2 = reader.readUnsignedByte();
            long cardremainbyte_arr3 = reader.readUnsignedByte();
            long cardremainbyte_arr4 = reader.readUnsignedByte();
            long cardremainbyte = (cardremainbyte_arr4 << 24) | (cardremainbyte_arr3 << 16) | (cardremainbyte_arr2 << 8) | cardremainbyte_arr1;

            dictionary.put("cardremainnum", String.valueOf(cardremainnum));
            dictionary.put("cardremainsec", String.valueOf(cardremainsec));
            dictionary.put("cardremainbyte", String.valueOf(cardremainbyte));
        }

        return dictionary;
    }

    @Override
    public Map<String, Object> getCamIndState(double timeout) throws CameraException {
        // Built from three GetCamindstate requests, with OIDs 1 to 3. A failure in any one throws
        // and discards what the earlier steps stored.
        final Map<String, Object> dictionary = new HashMap<String, Object>();

        // 機器情報取得
        {
            final Command command = Command.GetCamindstate;
            final byte[] request = buildPacket(command, 1, null);
            OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(null));

            List<byte[]> rawResponse = null;
            try {
                rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                    add(request);
                }}, timeout);
            }
            catch (PacketException e) {
                CameraException exception = new CameraException(e);
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }
            final Response response = new Response(rawResponse);
            if (response.getStatus() != 0) {
                CameraException exception = new CameraException(describeStatus(response));
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }
            if ((response.getPayload() == null) || (response.getPayload().length != 10)) {
                CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }

            // The ten bytes are decoded with the platform's default charset. trim drops leading
            // and trailing characters up to U+0020, so zero bytes at either end are removed as
            // well.
            String cameramodel = new String(response.getPayload()).trim();
            dictionary.put("cameramodel", cameramodel);
        }

        // 機器情報取得
        {
            final Command command = Command.GetCamindstate;
            final byte[] request = buildPacket(command, 2, null);
            OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 2, describeParams(null));

            List<byte[]> rawResponse = null;
            try {
                rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                    add(request);
                }}, timeout);
            }
            catch (PacketException e) {
                CameraException exception = new CameraException(e);
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }
            final Response response = new Response(rawResponse);
            if (response.getStatus() != 0) {
                CameraException exception = new CameraException(describeStatus(response));
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }
            if ((response.getPayload() == null) || (response.getPayload().length != 10)) {
                CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }

            final BufferReader reader = BufferReader.wrap(response.getPayload(), 0, response.getPayload().length);

            int fwversion_low = reader.readUnsignedByte();
            int fwversion_high = reader.readUnsignedByte();
            // Five 16-bit little-endian fields follow in a fixed order: firmware, lensID, lens
            // firmware, stbID and stb firmware. Together they read all ten payload bytes.
            int fwversion = (fwversion_high << 8) | fwversion_low;
            String fwversion_value = String.valueOf(fwversion);

            int lensID_low = reader.readUnsignedByte();
            int lensID_high = reader.readUnsignedByte();
            int lensID = (lensID_high << 8) | lensID_low;
            String lensID_value = String.valueOf(lensID);

            int lensfwversion_low = reader.readUnsignedByte();
            int lensfwversion_high = reader.readUnsignedByte();
            int lensfwversion = (lensfwversion_high << 8) | lensfwversion_low;
            String lensfwversion_value = String.valueOf(lensfwversion);

            int stbID_low = reader.readUnsignedByte();
            int stbID_high = reader.readUnsignedByte();
            int stbID = (stbID_high << 8) | stbID_low;
            String stbID_value = String.valueOf(stbID);

            int stbfwversion_low = reader.readUnsignedByte();
            int stbfwversion_high = reader.readUnsignedByte();
            int stbfwversion = (stbfwversion_high << 8) | stbfwversion_low;
            String stbfwversion_value = String.valueOf(stbfwversion);

            // Zero counts as absent. Version fields then become "----" and ID fields become
            // "none", so every key in this block is always present.
            if (fwversion != 0) {
                dictionary.put("fwversion", fwversion_value);
            }
            else {
                dictionary.put("fwversion", "----");
            }
            if (lensID != 0) {
                dictionary.put("lensID", lensID_value);
            }
            else {
                dictionary.put("lensID", "none");
            }
            if (lensfwversion != 0) {
                dictionary.put("lensfwversion", lensfwversion_value);
            }
            else {
                dictionary.put("lensfwversion", "----");
            }
            if (stbID != 0) {
                dictionary.put("stbID", stbID_value);
            }
            else {
                dictionary.put("stbID", "none");
            }
            if (stbfwversion != 0) {
                dictionary.put("stbfwversion", stbfwversion_value);
            }
            else {
                dictionary.put("stbfwversion", "----");
            }
        }

        // 機器情報取得
        {
            final Command command = Command.GetCamindstate;
            final byte[] request = buildPacket(command, 3, null);
            OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 3, describeParams(null));

            List<byte[]> rawResponse = null;
            try {
                rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                    add(request);
                }}, timeout);
            }
            catch (PacketException e) {
                CameraException exception = new CameraException(e);
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }
            final Response response = new Response(rawResponse);
            if (response.getStatus() != 0) {
                CameraException exception = new CameraException(describeStatus(response));
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }
            // Five bytes: one lens type code followed by two 16-bit little-endian fields.
            if ((response.getPayload() == null) || (response.getPayload().length != 5)) {
                CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }

            final BufferReader reader = BufferReader.wrap(response.getPayload(), 0, response.getPayload().length);
            // The type byte is read inside this expression, before the two fields below, which
            // keeps the reads in payload order. An unmapped code is later stored as "----".
            String lenstype = new HashMap<Integer, String>() {{
                put(1, "FTS");
                put(2, "mFTS");
                put(3, "none");
            }}.get(reader.readUnsignedByte());

            int acclensID_low = reader.readUnsignedByte();
            int acclensID_high = reader.readUnsignedByte();
            int acclensID = (acclensID_high << 8) | acclensID_low;
            String acclensID_value = String.valueOf(acclensID);

            int acclensfwversion_low = reader.readUnsignedByte();
            int acclensfwversion_high = reader.readUnsignedByte();
            int acclensfwversion = (acclensfwversion_high << 8) | acclensfwversion_low;
            String acclensfwversion_value = String.valueOf(acclensfwversion);

            dictionary.put("lenstype", lenstype == null ? "----" : lenstype);
            if (acclensID != 0) {
                dictionary.put("acclensID", acclensID_value);
            }
            else {
                dictionary.put("acclensID", "none");
            }
            if (acclensfwversion != 0) {
                dictionary.put("acclensfwversion", acclensfwversion_value);
            }
            else {
                dictionary.put("acclensfwversion", "----");
            }
        }

        return dictionary;
    }

    @Override
    public void startPushEvent(int value, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void stopPushEvent(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void editRaw(String optionId, String filter, boolean flag, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public Packet getRawEditPreview(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public Map<String, Object> startMagnifyingLiveViewAtPoint(float zoomRatio, Point focusPoint, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public Map<String, Object> startMagnifyingLiveView(float exposureAdjust, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public Map<String, Object> getLiveViewLocation(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void scrollMagnifyingLiveView(String path, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void changeMagnifyingLiveViewScale(float zoomRatio, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void stopMagnifyingLiveView(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public Map<String, Object> getMovieFileInfo(String filePath, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void prepareMovieStream(String value, String unit, int top, int left, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void startMovieStream(String shutterScale, double rate, String scalePoint, int left, int top, String size, String fps, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void stopMovieStream(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void exitMovieStream(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void mergeMovies(String path, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void cancelMergingMovies(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void resizeMovie(String controlValue, float value, String isoValue, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void cancelResizingMovie(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public Map<String, Object> getWritebackSize(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public int getWritableCount(int optionId, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void postWriteback(byte[] bytes, Date firstTime, Date endTime, TimeZone timeZone, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public LinkedHashMap<String, Object> getPropertyDescriptionList(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public LinkedHashMap<String, Object> getPropertyDescription(String propertyName, double timeout) throws CameraException {
        // The name must be in propertyIdByName and map to "PID" plus hex digits. Otherwise
        // findPropertyId returns -1 and nothing is sent.
        final int pid = findPropertyId(propertyName);
        if (pid == -1) {
            CameraException exception = new CameraException("Invalid property name.");
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        // State carried across the loop. The first reply supplies the attribute, name, current
        // value and the page count maxNum, and every reply adds enumeration entries. index is the
        // page being requested, starting at 1.
        boolean isFirstReply = true;
        String format = null;
        String name = null;
        String value = null;
        List<String> elements = new ArrayList<>();
        int index = 1;
        int maxNum = 0;
        Response response;

        boolean finished = false;
        // Each pass sends one GetCamprop request with OID 1 and a three-byte parameter: the PID as
        // two little-endian bytes, then index as one byte. PID 0x0102 on page 1 therefore gives 02
        // 01 01.
        do {
            Command command = Command.GetCamprop;
            final byte[] dataValue = concatBytes(new byte[][]{encodeInt(2, pid),
                    encodeInt(1, index)});
            List<byte[]> parameters = new ArrayList<byte[]>();
            parameters.add(dataValue);
            byte[] request = buildPacket(command, 1, parameters);
            OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(parameters));

            List<byte[]> rawResponse = null;
            try {
                rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                    add(request);
                }}, timeout);
            }
            catch (PacketException e) {
                CameraException exception = new CameraException(e);
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }
            response = new Response(rawResponse);
            // A non-zero status leaves the loop, and the exception after it is built from this
            // response. A failure on a later page therefore loses the entries gathered so far.
            if (response.getStatus() != 0) {
                break;
            }
            // Only two shapes are accepted: six bytes for a numeric property and eight for an
            // enumerated one.
            if ((response.getPayload() == null) || (response.getPayload().length != 6 && response.getPayload().length != 8)) {
                CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }

            byte[] payload = response.getPayload();
            int tid = 0;
            int bit = 0;
            if (isFirstReply) {
                // The top two bits of payload[1] give the attribute. The values 1, 2 and 3 map to
                // get, set and getset, and 0 leaves format null, so no attribute key is written.
                final int attribute = (payload[1] >> 6) & 0x03;
                format = new HashMap<Integer, String>() {{
                    put(1, "get");
                    put(2, "set");
                    put(3, "getset");
                }}.get(attribute);
                // The property number is split across two bytes. The low six bits of payload[1]
                // are its high part, and the high nibble of payload[0] supplies its low four bits.
                // The bytes 25 C1 give attribute 3 and the number (1 << 6) | 2 = 66, looked up as
                // "PID0042".
                int setting = ((payload[1] & 0x3F) << 6) | (payload[0] >> 4 & 0x0F);
                name = findPropertyName(setting);
            }
            if (payload.length == 6) {
                // A six-byte reply holds the current value as a 32-bit little-endian number in
                // bytes 2 to 5 and has no enumeration, so the loop ends after this one reply. The
                // last byte is sign-extended before masking, so 00 00 00 80 reads as -2147483648.
                final long v1 = ((long)payload[2]) << 0 & 0xFF;
                final long v2 = ((long)payload[3]) << 8 & 0xFF00;
                final long v3 = ((long)payload[4]) << 16 & 0xFF0000;
                final long v4 = ((long)payload[5]) << 24 & ~0xFFFFFFL;
                value = String.valueOf(v1 | v2 | v3 | v4);
                finished = true;
            }
            else if (payload.length == 8) {
                if (isFirstReply) {
                    // On the first page, the low nibble of payload[0] is the number of pages.
                    // payload[2] holds the current value, with its TID in the top three bits and
                    // its BIT in the low five.
                    maxNum = payload[0] & 0x0F;
                    tid = payload[2] >> 5 & 0x07;
                    bit = payload[2] >> 0 & 0x1F;
                    value = findPropertyValue(pid, tid, bit);
                }
                // payload[4] to payload[7] form a 32-bit mask of the values listed on this page,
                // and payload[3] is the TID they share. Each set bit is turned into a value
                // string, and bits with no table entry are skipped.
                final long v1 = ((long)payload[4]) << 0 & 0xFF;
                final long v2 = ((long)payload[5]) << 8 & 0xFF00;
                final long v3 = ((long)payload[6]) << 16 & 0xFF0000;
                final long v4 = ((long)payload[7]) << 24 & ~0xFFFFFFL;
                long entryMask = v1 | v2 | v3 | v4;
                tid = payload[3];
                for (bit = 0; bit < 32; ++bit) {
                    // 1 << bit is an int shift, so bit 31 gives a negative mask. It still tests
                    // that bit, because it sign-extends to the long's top bits, and only bit 31 of
                    // entryMask can be set there.
                    if ((entryMask & (1 << bit)) != 0) {
                        final String obj = findPropertyValue(pid, tid, bit);
                        if (obj != null) {
                            elements.add(obj);
                        }
                    }
                }
                // Pages are requested 1, 2 and so on until index equals the count from the first
                // reply; with maxNum 3, the method sends three requests.
                if (maxNum == index) {
                    finished = true;
                }
                else {
                    ++index;
                }
            }

            if (finished) {
                // The result map keeps insertion order: attribute, propname, value, then enum,
                // with any null field left out. enum is always present, and is empty for a numeric
                // property.
                LinkedHashMap<String, Object> dictionary = new LinkedHashMap<>();
                if (format != null) {
                    dictionary.put("attribute", format);
                }
                if (name != null) {
                    dictionary.put("propname", name);
                }
                if (value != null) {
                    dictionary.put("value", value);
                }
                dictionary.put("enum", elements);
                return dictionary;
            }
            // Cleared after the first reply. Later pages only add enumeration entries and keep the
            // first page's attribute, name, value and maxNum.
            isFirstReply = false;
        } while (true);

        // Reached only through the break on a non-zero status, so response here is the failing
        // reply.
        CameraException exception = new CameraException(describeStatus(response));
        OLYCameraLog.d(exception.getMessage());
        throw exception;
    }

    @Override
    public String getPropertyValue(String propertyName, double timeout) throws CameraException {
        final Command command = Command.GetCamprop;
        // Uses the same lookup as getPropertyDescription. -1 means the name isn't in the table or
        // its entry isn't "PID" plus hex digits.
        final int pid = findPropertyId(propertyName);
        if (pid == -1) {
            CameraException exception = new CameraException("Invalid property name.");
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }

        final List<byte[]> parameters = new ArrayList<>();
        // The only parameter is the PID as two little-endian bytes, sent under OID 2, so PID
        // 0x0102 gives the payload 02 01 02 02 01.
        parameters.add(encodeInt(2, pid));

        final byte[] request = buildPacket(command, 2, parameters);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 2, describeParams(parameters));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        // One byte means an enumerated value and five bytes a numeric one; any other length is
        // rejected.
        if ((response.getPayload() == null) || (response.getPayload().length != 1 && response.getPayload().length != 5)) {
            CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }

        String value = null;
        if (response.getPayload().length == 1) {
            byte[] payload = response.getPayload();
            // The byte packs the TID into its top three bits and the BIT into its low five. 0x45
            // gives TID 2 and BIT 5, which is looked up under TID02/BIT05. A code with no table
            // entry makes the method return null rather than throw.
            final int tid = (payload[0] >> 5) & 0x07;
            final int bit = (payload[0] >> 0) & 0x1F;
            value = findPropertyValue(pid, tid, bit);
        }
        else if (response.getPayload().length == 5) {
            byte[] payload = response.getPayload();
            // The first byte of a numeric reply must be zero. The next four are the value, read as
            // a signed 32-bit little-endian number exactly as getPropertyDescription reads it.
            if (payload[0] != 0) {
                CameraException exception = new CameraException("Response error.");
                OLYCameraLog.d(exception.getMessage());
                throw exception;
            }
            final long v1 = ((long)payload[1]) << 0 & 0xFF;
            final long v2 = ((long)payload[2]) << 8 & 0xFF00;
            final long v3 = ((long)payload[3]) << 16 & 0xFF0000;
            final long v4 = ((long)payload[4]) << 24 & ~0xFFFFFFL;
            value = String.valueOf(v1 | v2 | v3 | v4);
        }
        return value;
    }

    @Override
    public Map<String, String> getPropertyValues(Set<String> set, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void setPropertyValue(String propertyName, String value, double timeout) throws CameraException {
        final Command command = Command.SetCamprop;
        final int pid = findPropertyId(propertyName);
        if (pid == -1) {
            CameraException exception = new CameraException("Invalid property name.");
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        // The key has the form "<property/value>". The code that comes back packs TID into the
        // upper bits and BIT into the low five bits, the same layout that getPropertyValue decodes.
        final int code = findValueCode(String.format("<%s/%s>", propertyName, value));
        if (code == -1) {
            CameraException exception = new CameraException("Invalid property name or value.");
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        // Three bytes: the PID as two little-endian bytes, then the one-byte value code. TID 2 and
        // BIT 3 give (2 << 5) + 3 = 67, sent as 43. encodeInt keeps only the low eight bits, so a
        // TID above 7 would wrap.
        final byte[] dataValue = concatBytes(new byte[][]{encodeInt(2, pid),
                encodeInt(1, code)});
        final List<byte[]> parameters = new ArrayList<>();
        parameters.add(dataValue);

        final byte[] request = buildPacket(command, 1, parameters);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(parameters));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public void applySettings(Map<String, String> dictionary, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void sendLocationInfo(boolean value, String propertyName, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public String resetWifiPasswordToDefault(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public String resetWifiPasswordRandomly(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public String changeProtection(String path, String categoryName, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public String unprotectAllContents(double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void switchCommPath(String communicationMethod, double timeout) throws CameraException {
        final Command command = Command.SwitchCommpath;
        int actualValue;
        // "wifi" and "ble" map to 1 and 2. Any other string, null included, is sent as 0 rather
        // than rejected.
        if ("wifi".equals(communicationMethod)) {
            actualValue = 1;
        }
        else if ("ble".equals(communicationMethod)) {
            actualValue = 2;
        }
        else {
            actualValue = 0;
        }
        final List<byte[]> parameters = new ArrayList<>();
        // A single raw byte, so the payload is 14 01 01 followed by the code.
        parameters.add(new byte[] { (byte) actualValue });

        final byte[] request = buildPacket(command, 1, parameters);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(parameters));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public String getCommPath(double timeout) throws CameraException {
        final Command command = Command.GetCommpath;
        final byte[] request = buildPacket(command, 1, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        if ((response.getPayload() == null) || (response.getPayload().length == 0)) {
            CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }

        // Only the first payload byte is read, and any extra bytes are ignored. The byte is
        // signed, so values from 0x80 up fall outside the map and are reported as unknown.
        String result = new HashMap<Integer, String>(){{
            put(1, "wifi");
            put(2, "ble");
        }}.get((int)response.getPayload()[0]);
        if (result == null) {
            OLYCameraLog.d("Unknown commpath.");
            CameraException exception = new CameraException("Unknown commpath.");
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        return result;
    }

    @Override
    public Map<String, Object> getImageInfo(String path, double timeout) throws CameraException {
        throw new CameraException(new UnsupportedOperationException());
    }

    @Override
    public void registerMySet(double timeout) throws CameraException {
        final Command command = Command.RegisterMyset;
        final byte[] request = buildPacket(command, 1, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public void resetBluetoothSettings(double timeout) throws CameraException {
        final Command command = Command.ResetBle;
        final byte[] request = buildPacket(command, 1, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public void resetLevelGauge(String action, double timeout) throws CameraException {
        final Command command = Command.ReqCalibration;
        int actualValue;
        // "calib" and "reset" map to 1 and 2. Anything else, null included, goes out as 0 without
        // an error.
        if ("calib".equals(action)) {
            actualValue = 1;
        }
        else if ("reset".equals(action)) {
            actualValue = 2;
        }
        else {
            actualValue = 0;
        }
        final List<byte[]> parameters = new ArrayList<>();
        parameters.add(new byte[] { (byte) actualValue });

        final byte[] request = buildPacket(command, 1, parameters);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(parameters));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    // ==========================================================================================
    // 以下独自コマンド
    // ==========================================================================================

    public String powerOn(int blemode, double timeout) throws CameraException {
        final Command command = Command.ExecPwon;
        final List<byte[]> parameters = new ArrayList<>();
        // blemode goes out as one byte, its low eight bits.
        parameters.add(encodeInt(1, blemode));
        final byte[] request = buildPacket(command, 1, parameters);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(parameters));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        // Unlike the other commands, this one does not fail on every non-zero status. 0 and 1 both
        // give "OK" and 2 gives "Denied". Any other status, including the MIN_VALUE of an
        // unreadable reply, throws.
        String actualValue = new HashMap<Integer, String>() {{
            put(0, "OK");
            put(1, "OK");
            put(2, "Denied");
        }}.get(response.getStatus());
        if (actualValue == null) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        return actualValue;
    }

    public String getBleLocalName(double timeout) throws CameraException {
        final Command command = Command.BleLocalName;
        // Reading uses OID 2 of BleLocalName, and setBleLocalName writes with OID 1.
        final byte[] request = buildPacket(command, 2, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 2, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        // Only a missing payload is rejected; an empty one yields "". The bytes are decoded with
        // the platform's default charset and trimmed, which removes zero bytes at either end.
        if (response.getPayload() == null) {
            CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        return new String(response.getPayload()).trim();
    }

    public void setBleLocalName(String localName, double timeout) throws CameraException {
        final Command command = Command.BleLocalName;
        // getBytes uses the platform's default charset, so the eight-byte limit counts encoded
        // bytes, not characters. A null name throws NullPointerException here.
        byte[] value = localName.getBytes();
        if (value.length > 8) {
            CameraException exception = new CameraException("Invalid name parameter.");
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        // Pad with zero bytes to nine bytes
        while (value.length < 9) {
            // Each pass appends one zero byte, so a five-byte name gets four. The nine-byte field
            // therefore always ends in at least one zero.
            value = concatBytes(new byte[][]{value,
                    encodeInt(1, 0)});
        }
        final List<byte[]> parameters = new ArrayList<>();
        parameters.add(value);
        final byte[] request = buildPacket(command, 1, parameters);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(parameters));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    public void setPassword(String password, boolean isAvailable, double timeout) throws CameraException {
        final Command command = Command.SetPassword;
        // isAvailable picks OID 1 when true and 2 when false. Either way, the six password bytes
        // are the only parameter.
        final int oid = isAvailable ? 1 : 2;
        byte[] value = password.getBytes();
        // The check is on encoded bytes, so a six-character string whose default-charset encoding
        // is longer than six bytes is rejected.
        if (value.length != 6) {
            CameraException exception = new CameraException("Invalid name parameter.");
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final List<byte[]> parameters = new ArrayList<>();
        parameters.add(value);
        final byte[] request = buildPacket(command, oid, parameters);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, oid, describeParams(parameters));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    public void disablePassword(double timeout) throws CameraException {
        final Command command = Command.SetPasswordDisable;
        // SetPasswordDisable has its own command code, so no parameter is needed to select the
        // action.
        final byte[] request = buildPacket(command, 1, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
    }

    public String getPassword(double timeout) throws CameraException {
        final Command command = Command.GetPassword;
        final byte[] request = buildPacket(command, 1, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        // As with getBleLocalName, only a null payload is rejected. An empty payload returns an
        // empty string after trimming.
        if (response.getPayload() == null) {
            CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        return new String(response.getPayload()).trim();
    }

    public String isPasswordEnabled(double timeout) throws CameraException {
        final Command command = Command.GetPasswordEnable;
        final byte[] request = buildPacket(command, 1, null);
        OLYCameraLog.d("The instance sends a request to the camera. CID=%s, OID=%d, PRM=%s", command, 1, describeParams(null));

        List<byte[]> rawResponse = null;
        try {
            rawResponse = router.sendRequests(new ArrayList<byte[]>() {{
                add(request);
            }}, timeout);
        }
        catch (PacketException e) {
            CameraException exception = new CameraException(e);
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        final Response response = new Response(rawResponse);
        if (response.getStatus() != 0) {
            CameraException exception = new CameraException(describeStatus(response));
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        if ((response.getPayload() == null) || (response.getPayload().length != 1)) {
            CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(exception.getMessage());
            throw exception;
        }
        // 0 and 1 map to "OFF" and "ON". Any other byte makes the method return null instead of
        // throwing.
        return new HashMap<Integer, String>() {{
            put(0, "OFF");
            put(1, "ON");
        }}.get((int)response.getPayload()[0]);
    }

    // ==========================================================================================
    // ユーティリティ
    // ==========================================================================================

    private byte[] encodeInt(int length, int value) {
        // Writes value little-endian into exactly length bytes and drops any higher bytes.
        // encodeInt(2, 0x1234) gives 34 12, encodeInt(1, 300) gives 2C, and encodeInt(1, -1) gives
        // FF because the arithmetic shift keeps the sign.
        byte[] data = new byte[length];
        int remainValue = value;
        for (int i = 0; i < length; ++i) {
            data[i] = (byte) (remainValue & 0xFF);
            remainValue = remainValue >> 8;
        }
        return data;
    }

    private byte[] concatBytes(byte[]... src) {
        // 合計サイズでバッファを作成
        int totalLength = 0;
        // The first pass sizes the result so the copy loop never needs to grow it. A null element
        // would throw here.
        for (int i = 0; i < src.length; ++i) {
            totalLength += src[i].length;
        }
        byte[] data = new byte[totalLength];

        // バッファに全てを詰め直す
        int offset = 0;
        // Arrays are copied in argument order, so concatBytes(a, b) is a followed by b.
        for (int i = 0; i < src.length; ++i) {
            for (int j = 0; j < src[i].length; ++j) {
                data[offset + j] = src[i][j];
            }
            offset += src[i].length;
        }
        return data;
    }

    private byte[] buildPacket(Command command, int oid, List<byte[]> parameters) {
        // The command code and OID are narrowed to bytes. Every OID passed in this class is at
        // most 14.
        final byte[] payload = buildPayload((byte)command.getCode(), (byte)oid, parameters);

        // A null payload means the parameters didn't fit buildPayload's buffer, and the null is
        // handed back to the caller.
        if (payload == null) {
            return null;
        }

        // The checksum adds the signed payload bytes and keeps the low eight bits. Taken mod 256,
        // the signedness doesn't change the result; for 06 01 01 01 it is 9.
        int checkSum = 0;
        for (int i = 0; i < payload.length; ++i) {
            checkSum += payload[i];
        }

        // header, version, length, payload, checksum, footer
        final byte[] packet = new byte[1 + 1 + 1 + payload.length + 2];
        int offset = 0;
        // Bytes 0 and 1 are both 1, and byte 2 is the payload length. The length fits in one byte
        // because buildPayload never returns more than 14 bytes.
        packet[0] = 1;
        packet[1] = 1;
        packet[2] = (byte)(payload.length);
        for (int i = 0; i < payload.length; ++i) {
            // The new array starts at zero, so += here simply stores each payload byte.
            packet[3 + i] += payload[i];
        }
        offset += 3;
        offset += payload.length;
        packet[(offset + 0)] = (byte) (checkSum & 0xFF);
        // The final byte is always zero. A packet is the payload length plus five bytes, so the
        // SwitchCammode example is 01 01 04 06 01 01 01 09 00.
        packet[(offset + 1)] = (byte) 0;
        return packet;
    }

    /**
     * Lays out the command id, the byte 1, and then the OID byte. With no parameters the result
     * is always three bytes. With parameters, each parameter is preceded by its own copy of the
     * OID byte.
     */
    private byte[] buildPayload(byte cmdid, byte oid, List<byte[]> parameters) {

        // A fixed 15-byte scratch buffer. The check below keeps size under 15, so a finished
        // payload is at most 14 bytes.
        final byte[] payload = new byte[15];
        for (int i = 0; i < payload.length; ++i) {
            payload[i] = (byte)0;
        }

        int size = 0;
        payload[0] = cmdid;
        size += 1;
        // Both branches write the command byte and then the byte 1. They differ only in whether
        // the OID stands alone or prefixes each parameter.
        if ((parameters == null) || (parameters.size() == 0)) {
            payload[1] = 1;
            size += 1;
            payload[2] = oid;
            size += 1;
        }
        else {
            payload[1] = 1;
            size += 1;
            for (byte[] parameter : parameters) {
                // The test is >=, so a parameter is refused if its OID byte plus its data would
                // reach the fifteenth byte. For the first parameter size is 2, so that parameter
                // can be at most 11 bytes; setBleLocalName's nine-byte name gives a 12-byte
                // payload. One oversized parameter makes the whole method return null.
                if ((size + 1 + parameter.length) >= payload.length) {
                    return null;
                }
                // Each parameter is prefixed with the OID. For example, SwitchCammode
                // with OID 1 and parameter {01} gives 06 01 01 01.
                payload[size] = oid;
                size += 1;
                for (int i = 0; i < parameter.length; ++i) {
                    payload[size + i] = parameter[i];
                }
                size += parameter.length;
            }
        }
        // Trims the scratch buffer to the bytes actually written.
        return Arrays.copyOfRange(payload, 0, size);
    }

    private String describeParams(List<byte[]> parameters) {
        // Null prints as "(null)", which is what the log shows for parameterless commands.
        if (parameters == null) {
            return "(null)";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (final byte[] parameter : parameters) {
            if ((parameter == null) || (parameter.length == 0)) {
                sb.append("<>");
                continue;
            }

            sb.append("<");
            // Each byte becomes two lowercase hex digits, with a space after every fourth byte
            // except the last. The parameters {06} and {01 02 03 04 05} print as "(<06>, <01020304
            // 05>)".
            for (int i = 0; i <= parameter.length - 1; ++i) {
                sb.append(Character.forDigit((parameter[i] >> 4) & 0x0F, 0x10));
                sb.append(Character.forDigit((parameter[i] >> 0) & 0x0F, 0x10));
                if ((((i + 1) % 4) == 0) && (i != parameter.length - 1)) {
                    sb.append(" ");
                }
            }
            sb.append(">");

            // The comma goes between parameters by comparing array identity with the last element
            // of the list.
            if (parameter != parameters.get(parameters.size() - 1)) {
                sb.append(", ");
            }
        }
        sb.append(")");

        return sb.toString();
    }

    private static void loadTables() {
        // All four tables come from CameraKeys. The fields refer to the maps those calls return.
        valueCodeByKey          = CameraKeys.getValueToBitMap();
        propertyNameById        = CameraKeys.getPidToSettingMap();
        propertyIdByName        = CameraKeys.getSettingToPidMap();
        valueByCode             = CameraKeys.getBitToValueMap();
    }

    private int findPropertyId(String name) {
        // Returns -1 when the name is absent or its entry isn't "PID" followed by hex digits.
        // Otherwise it returns the hex part parsed in base 16, so "PID0102" gives 258.
        if (propertyIdByName.containsKey(name)) {
            final String key = propertyIdByName.get(name);
            Pattern pattern = Pattern.compile("^PID([0-9A-Fa-f]+)$");
            Matcher matcher = pattern.matcher(key);
            if (!matcher.find()) {
                return -1;
            }
            return Integer.parseInt(matcher.group(1), 0x10);
        }
        return -1;
    }

    private String findPropertyName(int pid) {
        // Formats the number as four uppercase hex digits, the inverse of findPropertyId's
        // parsing: 66 becomes "PID0042". An unknown number returns null, and
        // getPropertyDescription then omits propname.
        String format = String.format("PID%04X", pid);
        return propertyNameById.get(format);
    }

    private int findValueCode(String key) {
        if (valueCodeByKey.containsKey(key)) {
            final String format = valueCodeByKey.get(key);
            // The TID and BIT groups are parsed in base 10, matching the %02d formatting in
            // findPropertyValue, and combined as TID * 32 + BIT. A group that isn't a decimal
            // number throws NumberFormatException rather than returning -1.
            Pattern pattern = Pattern.compile("^<PID[0-9A-Fa-f]+/TID([^/]+)/BIT([^/]+)>$");
            Matcher matcher = pattern.matcher(format);
            if (!matcher.find()) {
                return -1;
            }
            return (Integer.parseInt(matcher.group(1)) << 5) + Integer.parseInt(matcher.group(2));
        }
        return -1;
    }

    private String findPropertyValue(int pid, int tid, int bit) {
        // Locale.US keeps the digits ASCII. pid 0x0102, TID 2 and BIT 5 produce
        // "<PID0102/TID02/BIT05>".
        final String key = String.format(Locale.US, "<PID%04X/TID%02d/BIT%02d>", pid, tid, bit);
        final String object = valueByCode.get(key);
        if (object == null) {
            return null;
        }
        // The table entry is parsed into a property value, and only its data string is returned. A
        // missing entry, or one that doesn't parse, gives null, which callers treat as no value
        // and skip.
        final OLYCameraPropertyTrait.PropertyValue propertyValue = OLYCameraPropertyTrait.PropertyValue.parse(object);
        if (propertyValue == null) {
            return null;
        }
        return propertyValue.getData();
    }

    private String describeStatus(Response response) {
        String format;
        // MIN_VALUE is the Response default, so it means no status was read at all, not that the
        // camera sent one.
        if (response.getStatus() == Integer.MIN_VALUE) {
            format = "The peripheral has returned a value that is broken or a value of the unexpected.";
        }
        else if (response.getStatus() == 0) {
            format = "Peripherals returned a status that has been accepted successfully.";
        }
        else {
            // Any other status is reported as its signed decimal value, so a status byte of 0xFE
            // prints as -2.
            format = String.format("The peripheral gave back status %d.", response.getStatus());
        }
        return format;
    }
}
