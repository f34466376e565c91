// Stands in for the camera device: a plain stand-in so the library's code can run in tests; it is
// not the camera's real firmware.
package jp.co.sellerex.camerakit.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in camera's properties: names and values as the library's tables know them, each with
 * its allowed values. Read-only ones (no allowed values) are set by the stand-in itself.
 */
final class StandInProperties {

    /** Outcome of a set. */
    enum Result { CHANGED, UNCHANGED, UNKNOWN, REFUSED }

    private static final class Property {
        final String initial;
        final List<String> values;
        String value;

        Property(String initial, List<String> values) {
            this.initial = initial;
            this.values = values;
            this.value = initial;
        }
    }

    private final Map<String, Property> properties = new LinkedHashMap<>();

    StandInProperties() {
        define("TAKEMODE", "P", "iAuto P A S M ART movie");
        define("TAKE_DRIVE", "DRIVE_NORMAL", "DRIVE_NORMAL DRIVE_CONTINUE");
        define("EXPOSE_MOVIE_SELECT", "P", "P A S M");
        define("FOCUS_STILL", "FOCUS_SAF", "FOCUS_MF FOCUS_SAF");
        define("FOCUS_MOVIE", "FOCUS_CAF", "FOCUS_MF FOCUS_SAF FOCUS_CAF");
        define("APERTURE", "5.6", "3.5 4.0 4.5 5.0 5.6 6.3 7.1 8.0 9.0 10 11 13 14 16 18 20 22");
        define("SHUTTER", "250", "4\" 3.2\" 2.5\" 2\" 1.6\" 1.3\" 1\" 1.3 1.6 2 2.5 3 4 5 6 8 10 13 15 20"
                + " 25 30 40 50 60 80 100 125 160 200 250 320 400 500 640 800 1000 1250 1600 2000 2500 3200 4000");
        define("EXPREV", "0.0", "-5.0 -4.7 -4.3 -4.0 -3.7 -3.3 -3.0 -2.7 -2.3 -2.0 -1.7 -1.3 -1.0 -0.7 -0.3 0.0"
                + " +0.3 +0.7 +1.0 +1.3 +1.7 +2.0 +2.3 +2.7 +3.0 +3.3 +3.7 +4.0 +4.3 +4.7 +5.0");
        define("ISO", "Auto", "Auto Low 200 250 320 400 500 640 800 1000 1250 1600 2000 2500 3200 4000 5000"
                + " 6400 8000 10000 12800");
        define("WB", "WB_AUTO", "WB_AUTO MWB_FINE MWB_SHADE MWB_CLOUD MWB_LAMP MWB_FLUORESCENCE1 MWB_WATER_1 WB_CUSTOM1");
        define("RAW", "OFF", "OFF ON");
        define("BATTERY_LEVEL", "FULL", null);
        for (String area : new String[] {"TOUCH_EFFECTIVE_AREA", "TOUCH_AE_EFFECTIVE_AREA"}) {
            define(area + "_UPPER_LEFT", "00000000", null);
            define(area + "_LOWER_RIGHT", "00000000", null);
        }
    }

    private void define(String name, String initial, String values) {
        properties.put(name, new Property(initial, (values == null) ? null : Arrays.asList(values.split(" "))));
    }

    String get(String name) {
        Property property = properties.get(name);
        return (property == null) ? null : property.value;
    }

    List<String> values(String name) {
        return properties.get(name).values;
    }

    /** Sets a value as the camera does by itself (read-only ones too); true when it changed. */
    boolean force(String name, String value) {
        Property property = properties.get(name);
        boolean changed = !property.value.equals(value);
        property.value = value;
        return changed;
    }

    /**
     * Sets a value as set_camprop asks: refused when read-only, when not active in the exposure
     * mode (aperture in A and M, shutter in S and M, compensation not in M or iAuto, ISO and white
     * balance not in iAuto) or when the value is not one of the allowed values.
     */
    Result set(String name, String value) {
        Property property = properties.get(name);
        if (property == null) {
            return Result.UNKNOWN;
        }
        if (property.values == null || !property.values.contains(value) || !active(name)) {
            return Result.REFUSED;
        }
        return force(name, value) ? Result.CHANGED : Result.UNCHANGED;
    }

    /** Whether the exposure mode lets the property be set. */
    boolean active(String name) {
        String mode = get("TAKEMODE").equals("movie") ? get("EXPOSE_MOVIE_SELECT") : get("TAKEMODE");
        switch (name) {
            case "APERTURE": return mode.equals("A") || mode.equals("M");
            case "SHUTTER": return mode.equals("S") || mode.equals("M");
            case "EXPREV": return !mode.equals("M") && !mode.equals("iAuto");
            case "ISO": case "WB": return !mode.equals("iAuto");
            default: return true;
        }
    }

    /** Back to the initial values (factory reset); returns the names that changed. */
    List<String> reset() {
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, Property> entry : properties.entrySet()) {
            if (entry.getValue().values != null && force(entry.getKey(), entry.getValue().initial)) {
                changed.add(entry.getKey());
            }
        }
        return changed;
    }

    /** get_camprop com=desc: propname, attribute (getset or get), value and the enum list. */
    String desc(String name) {
        Property property = properties.get(name);
        return "<desc><propname>" + name + "</propname><attribute>" + ((property.values == null) ? "get" : "getset")
                + "</attribute><value>" + property.value + "</value>"
                + ((property.values == null) ? "" : "<enum>" + String.join(" ", property.values) + "</enum>") + "</desc>";
    }
}
