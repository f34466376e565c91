/*
 * Opens a TCP connection to a camera and turns the incoming byte stream into PushEvent objects for
 * a listener. connect needs a Context, builds a socket bound to a Wi-Fi network where the platform
 * allows it, then waits for the connect to finish. A single-thread executor runs the connect task
 * and then the read loop. The read loop splits the stream into frames, each a 4-byte header and a
 * payload. It reports the end of the stream through onDisconnected unless close had already been
 * called.
 */
package jp.co.sellerex.camerakit.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.EventListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.SocketFactory;

import jp.co.sellerex.camerakit.OLYCameraKitException;
import jp.co.sellerex.camerakit.OLYCameraLog;

public class CameraSocket {
    // Constants
    private static final int HEADER_SIZE = 4;

    /**
     * These are the defaults used when setHost or setPort is never called.
     */
    private String host = "192.168.0.10";
    private int port = 65000;
    private Socket socket;
    private boolean stopped;
    private ExecutorService executor;
    protected CameraSocketListener listener;
    private Context context;

    public Context getContext() { return context; }
    public void setContext(Context val) { context = val; }

    public void setHost(String h) { if (h.isEmpty()) throw new IllegalArgumentException(); host = h; }
    public int getPort() { return port; }
    public void setPort(int p) { port = p; }

    public void setListener(CameraSocketListener l) { listener = l; }

    /**
     * This is true as soon as connect has created the socket, before the connect finishes, and it
     * stays true until close clears the socket.
     */
    public boolean isConnected() { return socket != null; }

    public void connect() throws OLYCameraKitException {
        // The Context is checked first because createWifiSocket needs it to reach the
        // ConnectivityManager.
        if (context == null) throw new OLYCameraKitException("Invalid Context.");

        try {
            socket = createSocket();
        } catch(IOException ex) {
            throw new OLYCameraKitException("Could not create socket.");
        }

        boolean connected = startConnection();
        if (!connected) throw new OLYCameraKitException("error occurred.");
    }

    private Socket createSocket() throws IOException {
        Socket result = null;
        // On API 21 and above, Network objects can supply their own socket factories. If that path
        // yields null, the socket falls back to the default factory, which is not bound to any
        // network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = createWifiSocket();
        }
        if (result == null) {
            result = SocketFactory.getDefault().createSocket();
        }
        return result;
    }

    private Socket createWifiSocket() throws IOException {
        OLYCameraLog.d("Supported multiple network connections.");

        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The first network reporting TYPE_WIFI is used. A SocketException returns null so
        // createSocket can fall back to the default factory, while other IOExceptions propagate to
        // connect.
        for(Network item: manager.getAllNetworks()) {
            NetworkInfo info = manager.getNetworkInfo(item);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                OLYCameraLog.d("Found WiFi transport.");
                SocketFactory factory = item.getSocketFactory();
                try {
                    return factory.createSocket();
                } catch (SocketException e) {
                    OLYCameraLog.d("Could not create a socket for WiFi transport. " + e.getMessage());
                    return null;
                }
            }
        }
        OLYCameraLog.d("Does not found WiFi transport.");
        return null;
    }

    protected boolean startConnection() {
        // There is only one thread, so the read task queued below runs only after the connect task
        // has ended.
        executor = Executors.newFixedThreadPool(1);
        stopped = false;

        // Connect
        class ConnectionState {
            public volatile boolean connecting = true;
            public volatile boolean failed = false;
        };
        final ConnectionState state = new ConnectionState();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.connect(new InetSocketAddress(host, port), 10000);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    state.failed = true;
                }
                // The flag is cleared after failed is set, so the waiting thread sees the failure
                // as soon as it leaves its loop.
                state.connecting = false;
            }
        });
        // Busy-waits on the two volatile flags; the connect itself gives up after 10 seconds.
        while(state.connecting) {
            java.lang.Thread.yield();
        }
        if (state.failed) {
            // On failure the socket is closed and the executor is shut down, so a later connect
            // starts from scratch.
            close();
            return false;
        }

        // Start reading
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The socket may have been cleared by close before this task runs.
                if (socket == null || socket.getInetAddress() == null) return;
                startReading();
            }
        });

        return true;
    }

    /**
     * Frame layout: byte 0 is the category, taken as signed. Byte 1 is the id, taken as unsigned.
     * Bytes 2 and 3 hold the payload length as an unsigned big-endian 16-bit value. The payload
     * follows.
     */
    protected boolean startReading() {
        InputStream input = null;
        try {
            input = socket.getInputStream();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        if (input == null) return false;

        DataInputStream reader = new DataInputStream(input);

        final int BUFFER_SIZE = 1024;
        // The buffer starts at 1024 bytes and grows to hold the largest frame seen. The inner loop
        // leaves either fewer than 4 bytes or an incomplete frame with room for all of it, so each
        // read asks for at least one byte.
        byte[] buffer = new byte[BUFFER_SIZE];

        int filled = 0;
        try {
            while(!stopped) {
                int bytesRead = reader.read(buffer, filled, buffer.length - filled);
                if (bytesRead == -1) break;
                filled += bytesRead;

                // This inner loop drains every complete frame in the buffer before the next read.
                while (true) { if (filled < HEADER_SIZE) break; else {
                    // payload-info
                    int category = buffer[0];
                    int id = buffer[1] < 0 ? buffer[1] + 0x100 : buffer[1];
                    // Example: length bytes 0x01 0x2C give 300.
                    int len = ((buffer[2] < 0 ? buffer[2] + 0x100 : buffer[2]) << 8) | (buffer[3] < 0 ? buffer[3] + 0x100 : buffer[3]);

                    // is that payload available?
                    int payloadEndPos = HEADER_SIZE + len;
                    if (filled < payloadEndPos) {
                        // Example: a length of 2000 needs 2004 bytes, so the buffer grows to 2004
                        // before reading more.
                        if (buffer.length < payloadEndPos) {
                            buffer = Arrays.copyOf(buffer, payloadEndPos);
                        }
                        break;
                    } else {

                        // deliver
                        byte[] data = null;
                        // A zero-length payload is passed on as null.
                        if (0 < len) {
                            data = Arrays.copyOfRange(buffer, HEADER_SIZE, payloadEndPos);
                        }
                        // shift
                        for (int i = 0; i < filled - payloadEndPos; i++) {
                            buffer[i] = buffer[payloadEndPos + i];
                        }
                        filled -= payloadEndPos;

                        // outgoing
                        dispatchEvent(category, id, data);
                    }
                }}
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        // cleanup.
        try {
            input.close();
            reader.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // A null socket means close was called, and the disconnect is then not reported.
        if (socket != null) {
            close();
            listener.onDisconnected(this);
        }
        return true;
    }

    private void dispatchEvent(int category, int id, byte[] data) {
        // Frames that fail to parse, or whose id has no event type, are logged or dropped here and
        // never reach the listener.
        OLYCameraLog.d("Received a push event: id=%d", id);

        PushEvent e = null;
        try {
            e = PushEvent.create(category, id, data);
        }
        catch(Exception ex) {
            OLYCameraLog.d("Could not parse a push event: exception=%s", ex.getMessage());
        }
        if (e == null) return;

        if (listener != null) {
            listener.onEvent(this, e);
        }
    }

    /**
     * This may be called more than once. Closing the socket makes a blocked read in startReading
     * throw, which ends the loop, and the executor is shut down without interrupting it.
     */
    public void close() {
        try {
            if (socket != null) socket.close();
            socket = null;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    public interface CameraSocketListener extends EventListener {
        /**
         * This is called on the reader thread for each parsed frame.
         */
        void onEvent(CameraSocket sender, PushEvent e);
        void onDisconnected(CameraSocket sender);
    }

}
