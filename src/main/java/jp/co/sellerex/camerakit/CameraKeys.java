/*
 * Holds the vocabulary used to translate camera settings between three text forms: a setting name
 * such as APERTURE, a value key such as "<APERTURE/5.6>", and a protocol string such as
 * "<PID0002/TID01/BIT15>" built from a property id. One static pass fills every set and map when
 * the class is first initialized. After that, each protected getter hands out the live table
 * itself. The sets classify names: all known, status, not settable, art-filter related, and
 * inactive per shooting mode. The forward maps go name to pid and value to bit, and two reverse
 * maps are derived from them by inversion. Two further maps give English display labels.
 */
package jp.co.sellerex.camerakit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Lookup tables of camera setting names, property ids, bit values and display texts.
public class CameraKeys {
/** 設定名 AE */
public static final String AE = "AE";
/** 設定名 AE_LOCK_STATE */
public static final String AE_LOCK_STATE = "AE_LOCK_STATE";
/**
 * 設定名 AF_LOCK_STATE
 */
public static final String AF_LOCK_STATE = "AF_LOCK_STATE";
/**
 * 設定名 ANTI_SHAKE_FOCAL_LENGTH
 */
public static final String ANTI_SHAKE_FOCAL_LENGTH = "ANTI_SHAKE_FOCAL_LENGTH";
/**
 * 設定名 ANTI_SHAKE_MOVIE
 */
public static final String ANTI_SHAKE_MOVIE = "ANTI_SHAKE_MOVIE";
/**
 * 設定名 ART_EFFECT_HYBRID_CROSS_PROCESS
 */
public static final String ART_EFFECT_HYBRID_CROSS_PROCESS = "ART_EFFECT_HYBRID_CROSS_PROCESS";
/**
 * 設定名 ART_EFFECT_HYBRID_DAYDREAM
 */
public static final String ART_EFFECT_HYBRID_DAYDREAM = "ART_EFFECT_HYBRID_DAYDREAM";
/**
 * 設定名 ART_EFFECT_HYBRID_DRAMATIC_TONE
 */
public static final String ART_EFFECT_HYBRID_DRAMATIC_TONE = "ART_EFFECT_HYBRID_DRAMATIC_TONE";
/**
 * 設定名 ART_EFFECT_HYBRID_FANTASIC_FOCUS
 */
public static final String ART_EFFECT_HYBRID_FANTASIC_FOCUS = "ART_EFFECT_HYBRID_FANTASIC_FOCUS";
/**
 * 設定名 ART_EFFECT_HYBRID_GENTLE_SEPIA
 */
public static final String ART_EFFECT_HYBRID_GENTLE_SEPIA = "ART_EFFECT_HYBRID_GENTLE_SEPIA";
/**
 * 設定名 ART_EFFECT_HYBRID_LIGHT_TONE
 */
public static final String ART_EFFECT_HYBRID_LIGHT_TONE = "ART_EFFECT_HYBRID_LIGHT_TONE";
/**
 * 設定名 ART_EFFECT_HYBRID_LIGNE_CLAIR
 */
public static final String ART_EFFECT_HYBRID_LIGNE_CLAIR = "ART_EFFECT_HYBRID_LIGNE_CLAIR";
/**
 * 設定名 ART_EFFECT_HYBRID_MINIATURE
 */
public static final String ART_EFFECT_HYBRID_MINIATURE = "ART_EFFECT_HYBRID_MINIATURE";

/**
 * Includes names that have no pid in settingToPidMap: ANTI_SHAKE_FOCAL_LENGTH, DESTINATION_FILE,
 * SSID, WIFI_CH and the four TOUCH_* names. So membership here does not guarantee that a pid
 * lookup succeeds. Conversely, BLE_NAME, BLE_PSWD, BLE_PSWD_ENABLE, LENS_RESET and SLEEP have pids
 * but are absent from this set.
 */
private static HashSet<String> allSettingNames;
/**
 * Equals allSettingNames minus eight names: ANTI_SHAKE_FOCAL_LENGTH, DESTINATION_FILE, SSID,
 * WIFI_CH and the four TOUCH_*_EFFECTIVE_AREA_* names. Checked entry by entry, every other name of
 * the larger set appears here as well.
 */
private static HashSet<String> nonSpecialSettingNames;
/**
 * Nine names. Among them is WIFI_PSWD, which is in no other name set of this class; it has a
 * display label but no pid and no value entries.
 */
private static HashSet<String> statusSettingNames;
/**
 * Three names, all of them also in statusSettingNames: the two lock states and BATTERY_LEVEL. Each
 * still has a pid and bit strings, so values read from the camera for these names can be decoded
 * through bitToValueMap.
 */
private static HashSet<String> nonSettableSettingNames;
/**
 * Holds value keys in "<SETTING/VALUE>" form, not bare setting names. Its content is settled once
 * while the class initializes, depending on UserRoles.isNotAdmin() at that moment.
 */
private static HashSet<String> excludedValues;
/**
 * Membership: every ART_EFFECT_* and BRACKET_PICT_* name, the CONTRAST_*, SHARP_*,
 * SATURATION_LEVEL_* and MONOTONE* families, COLOR_PHASE, EFFECT_LEVEL_I_FINISH and
 * RECENTLY_ART_FILTER. It also includes the two mode selectors TAKEMODE and EXPOSE_MOVIE_SELECT,
 * and TONE_VIVID alone among the TONE_* names.
 */
private static HashSet<String> artFilterSettingNames;
/**
 * Keyed by a shooting-mode value key. The value is the set of setting names listed as inactive in
 * that mode; membership is tested with contains on a bare setting name.
 */
private static Map<String, Set<String>> inactiveSettingsByTakeMode;
/**
 * Maps a setting name to a property id written as "PID" plus four hex digits. That same id text is
 * the first component of every bit string in valueToBitMap for the setting. For example, APERTURE
 * gives PID0002, and "<APERTURE/2.8>" gives "<PID0002/TID01/BIT09>". The two tables are linked
 * only by this text, so changing a pid means editing both maps.
 */
private static Map<String, String> settingToPidMap;
/**
 * Reverse of settingToPidMap. It is built by looping over that map rather than written out, so it
 * follows any pid added or changed there without a second edit.
 */
private static Map<String, String> pidToSettingMap;
/**
 * Maps a value key "<SETTING/VALUE>" to a bit string "<PIDxxxx/TIDnn/BITnn>". Only the values
 * listed can be translated. For example, "<APERTURE/3.0>" is not a key, so get returns null rather
 * than a nearby stop.
 */
private static Map<String, String> valueToBitMap;
/**
 * Reverse of valueToBitMap. Bit positions skipped in the forward table have no key here, so
 * decoding them returns null. For example, BIT02 of PID0004 is skipped, because AE uses only
 * BIT01, BIT03 and BIT06.
 */
private static Map<String, String> bitToValueMap;
/**
 * Labels repeat across settings. The six CONTRAST_* names all map to "Contrast", and TAKEMODE and
 * EXPOSE_MOVIE_SELECT both map to "Shooting Mode", so a label cannot be turned back into one
 * setting name.
 */
private static Map<String, String> settingDisplayNameMap;
/**
 * Covers fewer values than valueToBitMap. APERTURE, SHUTTER, ISO, EXPREV, CUSTOM_WB_KELVIN_1, the
 * CONTRAST_*, SHARP_*, SATURATION_LEVEL_* and WB_REV_* families and others have no labels, so get
 * returns null for them. Values of DESTINATION_FILE and WIFI_CH appear only in this map.
 */
private static Map<String, String> valueDisplayNameMap;

// Fills the sets and maps above.
static {
	// Runs when the JVM initializes the class, before any static getter body can execute. If
	// anything inside throws, including the role check, initialization fails with
	// ExceptionInInitializerError, and later uses of the class fail with NoClassDefFoundError.
	initTables();
}

/**
 * Builds every lookup table of this class in one pass; each field stays null until this method has
 * run; the static block above runs it before any getter can. Calling it again replaces every table
 * with a fresh instance, and callers still holding an old one keep the old contents.
 */
private static void initTables() {

	// Uses double-brace initialization: each table is an anonymous subclass of HashSet or HashMap
	// whose instance initializer calls add or put. The objects behave as ordinary hash collections
	// for contains, get and equals, but getClass() returns the anonymous class rather than HashSet
	// or HashMap.
	allSettingNames = new HashSet<String>() {{
		add(AE);
		add(AE_LOCK_STATE);
		add(AF_LOCK_STATE);

		// Listed here and in settingDisplayNameMap only. It has no pid and no value entries, and
		// it is left out of nonSpecialSettingNames.
		add(ANTI_SHAKE_FOCAL_LENGTH);

		add(ANTI_SHAKE_MOVIE);

		// Most names are string literals rather than the constants declared above. A misspelling
		// in any copy silently creates a separate key, so every table that repeats a name must
		// spell it exactly the same way.
		add("APERTURE");

		add(ART_EFFECT_HYBRID_CROSS_PROCESS);
		add(ART_EFFECT_HYBRID_DAYDREAM);
		add(ART_EFFECT_HYBRID_DRAMATIC_TONE);
		add(ART_EFFECT_HYBRID_FANTASIC_FOCUS);
		add(ART_EFFECT_HYBRID_GENTLE_SEPIA);
		add(ART_EFFECT_HYBRID_LIGHT_TONE);
		add(ART_EFFECT_HYBRID_LIGNE_CLAIR);
		add(ART_EFFECT_HYBRID_MINIATURE);
		add("ART_EFFECT_HYBRID_PARTCOLOR");
		add("ART_EFFECT_HYBRID_PASTEL");
		add("ART_EFFECT_HYBRID_POPART");
		add("ART_EFFECT_HYBRID_ROUGH_MONOCHROME");
		add("ART_EFFECT_HYBRID_TOY_PHOTO");
		add("ART_EFFECT_HYBRID_VINTAGE");

		add("ART_EFFECT_TYPE_CROSS_PROCESS");
		add("ART_EFFECT_TYPE_DAYDREAM");
		add("ART_EFFECT_TYPE_DRAMATIC_TONE");
		add("ART_EFFECT_TYPE_LIGNE_CLAIR");
		add("ART_EFFECT_TYPE_MINIATURE");
		add("ART_EFFECT_TYPE_PARTCOLOR");
		add("ART_EFFECT_TYPE_PASTEL");
		add("ART_EFFECT_TYPE_POPART");
		add("ART_EFFECT_TYPE_ROUGH_MONOCHROME");
		add("ART_EFFECT_TYPE_TOY_PHOTO");
		add("ART_EFFECT_TYPE_VINTAGE");

		add("ASPECT_RATIO");

		add("AUTO_WB_DENKYU_COLORED_LEAVING");

		// BATTERY_LEVEL is also in statusSettingNames and nonSettableSettingNames; a name can
		// belong to several of these sets at once.
		add("BATTERY_LEVEL");

		add("BRACKET_PICT_CROSS_PROCESS");
		add("BRACKET_PICT_DAYDREAM");
		add("BRACKET_PICT_DRAMATIC_TONE");
		add("BRACKET_PICT_FANTASIC_FOCUS");
		add("BRACKET_PICT_GENTLE_SEPIA");
		add("BRACKET_PICT_LIGHT_TONE");
		add("BRACKET_PICT_LIGNE_CLAIR");
		add("BRACKET_PICT_MINIATURE");
		add("BRACKET_PICT_PARTCOLOR");
		add("BRACKET_PICT_PASTEL");
		add("BRACKET_PICT_POPART");
		add("BRACKET_PICT_ROUGH_MONOCHROME");
		add("BRACKET_PICT_TOY_PHOTO");
		add("BRACKET_PICT_VINTAGE");

		add("COLORTONE");
		add("COLOR_CREATOR_COLOR");
		add("COLOR_CREATOR_VIVID");
		add("COLOR_PHASE");

		add("COMPRESSIBILITY_RATIO");

		add("CONTINUOUS_SHOOTING_VELOCITY");

		add("CONTRAST_FLAT");
		add("CONTRAST_I_FINISH");
		add("CONTRAST_MONOCHROME");
		add("CONTRAST_NATURAL");
		add("CONTRAST_SOFT");
		add("CONTRAST_VIVID");

		add("CUSTOM_WB_KELVIN_1");

		// Has a setting label and two value labels, but no pid and no bit strings, so it cannot be
		// encoded through valueToBitMap. It does appear in each of the four EXPOSE_MOVIE_SELECT
		// inactive sets.
		add("DESTINATION_FILE");

		add("EFFECT_LEVEL_I_FINISH");
		add("EXPOSE_MOVIE_SELECT");
		add("EXPREV");

		add("FACE_SCAN");
		add("FOCUS_MOVIE");
		add("FOCUS_STILL");
		add("FULL_TIME_AF");

		add("GPS");

		add("IMAGESIZE");
		add("ISO");

		add("LENS_PRIORITY_ANTI_SHAKE");

		add("MONOTONECOLOR_DRAMATIC_TONE");
		add("MONOTONECOLOR_MONOCHROME");
		add("MONOTONECOLOR_ROUGH_MONOCHROME");
		add("MONOTONEFILTER_DRAMATIC_TONE");
		add("MONOTONEFILTER_MONOCHROME");
		add("MONOTONEFILTER_ROUGH_MONOCHROME");

		add("QUALITY_MOVIE");
		add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");

		add("RAW");
		add("RECENTLY_ART_FILTER");
		add("RECVIEW");

		add("SATURATION_LEVEL_FLAT");
		add("SATURATION_LEVEL_I_FINISH");
		add("SATURATION_LEVEL_NATURAL");
		add("SATURATION_LEVEL_SOFT");
		add("SATURATION_LEVEL_VIVID");

		add("SHARP_FLAT");
		add("SHARP_I_FINISH");
		add("SHARP_MONOCHROME");
		add("SHARP_NATURAL");
		add("SHARP_SOFT");
		add("SHARP_VIVID");

		add("SHUTTER");

		add("SOUND_VOLUME_LEVEL");
		// SSID is also a status name. It has a label, but no pid and no value entries.
		add("SSID");

		// TAKEMODE is also a member of artFilterSettingNames. Its value keys select the TAKEMODE
		// entries of inactiveSettingsByTakeMode.
		add("TAKEMODE");
		add("TAKE_DRIVE");
		add("TONE_CONTROL_HIGH");
		add("TONE_CONTROL_LOW");
		add("TONE_CONTROL_MIDDLE");
		add("TONE_FLAT");
		add("TONE_I_FINISH");
		add("TONE_MONOCHROME");
		add("TONE_NATURAL");
		add("TONE_SOFT");
		add("TONE_VIVID");

		// The four touch-area names are status names. They have labels but no pid and no value
		// entries.
		add("TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT");
		add("TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT");
		add("TOUCH_EFFECTIVE_AREA_LOWER_RIGHT");
		add("TOUCH_EFFECTIVE_AREA_UPPER_LEFT");

		add("WB");
		add("WB_REV_3000K");
		add("WB_REV_4000K");
		add("WB_REV_5300K");
		add("WB_REV_6000K");
		add("WB_REV_7500K");
		add("WB_REV_AUTO");
		add("WB_REV_AUTO_UNDER_WATER");
		add("WB_REV_G_3000K");
		add("WB_REV_G_4000K");
		add("WB_REV_G_5300K");
		add("WB_REV_G_6000K");
		add("WB_REV_G_7500K");
		add("WB_REV_G_AUTO");
		add("WB_REV_G_AUTO_UNDER_WATER");

		// Its value labels, from "<WIFI_CH/AUTO>" to "<WIFI_CH/11>", exist only in
		// valueDisplayNameMap; there is no pid or bit string for WIFI_CH.
		add("WIFI_CH");
	}};

	// Written out entry by entry rather than derived from allSettingNames. Adding a name to the
	// list above does not add it here, so both lists must be edited together.
	nonSpecialSettingNames = new HashSet<String>() {{
		add(AE);
		add(AE_LOCK_STATE);
		add(AF_LOCK_STATE);

		add(ANTI_SHAKE_MOVIE);

		add("APERTURE");

		add(ART_EFFECT_HYBRID_CROSS_PROCESS);
		add(ART_EFFECT_HYBRID_DAYDREAM);
		add(ART_EFFECT_HYBRID_DRAMATIC_TONE);
		add(ART_EFFECT_HYBRID_FANTASIC_FOCUS);
		add(ART_EFFECT_HYBRID_GENTLE_SEPIA);
		add(ART_EFFECT_HYBRID_LIGHT_TONE);
		add(ART_EFFECT_HYBRID_LIGNE_CLAIR);
		add(ART_EFFECT_HYBRID_MINIATURE);
		add("ART_EFFECT_HYBRID_PARTCOLOR");
		add("ART_EFFECT_HYBRID_PASTEL");
		add("ART_EFFECT_HYBRID_POPART");
		add("ART_EFFECT_HYBRID_ROUGH_MONOCHROME");
		add("ART_EFFECT_HYBRID_TOY_PHOTO");
		add("ART_EFFECT_HYBRID_VINTAGE");

		add("ART_EFFECT_TYPE_CROSS_PROCESS");
		add("ART_EFFECT_TYPE_DAYDREAM");
		add("ART_EFFECT_TYPE_DRAMATIC_TONE");
		add("ART_EFFECT_TYPE_LIGNE_CLAIR");
		add("ART_EFFECT_TYPE_MINIATURE");
		add("ART_EFFECT_TYPE_PARTCOLOR");
		add("ART_EFFECT_TYPE_PASTEL");
		add("ART_EFFECT_TYPE_POPART");
		add("ART_EFFECT_TYPE_ROUGH_MONOCHROME");
		add("ART_EFFECT_TYPE_TOY_PHOTO");
		add("ART_EFFECT_TYPE_VINTAGE");

		add("ASPECT_RATIO");

		add("AUTO_WB_DENKYU_COLORED_LEAVING");

		add("BATTERY_LEVEL");

		add("BRACKET_PICT_CROSS_PROCESS");
		add("BRACKET_PICT_DAYDREAM");
		add("BRACKET_PICT_DRAMATIC_TONE");
		add("BRACKET_PICT_FANTASIC_FOCUS");
		add("BRACKET_PICT_GENTLE_SEPIA");
		add("BRACKET_PICT_LIGHT_TONE");
		add("BRACKET_PICT_LIGNE_CLAIR");
		add("BRACKET_PICT_MINIATURE");
		add("BRACKET_PICT_PARTCOLOR");
		add("BRACKET_PICT_PASTEL");
		add("BRACKET_PICT_POPART");
		add("BRACKET_PICT_ROUGH_MONOCHROME");
		add("BRACKET_PICT_TOY_PHOTO");
		add("BRACKET_PICT_VINTAGE");

		add("COLORTONE");
		add("COLOR_CREATOR_COLOR");
		add("COLOR_CREATOR_VIVID");
		add("COLOR_PHASE");

		add("COMPRESSIBILITY_RATIO");

		add("CONTINUOUS_SHOOTING_VELOCITY");

		add("CONTRAST_FLAT");
		add("CONTRAST_I_FINISH");
		add("CONTRAST_MONOCHROME");
		add("CONTRAST_NATURAL");
		add("CONTRAST_SOFT");
		add("CONTRAST_VIVID");

		add("CUSTOM_WB_KELVIN_1");

		add("EFFECT_LEVEL_I_FINISH");
		add("EXPOSE_MOVIE_SELECT");
		add("EXPREV");

		add("FACE_SCAN");
		add("FOCUS_MOVIE");
		add("FOCUS_STILL");
		add("FULL_TIME_AF");

		add("GPS");

		add("IMAGESIZE");
		add("ISO");

		add("LENS_PRIORITY_ANTI_SHAKE");

		add("MONOTONECOLOR_DRAMATIC_TONE");
		add("MONOTONECOLOR_MONOCHROME");
		add("MONOTONECOLOR_ROUGH_MONOCHROME");
		add("MONOTONEFILTER_DRAMATIC_TONE");
		add("MONOTONEFILTER_MONOCHROME");
		add("MONOTONEFILTER_ROUGH_MONOCHROME");

		add("QUALITY_MOVIE");
		add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");

		add("RAW");
		add("RECENTLY_ART_FILTER");
		add("RECVIEW");

		add("SATURATION_LEVEL_FLAT");
		add("SATURATION_LEVEL_I_FINISH");
		add("SATURATION_LEVEL_NATURAL");
		add("SATURATION_LEVEL_SOFT");
		add("SATURATION_LEVEL_VIVID");

		add("SHARP_FLAT");
		add("SHARP_I_FINISH");
		add("SHARP_MONOCHROME");
		add("SHARP_NATURAL");
		add("SHARP_SOFT");
		add("SHARP_VIVID");

		add("SHUTTER");

		add("SOUND_VOLUME_LEVEL");

		add("TAKEMODE");
		add("TAKE_DRIVE");
		add("TONE_CONTROL_HIGH");
		add("TONE_CONTROL_LOW");
		add("TONE_CONTROL_MIDDLE");
		add("TONE_FLAT");
		add("TONE_I_FINISH");
		add("TONE_MONOCHROME");
		add("TONE_NATURAL");
		add("TONE_SOFT");
		add("TONE_VIVID");

		add("WB");
		add("WB_REV_3000K");
		add("WB_REV_4000K");
		add("WB_REV_5300K");
		add("WB_REV_6000K");
		add("WB_REV_7500K");
		add("WB_REV_AUTO");
		add("WB_REV_AUTO_UNDER_WATER");
		add("WB_REV_G_3000K");
		add("WB_REV_G_4000K");
		add("WB_REV_G_5300K");
		add("WB_REV_G_6000K");
		add("WB_REV_G_7500K");
		add("WB_REV_G_AUTO");
		add("WB_REV_G_AUTO_UNDER_WATER");
	}};

	// AE_LOCK_STATE and AF_LOCK_STATE carry LOCK at BIT00 and UNLOCK at BIT01 of their own pids.
	// Both can therefore be decoded from camera bit strings like any other value.
	statusSettingNames = new HashSet<String>() {{
		add(AE_LOCK_STATE);
		add(AF_LOCK_STATE);
		add("BATTERY_LEVEL");
		add("SSID");
		add("TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT");
		add("TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT");
		add("TOUCH_EFFECTIVE_AREA_LOWER_RIGHT");
		add("TOUCH_EFFECTIVE_AREA_UPPER_LEFT");
		// WIFI_PSWD is the only name in this set that is absent from allSettingNames.
		add("WIFI_PSWD");
	}};

	// Kept separate from the status set. SSID, WIFI_PSWD and the touch areas are status names but
	// are not listed here; only these three are.
	nonSettableSettingNames = new HashSet<String>() {{
		add(AE_LOCK_STATE);
		add(AF_LOCK_STATE);
		add("BATTERY_LEVEL");
	}};

	// The role is read only here, during class initialization. Because initTables is private and
	// called only from the static block, nothing in this class recomputes excludedValues if the
	// role changes later in the process.
	if (UserRoles.isNotAdmin()) {
		excludedValues = new HashSet<String>() {{
			// Uses the same key form as valueToBitMap. "<TAKEMODE/Genius>" maps there to
			// "<PID0006/TID01/BIT09>" and has its own inactive set below, so excluding the value
			// does not remove those other entries.
			add("<TAKEMODE/Genius>");
		}};
	} else {
		// A fresh empty set rather than null, so callers can call contains in either branch
		// without a null check.
		excludedValues = new HashSet<String>();
	}

	// Keys use the same "<SETTING/VALUE>" form as valueToBitMap, for TAKEMODE and
	// EXPOSE_MOVIE_SELECT values. Each set names the settings inactive in that mode. A mode with no
	// key here yields null from get, not an empty set.
	inactiveSettingsByTakeMode = new HashMap<String, Set<String>>() {{
		// iAuto marks nearly every picture-tuning name as inactive: AE, APERTURE, SHUTTER, ISO,
		// EXPREV, WB and WB_REV_*, and every ART_EFFECT_*, BRACKET_PICT_*, CONTRAST_*, SHARP_*,
		// SATURATION_LEVEL_*, TONE_* and MONOTONE* name. Names outside this set, such as
		// ASPECT_RATIO, RAW or TAKE_DRIVE, stay active.
		put("<TAKEMODE/iAuto>", new HashSet<String>() {{
			add(AE);

			add("APERTURE");

			add(ART_EFFECT_HYBRID_CROSS_PROCESS);
			add(ART_EFFECT_HYBRID_DAYDREAM);
			add(ART_EFFECT_HYBRID_DRAMATIC_TONE);
			add(ART_EFFECT_HYBRID_FANTASIC_FOCUS);
			add(ART_EFFECT_HYBRID_GENTLE_SEPIA);
			add(ART_EFFECT_HYBRID_LIGHT_TONE);
			add(ART_EFFECT_HYBRID_LIGNE_CLAIR);
			add(ART_EFFECT_HYBRID_MINIATURE);
			add("ART_EFFECT_HYBRID_PARTCOLOR");
			add("ART_EFFECT_HYBRID_PASTEL");
			add("ART_EFFECT_HYBRID_POPART");
			add("ART_EFFECT_HYBRID_ROUGH_MONOCHROME");
			add("ART_EFFECT_HYBRID_TOY_PHOTO");
			add("ART_EFFECT_HYBRID_VINTAGE");

			add("ART_EFFECT_TYPE_CROSS_PROCESS");
			add("ART_EFFECT_TYPE_DAYDREAM");
			add("ART_EFFECT_TYPE_DRAMATIC_TONE");
			add("ART_EFFECT_TYPE_LIGNE_CLAIR");
			add("ART_EFFECT_TYPE_MINIATURE");
			add("ART_EFFECT_TYPE_PARTCOLOR");
			add("ART_EFFECT_TYPE_PASTEL");
			add("ART_EFFECT_TYPE_POPART");
			add("ART_EFFECT_TYPE_ROUGH_MONOCHROME");
			add("ART_EFFECT_TYPE_TOY_PHOTO");
			add("ART_EFFECT_TYPE_VINTAGE");

			add("AUTO_WB_DENKYU_COLORED_LEAVING");

			add("BRACKET_PICT_CROSS_PROCESS");
			add("BRACKET_PICT_DAYDREAM");
			add("BRACKET_PICT_DRAMATIC_TONE");
			add("BRACKET_PICT_FANTASIC_FOCUS");
			add("BRACKET_PICT_GENTLE_SEPIA");
			add("BRACKET_PICT_LIGHT_TONE");
			add("BRACKET_PICT_LIGNE_CLAIR");
			add("BRACKET_PICT_MINIATURE");
			add("BRACKET_PICT_PARTCOLOR");
			add("BRACKET_PICT_PASTEL");
			add("BRACKET_PICT_POPART");
			add("BRACKET_PICT_ROUGH_MONOCHROME");
			add("BRACKET_PICT_TOY_PHOTO");
			add("BRACKET_PICT_VINTAGE");

			add("COLORTONE");
			add("COLOR_CREATOR_COLOR");
			add("COLOR_CREATOR_VIVID");
			add("COLOR_PHASE");

			add("CONTRAST_FLAT");
			add("CONTRAST_I_FINISH");
			add("CONTRAST_MONOCHROME");
			add("CONTRAST_NATURAL");
			add("CONTRAST_SOFT");
			add("CONTRAST_VIVID");

			add("CUSTOM_WB_KELVIN_1");

			add("EFFECT_LEVEL_I_FINISH");
			// EXPOSE_MOVIE_SELECT is listed as inactive in each of the seven TAKEMODE sets, yet it
			// has four entries of its own at the end of this map.
			add("EXPOSE_MOVIE_SELECT");
			add("EXPREV");

			add("FACE_SCAN");
			// FOCUS_MOVIE and the two QUALITY_MOVIE names are also in each of the seven TAKEMODE
			// sets.
			add("FOCUS_MOVIE");

			add("ISO");

			add("MONOTONECOLOR_DRAMATIC_TONE");
			add("MONOTONECOLOR_MONOCHROME");
			add("MONOTONECOLOR_ROUGH_MONOCHROME");
			add("MONOTONEFILTER_DRAMATIC_TONE");
			add("MONOTONEFILTER_MONOCHROME");
			add("MONOTONEFILTER_ROUGH_MONOCHROME");

			add("QUALITY_MOVIE");
			add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");

			add("RECENTLY_ART_FILTER");

			add("SATURATION_LEVEL_FLAT");
			add("SATURATION_LEVEL_I_FINISH");
			add("SATURATION_LEVEL_NATURAL");
			add("SATURATION_LEVEL_SOFT");
			add("SATURATION_LEVEL_VIVID");

			add("SHARP_FLAT");
			add("SHARP_I_FINISH");
			add("SHARP_MONOCHROME");
			add("SHARP_NATURAL");
			add("SHARP_SOFT");
			add("SHARP_VIVID");

			add("SHUTTER");

			add("TONE_CONTROL_HIGH");
			add("TONE_CONTROL_LOW");
			add("TONE_CONTROL_MIDDLE");
			add("TONE_FLAT");
			add("TONE_I_FINISH");
			add("TONE_MONOCHROME");
			add("TONE_NATURAL");
			add("TONE_SOFT");
			add("TONE_VIVID");

			add("WB");
			add("WB_REV_3000K");
			add("WB_REV_4000K");
			add("WB_REV_5300K");
			add("WB_REV_6000K");
			add("WB_REV_7500K");
			add("WB_REV_AUTO");
			add("WB_REV_AUTO_UNDER_WATER");
			add("WB_REV_G_3000K");
			add("WB_REV_G_4000K");
			add("WB_REV_G_5300K");
			add("WB_REV_G_6000K");
			add("WB_REV_G_7500K");
			add("WB_REV_G_AUTO");
			add("WB_REV_G_AUTO_UNDER_WATER");
		}});

		// P, A, S and M share the fourteen BRACKET_PICT_* names plus EXPOSE_MOVIE_SELECT,
		// FOCUS_MOVIE, both QUALITY_MOVIE names and RECENTLY_ART_FILTER. They differ only in
		// APERTURE, SHUTTER and EXPREV: P lists APERTURE and SHUTTER, A lists SHUTTER, S lists
		// APERTURE, and M lists EXPREV.
		put("<TAKEMODE/P>", new HashSet<String>() {{
			add("APERTURE");

			add("BRACKET_PICT_CROSS_PROCESS");
			add("BRACKET_PICT_DAYDREAM");
			add("BRACKET_PICT_DRAMATIC_TONE");
			add("BRACKET_PICT_FANTASIC_FOCUS");
			add("BRACKET_PICT_GENTLE_SEPIA");
			add("BRACKET_PICT_LIGHT_TONE");
			add("BRACKET_PICT_LIGNE_CLAIR");
			add("BRACKET_PICT_MINIATURE");
			add("BRACKET_PICT_PARTCOLOR");
			add("BRACKET_PICT_PASTEL");
			add("BRACKET_PICT_POPART");
			add("BRACKET_PICT_ROUGH_MONOCHROME");
			add("BRACKET_PICT_TOY_PHOTO");
			add("BRACKET_PICT_VINTAGE");

			add("EXPOSE_MOVIE_SELECT");

			add("FOCUS_MOVIE");

			add("QUALITY_MOVIE");
			add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
			add("RECENTLY_ART_FILTER");
			add("SHUTTER");
		}});

		// Same as the P set without APERTURE. So looking up "<TAKEMODE/A>" and then calling
		// contains("APERTURE") gives false, while contains("SHUTTER") gives true.
		put("<TAKEMODE/A>", new HashSet<String>() {{
			add("BRACKET_PICT_CROSS_PROCESS");
			add("BRACKET_PICT_DAYDREAM");
			add("BRACKET_PICT_DRAMATIC_TONE");
			add("BRACKET_PICT_FANTASIC_FOCUS");
			add("BRACKET_PICT_GENTLE_SEPIA");
			add("BRACKET_PICT_LIGHT_TONE");
			add("BRACKET_PICT_LIGNE_CLAIR");
			add("BRACKET_PICT_MINIATURE");
			add("BRACKET_PICT_PARTCOLOR");
			add("BRACKET_PICT_PASTEL");
			add("BRACKET_PICT_POPART");
			add("BRACKET_PICT_ROUGH_MONOCHROME");
			add("BRACKET_PICT_TOY_PHOTO");
			add("BRACKET_PICT_VINTAGE");

			add("EXPOSE_MOVIE_SELECT");

			add("FOCUS_MOVIE");

			add("QUALITY_MOVIE");
			add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
			add("RECENTLY_ART_FILTER");
			add("SHUTTER");
		}});

		// Same as the P set without SHUTTER. Here contains("APERTURE") is true and
		// contains("SHUTTER") is false, the reverse of the A set.
		put("<TAKEMODE/S>", new HashSet<String>() {{
			add("APERTURE");

			add("BRACKET_PICT_CROSS_PROCESS");
			add("BRACKET_PICT_DAYDREAM");
			add("BRACKET_PICT_DRAMATIC_TONE");
			add("BRACKET_PICT_FANTASIC_FOCUS");
			add("BRACKET_PICT_GENTLE_SEPIA");
			add("BRACKET_PICT_LIGHT_TONE");
			add("BRACKET_PICT_LIGNE_CLAIR");
			add("BRACKET_PICT_MINIATURE");
			add("BRACKET_PICT_PARTCOLOR");
			add("BRACKET_PICT_PASTEL");
			add("BRACKET_PICT_POPART");
			add("BRACKET_PICT_ROUGH_MONOCHROME");
			add("BRACKET_PICT_TOY_PHOTO");
			add("BRACKET_PICT_VINTAGE");

			add("EXPOSE_MOVIE_SELECT");

			add("FOCUS_MOVIE");

			add("QUALITY_MOVIE");
			add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
			add("RECENTLY_ART_FILTER");
		}});

		// Neither APERTURE nor SHUTTER is inactive here, but EXPREV is. M is the only one of P, A,
		// S and M that lists EXPREV.
		put("<TAKEMODE/M>", new HashSet<String>() {{
			add("BRACKET_PICT_CROSS_PROCESS");
			add("BRACKET_PICT_DAYDREAM");
			add("BRACKET_PICT_DRAMATIC_TONE");
			add("BRACKET_PICT_FANTASIC_FOCUS");
			add("BRACKET_PICT_GENTLE_SEPIA");
			add("BRACKET_PICT_LIGHT_TONE");
			add("BRACKET_PICT_LIGNE_CLAIR");
			add("BRACKET_PICT_MINIATURE");
			add("BRACKET_PICT_PARTCOLOR");
			add("BRACKET_PICT_PASTEL");
			add("BRACKET_PICT_POPART");
			add("BRACKET_PICT_ROUGH_MONOCHROME");
			add("BRACKET_PICT_TOY_PHOTO");
			add("BRACKET_PICT_VINTAGE");

			add("EXPOSE_MOVIE_SELECT");

			add("EXPREV");

			add("FOCUS_MOVIE");

			add("QUALITY_MOVIE");
			add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
			add("RECENTLY_ART_FILTER");
		}});

		// Unlike the other TAKEMODE sets, ART lists no ART_EFFECT_* name, leaves BRACKET_PICT_*
		// and RECENTLY_ART_FILTER active, and marks the fourteen WB_REV_* names inactive while WB
		// itself stays active.
		put("<TAKEMODE/ART>", new HashSet<String>() {{
			add("APERTURE");

			add("COLORTONE");
			add("COLOR_CREATOR_COLOR");
			add("COLOR_CREATOR_VIVID");

			add("EXPOSE_MOVIE_SELECT");

			add("FOCUS_MOVIE");

			add("QUALITY_MOVIE");
			add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");

			add("SHUTTER");

			add("WB_REV_3000K");
			add("WB_REV_4000K");
			add("WB_REV_5300K");
			add("WB_REV_6000K");
			add("WB_REV_7500K");
			add("WB_REV_AUTO");
			add("WB_REV_AUTO_UNDER_WATER");
			add("WB_REV_G_3000K");
			add("WB_REV_G_4000K");
			add("WB_REV_G_5300K");
			add("WB_REV_G_6000K");
			add("WB_REV_G_7500K");
			add("WB_REV_G_AUTO");
			add("WB_REV_G_AUTO_UNDER_WATER");
		}});

		// Equal to the iAuto set plus CONTINUOUS_SHOOTING_VELOCITY and TAKE_DRIVE. Checked name by
		// name, every iAuto entry is present here too. The two sets are separate instances, so
		// editing one does not change the other.
		put("<TAKEMODE/Genius>", new HashSet<String>() {{
			add(AE);

			add("APERTURE");

			add(ART_EFFECT_HYBRID_CROSS_PROCESS);
			add(ART_EFFECT_HYBRID_DAYDREAM);
			add(ART_EFFECT_HYBRID_DRAMATIC_TONE);
			add(ART_EFFECT_HYBRID_FANTASIC_FOCUS);
			add(ART_EFFECT_HYBRID_GENTLE_SEPIA);
			add(ART_EFFECT_HYBRID_LIGHT_TONE);
			add(ART_EFFECT_HYBRID_LIGNE_CLAIR);
			add(ART_EFFECT_HYBRID_MINIATURE);
			add("ART_EFFECT_HYBRID_PARTCOLOR");
			add("ART_EFFECT_HYBRID_PASTEL");
			add("ART_EFFECT_HYBRID_POPART");
			add("ART_EFFECT_HYBRID_ROUGH_MONOCHROME");
			add("ART_EFFECT_HYBRID_TOY_PHOTO");
			add("ART_EFFECT_HYBRID_VINTAGE");

			add("ART_EFFECT_TYPE_CROSS_PROCESS");
			add("ART_EFFECT_TYPE_DAYDREAM");
			add("ART_EFFECT_TYPE_DRAMATIC_TONE");
			add("ART_EFFECT_TYPE_LIGNE_CLAIR");
			add("ART_EFFECT_TYPE_MINIATURE");
			add("ART_EFFECT_TYPE_PARTCOLOR");
			add("ART_EFFECT_TYPE_PASTEL");
			add("ART_EFFECT_TYPE_POPART");
			add("ART_EFFECT_TYPE_ROUGH_MONOCHROME");
			add("ART_EFFECT_TYPE_TOY_PHOTO");
			add("ART_EFFECT_TYPE_VINTAGE");

			add("AUTO_WB_DENKYU_COLORED_LEAVING");

			add("BRACKET_PICT_CROSS_PROCESS");
			add("BRACKET_PICT_DAYDREAM");
			add("BRACKET_PICT_DRAMATIC_TONE");
			add("BRACKET_PICT_FANTASIC_FOCUS");
			add("BRACKET_PICT_GENTLE_SEPIA");
			add("BRACKET_PICT_LIGHT_TONE");
			add("BRACKET_PICT_LIGNE_CLAIR");
			add("BRACKET_PICT_MINIATURE");
			add("BRACKET_PICT_PARTCOLOR");
			add("BRACKET_PICT_PASTEL");
			add("BRACKET_PICT_POPART");
			add("BRACKET_PICT_ROUGH_MONOCHROME");
			add("BRACKET_PICT_TOY_PHOTO");
			add("BRACKET_PICT_VINTAGE");

			add("COLORTONE");
			add("COLOR_CREATOR_COLOR");
			add("COLOR_CREATOR_VIVID");
			add("COLOR_PHASE");

			add("CONTINUOUS_SHOOTING_VELOCITY");

			add("CONTRAST_FLAT");
			add("CONTRAST_I_FINISH");
			add("CONTRAST_MONOCHROME");
			add("CONTRAST_NATURAL");
			add("CONTRAST_SOFT");
			add("CONTRAST_VIVID");

			add("CUSTOM_WB_KELVIN_1");

			add("EFFECT_LEVEL_I_FINISH");
			add("EXPOSE_MOVIE_SELECT");
			add("EXPREV");

			add("FACE_SCAN");
			add("FOCUS_MOVIE");

			add("ISO");

			add("MONOTONECOLOR_DRAMATIC_TONE");
			add("MONOTONECOLOR_MONOCHROME");
			add("MONOTONECOLOR_ROUGH_MONOCHROME");
			add("MONOTONEFILTER_DRAMATIC_TONE");
			add("MONOTONEFILTER_MONOCHROME");
			add("MONOTONEFILTER_ROUGH_MONOCHROME");

			add("QUALITY_MOVIE");
			add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
			add("RECENTLY_ART_FILTER");

			add("SATURATION_LEVEL_FLAT");
			add("SATURATION_LEVEL_I_FINISH");
			add("SATURATION_LEVEL_NATURAL");
			add("SATURATION_LEVEL_SOFT");
			add("SATURATION_LEVEL_VIVID");

			add("SHARP_FLAT");
			add("SHARP_I_FINISH");
			add("SHARP_MONOCHROME");
			add("SHARP_NATURAL");
			add("SHARP_SOFT");
			add("SHARP_VIVID");

			add("SHUTTER");

			add("TAKE_DRIVE");

			add("TONE_CONTROL_HIGH");
			add("TONE_CONTROL_LOW");
			add("TONE_CONTROL_MIDDLE");
			add("TONE_FLAT");
			add("TONE_I_FINISH");
			add("TONE_MONOCHROME");
			add("TONE_NATURAL");
			add("TONE_SOFT");
			add("TONE_VIVID");

			add("WB");
			add("WB_REV_3000K");
			add("WB_REV_4000K");
			add("WB_REV_5300K");
			add("WB_REV_6000K");
			add("WB_REV_7500K");
			add("WB_REV_AUTO");
			add("WB_REV_AUTO_UNDER_WATER");
			add("WB_REV_G_3000K");
			add("WB_REV_G_4000K");
			add("WB_REV_G_5300K");
			add("WB_REV_G_6000K");
			add("WB_REV_G_7500K");
			add("WB_REV_G_AUTO");
			add("WB_REV_G_AUTO_UNDER_WATER");
		}});

		// The EXPOSE_MOVIE_SELECT sets list still-image names such as IMAGESIZE, RAW,
		// COMPRESSIBILITY_RATIO, FOCUS_STILL, DESTINATION_FILE and RECVIEW, plus AE and the three
		// TONE_CONTROL_* names. The four sets differ only in APERTURE, SHUTTER, ISO and EXPREV.
		put("<EXPOSE_MOVIE_SELECT/P>", new HashSet<String>() {{
			add(AE);

			add("APERTURE");

			add("ASPECT_RATIO");

			add("BRACKET_PICT_CROSS_PROCESS");
			add("BRACKET_PICT_DAYDREAM");
			add("BRACKET_PICT_DRAMATIC_TONE");
			add("BRACKET_PICT_FANTASIC_FOCUS");
			add("BRACKET_PICT_GENTLE_SEPIA");
			add("BRACKET_PICT_LIGHT_TONE");
			add("BRACKET_PICT_LIGNE_CLAIR");
			add("BRACKET_PICT_MINIATURE");
			add("BRACKET_PICT_PARTCOLOR");
			add("BRACKET_PICT_PASTEL");
			add("BRACKET_PICT_POPART");
			add("BRACKET_PICT_ROUGH_MONOCHROME");
			add("BRACKET_PICT_TOY_PHOTO");
			add("BRACKET_PICT_VINTAGE");

			add("COMPRESSIBILITY_RATIO");
			add("CONTINUOUS_SHOOTING_VELOCITY");
			add("DESTINATION_FILE");

			add("FOCUS_STILL");

			add("IMAGESIZE");
			add("ISO");

			add("RAW");
			add("RECENTLY_ART_FILTER");
			add("RECVIEW");

			add("SHUTTER");
			add("TAKE_DRIVE");

			add("TONE_CONTROL_HIGH");
			add("TONE_CONTROL_LOW");
			add("TONE_CONTROL_MIDDLE");
		}});

		// Same as the movie P set without APERTURE.
		put("<EXPOSE_MOVIE_SELECT/A>", new HashSet<String>() {{
			add(AE);

			add("ASPECT_RATIO");

			add("BRACKET_PICT_CROSS_PROCESS");
			add("BRACKET_PICT_DAYDREAM");
			add("BRACKET_PICT_DRAMATIC_TONE");
			add("BRACKET_PICT_FANTASIC_FOCUS");
			add("BRACKET_PICT_GENTLE_SEPIA");
			add("BRACKET_PICT_LIGHT_TONE");
			add("BRACKET_PICT_LIGNE_CLAIR");
			add("BRACKET_PICT_MINIATURE");
			add("BRACKET_PICT_PARTCOLOR");
			add("BRACKET_PICT_PASTEL");
			add("BRACKET_PICT_POPART");
			add("BRACKET_PICT_ROUGH_MONOCHROME");
			add("BRACKET_PICT_TOY_PHOTO");
			add("BRACKET_PICT_VINTAGE");

			add("COMPRESSIBILITY_RATIO");
			add("CONTINUOUS_SHOOTING_VELOCITY");
			add("DESTINATION_FILE");

			add("FOCUS_STILL");

			add("IMAGESIZE");
			add("ISO");

			add("RAW");
			add("RECENTLY_ART_FILTER");
			add("RECVIEW");

			add("SHUTTER");
			add("TAKE_DRIVE");

			add("TONE_CONTROL_HIGH");
			add("TONE_CONTROL_LOW");
			add("TONE_CONTROL_MIDDLE");
		}});

		// Same as the movie P set without SHUTTER.
		put("<EXPOSE_MOVIE_SELECT/S>", new HashSet<String>() {{
			add(AE);

			add("APERTURE");

			add("ASPECT_RATIO");

			add("BRACKET_PICT_CROSS_PROCESS");
			add("BRACKET_PICT_DAYDREAM");
			add("BRACKET_PICT_DRAMATIC_TONE");
			add("BRACKET_PICT_FANTASIC_FOCUS");
			add("BRACKET_PICT_GENTLE_SEPIA");
			add("BRACKET_PICT_LIGHT_TONE");
			add("BRACKET_PICT_LIGNE_CLAIR");
			add("BRACKET_PICT_MINIATURE");
			add("BRACKET_PICT_PARTCOLOR");
			add("BRACKET_PICT_PASTEL");
			add("BRACKET_PICT_POPART");
			add("BRACKET_PICT_ROUGH_MONOCHROME");
			add("BRACKET_PICT_TOY_PHOTO");
			add("BRACKET_PICT_VINTAGE");

			add("COMPRESSIBILITY_RATIO");
			add("CONTINUOUS_SHOOTING_VELOCITY");
			add("DESTINATION_FILE");

			add("FOCUS_STILL");

			add("IMAGESIZE");
			add("ISO");

			add("RAW");
			add("RECENTLY_ART_FILTER");
			add("RECVIEW");

			add("TAKE_DRIVE");

			add("TONE_CONTROL_HIGH");
			add("TONE_CONTROL_LOW");
			add("TONE_CONTROL_MIDDLE");
		}});

		// Drops APERTURE, SHUTTER and ISO from the movie P set and adds EXPREV. Of the four movie
		// sets, it is the only one that leaves ISO active.
		put("<EXPOSE_MOVIE_SELECT/M>", new HashSet<String>() {{
			add(AE);

			add("ASPECT_RATIO");

			add("BRACKET_PICT_CROSS_PROCESS");
			add("BRACKET_PICT_DAYDREAM");
			add("BRACKET_PICT_DRAMATIC_TONE");
			add("BRACKET_PICT_FANTASIC_FOCUS");
			add("BRACKET_PICT_GENTLE_SEPIA");
			add("BRACKET_PICT_LIGHT_TONE");
			add("BRACKET_PICT_LIGNE_CLAIR");
			add("BRACKET_PICT_MINIATURE");
			add("BRACKET_PICT_PARTCOLOR");
			add("BRACKET_PICT_PASTEL");
			add("BRACKET_PICT_POPART");
			add("BRACKET_PICT_ROUGH_MONOCHROME");
			add("BRACKET_PICT_TOY_PHOTO");
			add("BRACKET_PICT_VINTAGE");

			add("COMPRESSIBILITY_RATIO");
			add("CONTINUOUS_SHOOTING_VELOCITY");
			add("DESTINATION_FILE");

			add("EXPREV");

			add("FOCUS_STILL");

			add("IMAGESIZE");

			add("RAW");
			add("RECENTLY_ART_FILTER");
			add("RECVIEW");

			add("TAKE_DRIVE");

			add("TONE_CONTROL_HIGH");
			add("TONE_CONTROL_LOW");
			add("TONE_CONTROL_MIDDLE");
		}});
	}};

	artFilterSettingNames = new HashSet<String>() {{
		add(ART_EFFECT_HYBRID_CROSS_PROCESS);
		add(ART_EFFECT_HYBRID_DAYDREAM);
		add(ART_EFFECT_HYBRID_DRAMATIC_TONE);
		add(ART_EFFECT_HYBRID_FANTASIC_FOCUS);
		add(ART_EFFECT_HYBRID_GENTLE_SEPIA);
		add(ART_EFFECT_HYBRID_LIGHT_TONE);
		add(ART_EFFECT_HYBRID_LIGNE_CLAIR);
		add(ART_EFFECT_HYBRID_MINIATURE);
		add("ART_EFFECT_HYBRID_PARTCOLOR");
		add("ART_EFFECT_HYBRID_PASTEL");
		add("ART_EFFECT_HYBRID_POPART");
		add("ART_EFFECT_HYBRID_ROUGH_MONOCHROME");
		add("ART_EFFECT_HYBRID_TOY_PHOTO");
		add("ART_EFFECT_HYBRID_VINTAGE");

		add("ART_EFFECT_TYPE_CROSS_PROCESS");
		add("ART_EFFECT_TYPE_DAYDREAM");
		add("ART_EFFECT_TYPE_DRAMATIC_TONE");
		add("ART_EFFECT_TYPE_LIGNE_CLAIR");
		add("ART_EFFECT_TYPE_MINIATURE");
		add("ART_EFFECT_TYPE_PARTCOLOR");
		add("ART_EFFECT_TYPE_PASTEL");
		add("ART_EFFECT_TYPE_POPART");
		add("ART_EFFECT_TYPE_ROUGH_MONOCHROME");
		add("ART_EFFECT_TYPE_TOY_PHOTO");
		add("ART_EFFECT_TYPE_VINTAGE");

		add("BRACKET_PICT_CROSS_PROCESS");
		add("BRACKET_PICT_DAYDREAM");
		add("BRACKET_PICT_DRAMATIC_TONE");
		add("BRACKET_PICT_FANTASIC_FOCUS");
		add("BRACKET_PICT_GENTLE_SEPIA");
		add("BRACKET_PICT_LIGHT_TONE");
		add("BRACKET_PICT_LIGNE_CLAIR");
		add("BRACKET_PICT_MINIATURE");
		add("BRACKET_PICT_PARTCOLOR");
		add("BRACKET_PICT_PASTEL");
		add("BRACKET_PICT_POPART");
		add("BRACKET_PICT_ROUGH_MONOCHROME");
		add("BRACKET_PICT_TOY_PHOTO");
		add("BRACKET_PICT_VINTAGE");

		add("COLOR_PHASE");

		add("CONTRAST_FLAT");
		add("CONTRAST_I_FINISH");
		add("CONTRAST_MONOCHROME");
		add("CONTRAST_NATURAL");
		add("CONTRAST_SOFT");
		add("CONTRAST_VIVID");

		add("EFFECT_LEVEL_I_FINISH");
		add("EXPOSE_MOVIE_SELECT");

		add("MONOTONECOLOR_DRAMATIC_TONE");
		add("MONOTONECOLOR_MONOCHROME");
		add("MONOTONECOLOR_ROUGH_MONOCHROME");
		add("MONOTONEFILTER_DRAMATIC_TONE");
		add("MONOTONEFILTER_MONOCHROME");
		add("MONOTONEFILTER_ROUGH_MONOCHROME");

		add("RECENTLY_ART_FILTER");

		add("SATURATION_LEVEL_FLAT");
		add("SATURATION_LEVEL_I_FINISH");
		add("SATURATION_LEVEL_NATURAL");
		add("SATURATION_LEVEL_SOFT");
		add("SATURATION_LEVEL_VIVID");

		add("SHARP_FLAT");
		add("SHARP_I_FINISH");
		add("SHARP_MONOCHROME");
		add("SHARP_NATURAL");
		add("SHARP_SOFT");
		add("SHARP_VIVID");

		add("TAKEMODE");
		// TONE_VIVID is the only TONE_* name in this set. The other five TONE_* names and the
		// TONE_CONTROL_* names are not members.
		add("TONE_VIVID");
	}};

	// Five keys here are outside allSettingNames: BLE_NAME, BLE_PSWD, BLE_PSWD_ENABLE, LENS_RESET
	// and SLEEP. Pid strings are compared as whole text, so a reverse lookup must use this exact
	// upper-case, zero-padded form, for example "PID006E".
	settingToPidMap = new HashMap<String, String>() {{
		put(AE, "PID0004");
		put(AE_LOCK_STATE, "PID0162");
		put(AF_LOCK_STATE, "PID006E");

		put(ANTI_SHAKE_MOVIE, "PID0166");

		put("APERTURE", "PID0002");

		put(ART_EFFECT_HYBRID_CROSS_PROCESS, "PID012E");
		put(ART_EFFECT_HYBRID_DAYDREAM, "PID0122");
		put(ART_EFFECT_HYBRID_DRAMATIC_TONE, "PID0132");
		put(ART_EFFECT_HYBRID_FANTASIC_FOCUS, "PID0120");
		put(ART_EFFECT_HYBRID_GENTLE_SEPIA, "PID0130");
		put(ART_EFFECT_HYBRID_LIGHT_TONE, "PID0124");
		put(ART_EFFECT_HYBRID_LIGNE_CLAIR, "PID0136");
		put(ART_EFFECT_HYBRID_MINIATURE, "PID012C");
		put("ART_EFFECT_HYBRID_PARTCOLOR", "PID013C");
		put("ART_EFFECT_HYBRID_PASTEL", "PID0138");
		put("ART_EFFECT_HYBRID_POPART", "PID011E");
		put("ART_EFFECT_HYBRID_ROUGH_MONOCHROME", "PID0126");
		put("ART_EFFECT_HYBRID_TOY_PHOTO", "PID012A");
		put("ART_EFFECT_HYBRID_VINTAGE", "PID013A");

		put("ART_EFFECT_TYPE_CROSS_PROCESS", "PID012D");
		put("ART_EFFECT_TYPE_DAYDREAM", "PID0121");
		put("ART_EFFECT_TYPE_DRAMATIC_TONE", "PID0131");
		put("ART_EFFECT_TYPE_LIGNE_CLAIR", "PID0135");
		put("ART_EFFECT_TYPE_MINIATURE", "PID012B");
		put("ART_EFFECT_TYPE_PARTCOLOR", "PID013B");
		put("ART_EFFECT_TYPE_PASTEL", "PID0137");
		put("ART_EFFECT_TYPE_POPART", "PID011D");
		put("ART_EFFECT_TYPE_ROUGH_MONOCHROME", "PID0125");
		put("ART_EFFECT_TYPE_TOY_PHOTO", "PID0129");
		put("ART_EFFECT_TYPE_VINTAGE", "PID0139");

		put("ASPECT_RATIO", "PID001B");

		put("AUTO_WB_DENKYU_COLORED_LEAVING", "PID0167");

		put("BATTERY_LEVEL", "PID0001");

		// BLE_NAME and BLE_PSWD have pids but no value entries in valueToBitMap, so only their pid
		// can be translated.
		put("BLE_NAME", "PID0163");
		put("BLE_PSWD", "PID015A");

		put("BLE_PSWD_ENABLE", "PID0164");

		put("BRACKET_PICT_CROSS_PROCESS", "PID0170");
		put("BRACKET_PICT_DAYDREAM", "PID016B");
		put("BRACKET_PICT_DRAMATIC_TONE", "PID0172");
		put("BRACKET_PICT_FANTASIC_FOCUS", "PID016A");
		put("BRACKET_PICT_GENTLE_SEPIA", "PID0171");
		put("BRACKET_PICT_LIGHT_TONE", "PID016C");
		put("BRACKET_PICT_LIGNE_CLAIR", "PID0173");
		put("BRACKET_PICT_MINIATURE", "PID016F");
		put("BRACKET_PICT_PARTCOLOR", "PID0176");
		put("BRACKET_PICT_PASTEL", "PID0174");
		put("BRACKET_PICT_POPART", "PID0169");
		put("BRACKET_PICT_ROUGH_MONOCHROME", "PID016D");
		put("BRACKET_PICT_TOY_PHOTO", "PID016E");
		put("BRACKET_PICT_VINTAGE", "PID0175");

		put("COLORTONE", "PID0010");
		put("COLOR_CREATOR_COLOR", "PID011A");
		put("COLOR_CREATOR_VIVID", "PID011B");
		put("COLOR_PHASE", "PID013D");

		put("COMPRESSIBILITY_RATIO", "PID014F");
		put("CONTINUOUS_SHOOTING_VELOCITY", "PID014C");

		put("CONTRAST_FLAT", "PID010E");
		put("CONTRAST_I_FINISH", "PID0101");
		put("CONTRAST_MONOCHROME", "PID0116");
		put("CONTRAST_NATURAL", "PID010A");
		put("CONTRAST_SOFT", "PID0112");
		put("CONTRAST_VIVID", "PID0106");

		put("CUSTOM_WB_KELVIN_1", "PID000E");

		put("EFFECT_LEVEL_I_FINISH", "PID0104");
		// EXPOSE_MOVIE_SELECT values decode from this pid to the four "<EXPOSE_MOVIE_SELECT/...>"
		// keys, which are also keys of inactiveSettingsByTakeMode.
		put("EXPOSE_MOVIE_SELECT", "PID0156");
		put("EXPREV", "PID0008");

		put("FACE_SCAN", "PID001A");
		put("FOCUS_MOVIE", "PID015E");
		put("FOCUS_STILL", "PID0003");
		put("FULL_TIME_AF", "PID0151");

		put("GPS", "PID0178");

		put("IMAGESIZE", "PID0168");
		put("ISO", "PID0007");

		put("LENS_PRIORITY_ANTI_SHAKE", "PID0161");
		put("LENS_RESET", "PID0152");

		put("MONOTONECOLOR_DRAMATIC_TONE", "PID0134");
		put("MONOTONECOLOR_MONOCHROME", "PID0119");
		put("MONOTONECOLOR_ROUGH_MONOCHROME", "PID0128");
		put("MONOTONEFILTER_DRAMATIC_TONE", "PID0133");
		put("MONOTONEFILTER_MONOCHROME", "PID0118");
		put("MONOTONEFILTER_ROUGH_MONOCHROME", "PID0127");

		put("QUALITY_MOVIE", "PID0150");
		put("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME", "PID0165");

		put("RAW", "PID014E");
		put("RECENTLY_ART_FILTER", "PID011C");
		put("RECVIEW", "PID0154");

		put("SATURATION_LEVEL_FLAT", "PID010F");
		put("SATURATION_LEVEL_I_FINISH", "PID0102");
		put("SATURATION_LEVEL_NATURAL", "PID010B");
		put("SATURATION_LEVEL_SOFT", "PID0113");
		put("SATURATION_LEVEL_VIVID", "PID0107");

		put("SHARP_FLAT", "PID010D");
		put("SHARP_I_FINISH", "PID0100");
		put("SHARP_MONOCHROME", "PID0115");
		put("SHARP_NATURAL", "PID0109");
		put("SHARP_SOFT", "PID0111");
		put("SHARP_VIVID", "PID0105");

		put("SHUTTER", "PID001C");

		put("SLEEP", "PID0157");
		put("SOUND_VOLUME_LEVEL", "PID0155");

		// Bit strings on PID0006 decode to "<TAKEMODE/...>" keys, which can then be looked up
		// directly in inactiveSettingsByTakeMode.
		put("TAKEMODE", "PID0006");
		put("TAKE_DRIVE", "PID0009");
		put("TONE_CONTROL_HIGH", "PID015D");
		put("TONE_CONTROL_LOW", "PID015B");
		put("TONE_CONTROL_MIDDLE", "PID015C");
		put("TONE_FLAT", "PID0110");
		put("TONE_I_FINISH", "PID0103");
		put("TONE_MONOCHROME", "PID0117");
		put("TONE_NATURAL", "PID010C");
		put("TONE_SOFT", "PID0114");
		put("TONE_VIVID", "PID0108");

		put("WB", "PID001E");
		put("WB_REV_3000K", "PID0039");
		put("WB_REV_4000K", "PID003B");
		put("WB_REV_5300K", "PID0033");
		put("WB_REV_6000K", "PID0037");
		put("WB_REV_7500K", "PID0035");
		put("WB_REV_AUTO", "PID0031");
		put("WB_REV_AUTO_UNDER_WATER", "PID003D");
		put("WB_REV_G_3000K", "PID003A");
		put("WB_REV_G_4000K", "PID003C");
		put("WB_REV_G_5300K", "PID0034");
		put("WB_REV_G_6000K", "PID0038");
		put("WB_REV_G_7500K", "PID0036");
		put("WB_REV_G_AUTO", "PID0032");
		put("WB_REV_G_AUTO_UNDER_WATER", "PID003E");
	}};

	// Must stay after settingToPidMap. The loop iterates that map, and until it is assigned the
	// field is null, so moving this block up would throw NullPointerException during class
	// initialization. If two names ever shared a pid, the reverse map would keep whichever one
	// HashMap iteration visits last.
	pidToSettingMap = new HashMap<String, String>();
	for (String setting : settingToPidMap.keySet()) {
		// Each entry is copied with key and value swapped. For example, AF_LOCK_STATE → "PID006E"
		// becomes "PID006E" → AF_LOCK_STATE.
		pidToSettingMap.put(settingToPidMap.get(setting), setting);
	}

	// Each key has the form "<SETTING/VALUE>" and each value the form "<PIDxxxx/TIDnn/BITnn>". The
	// pid in the value must be the text settingToPidMap gives for SETTING; otherwise a decoded bit
	// string would name the wrong setting's pid.
	valueToBitMap = new HashMap<String, String>() {
		{
			// Bit positions need not be contiguous: AE uses BIT01, BIT03 and BIT06 only. So
			// "<PID0004/TID01/BIT02>" has no value, and bitToValueMap returns null for it.
			put("<AE/AE_CENTER>", "<PID0004/TID01/BIT01>");
			put("<AE/AE_ESP>", "<PID0004/TID01/BIT03>");
			put("<AE/AE_PINPOINT>", "<PID0004/TID01/BIT06>");

			put("<AE_LOCK_STATE/LOCK>", "<PID0162/TID01/BIT00>");
			put("<AE_LOCK_STATE/UNLOCK>", "<PID0162/TID01/BIT01>");

			put("<AF_LOCK_STATE/LOCK>", "<PID006E/TID01/BIT00>");
			put("<AF_LOCK_STATE/UNLOCK>", "<PID006E/TID01/BIT01>");

			put("<ANTI_SHAKE_MOVIE/OFF>", "<PID0166/TID01/BIT00>");
			put("<ANTI_SHAKE_MOVIE/ON>", "<PID0166/TID01/BIT01>");

			// Value texts must match exactly. "<APERTURE/2.0>" is a key but "<APERTURE/2>" is not,
			// and from 10 upward the aperture values are written without a decimal point.
			put("<APERTURE/1.0>", "<PID0002/TID01/BIT00>");
			put("<APERTURE/1.1>", "<PID0002/TID01/BIT01>");
			put("<APERTURE/1.2>", "<PID0002/TID01/BIT02>");
			put("<APERTURE/1.4>", "<PID0002/TID01/BIT03>");
			put("<APERTURE/1.6>", "<PID0002/TID01/BIT04>");
			put("<APERTURE/1.8>", "<PID0002/TID01/BIT05>");
			put("<APERTURE/2.0>", "<PID0002/TID01/BIT06>");
			put("<APERTURE/2.2>", "<PID0002/TID01/BIT07>");
			put("<APERTURE/2.5>", "<PID0002/TID01/BIT08>");
			put("<APERTURE/2.8>", "<PID0002/TID01/BIT09>");
			put("<APERTURE/3.2>", "<PID0002/TID01/BIT10>");
			put("<APERTURE/3.5>", "<PID0002/TID01/BIT11>");
			put("<APERTURE/4.0>", "<PID0002/TID01/BIT12>");
			put("<APERTURE/4.5>", "<PID0002/TID01/BIT13>");
			put("<APERTURE/5.0>", "<PID0002/TID01/BIT14>");
			put("<APERTURE/5.6>", "<PID0002/TID01/BIT15>");
			put("<APERTURE/6.3>", "<PID0002/TID01/BIT16>");
			put("<APERTURE/7.1>", "<PID0002/TID01/BIT17>");
			put("<APERTURE/8.0>", "<PID0002/TID01/BIT18>");
			put("<APERTURE/9.0>", "<PID0002/TID01/BIT19>");
			put("<APERTURE/10>", "<PID0002/TID01/BIT20>");
			put("<APERTURE/11>", "<PID0002/TID01/BIT21>");
			put("<APERTURE/13>", "<PID0002/TID01/BIT22>");
			put("<APERTURE/14>", "<PID0002/TID01/BIT23>");
			put("<APERTURE/16>", "<PID0002/TID01/BIT24>");
			put("<APERTURE/18>", "<PID0002/TID01/BIT25>");
			put("<APERTURE/20>", "<PID0002/TID01/BIT26>");
			put("<APERTURE/22>", "<PID0002/TID01/BIT27>");
			put("<APERTURE/25>", "<PID0002/TID01/BIT28>");
			put("<APERTURE/29>", "<PID0002/TID01/BIT29>");
			put("<APERTURE/32>", "<PID0002/TID01/BIT30>");
			put("<APERTURE/36>", "<PID0002/TID01/BIT31>");
			// In these entries the bit index within one TID runs from BIT00 to BIT31, and longer
			// lists continue at BIT00 of the next TID. For example, "<APERTURE/36>" is TID01/BIT31
			// and "<APERTURE/40>" is TID02/BIT00.
			put("<APERTURE/40>", "<PID0002/TID02/BIT00>");
			put("<APERTURE/45>", "<PID0002/TID02/BIT01>");
			put("<APERTURE/51>", "<PID0002/TID02/BIT02>");
			put("<APERTURE/57>", "<PID0002/TID02/BIT03>");
			put("<APERTURE/64>", "<PID0002/TID02/BIT04>");
			put("<APERTURE/72>", "<PID0002/TID02/BIT05>");
			put("<APERTURE/81>", "<PID0002/TID02/BIT06>");
			put("<APERTURE/91>", "<PID0002/TID02/BIT07>");

			// Each hybrid effect lists only some add-ons, but each add-on keeps the same bit under
			// every pid: WHITE_EDGE is BIT03 and FRAME_JAGGY is BIT04 throughout. An unlisted
			// add-on leaves a gap; CROSS_PROCESS, for example, has no BIT01 and no BIT05.
			put("<ART_EFFECT_HYBRID_CROSS_PROCESS/OFF>", "<PID012E/TID01/BIT00>");
			put("<ART_EFFECT_HYBRID_CROSS_PROCESS/TOY_PHOTO>", "<PID012E/TID01/BIT02>");
			put("<ART_EFFECT_HYBRID_CROSS_PROCESS/WHITE_EDGE>", "<PID012E/TID01/BIT03>");
			put("<ART_EFFECT_HYBRID_CROSS_PROCESS/FRAME_JAGGY>", "<PID012E/TID01/BIT04>");
			put("<ART_EFFECT_HYBRID_CROSS_PROCESS/MINIATURE_VERTICAL>", "<PID012E/TID01/BIT06>");
			put("<ART_EFFECT_HYBRID_CROSS_PROCESS/MINIATURE_HORIZON>", "<PID012E/TID01/BIT07>");

			put("<ART_EFFECT_HYBRID_DAYDREAM/OFF>", "<PID0122/TID01/BIT00>");
			put("<ART_EFFECT_HYBRID_DAYDREAM/FANTASIC_FOCUS>", "<PID0122/TID01/BIT01>");
			put("<ART_EFFECT_HYBRID_DAYDREAM/TOY_PHOTO>", "<PID0122/TID01/BIT02>");
			put("<ART_EFFECT_HYBRID_DAYDREAM/WHITE_EDGE>", "<PID0122/TID01/BIT03>");
			put("<ART_EFFECT_HYBRID_DAYDREAM/FRAME_JAGGY>", "<PID0122/TID01/BIT04>");
			put("<ART_EFFECT_HYBRID_DAYDREAM/MINIATURE_VERTICAL>", "<PID0122/TID01/BIT06>");
			put("<ART_EFFECT_HYBRID_DAYDREAM/MINIATURE_HORIZON>", "<PID0122/TID01/BIT07>");

			put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/OFF>", "<PID0132/TID01/BIT00>");
			put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/TOY_PHOTO>", "<PID0132/TID01/BIT02>");
			put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/WHITE_EDGE>", "<PID0132/TID01/BIT03>");
			put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/FRAME_JAGGY>", "<PID0132/TID01/BIT04>");
			put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/STARLIGHT>", "<PID0132/TID01/BIT05>");
			put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/MINIATURE_VERTICAL>", "<PID0132/TID01/BIT06>");
			put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/MINIATURE_HORIZON>", "<PID0132/TID01/BIT07>");

			put("<ART_EFFECT_HYBRID_FANTASIC_FOCUS/OFF>", "<PID0120/TID01/BIT00>");
			put("<ART_EFFECT_HYBRID_FANTASIC_FOCUS/WHITE_EDGE>", "<PID0120/TID01/BIT03>");
			put("<ART_EFFECT_HYBRID_FANTASIC_FOCUS/STARLIGHT>", "<PID0120/TID01/BIT05>");

			put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/OFF>", "<PID0130/TID01/BIT00>");
			put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/FANTASIC_FOCUS>", "<PID0130/TID01/BIT01>");
			put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/TOY_PHOTO>", "<PID0130/TID01/BIT02>");
			put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/WHITE_EDGE>", "<PID0130/TID01/BIT03>");
			put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/FRAME_JAGGY>", "<PID0130/TID01/BIT04>");
			put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/MINIATURE_VERTICAL>", "<PID0130/TID01/BIT06>");
			put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/MINIATURE_HORIZON>", "<PID0130/TID01/BIT07>");

			put("<ART_EFFECT_HYBRID_LIGHT_TONE/OFF>", "<PID0124/TID01/BIT00>");
			put("<ART_EFFECT_HYBRID_LIGHT_TONE/FRAME_JAGGY>", "<PID0124/TID01/BIT04>");
			put("<ART_EFFECT_HYBRID_LIGHT_TONE/MINIATURE_VERTICAL>", "<PID0124/TID01/BIT06>");
			put("<ART_EFFECT_HYBRID_LIGHT_TONE/MINIATURE_HORIZON>", "<PID0124/TID01/BIT07>");

			put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/OFF>", "<PID0136/TID01/BIT00>");
			put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/FANTASIC_FOCUS>", "<PID0136/TID01/BIT01>");
			put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/TOY_PHOTO>", "<PID0136/TID01/BIT02>");
			put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/WHITE_EDGE>", "<PID0136/TID01/BIT03>");
			put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/FRAME_JAGGY>", "<PID0136/TID01/BIT04>");
			put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/STARLIGHT>", "<PID0136/TID01/BIT05>");

			put("<ART_EFFECT_HYBRID_MINIATURE/OFF>", "<PID012C/TID01/BIT00>");
			put("<ART_EFFECT_HYBRID_MINIATURE/FRAME_JAGGY>", "<PID012C/TID01/BIT04>");

			put("<ART_EFFECT_HYBRID_PARTCOLOR/OFF>", "<PID013C/TID01/BIT00>");
			put("<ART_EFFECT_HYBRID_PARTCOLOR/FANTASIC_FOCUS>", "<PID013C/TID01/BIT01>");
			put("<ART_EFFECT_HYBRID_PARTCOLOR/TOY_PHOTO>", "<PID013C/TID01/BIT02>");
			put("<ART_EFFECT_HYBRID_PARTCOLOR/WHITE_EDGE>", "<PID013C/TID01/BIT03>");
			put("<ART_EFFECT_HYBRID_PARTCOLOR/FRAME_JAGGY>", "<PID013C/TID01/BIT04>");
			put("<ART_EFFECT_HYBRID_PARTCOLOR/STARLIGHT>", "<PID013C/TID01/BIT05>");
			put("<ART_EFFECT_HYBRID_PARTCOLOR/MINIATURE_VERTICAL>", "<PID013C/TID01/BIT06>");
			put("<ART_EFFECT_HYBRID_PARTCOLOR/MINIATURE_HORIZON>", "<PID013C/TID01/BIT07>");

			put("<ART_EFFECT_HYBRID_PASTEL/OFF>", "<PID0138/TID01/BIT00>");
			put("<ART_EFFECT_HYBRID_PASTEL/FANTASIC_FOCUS>", "<PID0138/TID01/BIT01>");
			put("<ART_EFFECT_HYBRID_PASTEL/TOY_PHOTO>", "<PID0138/TID01/BIT02>");
			put("<ART_EFFECT_HYBRID_PASTEL/WHITE_EDGE>", "<PID0138/TID01/BIT03>");
			put("<ART_EFFECT_HYBRID_PASTEL/FRAME_JAGGY>", "<PID0138/TID01/BIT04>");

			put("<ART_EFFECT_HYBRID_POPART/OFF>", "<PID011E/TID01/BIT00>");
			put("<ART_EFFECT_HYBRID_POPART/FANTASIC_FOCUS>", "<PID011E/TID01/BIT01>");
			put("<ART_EFFECT_HYBRID_POPART/TOY_PHOTO>", "<PID011E/TID01/BIT02>");
			put("<ART_EFFECT_HYBRID_POPART/WHITE_EDGE>", "<PID011E/TID01/BIT03>");
			put("<ART_EFFECT_HYBRID_POPART/FRAME_JAGGY>", "<PID011E/TID01/BIT04>");
			put("<ART_EFFECT_HYBRID_POPART/STARLIGHT>", "<PID011E/TID01/BIT05>");
			put("<ART_EFFECT_HYBRID_POPART/MINIATURE_VERTICAL>", "<PID011E/TID01/BIT06>");
			put("<ART_EFFECT_HYBRID_POPART/MINIATURE_HORIZON>", "<PID011E/TID01/BIT07>");

			put("<ART_EFFECT_HYBRID_ROUGH_MONOCHROME/OFF>", "<PID0126/TID01/BIT00>");
			put("<ART_EFFECT_HYBRID_ROUGH_MONOCHROME/TOY_PHOTO>", "<PID0126/TID01/BIT02>");
			put("<ART_EFFECT_HYBRID_ROUGH_MONOCHROME/WHITE_EDGE>", "<PID0126/TID01/BIT03>");
			put("<ART_EFFECT_HYBRID_ROUGH_MONOCHROME/FRAME_JAGGY>", "<PID0126/TID01/BIT04>");

			put("<ART_EFFECT_HYBRID_TOY_PHOTO/OFF>", "<PID012A/TID01/BIT00>");
			put("<ART_EFFECT_HYBRID_TOY_PHOTO/FRAME_JAGGY>", "<PID012A/TID01/BIT04>");

			put("<ART_EFFECT_HYBRID_VINTAGE/OFF>", "<PID013A/TID01/BIT00>");
			put("<ART_EFFECT_HYBRID_VINTAGE/FANTASIC_FOCUS>", "<PID013A/TID01/BIT01>");
			put("<ART_EFFECT_HYBRID_VINTAGE/TOY_PHOTO>", "<PID013A/TID01/BIT02>");
			put("<ART_EFFECT_HYBRID_VINTAGE/WHITE_EDGE>", "<PID013A/TID01/BIT03>");
			put("<ART_EFFECT_HYBRID_VINTAGE/FRAME_JAGGY>", "<PID013A/TID01/BIT04>");
			put("<ART_EFFECT_HYBRID_VINTAGE/STARLIGHT>", "<PID013A/TID01/BIT05>");
			put("<ART_EFFECT_HYBRID_VINTAGE/MINIATURE_VERTICAL>", "<PID013A/TID01/BIT06>");
			put("<ART_EFFECT_HYBRID_VINTAGE/MINIATURE_HORIZON>", "<PID013A/TID01/BIT07>");
			// VINTAGE is the only hybrid effect with BIT08 and BIT09, holding its two SHADING_*
			// values.
			put("<ART_EFFECT_HYBRID_VINTAGE/SHADING_HORIZON>", "<PID013A/TID01/BIT08>");
			put("<ART_EFFECT_HYBRID_VINTAGE/SHADING_VERTICAL>", "<PID013A/TID01/BIT09>");

			// TYPE1 is always BIT00 and TYPE2 BIT01. Only PARTCOLOR, TOY_PHOTO and VINTAGE add
			// TYPE3 at BIT02.
			put("<ART_EFFECT_TYPE_CROSS_PROCESS/TYPE1>", "<PID012D/TID01/BIT00>");
			put("<ART_EFFECT_TYPE_CROSS_PROCESS/TYPE2>", "<PID012D/TID01/BIT01>");

			put("<ART_EFFECT_TYPE_DAYDREAM/TYPE1>", "<PID0121/TID01/BIT00>");
			put("<ART_EFFECT_TYPE_DAYDREAM/TYPE2>", "<PID0121/TID01/BIT01>");

			put("<ART_EFFECT_TYPE_DRAMATIC_TONE/TYPE1>", "<PID0131/TID01/BIT00>");
			put("<ART_EFFECT_TYPE_DRAMATIC_TONE/TYPE2>", "<PID0131/TID01/BIT01>");

			put("<ART_EFFECT_TYPE_LIGNE_CLAIR/TYPE1>", "<PID0135/TID01/BIT00>");
			put("<ART_EFFECT_TYPE_LIGNE_CLAIR/TYPE2>", "<PID0135/TID01/BIT01>");

			put("<ART_EFFECT_TYPE_MINIATURE/TYPE1>", "<PID012B/TID01/BIT00>");
			put("<ART_EFFECT_TYPE_MINIATURE/TYPE2>", "<PID012B/TID01/BIT01>");

			put("<ART_EFFECT_TYPE_PARTCOLOR/TYPE1>", "<PID013B/TID01/BIT00>");
			put("<ART_EFFECT_TYPE_PARTCOLOR/TYPE2>", "<PID013B/TID01/BIT01>");
			put("<ART_EFFECT_TYPE_PARTCOLOR/TYPE3>", "<PID013B/TID01/BIT02>");

			put("<ART_EFFECT_TYPE_PASTEL/TYPE1>", "<PID0137/TID01/BIT00>");
			put("<ART_EFFECT_TYPE_PASTEL/TYPE2>", "<PID0137/TID01/BIT01>");

			put("<ART_EFFECT_TYPE_POPART/TYPE1>", "<PID011D/TID01/BIT00>");
			put("<ART_EFFECT_TYPE_POPART/TYPE2>", "<PID011D/TID01/BIT01>");

			put("<ART_EFFECT_TYPE_ROUGH_MONOCHROME/TYPE1>", "<PID0125/TID01/BIT00>");
			put("<ART_EFFECT_TYPE_ROUGH_MONOCHROME/TYPE2>", "<PID0125/TID01/BIT01>");

			put("<ART_EFFECT_TYPE_TOY_PHOTO/TYPE1>", "<PID0129/TID01/BIT00>");
			put("<ART_EFFECT_TYPE_TOY_PHOTO/TYPE2>", "<PID0129/TID01/BIT01>");
			put("<ART_EFFECT_TYPE_TOY_PHOTO/TYPE3>", "<PID0129/TID01/BIT02>");

			put("<ART_EFFECT_TYPE_VINTAGE/TYPE1>", "<PID0139/TID01/BIT00>");
			put("<ART_EFFECT_TYPE_VINTAGE/TYPE2>", "<PID0139/TID01/BIT01>");
			put("<ART_EFFECT_TYPE_VINTAGE/TYPE3>", "<PID0139/TID01/BIT02>");

			// Value texts are zero-padded pairs such as "04_03". The readable ratio exists only in
			// valueDisplayNameMap, where "<ASPECT_RATIO/06_06>" shows as "1:1".
			put("<ASPECT_RATIO/04_03>", "<PID001B/TID01/BIT00>");
			put("<ASPECT_RATIO/03_02>", "<PID001B/TID01/BIT01>");
			put("<ASPECT_RATIO/16_09>", "<PID001B/TID01/BIT02>");
			put("<ASPECT_RATIO/03_04>", "<PID001B/TID01/BIT08>");
			put("<ASPECT_RATIO/06_06>", "<PID001B/TID01/BIT09>");

			put("<AUTO_WB_DENKYU_COLORED_LEAVING/OFF>", "<PID0167/TID01/BIT00>");
			put("<AUTO_WB_DENKYU_COLORED_LEAVING/ON>", "<PID0167/TID01/BIT01>");

			// Ten states occupy BIT00 to BIT09. Decoding "<PID0001/TID01/BIT05>" gives
			// "<BATTERY_LEVEL/FULL>", whose label "Full" is shared with SUPPLY_FULL at BIT09.
			put("<BATTERY_LEVEL/UNKNOWN>", "<PID0001/TID01/BIT00>");
			put("<BATTERY_LEVEL/CHARGE>", "<PID0001/TID01/BIT01>");
			put("<BATTERY_LEVEL/EMPTY>", "<PID0001/TID01/BIT02>");
			put("<BATTERY_LEVEL/WARNING>", "<PID0001/TID01/BIT03>");
			put("<BATTERY_LEVEL/LOW>", "<PID0001/TID01/BIT04>");
			put("<BATTERY_LEVEL/FULL>", "<PID0001/TID01/BIT05>");
			put("<BATTERY_LEVEL/EMPTY_AC>", "<PID0001/TID01/BIT06>");
			put("<BATTERY_LEVEL/SUPPLY_WARNING>", "<PID0001/TID01/BIT07>");
			put("<BATTERY_LEVEL/SUPPLY_LOW>", "<PID0001/TID01/BIT08>");
			put("<BATTERY_LEVEL/SUPPLY_FULL>", "<PID0001/TID01/BIT09>");

			// Has bit values even though BLE_PSWD_ENABLE is not in allSettingNames, so it can be
			// translated but will not appear when iterating the name sets.
			put("<BLE_PSWD_ENABLE/OFF>", "<PID0164/TID01/BIT00>");
			put("<BLE_PSWD_ENABLE/ON>", "<PID0164/TID01/BIT01>");

			// Each of the fourteen BRACKET_PICT_* settings is a plain OFF/ON pair at BIT00/BIT01
			// of its own pid.
			put("<BRACKET_PICT_CROSS_PROCESS/OFF>", "<PID0170/TID01/BIT00>");
			put("<BRACKET_PICT_CROSS_PROCESS/ON>", "<PID0170/TID01/BIT01>");

			put("<BRACKET_PICT_DAYDREAM/OFF>", "<PID016B/TID01/BIT00>");
			put("<BRACKET_PICT_DAYDREAM/ON>", "<PID016B/TID01/BIT01>");

			put("<BRACKET_PICT_DRAMATIC_TONE/OFF>", "<PID0172/TID01/BIT00>");
			put("<BRACKET_PICT_DRAMATIC_TONE/ON>", "<PID0172/TID01/BIT01>");

			put("<BRACKET_PICT_FANTASIC_FOCUS/OFF>", "<PID016A/TID01/BIT00>");
			put("<BRACKET_PICT_FANTASIC_FOCUS/ON>", "<PID016A/TID01/BIT01>");

			put("<BRACKET_PICT_GENTLE_SEPIA/OFF>", "<PID0171/TID01/BIT00>");
			put("<BRACKET_PICT_GENTLE_SEPIA/ON>", "<PID0171/TID01/BIT01>");

			put("<BRACKET_PICT_LIGHT_TONE/OFF>", "<PID016C/TID01/BIT00>");
			put("<BRACKET_PICT_LIGHT_TONE/ON>", "<PID016C/TID01/BIT01>");

			put("<BRACKET_PICT_LIGNE_CLAIR/OFF>", "<PID0173/TID01/BIT00>");
			put("<BRACKET_PICT_LIGNE_CLAIR/ON>", "<PID0173/TID01/BIT01>");

			put("<BRACKET_PICT_MINIATURE/OFF>", "<PID016F/TID01/BIT00>");
			put("<BRACKET_PICT_MINIATURE/ON>", "<PID016F/TID01/BIT01>");

			put("<BRACKET_PICT_PARTCOLOR/OFF>", "<PID0176/TID01/BIT00>");
			put("<BRACKET_PICT_PARTCOLOR/ON>", "<PID0176/TID01/BIT01>");

			put("<BRACKET_PICT_PASTEL/OFF>", "<PID0174/TID01/BIT00>");
			put("<BRACKET_PICT_PASTEL/ON>", "<PID0174/TID01/BIT01>");

			put("<BRACKET_PICT_POPART/OFF>", "<PID0169/TID01/BIT00>");
			put("<BRACKET_PICT_POPART/ON>", "<PID0169/TID01/BIT01>");

			put("<BRACKET_PICT_ROUGH_MONOCHROME/OFF>", "<PID016D/TID01/BIT00>");
			put("<BRACKET_PICT_ROUGH_MONOCHROME/ON>", "<PID016D/TID01/BIT01>");

			put("<BRACKET_PICT_TOY_PHOTO/OFF>", "<PID016E/TID01/BIT00>");
			put("<BRACKET_PICT_TOY_PHOTO/ON>", "<PID016E/TID01/BIT01>");

			put("<BRACKET_PICT_VINTAGE/OFF>", "<PID0175/TID01/BIT00>");
			put("<BRACKET_PICT_VINTAGE/ON>", "<PID0175/TID01/BIT01>");

			// There are no BIT00, BIT04 or BIT06 entries. The value texts mix case ("FLAT",
			// "Monotone", "ePortrait") and are matched exactly, so "<COLORTONE/flat>" is not a
			// key.
			put("<COLORTONE/FLAT>", "<PID0010/TID01/BIT01>");
			put("<COLORTONE/NATURAL>", "<PID0010/TID01/BIT02>");
			put("<COLORTONE/Monotone>", "<PID0010/TID01/BIT03>");
			put("<COLORTONE/Portrait>", "<PID0010/TID01/BIT05>");
			put("<COLORTONE/I_FINISH>", "<PID0010/TID01/BIT07>");
			put("<COLORTONE/VIVID>", "<PID0010/TID01/BIT08>");
			put("<COLORTONE/ePortrait>", "<PID0010/TID01/BIT09>");
			put("<COLORTONE/COLOR_CREATOR>", "<PID0010/TID01/BIT10>");
			put("<COLORTONE/POPART>", "<PID0010/TID01/BIT11>");
			put("<COLORTONE/FANTASIC_FOCUS>", "<PID0010/TID01/BIT12>");
			put("<COLORTONE/DAYDREAM>", "<PID0010/TID01/BIT13>");
			put("<COLORTONE/LIGHT_TONE>", "<PID0010/TID01/BIT14>");
			put("<COLORTONE/ROUGH_MONOCHROME>", "<PID0010/TID01/BIT15>");
			put("<COLORTONE/TOY_PHOTO>", "<PID0010/TID01/BIT16>");
			put("<COLORTONE/MINIATURE>", "<PID0010/TID01/BIT17>");
			put("<COLORTONE/CROSS_PROCESS>", "<PID0010/TID01/BIT18>");
			put("<COLORTONE/GENTLE_SEPIA>", "<PID0010/TID01/BIT19>");
			put("<COLORTONE/DRAMATIC_TONE>", "<PID0010/TID01/BIT20>");
			put("<COLORTONE/LIGNE_CLAIR>", "<PID0010/TID01/BIT21>");
			put("<COLORTONE/PASTEL>", "<PID0010/TID01/BIT22>");
			put("<COLORTONE/VINTAGE>", "<PID0010/TID01/BIT23>");
			put("<COLORTONE/PARTCOLOR>", "<PID0010/TID01/BIT24>");

			// Value n maps to BIT n for n from 0 to 29. For example, "<COLOR_CREATOR_COLOR/12>"
			// gives "<PID011A/TID01/BIT12>".
			put("<COLOR_CREATOR_COLOR/0>", "<PID011A/TID01/BIT00>");
			put("<COLOR_CREATOR_COLOR/1>", "<PID011A/TID01/BIT01>");
			put("<COLOR_CREATOR_COLOR/2>", "<PID011A/TID01/BIT02>");
			put("<COLOR_CREATOR_COLOR/3>", "<PID011A/TID01/BIT03>");
			put("<COLOR_CREATOR_COLOR/4>", "<PID011A/TID01/BIT04>");
			put("<COLOR_CREATOR_COLOR/5>", "<PID011A/TID01/BIT05>");
			put("<COLOR_CREATOR_COLOR/6>", "<PID011A/TID01/BIT06>");
			put("<COLOR_CREATOR_COLOR/7>", "<PID011A/TID01/BIT07>");
			put("<COLOR_CREATOR_COLOR/8>", "<PID011A/TID01/BIT08>");
			put("<COLOR_CREATOR_COLOR/9>", "<PID011A/TID01/BIT09>");
			put("<COLOR_CREATOR_COLOR/10>", "<PID011A/TID01/BIT10>");
			put("<COLOR_CREATOR_COLOR/11>", "<PID011A/TID01/BIT11>");
			put("<COLOR_CREATOR_COLOR/12>", "<PID011A/TID01/BIT12>");
			put("<COLOR_CREATOR_COLOR/13>", "<PID011A/TID01/BIT13>");
			put("<COLOR_CREATOR_COLOR/14>", "<PID011A/TID01/BIT14>");
			put("<COLOR_CREATOR_COLOR/15>", "<PID011A/TID01/BIT15>");
			put("<COLOR_CREATOR_COLOR/16>", "<PID011A/TID01/BIT16>");
			put("<COLOR_CREATOR_COLOR/17>", "<PID011A/TID01/BIT17>");
			put("<COLOR_CREATOR_COLOR/18>", "<PID011A/TID01/BIT18>");
			put("<COLOR_CREATOR_COLOR/19>", "<PID011A/TID01/BIT19>");
			put("<COLOR_CREATOR_COLOR/20>", "<PID011A/TID01/BIT20>");
			put("<COLOR_CREATOR_COLOR/21>", "<PID011A/TID01/BIT21>");
			put("<COLOR_CREATOR_COLOR/22>", "<PID011A/TID01/BIT22>");
			put("<COLOR_CREATOR_COLOR/23>", "<PID011A/TID01/BIT23>");
			put("<COLOR_CREATOR_COLOR/24>", "<PID011A/TID01/BIT24>");
			put("<COLOR_CREATOR_COLOR/25>", "<PID011A/TID01/BIT25>");
			put("<COLOR_CREATOR_COLOR/26>", "<PID011A/TID01/BIT26>");
			put("<COLOR_CREATOR_COLOR/27>", "<PID011A/TID01/BIT27>");
			put("<COLOR_CREATOR_COLOR/28>", "<PID011A/TID01/BIT28>");
			put("<COLOR_CREATOR_COLOR/29>", "<PID011A/TID01/BIT29>");

			// Signed values are offset by four: -4 is BIT00, 0 is BIT04 and +3 is BIT07. Positive
			// values carry a leading plus, so "<COLOR_CREATOR_VIVID/3>" is not a key.
			put("<COLOR_CREATOR_VIVID/-4>", "<PID011B/TID01/BIT00>");
			put("<COLOR_CREATOR_VIVID/-3>", "<PID011B/TID01/BIT01>");
			put("<COLOR_CREATOR_VIVID/-2>", "<PID011B/TID01/BIT02>");
			put("<COLOR_CREATOR_VIVID/-1>", "<PID011B/TID01/BIT03>");
			put("<COLOR_CREATOR_VIVID/0>", "<PID011B/TID01/BIT04>");
			put("<COLOR_CREATOR_VIVID/+1>", "<PID011B/TID01/BIT05>");
			put("<COLOR_CREATOR_VIVID/+2>", "<PID011B/TID01/BIT06>");
			put("<COLOR_CREATOR_VIVID/+3>", "<PID011B/TID01/BIT07>");

			// Values 0 to 17 map to BIT00 to BIT17 one to one.
			put("<COLOR_PHASE/0>", "<PID013D/TID01/BIT00>");
			put("<COLOR_PHASE/1>", "<PID013D/TID01/BIT01>");
			put("<COLOR_PHASE/2>", "<PID013D/TID01/BIT02>");
			put("<COLOR_PHASE/3>", "<PID013D/TID01/BIT03>");
			put("<COLOR_PHASE/4>", "<PID013D/TID01/BIT04>");
			put("<COLOR_PHASE/5>", "<PID013D/TID01/BIT05>");
			put("<COLOR_PHASE/6>", "<PID013D/TID01/BIT06>");
			put("<COLOR_PHASE/7>", "<PID013D/TID01/BIT07>");
			put("<COLOR_PHASE/8>", "<PID013D/TID01/BIT08>");
			put("<COLOR_PHASE/9>", "<PID013D/TID01/BIT09>");
			put("<COLOR_PHASE/10>", "<PID013D/TID01/BIT10>");
			put("<COLOR_PHASE/11>", "<PID013D/TID01/BIT11>");
			put("<COLOR_PHASE/12>", "<PID013D/TID01/BIT12>");
			put("<COLOR_PHASE/13>", "<PID013D/TID01/BIT13>");
			put("<COLOR_PHASE/14>", "<PID013D/TID01/BIT14>");
			put("<COLOR_PHASE/15>", "<PID013D/TID01/BIT15>");
			put("<COLOR_PHASE/16>", "<PID013D/TID01/BIT16>");
			put("<COLOR_PHASE/17>", "<PID013D/TID01/BIT17>");

			// Four values on BIT00 to BIT03. Their labels run from "Super Fine" for CMP_2_7 to
			// "Basic" for CMP_12.
			put("<COMPRESSIBILITY_RATIO/CMP_2_7>", "<PID014F/TID01/BIT00>");
			put("<COMPRESSIBILITY_RATIO/CMP_4>", "<PID014F/TID01/BIT01>");
			put("<COMPRESSIBILITY_RATIO/CMP_8>", "<PID014F/TID01/BIT02>");
			put("<COMPRESSIBILITY_RATIO/CMP_12>", "<PID014F/TID01/BIT03>");

			// Only even bits are used: value n maps to BIT 2(n−1). So 5 gives BIT08 and 10 gives
			// BIT18, and odd bits such as BIT03 decode to null.
			put("<CONTINUOUS_SHOOTING_VELOCITY/1>", "<PID014C/TID01/BIT00>");
			put("<CONTINUOUS_SHOOTING_VELOCITY/2>", "<PID014C/TID01/BIT02>");
			put("<CONTINUOUS_SHOOTING_VELOCITY/3>", "<PID014C/TID01/BIT04>");
			put("<CONTINUOUS_SHOOTING_VELOCITY/4>", "<PID014C/TID01/BIT06>");
			put("<CONTINUOUS_SHOOTING_VELOCITY/5>", "<PID014C/TID01/BIT08>");
			put("<CONTINUOUS_SHOOTING_VELOCITY/6>", "<PID014C/TID01/BIT10>");
			put("<CONTINUOUS_SHOOTING_VELOCITY/7>", "<PID014C/TID01/BIT12>");
			put("<CONTINUOUS_SHOOTING_VELOCITY/8>", "<PID014C/TID01/BIT14>");
			put("<CONTINUOUS_SHOOTING_VELOCITY/9>", "<PID014C/TID01/BIT16>");
			put("<CONTINUOUS_SHOOTING_VELOCITY/10>", "<PID014C/TID01/BIT18>");

			// The CONTRAST_*, SATURATION_LEVEL_* and SHARP_* settings share one five-step layout:
			// -2 is BIT00, 0 is BIT02 and +2 is BIT04. None of these values has a display label.
			put("<CONTRAST_FLAT/-2>", "<PID010E/TID01/BIT00>");
			put("<CONTRAST_FLAT/-1>", "<PID010E/TID01/BIT01>");
			put("<CONTRAST_FLAT/0>", "<PID010E/TID01/BIT02>");
			put("<CONTRAST_FLAT/+1>", "<PID010E/TID01/BIT03>");
			put("<CONTRAST_FLAT/+2>", "<PID010E/TID01/BIT04>");

			put("<CONTRAST_I_FINISH/-2>", "<PID0101/TID01/BIT00>");
			put("<CONTRAST_I_FINISH/-1>", "<PID0101/TID01/BIT01>");
			put("<CONTRAST_I_FINISH/0>", "<PID0101/TID01/BIT02>");
			put("<CONTRAST_I_FINISH/+1>", "<PID0101/TID01/BIT03>");
			put("<CONTRAST_I_FINISH/+2>", "<PID0101/TID01/BIT04>");

			put("<CONTRAST_MONOCHROME/-2>", "<PID0116/TID01/BIT00>");
			put("<CONTRAST_MONOCHROME/-1>", "<PID0116/TID01/BIT01>");
			put("<CONTRAST_MONOCHROME/0>", "<PID0116/TID01/BIT02>");
			put("<CONTRAST_MONOCHROME/+1>", "<PID0116/TID01/BIT03>");
			put("<CONTRAST_MONOCHROME/+2>", "<PID0116/TID01/BIT04>");

			put("<CONTRAST_NATURAL/-2>", "<PID010A/TID01/BIT00>");
			put("<CONTRAST_NATURAL/-1>", "<PID010A/TID01/BIT01>");
			put("<CONTRAST_NATURAL/0>", "<PID010A/TID01/BIT02>");
			put("<CONTRAST_NATURAL/+1>", "<PID010A/TID01/BIT03>");
			put("<CONTRAST_NATURAL/+2>", "<PID010A/TID01/BIT04>");

			put("<CONTRAST_SOFT/-2>", "<PID0112/TID01/BIT00>");
			put("<CONTRAST_SOFT/-1>", "<PID0112/TID01/BIT01>");
			put("<CONTRAST_SOFT/0>", "<PID0112/TID01/BIT02>");
			put("<CONTRAST_SOFT/+1>", "<PID0112/TID01/BIT03>");
			put("<CONTRAST_SOFT/+2>", "<PID0112/TID01/BIT04>");

			put("<CONTRAST_VIVID/-2>", "<PID0106/TID01/BIT00>");
			put("<CONTRAST_VIVID/-1>", "<PID0106/TID01/BIT01>");
			put("<CONTRAST_VIVID/0>", "<PID0106/TID01/BIT02>");
			put("<CONTRAST_VIVID/+1>", "<PID0106/TID01/BIT03>");
			put("<CONTRAST_VIVID/+2>", "<PID0106/TID01/BIT04>");

			// Steps between values are not uniform, and neither are the bit numbers. 4000 is
			// TID01/BIT28, 4200 is TID01/BIT30 and 4400 is TID02/BIT00. Unlisted positions such as
			// TID01/BIT29 therefore decode to null. The list spans TID01, TID02 and TID03.
			put("<CUSTOM_WB_KELVIN_1/2000>", "<PID000E/TID01/BIT00>");
			put("<CUSTOM_WB_KELVIN_1/2050>", "<PID000E/TID01/BIT01>");
			put("<CUSTOM_WB_KELVIN_1/2100>", "<PID000E/TID01/BIT02>");
			put("<CUSTOM_WB_KELVIN_1/2150>", "<PID000E/TID01/BIT03>");
			put("<CUSTOM_WB_KELVIN_1/2200>", "<PID000E/TID01/BIT04>");
			put("<CUSTOM_WB_KELVIN_1/2250>", "<PID000E/TID01/BIT05>");
			put("<CUSTOM_WB_KELVIN_1/2300>", "<PID000E/TID01/BIT06>");
			put("<CUSTOM_WB_KELVIN_1/2350>", "<PID000E/TID01/BIT07>");
			put("<CUSTOM_WB_KELVIN_1/2400>", "<PID000E/TID01/BIT08>");
			put("<CUSTOM_WB_KELVIN_1/2450>", "<PID000E/TID01/BIT09>");
			put("<CUSTOM_WB_KELVIN_1/2500>", "<PID000E/TID01/BIT10>");
			put("<CUSTOM_WB_KELVIN_1/2550>", "<PID000E/TID01/BIT11>");
			put("<CUSTOM_WB_KELVIN_1/2600>", "<PID000E/TID01/BIT12>");
			put("<CUSTOM_WB_KELVIN_1/2650>", "<PID000E/TID01/BIT13>");
			put("<CUSTOM_WB_KELVIN_1/2700>", "<PID000E/TID01/BIT14>");
			put("<CUSTOM_WB_KELVIN_1/2750>", "<PID000E/TID01/BIT15>");
			put("<CUSTOM_WB_KELVIN_1/2800>", "<PID000E/TID01/BIT16>");
			put("<CUSTOM_WB_KELVIN_1/2900>", "<PID000E/TID01/BIT17>");
			put("<CUSTOM_WB_KELVIN_1/3000>", "<PID000E/TID01/BIT18>");
			put("<CUSTOM_WB_KELVIN_1/3100>", "<PID000E/TID01/BIT19>");
			put("<CUSTOM_WB_KELVIN_1/3200>", "<PID000E/TID01/BIT20>");
			put("<CUSTOM_WB_KELVIN_1/3300>", "<PID000E/TID01/BIT21>");
			put("<CUSTOM_WB_KELVIN_1/3400>", "<PID000E/TID01/BIT22>");
			put("<CUSTOM_WB_KELVIN_1/3500>", "<PID000E/TID01/BIT23>");
			put("<CUSTOM_WB_KELVIN_1/3600>", "<PID000E/TID01/BIT24>");
			put("<CUSTOM_WB_KELVIN_1/3700>", "<PID000E/TID01/BIT25>");
			put("<CUSTOM_WB_KELVIN_1/3800>", "<PID000E/TID01/BIT26>");
			put("<CUSTOM_WB_KELVIN_1/3900>", "<PID000E/TID01/BIT27>");
			put("<CUSTOM_WB_KELVIN_1/4000>", "<PID000E/TID01/BIT28>");
			put("<CUSTOM_WB_KELVIN_1/4200>", "<PID000E/TID01/BIT30>");
			put("<CUSTOM_WB_KELVIN_1/4400>", "<PID000E/TID02/BIT00>");
			put("<CUSTOM_WB_KELVIN_1/4600>", "<PID000E/TID02/BIT02>");
			put("<CUSTOM_WB_KELVIN_1/4800>", "<PID000E/TID02/BIT04>");
			put("<CUSTOM_WB_KELVIN_1/5000>", "<PID000E/TID02/BIT06>");
			put("<CUSTOM_WB_KELVIN_1/5200>", "<PID000E/TID02/BIT08>");
			put("<CUSTOM_WB_KELVIN_1/5400>", "<PID000E/TID02/BIT10>");
			put("<CUSTOM_WB_KELVIN_1/5600>", "<PID000E/TID02/BIT12>");
			put("<CUSTOM_WB_KELVIN_1/5800>", "<PID000E/TID02/BIT14>");
			put("<CUSTOM_WB_KELVIN_1/6000>", "<PID000E/TID02/BIT16>");
			put("<CUSTOM_WB_KELVIN_1/6200>", "<PID000E/TID02/BIT17>");
			put("<CUSTOM_WB_KELVIN_1/6400>", "<PID000E/TID02/BIT18>");
			put("<CUSTOM_WB_KELVIN_1/6600>", "<PID000E/TID02/BIT19>");
			put("<CUSTOM_WB_KELVIN_1/6800>", "<PID000E/TID02/BIT20>");
			put("<CUSTOM_WB_KELVIN_1/7000>", "<PID000E/TID02/BIT21>");
			put("<CUSTOM_WB_KELVIN_1/7400>", "<PID000E/TID02/BIT23>");
			put("<CUSTOM_WB_KELVIN_1/7800>", "<PID000E/TID02/BIT25>");
			put("<CUSTOM_WB_KELVIN_1/8200>", "<PID000E/TID02/BIT27>");
			put("<CUSTOM_WB_KELVIN_1/8600>", "<PID000E/TID02/BIT29>");
			put("<CUSTOM_WB_KELVIN_1/9000>", "<PID000E/TID02/BIT30>");
			put("<CUSTOM_WB_KELVIN_1/9400>", "<PID000E/TID02/BIT31>");
			put("<CUSTOM_WB_KELVIN_1/9800>", "<PID000E/TID03/BIT01>");
			put("<CUSTOM_WB_KELVIN_1/10000>", "<PID000E/TID03/BIT02>");
			put("<CUSTOM_WB_KELVIN_1/11000>", "<PID000E/TID03/BIT03>");
			put("<CUSTOM_WB_KELVIN_1/12000>", "<PID000E/TID03/BIT04>");
			put("<CUSTOM_WB_KELVIN_1/13000>", "<PID000E/TID03/BIT05>");
			put("<CUSTOM_WB_KELVIN_1/14000>", "<PID000E/TID03/BIT06>");

			// Three values, with HIGH at BIT00, STANDARD at BIT01 and LOW at BIT02.
			put("<EFFECT_LEVEL_I_FINISH/HIGH>", "<PID0104/TID01/BIT00>");
			put("<EFFECT_LEVEL_I_FINISH/STANDARD>", "<PID0104/TID01/BIT01>");
			put("<EFFECT_LEVEL_I_FINISH/LOW>", "<PID0104/TID01/BIT02>");

			// These four value keys are also keys of inactiveSettingsByTakeMode. A decoded
			// "<PID0156/TID01/BIT02>" gives "<EXPOSE_MOVIE_SELECT/S>", which can be looked up
			// there directly.
			put("<EXPOSE_MOVIE_SELECT/P>", "<PID0156/TID01/BIT00>");
			put("<EXPOSE_MOVIE_SELECT/A>", "<PID0156/TID01/BIT01>");
			put("<EXPOSE_MOVIE_SELECT/S>", "<PID0156/TID01/BIT02>");
			put("<EXPOSE_MOVIE_SELECT/M>", "<PID0156/TID01/BIT03>");

			// Thirty-one values from -5.0 to +5.0, written with one decimal and a sign except
			// "0.0". The middle value 0.0 is BIT15, -5.0 is BIT00 and +5.0 is BIT30, so
			// "<EXPREV/+0>" or "<EXPREV/0>" would not match.
			put("<EXPREV/-5.0>", "<PID0008/TID01/BIT00>");
			put("<EXPREV/-4.7>", "<PID0008/TID01/BIT01>");
			put("<EXPREV/-4.3>", "<PID0008/TID01/BIT02>");
			put("<EXPREV/-4.0>", "<PID0008/TID01/BIT03>");
			put("<EXPREV/-3.7>", "<PID0008/TID01/BIT04>");
			put("<EXPREV/-3.3>", "<PID0008/TID01/BIT05>");
			put("<EXPREV/-3.0>", "<PID0008/TID01/BIT06>");
			put("<EXPREV/-2.7>", "<PID0008/TID01/BIT07>");
			put("<EXPREV/-2.3>", "<PID0008/TID01/BIT08>");
			put("<EXPREV/-2.0>", "<PID0008/TID01/BIT09>");
			put("<EXPREV/-1.7>", "<PID0008/TID01/BIT10>");
			put("<EXPREV/-1.3>", "<PID0008/TID01/BIT11>");
			put("<EXPREV/-1.0>", "<PID0008/TID01/BIT12>");
			put("<EXPREV/-0.7>", "<PID0008/TID01/BIT13>");
			put("<EXPREV/-0.3>", "<PID0008/TID01/BIT14>");
			put("<EXPREV/0.0>", "<PID0008/TID01/BIT15>");
			put("<EXPREV/+0.3>", "<PID0008/TID01/BIT16>");
			put("<EXPREV/+0.7>", "<PID0008/TID01/BIT17>");
			put("<EXPREV/+1.0>", "<PID0008/TID01/BIT18>");
			put("<EXPREV/+1.3>", "<PID0008/TID01/BIT19>");
			put("<EXPREV/+1.7>", "<PID0008/TID01/BIT20>");
			put("<EXPREV/+2.0>", "<PID0008/TID01/BIT21>");
			put("<EXPREV/+2.3>", "<PID0008/TID01/BIT22>");
			put("<EXPREV/+2.7>", "<PID0008/TID01/BIT23>");
			put("<EXPREV/+3.0>", "<PID0008/TID01/BIT24>");
			put("<EXPREV/+3.3>", "<PID0008/TID01/BIT25>");
			put("<EXPREV/+3.7>", "<PID0008/TID01/BIT26>");
			put("<EXPREV/+4.0>", "<PID0008/TID01/BIT27>");
			put("<EXPREV/+4.3>", "<PID0008/TID01/BIT28>");
			put("<EXPREV/+4.7>", "<PID0008/TID01/BIT29>");
			put("<EXPREV/+5.0>", "<PID0008/TID01/BIT30>");

			// FACE_SCAN has no BIT01 entry: OFF is BIT00, ON is BIT02 and NEAR is BIT03.
			put("<FACE_SCAN/FACE_SCAN_OFF>", "<PID001A/TID01/BIT00>");
			put("<FACE_SCAN/FACE_SCAN_ON>", "<PID001A/TID01/BIT02>");
			put("<FACE_SCAN/FACE_SCAN_NEAR>", "<PID001A/TID01/BIT03>");

			// FOCUS_MOVIE adds FOCUS_CAF at BIT03, while FOCUS_STILL offers only MF and SAF. The
			// value texts are shared, but each is keyed under its own setting name and pid.
			put("<FOCUS_MOVIE/FOCUS_MF>", "<PID015E/TID01/BIT00>");
			put("<FOCUS_MOVIE/FOCUS_SAF>", "<PID015E/TID01/BIT01>");
			put("<FOCUS_MOVIE/FOCUS_CAF>", "<PID015E/TID01/BIT03>");

			put("<FOCUS_STILL/FOCUS_MF>", "<PID0003/TID01/BIT00>");
			put("<FOCUS_STILL/FOCUS_SAF>", "<PID0003/TID01/BIT01>");

			put("<FULL_TIME_AF/OFF>", "<PID0151/TID01/BIT00>");
			put("<FULL_TIME_AF/ON>", "<PID0151/TID01/BIT01>");

			put("<GPS/OFF>", "<PID0178/TID01/BIT00>");
			put("<GPS/ON>", "<PID0178/TID01/BIT01>");

			// Only BIT00 and BIT04 to BIT11 are listed; bits 01 to 03 decode to null.
			put("<IMAGESIZE/4608x3456>", "<PID0168/TID01/BIT00>");
			put("<IMAGESIZE/3200x2400>", "<PID0168/TID01/BIT04>");
			put("<IMAGESIZE/2560x1920>", "<PID0168/TID01/BIT06>");
			put("<IMAGESIZE/1920x1440>", "<PID0168/TID01/BIT07>");
			put("<IMAGESIZE/1600x1200>", "<PID0168/TID01/BIT08>");
			put("<IMAGESIZE/1280x960>", "<PID0168/TID01/BIT09>");
			put("<IMAGESIZE/1024x768>", "<PID0168/TID01/BIT10>");
			put("<IMAGESIZE/640x480>", "<PID0168/TID01/BIT11>");

			// Auto and Low are text values at BIT00 and BIT02. Numeric values start with 200 at
			// BIT06 and rise one bit per step to 12800 at BIT24.
			put("<ISO/Auto>", "<PID0007/TID01/BIT00>");
			put("<ISO/Low>", "<PID0007/TID01/BIT02>");
			put("<ISO/200>", "<PID0007/TID01/BIT06>");
			put("<ISO/250>", "<PID0007/TID01/BIT07>");
			put("<ISO/320>", "<PID0007/TID01/BIT08>");
			put("<ISO/400>", "<PID0007/TID01/BIT09>");
			put("<ISO/500>", "<PID0007/TID01/BIT10>");
			put("<ISO/640>", "<PID0007/TID01/BIT11>");
			put("<ISO/800>", "<PID0007/TID01/BIT12>");
			put("<ISO/1000>", "<PID0007/TID01/BIT13>");
			put("<ISO/1250>", "<PID0007/TID01/BIT14>");
			put("<ISO/1600>", "<PID0007/TID01/BIT15>");
			put("<ISO/2000>", "<PID0007/TID01/BIT16>");
			put("<ISO/2500>", "<PID0007/TID01/BIT17>");
			put("<ISO/3200>", "<PID0007/TID01/BIT18>");
			put("<ISO/4000>", "<PID0007/TID01/BIT19>");
			put("<ISO/5000>", "<PID0007/TID01/BIT20>");
			put("<ISO/6400>", "<PID0007/TID01/BIT21>");
			put("<ISO/8000>", "<PID0007/TID01/BIT22>");
			put("<ISO/10000>", "<PID0007/TID01/BIT23>");
			put("<ISO/12800>", "<PID0007/TID01/BIT24>");

			put("<LENS_PRIORITY_ANTI_SHAKE/OFF>", "<PID0161/TID01/BIT00>");
			put("<LENS_PRIORITY_ANTI_SHAKE/ON>", "<PID0161/TID01/BIT01>");

			// Has bit values even though LENS_RESET is not in allSettingNames.
			put("<LENS_RESET/OFF>", "<PID0152/TID01/BIT00>");
			put("<LENS_RESET/ON>", "<PID0152/TID01/BIT01>");

			// Each of the three MONOTONECOLOR_* and three MONOTONEFILTER_* settings uses five
			// values on BIT00 to BIT04, with NORMAL at BIT00.
			put("<MONOTONECOLOR_DRAMATIC_TONE/NORMAL>", "<PID0134/TID01/BIT00>");
			put("<MONOTONECOLOR_DRAMATIC_TONE/LIKE_SEPIA>", "<PID0134/TID01/BIT01>");
			put("<MONOTONECOLOR_DRAMATIC_TONE/LIKE_BLUE>", "<PID0134/TID01/BIT02>");
			put("<MONOTONECOLOR_DRAMATIC_TONE/LIKE_PURPLE>", "<PID0134/TID01/BIT03>");
			put("<MONOTONECOLOR_DRAMATIC_TONE/LIKE_GREEN>", "<PID0134/TID01/BIT04>");

			put("<MONOTONECOLOR_MONOCHROME/NORMAL>", "<PID0119/TID01/BIT00>");
			put("<MONOTONECOLOR_MONOCHROME/LIKE_SEPIA>", "<PID0119/TID01/BIT01>");
			put("<MONOTONECOLOR_MONOCHROME/LIKE_BLUE>", "<PID0119/TID01/BIT02>");
			put("<MONOTONECOLOR_MONOCHROME/LIKE_PURPLE>", "<PID0119/TID01/BIT03>");
			put("<MONOTONECOLOR_MONOCHROME/LIKE_GREEN>", "<PID0119/TID01/BIT04>");

			put("<MONOTONECOLOR_ROUGH_MONOCHROME/NORMAL>", "<PID0128/TID01/BIT00>");
			put("<MONOTONECOLOR_ROUGH_MONOCHROME/LIKE_SEPIA>", "<PID0128/TID01/BIT01>");
			put("<MONOTONECOLOR_ROUGH_MONOCHROME/LIKE_BLUE>", "<PID0128/TID01/BIT02>");
			put("<MONOTONECOLOR_ROUGH_MONOCHROME/LIKE_PURPLE>", "<PID0128/TID01/BIT03>");
			put("<MONOTONECOLOR_ROUGH_MONOCHROME/LIKE_GREEN>", "<PID0128/TID01/BIT04>");

			put("<MONOTONEFILTER_DRAMATIC_TONE/NORMAL>", "<PID0133/TID01/BIT00>");
			put("<MONOTONEFILTER_DRAMATIC_TONE/YELLOW>", "<PID0133/TID01/BIT01>");
			put("<MONOTONEFILTER_DRAMATIC_TONE/ORANGE>", "<PID0133/TID01/BIT02>");
			put("<MONOTONEFILTER_DRAMATIC_TONE/RED>", "<PID0133/TID01/BIT03>");
			put("<MONOTONEFILTER_DRAMATIC_TONE/GREEN>", "<PID0133/TID01/BIT04>");

			put("<MONOTONEFILTER_MONOCHROME/NORMAL>", "<PID0118/TID01/BIT00>");
			put("<MONOTONEFILTER_MONOCHROME/YELLOW>", "<PID0118/TID01/BIT01>");
			put("<MONOTONEFILTER_MONOCHROME/ORANGE>", "<PID0118/TID01/BIT02>");
			put("<MONOTONEFILTER_MONOCHROME/RED>", "<PID0118/TID01/BIT03>");
			put("<MONOTONEFILTER_MONOCHROME/GREEN>", "<PID0118/TID01/BIT04>");

			put("<MONOTONEFILTER_ROUGH_MONOCHROME/NORMAL>", "<PID0127/TID01/BIT00>");
			put("<MONOTONEFILTER_ROUGH_MONOCHROME/YELLOW>", "<PID0127/TID01/BIT01>");
			put("<MONOTONEFILTER_ROUGH_MONOCHROME/ORANGE>", "<PID0127/TID01/BIT02>");
			put("<MONOTONEFILTER_ROUGH_MONOCHROME/RED>", "<PID0127/TID01/BIT03>");
			put("<MONOTONEFILTER_ROUGH_MONOCHROME/GREEN>", "<PID0127/TID01/BIT04>");

			// There is no BIT04 or BIT05 entry; SHORT_MOVIE sits at BIT06.
			put("<QUALITY_MOVIE/QUALITY_MOVIE_FULL_HD_FINE>", "<PID0150/TID01/BIT00>");
			put("<QUALITY_MOVIE/QUALITY_MOVIE_FULL_HD_NORMAL>", "<PID0150/TID01/BIT01>");
			put("<QUALITY_MOVIE/QUALITY_MOVIE_HD_FINE>", "<PID0150/TID01/BIT02>");
			put("<QUALITY_MOVIE/QUALITY_MOVIE_HD_NORMAL>", "<PID0150/TID01/BIT03>");
			put("<QUALITY_MOVIE/QUALITY_MOVIE_SHORT_MOVIE>", "<PID0150/TID01/BIT06>");

			// Length n maps to BIT n−1 for 1 to 7, but 8 maps to BIT08. BIT07 has no value, so it
			// decodes to null.
			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/1>"   , "<PID0165/TID01/BIT00>");
			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/2>", "<PID0165/TID01/BIT01>");
			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/3>"   , "<PID0165/TID01/BIT02>");
			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/4>"   , "<PID0165/TID01/BIT03>");
			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/5>"   , "<PID0165/TID01/BIT04>");
			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/6>"   , "<PID0165/TID01/BIT05>");
			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/7>"   , "<PID0165/TID01/BIT06>");
			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/8>"   , "<PID0165/TID01/BIT08>");

			// OFF and ON at BIT00 and BIT01; their labels are "JPEG" and "RAW + JPEG".
			put("<RAW/OFF>", "<PID014E/TID01/BIT00>");
			put("<RAW/ON>", "<PID014E/TID01/BIT01>");

			// These value texts match COLORTONE's art values but sit on different bits: POPART is
			// BIT00 here but BIT11 under COLORTONE. ART_BKT at BIT14 exists only under this
			// setting.
			put("<RECENTLY_ART_FILTER/POPART>", "<PID011C/TID01/BIT00>");
			put("<RECENTLY_ART_FILTER/FANTASIC_FOCUS>", "<PID011C/TID01/BIT01>");
			put("<RECENTLY_ART_FILTER/DAYDREAM>", "<PID011C/TID01/BIT02>");
			put("<RECENTLY_ART_FILTER/LIGHT_TONE>", "<PID011C/TID01/BIT03>");
			put("<RECENTLY_ART_FILTER/ROUGH_MONOCHROME>", "<PID011C/TID01/BIT04>");
			put("<RECENTLY_ART_FILTER/TOY_PHOTO>", "<PID011C/TID01/BIT05>");
			put("<RECENTLY_ART_FILTER/MINIATURE>", "<PID011C/TID01/BIT06>");
			put("<RECENTLY_ART_FILTER/CROSS_PROCESS>", "<PID011C/TID01/BIT07>");
			put("<RECENTLY_ART_FILTER/GENTLE_SEPIA>", "<PID011C/TID01/BIT08>");
			put("<RECENTLY_ART_FILTER/DRAMATIC_TONE>", "<PID011C/TID01/BIT09>");
			put("<RECENTLY_ART_FILTER/LIGNE_CLAIR>", "<PID011C/TID01/BIT10>");
			put("<RECENTLY_ART_FILTER/PASTEL>", "<PID011C/TID01/BIT11>");
			put("<RECENTLY_ART_FILTER/VINTAGE>", "<PID011C/TID01/BIT12>");
			put("<RECENTLY_ART_FILTER/PARTCOLOR>", "<PID011C/TID01/BIT13>");
			put("<RECENTLY_ART_FILTER/ART_BKT>", "<PID011C/TID01/BIT14>");

			// ON is BIT01 and OFF is BIT02. Most OFF/ON pairs in this table instead put OFF at
			// BIT00 and ON at BIT01.
			put("<RECVIEW/ON>", "<PID0154/TID01/BIT01>");
			put("<RECVIEW/OFF>", "<PID0154/TID01/BIT02>");

			put("<SATURATION_LEVEL_FLAT/-2>", "<PID010F/TID01/BIT00>");
			put("<SATURATION_LEVEL_FLAT/-1>", "<PID010F/TID01/BIT01>");
			put("<SATURATION_LEVEL_FLAT/0>", "<PID010F/TID01/BIT02>");
			put("<SATURATION_LEVEL_FLAT/+1>", "<PID010F/TID01/BIT03>");
			put("<SATURATION_LEVEL_FLAT/+2>", "<PID010F/TID01/BIT04>");

			put("<SATURATION_LEVEL_I_FINISH/-2>", "<PID0102/TID01/BIT00>");
			put("<SATURATION_LEVEL_I_FINISH/-1>", "<PID0102/TID01/BIT01>");
			put("<SATURATION_LEVEL_I_FINISH/0>", "<PID0102/TID01/BIT02>");
			put("<SATURATION_LEVEL_I_FINISH/+1>", "<PID0102/TID01/BIT03>");
			put("<SATURATION_LEVEL_I_FINISH/+2>", "<PID0102/TID01/BIT04>");

			put("<SATURATION_LEVEL_NATURAL/-2>", "<PID010B/TID01/BIT00>");
			put("<SATURATION_LEVEL_NATURAL/-1>", "<PID010B/TID01/BIT01>");
			put("<SATURATION_LEVEL_NATURAL/0>", "<PID010B/TID01/BIT02>");
			put("<SATURATION_LEVEL_NATURAL/+1>", "<PID010B/TID01/BIT03>");
			put("<SATURATION_LEVEL_NATURAL/+2>", "<PID010B/TID01/BIT04>");

			put("<SATURATION_LEVEL_SOFT/-2>", "<PID0113/TID01/BIT00>");
			put("<SATURATION_LEVEL_SOFT/-1>", "<PID0113/TID01/BIT01>");
			put("<SATURATION_LEVEL_SOFT/0>", "<PID0113/TID01/BIT02>");
			put("<SATURATION_LEVEL_SOFT/+1>", "<PID0113/TID01/BIT03>");
			put("<SATURATION_LEVEL_SOFT/+2>", "<PID0113/TID01/BIT04>");

			put("<SATURATION_LEVEL_VIVID/-2>", "<PID0107/TID01/BIT00>");
			put("<SATURATION_LEVEL_VIVID/-1>", "<PID0107/TID01/BIT01>");
			put("<SATURATION_LEVEL_VIVID/0>", "<PID0107/TID01/BIT02>");
			put("<SATURATION_LEVEL_VIVID/+1>", "<PID0107/TID01/BIT03>");
			put("<SATURATION_LEVEL_VIVID/+2>", "<PID0107/TID01/BIT04>");

			put("<SHARP_FLAT/-2>", "<PID010D/TID01/BIT00>");
			put("<SHARP_FLAT/-1>", "<PID010D/TID01/BIT01>");
			put("<SHARP_FLAT/0>", "<PID010D/TID01/BIT02>");
			put("<SHARP_FLAT/+1>", "<PID010D/TID01/BIT03>");
			put("<SHARP_FLAT/+2>", "<PID010D/TID01/BIT04>");

			put("<SHARP_I_FINISH/-2>", "<PID0100/TID01/BIT00>");
			put("<SHARP_I_FINISH/-1>", "<PID0100/TID01/BIT01>");
			put("<SHARP_I_FINISH/0>", "<PID0100/TID01/BIT02>");
			put("<SHARP_I_FINISH/+1>", "<PID0100/TID01/BIT03>");
			put("<SHARP_I_FINISH/+2>", "<PID0100/TID01/BIT04>");

			put("<SHARP_MONOCHROME/-2>", "<PID0115/TID01/BIT00>");
			put("<SHARP_MONOCHROME/-1>", "<PID0115/TID01/BIT01>");
			put("<SHARP_MONOCHROME/0>", "<PID0115/TID01/BIT02>");
			put("<SHARP_MONOCHROME/+1>", "<PID0115/TID01/BIT03>");
			put("<SHARP_MONOCHROME/+2>", "<PID0115/TID01/BIT04>");

			put("<SHARP_NATURAL/-2>", "<PID0109/TID01/BIT00>");
			put("<SHARP_NATURAL/-1>", "<PID0109/TID01/BIT01>");
			put("<SHARP_NATURAL/0>", "<PID0109/TID01/BIT02>");
			put("<SHARP_NATURAL/+1>", "<PID0109/TID01/BIT03>");
			put("<SHARP_NATURAL/+2>", "<PID0109/TID01/BIT04>");

			put("<SHARP_SOFT/-2>", "<PID0111/TID01/BIT00>");
			put("<SHARP_SOFT/-1>", "<PID0111/TID01/BIT01>");
			put("<SHARP_SOFT/0>", "<PID0111/TID01/BIT02>");
			put("<SHARP_SOFT/+1>", "<PID0111/TID01/BIT03>");
			put("<SHARP_SOFT/+2>", "<PID0111/TID01/BIT04>");

			put("<SHARP_VIVID/-2>", "<PID0105/TID01/BIT00>");
			put("<SHARP_VIVID/-1>", "<PID0105/TID01/BIT01>");
			put("<SHARP_VIVID/0>", "<PID0105/TID01/BIT02>");
			put("<SHARP_VIVID/+1>", "<PID0105/TID01/BIT03>");
			put("<SHARP_VIVID/+2>", "<PID0105/TID01/BIT04>");

			// Entries whose value text ends in a double quote, written \" in Java, are separate
			// keys from those without it. "<SHUTTER/1.3\">" is BIT25 and "<SHUTTER/1.3>" is BIT27,
			// so dropping the quote selects a different bit.
			put("<SHUTTER/4\">", "<PID001C/TID01/BIT18>");
			put("<SHUTTER/3.2\">", "<PID001C/TID01/BIT19>");
			put("<SHUTTER/2.5\">", "<PID001C/TID01/BIT21>");
			put("<SHUTTER/2\">", "<PID001C/TID01/BIT22>");
			put("<SHUTTER/1.6\">", "<PID001C/TID01/BIT23>");
			put("<SHUTTER/1.3\">", "<PID001C/TID01/BIT25>");
			put("<SHUTTER/1\">", "<PID001C/TID01/BIT26>");
			put("<SHUTTER/1.3>", "<PID001C/TID01/BIT27>");
			put("<SHUTTER/1.6>", "<PID001C/TID01/BIT28>");
			put("<SHUTTER/2>", "<PID001C/TID01/BIT29>");
			put("<SHUTTER/2.5>", "<PID001C/TID01/BIT30>");
			put("<SHUTTER/3>", "<PID001C/TID01/BIT31>");
			// The list continues past TID01/BIT31 at TID02/BIT00 and later at TID03/BIT00. It has
			// gaps such as TID02/BIT11, TID02/BIT15 and TID03/BIT03, which decode to null.
			put("<SHUTTER/4>", "<PID001C/TID02/BIT00>");
			put("<SHUTTER/5>", "<PID001C/TID02/BIT01>");
			put("<SHUTTER/6>", "<PID001C/TID02/BIT02>");
			put("<SHUTTER/8>", "<PID001C/TID02/BIT03>");
			put("<SHUTTER/10>", "<PID001C/TID02/BIT04>");
			put("<SHUTTER/13>", "<PID001C/TID02/BIT05>");
			put("<SHUTTER/15>", "<PID001C/TID02/BIT06>");
			put("<SHUTTER/20>", "<PID001C/TID02/BIT07>");
			put("<SHUTTER/25>", "<PID001C/TID02/BIT08>");
			put("<SHUTTER/30>", "<PID001C/TID02/BIT09>");
			put("<SHUTTER/40>", "<PID001C/TID02/BIT10>");
			put("<SHUTTER/50>", "<PID001C/TID02/BIT12>");
			put("<SHUTTER/60>", "<PID001C/TID02/BIT13>");
			put("<SHUTTER/80>", "<PID001C/TID02/BIT14>");
			put("<SHUTTER/100>", "<PID001C/TID02/BIT16>");
			put("<SHUTTER/125>", "<PID001C/TID02/BIT17>");
			put("<SHUTTER/160>", "<PID001C/TID02/BIT18>");
			put("<SHUTTER/200>", "<PID001C/TID02/BIT20>");
			put("<SHUTTER/250>", "<PID001C/TID02/BIT21>");
			put("<SHUTTER/320>", "<PID001C/TID02/BIT22>");
			put("<SHUTTER/400>", "<PID001C/TID02/BIT24>");
			put("<SHUTTER/500>", "<PID001C/TID02/BIT25>");
			put("<SHUTTER/640>", "<PID001C/TID02/BIT26>");
			put("<SHUTTER/800>", "<PID001C/TID02/BIT28>");
			put("<SHUTTER/1000>", "<PID001C/TID02/BIT29>");
			put("<SHUTTER/1250>", "<PID001C/TID02/BIT30>");
			put("<SHUTTER/1600>", "<PID001C/TID03/BIT00>");
			put("<SHUTTER/2000>", "<PID001C/TID03/BIT01>");
			put("<SHUTTER/2500>", "<PID001C/TID03/BIT02>");
			put("<SHUTTER/3200>", "<PID001C/TID03/BIT04>");
			put("<SHUTTER/4000>", "<PID001C/TID03/BIT05>");
			put("<SHUTTER/5000>", "<PID001C/TID03/BIT06>");
			put("<SHUTTER/6400>", "<PID001C/TID03/BIT08>");
			put("<SHUTTER/8000>", "<PID001C/TID03/BIT09>");
			put("<SHUTTER/10000>", "<PID001C/TID03/BIT10>");
			put("<SHUTTER/12800>", "<PID001C/TID03/BIT12>");
			put("<SHUTTER/16000>", "<PID001C/TID03/BIT13>");

			// Bits do not follow value order: 5 is BIT00, 3 is BIT01, 10 is BIT02 and 1 is BIT03.
			// SLEEP has a pid but is not in allSettingNames.
			put("<SLEEP/5>", "<PID0157/TID01/BIT00>");
			put("<SLEEP/3>", "<PID0157/TID01/BIT01>");
			put("<SLEEP/10>", "<PID0157/TID01/BIT02>");
			put("<SLEEP/1>", "<PID0157/TID01/BIT03>");

			// OFF is BIT00, and levels 1 to 5 sit at BIT01 to BIT05. The labels show level n as
			// n×20 percent, so level 3 displays as "60%".
			put("<SOUND_VOLUME_LEVEL/OFF>", "<PID0155/TID01/BIT00>");
			put("<SOUND_VOLUME_LEVEL/1>", "<PID0155/TID01/BIT01>");
			put("<SOUND_VOLUME_LEVEL/2>", "<PID0155/TID01/BIT02>");
			put("<SOUND_VOLUME_LEVEL/3>", "<PID0155/TID01/BIT03>");
			put("<SOUND_VOLUME_LEVEL/4>", "<PID0155/TID01/BIT04>");
			put("<SOUND_VOLUME_LEVEL/5>", "<PID0155/TID01/BIT05>");

			// There is no entry for BIT06 or BIT08. "<TAKEMODE/movie>" has a bit here but no key
			// in inactiveSettingsByTakeMode, so a lookup there for it returns null.
			put("<TAKEMODE/M>", "<PID0006/TID01/BIT00>");
			put("<TAKEMODE/P>", "<PID0006/TID01/BIT01>");
			put("<TAKEMODE/A>", "<PID0006/TID01/BIT02>");
			put("<TAKEMODE/S>", "<PID0006/TID01/BIT03>");
			put("<TAKEMODE/iAuto>", "<PID0006/TID01/BIT04>");
			put("<TAKEMODE/ART>", "<PID0006/TID01/BIT05>");
			put("<TAKEMODE/movie>", "<PID0006/TID01/BIT07>");
			put("<TAKEMODE/Genius>", "<PID0006/TID01/BIT09>");

			// Two drive values only: DRIVE_NORMAL at BIT00 and DRIVE_CONTINUE at BIT01.
			put("<TAKE_DRIVE/DRIVE_NORMAL>", "<PID0009/TID01/BIT00>");
			put("<TAKE_DRIVE/DRIVE_CONTINUE>", "<PID0009/TID01/BIT01>");

			// Fifteen values from -7 to +7 with an offset of seven: value v maps to BIT(v+7), so 0
			// is BIT07 and +7 is BIT14. The fourteen WB_REV_* settings below use the same layout.
			put("<TONE_CONTROL_HIGH/-7>", "<PID015D/TID01/BIT00>");
			put("<TONE_CONTROL_HIGH/-6>", "<PID015D/TID01/BIT01>");
			put("<TONE_CONTROL_HIGH/-5>", "<PID015D/TID01/BIT02>");
			put("<TONE_CONTROL_HIGH/-4>", "<PID015D/TID01/BIT03>");
			put("<TONE_CONTROL_HIGH/-3>", "<PID015D/TID01/BIT04>");
			put("<TONE_CONTROL_HIGH/-2>", "<PID015D/TID01/BIT05>");
			put("<TONE_CONTROL_HIGH/-1>", "<PID015D/TID01/BIT06>");
			put("<TONE_CONTROL_HIGH/0>", "<PID015D/TID01/BIT07>");
			put("<TONE_CONTROL_HIGH/+1>", "<PID015D/TID01/BIT08>");
			put("<TONE_CONTROL_HIGH/+2>", "<PID015D/TID01/BIT09>");
			put("<TONE_CONTROL_HIGH/+3>", "<PID015D/TID01/BIT10>");
			put("<TONE_CONTROL_HIGH/+4>", "<PID015D/TID01/BIT11>");
			put("<TONE_CONTROL_HIGH/+5>", "<PID015D/TID01/BIT12>");
			put("<TONE_CONTROL_HIGH/+6>", "<PID015D/TID01/BIT13>");
			put("<TONE_CONTROL_HIGH/+7>", "<PID015D/TID01/BIT14>");

			put("<TONE_CONTROL_LOW/-7>", "<PID015B/TID01/BIT00>");
			put("<TONE_CONTROL_LOW/-6>", "<PID015B/TID01/BIT01>");
			put("<TONE_CONTROL_LOW/-5>", "<PID015B/TID01/BIT02>");
			put("<TONE_CONTROL_LOW/-4>", "<PID015B/TID01/BIT03>");
			put("<TONE_CONTROL_LOW/-3>", "<PID015B/TID01/BIT04>");
			put("<TONE_CONTROL_LOW/-2>", "<PID015B/TID01/BIT05>");
			put("<TONE_CONTROL_LOW/-1>", "<PID015B/TID01/BIT06>");
			put("<TONE_CONTROL_LOW/0>", "<PID015B/TID01/BIT07>");
			put("<TONE_CONTROL_LOW/+1>", "<PID015B/TID01/BIT08>");
			put("<TONE_CONTROL_LOW/+2>", "<PID015B/TID01/BIT09>");
			put("<TONE_CONTROL_LOW/+3>", "<PID015B/TID01/BIT10>");
			put("<TONE_CONTROL_LOW/+4>", "<PID015B/TID01/BIT11>");
			put("<TONE_CONTROL_LOW/+5>", "<PID015B/TID01/BIT12>");
			put("<TONE_CONTROL_LOW/+6>", "<PID015B/TID01/BIT13>");
			put("<TONE_CONTROL_LOW/+7>", "<PID015B/TID01/BIT14>");

			put("<TONE_CONTROL_MIDDLE/-7>", "<PID015C/TID01/BIT00>");
			put("<TONE_CONTROL_MIDDLE/-6>", "<PID015C/TID01/BIT01>");
			put("<TONE_CONTROL_MIDDLE/-5>", "<PID015C/TID01/BIT02>");
			put("<TONE_CONTROL_MIDDLE/-4>", "<PID015C/TID01/BIT03>");
			put("<TONE_CONTROL_MIDDLE/-3>", "<PID015C/TID01/BIT04>");
			put("<TONE_CONTROL_MIDDLE/-2>", "<PID015C/TID01/BIT05>");
			put("<TONE_CONTROL_MIDDLE/-1>", "<PID015C/TID01/BIT06>");
			put("<TONE_CONTROL_MIDDLE/0>", "<PID015C/TID01/BIT07>");
			put("<TONE_CONTROL_MIDDLE/+1>", "<PID015C/TID01/BIT08>");
			put("<TONE_CONTROL_MIDDLE/+2>", "<PID015C/TID01/BIT09>");
			put("<TONE_CONTROL_MIDDLE/+3>", "<PID015C/TID01/BIT10>");
			put("<TONE_CONTROL_MIDDLE/+4>", "<PID015C/TID01/BIT11>");
			put("<TONE_CONTROL_MIDDLE/+5>", "<PID015C/TID01/BIT12>");
			put("<TONE_CONTROL_MIDDLE/+6>", "<PID015C/TID01/BIT13>");
			put("<TONE_CONTROL_MIDDLE/+7>", "<PID015C/TID01/BIT14>");

			// The six TONE_* settings share AUTO, NORMAL, HIGHKEY and LOWKEY on BIT00 to BIT03.
			put("<TONE_FLAT/AUTO>", "<PID0110/TID01/BIT00>");
			put("<TONE_FLAT/NORMAL>", "<PID0110/TID01/BIT01>");
			put("<TONE_FLAT/HIGHKEY>", "<PID0110/TID01/BIT02>");
			put("<TONE_FLAT/LOWKEY>", "<PID0110/TID01/BIT03>");

			put("<TONE_I_FINISH/AUTO>", "<PID0103/TID01/BIT00>");
			put("<TONE_I_FINISH/NORMAL>", "<PID0103/TID01/BIT01>");
			put("<TONE_I_FINISH/HIGHKEY>", "<PID0103/TID01/BIT02>");
			put("<TONE_I_FINISH/LOWKEY>", "<PID0103/TID01/BIT03>");

			put("<TONE_MONOCHROME/AUTO>", "<PID0117/TID01/BIT00>");
			put("<TONE_MONOCHROME/NORMAL>", "<PID0117/TID01/BIT01>");
			put("<TONE_MONOCHROME/HIGHKEY>", "<PID0117/TID01/BIT02>");
			put("<TONE_MONOCHROME/LOWKEY>", "<PID0117/TID01/BIT03>");

			put("<TONE_NATURAL/AUTO>", "<PID010C/TID01/BIT00>");
			put("<TONE_NATURAL/NORMAL>", "<PID010C/TID01/BIT01>");
			put("<TONE_NATURAL/HIGHKEY>", "<PID010C/TID01/BIT02>");
			put("<TONE_NATURAL/LOWKEY>", "<PID010C/TID01/BIT03>");

			put("<TONE_SOFT/AUTO>", "<PID0114/TID01/BIT00>");
			put("<TONE_SOFT/NORMAL>", "<PID0114/TID01/BIT01>");
			put("<TONE_SOFT/HIGHKEY>", "<PID0114/TID01/BIT02>");
			put("<TONE_SOFT/LOWKEY>", "<PID0114/TID01/BIT03>");

			put("<TONE_VIVID/AUTO>", "<PID0108/TID01/BIT00>");
			put("<TONE_VIVID/NORMAL>", "<PID0108/TID01/BIT01>");
			put("<TONE_VIVID/HIGHKEY>", "<PID0108/TID01/BIT02>");
			put("<TONE_VIVID/LOWKEY>", "<PID0108/TID01/BIT03>");

			// BIT07 to BIT11 have no entry, and WB_CUSTOM1 is BIT12. Its label "Custom WB" matches
			// the setting label of CUSTOM_WB_KELVIN_1.
			put("<WB/WB_AUTO>", "<PID001E/TID01/BIT00>");
			put("<WB/MWB_FINE>", "<PID001E/TID01/BIT01>");
			put("<WB/MWB_SHADE>", "<PID001E/TID01/BIT02>");
			put("<WB/MWB_CLOUD>", "<PID001E/TID01/BIT03>");
			put("<WB/MWB_LAMP>", "<PID001E/TID01/BIT04>");
			put("<WB/MWB_FLUORESCENCE1>", "<PID001E/TID01/BIT05>");
			put("<WB/MWB_WATER_1>", "<PID001E/TID01/BIT06>");
			put("<WB/WB_CUSTOM1>", "<PID001E/TID01/BIT12>");

			// Same -7 to +7 layout as TONE_CONTROL_*. Each temperature has two settings, WB_REV_*
			// and WB_REV_G_*, with adjacent pids; 3000K, for example, uses PID0039 and PID003A.
			put("<WB_REV_3000K/-7>", "<PID0039/TID01/BIT00>");
			put("<WB_REV_3000K/-6>", "<PID0039/TID01/BIT01>");
			put("<WB_REV_3000K/-5>", "<PID0039/TID01/BIT02>");
			put("<WB_REV_3000K/-4>", "<PID0039/TID01/BIT03>");
			put("<WB_REV_3000K/-3>", "<PID0039/TID01/BIT04>");
			put("<WB_REV_3000K/-2>", "<PID0039/TID01/BIT05>");
			put("<WB_REV_3000K/-1>", "<PID0039/TID01/BIT06>");
			put("<WB_REV_3000K/0>", "<PID0039/TID01/BIT07>");
			put("<WB_REV_3000K/+1>", "<PID0039/TID01/BIT08>");
			put("<WB_REV_3000K/+2>", "<PID0039/TID01/BIT09>");
			put("<WB_REV_3000K/+3>", "<PID0039/TID01/BIT10>");
			put("<WB_REV_3000K/+4>", "<PID0039/TID01/BIT11>");
			put("<WB_REV_3000K/+5>", "<PID0039/TID01/BIT12>");
			put("<WB_REV_3000K/+6>", "<PID0039/TID01/BIT13>");
			put("<WB_REV_3000K/+7>", "<PID0039/TID01/BIT14>");

			put("<WB_REV_4000K/-7>", "<PID003B/TID01/BIT00>");
			put("<WB_REV_4000K/-6>", "<PID003B/TID01/BIT01>");
			put("<WB_REV_4000K/-5>", "<PID003B/TID01/BIT02>");
			put("<WB_REV_4000K/-4>", "<PID003B/TID01/BIT03>");
			put("<WB_REV_4000K/-3>", "<PID003B/TID01/BIT04>");
			put("<WB_REV_4000K/-2>", "<PID003B/TID01/BIT05>");
			put("<WB_REV_4000K/-1>", "<PID003B/TID01/BIT06>");
			put("<WB_REV_4000K/0>", "<PID003B/TID01/BIT07>");
			put("<WB_REV_4000K/+1>", "<PID003B/TID01/BIT08>");
			put("<WB_REV_4000K/+2>", "<PID003B/TID01/BIT09>");
			put("<WB_REV_4000K/+3>", "<PID003B/TID01/BIT10>");
			put("<WB_REV_4000K/+4>", "<PID003B/TID01/BIT11>");
			put("<WB_REV_4000K/+5>", "<PID003B/TID01/BIT12>");
			put("<WB_REV_4000K/+6>", "<PID003B/TID01/BIT13>");
			put("<WB_REV_4000K/+7>", "<PID003B/TID01/BIT14>");

			put("<WB_REV_5300K/-7>", "<PID0033/TID01/BIT00>");
			put("<WB_REV_5300K/-6>", "<PID0033/TID01/BIT01>");
			put("<WB_REV_5300K/-5>", "<PID0033/TID01/BIT02>");
			put("<WB_REV_5300K/-4>", "<PID0033/TID01/BIT03>");
			put("<WB_REV_5300K/-3>", "<PID0033/TID01/BIT04>");
			put("<WB_REV_5300K/-2>", "<PID0033/TID01/BIT05>");
			put("<WB_REV_5300K/-1>", "<PID0033/TID01/BIT06>");
			put("<WB_REV_5300K/0>", "<PID0033/TID01/BIT07>");
			put("<WB_REV_5300K/+1>", "<PID0033/TID01/BIT08>");
			put("<WB_REV_5300K/+2>", "<PID0033/TID01/BIT09>");
			put("<WB_REV_5300K/+3>", "<PID0033/TID01/BIT10>");
			put("<WB_REV_5300K/+4>", "<PID0033/TID01/BIT11>");
			put("<WB_REV_5300K/+5>", "<PID0033/TID01/BIT12>");
			put("<WB_REV_5300K/+6>", "<PID0033/TID01/BIT13>");
			put("<WB_REV_5300K/+7>", "<PID0033/TID01/BIT14>");

			put("<WB_REV_6000K/-7>", "<PID0037/TID01/BIT00>");
			put("<WB_REV_6000K/-6>", "<PID0037/TID01/BIT01>");
			put("<WB_REV_6000K/-5>", "<PID0037/TID01/BIT02>");
			put("<WB_REV_6000K/-4>", "<PID0037/TID01/BIT03>");
			put("<WB_REV_6000K/-3>", "<PID0037/TID01/BIT04>");
			put("<WB_REV_6000K/-2>", "<PID0037/TID01/BIT05>");
			put("<WB_REV_6000K/-1>", "<PID0037/TID01/BIT06>");
			put("<WB_REV_6000K/0>", "<PID0037/TID01/BIT07>");
			put("<WB_REV_6000K/+1>", "<PID0037/TID01/BIT08>");
			put("<WB_REV_6000K/+2>", "<PID0037/TID01/BIT09>");
			put("<WB_REV_6000K/+3>", "<PID0037/TID01/BIT10>");
			put("<WB_REV_6000K/+4>", "<PID0037/TID01/BIT11>");
			put("<WB_REV_6000K/+5>", "<PID0037/TID01/BIT12>");
			put("<WB_REV_6000K/+6>", "<PID0037/TID01/BIT13>");
			put("<WB_REV_6000K/+7>", "<PID0037/TID01/BIT14>");

			put("<WB_REV_7500K/-7>", "<PID0035/TID01/BIT00>");
			put("<WB_REV_7500K/-6>", "<PID0035/TID01/BIT01>");
			put("<WB_REV_7500K/-5>", "<PID0035/TID01/BIT02>");
			put("<WB_REV_7500K/-4>", "<PID0035/TID01/BIT03>");
			put("<WB_REV_7500K/-3>", "<PID0035/TID01/BIT04>");
			put("<WB_REV_7500K/-2>", "<PID0035/TID01/BIT05>");
			put("<WB_REV_7500K/-1>", "<PID0035/TID01/BIT06>");
			put("<WB_REV_7500K/0>", "<PID0035/TID01/BIT07>");
			put("<WB_REV_7500K/+1>", "<PID0035/TID01/BIT08>");
			put("<WB_REV_7500K/+2>", "<PID0035/TID01/BIT09>");
			put("<WB_REV_7500K/+3>", "<PID0035/TID01/BIT10>");
			put("<WB_REV_7500K/+4>", "<PID0035/TID01/BIT11>");
			put("<WB_REV_7500K/+5>", "<PID0035/TID01/BIT12>");
			put("<WB_REV_7500K/+6>", "<PID0035/TID01/BIT13>");
			put("<WB_REV_7500K/+7>", "<PID0035/TID01/BIT14>");

			put("<WB_REV_AUTO/-7>", "<PID0031/TID01/BIT00>");
			put("<WB_REV_AUTO/-6>", "<PID0031/TID01/BIT01>");
			put("<WB_REV_AUTO/-5>", "<PID0031/TID01/BIT02>");
			put("<WB_REV_AUTO/-4>", "<PID0031/TID01/BIT03>");
			put("<WB_REV_AUTO/-3>", "<PID0031/TID01/BIT04>");
			put("<WB_REV_AUTO/-2>", "<PID0031/TID01/BIT05>");
			put("<WB_REV_AUTO/-1>", "<PID0031/TID01/BIT06>");
			put("<WB_REV_AUTO/0>", "<PID0031/TID01/BIT07>");
			put("<WB_REV_AUTO/+1>", "<PID0031/TID01/BIT08>");
			put("<WB_REV_AUTO/+2>", "<PID0031/TID01/BIT09>");
			put("<WB_REV_AUTO/+3>", "<PID0031/TID01/BIT10>");
			put("<WB_REV_AUTO/+4>", "<PID0031/TID01/BIT11>");
			put("<WB_REV_AUTO/+5>", "<PID0031/TID01/BIT12>");
			put("<WB_REV_AUTO/+6>", "<PID0031/TID01/BIT13>");
			put("<WB_REV_AUTO/+7>", "<PID0031/TID01/BIT14>");

			put("<WB_REV_AUTO_UNDER_WATER/-7>", "<PID003D/TID01/BIT00>");
			put("<WB_REV_AUTO_UNDER_WATER/-6>", "<PID003D/TID01/BIT01>");
			put("<WB_REV_AUTO_UNDER_WATER/-5>", "<PID003D/TID01/BIT02>");
			put("<WB_REV_AUTO_UNDER_WATER/-4>", "<PID003D/TID01/BIT03>");
			put("<WB_REV_AUTO_UNDER_WATER/-3>", "<PID003D/TID01/BIT04>");
			put("<WB_REV_AUTO_UNDER_WATER/-2>", "<PID003D/TID01/BIT05>");
			put("<WB_REV_AUTO_UNDER_WATER/-1>", "<PID003D/TID01/BIT06>");
			put("<WB_REV_AUTO_UNDER_WATER/0>", "<PID003D/TID01/BIT07>");
			put("<WB_REV_AUTO_UNDER_WATER/+1>", "<PID003D/TID01/BIT08>");
			put("<WB_REV_AUTO_UNDER_WATER/+2>", "<PID003D/TID01/BIT09>");
			put("<WB_REV_AUTO_UNDER_WATER/+3>", "<PID003D/TID01/BIT10>");
			put("<WB_REV_AUTO_UNDER_WATER/+4>", "<PID003D/TID01/BIT11>");
			put("<WB_REV_AUTO_UNDER_WATER/+5>", "<PID003D/TID01/BIT12>");
			put("<WB_REV_AUTO_UNDER_WATER/+6>", "<PID003D/TID01/BIT13>");
			put("<WB_REV_AUTO_UNDER_WATER/+7>", "<PID003D/TID01/BIT14>");

			put("<WB_REV_G_3000K/-7>", "<PID003A/TID01/BIT00>");
			put("<WB_REV_G_3000K/-6>", "<PID003A/TID01/BIT01>");
			put("<WB_REV_G_3000K/-5>", "<PID003A/TID01/BIT02>");
			put("<WB_REV_G_3000K/-4>", "<PID003A/TID01/BIT03>");
			put("<WB_REV_G_3000K/-3>", "<PID003A/TID01/BIT04>");
			put("<WB_REV_G_3000K/-2>", "<PID003A/TID01/BIT05>");
			put("<WB_REV_G_3000K/-1>", "<PID003A/TID01/BIT06>");
			put("<WB_REV_G_3000K/0>", "<PID003A/TID01/BIT07>");
			put("<WB_REV_G_3000K/+1>", "<PID003A/TID01/BIT08>");
			put("<WB_REV_G_3000K/+2>", "<PID003A/TID01/BIT09>");
			put("<WB_REV_G_3000K/+3>", "<PID003A/TID01/BIT10>");
			put("<WB_REV_G_3000K/+4>", "<PID003A/TID01/BIT11>");
			put("<WB_REV_G_3000K/+5>", "<PID003A/TID01/BIT12>");
			put("<WB_REV_G_3000K/+6>", "<PID003A/TID01/BIT13>");
			put("<WB_REV_G_3000K/+7>", "<PID003A/TID01/BIT14>");

			put("<WB_REV_G_4000K/-7>", "<PID003C/TID01/BIT00>");
			put("<WB_REV_G_4000K/-6>", "<PID003C/TID01/BIT01>");
			put("<WB_REV_G_4000K/-5>", "<PID003C/TID01/BIT02>");
			put("<WB_REV_G_4000K/-4>", "<PID003C/TID01/BIT03>");
			put("<WB_REV_G_4000K/-3>", "<PID003C/TID01/BIT04>");
			put("<WB_REV_G_4000K/-2>", "<PID003C/TID01/BIT05>");
			put("<WB_REV_G_4000K/-1>", "<PID003C/TID01/BIT06>");
			put("<WB_REV_G_4000K/0>", "<PID003C/TID01/BIT07>");
			put("<WB_REV_G_4000K/+1>", "<PID003C/TID01/BIT08>");
			put("<WB_REV_G_4000K/+2>", "<PID003C/TID01/BIT09>");
			put("<WB_REV_G_4000K/+3>", "<PID003C/TID01/BIT10>");
			put("<WB_REV_G_4000K/+4>", "<PID003C/TID01/BIT11>");
			put("<WB_REV_G_4000K/+5>", "<PID003C/TID01/BIT12>");
			put("<WB_REV_G_4000K/+6>", "<PID003C/TID01/BIT13>");
			put("<WB_REV_G_4000K/+7>", "<PID003C/TID01/BIT14>");

			put("<WB_REV_G_5300K/-7>", "<PID0034/TID01/BIT00>");
			put("<WB_REV_G_5300K/-6>", "<PID0034/TID01/BIT01>");
			put("<WB_REV_G_5300K/-5>", "<PID0034/TID01/BIT02>");
			put("<WB_REV_G_5300K/-4>", "<PID0034/TID01/BIT03>");
			put("<WB_REV_G_5300K/-3>", "<PID0034/TID01/BIT04>");
			put("<WB_REV_G_5300K/-2>", "<PID0034/TID01/BIT05>");
			put("<WB_REV_G_5300K/-1>", "<PID0034/TID01/BIT06>");
			put("<WB_REV_G_5300K/0>", "<PID0034/TID01/BIT07>");
			put("<WB_REV_G_5300K/+1>", "<PID0034/TID01/BIT08>");
			put("<WB_REV_G_5300K/+2>", "<PID0034/TID01/BIT09>");
			put("<WB_REV_G_5300K/+3>", "<PID0034/TID01/BIT10>");
			put("<WB_REV_G_5300K/+4>", "<PID0034/TID01/BIT11>");
			put("<WB_REV_G_5300K/+5>", "<PID0034/TID01/BIT12>");
			put("<WB_REV_G_5300K/+6>", "<PID0034/TID01/BIT13>");
			put("<WB_REV_G_5300K/+7>", "<PID0034/TID01/BIT14>");

			put("<WB_REV_G_6000K/-7>", "<PID0038/TID01/BIT00>");
			put("<WB_REV_G_6000K/-6>", "<PID0038/TID01/BIT01>");
			put("<WB_REV_G_6000K/-5>", "<PID0038/TID01/BIT02>");
			put("<WB_REV_G_6000K/-4>", "<PID0038/TID01/BIT03>");
			put("<WB_REV_G_6000K/-3>", "<PID0038/TID01/BIT04>");
			put("<WB_REV_G_6000K/-2>", "<PID0038/TID01/BIT05>");
			put("<WB_REV_G_6000K/-1>", "<PID0038/TID01/BIT06>");
			put("<WB_REV_G_6000K/0>", "<PID0038/TID01/BIT07>");
			put("<WB_REV_G_6000K/+1>", "<PID0038/TID01/BIT08>");
			put("<WB_REV_G_6000K/+2>", "<PID0038/TID01/BIT09>");
			put("<WB_REV_G_6000K/+3>", "<PID0038/TID01/BIT10>");
			put("<WB_REV_G_6000K/+4>", "<PID0038/TID01/BIT11>");
			put("<WB_REV_G_6000K/+5>", "<PID0038/TID01/BIT12>");
			put("<WB_REV_G_6000K/+6>", "<PID0038/TID01/BIT13>");
			put("<WB_REV_G_6000K/+7>", "<PID0038/TID01/BIT14>");

			put("<WB_REV_G_7500K/-7>", "<PID0036/TID01/BIT00>");
			put("<WB_REV_G_7500K/-6>", "<PID0036/TID01/BIT01>");
			put("<WB_REV_G_7500K/-5>", "<PID0036/TID01/BIT02>");
			put("<WB_REV_G_7500K/-4>", "<PID0036/TID01/BIT03>");
			put("<WB_REV_G_7500K/-3>", "<PID0036/TID01/BIT04>");
			put("<WB_REV_G_7500K/-2>", "<PID0036/TID01/BIT05>");
			put("<WB_REV_G_7500K/-1>", "<PID0036/TID01/BIT06>");
			put("<WB_REV_G_7500K/0>", "<PID0036/TID01/BIT07>");
			put("<WB_REV_G_7500K/+1>", "<PID0036/TID01/BIT08>");
			put("<WB_REV_G_7500K/+2>", "<PID0036/TID01/BIT09>");
			put("<WB_REV_G_7500K/+3>", "<PID0036/TID01/BIT10>");
			put("<WB_REV_G_7500K/+4>", "<PID0036/TID01/BIT11>");
			put("<WB_REV_G_7500K/+5>", "<PID0036/TID01/BIT12>");
			put("<WB_REV_G_7500K/+6>", "<PID0036/TID01/BIT13>");
			put("<WB_REV_G_7500K/+7>", "<PID0036/TID01/BIT14>");

			put("<WB_REV_G_AUTO/-7>", "<PID0032/TID01/BIT00>");
			put("<WB_REV_G_AUTO/-6>", "<PID0032/TID01/BIT01>");
			put("<WB_REV_G_AUTO/-5>", "<PID0032/TID01/BIT02>");
			put("<WB_REV_G_AUTO/-4>", "<PID0032/TID01/BIT03>");
			put("<WB_REV_G_AUTO/-3>", "<PID0032/TID01/BIT04>");
			put("<WB_REV_G_AUTO/-2>", "<PID0032/TID01/BIT05>");
			put("<WB_REV_G_AUTO/-1>", "<PID0032/TID01/BIT06>");
			put("<WB_REV_G_AUTO/0>", "<PID0032/TID01/BIT07>");
			put("<WB_REV_G_AUTO/+1>", "<PID0032/TID01/BIT08>");
			put("<WB_REV_G_AUTO/+2>", "<PID0032/TID01/BIT09>");
			put("<WB_REV_G_AUTO/+3>", "<PID0032/TID01/BIT10>");
			put("<WB_REV_G_AUTO/+4>", "<PID0032/TID01/BIT11>");
			put("<WB_REV_G_AUTO/+5>", "<PID0032/TID01/BIT12>");
			put("<WB_REV_G_AUTO/+6>", "<PID0032/TID01/BIT13>");
			put("<WB_REV_G_AUTO/+7>", "<PID0032/TID01/BIT14>");

			put("<WB_REV_G_AUTO_UNDER_WATER/-7>", "<PID003E/TID01/BIT00>");
			put("<WB_REV_G_AUTO_UNDER_WATER/-6>", "<PID003E/TID01/BIT01>");
			put("<WB_REV_G_AUTO_UNDER_WATER/-5>", "<PID003E/TID01/BIT02>");
			put("<WB_REV_G_AUTO_UNDER_WATER/-4>", "<PID003E/TID01/BIT03>");
			put("<WB_REV_G_AUTO_UNDER_WATER/-3>", "<PID003E/TID01/BIT04>");
			put("<WB_REV_G_AUTO_UNDER_WATER/-2>", "<PID003E/TID01/BIT05>");
			put("<WB_REV_G_AUTO_UNDER_WATER/-1>", "<PID003E/TID01/BIT06>");
			put("<WB_REV_G_AUTO_UNDER_WATER/0>", "<PID003E/TID01/BIT07>");
			put("<WB_REV_G_AUTO_UNDER_WATER/+1>", "<PID003E/TID01/BIT08>");
			put("<WB_REV_G_AUTO_UNDER_WATER/+2>", "<PID003E/TID01/BIT09>");
			put("<WB_REV_G_AUTO_UNDER_WATER/+3>", "<PID003E/TID01/BIT10>");
			put("<WB_REV_G_AUTO_UNDER_WATER/+4>", "<PID003E/TID01/BIT11>");
			put("<WB_REV_G_AUTO_UNDER_WATER/+5>", "<PID003E/TID01/BIT12>");
			put("<WB_REV_G_AUTO_UNDER_WATER/+6>", "<PID003E/TID01/BIT13>");
			put("<WB_REV_G_AUTO_UNDER_WATER/+7>", "<PID003E/TID01/BIT14>");
		}
	};

	// Must follow valueToBitMap for the same reason pidToSettingMap follows settingToPidMap. The
	// reverse map stays one-to-one only while no two value keys share a bit string. That holds as
	// long as each setting uses its own pid and distinct bits under it.
	bitToValueMap = new HashMap<String, String>();
	for (String value : valueToBitMap.keySet()) {
		// Each entry is copied with key and value swapped. For example, "<PID0007/TID01/BIT12>"
		// becomes the key for "<ISO/800>".
		bitToValueMap.put(valueToBitMap.get(value), value);
	}

	// Includes names that are absent from allSettingNames, namely BLE_NAME, BLE_PSWD,
	// BLE_PSWD_ENABLE, LENS_RESET, SLEEP and WIFI_PSWD. A name found here is therefore not
	// necessarily in the name sets.
	settingDisplayNameMap = new HashMap<String, String>() {
		{
			put(AE, "Metering");
			put(AE_LOCK_STATE, "AE Lock");
			put(AF_LOCK_STATE, "AF Lock");
			put(ANTI_SHAKE_FOCAL_LENGTH, "Focal Length");
			put(ANTI_SHAKE_MOVIE, "Movie");
			put("APERTURE", "Aperture");
			// Every ART_EFFECT_HYBRID_* name shows as "Add Effects" and every ART_EFFECT_TYPE_*
			// name as "Filter Type". The label alone does not identify the filter; the
			// BRACKET_PICT_* labels below carry the filter names instead.
			put(ART_EFFECT_HYBRID_CROSS_PROCESS, "Add Effects");
			put(ART_EFFECT_HYBRID_DAYDREAM, "Add Effects");
			put(ART_EFFECT_HYBRID_DRAMATIC_TONE, "Add Effects");
			put(ART_EFFECT_HYBRID_FANTASIC_FOCUS, "Add Effects");
			put(ART_EFFECT_HYBRID_GENTLE_SEPIA, "Add Effects");
			put(ART_EFFECT_HYBRID_LIGHT_TONE, "Add Effects");
			put(ART_EFFECT_HYBRID_LIGNE_CLAIR, "Add Effects");
			put(ART_EFFECT_HYBRID_MINIATURE, "Add Effects");
			put("ART_EFFECT_HYBRID_PARTCOLOR", "Add Effects");
			put("ART_EFFECT_HYBRID_PASTEL", "Add Effects");
			put("ART_EFFECT_HYBRID_POPART", "Add Effects");
			put("ART_EFFECT_HYBRID_ROUGH_MONOCHROME", "Add Effects");
			put("ART_EFFECT_HYBRID_TOY_PHOTO", "Add Effects");
			put("ART_EFFECT_HYBRID_VINTAGE", "Add Effects");
			put("ART_EFFECT_TYPE_CROSS_PROCESS", "Filter Type");
			put("ART_EFFECT_TYPE_DAYDREAM", "Filter Type");
			put("ART_EFFECT_TYPE_DRAMATIC_TONE", "Filter Type");
			put("ART_EFFECT_TYPE_LIGNE_CLAIR", "Filter Type");
			put("ART_EFFECT_TYPE_MINIATURE", "Filter Type");
			put("ART_EFFECT_TYPE_PARTCOLOR", "Filter Type");
			put("ART_EFFECT_TYPE_PASTEL", "Filter Type");
			put("ART_EFFECT_TYPE_POPART", "Filter Type");
			put("ART_EFFECT_TYPE_ROUGH_MONOCHROME", "Filter Type");
			put("ART_EFFECT_TYPE_TOY_PHOTO", "Filter Type");
			put("ART_EFFECT_TYPE_VINTAGE", "Filter Type");
			put("ASPECT_RATIO", "Image Aspect");
			put("AUTO_WB_DENKYU_COLORED_LEAVING", "Keep Warm Color");
			put("BATTERY_LEVEL", "Battery Level");
			put("BLE_NAME", "Bluetooth Device Name");
			put("BLE_PSWD", "Bluetooth Passkey");
			put("BLE_PSWD_ENABLE", "Bluetooth Passcode");
			// These labels match the COLORTONE and RECENTLY_ART_FILTER value labels for the same
			// filter. FANTASIC_FOCUS, for example, shows as "Soft Focus" in all three places.
			put("BRACKET_PICT_CROSS_PROCESS", "Cross Process");
			put("BRACKET_PICT_DAYDREAM", "Pale&Light Color");
			put("BRACKET_PICT_DRAMATIC_TONE", "Dramatic Tone");
			put("BRACKET_PICT_FANTASIC_FOCUS", "Soft Focus");
			put("BRACKET_PICT_GENTLE_SEPIA", "Gentle Sepia");
			put("BRACKET_PICT_LIGHT_TONE", "Light Tone");
			put("BRACKET_PICT_LIGNE_CLAIR", "Key Line");
			put("BRACKET_PICT_MINIATURE", "Diorama");
			put("BRACKET_PICT_PARTCOLOR", "Partcolor");
			put("BRACKET_PICT_PASTEL", "Watercolor");
			put("BRACKET_PICT_POPART", "Pop Art");
			put("BRACKET_PICT_ROUGH_MONOCHROME", "Grainy File");
			put("BRACKET_PICT_TOY_PHOTO", "Pin Hole");
			put("BRACKET_PICT_VINTAGE", "Vintage");
			put("COLORTONE", "Picture Mode");
			put("COLOR_CREATOR_COLOR", "Color");
			put("COLOR_CREATOR_VIVID", "Vivid");
			put("COLOR_PHASE", "Hue");
			put("COMPRESSIBILITY_RATIO", "Image Quality");
			put("CONTINUOUS_SHOOTING_VELOCITY", "Sequential Shooting Speed");
			put("CONTRAST_FLAT", "Contrast");
			put("CONTRAST_I_FINISH", "Contrast");
			put("CONTRAST_MONOCHROME", "Contrast");
			put("CONTRAST_NATURAL", "Contrast");
			put("CONTRAST_SOFT", "Contrast");
			put("CONTRAST_VIVID", "Contrast");
			put("CUSTOM_WB_KELVIN_1", "Custom WB");
			put("DESTINATION_FILE", "Capture Data Store");
			put("EFFECT_LEVEL_I_FINISH", "Effect");
			// Same label as TAKEMODE below, so a screen listing both settings shows "Shooting
			// Mode" twice.
			put("EXPOSE_MOVIE_SELECT", "Shooting Mode");
			put("EXPREV", "Exposure Compensation");
			put("FACE_SCAN", "Face Priority");
			put("FOCUS_MOVIE", "Focus Mode");
			put("FOCUS_STILL", "Focus Mode");
			put("FULL_TIME_AF", "Full-time AF");
			put("GPS", "GPS Tag");
			put("IMAGESIZE", "Pixel Count");
			put("ISO", "ISO Sensitivity");
			put("LENS_PRIORITY_ANTI_SHAKE", "Lens I.S. Priority");
			put("LENS_RESET", "Reset Lens");
			put("MONOTONECOLOR_DRAMATIC_TONE", "Pict. Tone");
			put("MONOTONECOLOR_MONOCHROME", "Pict. Tone");
			put("MONOTONECOLOR_ROUGH_MONOCHROME", "Pict. Tone");
			put("MONOTONEFILTER_DRAMATIC_TONE", "B&W Filter");
			put("MONOTONEFILTER_MONOCHROME", "B&W Filter");
			put("MONOTONEFILTER_ROUGH_MONOCHROME", "B&W Filter");
			put("QUALITY_MOVIE", "Video Quality");
			put("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME", "Clip Length");
			put("RAW", "File Save Mode");
			put("RECENTLY_ART_FILTER", "Art Filters");
			put("RECVIEW", "Rec View");
			put("SATURATION_LEVEL_FLAT", "Saturation");
			put("SATURATION_LEVEL_I_FINISH", "Saturation");
			put("SATURATION_LEVEL_NATURAL", "Saturation");
			put("SATURATION_LEVEL_SOFT", "Saturation");
			put("SATURATION_LEVEL_VIVID", "Saturation");
			put("SHARP_FLAT", "Sharpness");
			put("SHARP_I_FINISH", "Sharpness");
			put("SHARP_MONOCHROME", "Sharpness");
			put("SHARP_NATURAL", "Sharpness");
			put("SHARP_SOFT", "Sharpness");
			put("SHARP_VIVID", "Sharpness");
			put("SHUTTER", "Shutter Speed");
			put("SLEEP", "Sleep");
			put("SOUND_VOLUME_LEVEL", "Sound Volume");
			put("SSID", "Wi-Fi SSID");
			put("TAKEMODE", "Shooting Mode");
			put("TAKE_DRIVE", "Drive Mode");
			put("TONE_CONTROL_HIGH", "Tone Control");
			put("TONE_CONTROL_LOW", "Tone Control");
			put("TONE_CONTROL_MIDDLE", "Tone Control");
			put("TONE_FLAT", "Gradation");
			put("TONE_I_FINISH", "Gradation");
			put("TONE_MONOCHROME", "Gradation");
			put("TONE_NATURAL", "Gradation");
			put("TONE_SOFT", "Gradation");
			put("TONE_VIVID", "Gradation");
			put("TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT", "Touch Effective Area (AE)");
			put("TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT", "Touch Effective Area (AE)");
			put("TOUCH_EFFECTIVE_AREA_LOWER_RIGHT", "Touch Effective Area (AF)");
			put("TOUCH_EFFECTIVE_AREA_UPPER_LEFT", "Touch Effective Area (AF)");
			put("WB", "White Balance");
			put("WB_REV_3000K", "WB Compensation (A-B)");
			put("WB_REV_4000K", "WB Compensation (A-B)");
			put("WB_REV_5300K", "WB Compensation (A-B)");
			put("WB_REV_6000K", "WB Compensation (A-B)");
			put("WB_REV_7500K", "WB Compensation (A-B)");
			put("WB_REV_AUTO", "WB Compensation (A-B)");
			put("WB_REV_AUTO_UNDER_WATER", "WB Compensation (A-B)");
			put("WB_REV_G_3000K", "WB Compensation (G-M)");
			put("WB_REV_G_4000K", "WB Compensation (G-M)");
			put("WB_REV_G_5300K", "WB Compensation (G-M)");
			put("WB_REV_G_6000K", "WB Compensation (G-M)");
			put("WB_REV_G_7500K", "WB Compensation (G-M)");
			put("WB_REV_G_AUTO", "WB Compensation (G-M)");
			put("WB_REV_G_AUTO_UNDER_WATER", "WB Compensation (G-M)");
			put("WIFI_CH", "Wi-Fi Channel");
			put("WIFI_PSWD", "Wi-Fi Password");
		}
	};

	valueDisplayNameMap = new HashMap<String, String>() {
		{
			// Keys use the same "<SETTING/VALUE>" form as valueToBitMap, so a bit string turns
			// into a label in two lookups. For example, "<PID0004/TID01/BIT03>" gives
			// "<AE/AE_ESP>", which gives "ESP".
			put("<AE/AE_CENTER>", "Ctr-Weighted");
			put("<AE/AE_ESP>", "ESP");
			put("<AE/AE_PINPOINT>", "Spot");

			// Lock states use LOCK and UNLOCK in the key but display as "On" and "Off".
			put("<AE_LOCK_STATE/LOCK>", "On");
			put("<AE_LOCK_STATE/UNLOCK>", "Off");

			put("<AF_LOCK_STATE/LOCK>", "On");
			put("<AF_LOCK_STATE/UNLOCK>", "Off");

			put("<ANTI_SHAKE_MOVIE/OFF>", "M-I.S. Off");
			put("<ANTI_SHAKE_MOVIE/ON>", "M-I.S. On");

			put("<ART_EFFECT_HYBRID_CROSS_PROCESS/OFF>", "Off");
			put("<ART_EFFECT_HYBRID_CROSS_PROCESS/TOY_PHOTO>", "Pin Hole Effect");
			put("<ART_EFFECT_HYBRID_CROSS_PROCESS/WHITE_EDGE>", "White Edge Effect");
			put("<ART_EFFECT_HYBRID_CROSS_PROCESS/FRAME_JAGGY>", "Frame Effect");
			put("<ART_EFFECT_HYBRID_CROSS_PROCESS/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
			put("<ART_EFFECT_HYBRID_CROSS_PROCESS/MINIATURE_HORIZON>", "Left and Right Blur Effect");
			put("<ART_EFFECT_HYBRID_DAYDREAM/OFF>", "Off");
			put("<ART_EFFECT_HYBRID_DAYDREAM/FANTASIC_FOCUS>", "Soft Focus Effect");
			put("<ART_EFFECT_HYBRID_DAYDREAM/TOY_PHOTO>", "Pin Hole Effect");
			put("<ART_EFFECT_HYBRID_DAYDREAM/WHITE_EDGE>", "White Edge Effect");
			put("<ART_EFFECT_HYBRID_DAYDREAM/FRAME_JAGGY>", "Frame Effect");
			put("<ART_EFFECT_HYBRID_DAYDREAM/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
			put("<ART_EFFECT_HYBRID_DAYDREAM/MINIATURE_HORIZON>", "Left and Right Blur Effect");
			put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/OFF>", "Off");
			put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/TOY_PHOTO>", "Pin Hole Effect");
			put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/WHITE_EDGE>", "White Edge Effect");
			put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/FRAME_JAGGY>", "Frame Effect");
			put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/STARLIGHT>", "Star Light Effect");
			put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
			put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/MINIATURE_HORIZON>", "Left and Right Blur Effect");
			put("<ART_EFFECT_HYBRID_FANTASIC_FOCUS/OFF>", "Off");
			put("<ART_EFFECT_HYBRID_FANTASIC_FOCUS/WHITE_EDGE>", "White Edge Effect");
			put("<ART_EFFECT_HYBRID_FANTASIC_FOCUS/STARLIGHT>", "Star Light Effect");
			put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/OFF>", "Off");
			put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/FANTASIC_FOCUS>", "Soft Focus Effect");
			put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/TOY_PHOTO>", "Pin Hole Effect");
			put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/WHITE_EDGE>", "White Edge Effect");
			put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/FRAME_JAGGY>", "Frame Effect");
			put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
			put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/MINIATURE_HORIZON>", "Left and Right Blur Effect");
			put("<ART_EFFECT_HYBRID_LIGHT_TONE/OFF>", "Off");
			put("<ART_EFFECT_HYBRID_LIGHT_TONE/FRAME_JAGGY>", "Frame Effect");
			put("<ART_EFFECT_HYBRID_LIGHT_TONE/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
			put("<ART_EFFECT_HYBRID_LIGHT_TONE/MINIATURE_HORIZON>", "Left and Right Blur Effect");
			put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/OFF>", "Off");
			put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/FANTASIC_FOCUS>", "Soft Focus Effect");
			put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/TOY_PHOTO>", "Pin Hole Effect");
			put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/WHITE_EDGE>", "White Edge Effect");
			put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/FRAME_JAGGY>", "Frame Effect");
			put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/STARLIGHT>", "Star Light Effect");
			put("<ART_EFFECT_HYBRID_MINIATURE/OFF>", "Off");
			put("<ART_EFFECT_HYBRID_MINIATURE/FRAME_JAGGY>", "Frame Effect");
			put("<ART_EFFECT_HYBRID_PARTCOLOR/OFF>", "Off");
			put("<ART_EFFECT_HYBRID_PARTCOLOR/FANTASIC_FOCUS>", "Soft Focus Effect");
			put("<ART_EFFECT_HYBRID_PARTCOLOR/TOY_PHOTO>", "Pin Hole Effect");
			put("<ART_EFFECT_HYBRID_PARTCOLOR/WHITE_EDGE>", "White Edge Effect");
			put("<ART_EFFECT_HYBRID_PARTCOLOR/FRAME_JAGGY>", "Frame Effect");
			put("<ART_EFFECT_HYBRID_PARTCOLOR/STARLIGHT>", "Star Light Effect");
			put("<ART_EFFECT_HYBRID_PARTCOLOR/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
			put("<ART_EFFECT_HYBRID_PARTCOLOR/MINIATURE_HORIZON>", "Left and Right Blur Effect");
			put("<ART_EFFECT_HYBRID_PASTEL/OFF>", "Off");
			put("<ART_EFFECT_HYBRID_PASTEL/FANTASIC_FOCUS>", "Soft Focus Effect");
			put("<ART_EFFECT_HYBRID_PASTEL/TOY_PHOTO>", "Pin Hole Effect");
			put("<ART_EFFECT_HYBRID_PASTEL/WHITE_EDGE>", "White Edge Effect");
			put("<ART_EFFECT_HYBRID_PASTEL/FRAME_JAGGY>", "Frame Effect");
			put("<ART_EFFECT_HYBRID_POPART/OFF>", "Off");
			put("<ART_EFFECT_HYBRID_POPART/FANTASIC_FOCUS>", "Soft Focus Effect");
			put("<ART_EFFECT_HYBRID_POPART/TOY_PHOTO>", "Pin Hole Effect");
			put("<ART_EFFECT_HYBRID_POPART/WHITE_EDGE>", "White Edge Effect");
			put("<ART_EFFECT_HYBRID_POPART/FRAME_JAGGY>", "Frame Effect");
			put("<ART_EFFECT_HYBRID_POPART/STARLIGHT>", "Star Light Effect");
			put("<ART_EFFECT_HYBRID_POPART/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
			put("<ART_EFFECT_HYBRID_POPART/MINIATURE_HORIZON>", "Left and Right Blur Effect");
			put("<ART_EFFECT_HYBRID_ROUGH_MONOCHROME/OFF>", "Off");
			put("<ART_EFFECT_HYBRID_ROUGH_MONOCHROME/TOY_PHOTO>", "Pin Hole Effect");
			put("<ART_EFFECT_HYBRID_ROUGH_MONOCHROME/WHITE_EDGE>", "White Edge Effect");
			put("<ART_EFFECT_HYBRID_ROUGH_MONOCHROME/FRAME_JAGGY>", "Frame Effect");
			put("<ART_EFFECT_HYBRID_TOY_PHOTO/OFF>", "Off");
			put("<ART_EFFECT_HYBRID_TOY_PHOTO/FRAME_JAGGY>", "Frame Effect");
			put("<ART_EFFECT_HYBRID_VINTAGE/OFF>", "Off");
			put("<ART_EFFECT_HYBRID_VINTAGE/FANTASIC_FOCUS>", "Soft Focus Effect");
			put("<ART_EFFECT_HYBRID_VINTAGE/TOY_PHOTO>", "Pin Hole Effect");
			put("<ART_EFFECT_HYBRID_VINTAGE/WHITE_EDGE>", "White Edge Effect");
			put("<ART_EFFECT_HYBRID_VINTAGE/FRAME_JAGGY>", "Frame Effect");
			put("<ART_EFFECT_HYBRID_VINTAGE/STARLIGHT>", "Star Light Effect");
			put("<ART_EFFECT_HYBRID_VINTAGE/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
			put("<ART_EFFECT_HYBRID_VINTAGE/MINIATURE_HORIZON>", "Left and Right Blur Effect");
			put("<ART_EFFECT_HYBRID_VINTAGE/SHADING_HORIZON>", "Top and Bottom Shading Effect");
			put("<ART_EFFECT_HYBRID_VINTAGE/SHADING_VERTICAL>", "Left and Right Shading Effect");
			put("<ART_EFFECT_TYPE_CROSS_PROCESS/TYPE1>", "Filter Type 1");
			put("<ART_EFFECT_TYPE_CROSS_PROCESS/TYPE2>", "Filter Type 2");
			put("<ART_EFFECT_TYPE_DAYDREAM/TYPE1>", "Filter Type 1");
			put("<ART_EFFECT_TYPE_DAYDREAM/TYPE2>", "Filter Type 2");
			put("<ART_EFFECT_TYPE_DRAMATIC_TONE/TYPE1>", "Filter Type 1");
			put("<ART_EFFECT_TYPE_DRAMATIC_TONE/TYPE2>", "Filter Type 2");
			put("<ART_EFFECT_TYPE_LIGNE_CLAIR/TYPE1>", "Filter Type 1");
			put("<ART_EFFECT_TYPE_LIGNE_CLAIR/TYPE2>", "Filter Type 2");
			put("<ART_EFFECT_TYPE_MINIATURE/TYPE1>", "Filter Type 1");
			put("<ART_EFFECT_TYPE_MINIATURE/TYPE2>", "Filter Type 2");
			put("<ART_EFFECT_TYPE_PARTCOLOR/TYPE1>", "Filter Type 1");
			put("<ART_EFFECT_TYPE_PARTCOLOR/TYPE2>", "Filter Type 2");
			put("<ART_EFFECT_TYPE_PARTCOLOR/TYPE3>", "Filter Type 3");
			put("<ART_EFFECT_TYPE_PASTEL/TYPE1>", "Filter Type 1");
			put("<ART_EFFECT_TYPE_PASTEL/TYPE2>", "Filter Type 2");
			put("<ART_EFFECT_TYPE_POPART/TYPE1>", "Filter Type 1");
			put("<ART_EFFECT_TYPE_POPART/TYPE2>", "Filter Type 2");
			put("<ART_EFFECT_TYPE_ROUGH_MONOCHROME/TYPE1>", "Filter Type 1");
			put("<ART_EFFECT_TYPE_ROUGH_MONOCHROME/TYPE2>", "Filter Type 2");
			put("<ART_EFFECT_TYPE_TOY_PHOTO/TYPE1>", "Filter Type 1");
			put("<ART_EFFECT_TYPE_TOY_PHOTO/TYPE2>", "Filter Type 2");
			put("<ART_EFFECT_TYPE_TOY_PHOTO/TYPE3>", "Filter Type 3");
			put("<ART_EFFECT_TYPE_VINTAGE/TYPE1>", "Filter Type 1");
			put("<ART_EFFECT_TYPE_VINTAGE/TYPE2>", "Filter Type 2");
			put("<ART_EFFECT_TYPE_VINTAGE/TYPE3>", "Filter Type 3");

			put("<ASPECT_RATIO/04_03>", "4:3");
			put("<ASPECT_RATIO/03_02>", "3:2");
			put("<ASPECT_RATIO/16_09>", "16:9");
			put("<ASPECT_RATIO/03_04>", "3:4");
			put("<ASPECT_RATIO/06_06>", "1:1");

			put("<AUTO_WB_DENKYU_COLORED_LEAVING/OFF>", "Off");
			put("<AUTO_WB_DENKYU_COLORED_LEAVING/ON>", "On");

			put("<BATTERY_LEVEL/UNKNOWN>", "Unknown");
			put("<BATTERY_LEVEL/CHARGE>", "Charging");
			put("<BATTERY_LEVEL/EMPTY>", "Empty");
			put("<BATTERY_LEVEL/WARNING>", "Warning");
			put("<BATTERY_LEVEL/LOW>", "Low");
			put("<BATTERY_LEVEL/FULL>", "Full");
			// EMPTY_AC shares the label "Empty" with EMPTY, and each SUPPLY_* state shares its
			// label with the plain state. The label alone therefore cannot tell the two sources
			// apart.
			put("<BATTERY_LEVEL/EMPTY_AC>", "Empty");
			put("<BATTERY_LEVEL/SUPPLY_WARNING>", "Warning");
			put("<BATTERY_LEVEL/SUPPLY_LOW>", "Low");
			put("<BATTERY_LEVEL/SUPPLY_FULL>", "Full");

			put("<BLE_PSWD_ENABLE/OFF>", "Off");
			put("<BLE_PSWD_ENABLE/ON>", "On");

			put("<BRACKET_PICT_CROSS_PROCESS/OFF>", "Off");
			put("<BRACKET_PICT_CROSS_PROCESS/ON>", "On");

			put("<BRACKET_PICT_DAYDREAM/OFF>", "Off");
			put("<BRACKET_PICT_DAYDREAM/ON>", "On");

			put("<BRACKET_PICT_DRAMATIC_TONE/OFF>", "Off");
			put("<BRACKET_PICT_DRAMATIC_TONE/ON>", "On");

			put("<BRACKET_PICT_FANTASIC_FOCUS/OFF>", "Off");
			put("<BRACKET_PICT_FANTASIC_FOCUS/ON>", "On");

			put("<BRACKET_PICT_GENTLE_SEPIA/OFF>", "Off");
			put("<BRACKET_PICT_GENTLE_SEPIA/ON>", "On");

			put("<BRACKET_PICT_LIGHT_TONE/OFF>", "Off");
			put("<BRACKET_PICT_LIGHT_TONE/ON>", "On");

			put("<BRACKET_PICT_LIGNE_CLAIR/OFF>", "Off");
			put("<BRACKET_PICT_LIGNE_CLAIR/ON>", "On");

			put("<BRACKET_PICT_MINIATURE/OFF>", "Off");
			put("<BRACKET_PICT_MINIATURE/ON>", "On");

			put("<BRACKET_PICT_PARTCOLOR/OFF>", "Off");
			put("<BRACKET_PICT_PARTCOLOR/ON>", "On");

			put("<BRACKET_PICT_PASTEL/OFF>", "Off");
			put("<BRACKET_PICT_PASTEL/ON>", "On");

			put("<BRACKET_PICT_POPART/OFF>", "Off");
			put("<BRACKET_PICT_POPART/ON>", "On");

			put("<BRACKET_PICT_ROUGH_MONOCHROME/OFF>", "Off");
			put("<BRACKET_PICT_ROUGH_MONOCHROME/ON>", "On");

			put("<BRACKET_PICT_TOY_PHOTO/OFF>", "Off");
			put("<BRACKET_PICT_TOY_PHOTO/ON>", "On");

			put("<BRACKET_PICT_VINTAGE/OFF>", "Off");
			put("<BRACKET_PICT_VINTAGE/ON>", "On");

			// Key text and shown text differ: FLAT displays as "Muted" and I_FINISH as
			// "i-Enhance". Comparisons should be made on keys, not labels.
			put("<COLORTONE/FLAT>", "Muted");
			put("<COLORTONE/NATURAL>", "Natural");
			put("<COLORTONE/Monotone>", "Monotone");
			put("<COLORTONE/Portrait>", "Portrait");
			put("<COLORTONE/I_FINISH>", "i-Enhance");
			put("<COLORTONE/VIVID>", "Vivid");
			put("<COLORTONE/ePortrait>", "e-Portrait");
			put("<COLORTONE/COLOR_CREATOR>", "Color Creator");
			put("<COLORTONE/POPART>", "Pop Art");
			put("<COLORTONE/FANTASIC_FOCUS>", "Soft Focus");
			put("<COLORTONE/DAYDREAM>", "Pale&Light Color");
			put("<COLORTONE/LIGHT_TONE>", "Light Tone");
			put("<COLORTONE/ROUGH_MONOCHROME>", "Grainy File");
			put("<COLORTONE/TOY_PHOTO>", "Pin Hole");
			put("<COLORTONE/MINIATURE>", "Diorama");
			put("<COLORTONE/CROSS_PROCESS>", "Cross Process");
			put("<COLORTONE/GENTLE_SEPIA>", "Gentle Sepia");
			put("<COLORTONE/DRAMATIC_TONE>", "Dramatic Tone");
			put("<COLORTONE/LIGNE_CLAIR>", "Key Line");
			put("<COLORTONE/PASTEL>", "Watercolor");
			put("<COLORTONE/VINTAGE>", "Vintage");
			put("<COLORTONE/PARTCOLOR>", "Partcolor");

			put("<COMPRESSIBILITY_RATIO/CMP_2_7>", "Super Fine");
			put("<COMPRESSIBILITY_RATIO/CMP_4>", "Fine");
			put("<COMPRESSIBILITY_RATIO/CMP_8>", "Normal");
			put("<COMPRESSIBILITY_RATIO/CMP_12>", "Basic");

			put("<CONTINUOUS_SHOOTING_VELOCITY/1>", "1fps");
			put("<CONTINUOUS_SHOOTING_VELOCITY/2>", "2fps");
			put("<CONTINUOUS_SHOOTING_VELOCITY/3>", "3fps");
			put("<CONTINUOUS_SHOOTING_VELOCITY/4>", "4fps");
			put("<CONTINUOUS_SHOOTING_VELOCITY/5>", "5fps");
			put("<CONTINUOUS_SHOOTING_VELOCITY/6>", "6fps");
			put("<CONTINUOUS_SHOOTING_VELOCITY/7>", "7fps");
			put("<CONTINUOUS_SHOOTING_VELOCITY/8>", "8fps");
			put("<CONTINUOUS_SHOOTING_VELOCITY/9>", "9fps");
			put("<CONTINUOUS_SHOOTING_VELOCITY/10>", "10fps");

			// These two keys have no counterpart in valueToBitMap, because DESTINATION_FILE has no
			// pid.
			put("<DESTINATION_FILE/DESTINATION_FILE_MEDIA>", "Camera");
			put("<DESTINATION_FILE/DESTINATION_FILE_WIFI>", "Smartphone");

			put("<EFFECT_LEVEL_I_FINISH/HIGH>", "High");
			put("<EFFECT_LEVEL_I_FINISH/STANDARD>", "Standard");
			put("<EFFECT_LEVEL_I_FINISH/LOW>", "Low");

			put("<EXPOSE_MOVIE_SELECT/P>", "Program Auto");
			put("<EXPOSE_MOVIE_SELECT/A>", "Aperture Priority");
			put("<EXPOSE_MOVIE_SELECT/S>", "Shutter Priority");
			put("<EXPOSE_MOVIE_SELECT/M>", "Manual Shooting");

			put("<FACE_SCAN/FACE_SCAN_OFF>", "Off");
			put("<FACE_SCAN/FACE_SCAN_ON>", "Eyes");
			put("<FACE_SCAN/FACE_SCAN_NEAR>", "Face&Eyes");

			put("<FOCUS_MOVIE/FOCUS_MF>", "MF");
			put("<FOCUS_MOVIE/FOCUS_SAF>", "S-AF");
			put("<FOCUS_MOVIE/FOCUS_CAF>", "C-AF");

			put("<FOCUS_STILL/FOCUS_MF>", "MF");
			put("<FOCUS_STILL/FOCUS_SAF>", "S-AF");

			put("<FULL_TIME_AF/OFF>", "Off");
			put("<FULL_TIME_AF/ON>", "On");

			put("<GPS/OFF>", "Off");
			put("<GPS/ON>", "On");

			put("<LENS_PRIORITY_ANTI_SHAKE/OFF>", "Off");
			put("<LENS_PRIORITY_ANTI_SHAKE/ON>", "On");

			put("<LENS_RESET/OFF>", "Off");
			put("<LENS_RESET/ON>", "On");

			put("<MONOTONECOLOR_DRAMATIC_TONE/NORMAL>", "Neutral");
			put("<MONOTONECOLOR_DRAMATIC_TONE/LIKE_SEPIA>", "Sepia");
			put("<MONOTONECOLOR_DRAMATIC_TONE/LIKE_BLUE>", "Blue");
			put("<MONOTONECOLOR_DRAMATIC_TONE/LIKE_PURPLE>", "Purple");
			put("<MONOTONECOLOR_DRAMATIC_TONE/LIKE_GREEN>", "Green");

			put("<MONOTONECOLOR_MONOCHROME/NORMAL>", "Neutral");
			put("<MONOTONECOLOR_MONOCHROME/LIKE_SEPIA>", "Sepia");
			put("<MONOTONECOLOR_MONOCHROME/LIKE_BLUE>", "Blue");
			put("<MONOTONECOLOR_MONOCHROME/LIKE_PURPLE>", "Purple");
			put("<MONOTONECOLOR_MONOCHROME/LIKE_GREEN>", "Green");

			put("<MONOTONECOLOR_ROUGH_MONOCHROME/NORMAL>", "Neutral");
			put("<MONOTONECOLOR_ROUGH_MONOCHROME/LIKE_SEPIA>", "Sepia");
			put("<MONOTONECOLOR_ROUGH_MONOCHROME/LIKE_BLUE>", "Blue");
			put("<MONOTONECOLOR_ROUGH_MONOCHROME/LIKE_PURPLE>", "Purple");
			put("<MONOTONECOLOR_ROUGH_MONOCHROME/LIKE_GREEN>", "Green");

			put("<MONOTONEFILTER_DRAMATIC_TONE/NORMAL>", "Neutral");
			put("<MONOTONEFILTER_DRAMATIC_TONE/YELLOW>", "Yellow");
			put("<MONOTONEFILTER_DRAMATIC_TONE/ORANGE>", "Orange");
			put("<MONOTONEFILTER_DRAMATIC_TONE/RED>", "Red");
			put("<MONOTONEFILTER_DRAMATIC_TONE/GREEN>", "Green");

			put("<MONOTONEFILTER_MONOCHROME/NORMAL>", "Neutral");
			put("<MONOTONEFILTER_MONOCHROME/YELLOW>", "Yellow");
			put("<MONOTONEFILTER_MONOCHROME/ORANGE>", "Orange");
			put("<MONOTONEFILTER_MONOCHROME/RED>", "Red");
			put("<MONOTONEFILTER_MONOCHROME/GREEN>", "Green");

			put("<MONOTONEFILTER_ROUGH_MONOCHROME/NORMAL>", "Neutral");
			put("<MONOTONEFILTER_ROUGH_MONOCHROME/YELLOW>", "Yellow");
			put("<MONOTONEFILTER_ROUGH_MONOCHROME/ORANGE>", "Orange");
			put("<MONOTONEFILTER_ROUGH_MONOCHROME/RED>", "Red");
			put("<MONOTONEFILTER_ROUGH_MONOCHROME/GREEN>", "Green");

			put("<QUALITY_MOVIE/QUALITY_MOVIE_FULL_HD_FINE>", "MOV 1920x1080 Fine");
			put("<QUALITY_MOVIE/QUALITY_MOVIE_FULL_HD_NORMAL>", "MOV 1920x1080 Normal");
			put("<QUALITY_MOVIE/QUALITY_MOVIE_HD_FINE>", "MOV 1280x720 Fine");
			put("<QUALITY_MOVIE/QUALITY_MOVIE_HD_NORMAL>", "MOV 1280x720 Normal");
			// SHORT_MOVIE displays as "Clip Full HD"; the clip lengths belong to
			// QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME, below.
			put("<QUALITY_MOVIE/QUALITY_MOVIE_SHORT_MOVIE>", "Clip Full HD");

			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/1>", "1sec");
			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/2>", "2sec");
			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/3>", "3sec");
			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/4>", "4sec");
			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/5>", "5sec");
			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/6>", "6sec");
			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/7>", "7sec");
			put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/8>", "8sec");

			put("<RAW/OFF>", "JPEG");
			put("<RAW/ON>", "RAW + JPEG");

			put("<RECENTLY_ART_FILTER/POPART>", "Pop Art");
			put("<RECENTLY_ART_FILTER/FANTASIC_FOCUS>", "Soft Focus");
			put("<RECENTLY_ART_FILTER/DAYDREAM>", "Pale&Light Color");
			put("<RECENTLY_ART_FILTER/LIGHT_TONE>", "Light Tone");
			put("<RECENTLY_ART_FILTER/ROUGH_MONOCHROME>", "Grainy File");
			put("<RECENTLY_ART_FILTER/TOY_PHOTO>", "Pin Hole");
			put("<RECENTLY_ART_FILTER/MINIATURE>", "Diorama");
			put("<RECENTLY_ART_FILTER/CROSS_PROCESS>", "Cross Process");
			put("<RECENTLY_ART_FILTER/GENTLE_SEPIA>", "Gentle Sepia");
			put("<RECENTLY_ART_FILTER/DRAMATIC_TONE>", "Dramatic Tone");
			put("<RECENTLY_ART_FILTER/LIGNE_CLAIR>", "Key Line");
			put("<RECENTLY_ART_FILTER/PASTEL>", "Watercolor");
			put("<RECENTLY_ART_FILTER/VINTAGE>", "Vintage");
			put("<RECENTLY_ART_FILTER/PARTCOLOR>", "Partcolor");
			put("<RECENTLY_ART_FILTER/ART_BKT>", "ART BKT");

			put("<RECVIEW/ON>", "On");
			put("<RECVIEW/OFF>", "Off");

			// Listed in the same order as the bit table, which is not numeric order.
			put("<SLEEP/5>", "5min");
			put("<SLEEP/3>", "3min");
			put("<SLEEP/10>", "10min");
			put("<SLEEP/1>", "1min");

			put("<SOUND_VOLUME_LEVEL/OFF>", "Mute");
			put("<SOUND_VOLUME_LEVEL/1>", "20%");
			put("<SOUND_VOLUME_LEVEL/2>", "40%");
			put("<SOUND_VOLUME_LEVEL/3>", "60%");
			put("<SOUND_VOLUME_LEVEL/4>", "80%");
			put("<SOUND_VOLUME_LEVEL/5>", "100%");

			// Each TAKEMODE value in valueToBitMap has a label here, including movie, which has no
			// entry in inactiveSettingsByTakeMode.
			put("<TAKEMODE/M>", "M");
			put("<TAKEMODE/P>", "P");
			put("<TAKEMODE/A>", "A");
			put("<TAKEMODE/S>", "S");
			put("<TAKEMODE/iAuto>", "iAuto");
			put("<TAKEMODE/ART>", "ART");
			put("<TAKEMODE/movie>", "Movie");
			put("<TAKEMODE/Genius>", "Genius");

			put("<TAKE_DRIVE/DRIVE_NORMAL>", "Single");
			put("<TAKE_DRIVE/DRIVE_CONTINUE>", "Sequential");

			put("<TONE_FLAT/AUTO>", "Auto");
			put("<TONE_FLAT/NORMAL>", "Normal");
			put("<TONE_FLAT/HIGHKEY>", "High Key");
			put("<TONE_FLAT/LOWKEY>", "Low Key");

			put("<TONE_I_FINISH/AUTO>", "Auto");
			put("<TONE_I_FINISH/NORMAL>", "Normal");
			put("<TONE_I_FINISH/HIGHKEY>", "High Key");
			put("<TONE_I_FINISH/LOWKEY>", "Low Key");

			put("<TONE_MONOCHROME/AUTO>", "Auto");
			put("<TONE_MONOCHROME/NORMAL>", "Normal");
			put("<TONE_MONOCHROME/HIGHKEY>", "High Key");
			put("<TONE_MONOCHROME/LOWKEY>", "Low Key");

			put("<TONE_NATURAL/AUTO>", "Auto");
			put("<TONE_NATURAL/NORMAL>", "Normal");
			put("<TONE_NATURAL/HIGHKEY>", "High Key");
			put("<TONE_NATURAL/LOWKEY>", "Low Key");

			put("<TONE_SOFT/AUTO>", "Auto");
			put("<TONE_SOFT/NORMAL>", "Normal");
			put("<TONE_SOFT/HIGHKEY>", "High Key");
			put("<TONE_SOFT/LOWKEY>", "Low Key");

			put("<TONE_VIVID/AUTO>", "Auto");
			put("<TONE_VIVID/NORMAL>", "Normal");
			put("<TONE_VIVID/HIGHKEY>", "High Key");
			put("<TONE_VIVID/LOWKEY>", "Low Key");

			put("<WB/WB_AUTO>", "WB Auto");
			put("<WB/MWB_FINE>", "Daylight");
			put("<WB/MWB_SHADE>", "Shade");
			put("<WB/MWB_CLOUD>", "Cloudy");
			put("<WB/MWB_LAMP>", "Tungsten Light");
			put("<WB/MWB_FLUORESCENCE1>", "Fluorescent Light");
			put("<WB/MWB_WATER_1>", "Underwater");
			put("<WB/WB_CUSTOM1>", "Custom WB");

			// Covers channels 1 to 11 plus AUTO. These keys have no pid or bit strings behind
			// them.
			put("<WIFI_CH/AUTO>", "Auto");
			put("<WIFI_CH/1>", "1ch");
			put("<WIFI_CH/2>", "2ch");
			put("<WIFI_CH/3>", "3ch");
			put("<WIFI_CH/4>", "4ch");
			put("<WIFI_CH/5>", "5ch");
			put("<WIFI_CH/6>", "6ch");
			put("<WIFI_CH/7>", "7ch");
			put("<WIFI_CH/8>", "8ch");
			put("<WIFI_CH/9>", "9ch");
			put("<WIFI_CH/10>", "10ch");
			put("<WIFI_CH/11>", "11ch");
		}
	};
}

/**
 * Returns the live set, not a copy. An add or remove by any caller changes what every later caller
 * sees, and nothing in this class rebuilds it. Because the method is protected, it is reachable
 * from subclasses and from classes in the same package.
 */
protected static HashSet<String> getAllSettingNames() {
	return allSettingNames;
}

/**
 * Returns the same live instance built during initialization. For a name outside the set, such as
 * SSID, contains simply returns false.
 */
protected static HashSet<String> getNonSpecialSettingNames() {
	return nonSpecialSettingNames;
}

/**
 * The returned set includes WIFI_PSWD, which getAllSettingNames does not, so iterating the two
 * gives different name sets.
 */
protected static HashSet<String> getStatusSettingNames() {
	return statusSettingNames;
}

/**
 * Returns the three-name set. Each member is also in getStatusSettingNames(), so checking this set
 * alone is enough to find the non-settable names.
 */
protected static HashSet<String> getNonSettableSettingNames() {
	return nonSettableSettingNames;
}

/**
 * The content depends on the role check made during class initialization: either the single Genius
 * key or an empty set. The field is never null once the class has loaded.
 */
protected static HashSet<String> getExcludedValues() {
	return excludedValues;
}

/**
 * Look up with a value key such as "<TAKEMODE/P>", not the bare "P". get returns null for
 * "<TAKEMODE/movie>" and for any key not listed, so check the result before calling contains on
 * it.
 */
protected static Map<String, Set<String>> getInactiveSettingsByTakeMode() {
	return inactiveSettingsByTakeMode;
}

/**
 * Returns the live set of art-filter-related names, including TAKEMODE and EXPOSE_MOVIE_SELECT.
 */
protected static HashSet<String> getArtFilterSettingNames() {
	return artFilterSettingNames;
}

/**
 * get returns null for names without a pid, such as SSID, WIFI_CH or DESTINATION_FILE.
 */
protected static Map<String, String> getSettingToPidMap() {
	return settingToPidMap;
}

/**
 * Expects the exact "PIDxxxx" text. For example, get("PID0006") gives "TAKEMODE", while lower-case
 * or unpadded ids give null.
 */
protected static Map<String, String> getPidToSettingMap() {
	return pidToSettingMap;
}

/**
 * Returns null for any value key not listed, even when its setting exists, as with "<ISO/100>".
 */
protected static Map<String, String> getValueToBitMap() {
	return valueToBitMap;
}

/**
 * Decodes a whole "<PID/TID/BIT>" string; there is no partial or prefix match, so a string naming
 * an unlisted bit gives null.
 */
protected static Map<String, String> getBitToValueMap() {
	return bitToValueMap;
}

/**
 * get returns null for a name that has no label, so callers that display names need a fallback.
 */
protected static Map<String, String> getSettingDisplayNameMap() {
	return settingDisplayNameMap;
}

/**
 * get returns null for values without a label, for example every APERTURE, SHUTTER and ISO key.
 */
protected static Map<String, String> getValueDisplayNameMap() {
	return valueDisplayNameMap;
}
}
