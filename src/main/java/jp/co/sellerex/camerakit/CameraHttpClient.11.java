package jp.co.sellerex.camerakit;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.sellerex.camerakit.internal.XmlMapParser;


public class CameraHttpClient implements CameraApi {

    public static final float IMAGE_SIZE_1024 = 1024.0F;
    public static final float IMAGE_SIZE_1600 = 1600.0F;
    public static final float IMAGE_SIZE_1920 = 1920.0F;
    public static final float IMAGE_SIZE_2048 = 2048.0F;

    public static final String DRIVE_MODE_NORMAL = "DRIVE_NORMAL";

    public static final String LENS_MOUNT_STATUS_KEY = "lensmountstatus";
    public static final String IMAGING_STATE_KEY = "imagingstate";
    public static final String FOCAL_LENGTH = "focallength";
    public static final String TELE_FOCAL_LENGTH_KEY = "telefocallength";
    public static final String RESULT_NG = "ng";

    private ExecutorService executor;
    private Context context = null;
    private String baseUrl = null;
    private String cameraAddress = "192.168.0.10";
    private String userAgent = "OlympusCameraKit";

    @Override
    public Map<String, Object> getFileAttributes(final String dir, final double timeout) throws CameraException {

        FutureTask<Map<String, Object>> callable =
                new FutureTask<Map<String, Object>>(new Callable<Map<String, Object>>() {

                    @Override
                    public Map<String, Object> call() throws Exception {

                        HttpURLConnection con = null;
                        Map<String, Object> result = null;

                        try {
                            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                            params.put("DIR", dir);

                            con = openConnection("get_imageinfo.cgi", params, timeout);

                            OLYCameraLog.d("The instance sends a request to the camera. URL=%s", con.getURL().toString());
                            connectGet(con);
                            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                CameraException exception = new CameraException(describeError(con));
                                OLYCameraLog.d(exception.getMessage());
                                throw exception;
                            }
                            // The Content-Type must equal "text/xml" exactly; a value with a
                            // charset parameter is rejected. A missing header makes getContentType
                            // return null and throws a NullPointerException, which the catch below
                            // wraps.
                            if (!con.getContentType().equals("text/xml")) {
                                CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                                OLYCameraLog.d(exception.getMessage());
                                throw exception;
                            }

                            byte[] body = readResponse(con);
                            XmlMapParser parser = new XmlMapParser();
                            LinkedHashMap<String, Object> map = parser.parseXml(body);
                            if (map != null) {
                                // The parsed document must have a "response" element. If it is
                                // missing, result stays null and the request fails below.
                                result = asMap(map.get("response"));
                            }
                            if (result == null) {
                                CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                                OLYCameraLog.d(exception.getMessage());
                                throw exception;
                            }

                        } catch (IOException e) {
                            throw new CameraException(e);
                        } finally {
                            if (con != null) {
                                con.disconnect();
                            }
                        }

                        return result;
                    }
                });

        // The request runs on the executor while the calling thread blocks in get(), so callers
        // still see a synchronous call.
        executor.execute(callable);
        try {
            return callable.get();
        } catch (Throwable e) {
            // A failure inside call() reaches get() wrapped in an ExecutionException, and
            // getCause() unwraps it. An interrupt has no cause, so it is wrapped as null.
            throw new CameraException(e.getCause());
        }
    }

    @Override
    public void resetSettings(final double timeout) throws CameraException {
        FutureTask<Void> callable = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                HttpURLConnection con = null;

                try {
                    con = openConnection("register_myset.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", con.getURL().toString());
                    connectGet(con);
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException exception = new CameraException(describeError(con));
                        OLYCameraLog.d(exception.getMessage());
                        throw exception;
                    }
                    // The body is read and thrown away, which drains the stream before disconnect.
                    readResponse(con);

                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }

                return null;
            }
        });

        executor.execute(callable);
        try {
            callable.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }

    }

    @Override
    public void syncClock(final double timeout) throws CameraException {
        FutureTask<Void> callable = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                HttpURLConnection con = null;

                try {
                    con = openConnection("reset_ble.cgi", timeout);


                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", con.getURL().toString());
                    connectGet(con);
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException exception = new CameraException(describeError(con));
                        OLYCameraLog.d(exception.getMessage());
                        throw exception;
                    }
                    readResponse(con);
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }

                return null;
            }
        });

        executor.execute(callable);
        try {
            callable.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    @Override
    public void playFile(final String command, final double timeout) throws CameraException {

        FutureTask<Void> callable = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                HttpURLConnection con = null;

                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", command);
                    con = openConnection("req_calibration.cgi", params, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", con.getURL().toString());
                    connectGet(con);
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException exception = new CameraException(describeError(con));
                        OLYCameraLog.d(exception.getMessage());
                        throw exception;
                    }
                    readResponse(con);
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }

                return null;
            }
        });

        executor.execute(callable);
        try {
            callable.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    private HttpURLConnection openConnection(String path, final double timeout) throws CameraException {
        return openConnection(path, (LinkedHashMap<String, String>) null, timeout);
    }

    private HttpURLConnection openConnection(String path, LinkedHashMap<String, String> params,
                                             final double timeout)
            throws CameraException {

        // Parameter values are appended as given, without URL encoding, so a value containing '&',
        // '=' or spaces changes the query. LinkedHashMap keeps the parameters in insertion order.
        String url = baseUrl + "/" + path;
        if (params != null && params.size() > 0) {
            String delimitter = "?";
            Set<Map.Entry<String, String>> entries = params.entrySet();
            for (Map.Entry<String, String> param : entries) {
                url += delimitter + param.getKey() + "=" + param.getValue();
                delimitter = "&";
            }
        }

        HttpURLConnection con;
        try {
            con = openUrlConnection(new URL(url));

            // The timeout is in seconds and is truncated to whole milliseconds. Example: 2.5 gives
            // 2500 ms. A value of 0 gives a timeout of 0, which HttpURLConnection treats as no
            // timeout.
            int milliseconds = (int) (timeout * 1000);
            con.setConnectTimeout(milliseconds);
            con.setReadTimeout(milliseconds);
            con.setUseCaches(false);
            // Each connection is used for a single request, and the callers disconnect it in
            // finally.
            con.setRequestProperty("Connection", "close");
            // The Host header is always cameraAddress, whatever host baseUrl names.
            con.setRequestProperty("Host", cameraAddress);
            con.setRequestProperty("User-Agent", userAgent);

        } catch (MalformedURLException e) {
            throw new CameraException("Could not connect to the server.");
        } catch (IOException e) {
            throw new CameraException("Could not connect to the server.");
        }

        return con;
    }

    private HttpURLConnection openUrlConnection(URL url) throws IOException {
        HttpURLConnection con = null;
        // Binding a connection to a particular Network needs API 21. On older devices, or when no
        // Wi-Fi network is found, the default route is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            con = openWifiConnection(url);
        }
        if (con == null) {
            con = (HttpURLConnection) url.openConnection();
        }
        return con;
    }

    // Binds the connection to a Wi-Fi network when one is available.
    private HttpURLConnection openWifiConnection(URL url) throws IOException {
        OLYCameraLog.d("Supported multiple network connections.");
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Network[] networks = connectivityManager.getAllNetworks();
        for (Network network : networks) {
            // getNetworkInfo can return null for a network that has just gone away, and this line
            // would then throw a NullPointerException.
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

            // The first Wi-Fi network found is used, in the order getAllNetworks returns them.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                OLYCameraLog.d("Found WiFi transport.");
                HttpURLConnection con = (HttpURLConnection) network.openConnection(url);
                return con;
            }
        }
        OLYCameraLog.d("Does not found WiFi transport.");

        return null;
    }

    private void connectGet(HttpURLConnection connection) throws CameraException {

        try {
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);

            connection.connect();
        } catch (IOException e) {
            throw new CameraException(e);
        }
    }


    private void sendPost(HttpURLConnection connection, byte[] body, String contentType) throws CameraException {
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.connect();

            DataOutputStream output = null;
            try {
                output = new DataOutputStream(connection.getOutputStream());
                output.write(body);
                output.flush();
            } finally {
                if (output != null) {
                    output.close();
                }
            }

        } catch (IOException e) {
            throw new CameraException(e);
        }
    }


    private byte[] readResponse(HttpURLConnection connection) throws CameraException {
        return readResponseWithListener(connection, null);
    }


    private byte[] readResponseWithListener(HttpURLConnection connection, ChunkListener listener) throws CameraException {
        InputStream input;
        try {
            input = connection.getInputStream();
        } catch (IOException e) {
            input = connection.getErrorStream();
        }
        if (input == null) {
            throw new CameraException("Could not get the response.");
        }

        byte[] result = new byte[0];
        try {
            int length = connection.getContentLength();
            if (length == 0) {
                // Empty body: nothing to read.
            } else if (length > 0) {

                // Grow the buffer with the data actually received, up to the announced length.
                ByteArrayOutputStream output = new ByteArrayOutputStream(1024);

                int pos = 0;
                byte[] buf = new byte[1024];
                while (pos < length) {
                    // Each read asks for no more than the bytes still missing, so pos never passes
                    // length and the last chunk is trimmed to fit.
                    int count = input.read(buf, 0, Math.min(buf.length, length - pos));
                    // A stream that ends early stops the loop without an error, so the result can
                    // be shorter than the announced length; readToListener treats the same case as
                    // a failure.
                    if (count == -1) {
                        break;
                    }
                    output.write(buf, 0, count);

                    pos += count;
                    if (listener != null) {
                        // The frame carries no data, only progress: pos bytes received out of
                        // length. Example: with length 3000, the frames report offsets 1024, 2048
                        // and 3000.
                        Frame frame = new Frame(pos, length, true);
                        listener.onChunk(frame);
                        // Cancelling works only from inside onChunk, because the flag is checked
                        // right after the callback returns. Every frame is built with last set to
                        // true, so cancel() always takes effect here.
                        if (frame.isCancelled()) {
                            throw new CameraException("Cancelled the download the response.");
                        }
                    }
                }
                result = output.toByteArray();

            } else {
                // Unknown length: collect the body until the stream ends.
                ByteArrayOutputStream output = null;
                try {
                    output = new ByteArrayOutputStream(1024);

                    byte[] buf = new byte[1024];
                    int count = input.read(buf, 0, buf.length);
                    while (count != -1) {
                        output.write(buf, 0, count);

                        if (listener != null) {
                            // When the length is unknown, the frame reports a total of 0 and an
                            // offset equal to the bytes collected so far.
                            Frame frame = new Frame(output.size(), 0, true);
                            listener.onChunk(frame);

                            if (frame.isCancelled()) {
                                throw new CameraException("Cancelled the download the response.");
                            }
                        }
                        count = input.read(buf, 0, buf.length);
                    }
                    result = output.toByteArray();
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {

                        }
                    }
                }

            }

        } catch (CameraException e) {
            throw e;
        } catch (Exception e) {
            throw new CameraException(e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {

                }
            }
        }


        return result;
    }


    private void readToListener(HttpURLConnection connection, ChunkListener listener) throws CameraException {
        InputStream input = null;
        try {
            input = connection.getInputStream();
        } catch (IOException e) {
            input = connection.getErrorStream();
        }
        if (input == null) {
            throw new CameraException("Could not get the response.");
        }

        try {
            int length = connection.getContentLength();
            if (length == 0) {
                // Empty body: nothing to read.
            } else {
                // An unknown length (-1) is turned into 0, so frames report a total of 0 and the
                // short-stream check below can never fire.
                if (length < 0) {
                    length = 0;
                }

                int pos = 0;
                byte[] buf = new byte[1024];
                int count = input.read(buf, 0, buf.length);
                while (count != -1) {

                    pos += count;
                    if (listener != null) {
                        // A fresh copy of exactly count bytes goes to the listener, because buf is
                        // overwritten by the next read.
                        byte[] chunk = Arrays.copyOf(buf, count);
                        Frame frame = new Frame(chunk, pos, length, true);
                        listener.onChunk(frame);
                        if (frame.isCancelled()) {
                            throw new CameraException("Cancelled the download the response.");
                        }
                    }
                    count = input.read(buf, 0, buf.length);
                }

                // The stream ended before the announced length was received.
                if (pos < length) {
                    throw new CameraException("Cancelled the download the response.");
                }
            }

        } catch (CameraException e) {
            throw e;
        } catch (Exception e) {
            throw new CameraException(e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {

                }
            }
        }

    }


    private String describeError(HttpURLConnection connection) {
        int code = -1;
        try {
            code = connection.getResponseCode();
        } catch (IOException e) {
        }

        String message;
        // The request URL appears in the message only when debug is enabled; otherwise only the
        // status code is reported.
        if (UserRoles.isDebugEnabled()) {
            message = String.format("The server that '%s' was requested gave back status %d.", connection.getURL().toString(), code);
        } else {
            message = String.format("The server that command was requested gave back status %d.", code);
        }

        // For status 520 the body is read and parsed as XML for an errorcode. Any failure in that
        // step is ignored and the plain status message is returned.
        if (code == 520) {
            try {
                // The error stream is read here because getInputStream fails for error statuses
                // and readResponseWithListener falls back to getErrorStream.
                byte[] body = readResponse(connection);
                XmlMapParser parser = new XmlMapParser();
                LinkedHashMap<String, Object> map = parser.parseXml(body);
                LinkedHashMap<String, Object> response = null;
                if (map != null) {
                    response = asMap(map.get("response"));
                }

                String errorcode = null;
                if (response != null) {
                    // This cast assumes the parser stores leaf values as strings; a value of
                    // another type would raise ClassCastException here.
                    errorcode = (String) response.get("errorcode");
                }

                if (errorcode != null) {
                    message += String.format(" (errorcode=%s)", errorcode);
                }
            } catch (CameraException e) {
            }
        }

        return message;
    }


    private ArrayList<OLYCameraFileInfo> parseFileList(byte[] data) {

        if (data == null) {
            return null;
        }

        ArrayList<OLYCameraFileInfo> fileList = new ArrayList<OLYCameraFileInfo>();
        String str = new String(data);

        // The list must use CRLF line endings, and its first line must be the marker VER_100
        // (matched case-insensitively).
        String[] lines = str.split("\r\n");
        if (lines.length <= 0) {
            return null;
        }
        String firstLine = lines[0];
        if (!firstLine.equalsIgnoreCase("VER_100")) {
            return null;
        }

        boolean isInvalid = false;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            OLYCameraFileInfo info = OLYCameraFileInfo.parse(line);
            // A single line that fails to parse rejects the whole list with null rather than
            // returning a partial list.
            if (info == null) {
                isInvalid = true;
                break;
            }
            fileList.add(info);
        }

        if (isInvalid) {
            return null;
        }

        return fileList;
    }

    // Parses a "WIDTHxHEIGHT" string into a point.
    protected static Point parseSize(String text) {
        if (text == null) {
            return null;
        }
        // The text must match the whole pattern. Example: "1024x768" gives (1024, 768), while
        // "1024 x 768" gives null. Digit runs too large for an int make parseInt throw.
        Matcher matcher = Pattern.compile("^(\\d+)x(\\d+)$").matcher(text);
        if (matcher.find()) {
            String width = matcher.group(1);
            String height = matcher.group(2);
            return new Point(Integer.parseInt(width), Integer.parseInt(height));
        }
        return null;
    }

    private LinkedHashMap<String, Object> asMap(Object obj) {
        // This is an unchecked cast. A non-map value throws ClassCastException, and null passes
        // through as null.
        return (LinkedHashMap<String, Object>) obj;
    }

    public static class Frame {


        private byte[] data;
        private long offset;
        private long length;
        private boolean last;
        private boolean cancelled;


        public Frame(byte[] data, long offset, long length, boolean last) {
            this.data = data;
            this.offset = offset;
            this.length = length;
            this.last = last;
            this.cancelled = false;
        }


        public Frame(long offset, long length, boolean last) {
            this(null, offset, length, last);
        }


        public byte[] getData() {
            return data;
        }


        public long getOffset() {
            return offset;
        }


        public long getLength() {
            return length;
        }


        public boolean isLast() {
            return last;
        }


        protected boolean isCancelled() {
            return cancelled;
        }


        /**
         * cancel() takes effect only on frames marked last. The readers here mark every frame
         * last, so cancellation is always honored.
         */
        public void cancel() {
            if (last) {
                cancelled = true;
            }
        }
    }

    private interface ChunkListener extends EventListener {
        void onChunk(Frame frame);
    }


}
