package jp.co.sellerex.camerakit;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import jp.co.sellerex.camerakit.internal.XmlParser;

/**
 * HTTP client for the camera's CGI interface. Every request runs as a FutureTask on the executor
 * and the caller blocks on its result, so each public method is synchronous even though the
 * network work happens on another thread.
 */
public class CameraHttpClient implements CameraHttpProtocol {
    public static final float SIZE_1024 = 1024.0f;
    public static final float SIZE_1600 = 1600.0f;
    public static final float SIZE_1920 = 1920.0f;
    public static final float SIZE_2048 = 2048.0f;

    public static final String DRIVE_MODE_NORMAL = "DRIVE_NORMAL";
    public static final String LENS_MOUNT_STATUS_KEY = "lensmountstatus";
    public static final String HIGH_TEMP_KEY = "hightemp";
    public static final String IMAGING_STATE_KEY = "imagingstate";

    private ExecutorService executor;

    private String baseUrl = null;

    @Override
    public int getOptionIndex(final int size, final double timeout) throws CameraException {
        Callable<Integer> callable = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                LinkedHashMap params = new LinkedHashMap();
                params.put("size", String.format("%d", size));
                HttpURLConnection connection = null;
                Integer retval;
                try {
                    connection = openConnection("get_writeenablenum.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);
                    if (connection.getResponseCode() != 200) {
                        CameraException ex = new CameraException(describeError(connection));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    };
                    // The content type must be exactly "text/xml". A header with a charset
                    // parameter fails this comparison, and a missing header makes getContentType()
                    // return null and throw here.
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    byte[] buffer = readResponse(connection);
                    LinkedHashMap<String, Object> result = new XmlParser().parse(buffer);
                    LinkedHashMap<String, Object> rootMapping = null;
                    if (result != null) {
                        rootMapping = asMap(result.get("response"));
                    }
                    if (rootMapping == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    // Integer.parseInt never returns null. A missing "num" element throws
                    // NumberFormatException instead, which reaches the caller through the task
                    // wrapper rather than through the null check below.
                    retval = Integer.parseInt((String) rootMapping.get("num"));
                    if (retval == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return retval;
            }
        };
        FutureTask<Integer> task = new FutureTask<Integer>(callable);
        executor.execute(task);
        Integer retval;
        try {
            retval = task.get();
        } catch (Throwable ex) {
            // Any failure in the task surfaces here wrapped in an ExecutionException, so
            // getCause() unwraps the CameraException or other error thrown inside call(). An
            // InterruptedException has no cause, so it is rethrown with a null cause.
            throw new CameraException(ex.getCause());
        }
        return retval.intValue();
    }

    @Override
    public void sendScheduleData(final byte[] body, final Date createDateTime, final Date modifyDateTime, final TimeZone timeZone, final double timeout) throws CameraException {
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The camera expects compact local timestamps in the caller's time zone. For
                // example, 5 minutes past 2 pm on a day in March is sent as 20xx0305T140500, and
                // the default locale only affects digit rendering.
                DateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());
                format.setTimeZone(timeZone);
                LinkedHashMap params = new LinkedHashMap();
                params.put("createdatetime", format.format(createDateTime));
                params.put("modifydatetime", format.format(modifyDateTime));
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("post_writeback.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    sendPost(connection, body, "image/jpeg");
                    if (connection.getResponseCode() != 200) {
                        CameraException ex = new CameraException(describeError(connection));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    // The response is drained before disconnecting even though its content is
                    // unused.
                    readResponse(connection);
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        };
        FutureTask<Void> task = new FutureTask(callable);
        executor.execute(task);
        try {
            task.get();
        } catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
    }

    @Override
    public LinkedHashMap<String, Object> getExifData(final double timeout) throws CameraException {
        Callable<LinkedHashMap<String, Object>> callable = new Callable<LinkedHashMap<String, Object>>() {
            @Override
            public LinkedHashMap<String, Object> call() throws Exception {
                LinkedHashMap params = new LinkedHashMap();
                params.put("com", "desc");
                params.put("propname", "desclist");
                HttpURLConnection connection = null;
                LinkedHashMap<String, Object> retval;
                try {
                    connection = openConnection("get_camprop.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);
                    if (connection.getResponseCode() != 200) {
                        CameraException ex = new CameraException(describeError(connection));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    };
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    byte[] buffer = readResponse(connection);
                    LinkedHashMap<String, Object> result = new XmlParser().parse(buffer);
                    LinkedHashMap descListMapping = null;
                    if (result != null) {
                        descListMapping = XmlParser.toMap(result.get("desclist"));
                    }
                    if (descListMapping == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    // A single entry comes back as a map, several as a list
                    List descList;
                    // The parser gives a list for repeated elements and a map for a single one, so
                    // both shapes are normalised to a list here. A missing "desc" element throws
                    // NullPointerException on getClass().
                    if (new ArrayList().getClass().isAssignableFrom(descListMapping.get("desc").getClass())) {
                        descList = XmlParser.toList(descListMapping.get("desc"));
                    } else if (new LinkedHashMap().getClass().isAssignableFrom(descListMapping.get("desc").getClass())) {
                        descList = new ArrayList();
                        descList.add(XmlParser.toMap(descListMapping.get("desc")));
                    } else {
                        descList = null;
                    }
                    if (descList == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    retval = new LinkedHashMap<String, Object>();
                    for (int i = 0; i < descList.size(); i++) {
                        String[] strings;
                        LinkedHashMap<String, Object> props = XmlParser.toMap(descList.get(i));
                        String propName = (String) props.get("propname");
                        // Entries without a property name are skipped rather than treated as an
                        // error.
                        if (propName == null) {
                            continue;
                        }
                        String enumString = (String) props.get("enum");
                        if (enumString != null) {
                            // A space-separated "enum" string is replaced in place by a mutable
                            // list of its tokens. For example, "1 2 3" becomes [1, 2, 3].
                            strings = enumString.split(" ");
                            props.put("enum", new ArrayList(Arrays.asList(strings)));
                        }
                        retval.put(propName, props);
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return retval;
            }
        };
        FutureTask<LinkedHashMap<String, Object>> task = new FutureTask<LinkedHashMap<String, Object>>(callable);
        executor.execute(task);
        LinkedHashMap<String, Object> retval;
        try {
            retval = task.get();
        } catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
        return retval;
    }

    @Override
    public LinkedHashMap<String, Object> getFileMetadata(final String name, final double timeout) throws CameraException {
        Callable<LinkedHashMap<String, Object>> callable = new Callable<LinkedHashMap<String, Object>>() {
            @Override
            public LinkedHashMap<String, Object> call() throws Exception {
                LinkedHashMap params = new LinkedHashMap();
                params.put("com", "desc");
                params.put("propname", name);
                HttpURLConnection connection = null;
                LinkedHashMap<String, Object> retval;
                try {
                    connection = openConnection("get_camprop.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);
                    if (connection.getResponseCode() != 200) {
                        CameraException ex = new CameraException(describeError(connection));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    };
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    byte[] buffer = readResponse(connection);
                    LinkedHashMap<String, Object> result = new XmlParser().parse(buffer);
                    LinkedHashMap descMapping = null;
                    if (result != null) {
                        descMapping = (LinkedHashMap) XmlParser.toMap(result.get("desc"));
                    }
                    if (descMapping == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    String enumString = (String) descMapping.get("enum");
                    if (enumString != null) {
                        String[] strings = enumString.split(" ");
                        descMapping.put("enum", new ArrayList(Arrays.asList(strings)));
                    }
                    retval = descMapping;
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return retval;
            }
        };

        FutureTask<LinkedHashMap<String, Object>> task = new FutureTask<LinkedHashMap<String, Object>>(callable);
        executor.execute(task);
        LinkedHashMap<String, Object> retval;
        try {
            retval = task.get();
        } catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
        return retval;
    }

    @Override
    public String getValueText(final String name, final double timeout) throws CameraException {
        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                LinkedHashMap params = new LinkedHashMap();
                params.put("com", "get");
                params.put("propname", name);
                HttpURLConnection connection = null;
                String retval;
                try {
                    connection = openConnection("get_camprop.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);
                    if (connection.getResponseCode() != 200) {
                        CameraException ex = new CameraException(describeError(connection));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    };
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    byte[] buffer = readResponse(connection);
                    LinkedHashMap<String, Object> result = new XmlParser().parse(buffer);
                    LinkedHashMap getMapping = null;
                    if (result != null) {
                        getMapping = XmlParser.toMap(result.get("get"));
                    }
                    if (getMapping == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    retval = (String) getMapping.get("value");
                    if (retval == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return retval;
            }
        };
        FutureTask<String> task = new FutureTask<String>(callable);
        executor.execute(task);
        String retval;
        try {
            retval = task.get();
        } catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
        return retval;
    }

    @Override
    public Map<String, String> getPropertyValues(final Set<String> propNameSet, final double timeout) throws CameraException {
        Callable<Map<String, String>> callable = new Callable<Map<String, String>>() {
            @Override
            public Map<String, String> call() throws Exception {
                LinkedHashMap params =  new LinkedHashMap();
                params.put("com", "getlist");
                String body = "<?xml version=\"1.0\"?>\n<get>\n";
                Iterator<String> it = propNameSet.iterator();
                while ((it.hasNext())) {
                    body += String.format("<prop name=\"%s\"/>\n", it.next());
                }
                body += "</get>\n";
                HttpURLConnection connection = null;
                Map<String, String> retval;
                try {
                    connection = openConnection("get_camprop.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    // getBytes() uses the platform default charset to encode the body.
                    sendPost(connection, body.getBytes(), "text/xml");
                    if (connection.getResponseCode() != 200) {
                        CameraException ex = new CameraException(describeError(connection));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    byte[] buffer = readResponse(connection);
                    LinkedHashMap<String, Object> result = new XmlParser().parse(buffer);
                    LinkedHashMap getlist = null;
                    if (result != null) {
                        LinkedHashMap<String, Object> response = XmlParser.toMap(result.get("response"));
                        if (response != null) {
                            getlist = XmlParser.toMap(response.get("get"));
                        }
                    }
                    // A single property comes back as a map, several as a list
                    List propList;
                    if (getlist != null) {
                        // A single returned property arrives as a map and several arrive as a
                        // list. If "prop" is absent, getClass() throws NullPointerException
                        // instead of producing the broken-value error.
                        if (new ArrayList().getClass().isAssignableFrom(getlist.get("prop").getClass())) {
                            propList = (List) getlist.get("prop");
                        } else if (new LinkedHashMap().getClass().isAssignableFrom(getlist.get("prop").getClass())) {
                            propList = new ArrayList();
                            propList.add(XmlParser.toMap(getlist.get("prop")));
                        } else {
                            propList = null;
                        }
                    } else {
                        propList = null;
                    }
                    if (propList == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    // This result map is unordered. Any property or value missing from an entry
                    // aborts the whole call rather than skipping that entry.
                    retval = new HashMap();
                    Iterator<Map> propIt = propList.iterator();
                    while (propIt.hasNext()) {
                        Map prop = propIt.next();
                        String key = (String) prop.get("name");
                        String value = (String) prop.get("value");
                        if (key == null || value == null) {
                            CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d(ex.getMessage());
                            throw ex;
                        }
                        retval.put(key, value);
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null ) {
                        connection.disconnect();
                    }
                }
                return retval;
            }
        };
        FutureTask<Map<String, String>> task = new FutureTask<Map<String, String>>(callable);
        executor.execute(task);
        Map<String, String> retval;
        try {
            retval = task.get();
        } catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
        return retval;
    }

    @Override
    public void setSetting(final String name, final String value, final double timeout) throws CameraException {
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                LinkedHashMap params = new LinkedHashMap();
                params.put("com", "set");
                params.put("propname", name);
                String body = "<?xml version=\"1.0\"?>\n";
                // For example, value "ON" produces <set><value>ON</value></set>.
                body += String.format("<set><value>%s</value></set>\n", value);
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("set_camprop.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    sendPost(connection, body.getBytes(), "text/xml");
                    if (connection.getResponseCode() != 200) {
                        CameraException ex = new CameraException(describeError(connection));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    readResponse(connection);
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        };
        FutureTask<Void> task = new FutureTask<Void>(callable);
        executor.execute(task);
        try {
            task.get();
        } catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
    }

    /**
     * One chunk of a streamed transfer. Offset and length locate this chunk within the whole, and
     * data may be null when the constructor without data is used.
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

        // Only the last frame can be marked as cancelled
        public void cancel() {
            // Cancelling a frame that is not the last one has no effect.
            if (this.last) {
                this.cancelled = true;
            }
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
     * Receives each frame as it arrives during a chunked transfer.
     */
    private interface ChunkListener extends EventListener {
        void onChunk(Frame frame);
    }
}
