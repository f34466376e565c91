// Stands in for the camera device: a plain stand-in so the library's code can run in tests; it is
// not the camera's real firmware.
package jp.co.sellerex.camerakit.standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

/**
 * The stand-in's channels besides HTTP, all on 127.0.0.1: the TCP push-event channel and the RTP
 * senders (UDP) of the live view and of the movie stream. Every thread is a daemon.
 */
final class StandInChannels {

    static final InetAddress LOCALHOST = localhost();
    static final int LIVE_VIEW_MS = 50;
    static final int MOVIE_FRAME_MS = 100;

    private ServerSocket pushServer;
    private Socket pushSocket;
    private BlockingQueue<byte[]> pushQueue;
    private Thread pushThread;
    private Thread liveView;
    private Thread movie;

    private static InetAddress localhost() {
        try {
            return InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Thread daemon(String name, Runnable body) {
        Thread thread = new Thread(body, "camera stand-in " + name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Listens on the port start_pushevent names; events pushed before the library connects wait. */
    synchronized void openPush(int port) throws IOException {
        closePush();
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(LOCALHOST, port));
        final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        pushServer = server;
        pushQueue = queue;
        pushThread = daemon("push", () -> {
            try (Socket socket = server.accept()) {
                synchronized (StandInChannels.this) {
                    if (server != pushServer) {
                        return;
                    }
                    pushSocket = socket;
                }
                OutputStream out = socket.getOutputStream();
                while (true) {
                    out.write(queue.take());
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // closed
            }
        });
    }

    synchronized void closePush() {
        for (Closeable closeable : new Closeable[] {pushServer, pushSocket}) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }
        if (pushThread != null) {
            pushThread.interrupt();
        }
        pushServer = null;
        pushSocket = null;
        pushQueue = null;
        pushThread = null;
    }

    /** Frame: category, id, 16-bit big-endian payload length, payload (the XML, or none). */
    synchronized void push(int id, String xml) {
        if (pushQueue == null) {
            return;
        }
        byte[] payload = (xml == null) ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(4 + payload.length);
        frame.put((byte) 0).put((byte) id).putShort((short) payload.length).put(payload);
        pushQueue.add(frame.array());
    }

    /** Sends frames {payload, header extension} until the source gives null or stopLiveView. */
    synchronized void startLiveView(final int port, final Supplier<byte[][]> frames) {
        stopLiveView();
        liveView = daemon("live view", () -> {
            try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(LOCALHOST, 0))) {
                RtpSender rtp = new RtpSender(socket, port, 96);
                for (byte[][] frame = frames.get(); frame != null; frame = frames.get()) {
                    rtp.frame(frame[1], frame[0], 3, 90 * LIVE_VIEW_MS);
                    Thread.sleep(LIVE_VIEW_MS);
                }
            } catch (IOException | InterruptedException e) {
                // stopped
            }
        });
    }

    synchronized void stopLiveView() {
        if (liveView != null) {
            liveView.interrupt();
            liveView = null;
        }
    }

    /** Sends each video frame with a share of silent audio; runs atEnd when the frames run out. */
    synchronized void startMovie(final int videoPort, final int audioPort, final List<byte[]> frames,
            final byte[] audio, final Runnable atEnd) {
        stopMovie();
        movie = daemon("movie", () -> {
            try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(LOCALHOST, 0))) {
                RtpSender video = new RtpSender(socket, videoPort, 96);
                RtpSender sound = new RtpSender(socket, audioPort, 97);
                for (byte[] frame : frames) {
                    ByteBuffer frameSize = ByteBuffer.allocate(12);
                    frameSize.putShort((short) 1).putShort((short) 2).putShort((short) 1).putShort((short) 1).putInt(frame.length);
                    video.frame(frameSize.array(), frame, 2, 90 * MOVIE_FRAME_MS);
                    sound.frame(null, audio, 4, audio.length / 4);
                    Thread.sleep(MOVIE_FRAME_MS);
                }
            } catch (IOException | InterruptedException e) {
                return;
            }
            atEnd.run();
        });
    }

    synchronized void stopMovie() {
        if (movie != null) {
            movie.interrupt();
            movie = null;
        }
    }

    synchronized void close() {
        closePush();
        stopLiveView();
        stopMovie();
    }

    /** One RTP stream: version 2, no padding or CSRC, one SSRC, increasing sequence numbers. */
    private static final class RtpSender {
        private final DatagramSocket socket;
        private final int port;
        private final int type;
        private final int ssrc = new Random().nextInt();
        private int sequence = 0;
        private int timestamp = 0;

        RtpSender(DatagramSocket socket, int port, int type) {
            this.socket = socket;
            this.port = port;
            this.type = type;
        }

        /**
         * Splits the frame into about `packets` packets of one timestamp; the header extension goes
         * on the first packet, the marker bit on the last.
         */
        void frame(byte[] extension, byte[] data, int packets, int clockStep) throws IOException {
            int size = Math.max(1, (data.length + packets - 1) / packets);
            int offset = 0;
            do {
                int length = Math.min(size, data.length - offset);
                boolean first = offset == 0 && extension != null;
                boolean last = offset + length >= data.length;
                ByteBuffer packet = ByteBuffer.allocate(12 + (first ? extension.length : 0) + length);
                packet.put((byte) (first ? 0x90 : 0x80)).put((byte) ((last ? 0x80 : 0) | type));
                packet.putShort((short) sequence++).putInt(timestamp).putInt(ssrc);
                if (first) {
                    packet.put(extension);
                }
                packet.put(data, offset, length);
                socket.send(new DatagramPacket(packet.array(), packet.capacity(), LOCALHOST, port));
                offset += length;
            } while (offset < data.length);
            timestamp += clockStep;
        }
    }
}
