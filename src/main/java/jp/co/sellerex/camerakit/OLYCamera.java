/*
 * Drives one camera over either an HTTP link on Wi-Fi or a command link on Bluetooth LE, and
 * exposes every operation through this one object. A connect call builds the link, loads the
 * camera state into the status trait and sets up the property trait. changeRunMode then leaves the
 * old mode, closing its receivers and stopping its traits, before it switches the camera and
 * enters the new mode. Push events reach onEvent, which hands each one to every waiter queue and
 * routes it to the recording, zoom, streaming or property trait. The traits reach back into the
 * camera only through the private Accessor, which supplies the current commands, the mode checks,
 * the waiters and a single notifier thread for long work. teardown undoes all of this, either on
 * disconnect or when the push channel closes by itself.
 */
package jp.co.sellerex.camerakit;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import jp.co.sellerex.camerakit.internal.CameraSocket;
import jp.co.sellerex.camerakit.internal.EventQueue;
import jp.co.sellerex.camerakit.internal.Packet;
import jp.co.sellerex.camerakit.internal.PushEvent;
import jp.co.sellerex.camerakit.internal.Response;
import jp.co.sellerex.camerakit.internal.header.RtpHeaderSink;
import jp.co.sellerex.camerakit.rtpheader.RtpFunction;
import jp.co.sellerex.camerakit.rtpheader.RtpHeader;

/**
 * The camera: the one class a caller creates. It owns the link in use (CameraHttpClient over
 * Wi-Fi, CameraCommands over Bluetooth LE), the push event channel, the live view receiver, the
 * status trait and the traits that carry the operations, and one notifier thread on which the
 * long operations run and report.
 */
public class OLYCamera implements CameraSocket.CameraSocketListener {

//--------------------------------------------------------------------------------------------------
//  Nested types
//--------------------------------------------------------------------------------------------------

    /**
     * A piece of work applied to the commands of the link in use.
     */
    public interface TransformCallback<R, C> {
        /**
         * The callback is applied on the thread that calls callWithCommands or
         * callWithBluetoothLe. Any exception it throws passes out of that call unchanged.
         */
        R apply(C commands) throws Exception;
    }

    /**
     * The run mode of the camera; Unknown until a mode has been entered on this connection.
     */
    public enum RunMode {
        /**
         * Set after connect and after teardown. changeRunMode also sets it between leaving the old
         * mode and a successful switch, so a switch that fails leaves the camera in Unknown.
         */
        Unknown,
        Standalone,
        Recording,
        Playback,
        Playmaintenance,
        Maintenance,
        Playstream
    }

    /**
     * Derived from TAKEMODE and TAKE_DRIVE by Accessor.getActionType. Movie is checked first, so
     * it wins when both properties would match.
     */
    public enum ActionType {
        Single,
        Sequential,
        Movie
    }

    public enum TakingProgress {
        BeginFocusing,
        EndFocusing,
        ReadyCapturing,
        BeginCapturing,
        BeginNoiseReduction,
        EndNoiseReduction,
        EndCapturing,
        Finished
    }

    public enum DrivingZoomLensDirection {
        Wide,
        Tele
    }

    public enum DrivingZoomLensSpeed {
        Slow,
        Normal,
        Fast,
        Burst
    }

    /**
     * Passed unchanged to the recording supports trait by the magnifying methods below.
     */
    public enum MagnifyingLiveViewScale {
        X5,
        X7,
        X10,
        X14
    }

    public enum MagnifyingLiveViewScrollDirection {
        Up,
        Down,
        Left,
        Right
    }

    /**
     * Used by startTakingPicture, stopTakingPicture and lockAutoFocus. The recording trait reports
     * through it, since those methods return nothing.
     */
    public interface TakePictureCallback {
        void onProgress(OLYCamera camera, TakingProgress progress, OLYCameraAutoFocusResult autoFocusResult);

        void onCompleted();

        void onErrorOccurred(Exception e);
    }

    public interface CompletedCallback {
        void onCompleted();

        void onErrorOccurred(Exception e);
    }

    /**
     * Marking the progress frame consumed asks the operation to stop.
     */
    public interface ProgressCallback {
        void onProgress(LiveViewFrame progress);

        void onCompleted();

        void onErrorOccurred(Exception e);
    }

    public interface DownloadImageCallback {
        void onProgress(LiveViewFrame progress);

        void onCompleted(byte[] data, Map<String, Object> metadata);

        void onErrorOccurred(Exception e);
    }

    public interface DownloadContentCallback {
        void onProgress(LiveViewFrame progress);

        void onCompleted(byte[] data);

        void onErrorOccurred(Exception e);
    }

    public interface DownloadLargeContentCallback {
        void onProgress(byte[] data, LiveViewFrame progress);

        void onCompleted();

        void onErrorOccurred(Exception e);
    }

    public interface DownloadContentListCallback {
        void onCompleted(List<OLYCameraFileInfo> list);

        void onErrorOccurred(Exception e);
    }

    /**
     * Taken by attachGpsTagToDcfContents. Unlike the other callbacks, its error method receives
     * the library's own exception type.
     */
    public interface InternalCallback {
        void onProgressChanged(LiveViewFrame progress);

        void onFileListLoaded(List<OLYCameraFileInfo> list);

        void onErrorOccurred2(OLYCameraKitException e);
    }

    /**
     * The recording trait's view of the camera, implemented by Accessor. Every method reads live
     * camera fields, so answers change across connect, mode changes and teardown.
     */
    interface RecordingAccessor {
        <R, C> R callWithCommands(TransformCallback<R, C> callback) throws Exception;

        ActionType getActionType();

        RectF getAutoExposureEffectiveArea() throws OLYCameraKitException;

        RectF getAutoFocusEffectiveArea() throws OLYCameraKitException;

        OLYCamera getCamera();

        String getFocusMovieMode() throws OLYCameraKitException;

        String getFocusStillMode() throws OLYCameraKitException;

        String getTakeMode() throws OLYCameraKitException;

        ImageSize getLiveViewSize();

        /**
         * The queue on which the recording trait waits for shooting events from onEvent. It holds
         * events only while it is started.
         */
        EventQueue getShootingWaiter();

        boolean isConnected();

        boolean isLiveViewEnabled();

        boolean isRecordingMode();

        boolean isWifi();

        void notifyAutoFocusResult(OLYCameraAutoFocusResult result);

        void notifyStartRecordingVideo();

        void notifyStopRecordingVideo();

        /**
         * Queues work on the single notifier thread, where it runs after every job submitted
         * before it.
         */
        void runOnNotifier(Runnable runnable);
    }

    /**
     * Besides runOnNotifier, this view offers callOnNotifier, which blocks the caller until the
     * notifier has run the callable.
     */
    interface RecordingSupportsAccessor {
        <T> T callOnNotifier(Callable<T> callable) throws Exception;

        <R, C> R callWithCommands(TransformCallback<R, C> callback) throws Exception;

        ImageSize getLiveViewSize();

        boolean isConnected();

        boolean isRecordingMode();

        boolean isTakingPicture();

        boolean isWifi();

        void notifyStopDrivingZoomLens();

        void runOnNotifier(Runnable runnable);
    }

    /**
     * The only accessor with callWithBluetoothLe, which refuses to run while the link in use is
     * the Wi-Fi client.
     */
    interface PropertyAccessor {
        <R, C> R callWithCommands(TransformCallback<R, C> callback) throws Exception;

        <R, C> R callWithBluetoothLe(TransformCallback<R, C> callback) throws Exception;

        ImageSize getLiveViewSize();

        OLYCameraStatusTrait getStatusTrait();

        boolean isBluetoothLe();

        boolean isConnected();

        boolean isLiveViewEnabled();

        boolean isMaintenance();

        boolean isRecordingMode();

        boolean isWifi();
    }

    /**
     * The playback trait waits for its long jobs on four separate queues, all of which onEvent
     * feeds.
     */
    interface PlaybackAccessor {
        <R, C> R callWithCommands(TransformCallback<R, C> callback) throws Exception;

        EventQueue getEditingVideoWaiter();

        EventQueue getEditingWaiter();

        EventQueue getProgressWaiter();

        EventQueue getWriteBackWaiter();

        OLYCameraStatusTrait getStatusTrait();

        boolean isConnected();

        boolean isPlayback();

        boolean isRecordingMode();

        boolean isWifi();

        void runOnNotifier(Runnable runnable);
    }

    /**
     * The streaming trait gets the two receivers that enterRunMode opens for the Playstream mode.
     */
    interface PlaystreamAccessor {
        <R, C> R callWithCommands(TransformCallback<R, C> callback) throws Exception;

        StreamReceiver getFrameStreamer();

        StreamReceiver getVideoStreamer();

        boolean isConnected();

        boolean isPlaystreaming();
    }

    /**
     * Protection, erasure and format each have their own waiter queue, so a job waiting for one
     * kind of end event ignores the others.
     */
    interface PlaybackMaintenanceAccessor {
        <R, C> R callWithCommands(TransformCallback<R, C> callback) throws Exception;

        EventQueue getErasureWaiter();

        EventQueue getFormatWaiter();

        EventQueue getProtectionWaiter();

        boolean isConnected();

        boolean isPlaymaintenance();

        boolean isWifi();

        void runOnNotifier(Runnable runnable);
    }

    /**
     * The maintenance trait reaches the property trait here, and it can tell the two links apart
     * through isBluetoothLe and isWifi.
     */
    interface MaintenanceAccessor {
        <R, C> R callWithCommands(TransformCallback<R, C> callback) throws Exception;

        EventQueue getEventWaiter();

        OLYCameraPropertyTrait getPropertyTrait();

        boolean isBluetoothLe();

        boolean isConnected();

        boolean isMaintenance();

        boolean isWifi();

        void runOnNotifier(Runnable runnable);
    }

    /**
     * Receives RTP over UDP on a free port: the live view, or one port of the movie stream. The
     * header functions of each datagram go to the sink; the payloads of one frame (same timestamp,
     * the marker ends it) are joined and handed to the listener as one packet.
     */
    public static class StreamReceiver {
        /**
         * Non-null exactly while the receiver is open. It is volatile because isConnected and
         * getPort read it without the lock.
         */
        private volatile DatagramSocket socket = null;
        private volatile CameraEventListener listener = null;
        /**
         * Set by open and read once per datagram by the receiving thread. A null sink means header
         * functions are dropped.
         */
        private volatile RtpHeaderSink sink = null;

        public boolean isConnected() {
            return this.socket != null;
        }

        /**
         * The local port the camera sends to; 0 while closed.
         */
        public int getPort() {
            // The field is read once, so a concurrent close cannot turn it null between the test
            // and the call.
            DatagramSocket socket = this.socket;
            return (socket != null) ? socket.getLocalPort() : 0;
        }

        public void setListener(CameraEventListener listener) {
            this.listener = listener;
        }

        /**
         * A second open while open keeps the first socket.
         */
        synchronized void open(RtpHeaderSink sink) throws SocketException {
            // A second open keeps the old sink and does not tell the listener again.
            if (this.socket != null) {
                return;
            }
            // The sink is set before the thread starts, so the first datagram already sees it.
            this.sink = sink;
            // Port 0 asks the system for any free port. getPort reports the port chosen, and
            // callers pass it to the camera.
            final DatagramSocket socket = new DatagramSocket(0);
            this.socket = socket;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The thread is bound to this local socket, not to the field. It therefore
                    // stops with this socket even if a later open has already replaced the field.
                    receive(socket);
                }
            }, "OLYCamera-rtp-" + socket.getLocalPort());
            // A daemon thread, so a receiver that stays open does not keep the process alive.
            thread.setDaemon(true);
            thread.start();

            // The listener learns of the connection only once the thread is already receiving.
            CameraEventListener listener = this.listener;
            if (listener != null) {
                listener.onConnectionChanged(true);
            }
        }

        /**
         * Closing a receiver that is not open does nothing, and the listener hears nothing.
         */
        synchronized void close() {
            DatagramSocket socket = this.socket;
            if (socket == null) {
                return;
            }
            // The field is cleared before closing, so isConnected and getPort report the closed
            // state at once.
            this.socket = null;
            // Closing makes the blocking receive throw, which ends the receiving thread.
            socket.close();

            CameraEventListener listener = this.listener;
            if (listener != null) {
                listener.onConnectionChanged(false);
            }
        }

        private void receive(DatagramSocket socket) {
            // 65536 bytes exceeds any UDP payload, so every datagram fits whole and none is
            // truncated.
            byte[] buffer = new byte[65536];
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            // Collects the payloads of the frame in progress, keyed by frameTimestamp.
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            // -1 marks that no frame is in progress.
            long frameTimestamp = -1;

            while (!socket.isClosed()) {
                try {
                    // receive shrinks the packet length to the last datagram's size. Without this
                    // reset, a short datagram would cap the length of every later one.
                    datagram.setLength(buffer.length);
                    socket.receive(datagram);
                } catch (IOException ex) {
                    // Also reached when close makes the blocking receive throw. This ends the
                    // thread.
                    break;
                }

                int length = datagram.getLength();
                RtpHeader header = new RtpHeader();
                try {
                    // A datagram the header does not accept is skipped whole: its header functions
                    // are not delivered and its payload is not kept.
                    if (!header.parse(buffer, 0, length)) {
                        continue;
                    }
                } catch (RuntimeException ex) {
                    OLYCameraLog.d("Could not parse an RTP packet: exception=%s", ex.toString());
                    continue;
                }

                // Header functions go to the sink for every parsed datagram, even when the frame
                // it belongs to is later dropped.
                Map<String, RtpFunction> functions = header.getFunctions();
                RtpHeaderSink sink = this.sink;
                if (functions != null && sink != null) {
                    sink.onHeaders(functions);
                }

                // A packet of another timestamp starts a new frame; an unfinished one is dropped.
                if (header.getTimestamp() != frameTimestamp) {
                    // For example, packets with timestamp 1000 and no marker, followed by a packet
                    // with timestamp 2000, discard the bytes gathered for 1000.
                    frame.reset();
                    frameTimestamp = header.getTimestamp();
                }
                // A datagram that holds only a header adds no bytes, but its marker can still end
                // the frame.
                int headerSize = header.getHeaderSize();
                if (length > headerSize) {
                    frame.write(buffer, headerSize, length - headerSize);
                }

                // For example, three datagrams with timestamp 5000 carrying payloads of 1200, 1200
                // and 300 bytes, the last one marked, give one Packet of 2700 bytes stamped 5000.
                if (header.getMarker()) {
                    CameraEventListener listener = this.listener;
                    if (listener != null) {
                        // toByteArray copies the bytes, so the reset below leaves the delivered
                        // packet intact.
                        listener.onObjectReceived(new Packet(frame.toByteArray()), frameTimestamp);
                    }
                    frame.reset();
                    // Back to no frame in progress. The next datagram starts a new frame whatever
                    // its timestamp is.
                    frameTimestamp = -1;
                }
            }
        }
    }

//--------------------------------------------------------------------------------------------------
//  Fields
//--------------------------------------------------------------------------------------------------

    private Context context = null;
    /**
     * One client reused across Wi-Fi connections. isWifi tests whether commands is this very
     * object.
     */
    private final CameraHttpClient httpClient = new CameraHttpClient();

    /**
     * The commands of the link in use; null while not connected.
     */
    private volatile CameraApi commands = null;
    /**
     * Set only by a Wi-Fi connect. onDisconnected compares the sender with it to ignore stale
     * sockets.
     */
    private CameraSocket pushSocket = null;
    /**
     * Set only by a Bluetooth LE connect, together with packetSession and rtpEventParser. All
     * three are closed by teardown.
     */
    private BleCameraConnection bleConnection = null;
    private PacketSession packetSession = null;
    private RtpEventParser rtpEventParser = null;

    /**
     * connect sets it last, after every part is in place, and teardown clears it first.
     */
    private volatile boolean connected = false;
    /**
     * Changed only under the camera's lock, by changeRunMode and teardown. It is volatile because
     * the Accessor's mode checks read it from other threads.
     */
    private volatile RunMode runMode = RunMode.Unknown;
    /**
     * The size asked for. It takes effect only at the next changeRunMode to Recording.
     */
    private volatile ImageSize liveViewSize = ImageSize.QVGA;
    /** The size the camera took on entering the recording mode, in which it sends the live view and the focus area. */
    private volatile ImageSize liveViewSizeInUse = ImageSize.QVGA;
    /**
     * Read once per notification by the Accessor's notify methods, so it may be replaced at any
     * time.
     */
    private volatile OLYCameraRecordingListener recordingListener = null;

    /**
     * Opened by startLiveView with the status trait as its sink. The two movie stream receivers
     * below are opened without a sink.
     */
    private final StreamReceiver liveViewReceiver = new StreamReceiver();
    private final StreamReceiver videoStreamer = new StreamReceiver();
    private final StreamReceiver frameStreamer = new StreamReceiver();

    /**
     * A single-thread executor, so long operations and their reports run one at a time in
     * submission order.
     */
    private final ExecutorService notifier;
    /**
     * Recorded by the thread factory so that callOnNotifier can tell when it is already running on
     * the notifier.
     */
    private volatile Thread notifierThread = null;

    /**
     * Each queue serves one kind of long operation. A trait starts its queue before it waits for
     * the camera's end event.
     */
    private final EventQueue shootingWaiter = EventQueue.create();
    private final EventQueue eventWaiter = EventQueue.create();
    private final EventQueue writeBackWaiter = EventQueue.create();
    private final EventQueue progressWaiter = EventQueue.create();
    private final EventQueue editingWaiter = EventQueue.create();
    private final EventQueue editingVideoWaiter = EventQueue.create();
    private final EventQueue protectionWaiter = EventQueue.create();
    private final EventQueue erasureWaiter = EventQueue.create();
    private final EventQueue formatWaiter = EventQueue.create();
    /**
     * Both onEvent and teardown walk this list. A new queue must be added here as well, or it will
     * get no events and will not be stopped on disconnect.
     */
    private final List<EventQueue> waiters = Arrays.asList(shootingWaiter, eventWaiter,
            writeBackWaiter, progressWaiter, editingWaiter, editingVideoWaiter, protectionWaiter,
            erasureWaiter, formatWaiter);

    /**
     * The status trait takes no accessor. It is fed by connect, by the live view headers as a
     * sink, and by the Bluetooth LE event parser.
     */
    private final OLYCameraStatusTrait statusTrait;
    private final OLYCameraPropertyTrait propertyTrait;
    private final OLYCameraRecordingTrait recordingTrait;
    private final OLYCameraRecordingSupportsTrait recordingSupportsTrait;
    private final OLYCameraPlaybackTrait playbackTrait;
    private final OLYCameraPlaybackStreamingTrait playbackStreamingTrait;
    private final OLYCameraPlaybackMaintenanceTrait playbackMaintenanceTrait;
    private final OLYCameraMaintenanceTrait maintenanceTrait;

    /**
     * The executor creates its thread on the first job, and only then is notifierThread set.
     */
    public OLYCamera() {
        this.notifier = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "OLYCamera-notifier");
                thread.setDaemon(true);
                OLYCamera.this.notifierThread = thread;
                return thread;
            }
        });

        // One accessor shared by all seven traits that need one, so each of them sees the same
        // live camera state.
        Accessor accessor = new Accessor();
        this.statusTrait = new OLYCameraStatusTrait();
        this.propertyTrait = new OLYCameraPropertyTrait(accessor);
        this.recordingTrait = new OLYCameraRecordingTrait(accessor);
        this.recordingSupportsTrait = new OLYCameraRecordingSupportsTrait(accessor);
        this.playbackTrait = new OLYCameraPlaybackTrait(accessor);
        this.playbackStreamingTrait = new OLYCameraPlaybackStreamingTrait(accessor);
        this.playbackMaintenanceTrait = new OLYCameraPlaybackMaintenanceTrait(accessor);
        this.maintenanceTrait = new OLYCameraMaintenanceTrait(accessor);
    }

//--------------------------------------------------------------------------------------------------
//  Settings and listeners
//--------------------------------------------------------------------------------------------------

    public void setContext(Context context) {
        // Must be called before connect, which passes the context on to the HTTP client, the push
        // socket and the Bluetooth LE connection.
        this.context = context;
    }

    /**
     * The host of the camera; the default is CameraHttpClient's.
     */
    public void setHost(String host) {
        // Read by the Wi-Fi connect, which also hands this host to the push socket.
        this.httpClient.setHost(host);
    }

    /**
     * The HTTP port of the camera; the default is CameraHttpClient's.
     */
    public void setPort(int port) {
        // Changing it after connect does not touch the link already open.
        this.httpClient.setPort(port);
    }

    /**
     * The size of the live view asked for when the camera enters the recording mode.
     */
    public void setLiveViewSize(ImageSize liveViewSize) {
        // Setting it while in Recording leaves the size in use unchanged until the camera enters
        // Recording again.
        this.liveViewSize = liveViewSize;
    }

    /**
     * Receives the live view frames and the start and stop of the live view.
     */
    public void setLiveViewListener(CameraEventListener listener) {
        // The receiver reads the listener once for each frame and on each open and close, so it
        // may be set before or after the live view starts.
        this.liveViewReceiver.setListener(listener);
    }

    public void setRecordingListener(OLYCameraRecordingListener listener) {
        this.recordingListener = listener;
    }

//--------------------------------------------------------------------------------------------------
//  Connection
//--------------------------------------------------------------------------------------------------

    /**
     * Connects to the camera over Wi-Fi: opens the HTTP client, asks the camera to start the push
     * events and connects to their port, then reads the camera state.
     */
    public synchronized void connect() throws OLYCameraKitException {
        OLYCameraLog.i("");

        // A second connect is refused without touching the link in use, whichever link that is.
        if (this.connected) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is already connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        // Created first so that its port is known before startPushEvent names it to the camera.
        CameraSocket socket = new CameraSocket();
        this.httpClient.setContext(this.context);
        try {
            this.httpClient.open();
            // start_pushevent names the port the camera listens on for the push channel.
            this.httpClient.startPushEvent(socket.getPort(), 10.0);
            socket.setContext(this.context);
            socket.setHost(this.httpClient.getHost());
            socket.setListener(this);
            // The socket is connected only after the camera has been told the port.
            socket.connect();
            // The state is read only once the push channel is up, so no state change reported
            // after this read is missed.
            this.statusTrait.updateWithCommandResultOfGetState(this.httpClient.getState(10.0));
        } catch (Exception ex) {
            // On any failure both the socket and the client are closed. No field has been set yet,
            // so connected stays false and connect may be tried again.
            socket.close();
            this.httpClient.close();
            // A kit exception passes through as it is. Any other exception is wrapped, so callers
            // only ever see OLYCameraKitException.
            OLYCameraKitException e = (ex instanceof OLYCameraKitException) ? (OLYCameraKitException) ex : new OLYCameraKitException(ex);
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        // The fields are assigned only after every step has succeeded.
        this.pushSocket = socket;
        this.commands = this.httpClient;
        // Over Wi-Fi every known setting name is offered.
        this.propertyTrait.setupCameraProperty(CameraKeys.getAllSettingNames(), CameraKeys.getNonSettableSettingNames());
        // Set before the read below. A failure of that read is only logged and does not undo the
        // connection.
        this.connected = true;
        readInactiveCameraPropertyNames();
    }

    /**
     * Connects to the camera over Bluetooth LE: the connection carries the commands, the push
     * events (PacketSession) and the setting events (RtpEventParser, into the status trait).
     */
    public synchronized void connect(BluetoothDevice device) throws OLYCameraKitException {
        OLYCameraLog.i("device=%s", device);

        if (this.connected) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is already connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        // The parts are built up front so that the catch block can close whichever of them were
        // opened.
        BleCameraConnection connection = new BleCameraConnection();
        connection.setContext(this.context);
        connection.setDevice(device);
        CameraCommands commands = new CameraCommands();
        PacketSession session = new PacketSession();
        RtpEventParser parser = new RtpEventParser();
        try {
            // setRouter connects the connection.
            commands.setRouter(connection);
            // The session reports push events to this camera through the same listener interface
            // as the Wi-Fi socket, so onEvent serves both links.
            session.setCallback(this);
            session.open(connection);
            // Setting events go straight to the status trait rather than through onEvent.
            parser.setSink(this.statusTrait);
            parser.open(connection);
            this.statusTrait.updateWithCommandResultOfGetState(commands.getState(10.0));
        } catch (Exception ex) {
            // Only the parts that opened are closed. The connection itself is always closed.
            if (parser.isOpen()) {
                parser.close();
            }
            if (session.isOpen()) {
                session.close();
            }
            connection.close();
            OLYCameraKitException e = (ex instanceof OLYCameraKitException) ? (OLYCameraKitException) ex : new OLYCameraKitException(ex);
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        // As on Wi-Fi, the fields are set only once every step has succeeded.
        this.bleConnection = connection;
        this.packetSession = session;
        this.rtpEventParser = parser;
        this.commands = commands;
        // Over Bluetooth LE the camera knows the settings that have a property id.
        this.propertyTrait.setupCameraProperty(CameraKeys.getSettingToPidMap().keySet(), CameraKeys.getNonSettableSettingNames());
        this.connected = true;
        // Failures here are only logged, as on Wi-Fi.
        readInactiveCameraPropertyNames();
    }

    /**
     * Disconnects from the camera and releases the link.
     */
    public synchronized void disconnect() throws OLYCameraKitException {
        OLYCameraLog.i("");

        // Disconnecting twice throws. teardown itself would accept being run again.
        if (!this.connected) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        // The link still works here, so the camera is told to exit the movie stream and to stop
        // the push events.
        teardown(true);
    }

    /**
     * Releases everything of the connection. The camera is told (exit movie stream, stop push
     * events) only when it is still reachable.
     */
    private synchronized void teardown(boolean tellCamera) {
        // Cleared first, so that isConnected, isWifi and isBluetoothLe already report false to any
        // trait checking while teardown runs.
        this.connected = false;
        // A job waiting for an end event of this link stops waiting: no event comes any more.
        for (EventQueue waiter : this.waiters) {
            waiter.stop();
        }

        // Run while the commands are still set, because leaving Playstream may send
        // exitMovieStream.
        leaveRunMode(tellCamera);
        this.runMode = RunMode.Unknown;

        // Non-null only on Wi-Fi. Over Bluetooth LE the push events come through packetSession
        // instead.
        if (this.pushSocket != null) {
            if (tellCamera) {
                try {
                    this.httpClient.stopPushEvent(10.0);
                } catch (CameraException ex) {
                    OLYCameraLog.w("Could not stop the push events: %s", ex.getMessage());
                }
            }
            this.pushSocket.close();
            this.pushSocket = null;
        }
        // The parser and the session are closed before the connection they were opened on, the
        // reverse of the order connect opened them.
        if (this.rtpEventParser != null) {
            this.rtpEventParser.close();
            this.rtpEventParser = null;
        }
        if (this.packetSession != null) {
            this.packetSession.close();
            this.packetSession = null;
        }
        if (this.bleConnection != null) {
            this.bleConnection.close();
            this.bleConnection = null;
        }
        // After this, callWithCommands and callWithBluetoothLe refuse to run.
        if (this.commands != null) {
            // Closes the HTTP client, or drops the router from the Bluetooth LE commands.
            this.commands.close();
        }
        this.commands = null;

        // The property trait is reset last, after the link is gone.
        this.propertyTrait.teardownCameraProperty();
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isWifi() {
        // Over Bluetooth LE the commands are a CameraCommands, so this is false. When
        // disconnected, connected is false.
        return this.connected && this.commands == this.httpClient;
    }

//--------------------------------------------------------------------------------------------------
//  Run mode
//--------------------------------------------------------------------------------------------------

    /**
     * Switches the camera to the run mode. The recording mode asks for the live view size set by
     * setLiveViewSize. Leaving a mode stops what belongs to it (the live view, the movie stream).
     */
    public synchronized void changeRunMode(RunMode mode) throws OLYCameraKitException {
        OLYCameraLog.i("mode=%s", mode);

        // Every mode change needs a live link, because the switch is a command.
        if (!this.connected) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        // Unknown is the no-mode state and cannot be asked for.
        if (mode == null || mode == RunMode.Unknown) {
            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'mode' is invalid.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        // The old mode is left, and the camera told, before the switch. If the switch fails,
        // runMode stays Unknown with no receivers open.
        leaveRunMode(true);
        this.runMode = RunMode.Unknown;

        // Read once, so the size sent to the camera is the same size later recorded as in use,
        // even if setLiveViewSize runs meanwhile.
        ImageSize askedSize = this.liveViewSize;
        String result;
        try {
            switch (mode) {
                case Standalone:
                    result = this.commands.switchToStandaloneMode(10.0);
                    break;
                case Recording:
                    result = this.commands.switchToRecordingMode(askedSize, 10.0);
                    break;
                case Playback:
                    result = this.commands.switchToPlaybackMode(10.0);
                    break;
                case Playmaintenance:
                    result = this.commands.switchToPlayMaintenanceMode(10.0);
                    break;
                case Maintenance:
                    result = this.commands.switchToMaintenanceMode(10.0);
                    break;
                case Playstream:
                    result = this.commands.switchToPlayStreamMode(10.0);
                    break;
                // Never reached, because null and Unknown are rejected above and every other
                // constant has a case.
                default:
                    throw new AssertionError();
            }
        } catch (CameraException ex) {
            OLYCameraKitException e = new OLYCameraKitException(ex);
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        // Any answer other than "OK", including null, counts as a rejection.
        if (!"OK".equals(result)) {
            OLYCameraKitException e = new OLYCameraKitException("The camera has rejected the operation.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        // Only Recording updates the size in use. Other modes keep the value from the last time
        // the camera entered Recording.
        if (mode == RunMode.Recording) {
            this.liveViewSizeInUse = askedSize;
        }

        // runMode is set only after enterRunMode returns. If that throws, runMode stays Unknown.
        enterRunMode(mode);
        this.runMode = mode;
    }

    public RunMode getRunMode() {
        return this.runMode;
    }

    /**
     * Reads the take mode, which tells the properties that cannot be set; until then the property
     * trait counts every property inactive.
     */
    private void readInactiveCameraPropertyNames() {
        // Failures are logged rather than thrown, so connect succeeds even when the take mode
        // cannot be read.
        try {
            this.propertyTrait.updateInactiveCameraPropertyNames();
        } catch (OLYCameraKitException ex) {
            OLYCameraLog.w("Could not read the inactive property names: %s", ex.getMessage());
        }
    }

    private void enterRunMode(RunMode mode) throws OLYCameraKitException {
        // Recording starts both recording traits. The live view itself is opened later, by
        // startLiveView.
        if (mode == RunMode.Recording) {
            this.recordingTrait.start();
            this.recordingSupportsTrait.start();
        } else if (mode == RunMode.Playstream) {
            // The video streamer takes the audio port and the frame streamer the video port.
            try {
                // No sink is given, so the header functions of the movie stream go nowhere. Only
                // the listeners set through the two getters receive the packets.
                this.videoStreamer.open(null);
                this.frameStreamer.open(null);
                this.commands.prepareMovieStream("rtp", "rtp", this.videoStreamer.getPort(), this.frameStreamer.getPort(), 10.0);
            } catch (Exception ex) {
                // Both receivers are closed, which does nothing for one that never opened, and the
                // streaming trait is not started.
                this.videoStreamer.close();
                this.frameStreamer.close();
                OLYCameraKitException e = new OLYCameraKitException(ex);
                OLYCameraLog.e(e.getMessage());
                throw e;
            }
            // The trait is started only after the camera knows both ports.
            this.playbackStreamingTrait.start();
        }
    }

    private void leaveRunMode(boolean tellCamera) {
        // This tests the current runMode, so callers must call it before they reset the field.
        if (this.runMode == RunMode.Recording) {
            // The camera ends the live view itself when it leaves the recording mode.
            this.liveViewReceiver.close();
            this.recordingTrait.stop();
            this.recordingSupportsTrait.stop();
        } else if (this.runMode == RunMode.Playstream) {
            // The streaming trait stops before the camera is asked to exit the stream.
            this.playbackStreamingTrait.stop();
            // When the camera is already gone, as after onDisconnected, no command is sent over
            // the dead link.
            if (tellCamera) {
                try {
                    this.commands.exitMovieStream(10.0);
                } catch (CameraException ex) {
                    OLYCameraLog.w("Could not exit the movie stream: %s", ex.getMessage());
                }
            }
            this.videoStreamer.close();
            this.frameStreamer.close();
        }
    }

//--------------------------------------------------------------------------------------------------
//  Live view
//--------------------------------------------------------------------------------------------------

    /**
     * Starts the live view: the frames go to the live view listener, the header data to the
     * status trait.
     */
    public synchronized void startLiveView() throws OLYCameraKitException {
        OLYCameraLog.i("");

        if (!this.connected) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        // The live view runs only over Wi-Fi. isWifi also fails when disconnected, but that case
        // is caught above with its own message.
        if (!isWifi()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        if (this.runMode != RunMode.Recording) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        try {
            // Opening an open receiver keeps its socket, so a repeated start sends the same port
            // again.
            this.liveViewReceiver.open(this.statusTrait);
            // startliveview names the port the camera sends the live view to.
            this.commands.startLiveView(this.liveViewReceiver.getPort(), 10.0);
        } catch (Exception ex) {
            // On failure the receiver is closed, so its listener hears false right after true.
            this.liveViewReceiver.close();
            OLYCameraKitException e = new OLYCameraKitException(ex);
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
    }

    public synchronized void stopLiveView() throws OLYCameraKitException {
        OLYCameraLog.i("");

        if (!this.connected) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        // No link or mode check is made here, and the finally block closes the receiver even when
        // the command fails, so the listener always learns the live view stopped.
        try {
            this.commands.stopLiveView(10.0);
        } catch (CameraException ex) {
            OLYCameraKitException e = new OLYCameraKitException(ex);
            OLYCameraLog.e(e.getMessage());
            throw e;
        } finally {
            this.liveViewReceiver.close();
        }
    }

    public boolean isLiveViewEnabled() {
        // True from a successful open until close, whatever the camera is actually sending.
        return this.liveViewReceiver.isConnected();
    }

//--------------------------------------------------------------------------------------------------
//  Push events
//--------------------------------------------------------------------------------------------------

    @Override
    public void onEvent(CameraSocket sender, PushEvent event) {
        // A null event is ignored without reaching the waiters or the traits.
        if (event == null) {
            return;
        }

        // The focused area comes in live view pixels; it is normalised before anyone sees it.
        Response.FocusResponse focus = null;
        if (event.getType() == PushEvent.EventType.EndFocusing) {
            focus = event.getFocusResponse();
            ImageSize size = this.liveViewSizeInUse;
            // For example, with a 640x480 live view the area (160, 120, 480, 360) becomes (0.25,
            // 0.25, 0.75, 0.75). A missing or zero size leaves the area in pixels.
            if (focus != null && focus.getArea() != null && size != null && size.getWidth() > 0 && size.getHeight() > 0) {
                RectF area = focus.getArea();
                focus.setArea(new RectF(area.left / size.getWidth(), area.top / size.getHeight(),
                        area.right / size.getWidth(), area.bottom / size.getHeight()));
            }
        }

        // Every waiter sees every event; a waiter keeps them only while started.
        for (EventQueue waiter : this.waiters) {
            waiter.offer(event);
        }

        // Traits are told after the waiters, so a job woken by a waiter may run before the trait
        // reacts.
        switch (event.getType()) {
            case EndFocusing:
                // Null when the event carried no focus response. The trait is then not told.
                if (focus != null) {
                    this.recordingTrait.onChangeAutoFocusResult(focus);
                }
                break;
            case BeginRecordingVideo:
                this.recordingTrait.onStartRecordingVideo();
                break;
            case EndCapturingVideo:
                this.recordingTrait.onStopRecordingVideo();
                break;
            case EndZooming:
                this.recordingSupportsTrait.onStopDrivingZoomLens();
                break;
            // Both a normal end and a forced end reach the streaming trait. Its failure is logged,
            // so the other routes keep working.
            case EndPlayingVideo:
            case EndPlayingVideoForcefully:
                try {
                    this.playbackStreamingTrait.didStopPlayingVideo();
                } catch (OLYCameraKitException ex) {
                    OLYCameraLog.e(ex.getMessage());
                }
                break;
            // Only the cached value of the named property is dropped, so the next read of it asks
            // the camera.
            case DidChangeCameraPropertyValue:
                if (event.getPayload() instanceof Response.PropertyResponse) {
                    String name = ((Response.PropertyResponse) event.getPayload()).getProp();
                    if (name != null) {
                        this.propertyTrait.clearValueCache(Collections.singleton(name));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The push channel ended on its own: the camera is gone.
     */
    @Override
    public void onDisconnected(CameraSocket sender) {
        OLYCameraLog.w("The camera has closed the push channel.");
        // Takes the camera's lock so that teardown cannot overlap a connect, disconnect or mode
        // change.
        synchronized (this) {
            // A callback from a socket of an earlier connection, or one with no sender, is
            // ignored. This way, after a disconnect and a reconnect, the old socket cannot tear
            // down the new link.
            if (sender == null || sender != this.pushSocket) {
                return;
            }
            // The camera is gone, so teardown sends it nothing.
            teardown(false);
        }
    }

//--------------------------------------------------------------------------------------------------
//  Accessor: what the traits reach through their accessor interfaces
//--------------------------------------------------------------------------------------------------

    /**
     * The traits are created with this accessor; a class cannot implement its own nested
     * interfaces, so the members live here and refer to the camera.
     */
    private final class Accessor implements RecordingAccessor, RecordingSupportsAccessor,
            PropertyAccessor, PlaybackAccessor, PlaystreamAccessor, PlaybackMaintenanceAccessor,
            MaintenanceAccessor {

        /**
         * Applies the callback to the commands of the link in use, on the calling thread.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <R, C> R callWithCommands(TransformCallback<R, C> callback) throws Exception {
            // The field is read once, so a teardown running meanwhile cannot turn it null between
            // the test and the call.
            CameraApi commands = OLYCamera.this.commands;
            if (commands == null) {
                // This tests the commands, not the connected flag. During teardown the link can
                // still be used until the commands are cleared.
                throw new OLYCameraKitException("The instance is not connected to the camera.");
            }
            return callback.apply((C) commands);
        }

        /**
         * Applies the callback to the commands of the Bluetooth LE link, on the calling thread.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <R, C> R callWithBluetoothLe(TransformCallback<R, C> callback) throws Exception {
            CameraApi commands = OLYCamera.this.commands;
            // instanceof is also false for null, so a disconnected camera gets the Bluetooth LE
            // message.
            if (!(commands instanceof CameraCommands)) {
                throw new OLYCameraKitException("The operation requires that the instance is connected to the camera over Bluetooth LE.");
            }
            return callback.apply((C) commands);
        }

        @Override
        public void runOnNotifier(Runnable runnable) {
            // Returns at once. The runnable runs later on the notifier thread, after every job
            // queued before it.
            OLYCamera.this.notifier.execute(runnable);
        }

        /**
         * Runs the callable on the notifier and returns its result; on the notifier itself it
         * runs at once.
         */
        @Override
        public <T> T callOnNotifier(Callable<T> callable) throws Exception {
            // Submitting from the notifier would make its only thread wait for itself forever, so
            // the callable runs directly instead.
            if (Thread.currentThread() == OLYCamera.this.notifierThread) {
                return callable.call();
            }
            // Blocks the caller until the notifier has run every earlier job and then this one.
            Future<T> future = OLYCamera.this.notifier.submit(callable);
            try {
                return future.get();
            } catch (ExecutionException ex) {
                // Unwrapped, so callers see the callable's own exception. An Error stays wrapped
                // in the ExecutionException.
                Throwable cause = ex.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                throw ex;
            }
        }

        @Override
        public OLYCamera getCamera() {
            return OLYCamera.this;
        }

        @Override
        public boolean isConnected() {
            return OLYCamera.this.isConnected();
        }

        @Override
        public boolean isWifi() {
            return OLYCamera.this.isWifi();
        }

        @Override
        public boolean isBluetoothLe() {
            // Unlike callWithBluetoothLe, this also requires the connected flag, so it turns false
            // as soon as teardown starts.
            return OLYCamera.this.connected && OLYCamera.this.commands instanceof CameraCommands;
        }

        @Override
        public boolean isRecordingMode() {
            return OLYCamera.this.runMode == RunMode.Recording;
        }

        @Override
        public boolean isPlayback() {
            return OLYCamera.this.runMode == RunMode.Playback;
        }

        @Override
        public boolean isPlaymaintenance() {
            return OLYCamera.this.runMode == RunMode.Playmaintenance;
        }

        @Override
        public boolean isMaintenance() {
            return OLYCamera.this.runMode == RunMode.Maintenance;
        }

        @Override
        public boolean isPlaystreaming() {
            return OLYCamera.this.runMode == RunMode.Playstream;
        }

        @Override
        public boolean isLiveViewEnabled() {
            return OLYCamera.this.isLiveViewEnabled();
        }

        @Override
        public ImageSize getLiveViewSize() {
            // The size the camera is using, not the size asked for by setLiveViewSize. Focus areas
            // are normalised against this same value.
            return OLYCamera.this.liveViewSizeInUse;
        }

        @Override
        public boolean isTakingPicture() {
            return OLYCamera.this.isTakingPicture();
        }

        @Override
        public OLYCameraStatusTrait getStatusTrait() {
            return OLYCamera.this.statusTrait;
        }

        @Override
        public OLYCameraPropertyTrait getPropertyTrait() {
            return OLYCamera.this.propertyTrait;
        }

        @Override
        public StreamReceiver getVideoStreamer() {
            return OLYCamera.this.videoStreamer;
        }

        @Override
        public StreamReceiver getFrameStreamer() {
            return OLYCamera.this.frameStreamer;
        }

        @Override
        public EventQueue getShootingWaiter() {
            return OLYCamera.this.shootingWaiter;
        }

        @Override
        public EventQueue getEventWaiter() {
            return OLYCamera.this.eventWaiter;
        }

        @Override
        public EventQueue getWriteBackWaiter() {
            return OLYCamera.this.writeBackWaiter;
        }

        @Override
        public EventQueue getProgressWaiter() {
            return OLYCamera.this.progressWaiter;
        }

        @Override
        public EventQueue getEditingWaiter() {
            return OLYCamera.this.editingWaiter;
        }

        @Override
        public EventQueue getEditingVideoWaiter() {
            return OLYCamera.this.editingVideoWaiter;
        }

        @Override
        public EventQueue getProtectionWaiter() {
            return OLYCamera.this.protectionWaiter;
        }

        @Override
        public EventQueue getErasureWaiter() {
            return OLYCamera.this.erasureWaiter;
        }

        @Override
        public EventQueue getFormatWaiter() {
            return OLYCamera.this.formatWaiter;
        }

        /**
         * Movie when TAKEMODE is movie, Sequential when TAKE_DRIVE is continuous, otherwise (also
         * when the properties cannot be read) Single.
         */
        @Override
        public ActionType getActionType() {
            // The values are compared as whole strings, so any other spelling of TAKEMODE or
            // TAKE_DRIVE counts as Single.
            try {
                if ("<TAKEMODE/movie>".equals(OLYCamera.this.propertyTrait.getCameraPropertyValue("TAKEMODE"))) {
                    return ActionType.Movie;
                }
                if ("<TAKE_DRIVE/DRIVE_CONTINUE>".equals(OLYCamera.this.propertyTrait.getCameraPropertyValue("TAKE_DRIVE"))) {
                    return ActionType.Sequential;
                }
            } catch (OLYCameraKitException ex) {
                OLYCameraLog.w("Could not read the action type: %s", ex.getMessage());
            }
            return ActionType.Single;
        }

        @Override
        public String getTakeMode() throws OLYCameraKitException {
            return OLYCamera.this.propertyTrait.getCameraPropertyValue("TAKEMODE");
        }

        @Override
        public String getFocusStillMode() throws OLYCameraKitException {
            return OLYCamera.this.propertyTrait.getCameraPropertyValue("FOCUS_STILL");
        }

        @Override
        public String getFocusMovieMode() throws OLYCameraKitException {
            return OLYCamera.this.propertyTrait.getCameraPropertyValue("FOCUS_MOVIE");
        }

        @Override
        public RectF getAutoFocusEffectiveArea() throws OLYCameraKitException {
            return OLYCamera.this.propertyTrait.getCameraPropertyValueAutoFocusEffectiveAreaRect();
        }

        @Override
        public RectF getAutoExposureEffectiveArea() throws OLYCameraKitException {
            return OLYCamera.this.propertyTrait.getCameraPropertyValueAutoExposureEffectiveAreaRect();
        }

        @Override
        public void notifyAutoFocusResult(OLYCameraAutoFocusResult result) {
            // Runs on whichever thread the recording trait calls from. The listener is read once,
            // so clearing it at the same time is harmless.
            OLYCameraRecordingListener listener = OLYCamera.this.recordingListener;
            if (listener != null) {
                listener.onChangeAutoFocusResult(OLYCamera.this, result);
            }
        }

        @Override
        public void notifyStartRecordingVideo() {
            OLYCameraRecordingListener listener = OLYCamera.this.recordingListener;
            if (listener != null) {
                listener.onStartRecordingVideo(OLYCamera.this);
            }
        }

        @Override
        public void notifyStopRecordingVideo() {
            OLYCameraRecordingListener listener = OLYCamera.this.recordingListener;
            if (listener != null) {
                listener.onStopRecordingVideo(OLYCamera.this);
            }
        }

        /**
         * No listener of the library takes this event, so it is only logged.
         */
        @Override
        public void notifyStopDrivingZoomLens() {
            OLYCameraLog.d("The camera has stopped driving the zoom lens.");
        }
    }

//--------------------------------------------------------------------------------------------------
//  State queries
//--------------------------------------------------------------------------------------------------

    public boolean isTakingPicture() {
        // Answered by the recording trait's own state, without asking the camera.
        return this.recordingTrait.isTakingPicture();
    }

    /**
     * The status of the camera (lens mount, ranges from the live view headers).
     */
    public OLYCameraStatusTrait getStatusTrait() {
        return this.statusTrait;
    }

    /**
     * The receiver of the audio port of the movie stream; its listener takes the audio.
     */
    public StreamReceiver getVideoStreamer() {
        return this.videoStreamer;
    }

    /**
     * The receiver of the video port of the movie stream; its listener takes the frames.
     */
    public StreamReceiver getFrameStreamer() {
        return this.frameStreamer;
    }

//--------------------------------------------------------------------------------------------------
//  Recording (OLYCameraRecordingTrait)
//--------------------------------------------------------------------------------------------------

    public void startTakingPicture(Map<String, Object> options, TakePictureCallback callback) {
        // The method returns nothing, so progress, completion and errors reach the caller only
        // through the callback.
        this.recordingTrait.startTakingPicture(options, callback);
    }

    public void stopTakingPicture(TakePictureCallback callback, double actualShutterSpeed) {
        // actualShutterSpeed is passed on unchanged. No range is checked here.
        this.recordingTrait.stopTakingPicture(callback, actualShutterSpeed);
    }

    public void startRecordingVideo(Map<String, Object> options, CompletedCallback callback) {
        this.recordingTrait.startRecordingVideo(options, callback);
    }

    public void stopRecordingVideo(CompletedCallback callback) {
        this.recordingTrait.stopRecordingVideo(callback);
    }

    public void lockAutoFocus(TakePictureCallback callback) {
        this.recordingTrait.lockAutoFocus(callback);
    }

    public void unlockAutoFocus() throws OLYCameraKitException {
        this.recordingTrait.unlockAutoFocus();
    }

    /**
     * The point is passed on as given, with no check of its range at this level.
     */
    public void setAutoFocusPoint(PointF point) throws OLYCameraKitException {
        this.recordingTrait.setAutoFocusPoint(point);
    }

    public void clearAutoFocusPoint() throws OLYCameraKitException {
        this.recordingTrait.clearAutoFocusPoint();
    }

    public void lockAutoExposure() throws OLYCameraKitException {
        this.recordingTrait.lockAutoExposure();
    }

    public void unlockAutoExposure() throws OLYCameraKitException {
        this.recordingTrait.unlockAutoExposure();
    }

    public void setAutoExposurePoint(PointF point) throws OLYCameraKitException {
        this.recordingTrait.setAutoExposurePoint(point);
    }

    public void clearAutoExposurePoint() throws OLYCameraKitException {
        this.recordingTrait.clearAutoExposurePoint();
    }

//--------------------------------------------------------------------------------------------------
//  Recording supports (OLYCameraRecordingSupportsTrait)
//--------------------------------------------------------------------------------------------------

    public void startDrivingZoomLensForDirection(DrivingZoomLensDirection direction, DrivingZoomLensSpeed speed) throws OLYCameraKitException {
        // Direction and speed are passed on unchanged. A null value is not rejected here.
        this.recordingSupportsTrait.startDrivingZoomLensForDirection(direction, speed);
    }

    public void startDrivingZoomLensToFocalLength(float focalLength) throws OLYCameraKitException {
        this.recordingSupportsTrait.startDrivingZoomLensToFocalLength(focalLength);
    }

    public void stopDrivingZoomLens() throws OLYCameraKitException {
        this.recordingSupportsTrait.stopDrivingZoomLens();
    }

    public Map<String, Float> getDigitalZoomScaleRange() throws OLYCameraKitException {
        // The map is produced by the recording supports trait. Its keys are whatever that trait
        // puts in.
        return this.recordingSupportsTrait.getDigitalZoomScaleRange();
    }

    public void changeDigitalZoomScale(float scale) throws OLYCameraKitException {
        this.recordingSupportsTrait.changeDigitalZoomScale(scale);
    }

    public void startMagnifyingLiveImage(MagnifyingLiveViewScale scale) throws OLYCameraKitException {
        this.recordingSupportsTrait.startMagnifyingLiveImage(scale);
    }

    public void startMagnifyingLiveViewAtPoint(PointF point, MagnifyingLiveViewScale scale) throws OLYCameraKitException {
        this.recordingSupportsTrait.startMagnifyingLiveViewAtPoint(point, scale);
    }

    public void stopMagnifyingLiveView() throws OLYCameraKitException {
        this.recordingSupportsTrait.stopMagnifyingLiveView();
    }

    public void changeMagnifyingLiveViewScale(MagnifyingLiveViewScale scale) throws OLYCameraKitException {
        this.recordingSupportsTrait.changeMagnifyingLiveViewScale(scale);
    }

    public void changeMagnifyingLiveImageArea(MagnifyingLiveViewScrollDirection direction) throws OLYCameraKitException {
        this.recordingSupportsTrait.changeMagnifyingLiveImageArea(direction);
    }

    public Map<String, Object> getMagnifyingLiveViewArea() throws OLYCameraKitException {
        return this.recordingSupportsTrait.getMagnifyingLiveViewArea();
    }

    public void downloadLastCapturedImage(DownloadImageCallback callback) {
        // Reports only through the callback, like the other download methods.
        this.recordingSupportsTrait.downloadLastCapturedImage(callback);
    }

//--------------------------------------------------------------------------------------------------
//  Properties (OLYCameraPropertyTrait)
//--------------------------------------------------------------------------------------------------

    public Set<String> getCameraPropertyNames() {
        // The names are set up at connect: every setting over Wi-Fi, and only those with a
        // property id over Bluetooth LE.
        return this.propertyTrait.getCameraPropertyNames();
    }

    public List<String> getCameraPropertyValueList(String name) throws OLYCameraKitException {
        return this.propertyTrait.getCameraPropertyValueList(name);
    }

    public String getCameraPropertyValue(String name) throws OLYCameraKitException {
        return this.propertyTrait.getCameraPropertyValue(name);
    }

    public Map<String, String> getCameraPropertyValues(Set<String> names) throws OLYCameraKitException {
        return this.propertyTrait.getCameraPropertyValues(names);
    }

    public RectF getCameraPropertyValueAutoFocusEffectiveAreaRect() throws OLYCameraKitException {
        return this.propertyTrait.getCameraPropertyValueAutoFocusEffectiveAreaRect();
    }

    public RectF getCameraPropertyValueAutoExposureEffectiveAreaRect() throws OLYCameraKitException {
        return this.propertyTrait.getCameraPropertyValueAutoExposureEffectiveAreaRect();
    }

    public boolean canSetCameraProperty(String name) {
        return this.propertyTrait.canSetCameraProperty(name);
    }

    public void setCameraPropertyValue(String name, String value) throws OLYCameraKitException {
        // The property cache that this write goes through is also cleared per name by onEvent when
        // the camera reports a changed value.
        this.propertyTrait.setCameraPropertyValue(name, value);
    }

    public void setCameraPropertyValues(Map<String, String> values) throws OLYCameraKitException {
        this.propertyTrait.setCameraPropertyValues(values);
    }

    public void updateInactiveCameraPropertyNames() throws OLYCameraKitException {
        // The same read that connect makes. Here a failure reaches the caller instead of only
        // being logged.
        this.propertyTrait.updateInactiveCameraPropertyNames();
    }

//--------------------------------------------------------------------------------------------------
//  Playback (OLYCameraPlaybackTrait)
//--------------------------------------------------------------------------------------------------

    public void downloadContentList(DownloadContentListCallback callback) {
        // The list arrives through the callback's onCompleted, and a failure arrives through
        // onErrorOccurred.
        this.playbackTrait.downloadContentList(callback);
    }

    public void downloadContentThumbnail(String path, DownloadImageCallback callback) {
        this.playbackTrait.downloadContentThumbnail(path, callback);
    }

    public void downloadContentScreennail(String path, DownloadImageCallback callback) {
        this.playbackTrait.downloadContentScreennail(path, callback);
    }

    public void downloadImage(String path, float resize, DownloadImageCallback callback) {
        this.playbackTrait.downloadImage(path, resize, callback);
    }

    public void downloadContent(String path, DownloadContentCallback callback) {
        this.playbackTrait.downloadContent(path, callback);
    }

    public void downloadLargeContent(String path, DownloadLargeContentCallback callback) {
        this.playbackTrait.downloadLargeContent(path, callback);
    }

    public int countNumberOfContents() throws OLYCameraKitException {
        return this.playbackTrait.countNumberOfContents();
    }

    public Map<String, Object> inquireContentInformation(String path) throws OLYCameraKitException {
        return this.playbackTrait.inquireContentInformation(path);
    }

    public void uploadImage(byte[] imageData, int imageWidth, int imageHeight, Date createdDate, Date modifiedDate, ProgressCallback callback) {
        // The data, dimensions and dates are passed on as given. Progress arrives through the
        // callback.
        this.playbackTrait.uploadImage(imageData, imageWidth, imageHeight, createdDate, modifiedDate, callback);
    }

    public void developRawImage(String path, String parameters, boolean preview, DownloadImageCallback callback) {
        this.playbackTrait.developRawImage(path, parameters, preview, callback);
    }

    public void mergeVideoClips(String parameters, ProgressCallback callback) {
        this.playbackTrait.mergeVideoClips(parameters, callback);
    }

    public void resizeVideoFrame(String path, float resize, OLYCameraPlaybackTrait.FrameQuality frameQuality, ProgressCallback callback) {
        this.playbackTrait.resizeVideoFrame(path, resize, frameQuality, callback);
    }

//--------------------------------------------------------------------------------------------------
//  Movie stream (OLYCameraPlaybackStreamingTrait)
//--------------------------------------------------------------------------------------------------

    public void startPlayingVideo(String path, double offset, HashMap<String, Object> format) throws OLYCameraKitException {
        // Needs the Playstream mode, whose two receivers enterRunMode opened and announced to the
        // camera.
        this.playbackStreamingTrait.startPlayingVideo(path, offset, format);
    }

    public void stopPlayingVideo() throws OLYCameraKitException {
        this.playbackStreamingTrait.stopPlayingVideo();
    }

    public boolean isPlayingVideo() {
        // Answered by the streaming trait, whose state onEvent updates when the camera reports the
        // end of playing.
        return this.playbackStreamingTrait.isPlayingVideo();
    }

//--------------------------------------------------------------------------------------------------
//  Playback maintenance (OLYCameraPlaybackMaintenanceTrait)
//--------------------------------------------------------------------------------------------------

    public void writeCameraGpsLog(Date date, List<String> logs, boolean append, ProgressCallback callback) {
        // The logs are passed on unchanged. Progress and the result come back through the
        // callback.
        this.playbackMaintenanceTrait.writeCameraGpsLog(date, logs, append, callback);
    }

    public void attachGpsTagToDcfContents(List<String> logs, InternalCallback callback) {
        this.playbackMaintenanceTrait.attachGpsTagToDcfContents(logs, callback);
    }

    public void protectContent(String path) throws OLYCameraKitException {
        // Waits through the protection queue in the playback maintenance trait, and throws on
        // failure.
        this.playbackMaintenanceTrait.protectContent(path);
    }

    public void unprotectContent(String path) throws OLYCameraKitException {
        this.playbackMaintenanceTrait.unprotectContent(path);
    }

    public void unprotectAllContents(ProgressCallback callback) {
        this.playbackMaintenanceTrait.unprotectAllContents(callback);
    }

    public void eraseDcfContents(String path) throws OLYCameraKitException {
        this.playbackMaintenanceTrait.eraseDcfContents(path);
    }

    public void eraseAllContents(ProgressCallback callback) {
        // Erasure has its own waiter, so this job only reacts to erasure events.
        this.playbackMaintenanceTrait.eraseAllContents(callback);
    }

    public void formatMedia(ProgressCallback callback) {
        this.playbackMaintenanceTrait.formatMedia(callback);
    }

//--------------------------------------------------------------------------------------------------
//  Maintenance (OLYCameraMaintenanceTrait)
//--------------------------------------------------------------------------------------------------

    public String resetWiFiPassword(boolean randomly) throws OLYCameraKitException {
        // Returns what the maintenance trait reports after the reset.
        return this.maintenanceTrait.resetWiFiPassword(randomly);
    }

    public void resetBluetoothSettings() throws OLYCameraKitException {
        this.maintenanceTrait.resetBluetoothSettings();
    }

    public void resetLevelGauge(boolean calibration) throws OLYCameraKitException {
        this.maintenanceTrait.resetLevelGauge(calibration);
    }

    public void performPixelMapping(ProgressCallback callback) {
        // A long operation whose progress comes back through the callback.
        this.maintenanceTrait.performPixelMapping(callback);
    }

    public void restoreFactorySettings() throws OLYCameraKitException {
        this.maintenanceTrait.restoreFactorySettings();
    }

    public Map<String, Object> inquireFirmwareInformation() throws OLYCameraKitException {
        return this.maintenanceTrait.inquireFirmwareInformation();
    }

    public void updateFirmware(byte[] firmware, ProgressCallback callback) {
        // The firmware bytes are passed on as given. Progress arrives through the callback.
        this.maintenanceTrait.updateFirmware(firmware, callback);
    }
}
