package jp.co.sellerex.camerakit;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

// Sends CGI requests to the camera over HTTP on a background executor.
public class CameraHttpClient implements CameraApi {

    /**
     * Receives frames one at a time; each call carries one Frame.
     */
    private interface ChunkListener extends EventListener {

        void onChunk(Frame frame);
    }

    /**
     * One slice of a transfer: data covers bytes from offset for length bytes, and last marks the
     * final slice. data is held as passed in, and the Frame(offset, length, last) constructor
     * leaves it null.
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

        // Only the last frame can be marked as cancelled.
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

            // Every frame starts uncancelled; only cancel can change this.
            cancelled = false;
        }

        /**
         * A frame with no payload. Callers reading getData must allow for null.
         */
        public Frame(long offset, long length, boolean last) {
            this(null, offset, length, last);
        }
    }

    public static final float SIZE_2048 = 2048.0f;
    public static final float SIZE_1920 = 1920.0f;
    public static final float SIZE_1600 = 1600.f;
    public static final float SIZE_1024 = 1024.f;

    public static final String DRIVE_MODE_NORMAL = "DRIVE_NORMAL";

    public static final String LENS_MOUNT_STATUS_KEY = "lensmountstatus";
    public static final String IMAGING_STATE_KEY = "imagingstate";
    public static final String TELE_FOCAL_LENGTH_KEY = "telefocallength";

    /**
     * Default endpoint. Together with port this gives the camera address the requests target.
     */
    private String host = "192.168.0.10";
    private int port = 80;
    private String cameraAddress = "192.168.0.10";

    private String userAgent = "OlympusCameraKit";

    private ExecutorService executor;

    /**
     * Starts false; nothing in this file sets it.
     */
    private boolean connected = false;


    /**
     * Returns the map found under the "response" element of the camera's XML reply. It never
     * returns null: a missing map is turned into a CameraException.
     */
    @Override
    public Map<String, Object> getFileInfo(final String format, final double timeout) throws CameraException {
        // The request runs on the executor, but the caller still blocks in task.get until it
        // finishes. The call is synchronous from the caller's side.
        FutureTask<Map<String, Object>> task = new FutureTask<Map<String, Object>>(new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                Map<String, Object> response = null;
                HttpURLConnection connection = null;
                try {
                    // LinkedHashMap keeps insertion order, so parameters are passed on in the
                    // order they are put.
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

                    params.put("DIR", format);

                    connection = openConnection("get_movfileinfo.cgi", params, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    // Only status 200 counts as success. Any other status is reported through
                    // describeError.
                    if (connection.getResponseCode() == 200) {
                        // The content type must equal "text/xml" exactly. A value with extra
                        // parameters, such as a charset suffix, takes the broken-value path.
                        if (connection.getContentType().equals("text/xml")) {
                            LinkedHashMap<String, Object> result = new jp.co.sellerex.camerakit.internal.XmlParser().parseXml(readResponse(connection));
                            // Both a null parse result and a missing or non-map "response" entry
                            // end in the same broken-value exception below.
                            if (result != null) {
                                Object entry = result.get("response");
                                response = CameraHttpClient.this.asMap(entry);
                            }
                            if (response == null) {
                                CameraException cex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                                OLYCameraLog.d(cex.getMessage());
                                throw cex;
                            }
                        } else {
                            CameraException cex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d(cex.getMessage());
                            throw cex;
                        }
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }

                }
                return response;
            }
        });
        // FutureTask captures whatever call throws. task.get rethrows it wrapped in an
        // ExecutionException.
        this.executor.execute(task);
        try {
            return task.get();
        } catch (Throwable t) {
            // getCause unwraps the ExecutionException, so the caller gets the CameraException
            // thrown inside call, wrapped once more. Because Throwable is caught, an interrupt
            // while waiting is also converted here.
            throw new CameraException(t.getCause());
        }
    }


    @Override
    public void setCropRegion(final String audiomethod, final String videomethod, final int audioport, final int videoport, final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

                    params.put("audiomethod", audiomethod);
                    params.put("videomethod", videomethod);
                    // Ports are zero-padded to five digits: 80 becomes "00080" and 8080 becomes
                    // "08080". A negative value keeps its sign, so -1 becomes "-0001".
                    params.put("audioport", String.format("%05d", audioport));
                    params.put("videoport", String.format("%05d", videoport));

                    connection = openConnection("ready_moviestream.cgi", params, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    // On success the body is read and its content discarded. Nothing is returned
                    // to the caller.
                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);
        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }


    @Override
    public void setRecordingParams(final String format, final double startsec, final String audiocodec, final int audiosample, final int audiochannel, final String videocodec, final String videoquality, final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

                    params.put("DIR", format);
                    // The fractional part of startsec is dropped by the cast, which rounds toward
                    // zero: 12.9 is sent as "12" and -1.5 as "-1".
                    params.put("startsec", String.format("%d", (long) startsec));
                    params.put("audiocodec", audiocodec);
                    // audiosample and audiochannel are sent as plain decimal integers, for example
                    // 48000 becomes "48000".
                    params.put("audiosample", String.format("%d", audiosample));
                    params.put("audiochannel", String.format("%d", audiochannel));
                    params.put("videocodec", videocodec);
                    params.put("videoquality", videoquality);

                    connection = openConnection("start_moviestream.cgi", params, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);
        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    @Override
    public void powerOn(final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    // This request carries no query parameters.
                    connection = openConnectionWithoutParams("stop_moviestream.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);
        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    @Override
    public void lockAutoFocus(final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnectionWithoutParams("exit_moviestream.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);
        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    @Override
    public void setFileName(final String filename, final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnectionWithoutParams("store_editmovie.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    // The file name is sent as a text/plain POST body rather than as a query
                    // parameter. getBytes with no argument uses the platform default charset. A
                    // null filename throws inside call and reaches the caller wrapped in
                    // CameraException.
                    sendPost(connection, filename.getBytes(), "text/plain");

                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);
        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    @Override
    public void unlockAutoFocus(final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnectionWithoutParams("cancel_editmovie.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);

        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }


    @Override
    public void setExposureValue(final String format, final float resize, final String quality, final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

                    params.put("DIR", format);
                    // "%1.0f" prints resize with no decimals, rounding half up: SIZE_1920 gives
                    // "1920" and 1600.5f gives "1601".
                    params.put("resize", String.format("%1.0f", resize));
                    params.put("quality", quality);

                    connection = openConnection("store_resizemovie.cgi", params, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);
        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    @Override
    public void releaseShutter(final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnectionWithoutParams("cancel_resizemovie.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);
        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * This follows the same XML handling as getFileInfo: a non-200 status, a non-"text/xml" reply
     * or a missing "response" map all throw, so a returned map is never null.
     */
    @Override
    public Map<String, Object> getWritebackSize(final double timeout) throws CameraException {
        FutureTask<Map<String, Object>> task = new FutureTask<Map<String, Object>>(new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                Map<String, Object> response = null;
                HttpURLConnection connection = null;
                try {
                    connection = openConnectionWithoutParams("get_writebacksize.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    if (connection.getResponseCode() == 200) {
                        if (connection.getContentType().equals("text/xml")) {
                            LinkedHashMap<String, Object> result = new jp.co.sellerex.camerakit.internal.XmlParser().parseXml(readResponse(connection));
                            if (result != null) {
                                Object entry = result.get("response");
                                response = CameraHttpClient.this.asMap(entry);
                            }
                            if (response == null) {
                                CameraException cex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                                OLYCameraLog.d(cex.getMessage());
                                throw cex;
                            }
                        } else {
                            CameraException cex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d(cex.getMessage());
                            throw cex;
                        }
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return response;
            }
        });
        this.executor.execute(task);
        try {
            return task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }
}
