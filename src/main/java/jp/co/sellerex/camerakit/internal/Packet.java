package jp.co.sellerex.camerakit.internal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.sellerex.camerakit.OLYCameraLog;

/**
 * Stuff used internally. The packet model.
 * <p>
 * This class simply retrieve the packet data from the server.
 */
public class Packet {

    /**
     * Constructs a packet model object with the received data.
     *
     * @param data data contain the data received from the server.
     */
    public Packet(byte[] data) {
        // Wraps the whole array without copying.
        this(data, 0, data.length);
    }

    /**
     * Constructs a packet model object with the received data.
     *
     * @param data   data contain the data received from the server.
     * @param offset start of bytes to copy.
     * @param len    the number of bytes to copy.
     */
    public Packet(byte[] data, int offset, int len) {
        // Only a full-array view shares the caller's array; any other range is copied, so changes
        // to the caller's array show up only in the shared case.
        if (offset == 0 && data.length == len) {
            this.data = data;
        } else {
            // memory warning!
            OLYCameraLog.d("Memory Warning!");
            // The end index is offset plus len; offset 2 and len 3 copy bytes 2 to 4.
            this.data = Arrays.copyOfRange(data, offset, len + offset);
        }
        // Starts with an empty, mutable attribute map that callers fill through getAttributes().
        attributes = new HashMap<String, Object>();
    }

    // Getters

    /**
     * Get the packet data.
     *
     * @return byte[]
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Get the packet attributes.
     *
     * @return Map Tables have packet attributes.
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    // data
    private byte[] data;

    // attribute.
    private Map<String, Object> attributes;

}
