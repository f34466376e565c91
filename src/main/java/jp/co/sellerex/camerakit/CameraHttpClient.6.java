package jp.co.sellerex.camerakit;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import jp.co.sellerex.camerakit.internal.Packet;
import jp.co.sellerex.camerakit.internal.XmlMapParser;

/**
 * 指定したカメラとの接続設定およびHTTP 通信を行います．
 */
public class CameraHttpClient implements CameraApi {

    /**
     * 最大データサイズ情報取得に用いるキー．
     */
    public static final String KEY_MAX_DATA_SIZE = "maxdatasize";

    /**
     * 最大解像度取得に用いるキー．
     */
    public static final String KEY_MAX_RESOLUTION = "maxresolution";

    /**
     * カメラのIPアドレス．
     */
    private static final String DEFAULT_HOST = "192.168.0.10";

    /**
     * カメラのポート．
     */
    private static final int DEFAULT_PORT = 80;

    /**
     * プロトコル．
     */
    private static final String PROTOCOL = "http";

    /**
     * 1024を表す．
     */
    public static final float SIZE_1024 = 1024f;

    /**
     * 1600を表す．
     */
    public static final float SIZE_1600 = 1600f;

    /**
     * 1920を表す．
     */
    public static final float SIZE_1920 = 1920f;

    /**
     * 2048を表す．
     */
    public static final float SIZE_2048 = 2048f;

    /**
     * 通常駆動モード．
     */
    public static final String DRIVE_MODE_NORMAL = "DRIVE_NORMAL";

    /**
     * レンズの取り付け状態取得キー．
     */
    public static final String LENS_MOUNT_STATUS_KEY = "lensmountstatus";

    /**
     * 撮影準備状態取得キー．
     */
    public static final String IMAGING_STATE_KEY = "imagingstate";

    /**
     * テレ端焦点距離取得キー．
     */
    public static final String TELE_FOCAL_LENGTH_KEY = "telefocallength";

    /**
     * 高温状態取得キー．
     */
    public static final String HIGH_TEMP_KEY = "hightemp";

    /**
     * 通信処理を実行するスレッド．
     */
    private ExecutorService executor;

    /**
     * このインスタンスの文字列表現．
     */
    private final String instanceName = toString();

    /**
     * Frame class for response frames.
     */
    public static class Frame {

        /**
         * data may be null when the frame was built without a payload.
         */
        private byte[] data;		// 受信データ
        /**
         * offset is where this chunk starts within the total of length bytes.
         */
        private long offset;		// データオフセット
        private long length;		// データ合計長
        private boolean last;		// 最終データかどうかを示す
        /**
         * cancelled always starts false and can only become true through cancel() on a last frame.
         */
        private boolean cancelled;	// 転送中断命令

        /**
         * 受信したデータを取得する．
         *
         * @return 受信したデータ．
         */
        public byte[] getData () {
            // This returns the stored array reference itself, not a copy.
            return this.data;
        }

        /**
         * 受信したデータのオフセットを取得する．
         *
         * @return 受信したデータのオフセット．
         */
        public long getOffset () {
            return this.offset;
        }

        /**
         * 受信したデータの合計長を取得する．
         *
         * @return 受信したデータの合計長．
         */
        public long getLength () {
            return this.length;
        }

        /**
         * 最終データかどうかを取得する．
         * @return 最終データの場合true、それ以外の場合false．
         */
        public boolean isLast () {
            return this.last;
        }

        /**
         * 転送中断命令があるかどうかを確認する．
         * @return 転送中断命令がある場合true、ない場合false．
         */
        protected boolean isCancelled () {
            return this.cancelled;
        }

        /**
         * 通信を中断する(最終データの場合のみ)．
         */
        public void cancel () {
            // The cancel request is recorded only on the final frame. On any other frame the call
            // has no effect.
            if (this.last) {
                this.cancelled = true;
            }
        }

        /**
         * コンストラクタ．
         * @param data レスポンスデータ．
         * @param offset 受信したデータのオフセット．
         * @param length 受信したデータの合計長．
         * @param last 最終データかどうか．
         */
        public Frame (byte[] data, long offset, long length, boolean last) {
            super();
            this.data = data;
            this.offset = offset;
            this.length = length;
            this.last = last;
            this.cancelled = false;
        }

        /**
         * コンストラクタ．
         * @param offset 受信したデータのオフセット．
         * @param length 受信したデータの合計長．
         * @param last 最終データかどうか．
         */
        public Frame (long offset, long length, boolean last) {
            // A frame built this way carries no payload, and getData() returns null for it.
            this(null, offset, length, last);
        }
    }

    /**
     * チャンク形式レスポンス受信リスナ．
     */
    private static interface ChunkListener extends EventListener {

        /**
         * チャンクを受信した時に呼び出されるイベント．
         * @param frame 受信したフレーム．
         */
        public void onChunk (Frame frame);
    }

    /**
     * カメラの時計にUTC時刻と時差を設定します．
     *
     * @param clock 設定する日時．
     * @param timeZone 時差の算出に用いるタイムゾーン．
     * @param timeout 接続タイムアウト(秒単位)．
     * @throws CameraException
     */
    @Override
    public void setClockTime ( final Date clock, final TimeZone timeZone, final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Void> task = new FutureTask<Void>( new Callable<Void> () {
            // This runs on the executor thread while the caller blocks in task.get(). Any
            // exception thrown here reaches the caller as the cause of an ExecutionException and
            // is wrapped again in a CameraException there.
            @Override public Void call ()
                throws Exception {
                int offsetTime = timeZone.getRawOffset();
                // The daylight saving amount is added only when the given clock itself falls
                // inside daylight time, so the offset matches that instant rather than the current
                // date.
                if ( timeZone.inDaylightTime( clock ) ) {
                    offsetTime = offsetTime + timeZone.getDSTSavings();
                }
                // Integer division truncates toward zero, so the sign stays on the hours. For
                // example, UTC+9 gives 32400000 ms, hence 9 hours and 0 minutes, and UTC-3:30
                // gives -12600000 ms, hence -3 hours.
                int offsetHours = ( offsetTime / 1000 ) / 3600;
                // The remainder keeps the offset's sign, so it is made positive because the sign
                // is already carried by the hours. For UTC-3:30, -12600 % 3600 is -1800, divided
                // by 60 is -30, and abs gives 30.
                int offsetMins = Math.abs( ( offsetTime / 1000 % 3600 ) / 60 );

                // 日付のフォーマットを作成する
                SimpleDateFormat format = new SimpleDateFormat( "yyyyMMdd'T'HHmmss", Locale.getDefault() );
                // The timestamp is always sent in UTC whatever the device zone is. The local zone
                // reaches the camera only through the separate diff value.
                format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
                String utcTime = format.format( clock ).toString();
                // This builds a signed two-digit hour followed by two-digit minutes. For example,
                // 9 and 0 become "+0900", -3 and 30 become "-0330", and 0 and 0 become "+0000".
                String diff = String.format( "%+03d%02d", offsetHours, offsetMins );

                // リクエストパラメータを生成
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put( "utctime", utcTime );
                params.put( "diff", diff );

                // コネクションを開く
                HttpURLConnection connection = null;
                try {
                    // コネクションを開く
                    connection = openConnectionWithQuery( "set_utctimediff.cgi", params, timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // 接続
                    connectGet( connection );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // レスポンスをデコードせずに読み捨て
                        readResponse( connection );
                    } else {
                        // エラー例外を生成
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    // Network failures are wrapped so the caller only ever sees CameraException.
                    throw new CameraException( e );
                } finally {
                    // コネクションを切る
                    if ( connection != null ) connection.disconnect();
                }
                // The Void task has no result, and returning null only signals completion.
                return null;
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { task.get(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * get_gpsdivunit.cgi が返す divunit の値を取得します．
     *
     * @param timeout タイムアウト(秒単位)．
     * @return divunit の値．
     * @throws CameraException
     */
    @Override
    public int getBatteryLevel ( final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Integer> task = new FutureTask<Integer>( new Callable<Integer>() {
            // The value is read from the divunit element of get_gpsdivunit.cgi.
            @Override public Integer call ()
                throws Exception {
                HttpURLConnection connection = null;

                try {
                    // コネクションを開く
                    connection = openConnection( "get_gpsdivunit.cgi", timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // 接続
                    connectGet( connection );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // mime-type判定
                        String type = connection.getContentType();
                        // The content type must equal "text/xml" exactly. A value with parameters
                        // such as a charset suffix is rejected as an unexpected response.
                        if ( !type.equals( "text/xml" ) ) {
                            // 失敗例外を生成
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 全てのレスポンスを受信
                        byte[] body = readResponse( connection );

                        // レスポンスをデコード
                        int divUnit;
                        LinkedHashMap<String, Object> map = new XmlMapParser().parseXml( body );
                        // A missing element and an unparsable document are treated alike and
                        // reported as a broken response.
                        if (map != null && map.containsKey("divunit")) {
                            // A non-numeric value makes parseInt throw NumberFormatException. That
                            // is not an IOException, so it skips the catch below and reaches the
                            // caller wrapped by the task.get() handler.
                            divUnit = Integer.parseInt( (String)map.get( "divunit" ) );
                        } else {
                            // 失敗例外を生成
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        return divUnit;
                    } else {
                        // エラー例外を生成
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    // コネクションを切る
                    if ( connection != null ) connection.disconnect();
                }
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { return task.get().intValue(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * ファイルへのGPS情報の付与を要求します．
     *
     * @param params POSTで送信するパラメータ文字列．
     * @param timeout タイムアウト(秒単位)．
     * @return カメラが返したファイル情報の一覧．
     * @throws CameraException
     */
    @Override
    public ArrayList<OLYCameraFileInfo> listFiles ( final String params, final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<ArrayList<OLYCameraFileInfo>> task = new FutureTask<ArrayList<OLYCameraFileInfo>>( new Callable<ArrayList<OLYCameraFileInfo>>() {
            // The parameter string is sent as a POST body to req_attachexifgps.cgi, and the
            // text/plain reply is parsed into file entries.
            @Override public ArrayList<OLYCameraFileInfo> call ()
                throws Exception {
                HttpURLConnection connection = null;

                try {
                    // コネクションを開く
                    connection = openConnection( "req_attachexifgps.cgi", timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // POSTでパラメータ送信
                    sendPost( connection, params.getBytes(), "text/plain" );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // mime-type判定
                        String type = connection.getContentType();
                        // Only an exact "text/plain" content type is accepted for this endpoint.
                        if ( !type.equals( "text/plain" ) ) {
                            // 失敗例外を作成
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 全てのレスポンスを受信
                        byte[] body = readResponse( connection );

                        // レスポンスをデコード
                        ArrayList<OLYCameraFileInfo> list = parseFileList( body );
                        // Only a null result from parseFileList is treated as failure. An empty
                        // list is returned to the caller as it is.
                        if (list == null) {
                            // 失敗例外を作成
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }
                        return list;
                    } else {
                        // エラー例外を作成
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    // コネクションを閉じる
                    if ( connection != null ) connection.disconnect();
                }
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { return task.get(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * GPS情報をカメラに保存することを要求します．
     *
     * @param params POSTで送信するGPS情報．
     * @param isAppend trueの場合は追記モード，falseの場合は新規モード．
     * @param clock 日付．
     * @param timeZone 日付の書式化に用いるタイムゾーン．
     * @param timeout タイムアウト(秒単位)．
     * @throws CameraException
     */
    @Override
    public void setDateTime ( final String params, final boolean isAppend, final Date clock, final TimeZone timeZone, final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Void> task = new FutureTask<Void>( new Callable<Void>() {
            // The body is POSTed while mode and date travel in the query string. Both must be
            // present in one request.
            @Override public Void call ()
                throws Exception {
                // 日付のフォーマットを作成する
                SimpleDateFormat format = new SimpleDateFormat( "yyyyMMdd", Locale.getDefault() );
                // Unlike setClockTime, the date here is formatted in the supplied zone rather than
                // UTC. The same instant can therefore give a different day depending on timeZone.
                format.setTimeZone( timeZone );

                // リクエストパラメータを生成
                LinkedHashMap<String, Object> kvs = new LinkedHashMap<String, Object>();
                // true sends "append" and false sends "new".
                kvs.put( "mode", isAppend ? "append" : "new" );
                kvs.put( "date", format.format( clock ) );

                // コネクションを開く
                HttpURLConnection connection = null;
                try {
                    // コネクションを開く
                    connection = openConnectionWithQuery( "req_storegpsinfo.cgi", kvs, timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // POSTでパラメータ送信
                    sendPost( connection, params.getBytes(), "text/plain" );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // レスポンスを受信して読み捨て
                        readResponse( connection );
                    } else {
                        // エラー例外を作成
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    // コネクションを閉じる
                    if ( connection != null ) connection.disconnect();
                }
                return null;
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { task.get(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * 未使用容量の取得を要求します．
     *
     * @param timeout タイムアウト(秒単位)．
     * @return 未使用容量．
     * @throws CameraException
     */
    @Override
    public long getElapsedTime ( final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Long> task = new FutureTask<Long>( new Callable<Long>() {
            // The value is read from the unused element of get_unusedcapacity.cgi as a long.
            @Override public Long call ()
                throws Exception {
                HttpURLConnection connection = null;

                try {
                    // コネクションを開く
                    connection = openConnection( "get_unusedcapacity.cgi", timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // 接続
                    connectGet( connection );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // mime-type判定
                        String type = connection.getContentType();
                        if ( !type.equals( "text/xml" ) ) {
                            // 失敗例外を生成
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 全てのレスポンスを受信
                        byte[] body = readResponse( connection );

                        // レスポンスをデコード
                        LinkedHashMap<String, Object> map = new XmlMapParser().parseXml( body );
                        long remainingTime;
                        if (map != null && map.containsKey("unused")) {
                            // parseLong rejects anything outside the long range or non-numeric,
                            // and that error reaches the caller wrapped in a CameraException.
                            remainingTime = Long.parseLong((String)map.get("unused"));
                        } else {
                            // 失敗例外を生成
                            CameraException e = new CameraException( "The camera has returned a value that is broken or a value of the unexpected." );
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }
                        return remainingTime;
                    } else {
                        // エラー例外を生成
                        CameraException e = new CameraException( describeError( connection ) );
                        new CameraException( connection.getResponseMessage() );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    // コネクションを切る
                    if ( connection != null ) connection.disconnect();
                }
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { return task.get().longValue(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * DCFファイル数の取得を要求します．<br/>
     * このメソッドはスレッドセーフです．
     *
     * @param timeout タイムアウト(秒単位)．
     * @return DCFファイル数．
     * @throws CameraException
     */
    @Override
    public int getZoomLevel ( final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Integer> task = new FutureTask<Integer>( new Callable<Integer>() {
            // The count is read from the dcffile element of get_dcffilenum.cgi.
            @Override public Integer call ()
                throws Exception {
                HttpURLConnection connection = null;

                try {
                    // コネクションを開く
                    connection = openConnection( "get_dcffilenum.cgi", timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // 接続
                    connectGet( connection );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // mime-type判定
                        String type = connection.getContentType();
                        if ( !type.equals( "text/xml" ) ) {
                            // 失敗例外を生成
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 全てのレスポンスを受信
                        byte[] body = readResponse( connection );

                        // レスポンスをデコード
                        int filecount;
                        LinkedHashMap<String, Object> map = new XmlMapParser().parseXml( body );
                        if (map != null && map.containsKey("dcffile")) {
                            filecount = Integer.parseInt( (String)map.get( "dcffile" ) );
                        } else {
                            // 失敗例外を生成
                            CameraException e = new CameraException( "The camera has returned a value that is broken or a value of the unexpected." );
                            OLYCameraLog.d(e.getMessage());
                            throw e;
                        }

                        return filecount;
                    } else {
                        // エラー例外を生成
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    // コネクションを切る
                    if ( connection != null ) connection.disconnect();
                }
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { return task.get().intValue(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * exec_storeimage.cgi を要求し，カメラが返したJPEG画像を取得します．
     *
     * @param timeout タイムアウト(秒単位)．
     * @return JPEG画像．
     * @throws CameraException
     */
    @Override
    public Packet getLiveViewFrame ( final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Packet> task = new FutureTask<Packet>( new Callable<Packet>() {
            // This fetches one JPEG from exec_storeimage.cgi and hands back its whole body as a
            // Packet.
            @Override public Packet call ()
                throws Exception {
                HttpURLConnection connection = null;

                try {
                    connection = openConnection( "exec_storeimage.cgi", timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    connectGet( connection );

                    if ( connection.getResponseCode() == 200 ) {
                        String type = connection.getContentType();
                        // Only "image/jpeg" is accepted, and it is checked before any body bytes
                        // are read.
                        if ( !type.equals( "image/jpeg" ) ) {
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        byte[] body = readResponse( connection );
                        // An empty body is rejected even with a 200 status, so a Packet never
                        // wraps zero bytes.
                        if (body == null || body.length == 0) {
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }
                        return new Packet( body );
                    } else {
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    if ( connection != null ) connection.disconnect();
                }
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { return task.get(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * カメラのステータス取得を要求します．
     *
     * @param timeout タイムアウト(秒単位)．
     * @return ステータス情報(マップ)．
     * @throws CameraException
     */
    @Override
    public Map<String, Object> getStatusMap ( final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Map<String, Object>> task = new FutureTask<Map<String, Object>>( new Callable<Map<String, Object>>() {
            // A status code other than 200 is turned into a CameraException built from
            // describeError.
            @Override public Map<String, Object> call ()
                throws Exception {
                HttpURLConnection connection = null;

                try {
                    // コネクションを開く
                    connection = openConnection( "get_state.cgi", timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // 接続
                    connectGet( connection );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // mime-type判定
                        String type = connection.getContentType();
                        if ( !type.equals( "text/xml" ) ) {
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 全てのレスポンスを受信
                        byte[] body = readResponse( connection );

                        // レスポンスをデコード
                        Map<String, Object> map = null;
                        // The parsed document must have a top-level response element holding a
                        // map. Anything else leaves map null and fails below.
                        LinkedHashMap<String, Object> _map = new XmlMapParser().parseXml( body );
                        if (_map != null) {
                            // asMap yields the nested map of the response element, or null when
                            // that element is absent.
                            map = asMap(_map.get("response"));
                        }
                        if (map == null) {
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 戻る
                        return map;
                    } else {
                        // エラーを返す
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    // コネクションを閉じる
                    if ( connection != null ) connection.disconnect();
                }
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { return task.get(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * get_camindstate.cgi が返す状態情報の取得を要求します．<br/>
     * このメソッドはスレッドセーフです．
     *
     * @param timeout タイムアウト(秒単位)．
     * @return 状態情報(マップ)．
     * @throws CameraException
     */
    @Override
    public Map<String, Object> getSettingsMap ( final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Map<String, Object>> task = new FutureTask<Map<String, Object>>( new Callable<Map<String, Object>>() {
            // This reads get_camindstate.cgi, and the rules for content type and layout are the
            // same as for get_state.cgi.
            @Override public Map<String, Object> call ()
                throws Exception {
                HttpURLConnection connection = null;

                try {
                    // コネクションを開く
                    connection = openConnection( "get_camindstate.cgi", timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // 接続
                    connectGet( connection );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // mime-type判定
                        String type = connection.getContentType();
                        if ( !type.equals( "text/xml" ) ) {
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 全てのレスポンスを受信
                        byte[] body = readResponse( connection );

                        // レスポンスをデコード
                        Map<String, Object> map = null;
                        // The same response-element layout as the state query is required here.
                        LinkedHashMap<String, Object> _map = new XmlMapParser().parseXml( body );
                        if (_map != null) {
                            // When the response element is missing, map stays null and the request
                            // is reported as broken.
                            map = asMap(_map.get("response"));
                        }
                        if (map == null) {
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 戻る
                        return map;
                    } else {
                        // エラーを返す
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    // コネクションを閉じる
                    if ( connection != null ) connection.disconnect();
                }
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { return task.get(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }
}
