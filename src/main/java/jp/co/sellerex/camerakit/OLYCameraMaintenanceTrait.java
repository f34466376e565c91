/*
 * Runs maintenance commands against a connected camera through a MaintenanceAccessor: Wi-Fi
 * password and Bluetooth resets, level gauge reset or calibration, pixel mapping, factory reset,
 * firmware inquiry and firmware update. Every public method checks the connection first, then the
 * transport where one is required, then maintenance mode, in that order, so the first check that
 * fails decides the error and no command is sent. The synchronous methods log and throw
 * OLYCameraKitException, and wrap any exception raised by callWithCommands in a new one.
 * performPixelMapping and updateFirmware never throw. They run their command sequences in the
 * runnable passed to runOnNotifier and report progress, completion and every failure to an
 * optional ProgressCallback. restoreFactorySettings also clears the property trait's cache once
 * the reset succeeds.
 */
package jp.co.sellerex.camerakit;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import jp.co.sellerex.camerakit.internal.EventQueue;
import jp.co.sellerex.camerakit.internal.PushEvent;
import jp.co.sellerex.camerakit.internal.Response;

/**
 * 保守機能関連のコマンドを扱うトレイトクラスです。
 */
public class OLYCameraMaintenanceTrait {
    /**
     * Accessor through which every check and command in this class reaches the camera; it is set
     * once by the constructor and never reassigned.
     */
    private OLYCamera.MaintenanceAccessor camera;

    /**
     * A null accessor is rejected by Objects.requireNonNull with a NullPointerException before the
     * field is set.
     */
    protected OLYCameraMaintenanceTrait(OLYCamera.MaintenanceAccessor camera) {
        Objects.requireNonNull(camera);
        if (!(camera instanceof OLYCamera.MaintenanceAccessor)) {
            throw new IllegalAccessError();
        }

        this.camera = camera;
    }

    /**
     * Wi-Fi経由でカメラに接続しているとき、カメラのパスワードを既定値もしくはランダムな値にリセットします。
     *
     * @param randomly パスワードをランダムな値にリセットする場合は{@code true}、既定値にリセットする場合は{@code false}
     * @return カメラから返された文字列。
     * @throws OLYCameraKitException
     *     <ul>
     *     <li>Wi-Fiで未接続、または保守モードでない場合</li>
     *     <li>カメラからエラーが返された場合</li>
     *     <li>カメラが応答しない場合</li>
     *     </ul>
     */
    public String resetWiFiPassword(boolean randomly) throws OLYCameraKitException {
        // Checks run in the order connection, Wi-Fi, maintenance mode; the first failure is logged
        // and thrown, and nothing reaches the camera.
        OLYCameraLog.i("randomly=%s", String.valueOf(randomly));

        // チェック
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        if (!camera.isWifi()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        if (!camera.isMaintenance()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Maintenance' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        // コマンドの発行
        // >>>>
        String ret;
        try {
            // The choice between a random and a default reset is made inside the callback, so this
            // single callWithCommands call sends exactly one of the two commands. Any exception
            // from it, checked or not, is rethrown as a new OLYCameraKitException built from it.
            ret = camera.callWithCommands(new OLYCamera.TransformCallback<String, CameraApi>() {
                @Override
                public String apply(CameraApi api) throws Exception {
                    if (randomly) {
                        return api.resetWifiPasswordRandomly(10);
                    } else {
                        return api.resetWifiPasswordToDefault(10);
                    }
                }
            });
        } catch (Exception e) {
            OLYCameraKitException ce = new OLYCameraKitException(e);
            OLYCameraLog.e(ce.getMessage());
            throw ce;
        }
        // A null reply raises AssertionError rather than OLYCameraKitException, so a normal return
        // is always a non-null string.
        if (ret == null) {
            throw new AssertionError();
        }
        // <<<<

        return ret;
    }

    /**
     * カメラのBluetooth設定値を既定値にリセットします。
     *
     * @throws OLYCameraKitException
     *     <ul>
     *     <li>Bluetooth接続ではない、もしくは保守モードではない場合</li>
     *     <li>カメラからエラーが返された場合</li>
     *     <li>カメラが応答しない場合</li>
     *     </ul>
     */
    public void resetBluetoothSettings() throws OLYCameraKitException {
        OLYCameraLog.i("");

        // チェック
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        // This operation requires a Bluetooth LE link, so a Wi-Fi connection fails here even in
        // maintenance mode.
        if (!camera.isBluetoothLe()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Bluetooth LE.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        if (!camera.isMaintenance()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Maintenance' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        // コマンドの発行
        // >>>>
        try {
            // The Void callback returns null and any reply is discarded; only an exception from
            // the command counts as failure.
            camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                @Override
                public Void apply(CameraApi api) throws Exception {
                    api.resetBluetoothSettings(100);
                    return null;
                }
            });
        } catch (Exception e) {
            OLYCameraKitException ce = new OLYCameraKitException(e);
            OLYCameraLog.e(ce.getMessage());
            throw ce;
        }
        // <<<<
    }

    /**
     * カメラのレベルゲージをリセット、もしくはオートキャリブレーションを走らせます。
     *
     * @param calibration オートキャリブレーションを実行する場合は{@code true}
     * @throws OLYCameraKitException
     *     <ul>
     *     <li>未接続、もしくは保守モードではない場合</li>
     *     <li>カメラからエラーが返された場合</li>
     *     <li>カメラが応答しない場合</li>
     *     </ul>
     */
    public void resetLevelGauge(boolean calibration) throws OLYCameraKitException {
        OLYCameraLog.i("calibration=%s", String.valueOf(calibration));

        // チェック
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        // There is no transport check here: any connection type passes as long as maintenance mode
        // is active.
        if (!camera.isMaintenance()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Maintenance' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        // コマンドの発行
        // >>>>
        final String mode = calibration ? "calib" : "reset";
        // mode is fixed as a final local before the callback so the anonymous class can capture
        // it: true sends "calib" and false sends "reset".
        try {
            camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                @Override
                public Void apply(CameraApi api) throws Exception {
                    api.resetLevelGauge(mode, 5);
                    return null;
                }
            });
        } catch (Exception e) {
            OLYCameraKitException ce = new OLYCameraKitException(e);
            OLYCameraLog.e(ce.getMessage());
            throw ce;
        }
        // <<<<
    }

    /**
     * カメラのピクセルマッピングを行います。
     * <p>
     * 処理は別スレッドで実行され、進捗・完了・失敗はリスナーに通知されます。
     *
     * @param listener ピクセルマッピングの進捗と結果の通知を受け取るリスナー
     */
    public void performPixelMapping(OLYCamera.ProgressCallback listener) {
        // A failed precondition is reported to the listener on the caller's thread before anything
        // is scheduled, and the method returns. Nothing is thrown, and with a null listener the
        // failure is only logged.
        OLYCameraLog.i("");

        // チェック
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            if (listener != null) {
                listener.onErrorOccurred(e);
            }
            return;
        }
        if (!camera.isMaintenance()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Maintenance' mode.");
            OLYCameraLog.e(e.getMessage());
            if (listener != null) {
                listener.onErrorOccurred(e);
            }
            return;
        }

        // コマンドの発行
        // >>>>
        camera.runOnNotifier(new Runnable() {

            // From the point where the event queue is started, each return path stops the queue
            // before it reports, so no outcome leaves the queue running.
            @Override
            public void run() {
                // イベントキューの受信を開始する
                // >>>>
                EventQueue eventQueue = camera.getEventWaiter();
                // The queue is started before startPixelMapping is sent, so events pushed by the
                // camera after the command are already being collected.
                eventQueue.start();

                // 本処理を開始する
                // >>>>
                String ret;
                try {
                    ret = camera.callWithCommands(new OLYCamera.TransformCallback<String, CameraApi>() {
                        @Override
                        public String apply(CameraApi api) throws Exception {
                            return api.startPixelMapping(10);
                        }
                    });
                } catch (Exception e) {
                    eventQueue.stop();
                    OLYCameraKitException ce = new OLYCameraKitException(e);
                    OLYCameraLog.e(ce.getMessage());
                    if (listener != null) {
                        listener.onErrorOccurred(ce);
                    }
                    return;
                }
                // Only the exact, case-sensitive reply "OK" counts as acceptance; null or any
                // other text is reported as a rejection.
                if (!"OK".equals(ret)) {
                    eventQueue.stop();
                    OLYCameraKitException e = new OLYCameraKitException("The camera has rejected the operation.");
                    OLYCameraLog.e(e.getMessage());
                    if (listener != null) {
                        listener.onErrorOccurred(e);
                    }
                    return;
                }
                // <<<<

                // カメラからの返事を待つ
                // >>>>
                PushEvent event = null;
                try {
                    // Each poll waits up to 180000 ms (three minutes). A TimeoutException leaves
                    // event null, which is reported below as no response. Events of other types
                    // are skipped, and the loop ends at EndPixelMapping or on a null event.
                    event = eventQueue.poll(180000);
                    while (event != null && event.getType() != PushEvent.EventType.EndPixelMapping) {
                        if (event != null && event.getType() == PushEvent.EventType.ProgressRate) {
                            // ProgressRate payloads are cast to Response.ProcessingResponse, and
                            // their ratio is passed on unchanged as the progress value.
                            float rate = ((Response.ProcessingResponse)event.getPayload()).getRatio();
                            if (listener != null) {
                                listener.onProgress(new LiveViewFrame(rate, false));
                            }
                        }
                        event = eventQueue.poll(180000);
                    }
                } catch (TimeoutException e) {
                    // TimeoutExceptionをハンドルし、eventにnullを代入して以降の処理へ
                    // >>>>
                    event = null;
                }
                // <<<<

                // 処理をリターンする
                // >>>>
                if (event == null) {
                    eventQueue.stop();
                    OLYCameraKitException e = new OLYCameraKitException("The camera did not respond in time.");
                    OLYCameraLog.e(e.getMessage());
                    if (listener != null) {
                        listener.onErrorOccurred(e);
                    }
                    return;
                }
                // A null payload on the end event counts as a broken reply and is checked before
                // the cast below.
                if (event.getPayload() == null) {
                    eventQueue.stop();
                    OLYCameraKitException e = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
                    OLYCameraLog.e(e.getMessage());
                    if (listener != null) {
                        listener.onErrorOccurred(e);
                    }
                    return;
                }
                // The end event's result must equal lowercase "ok", unlike the uppercase "OK"
                // expected from the start command.
                if (!"ok".equals(((Response.ResultResponse)event.getPayload()).getResult())) {
                    eventQueue.stop();
                    OLYCameraKitException e = new OLYCameraKitException("Executing pixel-mapping failed.");
                    OLYCameraLog.e(e.getMessage());
                    if (listener != null) {
                        listener.onErrorOccurred(e);
                    }
                    return;
                }
                // <<<<

                eventQueue.stop();
                // Completion is reported only after the queue has been stopped, the same order the
                // error paths follow.
                if (listener != null) {
                    listener.onCompleted();
                }
            }
        });
        // <<<<
    }

    /**
     * カメラを設定の初期値に戻します。
     * <p>
     * 本処理に成功した場合、SDKが保持する設定値のキャッシュが削除されます。
     *
     * @throws OLYCameraKitException
     *     <ul>
     *     <li>未接続、もしくは保守モードではない場合</li>
     *     <li>カメラからエラーが返された場合</li>
     *     <li>カメラが応答しない場合</li>
     *     </ul>
     */
    public void restoreFactorySettings() throws OLYCameraKitException {
        OLYCameraLog.i("");

        // チェック
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        if (!camera.isMaintenance()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Maintenance' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        // コマンドの発行
        // >>>>
        try {
            // If the command throws, the catch exits the method and the property cache is left
            // untouched; the cache is cleared only after a successful reset.
            camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                @Override
                public Void apply(CameraApi api) throws Exception {
                    api.restoreFactorySettings(10);
                    return null;
                }
            });
        } catch (Exception e) {
            OLYCameraKitException ce = new OLYCameraKitException(e);
            OLYCameraLog.e(ce.getMessage());
            throw ce;
        }
        // <<<<

        // キャッシュクリア
        camera.getPropertyTrait().clearCacheAll();
    }

    /**
     * カメラのファームウェアバージョンを表す文字列情報を取得します。
     *  <p>
     *  本メソッドは、{@code Body}、 {@code Lens}、 {@code Flash}、および {@code mode} の4つのキーを持つディクショナリを返します。
     *
     *  @return バージョン文字列を格納したディクショナリ
     *  @throws OLYCameraKitException
     *    <ul>
     *    <li>Wi-Fiで未接続、もしくは保守モードではない場合</li>
     *    <li>カメラからエラーが返された場合</li>
     *    <li>カメラが応答しない場合</li>
     *    </ul>
     */
    public Map<String, Object> inquireFirmwareInformation() throws OLYCameraKitException {
        OLYCameraLog.i("");

        // チェック
        // >>>>
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        if (!camera.isWifi()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        if (!camera.isMaintenance()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Maintenance' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        // <<<<

        // コマンドの発行
        // >>>>
        Map<String, Object> info;
        try {
            // Versions and mode come from two separate commands sent in sequence; a failure in
            // either one aborts the whole call before the reply is validated.
            info = camera.callWithCommands(new OLYCamera.TransformCallback<Map<String,Object>, CameraApi>() {
                @Override
                public Map<String, Object> apply(CameraApi api) throws Exception {
                    return api.getFirmwareVersions(10);
                }
            });
        } catch (Exception e) {
            OLYCameraKitException ce = new OLYCameraKitException(e);
            OLYCameraLog.e(ce.getMessage());
            throw ce;
        }

        String mode;
        try {
            mode = camera.callWithCommands(new OLYCamera.TransformCallback<String, CameraApi>() {
                @Override
                public String apply(CameraApi api) throws Exception {
                    return api.getFirmwareMode(10);
                }
            });
        } catch (Exception e) {
            OLYCameraKitException ce = new OLYCameraKitException(e);
            OLYCameraLog.e(ce.getMessage());
            throw ce;
        }
        // <<<<

        if (!info.containsKey("Body") || !info.containsKey("Lens") || !info.containsKey("Flash")) {
            // Body, Lens and Flash must all be present as keys, and a missing one is treated as a
            // broken reply. The mode string from the second command is not checked.
            OLYCameraKitException e = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        // A fresh map holds exactly these four keys. Any other entries in the camera's reply are
        // dropped, and each value is the same object the reply held.
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("Body", info.get("Body"));
        ret.put("Lens", info.get("Lens"));
        ret.put("Flash", info.get("Flash"));
        ret.put("mode", mode);
        return ret;
    }

    /**
     * カメラのファームウェアを更新します。
     * <p>
     * 処理は別スレッドで実行され、ファームウェアのバイナリデータを転送して更新を行います。
     * 進捗・完了・失敗はリスナーに通知されます。
     *
     * @param firmware ファームウェアのバイナリデータ
     * @param listener ファームウェア更新の進捗と結果を受け取るリスナー
     */
    public void updateFirmware(final byte[] firmware, final OLYCamera.ProgressCallback listener) {
        // The usual checks run here, plus a check of the firmware array. Every failure goes to the
        // listener instead of being thrown.
        OLYCameraLog.i("");

        // チェック
        // >>>>
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            if (listener != null) {
                listener.onErrorOccurred(e);
            }
            return;
        }
        if (!camera.isWifi()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(e.getMessage());
            if (listener != null) {
                listener.onErrorOccurred(e);
            }
            return;
        }
        if (!camera.isMaintenance()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Maintenance' mode.");
            OLYCameraLog.e(e.getMessage());
            if (listener != null) {
                listener.onErrorOccurred(e);
            }
            return;
        }
        // A null or zero-length image is refused before runOnNotifier, so the camera never
        // receives beginFirmwareUpdate for it.
        if (firmware == null || firmware.length == 0) {
            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'firmware' is invalid.");
            OLYCameraLog.e(e.getMessage());
            if (listener != null) {
                listener.onErrorOccurred(e);
            }
            return;
        }
        // <<<<

        camera.runOnNotifier(new Runnable() {

            // Progress runs 0.0 before beginFirmwareUpdate, 0.05 before the first chunk, up to
            // about 0.90 after the last chunk, 0.95 before finishFirmwareUpdate and 1.0 at the
            // end. A failure at any stage reports one error and returns.
            @Override
            public void run() {

                // 転送の準備を行う
                // >>>>
                if (listener != null) {
                    listener.onProgress(new LiveViewFrame(0.0f, false));
                }
                try {
                    camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                        @Override
                        public Void apply(CameraApi api) throws Exception {
                            // The camera is given the total image length before any data is sent.
                            api.beginFirmwareUpdate(firmware.length, 10);
                            return null;
                        }
                    });
                } catch (Exception e) {
                    OLYCameraKitException ce = new OLYCameraKitException(e);
                    OLYCameraLog.e(ce.getMessage());
                    if (listener != null) {
                        listener.onErrorOccurred(ce);
                    }
                    return;
                }
                // <<<<

                // バイナリデータを転送する
                // >>>>
                if (listener != null) {
                    listener.onProgress(new LiveViewFrame(0.1f * 0.5f, false));
                }
                // Chunks hold at most 0x100000 bytes (1,048,576), and chunkCount rounds up. For
                // example, a 2,500,000-byte image gives (2,500,000 + 1,048,575) / 1,048,576 = 3
                // chunks, at offsets 0, 1,048,576 and 2,097,152.
                final int MAX_CHUNK_SIZE = 0x100000;
                int chunkCount = (firmware.length + MAX_CHUNK_SIZE - 1) / MAX_CHUNK_SIZE;
                chunkLoop: for (int i = 0; i < chunkCount; ++i) {

                    final int offset = i * MAX_CHUNK_SIZE;
                    // The end index is the offset plus either a full chunk or the remainder, so
                    // the last copy stops exactly at firmware.length. In the 3-chunk example the
                    // last chunk is 2,500,000 - 2,097,152 = 402,848 bytes.
                    final byte[] chunk = Arrays.copyOfRange(firmware,
                            offset,
                            offset + (offset + MAX_CHUNK_SIZE > firmware.length ?
                                    firmware.length - offset : MAX_CHUNK_SIZE)
                            );

                    // Each chunk gets up to 10 attempts. A successful send breaks out of the retry
                    // loop. A failure increments retry, and continue returns to the always-true
                    // loop condition to send the same chunk again. The tenth failure reports that
                    // exception and ends the update.
                    int retry = 0;
                    do {
                        try {
                            camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                                @Override
                                public Void apply(CameraApi api) throws Exception {
                                    api.sendFirmwareData(offset, chunk, 10);
                                    return null;
                                }
                            });
                            break;
                        } catch (Exception e) {
                            retry += 1;
                            if (retry < 10) {
                                continue;
                            }
                            OLYCameraKitException ce = new OLYCameraKitException(e);
                            OLYCameraLog.e(ce.getMessage());
                            if (listener != null) {
                                listener.onErrorOccurred(ce);
                            }
                            return;
                        }
                    } while (true);

                    if (listener != null) {
                        // After chunk i, progress is (i + 1) / chunkCount scaled by about 0.85 and
                        // offset by 0.05. With 3 chunks the values are about 0.33, 0.62 and 0.90.
                        listener.onProgress(new LiveViewFrame((float)(i + 1) / (float)chunkCount * 0.84999996f + 0.05f, false));
                    }
                }
                // <<<<

                // 転送完了後処理を行う
                // >>>>
                try {
                    camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                        @Override
                        public Void apply(CameraApi api) throws Exception {
                            api.endFirmwareTransfer(10);
                            return null;
                        }
                    });
                } catch (Exception e) {
                    OLYCameraKitException ce = new OLYCameraKitException(e);
                    OLYCameraLog.e(ce.getMessage());
                    if (listener != null) {
                        listener.onErrorOccurred(ce);
                    }
                    return;
                }
                // <<<<

                // 後処理終了を確認する。カメラが Success を返し次第終了し、Busy 以外の応答では失敗とする。
                // >>>>
                boolean checkComplete = false;
                // The status is polled until more than 180000 ms have passed since start. Elapsed
                // time is checked at the top of each pass, so a poll may still begin just under
                // the limit.
                Date start = new Date();
                checkLoop: while (true) {
                    if (new Date().getTime() - start.getTime() > 180000L) {
                        break checkLoop;
                    }

                    String state;
                    try {
                        state = camera.callWithCommands(new OLYCamera.TransformCallback<String, CameraApi>() {
                            @Override
                            public String apply(CameraApi api) throws Exception {
                                return api.getFirmwareUpdateStatus(10);
                            }
                        });
                    } catch (Exception e) {
                        OLYCameraKitException ce = new OLYCameraKitException(e);
                        OLYCameraLog.e(ce.getMessage());
                        if (listener != null) {
                            listener.onErrorOccurred(ce);
                        }
                        return;
                    }

                    // "Success" ends the wait. "Busy" sleeps 2000 ms and polls again, so no more
                    // than about ninety polls fit in three minutes. Any other status leaves
                    // checkComplete false.
                    if (state.equals("Success")) {
                        checkComplete = true;
                        break;
                    } else if (state.equals("Busy")) {
                        try {
                            // An interrupt during the sleep is reported as a failure and ends the
                            // update.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            OLYCameraKitException ce = new OLYCameraKitException(e);
                            OLYCameraLog.e(ce.getMessage());
                            if (listener != null) {
                                listener.onErrorOccurred(ce);
                            }
                            return;
                        }
                    } else {
                        break checkLoop;
                    }
                }
                // Both a timeout and an unexpected status reach this point, and both produce the
                // same "did not respond" error.
                if (!checkComplete) {
                    OLYCameraKitException e = new OLYCameraKitException("The camera did not respond 'Success' in time.");
                    OLYCameraLog.e(e.getMessage());
                    if (listener != null) {
                        listener.onErrorOccurred(e);
                    }
                    return;
                }
                // <<<<

                // 終了時のチェックを行う
                // >>>>
                if (listener != null) {
                    listener.onProgress(new LiveViewFrame(0.95f, false));
                }
                try {
                    // finishFirmwareUpdate is sent only after the camera has reported "Success".
                    camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                        @Override
                        public Void apply(CameraApi api) throws Exception {
                            api.finishFirmwareUpdate(10);
                            return null;
                        }
                    });
                } catch (Exception e) {
                    OLYCameraKitException ce = new OLYCameraKitException(e);
                    OLYCameraLog.e(ce.getMessage());
                    if (listener != null) {
                        listener.onErrorOccurred(ce);
                    }
                    return;
                }
                // <<<<

                if (listener != null) {
                    // 0.95 plus 0.05 brings progress to 1.0 just before completion is reported.
                    listener.onProgress(new LiveViewFrame(0.95f + 0.05f, false));
                }
                if (listener != null) {
                    listener.onCompleted();
                }
            }
        });
    }

}
