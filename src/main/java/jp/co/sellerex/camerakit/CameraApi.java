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

/**
 * Camera operations; every call taking a timeout blocks up to that time and reports failure as
 * CameraException.
 */
public interface CameraApi {
    String getCameraName(double timeout) throws CameraException;

    void calibrate(double timeout) throws CameraException;

    String getBatteryText(double timeout) throws CameraException;

    int getBatteryLevel(double timeout) throws CameraException;

    long getElapsedTime(double timeout) throws CameraException;

    int getZoomLevel(double timeout) throws CameraException;

    Packet getLiveViewFrame(double timeout) throws CameraException;

    Map<String, Object> getCameraStatus(double timeout) throws CameraException;

    Map<String, Object> getSettingsMap(double timeout) throws CameraException;

    void endSession(double timeout) throws CameraException;

    Packet getPreviewFrame(double timeout) throws CameraException;

    Map<String, Object> getStatusMap(double timeout) throws CameraException;

    void flash(double timeout) throws CameraException;

    void focus(double timeout) throws CameraException;

    void zoomIn(double timeout) throws CameraException;

    void zoomOut(double timeout) throws CameraException;

    void pause(double timeout) throws CameraException;

    Map<String, Object> getDeviceInfo(double timeout) throws CameraException;

    LinkedHashMap<String, Object> getExifData(double timeout) throws CameraException;

    String getFirmwareVersion(double timeout) throws CameraException;

    String getFocusModeText(double timeout) throws CameraException;

    String getLensName(double timeout) throws CameraException;

    String getLensVersion(double timeout) throws CameraException;

    void powerOff(double timeout) throws CameraException;

    void powerOn(double timeout) throws CameraException;

    String getAccessoryInfo(double timeout) throws CameraException;

    String formatAperture(float value, double timeout) throws CameraException;

    String getOptionValue(String name, double timeout) throws CameraException;

    String getFileUrl(String filePath, String userAgent, double timeout) throws CameraException;

    String formatImageSize(ImageSize imageSize, double timeout) throws CameraException;

    Map<String, Object> getFocusPointInfo(float value, Point point, double timeout) throws CameraException;

    Map<String, String> getPropertyValues(Set<String> names, double timeout) throws CameraException;

    /**
     * Transfers report progress through the listener while data is received.
     */
    Packet getFileData(double timeout, ProgressListener listener) throws CameraException;

    Packet getImageWithZoom(String streamName, float zoom, double timeout, ProgressListener listener) throws CameraException;

    Packet getImageWithFlag(String streamName, boolean flag, double timeout, ProgressListener listener) throws CameraException;

    void setMode(int mode, double timeout) throws CameraException;

    void sendCommand(int cmdId, byte[] data, double timeout) throws CameraException;

    void setFocusPoint(Point point, double timeout) throws CameraException;

    void setFocusArea(Point point, int value, double timeout) throws CameraException;

    void setRecordingParams(String name, double value, String format, int width, int height, String option, String extra, double timeout) throws CameraException;

    void setImageOption(String format, double timeout, ProgressListener listener) throws CameraException;

    void setExposureValue(String name, float value, String unit, double timeout) throws CameraException;

    void setCropRegion(String x, String y, int width, int height, double timeout) throws CameraException;

    void setOptionFlag(String name, String value, boolean flag, double timeout) throws CameraException;

    void setDateTime(String tag, boolean flag, Date date, TimeZone timeZone, double timeout) throws CameraException;

    void setClockTime(Date date, TimeZone timeZone, double timeout) throws CameraException;

    /**
     * Each map entry is a property name to value pair sent together in one call.
     */
    void applySettings(Map<String, String> settings, double timeout) throws CameraException;

    void setBooleanProperty(boolean value, String name, double timeout) throws CameraException;

    void sendScheduleData(byte[] data, Date start, Date end, TimeZone timeZone, double timeout) throws CameraException;

    /**
     * Returns state without contacting the camera, so it takes no timeout and throws nothing.
     */
    boolean isConnected();

    String getBodyVersion(double timeout) throws CameraException;

    String getImageSizeName(ImageSize imageSize, double timeout) throws CameraException;

    ArrayList<OLYCameraFileInfo> listFiles(String directory, double timeout) throws CameraException;

    List<OLYCameraFileInfo> listFilesWithFilter(String directory, double timeout, ProgressListener listener) throws CameraException;

    Map<String, Object> getExposureInfo(float value, double timeout) throws CameraException;

    void setIso(int value, double timeout) throws CameraException;

    void setPoint(Point point, double timeout) throws CameraException;

    void setSetting(String streamName, String streamParams, double timeout) throws CameraException;

    /**
     * Like isConnected, a local state query with no timeout.
     */
    boolean isRecording();

    String getCurrentMode(double timeout) throws CameraException;

    String getOptionName(int index, double timeout) throws CameraException;

    String getFileName(String name, String value, double timeout) throws CameraException;

    Packet getFileStream(String filePath, double timeout, ProgressListener listener) throws CameraException;

    void setZoomRatio(float ratio, double timeout) throws CameraException;

    void deleteFile(String name, double timeout) throws CameraException;

    String getModelName(double timeout) throws CameraException;

    Map<String, Object> getFileInfo(String filePath, double timeout) throws CameraException;

    Packet getFileThumbnail(String filePath, double timeout, ProgressListener listener) throws CameraException;

    void setTimer(int value, double timeout) throws CameraException;

    String getPropertyValue(double timeout) throws CameraException;

    void setFocusMode(int mode, double timeout) throws CameraException;

    void setFileName(String name, double timeout) throws CameraException;

    int getOptionIndex(int index, double timeout) throws CameraException;

    String getSerialNumber(double timeout) throws CameraException;

    LinkedHashMap<String, Object> getFileMetadata(String filePath, double timeout) throws CameraException;

    String getValueText(String name, double timeout) throws CameraException;

    void releaseShutter(double timeout) throws CameraException;

    void resetCamera(double timeout) throws CameraException;

    void playFile(String name, double timeout) throws CameraException;

    Map<String, Object> getFileAttributes(String filePath, double timeout) throws CameraException;

    void resume(double timeout) throws CameraException;

    void shutter(double timeout) throws CameraException;

    void uploadFile(String name, double timeout) throws CameraException;

    void startSession(double timeout) throws CameraException;

    void stopLiveView(double timeout) throws CameraException;

    void startMovie(double timeout) throws CameraException;

    void stopMovie(double timeout) throws CameraException;

    void startRecording(double timeout) throws CameraException;

    void lockAutoFocus(double timeout) throws CameraException;

    void unlockAutoFocus(double timeout) throws CameraException;

    Packet getCameraInfo(double timeout) throws CameraException;

    String getShutterSpeedText(double timeout) throws CameraException;

    Map<String, Object> getMenuMap(double timeout) throws CameraException;

    void resetSettings(double timeout) throws CameraException;

    String getVersionText(double timeout) throws CameraException;

    String getProperty(double timeout) throws CameraException;

    String getStatus(double timeout) throws CameraException;

    Map<String, Object> getCaptureInfo(double timeout) throws CameraException;

    void syncClock(double timeout) throws CameraException;
}
