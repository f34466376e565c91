/*
 * Declares the command set a camera connection offers. Every method except isConnected and close
 * takes a double timeout and declares CameraException, so a caller must handle failure on each
 * request. The timeout comes last, except on content transfers, where a ProgressListener follows
 * it. Results come back as strings, numbers, maps of named fields, or a Packet. Several calls also
 * describe their target with an ImageSize, an android.graphics Point, or a Date paired with a
 * TimeZone.
 */
package jp.co.sellerex.camerakit;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.co.sellerex.camerakit.internal.Packet;

public interface CameraApi {
    String stopDrivingZoomLens(double timeout) throws CameraException;

    void endFirmwareTransfer(double timeout) throws CameraException;

    String switchToPlayMaintenanceMode(double timeout) throws CameraException;

    int getGpsDivisionUnit(double timeout) throws CameraException;

    long getUnusedCapacity(double timeout) throws CameraException;

    int getContentCount(double timeout) throws CameraException;

    Packet storeImage(double timeout) throws CameraException;

    Map<String, Object> getDigitalZoomScope(double timeout) throws CameraException;

    Map<String, Object> getCamIndState(double timeout) throws CameraException;

    void stopTakingPicture(double timeout) throws CameraException;

    Packet getRecView(double timeout) throws CameraException;

    Map<String, Object> getState(double timeout) throws CameraException;

    void restoreFactorySettings(double timeout) throws CameraException;

    void lockAutoFocus(double timeout) throws CameraException;

    void clearAutoExposurePoint(double timeout) throws CameraException;

    void lockAutoExposure(double timeout) throws CameraException;

    void unlockAutoExposure(double timeout) throws CameraException;

    Map<String, Object> getFirmwareVersions(double timeout) throws CameraException;

    /**
     * The declared type is LinkedHashMap rather than Map, so iterating the result follows the
     * insertion order of its entries. getPropertyDescription returns the same type for a single
     * name.
     */
    LinkedHashMap<String, Object> getPropertyDescriptionList(double timeout) throws CameraException;

    String resetWifiPasswordRandomly(double timeout) throws CameraException;

    String startPixelMapping(double timeout) throws CameraException;

    String resetWifiPasswordToDefault(double timeout) throws CameraException;

    String eraseAllContents(double timeout) throws CameraException;

    void stopMagnifyingLiveView(double timeout) throws CameraException;

    void stopMovieStream(double timeout) throws CameraException;

    String getFirmwareMode(double timeout) throws CameraException;

    String startDrivingZoomLensToFocalLength(float focalLength, double timeout) throws CameraException;

    String eraseContent(String path, double timeout) throws CameraException;

    String startDrivingZoomLens(String direction, String method, double timeout) throws CameraException;

    /**
     * ImageSize carries a width and a height. Its QVGA, VGA, SVGA and XGA constants fit here and
     * in changeLiveViewSize.
     */
    String switchToRecordingMode(ImageSize imageSize, double timeout) throws CameraException;

    /**
     * Takes the same float scale as startMagnifyingLiveView, plus an android.graphics.Point, whose
     * x and y are ints. Both return a map of fields.
     */
    Map<String, Object> startMagnifyingLiveViewAtPoint(float scale, Point point, double timeout) throws CameraException;

    /**
     * This is the batch form of getPropertyValue. It takes a set of names and returns a
     * String-to-String map, where getPropertyValue returns one String. applySettings takes the
     * same Map<String, String> shape for writing.
     */
    Map<String, String> getPropertyValues(Set<String> names, double timeout) throws CameraException;

    /**
     * Like getResizedImage, getContent, getThumbnail and getScreennail, this call pairs a Packet
     * result with a ProgressListener argument placed after the timeout.
     */
    Packet getLastCapturedImage(double timeout, ProgressListener listener) throws CameraException;

    Packet getResizedImage(String path, float size, double timeout, ProgressListener listener) throws CameraException;

    Packet getContent(String path, boolean flag, double timeout, ProgressListener listener) throws CameraException;

    /**
     * One of two overloads that both take upperLimit. The other overload also takes a Point before
     * it.
     */
    void startTakingPicture(int upperLimit, double timeout) throws CameraException;

    /**
     * The int offset here and beginFirmwareUpdate's int size bound any firmware payload to the int
     * range.
     */
    void sendFirmwareData(int offset, byte[] data, double timeout) throws CameraException;

    void setAutoFocusPoint(Point point, double timeout) throws CameraException;

    void startTakingPicture(Point point, int upperLimit, double timeout) throws CameraException;

    void startMovieStream(String path, double startsec, String audiocodec, int audiosample, int audiochannel, String videocodec, String videoquality, double timeout) throws CameraException;

    /**
     * Returns nothing, so unlike getContent, no Packet comes back as a return value, although it
     * takes the same ProgressListener argument.
     */
    void getLargeContent(String path, double timeout, ProgressListener listener) throws CameraException;

    void resizeMovie(String path, float resize, String quality, double timeout) throws CameraException;

    void prepareMovieStream(String audiomethod, String videomethod, int audioport, int videoport, double timeout) throws CameraException;

    void editRaw(String path, String value, boolean preview, double timeout) throws CameraException;

    /**
     * A java.util.Date holds only an instant, with no zone, so the zone travels as a separate
     * TimeZone argument. setClockTime and postWriteback pair their Dates with a TimeZone the same
     * way.
     */
    void storeGpsInfo(String params, boolean isAppend, Date clock, TimeZone timeZone, double timeout) throws CameraException;

    void setClockTime(Date date, TimeZone timeZone, double timeout) throws CameraException;

    void applySettings(Map<String, String> settings, double timeout) throws CameraException;

    void sendLocationInfo(boolean enabled, String name, double timeout) throws CameraException;

    void postWriteback(byte[] body, Date createDateTime, Date modifyDateTime, TimeZone timeZone, double timeout) throws CameraException;

    boolean isConnected();

    String formatCard(double timeout) throws CameraException;

    String changeLiveViewSize(ImageSize imageSize, double timeout) throws CameraException;

    ArrayList<OLYCameraFileInfo> attachGpsInfo(String params, double timeout) throws CameraException;

    List<OLYCameraFileInfo> getContentList(String directory, double timeout, ProgressListener listener) throws CameraException;

    Map<String, Object> startMagnifyingLiveView(float scale, double timeout) throws CameraException;

    void startPushEvent(int port, double timeout) throws CameraException;

    void setAutoExposurePoint(Point point, double timeout) throws CameraException;

    void setPropertyValue(String name, String value, double timeout) throws CameraException;

    /**
     * Like isConnected, local: it takes no timeout and throws nothing.
     */
    boolean close();

    String switchToStandaloneMode(double timeout) throws CameraException;

    /**
     * Takes an int scale, whereas the magnifying live-view calls take float scales.
     */
    String changeDigitalZoomScale(int scale, double timeout) throws CameraException;

    String changeProtection(String command, String path, double timeout) throws CameraException;

    Packet getThumbnail(String filePath, double timeout, ProgressListener listener) throws CameraException;

    void changeMagnifyingLiveViewScale(float scale, double timeout) throws CameraException;

    void scrollMagnifyingLiveView(String direction, double timeout) throws CameraException;

    String getCommPath(double timeout) throws CameraException;

    Map<String, Object> getMovieFileInfo(String filePath, double timeout) throws CameraException;

    Packet getScreennail(String filePath, double timeout, ProgressListener listener) throws CameraException;

    void startLiveView(int port, double timeout) throws CameraException;

    String getConnectMode(double timeout) throws CameraException;

    void beginFirmwareUpdate(int size, double timeout) throws CameraException;

    void mergeMovies(String filename, double timeout) throws CameraException;

    int getWritableCount(int size, double timeout) throws CameraException;

    String unprotectAllContents(double timeout) throws CameraException;

    LinkedHashMap<String, Object> getPropertyDescription(String name, double timeout) throws CameraException;

    String getPropertyValue(String name, double timeout) throws CameraException;

    void cancelResizingMovie(double timeout) throws CameraException;

    void startRecordingVideo(double timeout) throws CameraException;

    void resetLevelGauge(String command, double timeout) throws CameraException;

    Map<String, Object> getImageInfo(String filePath, double timeout) throws CameraException;

    void stopLiveView(double timeout) throws CameraException;

    void unlockAutoFocus(double timeout) throws CameraException;

    void switchCommPath(String path, double timeout) throws CameraException;

    void powerOff(double timeout) throws CameraException;

    void stopPushEvent(double timeout) throws CameraException;

    void stopRecordingVideo(double timeout) throws CameraException;

    void clearAutoFocusPoint(double timeout) throws CameraException;

    void finishFirmwareUpdate(double timeout) throws CameraException;

    void exitMovieStream(double timeout) throws CameraException;

    void cancelMergingMovies(double timeout) throws CameraException;

    Packet getRawEditPreview(double timeout) throws CameraException;

    String getFirmwareUpdateStatus(double timeout) throws CameraException;

    Map<String, Object> getLiveViewLocation(double timeout) throws CameraException;

    void registerMySet(double timeout) throws CameraException;

    String switchToPlayStreamMode(double timeout) throws CameraException;

    String switchToPlaybackMode(double timeout) throws CameraException;

    String switchToMaintenanceMode(double timeout) throws CameraException;

    Map<String, Object> getWritebackSize(double timeout) throws CameraException;

    void resetBluetoothSettings(double timeout) throws CameraException;
}
