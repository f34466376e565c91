package jp.co.sellerex.camerakit;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import jp.co.sellerex.camerakit.internal.XmlMapParser;

/**
 * Each public call builds a FutureTask, runs it on executor and blocks the caller on get() until
 * the HTTP exchange ends, so calls are synchronous even though the work runs on another thread.
 */
public class CameraHttpClient implements CameraApi {
    public static final String STATUS_OK = "ok";
    public static final String STATUS_NG = "ng";

    public static final String STATUS_NONE = "none";

    @Override
    public String getAccessoryInfo(final double timeout) throws CameraException {
        FutureTask<String> t = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("fwup_updatemode.cgi", timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    // Any status other than 200 is treated as failure, including other 2xx codes;
                    // describeError builds the message from the connection.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    // getContentType() may return null when the camera sends no Content-Type
                    // header, and calling equals on it then throws NullPointerException, which
                    // reaches the caller as a CameraException through the get() wrapper. An exact
                    // match also rejects values such as "text/xml; charset=utf-8".
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] data = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    Map<String, Object> map = parser.parseXml(data);
                    // The parsed tree is expected to hold a "response" element; asMap yields null
                    // when that entry is not a map, which is then reported as a broken reply
                    // below.
                    Map response = null;
                    if (map != null) {
                        response = asMap(map.get("response"));
                    }

                    String mode = null;
                    if (response != null) {
                        // The cast assumes "mode" parsed to a String; another type throws
                        // ClassCastException, which also comes back as a CameraException.
                        mode = (String) response.get("mode");
                    }
                    // A missing tree, missing response or missing mode all end in the same
                    // broken-value exception, so the caller cannot tell them apart.
                    if (mode == null) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    return mode;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        // disconnect runs on every path, including the thrown exceptions above, so
                        // each call releases its connection.
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            // get() has no timeout of its own; waiting is bounded only by the timeout given to
            // openConnection for the connection itself.
            return t.get();
        } catch (Throwable e) {
            // Any failure from get() is rewrapped with its cause: an ExecutionException carries
            // the CameraException or other error thrown inside call(), while an
            // InterruptedException has no cause, so the new exception then wraps null.
            throw new CameraException(e.getCause());
        }
    }

    @Override
    public Map<String, Object> getDeviceInfo(final double timeout) throws CameraException {
        FutureTask<Map<String, Object>> t = new FutureTask<Map<String, Object>>(new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("fwup_getversions.cgi", timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] data = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    Map<String, Object> map = parser.parseXml(data);

                    // Unlike the single-value calls, the whole "response" map is handed back, so
                    // callers read the version entries from it by key.
                    Map<String, Object> response = null;
                    if (map != null) {
                        response = asMap(map.get("response"));
                    }
                    if (response == null) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    return response;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            return t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    public static final float SIZE_1024 = 1024.0F;

    public static final float SIZE_1600 = 1600.0F;

    public static final float SIZE_1920 = 1920.0F;

    public static final float SIZE_2048 = 2048.0F;



    public static final String DRIVE_MODE_NORMAL = "DRIVE_NORMAL";

    @Override
    public void setFocusMode(final int size, final double timeout) throws CameraException {
        FutureTask<Void> t = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    LinkedHashMap<String, String> query = new LinkedHashMap<>();
                    // The size travels as the ObjectCompressSize query value in decimal, e.g. 2048
                    // becomes "2048"; the SIZE_ constants are floats and must be cast to int
                    // before being passed here.
                    query.put("ObjectCompressSize", String.format("%d", size));

                    connection = openConnection("fwup_sendinfo.cgi", query, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    // The body is read and dropped; reading it fully before disconnect lets the
                    // request finish on the camera side even though no value is returned.
                    readResponse(connection);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    @Override
    public void sendCommand(final int offset, final byte buffer[], final double timeout) throws CameraException {
        FutureTask<Void> t = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    LinkedHashMap<String, String> query = new LinkedHashMap<>();
                    // OffsetPos and Byte tell the camera where this piece belongs and how long it
                    // is, e.g. offset 4096 with a 1024-byte buffer sends OffsetPos=4096 and
                    // Byte=1024. The query map keeps insertion order, so OffsetPos always precedes
                    // Byte in the URL.
                    query.put("OffsetPos", String.format("%d", offset));
                    // buffer must not be null; buffer.length would throw NullPointerException
                    // inside call(), and the caller would get a CameraException.
                    query.put("Byte", String.format("%d", buffer.length));

                    connection = openConnection("fwup_sendsplit.cgi", query, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    // The body is sent by POST with the content type string exactly as written
                    // here, unlike the other calls, which use GET.
                    sendPost(connection, buffer, "application/octec-stream");

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    readResponse(connection);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    @Override
    public void calibrate(final double timeout) throws CameraException {
        FutureTask<Void> t = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("fwup_check.cgi", timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    readResponse(connection);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    public static final String LENS_MOUNT_STATUS_KEY = "lensmountstatus";

    public static final String IMAGING_STATE_KEY = "imagingstate";

    public static final String TELE_FOCAL_LENGTH_KEY = "telefocallength";

    public static final String HIGH_TEMP_KEY = "hightemp";

    @Override
    public String getShutterSpeedText(final double timeout) throws CameraException {
        FutureTask<String> t = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("fwup_getfirmstatus.cgi", timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] data = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    Map<String, Object> map = parser.parseXml(data);
                    Map response = null;
                    if (map != null) {
                        response = asMap(map.get("response"));
                    }

                    String status = null;
                    if (response != null) {
                        // "status" is read from inside the "response" element; a missing element
                        // or key is reported as a broken reply rather than returned as null.
                        status = (String) response.get("status");
                    }
                    if (status == null) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    return status;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            return t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    @Override
    public void startRecording(final double timeout) throws CameraException {
        FutureTask<Void> t = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("fwup_update.cgi", timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    readResponse(connection);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    @Override
    public String getFocusModeText(final double timeout) throws CameraException {
        FutureTask<String> t = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("exec_pixelmapping.cgi", timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] data = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    Map<String, Object> map = parser.parseXml(data);
                    String result = null;
                    if (map != null) {
                        // Here "result" is read from the top level of the parsed tree, not from a
                        // "response" element as in the calls above; the RESULT_OK and RESULT_NG
                        // constants name the expected values.
                        result = (String) map.get("result");
                    }
                    if (result == null) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    return result;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            return t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    public static final String RESULT_OK = "ok";

    public static final String RESULT_NG = "ng";

    public static final String TAKE = "take";

    @Override
    public String getOptionValue(final String dir, final double timeout) throws CameraException {
        FutureTask<String> t = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    LinkedHashMap<String, String> query = new LinkedHashMap<>();
                    // dir is placed in the query unchanged; a null dir becomes the map value and
                    // how it is encoded depends on openConnection.
                    query.put("DIR", dir);

                    connection = openConnection("exec_erase.cgi", query, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] data = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    Map<String, Object> map = parser.parseXml(data);
                    String result = null;
                    if (map != null) {
                        // As in getFocusModeText, the value is taken from the top-level "result"
                        // key.
                        result = (String) map.get("result");
                    }
                    if (result == null) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    return result;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            return t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    /**
     * One piece of a longer transfer: offset and length place the piece within the whole, and last
     * marks the final piece. data may be null when built with the three-argument constructor.
     */
    public static class Frame {
        private byte[] data;

        private long offset;

        private long length;

        private boolean last;

        private boolean cancelled;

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
         * Cancellation is recorded only on the last frame; calling cancel on any earlier frame has
         * no effect, so isCancelled stays false for it.
         */
        public void cancel() {
            if (last) {
                cancelled = true;
            }
        }

        public Frame(byte[] data, long offset, long length, boolean last) {
            this.data = data;
            this.offset = offset;
            this.length = length;
            this.last = last;
            // A new frame always starts uncancelled; only cancel() can change that.
            this.cancelled = false;
        }

        public Frame(long offset, long length, boolean last) {
            this(null, offset, length, last);
        }
    }

    /**
     * Receives frames one at a time through onChunk.
     */
    private interface ChunkListener extends EventListener {

        public void onChunk(Frame chunk);
    }

    /**
     * Every request runs on this executor; it must be set before any call, or execute throws
     * NullPointerException in the calling thread before any task runs.
     */
    private ExecutorService executor;
}
