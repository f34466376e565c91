package jp.co.sellerex.camerakit;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides operation with groups of properties the camera has.
 */
public class OLYCameraPropertyTrait {

    private static Map<String, Set<String>> inactiveNamesByMode;
    static {
        loadInactiveNames();
    }

    private OLYCamera.PropertyAccessor camera;
    private Set<String> cameraPropertyNames;
    private Set<String> inactiveNames;
    private Set<String> nonSettableNames;
    private Map<String, List<String>> listCache;
    private Map<String, String> valueCache;
    private Set<String> cachedNames;

    protected OLYCameraPropertyTrait(OLYCamera.PropertyAccessor camera) {
        // The instanceof test only adds a null check, because the parameter type already ensures
        // the type.
        if (camera == null || !(camera instanceof OLYCamera.PropertyAccessor)) {
            throw new IllegalAccessError();
        }

        this.camera = camera;
    }

    private static void loadInactiveNames() {
        inactiveNamesByMode = CameraKeys.getInactiveSettingsByTakeMode();
    }

    /**
     * Prepares the property names and caches.
     *
     * @hide
     * @param names names of all the property supported by the camera
     * @param nonSettableNames names of the properties that cannot be set
     */
    public void setupCameraProperty(Set<String> names, Set<String> nonSettableNames) {

        // Only these property values are ever stored in the value cache; reads of other properties
        // always go to the camera.
        cachedNames = new HashSet<String>() {{
            add("TAKEMODE");
            add("TAKE_DRIVE");
            add("EXPOSE_MOVIE_SELECT");
            add("ISO");
            add("RECENTLY_ART_FILTER");
            add("TOUCH_EFFECTIVE_AREA_UPPER_LEFT");
            add("TOUCH_EFFECTIVE_AREA_LOWER_RIGHT");
            add("TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT");
            add("TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT");
        }};

        listCache = new ConcurrentHashMap<>();
        valueCache = new ConcurrentHashMap<>();
        cameraPropertyNames = names;
        this.nonSettableNames = nonSettableNames;
        // Until the take mode is known, every property is treated as inactive, so
        // canSetCameraProperty returns false for all of them.
        inactiveNames = cameraPropertyNames;
    }

    /**
     * Releases the property names and caches.
     *
     * @hide
     */
    public void teardownCameraProperty() {
        cameraPropertyNames = null;
        inactiveNames = null;
        nonSettableNames = null;
        valueCache = null;
        listCache = null;
    }

    /**
     * Clears cache of all the camera properties values.
     *
     * @hide
     */
    public void clearCacheAll() {
        if (null != valueCache) {
            // Art filter setting values and lists survive a full clear.
            for (String camPropertyName : cameraPropertyNames) {
                if (CameraKeys.getArtFilterSettingNames().contains(camPropertyName)) {
                    continue;
                }
                valueCache.remove(camPropertyName);
            }
        }
        if (null != listCache){
            for(String camPropertyName : cameraPropertyNames){
                if (CameraKeys.getArtFilterSettingNames().contains(camPropertyName)) {
                    continue;
                }
                // Removals lock on the list cache so they cannot run during the aperture fetch in
                // setCameraPropertyValue.
                synchronized (listCache) {
                    listCache.remove(camPropertyName);
                }
            }
        }
    }

    /**
     * Clear the cache of camera properties values.
     *
     * @hide
     * @param names names of the camera properties to clear the cache
     */
    public void clearValueCache(Set<String> names) {
        if (null == names) {
            return;
        }
        if (null != valueCache) {
            for (String camPropertyName : names) {
                valueCache.remove(camPropertyName);
            }
        }
    }

    /**
     * Clear the cache of camera properties value list.
     *
     * @hide
     * @param names names of the camera properties to clear the cache
     */
    public void clearListCache(Set<String> names) {
        if (null == names){
            return;
        }
        if (null != listCache){
            for (String camPropertyName : names) {
                synchronized (listCache) {
                    listCache.remove(camPropertyName);
                }
            }
        }
    }

    /**
     * Gets names of all the properties the camera has.
     *
     * @return names of the camera properties
     */
    public Set<String> getCameraPropertyNames() {
        return Collections.unmodifiableSet(cameraPropertyNames);
    }

    /**
     * Gets a list of values that is acceptable by the specific property identified by the 'name'.
     *
     * @param name name of camera property to get value list
     * @return values in a string
     * @throws OLYCameraKitException
     *     <ul>
     *     <li>The instance is not connected to the camera.</li>
     *     <li>The value for parameter {@code name} is invalid.</li>
     *     </ul>
     */
    public List<String> getCameraPropertyValueList(final String name) throws OLYCameraKitException {
        OLYCameraLog.i("name=%s", name);

        // Instance must be connected to the camera.
        if (!camera.isConnected()) {
            OLYCameraKitException x = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Name of property must be contained in the list.
        if (!cameraPropertyNames.contains(name)) {
            OLYCameraKitException x = new OLYCameraKitException("The value for parameter 'name' is invalid.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Get property value list from the cache if cached.
        if (listCache.containsKey(name)) {
            // Filtering runs on every read, so a cached full list still follows the current live
            // view and lens limits.
            return Collections.unmodifiableList(filterValueList(name, listCache.get(name)));
        }

        // Request value list for property due to name.
        Map<String, Object> metadata = null;
        // Over Bluetooth LE the list for BLE_PSWD_ENABLE is built locally and the camera is not
        // asked.
        if (camera.isBluetoothLe() && (name.equals("BLE_PSWD_ENABLE"))) {
            // Over Bluetooth LE only OFF is offered for BLE_PSWD_ENABLE.
            metadata = new HashMap<String, Object>() {{
                put("enum", new ArrayList<String>() {{
                    add("OFF");
                }});
            }};
        } else {
            try {
                metadata = camera.<Map<String, Object>, CameraApi>callWithCommands(new OLYCamera.TransformCallback<Map<String, Object>, CameraApi>() {
                    @Override
                    public Map<String, Object> apply(CameraApi api) throws Exception {
                        return api.getPropertyDescription(name, 10.0);
                    }
                });
            } catch (Exception e) {
                OLYCameraKitException x = new OLYCameraKitException(e);
                OLYCameraLog.e(x.getMessage());
                throw x;
            }
        }

        // Build value list from result and cache it.
        List<String> list = new ArrayList<String>();
        // A missing enum key yields an empty list, which is still cached.
        ArrayList<String> values = ((ArrayList<String>) metadata.get("enum"));
        if (values != null) {
            for (String value : values) {
                PropertyValue v = PropertyValue.of(name, value);
                list.add(v.toTag());
            }
        }
        // The unfiltered list is cached; the filtered copy is only returned.
        listCache.put(name, list);
        return Collections.unmodifiableList(filterValueList(name, list));
    }

    /**
     * Gets the current value of camera property due to the name.
     *
     * @param name name of the camera property
     * @return the current value of camera property
     * @throws OLYCameraKitException
     *      <ul>
     *      <li>The instance is not connected to the camera.</li>
     *      <li>The value for parameter {@code name} is invalid.</li>
     *      <li>The camera has returned an error response.</li>
     *      </ul>
     */
    public String getCameraPropertyValue(final String name) throws OLYCameraKitException {
        OLYCameraLog.i("name=%s", name);

        // Instance must be connected to the camera.
        if (!camera.isConnected()) {
            OLYCameraKitException x = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Name of property must be contained in the list.
        if (!cameraPropertyNames.contains(name)) {
            OLYCameraKitException x = new OLYCameraKitException("The value for parameter 'name' is invalid.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Get property value from the cache if cached.
        if (valueCache.containsKey(name)) {
            String valueForName = valueCache.get(name);
            OLYCameraLog.i("name=%s, cached value=%s", name, valueForName);
            return valueForName;
        }

        // Get property value due to name.
        String value = null;
        final Set<String> bleNameSet = new HashSet<String>() {{
            add("BLE_NAME");
            add("BLE_PSWD");
            add("BLE_PSWD_ENABLE");
        }};
        // Over Bluetooth LE these three names are read through Bluetooth commands; all other names
        // use the regular command path.
        if (camera.isBluetoothLe() && (bleNameSet.contains(name))) {
            try {
                if (name.equals("BLE_NAME")) {
                    value = camera.<String, CameraCommands>callWithBluetoothLe(new OLYCamera.TransformCallback<String, CameraCommands>() {
                        @Override
                        public String apply(CameraCommands commands) throws Exception {
                            return commands.getBleLocalName(10.0);
                        }
                    });
                } else if (name.equals("BLE_PSWD")) {
                    value = camera.<String, CameraCommands>callWithBluetoothLe(new OLYCamera.TransformCallback<String, CameraCommands>() {
                        @Override
                        public String apply(CameraCommands commands) throws Exception {
                            return commands.getPassword(10.0);
                        }
                    });
                } else if (name.equals("BLE_PSWD_ENABLE")) {
                    value = camera.<String, CameraCommands>callWithBluetoothLe(new OLYCamera.TransformCallback<String, CameraCommands>() {
                        @Override
                        public String apply(CameraCommands commands) throws Exception {
                            return commands.isPasswordEnabled(10.0);
                        }
                    });
                } else {
                    // Shouldn't be here.
                    throw new AssertionError();
                }
            } catch (Exception e) {
                OLYCameraKitException x = new OLYCameraKitException(e);
                OLYCameraLog.e(x.getMessage());
                throw x;
            }
        } else {
            try {
                value = camera.<String, CameraApi>callWithCommands(new OLYCamera.TransformCallback<String, CameraApi>() {
                    @Override
                    public String apply(CameraApi api) throws Exception {
                        return api.getPropertyValue(name, 10.0);
                    }
                });
            } catch (Exception e) {
                OLYCameraKitException x = new OLYCameraKitException(e);
                OLYCameraLog.e(x.getMessage());
                throw x;
            }
        }

        // Build the value and cache it.
        PropertyValue v = PropertyValue.of(name, value);
        String stringValue = v.toTag();
        // The value is cached only for names in cachedNames.
        if (cachedNames.contains(name)) {
            valueCache.put(name, stringValue);
        }

        OLYCameraLog.i("name=%s, value=%s", name, stringValue);

        return stringValue;
    }

    /**
     * Gets values of the camera properties due to the specified names.
     *
     * @param names a set of names of the camera properties
     * @return a dictionary of values
     * @throws OLYCameraKitException
     *      <ul>
     *      <li>The instance is not connected with the camera.</li>
     *      <li>The value for parameter {@code names} is invalid.</li>
     *      <li>The operation requires that the instance is connected to the camera over Wi-Fi.</li>
     *      <li>The camera has returned an error response.</li>
     *      </ul>
     */
    public Map<String, String> getCameraPropertyValues(final Set<String> names) throws OLYCameraKitException {
        OLYCameraLog.i("names=%s", names);

        // Instance must be connected to the camera.
        if (!camera.isConnected()) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The instance is not connected to the camera.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Camera must be connected over Wi-Fi.
        if (!camera.isWifi()) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Parameters in names must not be empty.
        if (names == null || names.size() == 0) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The value for parameter 'names' is invalid.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Parameters in names must be contained in the list.
        for (String name : names) {
            if (!cameraPropertyNames.contains(name)) {
                OLYCameraKitException x = new OLYCameraKitException(
                        "The value for parameter 'names' is invalid.");
                OLYCameraLog.e(x.getMessage());
                throw x;
            }
        }

        Map<String , String> tmp = null;
        try {
            tmp = camera.<Map<String, String>, CameraApi>callWithCommands(new OLYCamera.TransformCallback<Map<String, String>, CameraApi>() {
                @Override
                public Map<String, String> apply(CameraApi api) throws Exception {
                    return api.getPropertyValues(names, 10.0);
                }
            });
        } catch (Exception e) {
            OLYCameraKitException x = new OLYCameraKitException(e);
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        Map<String, String> result = new HashMap<>();

        // The result holds only the names the camera returned; a requested name it omits is simply
        // missing from the map.
        for (String name : tmp.keySet()) {
            PropertyValue v = new PropertyValue(name, tmp.get(name));
            result.put(name, v.toTag());
            if (cachedNames.contains(name)) {
                valueCache.put(name, v.toTag());
            }
        }
        return result;
    }

    /**
     * Gets system parameter that indicates the region of camera actual focus range.
     *
     * @return target range
     * @throws OLYCameraKitException
     *      <ul>
     *      <li>The instance is not connected to the camera.</li>
     *      <li>The operation requires that the camera entered {@link OLYCamera.RunMode#Recording} mode.</li>
     *      <li>The operation is allowed only when the live view is starting.</li>
     *      <li>The current value of 'liveViewSize' property is invalid.</li>
     *      <li>The camera has returned a value that is broken or a value of unexpected.</li>
     *      <li>The operation requires that the instance is connected to the camera over Wi-Fi.</li>
     *      </ul>
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public RectF getCameraPropertyValueAutoFocusEffectiveAreaRect()
            throws OLYCameraKitException {
        OLYCameraLog.i("");

        // Instance must be connected to the camera.
        if (!camera.isConnected()) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The instance is not connected to the camera.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Camera must be connected over Wi-Fi.
        if (!camera.isWifi()) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Camera must be entered recording mode.
        if (!camera.isRecordingMode()) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The operation requires that the camera entered " +
                            "'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Live view must be enabled.
        if (!camera.isLiveViewEnabled()) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The operation is allowed only when the live view is starting.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Live view size must be valid.
        ImageSize liveViewSize = camera.getLiveViewSize();
        // A zero dimension would divide by zero in the normalization below.
        if ((liveViewSize == null) ||
                (liveViewSize.getWidth() == 0) || (liveViewSize.getHeight() == 0)) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The value of 'liveViewSize' property is invalid.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Get touch effective upper-left point and ensure its format.
        String upperLeft = PropertyValue.parse(
                getCameraPropertyValue("TOUCH_EFFECTIVE_AREA_UPPER_LEFT")).getData();
        // Each corner must be eight hex digits: four for the horizontal coordinate, then four for
        // the vertical.
        if ((upperLeft == null) || (upperLeft.length() != 8)) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Get touch effective lower-right point and ensure its format.
        String lowerRight = PropertyValue.parse(
                getCameraPropertyValue("TOUCH_EFFECTIVE_AREA_LOWER_RIGHT")).getData();
        if ((lowerRight == null) || lowerRight.length() != 8) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Calculate rectangle of effective region of auto-focus.
        int left, top, right, bottom;
        try {
            // Example: "00A00078" gives left 160 and top 120.
            left = Integer.parseInt(upperLeft.substring(0, 4), 16);
        } catch (NumberFormatException nfe) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }
        try {
            top = Integer.parseInt(upperLeft.substring(4, 8), 16);
        } catch (NumberFormatException nfe) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }
        try {
            right = Integer.parseInt(lowerRight.substring(0, 4), 16);
        } catch (NumberFormatException nfe) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }
        try {
            bottom = Integer.parseInt(lowerRight.substring(4, 8), 16);
        } catch (NumberFormatException nfe) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Normalize effective region.
        RectF rect = new RectF();
        // Coordinates are divided by the live view size to get fractions. Example: left 160 on a
        // width of 640 gives 0.25. Width and height were checked nonzero above, so no division by
        // zero occurs.
        rect.left = (float) left / (float) liveViewSize.getWidth();
        rect.top = (float) top / (float) liveViewSize.getHeight();
        rect.right = (float) right / (float) liveViewSize.getWidth();
        rect.bottom = (float) bottom / (float) liveViewSize.getHeight();
        return rect;
    }

    /**
     * Gets system parameter that indicates the region of camera actual exposure range.
     *
     * @return target range
     * @throws OLYCameraKitException
     *      <ul>
     *      <li>The instance is not connected to the camera.</li>
     *      <li>The operation requires that the camera entered {@link OLYCamera.RunMode#Recording} mode.</li>
     *      <li>The operation is allowed only when the live view is starting.</li>
     *      <li>The current value of 'liveViewSize' property is invalid.</li>
     *      <li>The camera has returned a value that is broken or a value of unexpected.</li>
     *      <li>The operation requires that the instance is connected to the camera over Wi-Fi.</li>
     *      </ul>
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public RectF getCameraPropertyValueAutoExposureEffectiveAreaRect()
            throws OLYCameraKitException {
        OLYCameraLog.i("");

        // Instance must be connected to the camera.
        if (!camera.isConnected()) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The instance is not connected to the camera.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Camera must be connected over Wi-Fi.
        if (!camera.isWifi()) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Camera must be entered recording mode.
        if (!camera.isRecordingMode()) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The operation requires that the camera entered " +
                            "'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Live view must be enabled.
        if (!camera.isLiveViewEnabled()) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The operation is allowed only when the live view is starting.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Live view size must be valid.
        ImageSize liveViewSize = camera.getLiveViewSize();
        if ((liveViewSize == null) ||
                (liveViewSize.getWidth() == 0) || (liveViewSize.getHeight() == 0)) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The value of 'liveViewSize' property is invalid.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Get touch auto-exposure effective upper-left point and ensure its format.
        String upperLeft = PropertyValue.parse(
                getCameraPropertyValue("TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT")).getData();
        // Each corner must be eight hex digits: four for the horizontal coordinate, then four for
        // the vertical.
        if ((upperLeft == null) || (upperLeft.length() != 8)) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Get touch auto-exposure effective lower-right point and ensure its format.
        String lowerRight = PropertyValue.parse(
                getCameraPropertyValue("TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT")).getData();
        if ((lowerRight == null) || lowerRight.length() != 8) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Calculate rectangle of effective region of auto-exposure.
        int left, top, right, bottom;
        try {
            left = Integer.parseInt(upperLeft.substring(0, 4), 16);
        } catch (NumberFormatException nfe) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }
        try {
            top = Integer.parseInt(upperLeft.substring(4, 8), 16);
        } catch (NumberFormatException nfe) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }
        try {
            right = Integer.parseInt(lowerRight.substring(0, 4), 16);
        } catch (NumberFormatException nfe) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }
        try {
            bottom = Integer.parseInt(lowerRight.substring(4, 8), 16);
        } catch (NumberFormatException nfe) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Normalize effective region.
        RectF rect = new RectF();
        // Coordinates are divided by the live view size to get fractions, same as the auto-focus
        // rectangle.
        rect.left = (float) left / (float) liveViewSize.getWidth();
        rect.top = (float) top / (float) liveViewSize.getHeight();
        rect.right = (float) right / (float) liveViewSize.getWidth();
        rect.bottom = (float) bottom / (float) liveViewSize.getHeight();
        return rect;
    }

    /**
     * Check whether a property is available at current state.
     *
     * @param name the name of camera property
     * @return if value can set return true,if not return false
     */
    public boolean canSetCameraProperty(String name) {
        OLYCameraLog.i("name=%s", name);

        // Instance must be connected to the camera.
        if (!camera.isConnected()) {
            return false;
        }

        // Properties can be set only in recording or maintenance mode.
        if (!camera.isRecordingMode() && !camera.isMaintenance()) {
            return false;
        }

        // Name of property must be contained in the list.
        if (!cameraPropertyNames.contains(name)) {
            OLYCameraKitException x = new OLYCameraKitException("The value for parameter 'name' is invalid.");
            OLYCameraLog.e(x.getMessage());
            return false;
        }
        // The property name should be settable.
        if (nonSettableNames.contains(name)) {
            return false;
        }

        // The property name should be enabled.
        if (null != inactiveNames && inactiveNames.contains(name)) {
            return false;
        }

        // Aperture can be set only while the lens mount status is normal.
        if (name.equals("APERTURE")) {
            OLYCameraStatusTrait trait = camera.getStatusTrait();
            String mountStatus = trait.getLensMountStatus();
            if (mountStatus == null) {
                return false;
            }
            // Aperture is settable only while the lens mount status starts with "normal"; a null
            // status also blocks it.
            if (!mountStatus.startsWith("normal")) {
                return false;
            }
        }

        // response true
        return true;
    }

    private boolean validateValue(String name, String value) {
        OLYCameraLog.i("name=%s, value=%s", name, value);

        // Instance must be connected to the camera.
        if (!camera.isConnected()) {
            return false;
        }

        // Value must contain both name and value, and parse them.
        PropertyValue data = PropertyValue.parse(value);
        if (data == null) {
            OLYCameraKitException x = new OLYCameraKitException("The value for parameter 'value' is invalid.");
            OLYCameraLog.e(x.getMessage());
            return false;
        }
        String nameData = data.getName();
        String valueData = data.getData();

        // Name of property in value must be same as the property name given.
        if (nameData == null || !nameData.equals(name)) {
            OLYCameraKitException x = new OLYCameraKitException("The value for parameter 'value' is invalid.");
            OLYCameraLog.e(x.getMessage());
            return false;
        }

        // The property name should be settable.
        if (!canSetCameraProperty(nameData)) {
            return false;
        }

        // Value should be acceptable if the property name is custom one.
        final Set<String> customNames = new HashSet<String>() {{
            add("SSID");
            add("WIFI_PSWD");
            add("BLE_NAME");
            add("BLE_PSWD");
        }};
        if (customNames.contains(nameData)) {
            if (nameData.equals("BLE_NAME")) {
                // A Bluetooth name must have between one and eight characters.
                if (valueData.length() < 1 || valueData.length() > 8) {
                    OLYCameraKitException x = new OLYCameraKitException("The value for parameter 'value' is invalid.");
                    OLYCameraLog.e(x.getMessage());
                    return false;
                }
            } else if (nameData.equals("BLE_PSWD")) {
                // A Bluetooth password must be exactly six digits.
                Pattern pattern = Pattern.compile("^[0-9]{6}$");
                Matcher matcher = pattern.matcher(valueData);
                if (!matcher.matches()) {
                    OLYCameraKitException x = new OLYCameraKitException("The value for parameter 'value' is invalid.");
                    OLYCameraLog.e(x.getMessage());
                    return false;
                }
            } else if (valueData.length() == 0) {
                return false;
            }
        } else {
            // Value should be in the list for other property names.
            List<String> valueList = null;
            try {
                valueList = getCameraPropertyValueList(nameData);
            } catch (OLYCameraKitException x) {
                return false;
            }
            // The full tag is compared against the filtered list, so a value outside the current
            // lens range is rejected.
            if (!valueList.contains(value)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets the current value of property.
     *
     * @param name name of the system property to change
     * @param value value of the system property<br/><br/>
     *              Put '<' and '>' in the both ends of string,
     *              in the form "&lt;NAME/value&gt;".
     * @throws OLYCameraKitException
     *      <ul>
     *      <li>The instance is not connected with the camera.</li>
     *      <li>The operation requires that the camera entered {@link OLYCamera.RunMode#Recording}
     *          mode or {@link OLYCamera.RunMode#Maintenance} mode.</li>
     *      <li>The value for parameter {@code name} is invalid.</li>
     *      <li>The value or property name of the parameter {@code value} is invalid.</li>
     *      <li>Changing the value of the property is not permitted.</li>
     *      <li>The camera has returned an error response.</li>
     *      </ul>
     */
    public void setCameraPropertyValue(final String name, final String value)
            throws OLYCameraKitException {
        OLYCameraLog.i("name=%s, value=%s", name, value);

        // Instance must be connected to the camera.
        if (!camera.isConnected()) {
            OLYCameraKitException x = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Camera must be entered recording mode.
        if (!camera.isRecordingMode() && !camera.isMaintenance()) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode or 'OLYCamera.RunMode#Maintenance' mode.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Name of property must be contained in the list.
        if (!cameraPropertyNames.contains(name)) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The value for parameter 'name' is invalid.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        /*
        * For the aperture, an end value of the filtered list that is missing from the cached
        * full list is replaced by its neighbour in the full list, and validation is skipped.
        */
        final boolean shouldSkipValidation;
        String value_ = value;
        // Only aperture can be remapped, because lens limits added by filterValueList may be
        // missing from the camera's own list.
        if (name.equals("APERTURE")) {
            List<String> valueList = null;
            List<String> cachedValueList = null;
            // Holding the list cache lock while fetching keeps the filtered list and the raw
            // cached list from the same fetch, so a concurrent clear cannot remove the entry
            // between the two reads.
            synchronized (listCache) {
                try {
                    valueList = getCameraPropertyValueList("APERTURE");
                } catch (OLYCameraKitException noop) {
                    // Ignored.
                }
                cachedValueList = listCache.get("APERTURE");
            }
            // A null cached list means the fetch failed or the entry was removed, so no mapping
            // between filtered and full lists is possible.
            if (valueList == null || cachedValueList == null) {
                OLYCameraKitException x = new OLYCameraKitException("The value for parameter 'value' is invalid.");
                OLYCameraLog.e(x.getMessage());
                throw x;
            }

            if (valueList.size() <= 0 || cachedValueList.size() <= 0) {
                shouldSkipValidation = false;
            } else {
                boolean valueShouldInValueList = valueList.contains(value);
                boolean valueShouldInCachedValueList = cachedValueList.contains(value);
                // A value in both lists is sent unchanged after the usual validation.
                if (valueShouldInValueList && valueShouldInCachedValueList) {
                    shouldSkipValidation = false;
                } else if (valueShouldInValueList && !valueShouldInCachedValueList) {
                    if (valueList.get(0).equals(value)) {
                        shouldSkipValidation = true;
                        // A first value absent from the full list is replaced by the full-list
                        // entry just before the second filtered value. Example: full
                        // [2.8,3.5,4.0], filtered [3.2,3.5,4.0], value 3.2 gives 2.8. With a
                        // single filtered value it looks up that value itself, and indexOf -1
                        // falls to the else branch.
                        int nextValueIndex = valueList.size() > 1 ? cachedValueList.indexOf(valueList.get(1)) : cachedValueList.indexOf(valueList.get(0));
                        if (nextValueIndex > 0) {
                            // Index is at least one here, so the step back stays inside the full
                            // list.
                            value_ = cachedValueList.get(nextValueIndex - 1);
                        } else {
                            value_ = cachedValueList.get(nextValueIndex);
                        }
                        OLYCameraLog.d("The value for parameter 'value' has been overwritten to %s.", value_);
                    } else if (valueList.get(valueList.size() - 1).equals(value)) {
                        shouldSkipValidation = true;
                        // The last value mirrors the first: absent from the full list, it becomes
                        // the full-list entry just after the second-to-last filtered value.
                        // Example: full [8.0,11,16], filtered [8.0,11,14], value 14 gives 16.
                        int nextValueIndex = valueList.size() > 1 ? cachedValueList.indexOf(valueList.get(valueList.size() - 2)) : cachedValueList.indexOf(valueList.get(valueList.size() - 1));
                        // Stepping forward only while not on the last full-list entry keeps the
                        // index in range.
                        if (nextValueIndex < cachedValueList.size() - 1) {
                            value_ = cachedValueList.get(nextValueIndex + 1);
                        } else {
                            value_ = cachedValueList.get(nextValueIndex);
                        }
                        OLYCameraLog.d("The value for parameter 'value' has been overwritten to %s.", value_);
                    } else {
                        shouldSkipValidation = false;
                    }
                } else {
                    shouldSkipValidation = false;
                }
            }
        } else {
            shouldSkipValidation = false;
        }

        // Value must contain both name and value, and parse them.
        PropertyValue data = PropertyValue.parse(value_);
        if (data == null) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The value for parameter 'value' is invalid.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }
        final String nameData = data.getName();
        final String valueData = data.getData();

        // Name of property in value must be same as the property name given.
        if (nameData == null || !nameData.equals(name)) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The value for parameter 'value' is invalid.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Property value must be valid.
        if (!shouldSkipValidation && !validateValue(name, value_)) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "Changing the value of the property is not permitted.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Set property value due to the name.
        try {
            final Set<String> bleNameSet = new HashSet<String>() {{
                add("BLE_NAME");
                add("BLE_PSWD");
                add("BLE_PSWD_ENABLE");
            }};
            if (camera.isBluetoothLe() && (bleNameSet.contains(nameData))) {
                try {
                    if (name.equals("BLE_NAME")) {
                        camera.<Void, CameraCommands>callWithBluetoothLe(new OLYCamera.TransformCallback<Void, CameraCommands>() {
                            @Override
                            public Void apply(CameraCommands commands) throws Exception {
                                commands.setBleLocalName(valueData, 10.0);
                                return null;
                            }
                        });
                    } else if (name.equals("BLE_PSWD")) {
                        camera.<Void, CameraCommands>callWithBluetoothLe(new OLYCamera.TransformCallback<Void, CameraCommands>() {
                            @Override
                            public Void apply(CameraCommands commands) throws Exception {
                                commands.setPassword(valueData, true, 10.0);
                                return null;
                            }
                        });
                    } else if (name.equals("BLE_PSWD_ENABLE")) {
                        // ON is refused here; only OFF reaches the camera through disablePassword.
                        // Any other value sends nothing and raises no error.
                        if (valueData.equals("ON")) {
                            // Enabling the password is not permitted here.
                            OLYCameraKitException x = new OLYCameraKitException("Changing the value of the property is not permitted.");
                            OLYCameraLog.e(x.getMessage());
                            throw x;
                        } else if (valueData.equals("OFF")) {
                            camera.<Void, CameraCommands>callWithBluetoothLe(new OLYCamera.TransformCallback<Void, CameraCommands>() {
                                @Override
                                public Void apply(CameraCommands commands) throws Exception {
                                    commands.disablePassword(10.0);
                                    return null;
                                }
                            });
                        }
                    } else {
                        // Shouldn't be here.
                        throw new AssertionError();
                    }
                } catch (Exception e) {
                    OLYCameraKitException x = new OLYCameraKitException(e);
                    OLYCameraLog.e(x.getMessage());
                    throw x;
                }
            } else {
                camera.<Void, CameraApi>callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                    @Override
                    public Void apply(CameraApi api) throws Exception {
                        api.setPropertyValue(name, valueData, 10.0);
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            OLYCameraKitException x = new OLYCameraKitException(e);
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Post flow.
        onPropertyChanged(name, value_);

        // Check live view size for movie mode.
        String liveViewVga = PropertyValue.of("TAKEMODE", "movie").toTag();
        // Only a warning is logged; the live view size is not changed.
        if (liveViewVga.equals(value_)) {
            if (!camera.getLiveViewSize().equals(ImageSize.VGA)) {
                OLYCameraLog.w("The size of live-view should be VGA if the camera property " +
                        "TAKEMODE set to movie.");
            }
        }
    }

    /**
     * Sets values of the properties.
     *
     * @param values a dictionary of values
     * @throws OLYCameraKitException
     *      <ul>
     *      <li>The instance is not connected to the camera.</li>
     *      <li>The operation requires that the camera entered {@link OLYCamera.RunMode#Recording}
     *          mode or {@link OLYCamera.RunMode#Maintenance} mode.</li>
     *      <li>The value for parameter {@code values} is invalid.</li>
     *      <li>Values include a status setting property.</li>
     *      <li>The operation requires that the instance is connected to the camera over Wi-Fi.</li>
     *      <li>The camera has returned an error response.</li>
     *      </ul>
     */
    public void setCameraPropertyValues(final Map<String, String> values)
            throws OLYCameraKitException {
        // Instance must be connected to the camera.
        if (!camera.isConnected()) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The instance is not connected to the camera.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Camera must be connected over Wi-Fi.
        if (!camera.isWifi()) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Camera must be entered recording mode.
        if (!camera.isRecordingMode() && !camera.isMaintenance()) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The operation requires that the camera entered " +
                            "'OLYCamera.RunMode#Recording' mode or 'OLYCamera.RunMode#Maintenance' mode.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Parameters in values must not be empty.
        if (values == null || values.size() == 0) {
            OLYCameraKitException x = new OLYCameraKitException(
                    "The value for parameter 'values' is invalid.");
            OLYCameraLog.e(x.getMessage());
            throw x;
        }

        // Parameters in names must be contained in the list.
        HashSet<String> statusSettingNames = CameraKeys.getStatusSettingNames();
        for (String n : values.keySet()) {
            if (!cameraPropertyNames.contains(n)) {
                OLYCameraKitException x = new OLYCameraKitException(
                        "The value for parameter 'values' is invalid.");
                OLYCameraLog.e(x.getMessage());
                throw x;
            }
            // Status setting properties cannot be written through the batch call.
            if (statusSettingNames.contains(n)) {
                OLYCameraKitException x = new OLYCameraKitException(
                        "The value for parameter 'values' is invalid.");
                OLYCameraLog.e(x.getMessage());
                throw x;
            }
        }

        // Values must contain both name and value, and parse them.
        final Map<String, String> values_ = new HashMap<>();
        for (String name : values.keySet()) {
            // Value of the property should be valid format and also its name pair.
            String value = values.get(name);
            PropertyValue data = PropertyValue.parse(value);
            if (data == null) {
                OLYCameraKitException x = new OLYCameraKitException(
                        "The value for parameter 'values' is invalid.");
                OLYCameraLog.e(x.getMessage());
                throw x;
            }
            String nameData = data.getName();
            String valueData = data.getData();
            if (nameData == null || !nameData.equals(name)) {
                OLYCameraKitException x = new OLYCameraKitException(
                        "The value for parameter 'values' is invalid.");
                OLYCameraLog.e(x.getMessage());
                throw x;
            }

            values_.put(name, valueData);
        }

        if (values.containsKey("RECENTLY_ART_FILTER") ||
                values.containsKey("EXPOSE_MOVIE_SELECT")) {
            // TAKEMODE is sent along with RECENTLY_ART_FILTER or EXPOSE_MOVIE_SELECT.
            if (!values.containsKey("TAKEMODE")) {
                // TAKEMODE is added from the current value, so the camera receives it alongside
                // those settings.
                values_.put("TAKEMODE", PropertyValue.parse(getCameraPropertyValue("TAKEMODE")).getData());
            }
        }

        // Order properties in the map due to the sequence above.
        ArrayList<String> propNamesSeq = new ArrayList<String>() {
            private static final long serialVersionUID = 6591497360450862054L;
            {
                add("RECENTLY_ART_FILTER");
                add("EXPOSE_MOVIE_SELECT");
                add("TAKEMODE");
                add("COLORTONE");
                add("RAW");
                add("DESTINATION_FILE");
            }
        };
        final Map<String, String> orderedValues = new LinkedHashMap<>();
        for (String name : propNamesSeq) {
            if (values_.containsKey(name)) {
                orderedValues.put(name, values_.get(name));
                values_.remove(name);
            }
        }
        for (String name : values_.keySet()) {
            orderedValues.put(name, values_.get(name));
        }

        // Set properties and update cache if succeeded or drop cache if failed.
        try {
            camera.<Void, CameraApi>callWithCommands(new OLYCamera.TransformCallback<Void, CameraApi>() {
                @Override
                public Void apply(CameraApi api) throws Exception {
                    api.applySettings(orderedValues, 10.0);
                    return null;
                }
            });
        } catch (Exception e) {
            OLYCameraKitException x = new OLYCameraKitException(e);
            OLYCameraLog.e(x.getMessage());
            // When the batch fails, cached data for every requested name is dropped, except art
            // filter lists and values, so later reads go back to the camera.
            for (String key : values.keySet()) {
                if (CameraKeys.getArtFilterSettingNames().contains(key)) {
                    continue;
                }
                valueCache.remove(key);
                listCache.remove(key);
            }
            // Failing to refresh the inactive names must not replace the original error.
            try {
                updateInactiveCameraPropertyNames();
            } catch (OLYCameraKitException y) {
                // noop
            }
            throw x;
        }

        // Clear cache.
        for (String key : values.keySet()) {
            // TAKEMODE and EXPOSE_MOVIE_SELECT values stay cached here; other values are dropped
            // before the update below.
            if (!key.equals("TAKEMODE")
                    && !key.equals("EXPOSE_MOVIE_SELECT")) {
                valueCache.remove(key);
            }
            if (!CameraKeys.getArtFilterSettingNames().contains(key)) {
                listCache.remove(key);
            }
        }

        // Update value in cache.
        for (String key : values.keySet()) {
            if (cachedNames.contains(key)) {
                // The cache stores the caller's full tag strings, the same form toTag produces.
                valueCache.put(key, values.get(key));
            }
        }

        try {
            updateInactiveCameraPropertyNames();
        } catch (OLYCameraKitException e) {
        }
        // Check live view size for movie mode.
        String liveViewVga = PropertyValue.of("TAKEMODE", "movie").toTag();
        // Reads the cache, so the warning appears only when TAKEMODE is cached as movie.
        if (liveViewVga.equals(valueCache.get("TAKEMODE"))) {
            if (!camera.getLiveViewSize().equals(ImageSize.VGA)) {
                OLYCameraLog.w("The size of live-view should be VGA if the camera property " +
                        "TAKEMODE set to movie.");
            }
        }
    }

    // Filters the value list due to the current camera status.
    private List<String> filterValueList(String name, List<String> result) {
        OLYCameraStatusTrait statusTrait = camera.getStatusTrait();
        List<String> tmpResult = null;
        // <SHUTTER/>
        if(name.equals("SHUTTER")) {
            if (!camera.isLiveViewEnabled()) {
                OLYCameraLog.w("The current list has all values. The list is filtered exactly by starting a live view.");
                return result;
            }
            tmpResult = new ArrayList<>();
            double minShutter = statusTrait.getMinimumShutterSpeed();
            double maxShutter = statusTrait.getMaximumShutterSpeed();
            // NaN limits mean the range is unknown and an empty list is returned.
            if (Double.isNaN(minShutter) || Double.isNaN(maxShutter)) {
                OLYCameraLog.w("The current list is empty. The list is filtered exactly by attaching a lens.");
                return tmpResult;
            }
            for (String v : result) {
                OLYCameraPropertyTrait.PropertyValue data = OLYCameraPropertyTrait.PropertyValue.parse(v);
                String o = data.getData();
                double value = 0;
                // Values ending in a double quote are whole seconds, such as 2" becoming 2.0;
                // other values are the denominator of a fraction, so 250 becomes 1/250 = 0.004
                // seconds.
                if (o.endsWith("\"")) {
                    // seconds
                    value = Float.parseFloat(o.substring(0, o.length() - 1));
                } else {
                    // fraction
                    value = Float.parseFloat(o);
                    // A zero denominator stays zero and is then dropped by the greater-than-zero
                    // check, avoiding a division by zero.
                    if (value != 0)
                        value = 1.0 / value;
                }
                // Negated comparisons keep values exactly on the lens limits.
                if (value > 0 && !(value < minShutter) && !(value > maxShutter)) {
                    tmpResult.add(v);
                }
            }
            return tmpResult;
        }
        // <APERTURE/>
        if (name.equals("APERTURE")) {
            if (!camera.isLiveViewEnabled()) {
                OLYCameraLog.w("The current list has all values. The list is filtered exactly by starting a live view.");
                return result;
            }
            tmpResult = new ArrayList<>();
            Double minApertureDouble = statusTrait.getMinimumApertureValue();
            Double maxApertureDouble = statusTrait.getMaximumApertureValue();
            if (Double.isNaN(minApertureDouble) || Double.isNaN(maxApertureDouble)) {
                OLYCameraLog.w("The current list is empty. The list is filtered exactly by attaching a lens.");
                return tmpResult;
            }
            for (String v : result) {
                OLYCameraPropertyTrait.PropertyValue data = OLYCameraPropertyTrait.PropertyValue.parse(v);
                String o = data.getData();
                double value = 0;
                value = Float.parseFloat(o);
                if (value > 0 && !(value < minApertureDouble) && !(value > maxApertureDouble)) {
                    tmpResult.add(v);
                }
            }
            // Limits are added only when some value already passed, so a lens with no matching
            // value still yields an empty list.
            if (tmpResult.size() > 0) {
                // The lens limits are added as tags when the list holds none of them, with one
                // decimal below 10 and none from 10 up. Example: minimum 3.5 gives
                // "<APERTURE/3.5>", maximum 22.0 gives "<APERTURE/22>".
                String tag = OLYCameraPropertyTrait.PropertyValue.of(name, minApertureDouble < 10.0 ? String.format(Locale.US, "%1.1f", minApertureDouble) : String.format(Locale.US, "%1.0f", minApertureDouble)).toTag();
                if (!tmpResult.contains(tag)) {
                    tmpResult.add(0, tag);
                }
            }
            if (tmpResult.size() > 0) {
                String tag = OLYCameraPropertyTrait.PropertyValue.of(name, maxApertureDouble < 10.0 ? String.format(Locale.US, "%1.1f", maxApertureDouble) : String.format(Locale.US, "%1.0f", maxApertureDouble)).toTag();
                if (!tmpResult.contains(tag)) {
                    tmpResult.add(tag);
                }
            }

            return tmpResult;
        }

        // <EXPREV/>
        if (name.equals("EXPREV")) {
            if (!camera.isLiveViewEnabled()) {
                OLYCameraLog.w("The current list has all values. The list is filtered exactly by starting a live view.");
                return result;
            }
            tmpResult = new ArrayList<>();
            Double minExpDouble = statusTrait.getMinimumExposureCompensation();
            Double maxExpDouble = statusTrait.getMaximumExposureCompensation();
            if (Double.isNaN(minExpDouble) || Double.isNaN(maxExpDouble)) {
                OLYCameraLog.w("The current list is empty. The list is filtered exactly by attaching a lens.");
                return tmpResult;
            }
            for (String v : result) {
                OLYCameraPropertyTrait.PropertyValue data = OLYCameraPropertyTrait.PropertyValue.parse(v);
                String o = data.getData();
                double value = Float.parseFloat(o);
                // Values on the compensation limits are kept; only values strictly outside are
                // dropped.
                if (value < minExpDouble || value > maxExpDouble) {
                    continue;
                }
                tmpResult.add(v);
            }
            return tmpResult;
        }

        // Drop the values that are excluded from the list.
        Set<String> skipValues = CameraKeys.getExcludedValues();
        List<String> remaining = new ArrayList<>();
        for (String value : result) {
            if (skipValues.contains(value)) {
                continue;
            }
            remaining.add(value);
        }
        return remaining;
    }

    private void onPropertyChanged(String name, String value) {
        if (name.equals("TAKEMODE")
                || name.equals("EXPOSE_MOVIE_SELECT")) {
            // Get take-mode value in activation.
            String takemode = null;
            try {
                if (name.equals("TAKEMODE")) {
                    String valueFromExposeMovieSelect = value;
                    String movieTag = PropertyValue.of("TAKEMODE", "movie").toTag();
                    // In movie mode the inactive set is looked up by the EXPOSE_MOVIE_SELECT tag
                    // instead of the TAKEMODE tag.
                    if (valueFromExposeMovieSelect.equals(movieTag)) {
                        // In movie mode the effective take-mode comes from 'EXPOSE_MOVIE_SELECT'.
                        valueFromExposeMovieSelect = getCameraPropertyValue("EXPOSE_MOVIE_SELECT");
                    }
                    takemode = valueFromExposeMovieSelect;
                } else {
                    String valueFromTakemodeProp = getCameraPropertyValue("TAKEMODE");
                    String valueFromExposeMovieSelect = value;
                    String movieTag = PropertyValue.of("TAKEMODE", "movie").toTag();
                    if (valueFromTakemodeProp.equals(movieTag)) {
                        takemode = valueFromExposeMovieSelect;
                    } else {
                        takemode = valueFromTakemodeProp;
                    }
                }
            } catch (OLYCameraKitException x) {
                // A failed read leaves inactiveNames null, which blocks no property.
                takemode = null;
            }

            // Update property names which is inactive for the take-mode.
            inactiveNames = (takemode != null) ? inactiveNamesByMode.get(takemode) : null;
            if (null == inactiveNames) {
                OLYCameraLog.w("Could not update the inactive property name list.");
            }
        }

        if (cachedNames.contains(name)) {
            valueCache.put(name, value);
        }

        // Clear cached property-value and property-value-list
        // when one of these properties has been set.
        Set<String> propNamesListToClearOnSet = new HashSet<String>(Arrays.asList(
                "TAKEMODE",
                "COLORTONE",
                "RECENTLY_ART_FILTER",
                "EXPOSE_MOVIE_SELECT",
                "ASPECT_RATIO"
        ));
        // Changing any of these drops every cached value but this one, and every cached list
        // except art filter lists.
        if (propNamesListToClearOnSet.contains(name)) {
            for (String cameraPropertyName : cameraPropertyNames) {
                if (!cameraPropertyName.equals(name)) {
                    valueCache.remove(cameraPropertyName);
                }

                if (CameraKeys.getArtFilterSettingNames().contains(cameraPropertyName)) {
                    // Value lists of these properties are kept.
                    continue;
                }
                listCache.remove(cameraPropertyName);
            }
        } else if ("SHUTTER".equals(name)){
            // Setting the shutter speed drops the cached ISO list.
            listCache.remove("ISO");
        }
    }

    /**
     * Updates the names of the properties that can not set to the camera currently.
     *
     * @throws OLYCameraKitException <ul>
     *                               <li>When the take-mode values could not be fetched.</li>
     *                               </ul>
     */
    public void updateInactiveCameraPropertyNames() throws OLYCameraKitException {
        // Get take mode value from cache or camera.
        String takemode = null;
        try {
            takemode = getCameraPropertyValue("TAKEMODE");
        } catch (OLYCameraKitException x) {
            throw new OLYCameraKitException(x);
        }
        String exposeTakemode = null;
        try {
            exposeTakemode = getCameraPropertyValue("EXPOSE_MOVIE_SELECT");
        } catch (OLYCameraKitException x) {
            throw new OLYCameraKitException(x);
        }

        // In movie mode the inactive names are keyed by the EXPOSE_MOVIE_SELECT tag.
        if (takemode.equals(PropertyValue.of("TAKEMODE", "movie").toTag())) {
            takemode = exposeTakemode;
        }
        // Update property names which is inactive for the take-mode.
        inactiveNames = (null != takemode) ? inactiveNamesByMode.get(takemode) : null;
        if (null == inactiveNames) {
            OLYCameraLog.w("Could not update the inactive property name list.");
        }
    }

    /**
     * A name and data pair in the tag form "<NAME/data>"; both parts are never null.
     */
    protected final static class PropertyValue {

        private String name;
        private String data;

        public String getName() {
            return name;
        }

        public String getData() {
            return data;
        }

        private PropertyValue(String name, String data) {
            if (name == null) {
                throw new IllegalArgumentException("name could not be null.");
            }
            if (data == null) {
                throw new IllegalArgumentException("data could not be null.");
            }
            this.name = name;
            this.data = data;
        }

        public static PropertyValue of(String name, String data) {
            return new PropertyValue(name, data);
        }

        public static PropertyValue parse(String value) {
            if (value == null) {
                return null;
            }

            // Neither part may be empty or contain a slash, so a value with a slash does not parse
            // and null is returned.
            Pattern pattern = Pattern.compile("^<([^/]+)/([^/]+)>$");
            Matcher matcher = pattern.matcher(value);
            if (!matcher.find()) {
                return null;
            }

            String name = matcher.group(1);
            String data = matcher.group(2);
            return new PropertyValue(name, data);
        }

        public String toTag() {
            return String.format("<%s/%s>", getName(), getData());
        }

        @Override
        public boolean equals(Object anotherObject) {
            if (anotherObject instanceof PropertyValue) {
                PropertyValue another = (PropertyValue)anotherObject;
                return getName().equals(another.getName())
                        && getData().equals(another.getData());
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Hash on the joined string; pairs that join to the same text share a hash while
            // equals still tells them apart.
            String string = getName() + getData();
            return string.hashCode();
        }
    }
}
