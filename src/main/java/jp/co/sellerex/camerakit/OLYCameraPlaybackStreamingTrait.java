/*
 * Starts and stops playback streaming of a movie file on the camera and keeps a local flag for
 * whether a video is playing. startPlayingVideo first checks the connection, playback mode and
 * both streamer connections, and refuses a second start while the flag is set. It then validates
 * the path, offset and format map, sends startMovieStream, and sets the flag only after that
 * command succeeds. stopPlayingVideo needs the same connection checks plus the flag, while
 * didStopPlayingVideo sends the stop command with no checks. Both clear the flag only when the
 * command succeeds, and stop() clears it without contacting the camera.
 */
package jp.co.sellerex.camerakit;

import java.util.HashMap;
import java.util.Objects;

/**
 * プレイバックストリーミング関連のコマンドを扱うトレイトクラスです。
 */
public class OLYCameraPlaybackStreamingTrait {
    private OLYCamera.PlaystreamAccessor camera;
    /**
     * The flag is private and changed only by this class's methods, so it records streams started
     * through this instance and is never read back from the camera.
     */
    private boolean playingVideo = false;

    protected OLYCameraPlaybackStreamingTrait(OLYCamera.PlaystreamAccessor camera) {
        Objects.requireNonNull(camera);
        if (!(camera instanceof OLYCamera.PlaystreamAccessor)) {
            throw new IllegalAccessError();
        }

        this.camera = camera;
    }

    /**
     * This method does nothing; unlike stop(), it leaves the playing flag as it is.
     */
    public void start() {
    }

    /**
     * Clears the flag locally without sending any command to the camera.
     */
    public void stop() {
        this.playingVideo = false;
    }

    /**
     * カメラが動画再生中かどうかを返します。
     *
     * @return　カメラが動画再生中なら{@code true}
     */
    public boolean isPlayingVideo() {
        return this.playingVideo;
    }

    /**
     * カメラ上の動画ファイルの再生ストリーミングを開始します。
     * <p>
     * オーディオストリーミング、ビデオストリーミングのいずれのポートにも接続されている場合に本メソッドを呼び出すと、
     * 指定された動画ファイルの再生要求をカメラに送信します。
     *
     * サポートするパラメータは以下の通りです。
     * <ul>
     * <li>audiosample
     *      <ul>
     *          <li>audiosample=48000</li>
     *          <li>audiosample=44100</li>
     *          <li>audiosample=24000</li>
     *          <li>audiosample=22050</li>
     *          <li>audiosample=12000</li>
     *          <li>audiosample=11025</li>
     *      </ul>
     * </li>
     * <li>audiochannel
     *      <ul>
     *          <li>audiochannel=1</li>
     *          <li>audiochannel=2</li>
     *      </ul>
     * </li>
     * <li>videoquality
     *      <ul>
     *          <li>videoquality=vga</li>
     *          <li>videoquality=qvga</li>
     *      </ul>
     * </li>
     * <li>videorate
     *      <ul>
     *          <li>videorate=1 ～ 30</li>
     *      </ul>
     * </li>
     * </ul>
     *
     * @param path 動画ファイルのパス
     * @param offset 再生開始オフセット（秒）
     * @param format フォーマット設定
     * @throws OLYCameraKitException
     *     <ul>
     *     <li>未接続、もしくはプレイバックモードではない場合、オーディオストリーミングまたはビデオストリーミングのいずれかのポートに接続されていない場合</li>
     *     <li>カメラからエラーが返された場合</li>
     *     <li>カメラが応答しない場合</li>
     *     </ul>
     */
    public void startPlayingVideo(final String path, final double offset, HashMap<String, Object> format) throws OLYCameraKitException {

        // チェック
        // >>>>
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        if (!camera.isPlaystreaming()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Playback' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        if (!camera.getVideoStreamer().isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the audio streaming port.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        if (!camera.getFrameStreamer().isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the video streaming port.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        // A second start is refused until stop(), stopPlayingVideo or didStopPlayingVideo clears
        // the flag.
        if (this.playingVideo) {
            OLYCameraKitException e = new OLYCameraKitException("The operation is allowed only when the camera is not playing the video.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        if (path == null) {
            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'path' is invalid.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        // Only a negative offset is refused; 0.0 starts from the beginning of the file.
        if (offset < 0.0d) {
            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'offset' is invalid.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        if (format == null) {
            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'format' is invalid.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        // formatから当メソッドの呼び出しに必要な値を取り出す
        // >>>>
        String sAudioSample = (String)format.get("audiosample");
        // The audiosample, audiochannel and videorate entries are cast to String, so they must be
        // supplied as strings. videoquality goes through String.valueOf and toLowerCase, so "VGA"
        // is accepted and a missing entry becomes "null", which fails its check below.
        String sAudioChannel = (String)format.get("audiochannel");
        String sVideoQuality = String.valueOf(format.get("videoquality")).toLowerCase();
        String sVideoRate = (String)format.get("videorate");
        // <<<<

        // パースする、不十分な場合は例外を投げる
        // >>>>
        final int audioSample;
        final int audioChannel;
        final String videoQuality;
        final int videoRate;
        int i;

        // The sample rate is sent in kHz using integer division: "44100" gives 44, "22050" gives
        // 22 and "11025" gives 11. Any value outside the six listed rates is refused.
        i = parseFormatNumber(sAudioSample);
        if (i == 48000 || i == 44100 || i == 24000 || i == 22050 || i == 12000 || i == 11025) {
            audioSample = i / 1000;
        } else {
            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'format' is invalid.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        // Only mono (1) or stereo (2) passes; a missing or non-numeric entry parses as 0 and is
        // refused.
        i = parseFormatNumber(sAudioChannel);
        if (i == 1 || i == 2) {
            audioChannel = i;
        } else {
            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'format' is invalid.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        if (sVideoQuality.equals("qvga") || sVideoQuality.equals("vga")) {
            videoQuality = sVideoQuality;
        } else {
            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'format' is invalid.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }

        // The rate must be between 1 and 30 inclusive.
        i = parseFormatNumber(sVideoRate);
        if (i <= 30 && i >= 1) {
            videoRate = i;
        } else {
            OLYCameraKitException e = new OLYCameraKitException("The value for parameter 'format' is invalid.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        // <<<<

        // コマンドを発行する
        // >>>>
        try {
            // Audio is requested as "pcm" and video as "jpeg", together with the validated sample
            // rate, channel count and quality.
            camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                @Override
                public Void apply(CameraApi api) throws Exception {
                    api.startMovieStream(
                            path,
                            offset,
                            "pcm",
                            audioSample,
                            audioChannel,
                            "jpeg",
                            videoQuality,
                            10);
                    return null;
                }
            });
        } catch (Exception e) {
            // A failed start leaves the flag false, so the call can be repeated once the cause is
            // gone.
            OLYCameraKitException ce = new OLYCameraKitException(e);
            OLYCameraLog.e(ce.getMessage());
            throw ce;
        }
        // <<<<

        this.playingVideo = true;
    }

    /**
     * 動画の再生を停止します。
     *
     * <p>本メソッドを呼び出すと、再生中の動画を停止するようカメラに命令します。</p>
     *
     * @throws OLYCameraKitException 未接続、プレイバックモードではない、もしくは動画が再生中ではない場合
     */
    public void stopPlayingVideo() throws OLYCameraKitException {

        // チェック
        // >>>>
        if (!camera.isConnected()) {
            OLYCameraKitException e = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        if (!camera.isPlaystreaming()) {
            OLYCameraKitException e = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Playback' mode.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        // Stopping requires the local flag, so it is refused after stop() or didStopPlayingVideo
        // has cleared it.
        if (!playingVideo) {
            OLYCameraKitException e = new OLYCameraKitException("The operation is allowed only when the camera is playing the video.");
            OLYCameraLog.e(e.getMessage());
            throw e;
        }
        // <<<<

        // 処理を実行する
        // >>>>
        try {
            camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                @Override
                public Void apply(CameraApi api) throws Exception {
                    api.stopMovieStream(10);
                    return null;
                }
            });
        } catch (Exception e) {
            OLYCameraKitException ce = new OLYCameraKitException(e);
            OLYCameraLog.e(ce.getMessage());
            throw ce;
        }
        // <<<<

        playingVideo = false;
    }

    /**
     * 動画ストリーミング再生が停止したことを、カメラに伝えます。
     * <p>
     * {@link #stopPlayingVideo()}と異なり、接続状態や再生状態のチェックを行わずにカメラへ停止コマンドを送信します。
     *
     * @throws OLYCameraKitException カメラからエラーが返された場合。
     */
    public void didStopPlayingVideo() throws OLYCameraKitException {

        // 処理を実行する
        // >>>>
        try {
            // No connection, mode or flag checks run here, so the stop command is sent whatever
            // the local state. If the command throws, the flag keeps its value.
            camera.callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                @Override
                public Void apply(CameraApi api) throws Exception {
                    api.stopMovieStream(10);
                    return null;
                }
            });
        } catch (Exception e) {
            OLYCameraKitException ce = new OLYCameraKitException(e);
            OLYCameraLog.e(ce.getMessage());
            throw ce;
        }
        // <<<<

        playingVideo = false;
    }

    /**
     * A missing or non-numeric format entry reads as 0, which every check of startPlayingVideo
     * refuses.
     */
    private static int parseFormatNumber(String value) {
        // At most nine digits are accepted, so parseInt cannot overflow. A sign, decimal point or
        // space, as in "-1" or "44100.0", gives 0.
        return (value != null && value.matches("\\d{1,9}")) ? Integer.parseInt(value) : 0;
    }
}
