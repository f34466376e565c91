package jp.co.sellerex.camerakit;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the property names as string constants, each spelled exactly as its own identifier, plus
 * the lookup tables built when the class is initialized. Because every constant is a compile-time
 * String, code that reads only these constants gets them inlined and never triggers the static
 * block. Only touching one of the static tables below runs initTables.
 */
public class PropertyCodes {
    public static final String AE = "AE";
    public static final String AE_LOCK_STATE = "AE_LOCK_STATE";
    public static final String AF_LOCK_STATE = "AF_LOCK_STATE";
    public static final String ANTI_SHAKE_FOCAL_LENGTH = "ANTI_SHAKE_FOCAL_LENGTH";
    public static final String ANTI_SHAKE_MOVIE = "ANTI_SHAKE_MOVIE";
    public static final String APERTURE = "APERTURE";
    public static final String ART_EFFECT_HYBRID_CROSS_PROCESS = "ART_EFFECT_HYBRID_CROSS_PROCESS";
    public static final String ART_EFFECT_HYBRID_DAYDREAM = "ART_EFFECT_HYBRID_DAYDREAM";
    public static final String ART_EFFECT_HYBRID_DRAMATIC_TONE = "ART_EFFECT_HYBRID_DRAMATIC_TONE";
    /**
     * The string spells FANTASIC rather than FANTASTIC, and the value is what gets compared, not
     * the identifier. Renaming the constant is harmless, but editing the string changes the key,
     * so it has to match wherever the name is used as data.
     */
    public static final String ART_EFFECT_HYBRID_FANTASIC_FOCUS = "ART_EFFECT_HYBRID_FANTASIC_FOCUS";
    public static final String ART_EFFECT_HYBRID_GENTLE_SEPIA = "ART_EFFECT_HYBRID_GENTLE_SEPIA";
    public static final String ART_EFFECT_HYBRID_LIGHT_TONE = "ART_EFFECT_HYBRID_LIGHT_TONE";
    public static final String ART_EFFECT_HYBRID_LIGNE_CLAIR = "ART_EFFECT_HYBRID_LIGNE_CLAIR";
    public static final String ART_EFFECT_HYBRID_MINIATURE = "ART_EFFECT_HYBRID_MINIATURE";
    public static final String ART_EFFECT_HYBRID_PARTCOLOR = "ART_EFFECT_HYBRID_PARTCOLOR";
    public static final String ART_EFFECT_HYBRID_PASTEL = "ART_EFFECT_HYBRID_PASTEL";
    public static final String ART_EFFECT_HYBRID_POPART = "ART_EFFECT_HYBRID_POPART";
    public static final String ART_EFFECT_HYBRID_ROUGH_MONOCHROME = "ART_EFFECT_HYBRID_ROUGH_MONOCHROME";
    public static final String ART_EFFECT_HYBRID_TOY_PHOTO = "ART_EFFECT_HYBRID_TOY_PHOTO";
    public static final String ART_EFFECT_HYBRID_VINTAGE = "ART_EFFECT_HYBRID_VINTAGE";
    /**
     * The TYPE names cover fewer effects than the HYBRID and BRACKET_PICT groups (FANTASIC_FOCUS,
     * GENTLE_SEPIA and LIGHT_TONE have no TYPE entry). A new effect does not have to appear in all
     * three groups.
     */
    public static final String ART_EFFECT_TYPE_CROSS_PROCESS = "ART_EFFECT_TYPE_CROSS_PROCESS";
    public static final String ART_EFFECT_TYPE_DAYDREAM = "ART_EFFECT_TYPE_DAYDREAM";
    public static final String ART_EFFECT_TYPE_DRAMATIC_TONE = "ART_EFFECT_TYPE_DRAMATIC_TONE";
    public static final String ART_EFFECT_TYPE_LIGNE_CLAIR = "ART_EFFECT_TYPE_LIGNE_CLAIR";
    public static final String ART_EFFECT_TYPE_MINIATURE = "ART_EFFECT_TYPE_MINIATURE";
    public static final String ART_EFFECT_TYPE_PARTCOLOR = "ART_EFFECT_TYPE_PARTCOLOR";
    public static final String ART_EFFECT_TYPE_PASTEL = "ART_EFFECT_TYPE_PASTEL";
    public static final String ART_EFFECT_TYPE_POPART = "ART_EFFECT_TYPE_POPART";
    public static final String ART_EFFECT_TYPE_ROUGH_MONOCHROME = "ART_EFFECT_TYPE_ROUGH_MONOCHROME";
    public static final String ART_EFFECT_TYPE_TOY_PHOTO = "ART_EFFECT_TYPE_TOY_PHOTO";
    public static final String ART_EFFECT_TYPE_VINTAGE = "ART_EFFECT_TYPE_VINTAGE";
    public static final String ASPECT_RATIO = "ASPECT_RATIO";
    public static final String AUTO_WB_DENKYU_COLORED_LEAVING = "AUTO_WB_DENKYU_COLORED_LEAVING";
    public static final String BATTERY_LEVEL = "BATTERY_LEVEL";
    public static final String BLE_NAME = "BLE_NAME";
    /**
     * Like WIFI_PSWD, this names a password property. The constant holds only the name, never the
     * password itself.
     */
    public static final String BLE_PSWD = "BLE_PSWD";
    public static final String BLE_PSWD_ENABLE = "BLE_PSWD_ENABLE";
    public static final String BRACKET_PICT_CROSS_PROCESS = "BRACKET_PICT_CROSS_PROCESS";
    public static final String BRACKET_PICT_DAYDREAM = "BRACKET_PICT_DAYDREAM";
    public static final String BRACKET_PICT_DRAMATIC_TONE = "BRACKET_PICT_DRAMATIC_TONE";
    /**
     * Same spelling as ART_EFFECT_HYBRID_FANTASIC_FOCUS above, so the bracket and hybrid names
     * keep the same suffix.
     */
    public static final String BRACKET_PICT_FANTASIC_FOCUS = "BRACKET_PICT_FANTASIC_FOCUS";
    public static final String BRACKET_PICT_GENTLE_SEPIA = "BRACKET_PICT_GENTLE_SEPIA";
    public static final String BRACKET_PICT_LIGHT_TONE = "BRACKET_PICT_LIGHT_TONE";
    public static final String BRACKET_PICT_LIGNE_CLAIR = "BRACKET_PICT_LIGNE_CLAIR";
    public static final String BRACKET_PICT_MINIATURE = "BRACKET_PICT_MINIATURE";
    public static final String BRACKET_PICT_PARTCOLOR = "BRACKET_PICT_PARTCOLOR";
    public static final String BRACKET_PICT_PASTEL = "BRACKET_PICT_PASTEL";
    public static final String BRACKET_PICT_POPART = "BRACKET_PICT_POPART";
    public static final String BRACKET_PICT_ROUGH_MONOCHROME = "BRACKET_PICT_ROUGH_MONOCHROME";
    public static final String BRACKET_PICT_TOY_PHOTO = "BRACKET_PICT_TOY_PHOTO";
    public static final String BRACKET_PICT_VINTAGE = "BRACKET_PICT_VINTAGE";
    public static final String COLORTONE = "COLORTONE";
    public static final String COLOR_CREATOR_COLOR = "COLOR_CREATOR_COLOR";
    public static final String COLOR_CREATOR_VIVID = "COLOR_CREATOR_VIVID";
    public static final String COLOR_PHASE = "COLOR_PHASE";
    public static final String COMPRESSIBILITY_RATIO = "COMPRESSIBILITY_RATIO";
    public static final String CONTINUOUS_SHOOTING_VELOCITY = "CONTINUOUS_SHOOTING_VELOCITY";
    public static final String CONTRAST_FLAT = "CONTRAST_FLAT";
    public static final String CONTRAST_I_FINISH = "CONTRAST_I_FINISH";
    public static final String CONTRAST_MONOCHROME = "CONTRAST_MONOCHROME";
    public static final String CONTRAST_NATURAL = "CONTRAST_NATURAL";
    public static final String CONTRAST_SOFT = "CONTRAST_SOFT";
    public static final String CONTRAST_VIVID = "CONTRAST_VIVID";
    public static final String CUSTOM_WB_KELVIN_1 = "CUSTOM_WB_KELVIN_1";
    public static final String DESTINATION_FILE = "DESTINATION_FILE";
    public static final String EFFECT_LEVEL_I_FINISH = "EFFECT_LEVEL_I_FINISH";
    public static final String EXPOSE_MOVIE_SELECT = "EXPOSE_MOVIE_SELECT";
    public static final String EXPREV = "EXPREV";
    public static final String FACE_SCAN = "FACE_SCAN";
    public static final String FOCUS_MOVIE = "FOCUS_MOVIE";
    public static final String FOCUS_STILL = "FOCUS_STILL";
    public static final String FULL_TIME_AF = "FULL_TIME_AF";
    public static final String GPS = "GPS";
    public static final String IMAGESIZE = "IMAGESIZE";
    public static final String ISO = "ISO";
    public static final String LENS_PRIORITY_ANTI_SHAKE = "LENS_PRIORITY_ANTI_SHAKE";
    public static final String LENS_RESET = "LENS_RESET";
    public static final String MONOTONECOLOR_DRAMATIC_TONE = "MONOTONECOLOR_DRAMATIC_TONE";
    public static final String MONOTONECOLOR_MONOCHROME = "MONOTONECOLOR_MONOCHROME";
    public static final String MONOTONECOLOR_ROUGH_MONOCHROME = "MONOTONECOLOR_ROUGH_MONOCHROME";
    public static final String MONOTONEFILTER_DRAMATIC_TONE = "MONOTONEFILTER_DRAMATIC_TONE";
    public static final String MONOTONEFILTER_MONOCHROME = "MONOTONEFILTER_MONOCHROME";
    public static final String MONOTONEFILTER_ROUGH_MONOCHROME = "MONOTONEFILTER_ROUGH_MONOCHROME";
    public static final String QUALITY_MOVIE = "QUALITY_MOVIE";
    public static final String QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME = "QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME";
    public static final String RAW = "RAW";
    public static final String RECENTLY_ART_FILTER = "RECENTLY_ART_FILTER";
    public static final String RECVIEW = "RECVIEW";
    public static final String SATURATION_LEVEL_FLAT = "SATURATION_LEVEL_FLAT";
    public static final String SATURATION_LEVEL_I_FINISH = "SATURATION_LEVEL_I_FINISH";
    public static final String SATURATION_LEVEL_NATURAL = "SATURATION_LEVEL_NATURAL";
    public static final String SATURATION_LEVEL_SOFT = "SATURATION_LEVEL_SOFT";
    public static final String SATURATION_LEVEL_VIVID = "SATURATION_LEVEL_VIVID";
    public static final String SHARP_FLAT = "SHARP_FLAT";
    public static final String SHARP_I_FINISH = "SHARP_I_FINISH";
    public static final String SHARP_MONOCHROME = "SHARP_MONOCHROME";
    public static final String SHARP_NATURAL = "SHARP_NATURAL";
    public static final String SHARP_SOFT = "SHARP_SOFT";
    public static final String SHARP_VIVID = "SHARP_VIVID";
    public static final String SHUTTER = "SHUTTER";
    public static final String SLEEP = "SLEEP";
    public static final String SOUND_VOLUME_LEVEL = "SOUND_VOLUME_LEVEL";
    public static final String SSID = "SSID";
    public static final String TAKEMODE = "TAKEMODE";
    public static final String TAKE_DRIVE = "TAKE_DRIVE";
    public static final String TONE_CONTROL_HIGH = "TONE_CONTROL_HIGH";
    public static final String TONE_CONTROL_LOW = "TONE_CONTROL_LOW";
    public static final String TONE_CONTROL_MIDDLE = "TONE_CONTROL_MIDDLE";
    public static final String TONE_FLAT = "TONE_FLAT";
    public static final String TONE_I_FINISH = "TONE_I_FINISH";
    public static final String TONE_MONOCHROME = "TONE_MONOCHROME";
    public static final String TONE_NATURAL = "TONE_NATURAL";
    public static final String TONE_SOFT = "TONE_SOFT";
    public static final String TONE_VIVID = "TONE_VIVID";
    public static final String TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT = "TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT";
    public static final String TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT = "TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT";
    public static final String TOUCH_EFFECTIVE_AREA_LOWER_RIGHT = "TOUCH_EFFECTIVE_AREA_LOWER_RIGHT";
    public static final String TOUCH_EFFECTIVE_AREA_UPPER_LEFT = "TOUCH_EFFECTIVE_AREA_UPPER_LEFT";
    public static final String WB = "WB";
    /**
     * The WB_REV and WB_REV_G families run in parallel over the same seven presets, 3000K through
     * AUTO_UNDER_WATER. Adding a preset to one family without the other leaves them out of step.
     */
    public static final String WB_REV_3000K = "WB_REV_3000K";
    public static final String WB_REV_4000K = "WB_REV_4000K";
    public static final String WB_REV_5300K = "WB_REV_5300K";
    public static final String WB_REV_6000K = "WB_REV_6000K";
    public static final String WB_REV_7500K = "WB_REV_7500K";
    public static final String WB_REV_AUTO = "WB_REV_AUTO";
    public static final String WB_REV_AUTO_UNDER_WATER = "WB_REV_AUTO_UNDER_WATER";
    public static final String WB_REV_G_3000K = "WB_REV_G_3000K";
    public static final String WB_REV_G_4000K = "WB_REV_G_4000K";
    public static final String WB_REV_G_5300K = "WB_REV_G_5300K";
    public static final String WB_REV_G_6000K = "WB_REV_G_6000K";
    public static final String WB_REV_G_7500K = "WB_REV_G_7500K";
    public static final String WB_REV_G_AUTO = "WB_REV_G_AUTO";
    public static final String WB_REV_G_AUTO_UNDER_WATER = "WB_REV_G_AUTO_UNDER_WATER";
    public static final String WIFI_CH = "WIFI_CH";
    public static final String WIFI_PSWD = "WIFI_PSWD";
    /**
     * These are not final and start out null. They only hold data once the static block below has
     * run, so reading them from another static initializer that runs before this class's own
     * leaves them null.
     */
    private static HashSet<String> allSettingNames;
    private static HashSet<String> nonSpecialSettingNames;
    private static HashSet<String> statusSettingNames;
    private static HashSet<String> lockStatusSettingNames;
    private static HashSet<String> geniusModeSettingNames;
    private static HashSet<String> artFilterSettingNames;
    /**
     * Maps a name to a set of strings. Keys and values are plain Strings, so a misspelled name
     * simply finds nothing rather than failing to compile.
     */
    private static Map<String, Set<String>> stringSetMap;
    /**
     * settingToPidMap and pidToSettingMap are two directions of one mapping. Changing one without
     * the other makes a round trip through both give a different name.
     */
    private static Map<String, String> settingToPidMap;
    private static Map<String, String> pidToSettingMap;
    private static Map<String, String> lookupTable;
    private static Map<String, String> bitToValueMap;
    private static Map<String, String> settingDisplayNameMap;
    private static Map<String, String> secondaryLookupTable;

    // Fills the sets and maps above.
    static {
        // The JVM runs class initialization once per class loader and makes other threads wait
        // until it finishes, so every reader sees the tables after initTables has filled them. An
        // exception thrown here leaves the class unusable, and each later access fails with
        // NoClassDefFoundError.
        initTables();
    }
}
