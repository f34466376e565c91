package jp.co.sellerex.camerakit;

import android.graphics.Point;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import jp.co.sellerex.camerakit.internal.Packet;
import jp.co.sellerex.camerakit.internal.XmlMapParser;

public class CameraHttpClient implements CameraApi {
    
    public static final float SIZE_1024                 = 1024.0F;
    
    public static final float SIZE_1600                 = 1600.0F;
    
    public static final float SIZE_1920                 = 1920.0F;
    
    public static final float SIZE_2048                 = 2048.0F;
    
    public static final String DRIVE_NORMAL             = "DRIVE_NORMAL";
    
    public static final String KEY_LENS_MOUNT_STATUS    = "lensmountstatus";
    
    public static final String KEY_IMAGING_STATE        = "imagingstate";
    
    public static final String KEY_TELE_FOCAL_LENGTH    = "telefocallength";
    
    public static final String KEY_MACRO_SETTING        = "macrosetting";
    
    public static final String KEY_CARD_REMAIN_BYTE     = "cardremainbyte";
    
    public static final String KEY_CARD_REMAIN_NUM      = "cardremainnum";
    
    public static final String KEY_CARD_REMAIN_SEC      = "cardremainsec";
    
    /**
     * Result value returned by the camera on success.
     */
    public static final String RESULT_OK                = "ok";
    
    public static final String TAKE                     = "take";
    
    /**
     * Camera state value for the normal state.
     */
    public static final String STATE_NORMAL             = "normal";
    
    public static final String STATE_HIGH_TEMP          = "hightemp";
    
    
    /**
     * Thread pool.
     */
    private ExecutorService executor;
    
    
    
    /**
     * Each command runs its HTTP exchange as a FutureTask on the executor and waits for it with
     * get(), so the caller blocks until the request finishes; timeout is handed to openConnection
     * and is not applied to get().
     */
    @Override
    public void shutter(final double timeout) throws CameraException {
        final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
               HttpURLConnection conn = null;
               try {
                   // LinkedHashMap keeps insertion order, so "com" is always the first query
                   // parameter, ahead of any others.
                   LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                   params.put("com", "newreleaseaflock");
                   // Every method in this class sends the same GET sequence: open with ordered
                   // params, log the URL, connect, reject any status other than 200, read the
                   // body, and always disconnect.
                   conn = openConnection("exec_takemotion.cgi", params, timeout);
                   OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                   connectGet(conn);
                   // A status other than 200 is turned into a CameraException whose message is
                   // built from the error response. It is logged before it is thrown, because the
                   // caller only sees the rethrown exception.
                   if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                       CameraException ex = new CameraException(describeError(conn));
                       OLYCameraLog.d(ex.getMessage());
                       throw ex; 
                   }
                   // The body is read even though it is discarded here. readResponse's failures
                   // are IOExceptions, which are wrapped as CameraException below.
                   readResponse(conn);
               } 
               catch (IOException ex) {
                   throw new CameraException(ex);
               } 
               finally {
                   if (conn != null) {
                       conn.disconnect();
                   }
               }
               return null;
            }
         });
         this.executor.execute(task);
         try {
              task.get();
         } 
         catch (Throwable ex) {
             // get() wraps a failure from call() in ExecutionException, so getCause() unwraps the
             // CameraException or IOException thrown inside. For an interrupt the cause may be
             // null, which leaves the new CameraException without a cause.
             throw new CameraException(ex.getCause());
         }
    }
    
    @Override
    public void setPoint(final Point point,final double timeout) throws CameraException {
        final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "newassignaeframe");
                    // Each coordinate is zero-padded to four digits. For example, (12, 345)
                    // becomes "0012x0345". A negative value keeps its minus sign and a value above
                    // 9999 gets more digits, so the field width is not guaranteed for those.
                    params.put("point", String.format("%04dx%04d", point.x, point.y));
                    conn = openConnection("exec_takemotion.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex; 
                    }
                    readResponse(conn);
                } 
                catch (IOException ex) {
                    throw new CameraException(ex);
                } 
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
         });
         this.executor.execute(task);
         try {
              task.get();
         } 
         catch (Throwable ex) {
             throw new CameraException(ex.getCause());
         }
    }
    
    @Override
    public void zoomIn(final double timeout) throws CameraException {
        final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "newreleaseaeframe");
                    conn = openConnection("exec_takemotion.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex; 
                    }
                    readResponse(conn);
                } 
                catch (IOException ex) {
                    throw new CameraException(ex);
                } 
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
         });
         this.executor.execute(task);
         try {
              task.get();
         } 
         catch (Throwable ex) {
             throw new CameraException(ex.getCause());
         }    
    }
    
    @Override
    public void zoomOut(final double timeout) throws CameraException {
        final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "newexecaelock");
                    conn = openConnection("exec_takemotion.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex; 
                    }
                    readResponse(conn);
                } 
                catch (IOException ex) {
                    throw new CameraException(ex);
                } 
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
         });
         this.executor.execute(task);
         try {
              task.get();
         } 
         catch (Throwable ex) {
             throw new CameraException(ex.getCause());
         }    
    }
    
    @Override
    public void pause(final double timeout) throws CameraException {
        final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "newreleaseaelock");
                    conn = openConnection("exec_takemotion.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex; 
                    }
                    readResponse(conn);
                } 
                catch (IOException ex) {
                    throw new CameraException(ex);
                } 
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
         });
         this.executor.execute(task);
         try {
              task.get();
         } 
         catch (Throwable ex) {
             throw new CameraException(ex.getCause());
         }
    }
    
    @Override
    public void setTimer(final int port, final double timeout) throws CameraException {
        final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "startliveview");
                    // The port is zero-padded to five digits. For example, 5555 becomes "05555"
                    // and 80 becomes "00080".
                    params.put("port", String.format("%05d", port));
                    conn = openConnection("exec_takemisc.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex; 
                    }
                    readResponse(conn);
                } 
                catch (IOException ex) {
                    throw new CameraException(ex);
                } 
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
         });
         this.executor.execute(task);
         try {
              task.get();
         } 
         catch (Throwable ex) {
             throw new CameraException(ex.getCause());
         }
    }
    
    @Override
    public void resume(final double timeout) throws CameraException {
        final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "stopliveview");
                    conn = openConnection("exec_takemisc.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex; 
                    }
                    readResponse(conn);
                } 
                catch (IOException ex) {
                    throw new CameraException(ex);
                } 
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
         });
         this.executor.execute(task);
         try {
              task.get();
         } 
         catch (Throwable ex) {
             throw new CameraException(ex.getCause());
         }
    }
    
    @Override
    public Packet getPreviewFrame(final double timeout) throws CameraException {
        
        // Execute the request that is sent to the camera.
        final FutureTask<Packet> task = new FutureTask<Packet>(new Callable<Packet>() {
            public Packet call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "getrecview");
                    conn = openConnection("exec_takemisc.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    // The content type must exactly equal "image/jpeg". A header with parameters
                    // such as "image/jpeg; charset=..." is rejected. A missing Content-Type makes
                    // getContentType() return null, and equals() then throws NullPointerException.
                    if (!conn.getContentType().equals("image/jpeg")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    byte[] data = readResponse(conn);
                    // An empty or null body is rejected, so a returned Packet always holds at
                    // least one byte.
                    if (data == null || data.length == 0) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    Packet packet = new Packet(data);
                    String header = null;

                    // These optional response headers are copied into the packet attributes only
                    // when the camera sends them. Absent headers leave no key behind, so callers
                    // must expect either key to be missing.
                    if ((header = conn.getHeaderField("X-DetectVersion")) != null) {
                        packet.getAttributes().put("detectversion", header);
                    }
                    if ((header = conn.getHeaderField("X-DetectID")) != null) {
                        packet.getAttributes().put("detectid", header);
                    }
                    
                    return packet;
                }
                catch (IOException ex) {
                    throw new CameraException(ex);
                }
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        this.executor.execute(task);
        
        try {
             return task.get();
        } 
        catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
    }
    
    @Override
    public Packet getFileData(final double timeout, final ProgressListener listener) throws CameraException {
            
        // Execute the request that is sent to the camera.
        final FutureTask<Packet> task = new FutureTask<Packet>(new Callable<Packet>() {
            public Packet call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "getlastjpg");
                    conn = openConnection("exec_takemisc.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    // The same exact-match JPEG check and empty-body check as in getPreviewFrame
                    // apply here. This method does not use the listener.
                    if (!conn.getContentType().equals("image/jpeg")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    byte[] data = readResponse(conn);
                    if (data == null || data.length == 0) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    return new Packet(data);
                }
                catch (IOException ex) {
                    throw new CameraException(ex);
                }
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        this.executor.execute(task);
        
        try {
             return task.get();
        } 
        catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
    }
    
    @Override
    public String getFileUrl(final String direction,final String method, final double timeout) throws CameraException {
        // Execute the request that is sent to the camera.
        final FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            public String call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "newctrlzoom");
                    params.put("ctrl", "start");
                    // The direction and method values are put into the query exactly as given.
                    // Whether they are encoded or checked depends on openConnection.
                    params.put("dir", direction);
                    params.put("method", method);
                    conn = openConnection("exec_takemisc.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    // Only an exact "text/xml" content type is parsed. Any other value, including
                    // one with a charset suffix, is rejected.
                    if (!conn.getContentType().equals("text/xml")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    byte[] body = readResponse(conn);
                    // Process the response.
                    LinkedHashMap<String, Object> map = new XmlMapParser().parseXml(body);
                    // The "result" element is cast to String. If the parser produced a non-String
                    // value there, a ClassCastException is thrown, and it reaches the caller
                    // wrapped by the outer catch.
                    String result = map != null ? (String) map.get("result") : null;
                    // Both a null map and a missing "result" key end up here and raise the same
                    // CameraException.
                    if (result == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    return result;
                }
                catch (IOException ex) {
                    throw new CameraException(ex);
                }
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        this.executor.execute(task);
        
        try {
             return task.get();
        } 
        catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
    }
    
    
    
    /**
     * Describes a slice of a transfer: data, where it starts (offset), its length, and whether it
     * is the final slice. The data array is stored as passed in, not copied.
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
        
        // Only a frame marked as last can be cancelled.
        public void cancel() {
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
        
        /**
         * Builds a frame without a data array. getData() then returns null.
         */
        public Frame(long offset, long length, boolean last) {
            this(null, offset, length, last);
        }
    }
    
    /**
     * Callback that receives each Frame as it is delivered.
     */
    private interface ChunkListener extends EventListener {
        
        void onChunk(Frame frame);
    }

}
