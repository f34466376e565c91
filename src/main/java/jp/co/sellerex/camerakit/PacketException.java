/*
 * Holds a checked exception type carrying a message, a cause, or both, for packet errors.
 */
package jp.co.sellerex.camerakit;

public class PacketException extends Exception {
    public PacketException(String message) {
        super(message);
    }

    public PacketException(Throwable ex) {
        super(ex);
    }

    public PacketException(String message, Throwable ex) {
        super(message, ex);
    }
}
