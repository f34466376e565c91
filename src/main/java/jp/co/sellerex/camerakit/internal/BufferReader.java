/*
 * Reads big-endian integers and raw bytes from a ByteBuffer view over a byte array. Each read
 * advances the view's position, and skip replaces the view rather than moving it. Instances are
 * made only through wrap.
 */
package jp.co.sellerex.camerakit.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BufferReader {
    protected byte[] data = null;
    protected ByteBuffer buffer = null;

    protected BufferReader() {}

    /**
     * Position starts at offset and is counted from the start of data, not from offset.
     */
    public static BufferReader wrap(byte[] data, int offset, int len) {
        BufferReader reader = new BufferReader();
        reader.data = data;
        reader.buffer = ByteBuffer.wrap(data, offset, len);
        return reader;
    }

    // Getters

    public final int getPosition() {
        return buffer.position();
    }
    public final int getRemaining() {
        return buffer.remaining();
    }
    public final byte[] getData() { return data; }

    // Skipping

    public void skip(int length) {
        // The new view runs from the skipped-to index to the end of data, not to the end of the
        // range that was given to wrap.
        int offset = getPosition();
        buffer = ByteBuffer.wrap(data, offset + length, data.length - (offset + length))
                .order(ByteOrder.BIG_ENDIAN);
    }

    // Reading

    public void readFully(byte[] buffer) {
        this.buffer.get(buffer);
    }

    public void readBytes(byte[] buffer, int offset, int length) {
        this.buffer.get(buffer, offset, length);
    }

    public final int readUnsignedByte() {
        return buffer.get() & 0xFF;
    }

    public final int readUnsignedShort() {
        int a = buffer.get() & 0xFF;
        int b = buffer.get() & 0xFF;

        int ret = 0;
        // Example: the bytes 0x12 0x34 give 0x1234, which is 4660.
        ret |= (a << 8);
        ret |= (b & 0xFFFF);

        return ret;
    }

    public final long readUnsignedInt() {
        int a = buffer.get() & 0xFF;
        int b = buffer.get() & 0xFF;
        int c = buffer.get() & 0xFF;
        int d = buffer.get() & 0xFF;

        long ret = 0;
        // The long cast keeps a top byte of 0x80 or more positive, so 0xFF 0x00 0x00 0x01 gives
        // 4278190081.
        ret |= ((long) a << 24);
        ret |= (b << 16);
        ret |= (c << 8);
        ret |= (d & 0xFFFFFFFFL);

        return ret;
    }

    public final int readInt() {
        int a = buffer.get() & 0xFF;
        int b = buffer.get() & 0xFF;
        int c = buffer.get() & 0xFF;
        int d = buffer.get() & 0xFF;

        int ret = 0;
        // The value is built in an int, so 0xFF 0xFF 0xFF 0xFE gives -2.
        ret |= (a << 24);
        ret |= (b << 16);
        ret |= (c << 8);
        ret |= (d & 0xFFFFFFFF);

        return ret;
    }

}
