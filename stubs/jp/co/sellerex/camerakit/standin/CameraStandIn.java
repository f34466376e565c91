// Stands in for the camera device: a plain stand-in so the library's code can run in tests; it is
// not the camera's real firmware.
package jp.co.sellerex.camerakit.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A plain stand-in for the camera, for tests on 127.0.0.1: the HTTP commands (*.cgi and the files
 * of the card), the TCP push-event channel on the port start_pushevent names, and RTP over UDP for
 * the live view and the movie stream. Every answer comes from state: the run mode, the card, the
 * properties, the lens, the GPS logs and the firmware received.
 * <pre>
 * CameraStandIn camera = new CameraStandIn();
 * camera.addFile("/DCIM/100STAND", "P1010001.JPG", CameraStandIn.jpeg("first"));
 * camera.start();
 * // point the library at 127.0.0.1:camera.getPort(), run it, then assert on camera.listCard() ...
 * camera.stop();
 * </pre>
 */
public final class CameraStandIn {

    private static final int WIDE = 14;
    private static final int TELE = 42;
    private static final long CARD_BYTES = 64L << 20;
    private static final long GPS_BYTES = 1L << 20;
    private static final int GPS_DIV_UNIT = 50;
    private static final long MAX_WRITEBACK = 10L << 20;
    private static final String MAX_RESOLUTION = "4608x3456";
    private static final int MOVIE_FRAME_BYTES = 2048;
    private static final int MOVIE_FPS = 1000 / StandInChannels.MOVIE_FRAME_MS;
    private static final int BURST_MS = 100;
    private static final int STEP_MS = 50;
    private static final String DEFAULT_WIFI_PASSWORD = "12345678";
    private static final int FIRMWARE_BUFFER = 2 << 20;
    private static final String BODY_VERSION = "1.0";
    private static final String LENS_VERSION = "1.0";
    private static final String ENDED_OK = "<root><result>ok</result></root>";
    private static final Map<String, Integer> ZOOM_STEPS = Map.of("contslow", 1, "contnormal", 2, "contfast", 4, "burst", 7);
    private static final List<String> RUN_MODES = Arrays.asList("standalone", "rec", "play", "playmaintenance", "maintenance", "playstream");
    private static final Map<String, List<String>> MODES = modes();
    private static byte[] baseJpeg;

    private final StandInCard card = new StandInCard();
    private final StandInProperties properties = new StandInProperties();
    private final StandInChannels channels = new StandInChannels();
    private final Map<String, String> gpsLogs = new TreeMap<>();
    private final Random random = new Random();
    private HttpServer server;
    private ExecutorService handlers;
    private ScheduledExecutorService jobs;

    private String runMode = "standalone";
    private int liveViewWidth;
    private int liveViewHeight;
    private boolean liveView;
    private int liveViewFrames;
    private int focalLength = WIDE;
    private String zoomDrive;
    private int zoomDirection;
    private int magnifyScale;
    private int magnifyX;
    private int magnifyY;
    private int[] afPoint;
    private int[] afArea;
    private long burstStart = -1;
    private int burstLimit;
    private long movieStart = -1;
    private String lastJpeg;
    private byte[] rawPreview;
    private volatile boolean editCancelled;
    private int videoPort = -1;
    private int audioPort = -1;
    private boolean streaming;
    private String wifiPassword = DEFAULT_WIFI_PASSWORD;
    private byte[] firmware;
    private int firmwareReceived;
    private int firmwareBuffered;
    private String firmwareStatus = "Idle";

    public CameraStandIn() {
        setLiveViewSize("0640x0480");
    }

    // ---- API for tests

    /** Puts a file on the card (before or after start), e.g. ("/DCIM/100STAND", "P1010001.JPG", bytes). */
    public synchronized void addFile(String directory, String name, byte[] data) {
        card.add(directory.replaceAll("/+$", "") + "/" + name, data.clone(), System.currentTimeMillis());
    }

    /** Starts answering HTTP on 127.0.0.1 at a free port. */
    public synchronized void start() throws IOException {
        ThreadFactory daemons = body -> {
            Thread thread = new Thread(body, "camera stand-in");
            thread.setDaemon(true);
            return thread;
        };
        handlers = Executors.newCachedThreadPool(daemons);
        jobs = Executors.newSingleThreadScheduledExecutor(daemons);
        server = HttpServer.create(new InetSocketAddress(StandInChannels.LOCALHOST, 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(handlers);
        server.start();
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops HTTP, the push channel and every sender. */
    public void stop() {
        if (server != null) {
            server.stop(0);
            handlers.shutdownNow();
            jobs.shutdownNow();
        }
        channels.close();
    }

    /** standalone, rec, play, playmaintenance, maintenance or playstream. */
    public synchronized String getRunMode() {
        return runMode;
    }

    /** The paths of the files on the card, e.g. /DCIM/100STAND/P1010001.JPG, in order. */
    public synchronized List<String> listCard() {
        return card.files();
    }

    /** The bytes of a file on the card, null when there is none. */
    public synchronized byte[] getFile(String path) {
        StandInCard.Entry entry = card.file(path);
        return (entry == null) ? null : entry.data.clone();
    }

    public synchronized boolean isProtected(String path) {
        StandInCard.Entry entry = card.file(path);
        return entry != null && entry.protect;
    }

    /** A property's value as the camera holds it, e.g. getProperty("ISO") gives "Auto". */
    public synchronized String getProperty(String name) {
        return properties.get(name);
    }

    /** The GPS logs stored, by date (yyyyMMdd). */
    public synchronized Map<String, String> getGpsLogs() {
        return new TreeMap<>(gpsLogs);
    }

    /** The firmware bytes received since the last fwup_sendinfo, null when none was announced. */
    public synchronized byte[] getFirmware() {
        return (firmware == null) ? null : Arrays.copyOf(firmware, firmwareReceived);
    }

    public synchronized String getWifiPassword() {
        return wifiPassword;
    }

    /** The focal length of the lens, in mm. */
    public synchronized int getFocalLength() {
        return focalLength;
    }

    /** A small valid JPEG carrying the label in a comment segment. */
    public static byte[] jpeg(String label) {
        byte[] base = baseJpeg();
        byte[] text = label.getBytes(StandardCharsets.UTF_8);
        text = Arrays.copyOf(text, Math.min(text.length, 1000));
        ByteBuffer jpeg = ByteBuffer.allocate(base.length + 4 + text.length);
        jpeg.put(base, 0, 2).put((byte) 0xFF).put((byte) 0xFE).putShort((short) (2 + text.length)).put(text);
        return jpeg.put(base, 2, base.length - 2).array();
    }

    private static synchronized byte[] baseJpeg() {
        if (baseJpeg == null) {
            BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 24; y++) {
                for (int x = 0; x < 32; x++) {
                    image.setRGB(x, y, (x * 8) << 16 | (y * 10) << 8 | 0x60);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            baseJpeg = out.toByteArray();
        }
        return baseJpeg;
    }

    // ---- HTTP

    /** The run modes each command needs; commands not listed run in every mode. */
    private static Map<String, List<String>> modes() {
        String[][] table = {
            {"rec", "exec_takemotion exec_takemisc start_lv change_lvscale exec_lvscroll get_lvlocation"},
            {"play rec", "get_imglist get_thumbnail get_dcffilenum download"},
            {"play", "get_screennail get_resizeimg get_imageinfo get_movfileinfo get_writebacksize get_writeenablenum"
                    + " post_writeback edit_raw get_raweditprev store_editmovie store_resizemovie"},
            {"playmaintenance", "get_gpsdivunit get_unusedcapacity req_storegpsinfo req_attachexifgps exec_protect"
                    + " release_allprotect exec_erase exec_allerase exec_format"},
            {"maintenance", "reset_pwd modify_pwd reset_ble req_calibration exec_pixelmapping exec_reset fwup_getversions"
                    + " fwup_updatemode fwup_sendinfo fwup_sendsplit fwup_check fwup_getfirmstatus fwup_update"},
            {"playstream", "ready_moviestream start_moviestream"},
        };
        Map<String, List<String>> modes = new HashMap<>();
        for (String[] row : table) {
            for (String command : row[1].split(" ")) {
                modes.put(command, Arrays.asList(row[0].split(" ")));
            }
        }
        return modes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.endsWith(".cgi")) {
                    reply = command(path.substring(1, path.length() - 4), query(uri.getRawQuery()), body);
                } else {
                    requireMode("download", null);
                    reply = download(path);
                }
            }
        } catch (Failure failure) {
            reply = failure.reply;
        } catch (IllegalArgumentException | DateTimeException e) {
            reply = new Reply(400, null, null);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, null, null);
        }
        try {
            reply.send(exchange);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : (raw == null) ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return query;
    }

    private static String param(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null) {
            throw new Failure(400);
        }
        return value;
    }

    private void requireMode(String command, String com) {
        List<String> modes = MODES.get(command);
        if (modes != null && !modes.contains(runMode) && !"stopliveview".equals(com)) {
            throw new Failure("mode");
        }
    }

    private Reply command(String command, Map<String, String> q, byte[] body) throws IOException {
        requireMode(command, q.get("com"));
        switch (command) {
            case "switch_cameramode":
                return switchMode(param(q, "mode"), q.get("lvqty"));
            case "exec_pwoff":
                leaveMode();
                channels.close();
                runMode = "standalone";
                return new Reply(202, null, null);
            case "start_pushevent":
                channels.openPush(Integer.parseInt(param(q, "port")));
                return ok();
            case "stop_pushevent":
                channels.closePush();
                return ok();
            case "get_state":
                return state();
            case "get_camprop":
                return getProperty(param(q, "com"), q.get("propname"), body);
            case "set_camprop":
                return setProperty(param(q, "com"), q.get("propname"), body);
            case "exec_takemotion":
                return takeMotion(param(q, "com"), q);
            case "exec_takemisc":
                return takeMisc(param(q, "com"), q);
            case "start_lv":
            case "change_lvscale":
            case "exec_lvscroll":
            case "get_lvlocation":
            case "stop_lv":
                return magnify(command, q);
            case "get_imglist": {
                String list = card.list(param(q, "DIR"));
                if (list == null) {
                    throw new Failure(404);
                }
                return new Reply(200, "text/plain", list.getBytes(StandardCharsets.US_ASCII));
            }
            case "get_thumbnail":
            case "get_screennail":
                return thumbnail(param(q, "DIR"), command.equals("get_thumbnail"));
            case "get_resizeimg": {
                String path = param(q, "DIR");
                StandInCard.Entry entry = file(path);
                if (!Arrays.asList(1024, 1600, 1920, 2048).contains(Integer.parseInt(param(q, "size"))) || !is(path, ".JPG")) {
                    throw new Failure(400);
                }
                return new Reply(200, "image/jpeg", entry.data);
            }
            case "get_dcffilenum":
                return xml("<dcffile>" + card.files().size() + "</dcffile>");
            case "get_imageinfo": {
                String path = param(q, "DIR");
                StandInCard.Entry entry = file(path);
                return xml("<response><filename>" + escape(StandInCard.name(path)) + "</filename><filesize>" + entry.data.length
                        + "</filesize><protect>" + (entry.protect ? "on" : "off") + "</protect><gpstag>"
                        + (entry.gpsTag ? "on" : "off") + "</gpstag></response>");
            }
            case "get_movfileinfo": {
                StandInCard.Entry entry = movie(param(q, "DIR"));
                return xml("<response><playtime>" + playSeconds(entry) + "</playtime><filesize>" + entry.data.length
                        + "</filesize></response>");
            }
            case "get_writebacksize":
                return xml("<response><maxdatasize>" + maxWriteBack() + "</maxdatasize><maxresolution>" + MAX_RESOLUTION
                        + "</maxresolution></response>");
            case "get_writeenablenum": {
                int size = Integer.parseInt(param(q, "size"));
                if (size <= 0) {
                    throw new Failure(400);
                }
                return xml("<response><num>" + (CARD_BYTES - card.used()) / size + "</num></response>");
            }
            case "post_writeback":
                return writeBack(param(q, "createdatetime"), param(q, "modifydatetime"), body);
            case "edit_raw":
                return developRaw(param(q, "DIR"), param(q, "method"), new String(body, StandardCharsets.UTF_8));
            case "get_raweditprev":
                if (rawPreview == null) {
                    throw new Failure(404);
                }
                return new Reply(200, "image/jpeg", rawPreview);
            case "store_editmovie": {
                String paths = new String(body, StandardCharsets.UTF_8).trim();
                if (paths.isEmpty()) {
                    throw new Failure(400);
                }
                ByteArrayOutputStream merged = new ByteArrayOutputStream();
                for (String path : paths.split("[\\s,]+")) {
                    merged.write(movie(path).data);
                }
                editMovie(merged.toByteArray());
                return ok();
            }
            case "store_resizemovie": {
                StandInCard.Entry entry = movie(param(q, "DIR"));
                int resize = Integer.parseInt(param(q, "resize"));
                if (resize < 1 || resize > 1920 || !Arrays.asList("fine", "normal").contains(param(q, "quality"))) {
                    throw new Failure(400);
                }
                editMovie(entry.data);
                return ok();
            }
            case "cancel_editmovie":
            case "cancel_resizemovie":
                editCancelled = true;
                return ok();
            case "ready_moviestream":
                param(q, "audiomethod");
                param(q, "videomethod");
                audioPort = Integer.parseInt(param(q, "audioport"));
                videoPort = Integer.parseInt(param(q, "videoport"));
                return ok();
            case "start_moviestream":
                return startMovieStream(q);
            case "stop_moviestream":
            case "exit_moviestream":
                streaming = false;
                channels.stopMovie();
                if (command.equals("exit_moviestream")) {
                    videoPort = -1;
                    audioPort = -1;
                }
                return ok();
            case "get_gpsdivunit":
                return xml("<divunit>" + GPS_DIV_UNIT + "</divunit>");
            case "get_unusedcapacity":
                return xml("<unused>" + (GPS_BYTES - gpsUsed()) + "</unused>");
            case "req_storegpsinfo":
                return storeGps(param(q, "mode"), param(q, "date"), new String(body, StandardCharsets.UTF_8));
            case "req_attachexifgps":
                return attachGps(new String(body, StandardCharsets.UTF_8));
            case "exec_protect": {
                String com = param(q, "com");
                StandInCard.Entry entry = file(param(q, "DIR"));
                if (!com.equals("set") && !com.equals("release")) {
                    throw new Failure(400);
                }
                entry.protect = com.equals("set");
                return result(true);
            }
            case "release_allprotect":
                process(2, () -> card.files().forEach(path -> card.file(path).protect = false), 0x86, null);
                return result(true);
            case "exec_erase": {
                String path = param(q, "DIR");
                if (file(path).protect) {
                    return result(false);
                }
                card.remove(path);
                return result(true);
            }
            case "exec_allerase":
                // Protected files stay on the card; the end event then reports a result other than ok.
                process(3, card::eraseUnprotected, 0xcb, card.files().stream().anyMatch(path -> card.file(path).protect)
                        ? "<root><result>ng</result></root>" : ENDED_OK);
                return result(true);
            case "exec_format":
                process(3, card::format, 0xca, ENDED_OK);
                return result(true);
            case "reset_pwd":
                wifiPassword = DEFAULT_WIFI_PASSWORD;
                return xml("<pwd>" + wifiPassword + "</pwd>");
            case "modify_pwd":
                wifiPassword = String.format("%08d", random.nextInt(100_000_000));
                return xml("<pwd>" + wifiPassword + "</pwd>");
            case "reset_ble":
                return ok();
            case "req_calibration":
                if (!Arrays.asList("calib", "reset").contains(param(q, "com"))) {
                    throw new Failure(400);
                }
                return ok();
            case "exec_pixelmapping":
                process(3, () -> { }, 0xcc, ENDED_OK);
                return result(true);
            case "exec_reset":
                for (String name : properties.reset()) {
                    channels.push(0xce, "<prop>" + name + "</prop>");
                }
                return ok();
            case "fwup_getversions":
                return xml("<response><Body>" + BODY_VERSION + "</Body><Lens>" + LENS_VERSION + "</Lens><Flash>----</Flash></response>");
            case "fwup_updatemode":
                return xml("<response><mode>" + (firmwareStatus.equals("Idle") ? "normal" : "update") + "</mode></response>");
            case "fwup_sendinfo":
            case "fwup_sendsplit":
            case "fwup_check":
            case "fwup_getfirmstatus":
            case "fwup_update":
                return updateFirmware(command, q, body);
            default:
                throw new Failure(404);
        }
    }

    private Reply download(String path) {
        StandInCard.Entry entry = file(path);
        String type = is(path, ".JPG") ? "image/jpeg" : is(path, ".MOV") ? "video/quicktime" : "application/octet-stream";
        return new Reply(200, type, entry.data);
    }

    // ---- run mode, state, properties

    private Reply switchMode(String mode, String liveViewQuality) {
        if (!RUN_MODES.contains(mode)) {
            throw new Failure(400);
        }
        if (mode.equals("rec") && liveViewQuality != null) {
            setLiveViewSize(liveViewQuality);
        }
        if (!mode.equals(runMode)) {
            leaveMode();
        }
        runMode = mode;
        return result(true);
    }

    /** Leaving a mode ends what runs in it: live view, magnification, zoom drive, shooting, streaming. */
    private void leaveMode() {
        if (movieStart >= 0) {
            finishMovie();
        }
        burstStart = -1;
        zoomDrive = null;
        magnifyScale = 0;
        liveView = false;
        streaming = false;
        channels.stopLiveView();
        channels.stopMovie();
    }

    /** "0640x0480": the live view size, and with it the touch effective areas (1/8 margins). */
    private void setLiveViewSize(String quality) {
        Matcher matcher = Pattern.compile("^(\\d+)x(\\d+)$").matcher(quality);
        if (!matcher.find()) {
            throw new Failure(400);
        }
        liveViewWidth = Integer.parseInt(matcher.group(1));
        liveViewHeight = Integer.parseInt(matcher.group(2));
        String upperLeft = String.format("%04X%04X", liveViewWidth / 8, liveViewHeight / 8);
        String lowerRight = String.format("%04X%04X", liveViewWidth - liveViewWidth / 8, liveViewHeight - liveViewHeight / 8);
        for (String area : new String[] {"TOUCH_EFFECTIVE_AREA", "TOUCH_AE_EFFECTIVE_AREA"}) {
            change(area + "_UPPER_LEFT", upperLeft);
            change(area + "_LOWER_RIGHT", lowerRight);
        }
    }

    private void change(String name, String value) {
        if (properties.force(name, value)) {
            channels.push(0xce, "<prop>" + name + "</prop>");
        }
    }

    private Reply state() {
        long remain = CARD_BYTES - card.used();
        return xml("<response><cardstatus>" + (remain > 0 ? "normal" : "cardfull") + "</cardstatus>"
                + "<lensmountstatus>normal</lensmountstatus><imagingstate>normal</imagingstate>"
                + "<focallength>" + focalLength + "</focallength><widefocallength>" + WIDE + "</widefocallength>"
                + "<telefocallength>" + TELE + "</telefocallength><electriczoom>OK</electriczoom><macrosetting>NG</macrosetting>"
                + "<cardremainnum>" + remain / jpeg("P1010001.JPG").length + "</cardremainnum>"
                + "<cardremainsec>" + remain / (MOVIE_FRAME_BYTES * MOVIE_FPS) + "</cardremainsec>"
                + "<cardremainbyte>" + remain + "</cardremainbyte></response>");
    }

    private String known(String name) {
        if (name == null || properties.get(name) == null) {
            throw new Failure(400);
        }
        return name;
    }

    private Reply getProperty(String com, String name, byte[] body) {
        switch (com) {
            case "desc":
                return xml(properties.desc(known(name)));
            case "get":
                return xml("<get><value>" + escape(properties.get(known(name))) + "</value></get>");
            case "getlist": {
                StringBuilder xml = new StringBuilder("<response><get>");
                NodeList props = parse(body).getElementsByTagName("prop");
                for (int i = 0; i < props.getLength(); i++) {
                    String prop = known(((Element) props.item(i)).getAttribute("name"));
                    xml.append("<prop name=\"").append(prop).append("\" value=\"").append(escape(properties.get(prop))).append("\"/>");
                }
                return xml(xml.append("</get></response>").toString());
            }
            default:
                throw new Failure(400);
        }
    }

    /** com=set with &lt;set&gt;&lt;value&gt;; com=setlist with &lt;set&gt;&lt;prop name&gt;&lt;value&gt;..., refusals under notset. */
    private Reply setProperty(String com, String name, byte[] body) {
        Element set = parse(body);
        if (com.equals("set")) {
            NodeList values = set.getElementsByTagName("value");
            if (values.getLength() != 1) {
                throw new Failure(400);
            }
            if (setProperty(known(name), values.item(0).getTextContent()) == StandInProperties.Result.REFUSED) {
                throw new Failure("refused");
            }
            return ok();
        }
        if (!com.equals("setlist")) {
            throw new Failure(400);
        }
        StringBuilder notSet = new StringBuilder();
        NodeList props = set.getElementsByTagName("prop");
        for (int i = 0; i < props.getLength(); i++) {
            Element prop = (Element) props.item(i);
            NodeList values = prop.getElementsByTagName("value");
            StandInProperties.Result result = (values.getLength() != 1) ? StandInProperties.Result.REFUSED
                    : setProperty(prop.getAttribute("name"), values.item(0).getTextContent());
            if (result == StandInProperties.Result.REFUSED || result == StandInProperties.Result.UNKNOWN) {
                notSet.append("<prop name=\"").append(escape(prop.getAttribute("name"))).append("\"/>");
            }
        }
        return xml("<response>" + ((notSet.length() > 0) ? "<notset>" + notSet + "</notset>" : "") + "</response>");
    }

    private StandInProperties.Result setProperty(String name, String value) {
        StandInProperties.Result result = properties.set(name, value);
        if (result == StandInProperties.Result.CHANGED) {
            channels.push(0xce, "<prop>" + name + "</prop>");
        }
        return result;
    }

    // ---- recording

    private Reply takeMotion(String com, Map<String, String> q) {
        switch (com) {
            case "newstarttake": {
                if (movieStart >= 0 || burstStart >= 0 || properties.get("TAKEMODE").equals("movie")) {
                    throw new Failure("busy");
                }
                if (CARD_BYTES - card.used() < jpeg("P1010001.JPG").length) {
                    throw new Failure("cardfull");
                }
                focus(afPoint);
                channels.push(0x66, null);
                channels.push(0x67, null);
                if (properties.get("TAKE_DRIVE").equals("DRIVE_CONTINUE")) {
                    burstStart = System.currentTimeMillis();
                    burstLimit = q.containsKey("upperlimit") ? Integer.parseInt(q.get("upperlimit")) : Integer.MAX_VALUE;
                } else {
                    capture(1);
                }
                return ok();
            }
            case "newstoptake":
                if (burstStart >= 0) {
                    long shots = Math.min(burstLimit, 1 + (System.currentTimeMillis() - burstStart) / BURST_MS);
                    burstStart = -1;
                    capture((int) shots);
                }
                return ok();
            case "newstartmovietake":
                if (movieStart >= 0 || burstStart >= 0 || !properties.get("TAKEMODE").equals("movie")) {
                    throw new Failure("busy");
                }
                movieStart = System.currentTimeMillis();
                channels.push(0x87, null);
                return ok();
            case "newstopmovietake":
                if (movieStart < 0) {
                    throw new Failure("busy");
                }
                finishMovie();
                return ok();
            case "newexecaflock":
                focus(afPoint);
                return ok();
            case "newassignafframe":
                afPoint = point(param(q, "point"));
                return ok();
            case "newreleaseafframe":
                afPoint = null;
                return ok();
            case "newassignaeframe":
                point(param(q, "point"));
                return ok();
            case "newreleaseaflock":
            case "newexecaelock":
            case "newreleaseaelock":
            case "newreleaseaeframe":
                return ok();
            default:
                throw new Failure(400);
        }
    }

    /** "XxY" in live view pixels, inside the live view. */
    private int[] point(String text) {
        Matcher matcher = Pattern.compile("^(\\d+)x(\\d+)$").matcher(text);
        if (!matcher.find()) {
            throw new Failure(400);
        }
        int[] point = {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
        if (point[0] >= liveViewWidth || point[1] >= liveViewHeight) {
            throw new Failure(400);
        }
        return point;
    }

    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    /** EndFocusing (0x65): none in manual focus, else ok with an area 1/8 of the view around the point. */
    private void focus(int[] point) {
        String mode = properties.get("TAKEMODE").equals("movie") ? properties.get("FOCUS_MOVIE") : properties.get("FOCUS_STILL");
        if (mode.equals("FOCUS_MF")) {
            afArea = null;
            channels.push(0x65, "<root><result>none</result></root>");
            return;
        }
        int w = liveViewWidth / 8;
        int h = liveViewHeight / 8;
        int x = clamp(((point != null) ? point[0] : liveViewWidth / 2) - w / 2, 0, liveViewWidth - w);
        int y = clamp(((point != null) ? point[1] : liveViewHeight / 2) - h / 2, 0, liveViewHeight - h);
        afArea = new int[] {x, y, w, h};
        channels.push(0x65, "<root><result>ok</result><location>" + x + "x" + y + "</location><size>" + w + "x" + h
                + "</size></root>");
    }

    /** Stores the pictures (JPEG, and RAW when RAW is ON), with noise reduction for exposures of 1 s and longer. */
    private void capture(int shots) {
        if (properties.get("SHUTTER").endsWith("\"") && properties.active("SHUTTER")) {
            channels.push(0x68, null);
            channels.push(0x69, null);
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < shots && CARD_BYTES - card.used() >= jpeg("P1010001.JPG").length; i++) {
            String base = card.newBase(now);
            lastJpeg = base + ".JPG";
            card.add(lastJpeg, jpeg(StandInCard.name(lastJpeg)), now);
            if (properties.get("RAW").equals("ON")) {
                card.add(base + ".ORF", ("RAW " + StandInCard.name(base)).getBytes(StandardCharsets.US_ASCII), now);
            }
        }
        channels.push(0x6a, null);
        channels.push(0x6c, null);
        channels.push(0x6b, null);
    }

    /** One movie frame per 100 ms recorded, each MOVIE_FRAME_BYTES long; then EndCapturingVideo (0x6e). */
    private void finishMovie() {
        long now = System.currentTimeMillis();
        int frames = (int) Math.max(1, (now - movieStart) / StandInChannels.MOVIE_FRAME_MS);
        movieStart = -1;
        byte[] movie = new byte[frames * MOVIE_FRAME_BYTES];
        for (int i = 0; i < frames; i++) {
            byte[] frame = jpeg("movie frame " + (i + 1));
            System.arraycopy(frame, 0, movie, i * MOVIE_FRAME_BYTES, Math.min(frame.length, MOVIE_FRAME_BYTES));
        }
        card.add(card.newBase(now) + ".MOV", movie, now);
        channels.push(0x6e, null);
    }

    private Reply takeMisc(String com, Map<String, String> q) {
        switch (com) {
            case "startliveview":
                liveView = true;
                channels.startLiveView(Integer.parseInt(param(q, "port")), this::liveViewFrame);
                return ok();
            case "stopliveview":
                liveView = false;
                channels.stopLiveView();
                return ok();
            case "getlastjpg": {
                StandInCard.Entry entry = (lastJpeg == null) ? null : card.file(lastJpeg);
                if (entry == null) {
                    throw new Failure(404);
                }
                return new Reply(200, "image/jpeg", entry.data);
            }
            case "newctrlzoom":
                return zoom(param(q, "ctrl"), q);
            case "newdigizoomscope":
                return xml("<response><lower>100</lower><upper>400</upper></response>");
            case "newctrldigizoom": {
                int scope = Integer.parseInt(param(q, "scope"));
                return result(scope >= 100 && scope <= 400 && magnifyScale == 0);
            }
            default:
                throw new Failure(400);
        }
    }

    /**
     * Drives by direction until stop (slow 1 mm, normal 2, fast 4; burst 7 at once) or to a focal
     * length; EndZooming (0x7a) when the drive ends.
     */
    private Reply zoom(String ctrl, Map<String, String> q) {
        if (ctrl.equals("stop")) {
            if (zoomDrive != null) {
                focalLength = clamp(focalLength + zoomDirection * ZOOM_STEPS.get(zoomDrive), WIDE, TELE);
                zoomDrive = null;
                channels.push(0x7a, null);
            }
            return result(true);
        }
        String dir = param(q, "dir");
        if (!ctrl.equals("start") || !Arrays.asList("wide", "tele", "fix").contains(dir)) {
            throw new Failure(400);
        }
        if (zoomDrive != null) {
            return result(false);
        }
        if (dir.equals("fix")) {
            focalLength = clamp(Math.round(Float.parseFloat(param(q, "focallen"))), WIDE, TELE);
            channels.push(0x7a, null);
            return result(true);
        }
        String method = param(q, "method");
        if (!ZOOM_STEPS.containsKey(method)) {
            throw new Failure(400);
        }
        zoomDirection = dir.equals("tele") ? 1 : -1;
        if (method.equals("burst")) {
            focalLength = clamp(focalLength + zoomDirection * ZOOM_STEPS.get(method), WIDE, TELE);
            channels.push(0x7a, null);
        } else {
            zoomDrive = method;
        }
        return result(true);
    }

    /** Magnified live view: an area of 1/scale of the view, around a centre; scrolling moves it by half. */
    private Reply magnify(String command, Map<String, String> q) {
        if (command.equals("stop_lv")) {
            magnifyScale = 0;
            return ok();
        }
        if (command.equals("start_lv")) {
            String assign = param(q, "assign");
            int[] centre = assign.equals("available") ? point(param(q, "point"))
                    : assign.equals("invalid") ? new int[] {liveViewWidth / 2, liveViewHeight / 2} : null;
            if (centre == null) {
                throw new Failure(400);
            }
            magnifyScale = scale(param(q, "scale"));
            magnifyX = centre[0];
            magnifyY = centre[1];
        } else if (magnifyScale == 0) {
            throw new Failure("mode");
        } else if (command.equals("change_lvscale")) {
            magnifyScale = scale(param(q, "scale"));
        } else if (command.equals("exec_lvscroll")) {
            int[] area = magnifiedArea();
            switch (param(q, "direct")) {
                case "up": magnifyY -= area[3] / 2; break;
                case "down": magnifyY += area[3] / 2; break;
                case "left": magnifyX -= area[2] / 2; break;
                case "right": magnifyX += area[2] / 2; break;
                default: throw new Failure(400);
            }
            area = magnifiedArea();
            magnifyX = area[0] + area[2] / 2;
            magnifyY = area[1] + area[3] / 2;
        }
        if (command.equals("change_lvscale") || command.equals("exec_lvscroll")) {
            return ok();
        }
        int[] area = magnifiedArea();
        return xml("<response><entiredomain>" + liveViewWidth + "x" + liveViewHeight + "</entiredomain><point>" + area[0]
                + "x" + area[1] + "</point><size>" + area[2] + "x" + area[3] + "</size></response>");
    }

    private static int scale(String scale) {
        int value = Integer.parseInt(scale);
        if (!Arrays.asList(5, 7, 10, 14).contains(value)) {
            throw new Failure(400);
        }
        return value;
    }

    private int[] magnifiedArea() {
        int w = liveViewWidth / magnifyScale;
        int h = liveViewHeight / magnifyScale;
        return new int[] {clamp(magnifyX - w / 2, 0, liveViewWidth - w), clamp(magnifyY - h / 2, 0, liveViewHeight - h), w, h};
    }

    // ---- live view (RTP)

    private synchronized byte[][] liveViewFrame() {
        if (!liveView) {
            return null;
        }
        byte[] frame = jpeg("live view " + (++liveViewFrames));
        return new byte[][] {frame, liveViewExtension(frame.length)};
    }

    /**
     * RTP header extension, profile 1, 24 words: frame size (0x01), AF frame (0x02: colour 1 and
     * x, y, w, h of the last focused area, or 0), shutter speed (0x08: numerator/denominator of
     * current, shortest, longest), aperture (0x09: current, minimum, maximum, x10), exposure
     * compensation (0x0A: current, minimum, maximum, x10) and ISO (0x0C: value, auto flag, warning).
     */
    private byte[] liveViewExtension(int frameSize) {
        ByteBuffer b = ByteBuffer.allocate(4 + 4 * 24);
        b.putShort((short) 1).putShort((short) 24);
        b.putShort((short) 0x01).putShort((short) 1).putInt(frameSize);
        b.putShort((short) 0x02).putShort((short) 5).putInt((afArea == null) ? 0 : 1);
        for (int i = 0; i < 4; i++) {
            b.putInt((afArea == null) ? 0 : afArea[i]);
        }
        List<String> shutters = properties.values("SHUTTER");
        b.putShort((short) 0x08).putShort((short) 3);
        for (String shutter : new String[] {properties.get("SHUTTER"), shutters.get(shutters.size() - 1), shutters.get(0)}) {
            boolean seconds = shutter.endsWith("\"");
            int tenths = tenths(seconds ? shutter.substring(0, shutter.length() - 1) : shutter);
            b.putShort((short) (seconds ? tenths : 10)).putShort((short) (seconds ? 10 : tenths));
        }
        List<String> apertures = properties.values("APERTURE");
        int minimum = Math.round(35 + (focalLength - WIDE) * 21f / (TELE - WIDE));
        b.putShort((short) 0x09).putShort((short) 3).putInt(Math.max(minimum, tenths(properties.get("APERTURE"))))
                .putInt(minimum).putInt(tenths(apertures.get(apertures.size() - 1)));
        List<String> compensations = properties.values("EXPREV");
        b.putShort((short) 0x0A).putShort((short) 3).putInt(tenths(properties.get("EXPREV")))
                .putInt(tenths(compensations.get(0))).putInt(tenths(compensations.get(compensations.size() - 1)));
        String iso = properties.get("ISO");
        b.putShort((short) 0x0C).putShort((short) 3)
                .putInt(iso.equals("Auto") ? 200 : iso.equals("Low") ? 100 : Integer.parseInt(iso))
                .putShort((short) (iso.equals("Auto") ? 1 : 0)).putShort((short) 0).putInt(0);
        return b.array();
    }

    private static int tenths(String number) {
        return Math.round(Float.parseFloat(number) * 10);
    }

    // ---- playback

    private StandInCard.Entry file(String path) {
        StandInCard.Entry entry = card.file(path);
        if (entry == null) {
            throw new Failure(404);
        }
        return entry;
    }

    private StandInCard.Entry movie(String path) {
        StandInCard.Entry entry = file(path);
        if (!is(path, ".MOV")) {
            throw new Failure(400);
        }
        return entry;
    }

    private static boolean is(String path, String extension) {
        return path.toUpperCase(Locale.ROOT).endsWith(extension);
    }

    private static int playSeconds(StandInCard.Entry movie) {
        int frames = (movie.data.length + MOVIE_FRAME_BYTES - 1) / MOVIE_FRAME_BYTES;
        return (frames + MOVIE_FPS - 1) / MOVIE_FPS;
    }

    /** A JPEG stored as it is; other files get a JPEG labelled with their name. */
    private Reply thumbnail(String path, boolean headers) {
        StandInCard.Entry entry = file(path);
        Reply reply = new Reply(200, "image/jpeg", is(path, ".JPG") ? entry.data : jpeg(StandInCard.name(path)));
        if (headers && is(path, ".MOV")) {
            reply.headers.put("X-Movie-Sec", String.valueOf(playSeconds(entry)));
        }
        if (headers && entry.gpsTag) {
            reply.headers.put("X-GPS-Tag", "1");
        }
        return reply;
    }

    private long maxWriteBack() {
        return Math.min(MAX_WRITEBACK, CARD_BYTES - card.used());
    }

    private static long time(String text) {
        return LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private Reply writeBack(String created, String modified, byte[] image) {
        final long time = time(created);
        time(modified);
        if (image.length < 2 || image.length > maxWriteBack() || image[0] != (byte) 0xFF || image[1] != (byte) 0xD8) {
            throw new Failure(400);
        }
        process(2, () -> card.add(card.newBase(time) + ".JPG", image, time), 0x7e, null);
        return ok();
    }

    /** Develops to a JPEG labelled with the RAW name and the parameters: stored, or kept as the preview. */
    private Reply developRaw(String path, String method, String parameters) {
        file(path);
        if (!is(path, ".ORF") || !Arrays.asList("store", "preview").contains(method)) {
            throw new Failure(400);
        }
        final byte[] developed = jpeg("developed " + StandInCard.name(path) + " " + parameters);
        final long now = System.currentTimeMillis();
        process(3, () -> {
            if (method.equals("store")) {
                card.add(card.newBase(now) + ".JPG", developed, now);
            } else {
                rawPreview = developed;
            }
        }, 0x79, null);
        return ok();
    }

    /** Stores the movie as a new file unless cancelled before the end; EndEditingVideo (0x7c) either way. */
    private void editMovie(final byte[] movie) {
        editCancelled = false;
        final long now = System.currentTimeMillis();
        process(4, () -> {
            if (!editCancelled) {
                card.add(card.newBase(now) + ".MOV", movie, now);
            }
        }, 0x7c, null);
    }

    /**
     * Pushes ProgressRate (0x6f, "i/steps") every STEP_MS, then runs finish on the state and pushes
     * the end event.
     */
    private void process(int steps, final Runnable finish, final int endId, final String endXml) {
        for (int i = 1; i <= steps; i++) {
            final String progress = "<processing>" + i + "/" + steps + "</processing>";
            jobs.schedule(() -> channels.push(0x6f, progress), i * STEP_MS, TimeUnit.MILLISECONDS);
        }
        jobs.schedule(() -> {
            synchronized (CameraStandIn.this) {
                finish.run();
            }
            channels.push(endId, endXml);
        }, (steps + 1) * STEP_MS, TimeUnit.MILLISECONDS);
    }

    /** Movie frames are the file's bytes in MOVIE_FRAME_BYTES pieces, from startsec on; 0x7b when they run out. */
    private Reply startMovieStream(Map<String, String> q) {
        StandInCard.Entry entry = movie(param(q, "DIR"));
        long offset = Long.parseLong(param(q, "startsec")) * MOVIE_FPS * MOVIE_FRAME_BYTES;
        int sample = Integer.parseInt(param(q, "audiosample"));
        int channelCount = Integer.parseInt(param(q, "audiochannel"));
        if (!"pcm".equals(param(q, "audiocodec")) || !"jpeg".equals(param(q, "videocodec")) || param(q, "videoquality").isEmpty()
                || offset < 0 || offset >= entry.data.length || sample <= 0 || channelCount <= 0) {
            throw new Failure(400);
        }
        if (videoPort < 0 || streaming) {
            throw new Failure("busy");
        }
        List<byte[]> frames = new ArrayList<>();
        for (int from = (int) offset; from < entry.data.length; from += MOVIE_FRAME_BYTES) {
            frames.add(Arrays.copyOfRange(entry.data, from, Math.min(entry.data.length, from + MOVIE_FRAME_BYTES)));
        }
        streaming = true;
        channels.startMovie(videoPort, audioPort, frames, new byte[sample * 1000 / MOVIE_FPS * channelCount * 2], () -> {
            synchronized (CameraStandIn.this) {
                streaming = false;
            }
            channels.push(0x7b, null);
        });
        return ok();
    }

    // ---- playback maintenance

    private long gpsUsed() {
        long used = 0;
        for (String log : gpsLogs.values()) {
            used += log.getBytes(StandardCharsets.UTF_8).length;
        }
        return used;
    }

    private Reply storeGps(String mode, String date, String log) {
        if (!date.matches("\\d{8}") || !Arrays.asList("new", "append").contains(mode)) {
            throw new Failure(400);
        }
        String old = gpsLogs.getOrDefault(date, "");
        String stored = mode.equals("append") ? old + log : log;
        if (gpsUsed() - old.getBytes(StandardCharsets.UTF_8).length + stored.getBytes(StandardCharsets.UTF_8).length > GPS_BYTES) {
            throw new Failure("full");
        }
        gpsLogs.put(date, stored);
        return ok();
    }

    /** Tags the JPEGs taken on a date of the log's RMC sentences; answers the list of tagged files. */
    private Reply attachGps(String log) {
        Set<String> dates = new HashSet<>();
        for (String sentence : log.split("\\$")) {
            String[] fields = sentence.split(",");
            if (fields[0].endsWith("RMC") && fields.length > 9 && fields[9].matches("\\d{6}")) {
                dates.add("20" + fields[9].substring(4) + fields[9].substring(2, 4) + fields[9].substring(0, 2));
            }
        }
        StringBuilder list = new StringBuilder("VER_100\r\n");
        for (String path : card.files()) {
            StandInCard.Entry entry = card.file(path);
            String date = LocalDateTime.ofInstant(Instant.ofEpochMilli(entry.time), ZoneId.systemDefault())
                    .format(DateTimeFormatter.BASIC_ISO_DATE);
            if (is(path, ".JPG") && dates.contains(date)) {
                entry.gpsTag = true;
                list.append(card.line(path));
            }
        }
        return new Reply(200, "text/plain", list.toString().getBytes(StandardCharsets.US_ASCII));
    }

    // ---- maintenance

    /** sendinfo announces the size, sendsplit chunks fill it in order, check verifies, update applies. */
    private Reply updateFirmware(String command, Map<String, String> q, byte[] body) {
        switch (command) {
            case "fwup_sendinfo": {
                int size = Integer.parseInt(param(q, "ObjectCompressSize"));
                if (size <= 0) {
                    throw new Failure(400);
                }
                firmware = new byte[size];
                firmwareReceived = 0;
                firmwareBuffered = 0;
                firmwareStatus = "Receiving";
                return ok();
            }
            case "fwup_sendsplit": {
                int offset = Integer.parseInt(param(q, "OffsetPos"));
                int length = Integer.parseInt(param(q, "Byte"));
                if (firmware == null || !firmwareStatus.equals("Receiving")) {
                    throw new Failure("sequence");
                }
                if (length != body.length || offset < 0 || offset > firmwareReceived || offset + length > firmware.length) {
                    throw new Failure(400);
                }
                // A chunk that does not fit in the receive buffer is refused while the buffer is written out.
                if (firmwareBuffered + length > FIRMWARE_BUFFER) {
                    firmwareBuffered = 0;
                    throw new Failure("busy");
                }
                firmwareBuffered += length;
                System.arraycopy(body, 0, firmware, offset, length);
                firmwareReceived = Math.max(firmwareReceived, offset + length);
                return ok();
            }
            case "fwup_check":
                if (firmware == null) {
                    throw new Failure("sequence");
                }
                firmwareStatus = (firmwareReceived == firmware.length) ? "Success" : "Error";
                return ok();
            case "fwup_getfirmstatus":
                return xml("<response><status>" + firmwareStatus + "</status></response>");
            default:
                if (!firmwareStatus.equals("Success")) {
                    throw new Failure("sequence");
                }
                firmwareStatus = "Idle";
                return ok();
        }
    }

    // ---- replies

    private static Element parse(byte[] body) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            throw new Failure(400);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply xml(String xml) {
        return new Reply(200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok() {
        return new Reply(200, null, null);
    }

    private static Reply result(boolean ok) {
        return xml("<result>" + (ok ? "OK" : "NG") + "</result>");
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        void send(HttpExchange exchange) throws IOException {
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            if (body == null || body.length == 0) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
            }
        }
    }

    /** A refusal: a plain status (400 bad request, 404 no such command or file) or 520 with an errorcode. */
    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Reply reply;

        Failure(int status) {
            super(null, null, false, false);
            reply = new Reply(status, null, null);
        }

        Failure(String errorcode) {
            super(null, null, false, false);
            reply = new Reply(520, "text/xml",
                    ("<response><errorcode>" + errorcode + "</errorcode></response>").getBytes(StandardCharsets.UTF_8));
        }
    }
}
