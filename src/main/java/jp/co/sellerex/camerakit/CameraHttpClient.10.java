package jp.co.sellerex.camerakit;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import jp.co.sellerex.camerakit.internal.XmlMapParser;

/**
 * Each CameraApi call here is one HTTP request that runs as a FutureTask on the executor. The
 * calling thread blocks on the result, so every public method is synchronous to its caller.
 */
public class CameraHttpClient implements CameraApi {

    public static final float SIZE_1024 = 1024.0f;

    public static final float SIZE_1600 = 1600.0f;

    public static final float SIZE_1920 = 1920.0f;

    public static final float SIZE_2048 = 2048.0f;

    public static final String DRIVE_MODE_NORMAL = "DRIVE_NORMAL";

    public static final String LENS_MOUNT_STATUS_KEY = "lensmountstatus";

    public static final String IMAGING_STATE_KEY = "imagingstate";

    public static final String TELE_FOCAL_LENGTH_KEY = "telefocallength";

    public static final String HIGH_TEMP_KEY = "hightemp";

    /**
     * Every request is submitted here, and each public method waits for its own task to finish.
     */
    private ExecutorService executor;

    /**
     * Frame describes one chunk of a transfer: its bytes, their offset and length, and whether it
     * is the final chunk. The three-argument constructor leaves data null, so readers must not
     * assume data is present.
     */
    public static class Frame {

        private byte[] data;

        private long offset;

        private long length;

        private boolean last;

        private boolean cancelled;

        public byte[] getData() {
            return this.data;
        }

        public long getOffset() {
            return this.offset;
        }

        public long getLength() {
            return this.length;
        }

        public boolean isLast() {
            return this.last;
        }

        protected boolean isCancelled() {
            return this.cancelled;
        }

        public void cancel() {
            // cancel() only takes effect on a frame marked last. On any other frame it leaves
            // cancelled false.
            if (this.last) this.cancelled = true;
        }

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

    }

    /**
     * Callback that receives each Frame as it is produced.
     */
    private interface ChunkListener extends EventListener {

        void onChunk(Frame frame);

    }

    @Override
    public void applySettings(final Map<String, String> settings, final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                LinkedHashMap<String, Object> queryParams = new LinkedHashMap<String, Object>();
                // "setlist" makes set_camprop.cgi take the whole batch of properties from the XML
                // body in one request.
                queryParams.put("com", "setlist");

                // Keys and values are inserted verbatim in the iteration order of settings. For
                // example, {"ISO": "200"} yields <prop name="ISO"><value>200</value></prop> inside
                // <set>. An empty map sends an empty <set> element.
                String body = "<?xml version=\"1.0\"?>\n";
                body += "<set>\n";
                for (String key : settings.keySet()) {
                    String value = settings.get(key);
                    body += String.format("<prop name=\"%s\"><value>%s</value></prop>\n", key, value);
                }
                body += "</set>\n";

                HttpURLConnection connection = null;
                try {
                    connection = openConnection("set_camprop.cgi", queryParams, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    // getBytes() encodes the body with the platform default charset.
                    sendPost(connection, body.getBytes(), "text/xml");

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    // The content type must equal "text/xml" exactly. A header that carries a
                    // parameter, such as a charset, fails this check.
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] responseData = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    LinkedHashMap<String, Object> xmlMap = parser.parseXml(responseData);
                    // A null parse result, or a response with no "response" or "notset" element,
                    // is treated as every setting being accepted.
                    if (xmlMap != null) {
                        LinkedHashMap<String, Object> responseMap =
                                XmlMapParser.asMap(xmlMap.get("response"));
                        if (responseMap != null) {
                            // Properties the camera refused to set are listed under response/notset.
                            LinkedHashMap<String, Object> notsetMap =
                                    XmlMapParser.asMap(responseMap.get("notset"));
                            if (notsetMap != null) {
                                List<Map<String, ?>> prop = null;
                                // The parsed "prop" under notset is a list when the camera refused
                                // several properties and a single map when it refused one. Both
                                // shapes become a list here, so the loop below handles them the
                                // same way.
                                if (new ArrayList<Map<String, ?>>().getClass().isAssignableFrom(
                                        notsetMap.get("prop").getClass())) {
                                    prop = (List<Map<String, ?>>) notsetMap.get("prop");
                                } else if (new LinkedHashMap<String, Object>().getClass()
                                        .isAssignableFrom(notsetMap.get("prop").getClass())) {
                                    prop = new ArrayList<Map<String, ?>>();
                                    prop.add(XmlMapParser.asMap(notsetMap.get("prop")));
                                }
                                // If even one property was refused, the whole call fails. All
                                // refused names are collected first, so the exception lists every
                                // one of them, with duplicates collapsed by the set.
                                if (prop != null && prop.size() > 0) {
                                    Set<String> names = new HashSet<String>();
                                    for (Map<String, ?> map : prop) {
                                        String name = (String) map.get("name");
                                        // A refused entry without a name counts as a malformed
                                        // response. It is thrown before the summary exception is
                                        // built.
                                        if (name == null) {
                                            CameraException e =
                                                    new CameraException(
                                                            "The camera has returned a value that is broken or a value of the unexpected.");
                                            OLYCameraLog.d(e.getMessage());
                                            throw e;
                                        }
                                        names.add(name);
                                    }
                                    CameraException e =
                                            new CameraException(String.format(
                                                    "The camera has denied setting some values. (%s)", names));
                                    OLYCameraLog.d(e.getMessage());
                                    throw e;
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    // disconnect runs on every path, including each thrown exception, so no
                    // connection outlives the call.
                    if (connection != null) connection.disconnect();
                }
                return null;
            }

        });
        // The request runs on the executor thread, and get() below makes the caller wait for it.
        // There is no separate timeout on get(); only the connection timeout passed to
        // openConnection applies.
        this.executor.execute(task);
        try {
            task.get();
        } catch (Throwable e) {
            // Every failure from get() is rethrown as a CameraException wrapping its cause. A
            // CameraException thrown inside call() therefore arrives wrapped once more. An
            // interruption has no cause, so the wrapped cause is null in that case.
            throw new CameraException(e.getCause());
        }
    }

    @Override
    public void setBooleanProperty(final boolean enabled, final String name, final double timeout)
            throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                LinkedHashMap<String, Object> queryParams = new LinkedHashMap<String, Object>();
                // The query says "valid" when enabling and "void" when disabling.
                queryParams.put("location", enabled ? "valid" : "void");

                HttpURLConnection connection = null;
                try {
                    connection = openConnection("send_locationinfo.cgi", queryParams, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    // When enabling, name is POSTed as the plain-text body. When disabling, a
                    // bodiless GET is sent instead.
                    if (enabled) {
                        sendPost(connection, name.getBytes(), "text/plain");
                    } else {
                        connectGet(connection);
                    }

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    // The body is read and discarded so the response is fully consumed before
                    // disconnect. Only the status code decides success here.
                    readResponse(connection);
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) connection.disconnect();
                }

                return null;
            }

        });
        executor.execute(task);
        try {
            task.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    @Override
    public String getLensName(final double timeout) throws CameraException {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

            @Override
            public String call() throws Exception {
                String name = null;
                HttpURLConnection connection = null;
                try {
                    // A GET with no query parameters. The response must be 200 with content type
                    // "text/xml".
                    connection = openConnection("reset_pwd.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    connectGet(connection);

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] responseData = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    LinkedHashMap<String, Object> xmlMap = parser.parseXml(responseData);
                    if (xmlMap != null) {
                        // The result is the text of the "pwd" element. If that element is not a
                        // String, the cast throws, and the error reaches the caller wrapped by the
                        // catch around get().
                        name = (String) xmlMap.get("pwd");
                    }

                    // A missing element and an unparseable body both end here as the same "broken
                    // value" error.
                    if (name == null) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                return name;
            }

        });
        this.executor.execute(task);
        try {
            return task.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    @Override
    public String getFirmwareVersion(final double timeout) throws CameraException {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

            @Override
            public String call() throws Exception {
                String name = null;
                HttpURLConnection connection = null;
                try {
                    // A GET with no query parameters. The response must be 200 with content type
                    // "text/xml".
                    connection = openConnection("modify_pwd.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    connectGet(connection);

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] responseData = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    LinkedHashMap<String, Object> xmlMap = parser.parseXml(responseData);
                    if (xmlMap != null) {
                        // The result is the text of the "pwd" element. A missing element, or an
                        // unparseable body, fails in the check below.
                        name = (String) xmlMap.get("pwd");
                    }

                    if (name == null) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                return name;

            }

        });
        this.executor.execute(task);
        try {
            return task.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    @Override
    public String getFileName(final String com, final String dir, final double timeout) throws CameraException {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

            @Override
            public String call() throws Exception {
                LinkedHashMap<String, Object> queryParams = new LinkedHashMap<String, Object>();
                // com is sent before DIR; LinkedHashMap keeps the query parameters in insertion
                // order.
                queryParams.put("com", com);
                queryParams.put("DIR", dir);

                String name = null;
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("exec_protect.cgi", queryParams, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    connectGet(connection);

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] responseData = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    LinkedHashMap<String, Object> xmlMap = parser.parseXml(responseData);
                    if (xmlMap != null) {
                        // The result is the text of the "result" element. A missing element, or an
                        // unparseable body, fails in the check below.
                        name = (String) xmlMap.get("result");
                    }

                    if (name == null) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) connection.disconnect();
                }

                return name;
            }

        });
        this.executor.execute(task);
        try {
            return task.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    @Override
    public String getSerialNumber(final double timeout) throws CameraException {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

            @Override
            public String call() throws Exception {
                String name = null;
                HttpURLConnection connection = null;
                try {
                    // A GET with no query parameters. The response must be 200 with content type
                    // "text/xml".
                    connection = openConnection("release_allprotect.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    connectGet(connection);

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] responseData = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    LinkedHashMap<String, Object> xmlMap = parser.parseXml(responseData);
                    if (xmlMap != null) {
                        // The result is the text of the "result" element, taken the same way as in
                        // the other XML getters.
                        name = (String) xmlMap.get("result");
                    }

                    if (name == null) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) connection.disconnect();
                }

                return name;
            }

        });
        this.executor.execute(task);
        try {
            return task.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    @Override
    public void uploadFile(final String path, final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                LinkedHashMap<String, Object> queryParams = new LinkedHashMap<String, Object>();
                // path is passed as a query parameter, not as a body. The request is a plain GET.
                queryParams.put("path", path);

                HttpURLConnection connection = null;
                try {
                    connection = openConnection("switch_commpath.cgi", queryParams, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    connectGet(connection);

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    // The response body is drained and ignored. Only a non-200 status reports
                    // failure.
                    readResponse(connection);
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) connection.disconnect();
                }

                return null;
            }

        });
        executor.execute(task);
        try {
            task.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    @Override
    public String getModelName(final double timeout) throws CameraException {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

            @Override
            public String call() throws Exception {
                String name = null;
                HttpURLConnection connection = null;
                try {
                    // A GET with no query parameters. The response must be 200 with content type
                    // "text/xml".
                    connection = openConnection("get_commpath.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    connectGet(connection);

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] responseData = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    LinkedHashMap<String, Object> xmlMap = parser.parseXml(responseData);
                    if (xmlMap != null) {
                        // The result is the text of the "path" element. A missing element makes
                        // the check below throw.
                        name = (String) xmlMap.get("path");
                    }

                    if (name == null) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) connection.disconnect();
                }

                return name;
            }

        });
        this.executor.execute(task);
        try {
            return task.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

}
