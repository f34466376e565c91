/*
 * Runs maintenance operations on a connected camera through one shared accessor: writing a GPS
 * log, attaching GPS data to stored content, protecting, unprotecting, erasing and formatting.
 * Every public method first checks that the accessor is connected, on Wi-Fi and in
 * play-maintenance mode, in that order, and then checks its argument. The synchronous methods
 * throw the first failure; the others pass it to the callback. Callback-based methods do their
 * camera work inside a Runnable given to runOnNotifier, sending each command through
 * callWithCommands. The GPS methods split the log list into chunks, while bulk unprotect, erase
 * and format poll an event queue until an end event arrives.
 */
package jp.co.sellerex.camerakit;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import jp.co.sellerex.camerakit.internal.EventQueue;
import jp.co.sellerex.camerakit.internal.PushEvent;
import jp.co.sellerex.camerakit.internal.Response;

/**
 * This trait offers extended features used in 'OLYCamera.RunMode#Playmaintenance' mode.
 *
 * <p>Asynchronous operations report their progress and result through the callback object
 * given by your application.</p>
 *
 * @see jp.co.sellerex.camerakit.OLYCamera
 */
public class OLYCameraPlaybackMaintenanceTrait {
    /**
     * Accessor used by every method here both to query connection state and mode and to send
     * commands; it is assigned once in the constructor and never replaced.
     */
    private OLYCamera.PlaybackMaintenanceAccessor camera;

    /**
     * Only subclasses or code in this package can build a trait. The getClass call makes a null
     * accessor fail with a NullPointerException at construction, before any method could use it.
     */
    protected OLYCameraPlaybackMaintenanceTrait(OLYCamera.PlaybackMaintenanceAccessor camera) {
        // null check
        camera.getClass();
        if (!(camera instanceof OLYCamera.PlaybackMaintenanceAccessor)) {
            throw new IllegalAccessError();
        }
        // No locking guards this reference, so instances can run operations concurrently, and any
        // ordering between commands is left to the accessor.
        this.camera = camera;
    }

    /**
     * Writes given GPS log to the camera.
     *
     * <p>The camera must enter {@code OLYCamera.RunMode#Playmaintenance} mode
     * before calling this method.</p>
     *
     * <p>If the operation was completed successfully: onCompleted();
     * Otherwise, onErrorOccurred();</p>
     *
     * @param date     The date passed to the camera together with the log.
     * @param logs     List of GPS log.
     * @param append   {@code true} if append the GPS log list to existing list, {@code false} otherwise.
     * @param callback Callback object to be called after operation was completed.
     */
    public void writeCameraGpsLog(final Date date, final List<String> logs, final boolean append, final OLYCamera.ProgressCallback callback) {
        // Checks connection, Wi-Fi, mode, date and logs in that order on the calling thread, and
        // stops at the first failure. A null callback is allowed, and then failures are only
        // logged. The GPS data is only written once every check has passed.
        OLYCameraLog.i("date=%s, log=%s, append=%s", date, logs, String.valueOf(append));
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred(e);
            }
            return;
        } else if (!camera.isWifi()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred(e);
            }
            return;
        } else if (!camera.isPlaymaintenance()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Playmaintenance' mode.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred(e);
            }
            return;
        } else if (null == date) {
            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'date' is invalid.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred(e);
            }
            return;
        } else if (null == logs || 0 >= logs.size()) {
            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'log' is invalid.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred(e);
            }
            return;
        } else {
            // The size queries, the chunked writes and every progress, error and completion report
            // happen inside this Runnable, so results reach the caller only through the callback.
            camera.runOnNotifier(new Runnable() {
                @Override
                public void run() {
                    // Mutable copy of the caller's append flag, needed because the captured
                    // parameter is final. The first chunk uses the caller's value, and after each
                    // chunk is written the flag is set to true, so every later chunk is sent with
                    // append set.
                    boolean _append = append;
                    if (null != callback) {
                        // An opening progress event of 0.0 lets the callback cancel before any
                        // command reaches the camera. If the callback consumes the event, the
                        // operation reports a cancellation error and sends nothing.
                        LiveViewFrame event = new LiveViewFrame(0.0f, true);
                        callback.onProgress(event);
                        if (event.isConsumed()) {
                            OLYCameraLog.w("Cancel attaching gps tag.");
                            OLYCameraKitException e = new OLYCameraKitException("Request is canceled by user action.");
                            callback.onErrorOccurred(e);
                            return;
                        }
                    }
                    // テキスト（GPSログ）サイズ取得
                    int maxLength = 0;
                    try {
                        // The value returned by getGpsDivisionUnit is used as the number of log
                        // entries packed into one write. A zero would make the chunk arithmetic
                        // below divide by zero, hence the assertion that follows.
                        maxLength = camera.callWithCommands(new OLYCamera.TransformCallback<Integer, CameraApi>() {
                            @Override
                            public Integer apply(CameraApi api) throws Exception {
                                return api.getGpsDivisionUnit(10.0d);
                            }
                        });
                    } catch (Exception e) {
                        // A failure reading the division unit is wrapped and reported before
                        // anything is written, so the camera's stored log is not touched by this
                        // call.
                        OLYCameraKitException wrapped = new OLYCameraKitException(e);
                        OLYCameraLog.e(wrapped.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred(wrapped);
                        }
                        return;
                    }
                    if (0 == maxLength) {
                        // This error is thrown out of the Runnable, so no callback method is
                        // called when the division unit comes back as zero.
                        throw new AssertionError();
                    }

                    // 書き込み可能領域サイズ取得
                    long writableSize = 0;
                    try {
                        // The value returned by getUnusedCapacity is used as the byte limit that the
                        // whole log must fit into.
                        writableSize = camera.callWithCommands(new OLYCamera.TransformCallback<Long, CameraApi>() {
                            @Override
                            public Long apply(CameraApi api) throws Exception {
                                return api.getUnusedCapacity(10.0d);
                            }
                        });
                    } catch (Exception e) {
                        // A failure reading the free capacity is reported the same way as a
                        // division-unit failure, and still before any write.
                        OLYCameraKitException wrapped = new OLYCameraKitException(e);
                        OLYCameraLog.e(wrapped.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred(wrapped);
                        }
                        return;
                    }

                    // テキスト（GPSログ）総サイズ取得
                    long gpsLogSize = 0;
                    // Sizes are counted in UTF-8 bytes, not characters: the entries "ab" and "é"
                    // add 2 and 2, for a total of 4, because "é" takes two bytes.
                    for (int i=0; i<=logs.size()-1; i++) {
                        String data = logs.get(i);
                        if (gpsLogSize + data.getBytes(Charset.forName("UTF-8")).length < gpsLogSize) {
                            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'log' is invalid.");
                            OLYCameraLog.e(e.getMessage());
                            if (null != callback) {
                                callback.onErrorOccurred(e);
                            }
                        }
                        gpsLogSize += data.getBytes(Charset.forName("UTF-8")).length;
                    }
                    // 領域より大きいかどうか
                    if (gpsLogSize > writableSize) {
                        // If the summed byte size is larger than the reported capacity, nothing is
                        // written. For example, three 40-byte entries total 120, which fails
                        // against a capacity of 100 and passes against 120.
                        OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'log' is invalid.");
                        OLYCameraLog.e(e.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred(e);
                        }
                        return;
                    }



                    // 分割回数の取得
                    int div = logs.size() / maxLength;
                    // 最後の１回分
                    if (logs.size() > div * maxLength) {
                        // This rounds the chunk count up. With 25 entries and a division unit of
                        // 10, 25 / 10 gives 2, and because 25 > 20 it becomes 3. With exactly 20
                        // entries the count stays 2.
                        div += 1;
                    }

                    // Chunks are sent strictly one after another. Chunk j starts at entry j *
                    // maxLength, so each entry is sent exactly once and in list order.
                    for (int j=0; j<div; j++) {

                        // 最後の１回分
                        int length = maxLength;
                        int start = j * maxLength;
                        int rate = j;

                        // The last chunk takes whatever is left: for 25 entries and unit 10, j = 2
                        // gives start 20 and length 5. When the size is an exact multiple, this
                        // again equals maxLength.
                        if (j == div-1) {
                            length = logs.size() - start;
                        }
                        // The entries of a chunk are appended exactly as given, with nothing
                        // inserted between them.
                        final StringBuilder builder = new StringBuilder();
                        for (int k=0; k<length; k++) {
                            builder.append(logs.get(k + start));
                        }
                        // 書き込み
                        try {
                            // Final copy of the current append flag, taken per chunk so the
                            // anonymous callback captures the value meant for this write.
                            final boolean append_ = _append;
                            camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                                @Override
                                public Void apply(CameraApi api) throws Exception {
                                    // Every chunk carries the same caller-supplied date and the
                                    // JVM's default time zone at the moment of the call.
                                    api.storeGpsInfo(builder.toString(), append_, date, TimeZone.getDefault(), 10.0d);
                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            // The error goes to the callback and the loop stops. Chunks already
                            // sent before this one are not undone by this code.
                            OLYCameraLog.e("Could not attach.");
                            if (null != callback) {
                                OLYCameraKitException wrapped = new OLYCameraKitException(e);
                                callback.onErrorOccurred(wrapped);
                            }
                            return;
                        }

                        if (null != callback) {
                            // Progress is (j + 1) / div, computed in float so that integer
                            // division does not turn it into 0. With three chunks it reports about
                            // 0.33, 0.67 and 1.0.
                            float progress = (float) (rate + 1) / (float) div;
                            LiveViewFrame event = new LiveViewFrame(progress, true);
                            callback.onProgress(event);
                            // Consuming a per-chunk event stops before the next chunk. Chunks
                            // already written are left as they are, and onCompleted is not called.
                            if (event.isConsumed()) {
                                OLYCameraLog.w("Cancel attaching gps tag.");
                                OLYCameraKitException e = new OLYCameraKitException("Request is canceled by user action.");
                                callback.onErrorOccurred(e);
                                return;
                            }
                        }

                        // 2回目以降は追加（継承）する
                        _append = true;
                    }
                    // Reached only after every chunk was sent and no progress event was consumed.
                    if (null != callback) {
                        callback.onCompleted();
                    }
                }
            });
        }
    }

    /**
     * Attach given GPS log to the each DCF content.
     *
     * <p>The camera must enter {@code OLYCamera.RunMode#Playmaintenance} mode
     * before calling this method.</p>
     *
     * <p>If the operation was completed successfully: {@link jp.co.sellerex.camerakit.OLYCamera.InternalCallback#onFileListLoaded(java.util.List)}.
     * Otherwise, {@link jp.co.sellerex.camerakit.OLYCamera.InternalCallback#onErrorOccurred2(OLYCameraKitException)}.</p>
     *
     * @param logs     List of GPS log.
     * @param callback Callback object to be called immediately after operation was completed.
     */
    public void attachGpsTagToDcfContents(final List<String> logs, final OLYCamera.InternalCallback callback) {
        // Uses the same check order as writeCameraGpsLog but has no date. It reports through the
        // internal callback's onErrorOccurred2 and onProgressChanged, and delivers its final
        // result through onFileListLoaded.
        OLYCameraLog.i("log=%s", logs);
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred2(e);
            }
            return;
        } else if (!camera.isWifi()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred2(e);
            }
            return;
        } else if (!camera.isPlaymaintenance()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Playmaintenance' mode.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred2(e);
            }
            return;
        } else if (null == logs || 0 >= logs.size()) {
            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'log' is invalid.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred2(e);
            }
            return;
        } else {
            // As in writeCameraGpsLog, all camera commands and callback reports for this operation
            // happen inside this Runnable.
            camera.runOnNotifier(new Runnable() {
                @Override
                public void run() {
                    // 取得したファイルリスト
                    List<OLYCameraFileInfo> result = new ArrayList<>();

                    // The opening 0.0 progress event lets the callback cancel before any chunk is
                    // sent to the camera.
                    if (null != callback) {
                        LiveViewFrame event = new LiveViewFrame(0.0f, true);
                        callback.onProgressChanged(event);
                        if (event.isConsumed()) {
                            OLYCameraLog.w("Cancel attaching gps tag.");
                            OLYCameraKitException e = new OLYCameraKitException("Request is canceled by user action.");
                            callback.onErrorOccurred2(e);
                            return;
                        }
                    }
                    // テキスト（GPSログ）サイズ取得
                    int maxLength = 0;
                    // The division unit sets how many log entries go into each attach command, and
                    // the same zero guard follows.
                    try {
                        maxLength = camera.callWithCommands(new OLYCamera.TransformCallback<Integer, CameraApi>() {
                            @Override
                            public Integer apply(CameraApi api) throws Exception {
                                return api.getGpsDivisionUnit(10.0d);
                            }
                        });
                    } catch (Exception e) {
                        OLYCameraKitException wrapped = new OLYCameraKitException(e);
                        OLYCameraLog.e(wrapped.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred2(wrapped);
                        }
                        return;
                    }
                    // An AssertionError thrown here leaves the Runnable without calling any
                    // callback method.
                    if (0 == maxLength) {
                        throw new AssertionError();
                    }

                    // 書き込み可能領域サイズ取得
                    long writableSize = 0;
                    // The free capacity read here is the byte limit for the UTF-8 total computed
                    // below, just as in the write path.
                    try {
                        writableSize = camera.callWithCommands(new OLYCamera.TransformCallback<Long, CameraApi>() {
                            @Override
                            public Long apply(CameraApi api) throws Exception {
                                return api.getUnusedCapacity(10.0d);
                            }
                        });
                    } catch (Exception e) {
                        OLYCameraKitException wrapped = new OLYCameraKitException(e);
                        OLYCameraLog.e(wrapped.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred2(wrapped);
                        }
                        return;
                    }

                    // テキスト（GPSログ）総サイズ取得
                    long gpsLogSize = 0;
                    // Totals the UTF-8 byte length of all entries. A single multi-byte character
                    // counts as more than one.
                    for (int i=0; i<=logs.size()-1; i++) {
                        String data = logs.get(i);
                        if (gpsLogSize + data.getBytes(Charset.forName("UTF-8")).length < gpsLogSize) {
                            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'log' is invalid.");
                            OLYCameraLog.e(e.getMessage());
                            if (null != callback) {
                                callback.onErrorOccurred2(e);
                            }
                        }
                        gpsLogSize += data.getBytes(Charset.forName("UTF-8")).length;
                    }
                    // 領域より大きいかどうか
                    if (gpsLogSize > writableSize) {
                        // If the total is too large, nothing is attached and no file list is
                        // delivered.
                        OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'log' is invalid.");
                        OLYCameraLog.e(e.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred2(e);
                        }
                        return;
                    }

                    // 分割回数の取得
                    int div = logs.size() / maxLength;
                    // 最後の１回分
                    if (logs.size() > div * maxLength) {
                        // Rounds up as in writeCameraGpsLog: 7 entries with unit 3 give 7 / 3 = 2,
                        // and since 7 > 6 the count becomes 3.
                        div += 1;
                    }

                    // Unlike the write path, no append flag is carried between chunks; each chunk
                    // is sent through attachGpsInfo independently.
                    for (int j=0; j<div; j++) {

                        // 最後の１回分
                        int length = maxLength;
                        // Chunk j covers entries j * maxLength onward; the last chunk's length is
                        // cut down to the entries that remain.
                        int start = j * maxLength;
                        int rate = j;

                        if (j == div-1) {
                            length = logs.size() - start;
                        }
                        // The entries of this chunk are joined in list order with no separator.
                        final StringBuilder builder = new StringBuilder();
                        for (int k=0; k<length; k++) {
                            builder.append(logs.get(k + start));
                        }
                        // テキストセット＆ファイルリスト読み込み
                        List<OLYCameraFileInfo> fileList = null;
                        try {
                            // Each chunk is sent through attachGpsInfo, and the returned list holds
                            // the files reported for that chunk.
                            fileList = camera.callWithCommands(new OLYCamera.TransformCallback<List<OLYCameraFileInfo>, CameraApi>() {
                                @Override
                                public List<OLYCameraFileInfo> apply(CameraApi api) throws Exception {
                                    return api.attachGpsInfo(builder.toString(), 10.0d);
                                }
                            });
                        } catch (Exception e) {
                            OLYCameraKitException wrapped = new OLYCameraKitException(e);
                            OLYCameraLog.e(wrapped.getMessage());
                            if (null != callback) {
                                callback.onErrorOccurred2(wrapped);
                            }
                            return;
                        }
                        // A null list from the camera ends the Runnable with an AssertionError and
                        // no callback.
                        if (null == fileList) {
                            throw new AssertionError();
                        }
                        // Lists from each chunk are appended in chunk order, and entries that
                        // appear in more than one chunk's list are kept every time.
                        result.addAll(fileList);

                        if (null != callback) {
                            // Per-chunk progress is (j + 1) / div, so the last chunk reports 1.0.
                            float progress = (float) (rate + 1) / (float) div;
                            LiveViewFrame event = new LiveViewFrame(progress, true);
                            callback.onProgressChanged(event);
                            if (event.isConsumed()) {
                                OLYCameraLog.w("Cancel attaching gps tag.");
                                OLYCameraKitException e = new OLYCameraKitException("Request is canceled by user action.");
                                callback.onErrorOccurred2(e);
                                return;
                            }
                        }
                    }
                    // The combined list is delivered only when every chunk succeeded. After a
                    // cancellation or error, the files gathered so far are never delivered.
                    if (null != callback) {
                        callback.onFileListLoaded(result);
                    }
                }
            });
        }
    }

    /**
     * Protects the given content.
     *
     * <p>The camera must enter {@code OLYCamera.RunMode#Playmaintenance} mode
     * before calling this method.</p>
     *
     * @param path The path of the content which is protected.
     * @throws OLYCameraKitException If the operation cannot be performed or was rejected by the camera.
     */
    public void protectContent(final String path) throws OLYCameraKitException {
        // Runs entirely on the caller's thread. It throws the first failing check, a wrapped
        // command failure, or a rejection, and it returns normally only when the camera answers
        // "OK".
        OLYCameraLog.i("path=%s", path);
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!camera.isWifi()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!camera.isPlaymaintenance()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Playmaintenance' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (null == path || 0 >= path.length()) {
            // An empty path is rejected just like a null one, before any command is sent.
            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'log' is invalid.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        String result = null;
        try {
            // Asks the camera to set protection on the single content at path.
            result = camera.callWithCommands(new OLYCamera.TransformCallback<String, CameraApi>() {
                @Override
                public String apply(CameraApi api) throws Exception {
                    return api.changeProtection("set", path, 10.0d);
                }
            });
        } catch (Exception e) {
            OLYCameraKitException wrapped = new OLYCameraKitException(e);
            OLYCameraLog.e(wrapped.getMessage());
            throw wrapped;
        }
        // The comparison is exact and case-sensitive, and a null reply also fails it, so "ok" or
        // null count as a rejection.
        if (!"OK".equals(result)) {
            OLYCameraKitException e = new OLYCameraKitException("The camera has rejected the operation.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
    }

    /**
     * Removes the protection from the given content.
     *
     * <p>The camera must enter {@code OLYCamera.RunMode#Playmaintenance} mode
     * before calling this method.</p>
     *
     * @param path The path of the content which is unprotected.
     * @throws OLYCameraKitException If the operation cannot be performed or was rejected by the camera.
     */
    public void unprotectContent(final String path) throws OLYCameraKitException {
        // Same flow as protectContent; only the protection action sent to the camera differs.
        OLYCameraLog.i("path=%s", path);
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!camera.isWifi()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!camera.isPlaymaintenance()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Playmaintenance' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (null == path || 0 >= path.length()) {
            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'log' is invalid.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        String result = null;
        try {
            result = camera.callWithCommands(new OLYCamera.TransformCallback<String, CameraApi>() {
                @Override
                public String apply(CameraApi api) throws Exception {
                    // Asks the camera to release protection on the single content at path.
                    return api.changeProtection("release", path, 10.0d);
                }
            });
        } catch (Exception e) {
            OLYCameraKitException wrapped = new OLYCameraKitException(e);
            OLYCameraLog.e(wrapped.getMessage());
            throw wrapped;
        }
        // Any reply other than exactly "OK", including null, is reported as a rejection.
        if (!"OK".equals(result)) {
            OLYCameraKitException e = new OLYCameraKitException("The camera has rejected the operation.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
    }

    /**
     * Unprotects all contents in entire media.
     *
     * <p>The camera must enter {@code OLYCamera.RunMode#Playmaintenance} mode
     * before calling this method.</p>
     *
     * <p>The method reports the states until unprotecting all contents is finished via callback
     * functions.</p>
     *
     * <p>If the operation was completed successfully: onCompleted();
     * Otherwise, onErrorOccurred();</p>
     *
     * @param callback Callback object to receive the state and the result.
     */
    public void unprotectAllContents(final OLYCamera.ProgressCallback callback)
    {
        // Has no argument to check, so only connection, Wi-Fi and mode are checked before the work
        // is handed to runOnNotifier.
        OLYCameraLog.i("");
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred(e);
            }
            return;
        } else if (!camera.isWifi()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred(e);
            }
            return;
        } else if (!camera.isPlaymaintenance()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Playmaintenance' mode.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred(e);
            }
            return;
        } else {
            camera.runOnNotifier(new Runnable() {
                @Override
                public void run() {
                    // The waiter is started before the command is sent, and it is stopped on every
                    // path out of this Runnable that is shown below: command failure, rejection,
                    // no end event, and success.
                    EventQueue waiter = camera.getProtectionWaiter();
                    waiter.start();
                    String value;
                    try {
                        value = camera.callWithCommands(new OLYCamera.TransformCallback<String, CameraApi>() {
                            @Override
                            public String apply(CameraApi api) throws Exception {
                                return api.unprotectAllContents(10.0d);
                            }
                        });
                    } catch (Exception e) {
                        waiter.stop();
                        OLYCameraKitException wrapped = new OLYCameraKitException(e);
                        OLYCameraLog.e(wrapped.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred(wrapped);
                        }
                        return;
                    }
                    if (!"OK".equals(value)) {
                        waiter.stop();
                        OLYCameraKitException e = new OLYCameraKitException("The camera has rejected the operation.");
                        OLYCameraLog.e(e.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred(e);
                        }
                        return;
                    }

                    // Stays null unless an EndUnprotectingAllData event arrives, so a null value
                    // afterwards means the operation did not finish.
                    PushEvent response = null;
                    try {
                        do {
                            // Each loop pass takes one event. A null event or the end event stops
                            // the loop. A ProgressRate event forwards its ratio. Any other event
                            // type is skipped and polling continues.
                            PushEvent event = waiter.poll(180000L);
                            if (null == event) {
                                break;
                            }
                            // Only the event type is checked for this operation; the end event's
                            // payload is not inspected, unlike in the erase and format methods.
                            if (event.getType() == PushEvent.EventType.EndUnprotectingAllData) {
                                response = event;
                                break;
                            }

                            if (event != null &&
                                    event.getType() == PushEvent.EventType.ProgressRate) {
                                Response.ProcessingResponse progressResponse = (Response.ProcessingResponse) event.getPayload();
                                if (null != callback) {
                                    // The consumed flag of this event is never read, so the
                                    // callback cannot cancel this operation through progress
                                    // reports.
                                    LiveViewFrame progressEvent = new LiveViewFrame(progressResponse.getRatio(), false);

                                    callback.onProgress(progressEvent);
                                }
                            }
                        } while (true);
                    } catch (TimeoutException e) {
                        response = null;
                    }

                    // Covers both ways of ending without the end event: poll returning null and
                    // poll throwing TimeoutException.
                    if (null == response) {
                        waiter.stop();
                        OLYCameraKitException e = new OLYCameraKitException("The camera did not respond in time.");
                        OLYCameraLog.e(e.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred(new OLYCameraKitException(e));
                        }
                        return;
                    }
                    // Success here needs only the "OK" reply to the command and the arrival of the
                    // end event.
                    waiter.stop();
                    if (null != callback) {
                        callback.onCompleted();
                    }
                }
            });
        }
    }

    /**
     * Erases the given content.
     *
     * <p>The camera must enter {@code OLYCamera.RunMode#Playmaintenance} mode
     * before calling this method.</p>
     *
     * @param path The path of the content which is erased.
     * @throws OLYCameraKitException If the operation cannot be performed or was rejected by the camera.
     */
    public void eraseDcfContents(final String path) throws OLYCameraKitException {
        // Synchronous like protectContent: it throws on the first failed check, on a wrapped
        // command failure, or when the reply is not exactly "OK".
        OLYCameraLog.i("path=%s", path);
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!camera.isWifi()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (!camera.isPlaymaintenance()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Playmaintenance' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        } else if (null == path || 0 >= path.length()) {
            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'log' is invalid.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        String result = null;
        try {
            // Asks the camera to erase the single content at path.
            result = camera.callWithCommands(new OLYCamera.TransformCallback<String, CameraApi>() {
                @Override
                public String apply(CameraApi api) throws Exception {
                    return api.eraseContent(path, 10.0d);
                }
            });
        } catch (Exception e) {
            OLYCameraKitException wrapped = new OLYCameraKitException(e);
            OLYCameraLog.e(wrapped.getMessage());
            throw wrapped;
        }
        // A null reply or any reply other than exactly "OK" counts as a rejection.
        if (!"OK".equals(result)) {
            OLYCameraKitException e = new OLYCameraKitException("The camera has rejected the operation.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
    }

    /**
     * Erases all contents in entire media.
     *
     * <p>The camera must enter {@code OLYCamera.RunMode#Playmaintenance} mode
     * before calling this method.</p>
     *
     * <p>The method reports the states until erasing all contents is finished via callback
     * functions.</p>
     *
     * <p>If the operation was completed successfully: onCompleted();
     * Otherwise, onErrorOccurred();</p>
     *
     * @param callback Callback object to receive the state and the result.
     */
    public void eraseAllContents(final OLYCamera.ProgressCallback callback) {
        // Checks connection, Wi-Fi and mode, then does the erase and the event wait inside the
        // Runnable given to runOnNotifier.
        OLYCameraLog.i("");
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred(e);
            }
            return;
        } else if (!camera.isWifi()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred(e);
            }
            return;
        } else if (!camera.isPlaymaintenance()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Playmaintenance' mode.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred(e);
            }
            return;
        } else {
            camera.runOnNotifier(new Runnable() {
                @Override
                public void run() {
                    // This uses the erasure waiter, which is separate from the protection and
                    // format waiters, and it is started before the command is sent so the end
                    // event can be received.
                    EventQueue waiter = camera.getErasureWaiter();
                    waiter.start();
                    String value;
                    try {
                        value = camera.callWithCommands(new OLYCamera.TransformCallback<String, CameraApi>() {
                            @Override
                            public String apply(CameraApi api) throws Exception {
                                return api.eraseAllContents(10.0d);
                            }
                        });
                    } catch (Exception e) {
                        waiter.stop();
                        OLYCameraKitException wrapped = new OLYCameraKitException(e);
                        OLYCameraLog.e(wrapped.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred(wrapped);
                        }
                        return;
                    }
                    if (!"OK".equals(value)) {
                        waiter.stop();
                        OLYCameraKitException e = new OLYCameraKitException("The camera has rejected the operation.");
                        OLYCameraLog.e(e.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred(e);
                        }
                        return;
                    }

                    // Holds the EndErasingAllDataFromCard event once it arrives. Its payload
                    // decides whether the erase counts as a success.
                    PushEvent resp = null;
                    try {
                        do {
                            // As in the unprotect loop, ProgressRate ratios are forwarded, other
                            // event types are skipped, and a null event or TimeoutException ends
                            // the wait with no result.
                            PushEvent event = waiter.poll(180000L);
                            if (null == event) {
                                break;
                            }
                            if (event.getType() == PushEvent.EventType.EndErasingAllDataFromCard) {
                                resp = event;
                                break;
                            }

                            if (event != null &&
                                    event.getType() == PushEvent.EventType.ProgressRate) {
                                Response.ProcessingResponse progressResponse = (Response.ProcessingResponse) event.getPayload();
                                if (null != callback) {
                                    LiveViewFrame progressEvent = new LiveViewFrame(progressResponse.getRatio(), false);

                                    callback.onProgress(progressEvent);
                                }
                            }
                        } while (true);
                    } catch (TimeoutException e) {
                        resp = null;
                    }

                    // Without the end event, the error reported is a timeout, whichever way the
                    // loop ended.
                    if (null == resp) {
                        waiter.stop();
                        OLYCameraKitException e = new OLYCameraKitException("The camera did not respond in time.");
                        OLYCameraLog.e(e.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred(new OLYCameraKitException(e));
                        }
                        return;
                    }

                    // エラーの場合場合エラーを返す
                    if (null != resp.getPayload()) {
                        // This result must be lowercase "ok", while the earlier command reply had
                        // to be uppercase "OK". For example, a payload result of "ng" or "OK"
                        // gives the erase-failed error.
                        if (!"ok".equals(((Response.EraseResponse) resp.getPayload()).getResult())) {
                            waiter.stop();
                            OLYCameraKitException e = new OLYCameraKitException("Erasing all contents failed.");
                            OLYCameraLog.e(e.getMessage());
                            if (null != callback) {
                                callback.onErrorOccurred(e);
                            }
                            return;
                        } else {
                            // The completion path also stops the waiter before calling
                            // onCompleted, so no path leaves it running.
                            waiter.stop();
                            if (null != callback) {
                                callback.onCompleted();
                            }
                            return;
                        }
                    } else {
                        // An end event with no payload is treated as an unexpected value rather
                        // than as success.
                        waiter.stop();
                        OLYCameraKitException e = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.e(e.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred(e);
                        }
                        return;
                    }
                }
            });
        }
    }

    /**
     * Formats the media.
     *
     * <p>The camera must enter {@code OLYCamera.RunMode#Playmaintenance} mode
     * before calling this method.</p>
     *
     * <p>The method reports the states until formatting is finished via callback
     * functions.</p>
     *
     * <p>If the operation was completed successfully: onCompleted();
     * Otherwise, onErrorOccurred();</p>
     *
     * @param callback Callback object to receive the state and the result.
     */
    public void formatMedia(final OLYCamera.ProgressCallback callback) {
        // Follows the same sequence as eraseAllContents, but uses the format waiter, the
        // formatCard command and the EndFormatingCard end event.
        OLYCameraLog.i("");
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred(e);
            }
            return;
        } else if (!camera.isWifi()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred(e);
            }
            return;
        } else if (!camera.isPlaymaintenance()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Playmaintenance' mode.");
            OLYCameraLog.e(e.getMessage());
            if (null != callback) {
                callback.onErrorOccurred(e);
            }
            return;
        } else {
            camera.runOnNotifier(new Runnable() {
                @Override
                public void run() {
                    // This waiter is started before formatCard is sent and stopped on every exit
                    // path below.
                    EventQueue waiter = camera.getFormatWaiter();
                    waiter.start();
                    String value;
                    try {
                        value = camera.callWithCommands(new OLYCamera.TransformCallback<String, CameraApi>() {
                            @Override
                            public String apply(CameraApi api) throws Exception {
                                // Passes 30.0d here, whereas every other command in this trait
                                // passes 10.0d.
                                return api.formatCard(30.0d);
                            }
                        });
                    } catch (Exception e) {
                        waiter.stop();
                        OLYCameraKitException wrapped = new OLYCameraKitException(e);
                        OLYCameraLog.e(wrapped.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred(wrapped);
                        }
                        return;
                    }
                    if (!"OK".equals(value)) {
                        waiter.stop();
                        OLYCameraKitException e = new OLYCameraKitException("The camera has rejected the operation.");
                        OLYCameraLog.e(e.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred(e);
                        }
                        return;
                    }

                    PushEvent response = null;
                    try {
                        do {
                            // Polls until EndFormatingCard, forwarding ProgressRate ratios. A null
                            // event or TimeoutException leaves the response null.
                            PushEvent event = waiter.poll(180000L);
                            if (null == event) {
                                break;
                            }
                            if (event.getType() == PushEvent.EventType.EndFormatingCard) {
                                response = event;
                                break;
                            }

                            if (event != null &&
                                    event.getType() == PushEvent.EventType.ProgressRate) {
                                Response.ProcessingResponse progressResponse = (Response.ProcessingResponse) event.getPayload();
                                if (null != callback) {
                                    LiveViewFrame progressEvent = new LiveViewFrame(progressResponse.getRatio(), false);

                                    callback.onProgress(progressEvent);
                                }
                            }
                        } while (true);
                    } catch (TimeoutException e) {
                        response = null;
                    }

                    // Reaching this point with no response is reported as a timeout.
                    if (null == response) {
                        waiter.stop();
                        OLYCameraKitException e = new OLYCameraKitException("The camera did not respond in time.");
                        OLYCameraLog.e(e.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred(new OLYCameraKitException(e));
                        }
                        return;
                    }

                    // エラーの場合場合エラーを返す
                    if (null != response.getPayload()) {
                        // Success needs the format payload's result to be exactly "ok"; any other
                        // value gives the format-failed error.
                        if (!"ok".equals(((Response.FormatResponse) response.getPayload()).getResult())) {
                            waiter.stop();
                            OLYCameraKitException e = new OLYCameraKitException("Formatting a card failed.");
                            OLYCameraLog.e(e.getMessage());
                            if (null != callback) {
                                callback.onErrorOccurred(e);
                            }
                            return;
                        } else {
                            waiter.stop();
                            if (null != callback) {
                                callback.onCompleted();
                            }
                            return;
                        }
                    } else {
                        // An end event without a payload is treated as a broken or unexpected
                        // value, not as success.
                        waiter.stop();
                        OLYCameraKitException e = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.e(e.getMessage());
                        if (null != callback) {
                            callback.onErrorOccurred(e);
                        }
                        return;
                    }

                }
            });
        }
    }
}
