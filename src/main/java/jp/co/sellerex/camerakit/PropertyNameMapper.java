/*
 * Translates camera setting names and values into display names using two lookup tables. Both
 * tables are loaded from CameraKeys once, when the class initializes. An unmapped name is returned
 * unchanged.
 */
package jp.co.sellerex.camerakit;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyNameMapper {
    private static Map<String, String> nameMap;
    private static Map<String, String> valueMap;

    static {
        initMaps();
    }

    private static void initMaps() {
        nameMap = CameraKeys.getSettingDisplayNameMap();
        valueMap = CameraKeys.getValueDisplayNameMap();
    }

    public String mapName(String paramName) {
        OLYCameraLog.i("name=%s", paramName);
        String displayName = nameMap.get(paramName);
        return displayName != null ? displayName : paramName;
    }

    /**
     * Accepts only values shaped like <x/y> with a single slash. The whole string is the lookup
     * key, and the part after the slash is the fallback. For example, an unmapped "<A/B>" gives
     * "B", while "B" alone gives null.
     */
    public String mapValue(String paramValue) {
        OLYCameraLog.i("value=%s", paramValue);
        if (paramValue == null) {
            return null;
        }
        String rawValue = null;
        Matcher matcher = Pattern.compile("^<[^/]+/([^/]+)>$").matcher(paramValue);
        if (matcher.find()) {
            rawValue = matcher.group(1);
        }
        if (rawValue == null) {
            return null;
        }
        String displayName = valueMap.get(paramValue);
        return displayName != null ? displayName : rawValue;
    }
}
