package jp.co.sellerex.camerakit;

import android.graphics.Point;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import jp.co.sellerex.camerakit.internal.Packet;

/**
 * HTTP Client class for controlling the camera.
 */
public class CameraHttpClient implements CameraApi {
   
    public static final float SIZE_1024 = 1024.0f;
    
    public static final float SIZE_1600 = 1600.0f;
    
    public static final float SIZE_1920 = 1920.0f;
    
    public static final float SIZE_2048 = 2048.0f;
    
    /** Camera's normal drive mode constant. */
    public static final String DRIVE_MODE_NORMAL = "DRIVE_NORMAL";

    /** Camera's lens mount status key. */
    public static final String LENS_MOUNT_STATUS_KEY = "lensmountstatus";
    
    /** Camera's imaging state key. */
    public static final String IMAGING_STATE_KEY = "imagingstate";
    
    /** Camera's focal length key. */
    public static final String FOCAL_LENGTH = "focallength";
    
    /** Camera's wide-end focal length key. */
    public static final String WIDE_FOCAL_LENGTH = "widefocallength";
    
    /** Camera's tele-end focal length key. */
    public static final String TELE_FOCAL_LENGTH_KEY = "telefocallength";
    
    /** Camera's "take" constant. */
    public static final String TAKE = "take";
    
    /** Camera's result OK. */
    public static final String RESULT_OK = "ok";
    
    /**
     * Runs every request task. Each public method submits exactly one task and waits for it, so
     * calls made from one thread run one at a time.
     */
    private ExecutorService executor;
    
    /**
     * Receives each chunk during a chunked read, so the caller can report progress and request
     * cancellation.
     */
    private interface ChunkListener extends EventListener {
        void onChunk(Frame chunk);
    }
        
    /** Chunked data transfer frame. */
    public static class Frame {
        private byte[] data;
        private long offset;
        private long length;
        private boolean last;
        private boolean cancelled;
        
        /** Returns chunk data of this frame.
         * 
         * @return byte array of chunk data
         */
        public byte[] getData() {
            return data;
        }

        /** Returns chunk offset of this frame. */
        public long getOffset() {
            return offset;
        }

        /** Returns entire data length of this frame. */
        public long getLength() {
            return length;
        }

        public boolean isLast() {
            // True when this is the final chunk of the transfer, and the only state in which
            // cancel() has an effect.
            return last;
        }

        protected boolean isCancelled() {
            return cancelled;
        }

        /** Cancel receiving frame data from camera; has effect only when {@code last} is set. */
        public void cancel() {
            if (last) {
                cancelled = true;
            } 
        }

        /**
         * A newly created frame is never cancelled.
         */
        public Frame(byte[] data, long offset, long length, boolean last) {
            this.data = data;
            this.offset = offset;
            this.length = length;
            this.last = last;
            cancelled = false;
        }

        /**
         * Describes position only, with no chunk bytes, so getData returns null.
         */
        public Frame(long offset, long length, boolean last) {
            this(null, offset, length, last);
        }
    }

    /**
     * Get a list of files on the camera.
     * @param directory directory path to retrieve the file list from
     * @throws CameraException If error occur.
     */
    @Override
    public List<OLYCameraFileInfo> listFilesWithFilter(
            final String directory, final double timeout,
            final ProgressListener listener) throws CameraException {
        // The callable captures the directory, timeout and listener as final values. The listener
        // is not used by the file-list request.
        final FutureTask<List<OLYCameraFileInfo>> task = new FutureTask<List<OLYCameraFileInfo>>(
                new Callable<List<OLYCameraFileInfo>>() {

            @Override
            public List<OLYCameraFileInfo> call() throws Exception {
                final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("DIR", directory);

                HttpURLConnection conn = null;
                try {
                    String path = "get_imglist.cgi";
                    // openConnection builds the request URL from the path and the ordered
                    // parameters. The timeout is passed through unchanged.
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    // A 404 means the directory has nothing to list, so it yields an empty list
                    // rather than an error. Callers must therefore treat an empty result and a
                    // missing directory the same way.
                    if (conn.getResponseCode() == 404) {
                        return new ArrayList<OLYCameraFileInfo>();
                    } else if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    } else if (!conn.getContentType().equals("text/plain")) {
                        CameraException cameraException =
                                new CameraException("The camera has returned "
                                        + "a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    byte[] resData = readResponse(conn);
                    List<OLYCameraFileInfo> list = parseFileList(resData);
                    // parseFileList signals a body it cannot parse by returning null. Null is
                    // turned into an error here, while an empty list from a valid but empty body
                    // is passed through unchanged.
                    if (list == null) {
                        CameraException cameraException =
                                new CameraException("The camera has returned "
                                        + "a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }
                    return list;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    // Disconnect runs on every path, including the 404 early return and all thrown
                    // errors, so no connection is left open after the task ends.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        
        executor.execute(task);
        try {
            // get() blocks the calling thread until the task on the executor finishes, so this
            // method stays synchronous even though the request runs on another thread. An
            // exception thrown inside call() arrives wrapped in an ExecutionException, and
            // unwrapping it with getCause() passes the original CameraException or IOException
            // cause to the new CameraException.
            return task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Gets the thumbnail of the file specified by filePath (DIR),
     * together with the attributes the camera sends in its response headers.
     * 
     * @param filePath File path, or file name
     * @return thumbnail content
     * @throws CameraException If error occur.
     */
    @Override
    public Packet getFileStream(final String filePath, final double timeout,
            final ProgressListener listener) throws CameraException {
        // The request runs on the executor while the calling thread blocks in get() below.
        final FutureTask<Packet> task = new FutureTask<Packet>(new Callable<Packet>() {

            @Override
            public Packet call() throws Exception {
                final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("DIR", filePath);
                HttpURLConnection conn = null;
                
                try {
                    String path = "get_thumbnail.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    // Any status other than 200, including 404, is an error for this request,
                    // unlike the file-list request.
                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    } else if (!conn.getContentType().equals("image/jpeg")) {
                        CameraException cameraException =
                                new CameraException("The camera has returned "
                                        + "a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    byte[] resData;
                    // A listener switches to the chunked read so progress can be reported per
                    // chunk. Without one, the whole body is read in a single call.
                    if (listener != null) {
                        resData = readResponseWithListener(conn, new ChunkListener() {
                            public void onChunk(Frame chunk) {
                                float completion;
                                if (chunk.getLength() != 0 ) {
                                    // Progress is the fraction of the whole transfer received so
                                    // far. For example, offset 512 of length 2048 gives 0.25. The
                                    // division is done in double so large long values keep their
                                    // precision before narrowing to float.
                                    completion = (float)((double)chunk.getOffset() / (double)chunk.getLength());
                                } else {
                                    completion = 0f;
                                }

                                LiveViewFrame frame =
                                        new LiveViewFrame(completion, true);
                                listener.onProgress(frame);
                                // If the listener marks the progress frame as consumed, the
                                // transfer is asked to stop. Frame.cancel only takes effect on the
                                // last chunk, so earlier chunks are still received.
                                if (frame.isConsumed()) {
                                    chunk.cancel();
                                }
                            }
                        });
                    } else {
                        resData = readResponse(conn);
                    }
                    // Without a listener, an empty or null body is treated as a broken reply. The
                    // same check applies after a listener-driven read, including one that was
                    // cancelled.
                    if (resData == null || resData.length == 0) {
                        CameraException cameraException =
                                new CameraException("The camera has returned "
                                        + "a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }
                    
                    // Each attribute is stored only when the camera sent the matching header, so
                    // consumers must expect any of these keys to be absent. All keys are lower
                    // case except "Orientation", which is stored under that exact spelling.
                    Packet packet = new Packet(resData);
                    String gpsTag = conn.getHeaderField("X-GPS-Tag");
                    if (gpsTag != null) {
                        packet.getAttributes().put("gpstag", gpsTag);
                    }
                    String movieSec = conn.getHeaderField("X-Movie-Sec");
                    if (movieSec != null) {
                        packet.getAttributes().put("moviesec", movieSec);
                    }
                    String Orientation = conn.getHeaderField("X-Rotation-Info");
                    if (Orientation != null) {
                        packet.getAttributes().put("Orientation", Orientation);
                    }
                    String detectVersion = conn.getHeaderField("X-DetectVersion");
                    if (detectVersion != null) {
                        packet.getAttributes().put("detectversion", detectVersion);
                    }
                    String detectID = conn.getHeaderField("X-DetectID");
                    if (detectID != null) {
                        packet.getAttributes().put("detectid", detectID);
                    }   
                    String groupID = conn.getHeaderField("X-GroupID");
                    if (groupID != null) {
                        packet.getAttributes().put("groupid", groupID);
                    }
                    String shortMovie = conn.getHeaderField("X-Movie-ShortMovie");
                    if (shortMovie != null) {
                        packet.getAttributes().put("shortmovie", shortMovie);
                    }
                    return packet;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        
        executor.execute(task);
        try {
            return task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Gets the screennail of the file specified by filePath (DIR).
     * 
     * @param filePath File path, or file name
     * @return screennail content
     * @throws CameraException If error occur.
     */
    @Override
    public Packet getFileThumbnail(final String filePath, final double timeout,
            final ProgressListener listener) throws CameraException {
        final FutureTask<Packet> task = new FutureTask<Packet>(new Callable<Packet>() {

            @Override
            public Packet call() throws Exception {
                final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("DIR", filePath);
                HttpURLConnection conn = null;
                
                try {
                    String path = "get_screennail.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    } else if (!conn.getContentType().equals("image/jpeg")) {
                        CameraException cameraException =
                                new CameraException("The camera has returned "
                                        + "a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    byte[] resData;
                    if (listener != null) {
                        resData = readResponseWithListener(conn, new ChunkListener() {
                            public void onChunk(Frame chunk) {
                                float completion;
                                if (chunk.getLength() != 0 ) {
                                    completion = (float)((double)chunk.getOffset() / (double)chunk.getLength());
                                } else {
                                    completion = 0f;
                                }

                                LiveViewFrame frame =
                                        new LiveViewFrame(completion, true);
                                listener.onProgress(frame);
                                if (frame.isConsumed()) {
                                    chunk.cancel();
                                }
                            }
                        });
                    } else {
                        resData = readResponse(conn);
                    }
                    if (resData == null || resData.length == 0) {
                        CameraException cameraException =
                                new CameraException("The camera has returned "
                                        + "a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }
                    
                    // Unlike the thumbnail request, no response headers are copied into the
                    // packet's attributes here.
                    return new Packet(resData);
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        
        executor.execute(task);
        try {
            return task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    @Override
    public void setMode(int mode, double timeout)
            throws CameraException {
        // Passing a null point means only "com" and, when mode is positive, "upperlimit" are sent.
        setFocusArea(null, mode, timeout);
    }

    /**
     * Sends the start-take command, with an optional point and upper limit.
     */
    @Override
    public void setFocusArea(final Point focusPoint, final int upperLimit,
            final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            public Void call() throws Exception {
                // LinkedHashMap keeps insertion order, so "com" always comes first in the query,
                // followed by the optional parameters in the order they are added.
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("com", "newstarttake");
                if (focusPoint != null) {
                    // Each coordinate is zero-padded to at least four digits, so (12, 345) becomes
                    // "0012x0345". Values of 10000 or more simply take more digits.
                    params.put("point", String.format("%04dx%04d", focusPoint.x, focusPoint.y));
                }
                // Zero or a negative limit omits the parameter entirely instead of sending it.
                if (upperLimit > 0) {
                    params.put("upperlimit", String.format("%d", upperLimit));
                }

                HttpURLConnection conn = null;
                try {
                    String path = "exec_takemotion.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    // read responseData;
                    readResponse(conn);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

        executor.execute(task);

        try {
            task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Sends the stop-take command.
     */
    @Override
    public void endSession(final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            public Void call() throws Exception {
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                // Carries only the command and no other parameters.
                params.put("com", "newstoptake");

                HttpURLConnection conn = null;
                try {
                    String path = "exec_takemotion.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    // Only a 200 status counts as success. The body is not inspected for a result
                    // value.
                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    // read responseData;
                    readResponse(conn);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

        executor.execute(task);

        try {
            task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Sends the start-movie-take command.
     */
    @Override
    public void resetCamera(final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            public Void call() throws Exception {
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                // Carries only the command and no other parameters.
                params.put("com", "newstartmovietake");

                HttpURLConnection conn = null;
                try {
                    String path = "exec_takemotion.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    // read responseData;
                    readResponse(conn);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

        executor.execute(task);

        try {
            task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Sends the stop-movie-take command.
     */
    @Override
    public void startMovie(final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            public Void call() throws Exception {
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                // Carries only the command and no other parameters.
                params.put("com", "newstopmovietake");

                HttpURLConnection conn = null;
                try {
                    String path = "exec_takemotion.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    // read responseData;
                    readResponse(conn);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

        executor.execute(task);

        try {
            task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Assigns the AF frame to the given point.
     * @throws CameraException If error occur.
     */
    @Override
    public void setFocusPoint(final Point focusPoint, final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            public Void call() throws Exception {
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                // Both "com" and "point" are always sent, in this order.
                params.put("com", "newassignafframe");
                // focusPoint must not be null. A null value throws inside call(), and that
                // exception surfaces to the caller as a CameraException.
                params.put("point", String.format("%04dx%04d", focusPoint.x, focusPoint.y));

                HttpURLConnection conn = null;
                try {
                    String path = "exec_takemotion.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    // read responseData;
                    readResponse(conn);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

        executor.execute(task);

        try {
            task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Release the AF frame.
     */
    @Override
    public void stopMovie(final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            public Void call() throws Exception {
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                // Carries only the command and no other parameters.
                params.put("com", "newreleaseafframe");

                HttpURLConnection conn = null;
                try {
                    String path = "exec_takemotion.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    // read responseData;
                    readResponse(conn);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

        executor.execute(task);

        try {
            task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Executes the AF lock.
     * @throws CameraException If error occur.
     */
    @Override
    public void focus(final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            public Void call() throws Exception {
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                // Carries only the command and no other parameters.
                params.put("com", "newexecaflock");

                HttpURLConnection conn = null;
                try {
                    String path = "exec_takemotion.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    // read responseData;
                    readResponse(conn);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

        executor.execute(task);

        try {
            task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

}
