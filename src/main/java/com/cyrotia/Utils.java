/*
 * Static helpers shared across the app: tables describing each value an index tile can show,
 * filled once at class load through info(), per-sport choice lists, access-level and sport-type
 * mappings, formatters for times, paces, distances and wind directions, profile storage after
 * sign-in, file helpers and alert dialogs. The four maps are the only state; the static block
 * writes them and afterwards they are only read. Every other method works from its arguments, a
 * Context's resources, default shared preferences or files. Files go either to the main directory
 * (saveFileContent, saveImageFileContent, getBitmapFromFile) or to the private files folder, where
 * toFile writes what fromFile reads back.
 */
package com.cyrotia;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.cyrotia.autostart.CheckAutoStartAlarmReceiver;
import com.cyrotia.custom.IIndexEventsListener;
import com.cyrotia.fragments.TrainingPrefsFragment;
import com.cyrotia.indexes.Index;
import com.cyrotia.model.Track;
import com.cyrotia.model.TrackListStatElement;
import com.cyrotia.model.User;
import com.cyrotia.utils.IndexIntervalValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers and tables shared by the screens and services.
 */
public final class Utils {
	/**
	 * Log tag for the debug messages of the training-summary, key-hash and file helpers.
	 */
	private static final String TAG = "Utils";

	/**
	 * Only static members; no instances are made.
	 */
	private Utils() {
	}

	/** Values an index tile can show. Stored in preferences by name. */
	public enum INFO_TYPE {
		/**
		 * Constants are kept in preferences by name, so a rename no longer matches values already
		 * stored.
		 */
		TIME, DISTANCE, SPEED, SP_MAX, SP_AVG, CAL, TRACK_TIME, ALT, ALT_REL, VAR, HEADING, TEMPERATURE, PRESSURE,
		VAR_SPUTNIK, VAR_BFV, ALT_SPUTNIK, HR_ZEPHYR, HR_MAX, HR_AVG, VLT, CHT, EGT, RPM, HUMIDITY, PACE, PACE_AVG,
		PACE_MAX, RANGE, RANGE_MAX, __AVG_PACE, __AVG_SP, __AVG_HR, WIND_SPEED, WIND_DIR, NONE
	}

	/** How a value is laid out: time (big part and seconds), decimal, whole number, or empty slot. */
	public enum INDEX_CATEGORY {
		TIME, FLOAT, INT, NONE
	}

	/** The ordinal is stored as "sport.type.category", so the order must stay. */
	public enum SPORT_TYPE_CATEGORY {
		PERSONAL, NO_GPS, AIR, TECH, WATER
	}

	/**
	 * These four maps are filled by the static block below and must stay declared above it,
	 * because static initializers run in text order and info() would otherwise write into maps
	 * that are still null.
	 */
	public static final Map<INFO_TYPE, Integer> INFO_TYPE_ICON = new EnumMap<INFO_TYPE, Integer>(INFO_TYPE.class);
	public static final Map<INFO_TYPE, Integer> INFO_TYPE_LABEL = new EnumMap<INFO_TYPE, Integer>(INFO_TYPE.class);
	/** Unit string per type; types without a fixed unit have no entry. */
	public static final Map<INFO_TYPE, Integer> INFO_TYPE_MEASURE = new EnumMap<INFO_TYPE, Integer>(INFO_TYPE.class);
	public static final Map<INFO_TYPE, INDEX_CATEGORY> INFO_TYPE_CATEGORY = new EnumMap<INFO_TYPE, INDEX_CATEGORY>(INFO_TYPE.class);

	static {
		// Every INFO_TYPE constant is registered exactly once here, so category, label and icon
		// lookups find an entry for each; only TIME, TRACK_TIME, WIND_DIR and NONE pass measure 0
		// and so get no unit entry.
		info(INFO_TYPE.TIME, INDEX_CATEGORY.TIME, R.string.utils_info_time, 0);
		info(INFO_TYPE.TRACK_TIME, INDEX_CATEGORY.TIME, R.string.utils_info_track_time, 0);
		info(INFO_TYPE.DISTANCE, INDEX_CATEGORY.FLOAT, R.string.utils_info_distance, R.string.m_distance_km);
		info(INFO_TYPE.SPEED, INDEX_CATEGORY.FLOAT, R.string.utils_info_speed, R.string.km_hours);
		info(INFO_TYPE.SP_MAX, INDEX_CATEGORY.FLOAT, R.string.utils_info_sp_max, R.string.km_hours);
		info(INFO_TYPE.SP_AVG, INDEX_CATEGORY.FLOAT, R.string.utils_info_sp_avg, R.string.km_hours);
		info(INFO_TYPE.CAL, INDEX_CATEGORY.FLOAT, R.string.utils_info_cal, R.string.utils_m_kcal);
		info(INFO_TYPE.ALT, INDEX_CATEGORY.INT, R.string.utils_info_alt, R.string.m_altitude_m);
		info(INFO_TYPE.ALT_REL, INDEX_CATEGORY.INT, R.string.utils_info_alt_rel, R.string.m_altitude_m);
		info(INFO_TYPE.VAR, INDEX_CATEGORY.FLOAT, R.string.utils_info_var, R.string.m_vario_m_s);
		info(INFO_TYPE.HEADING, INDEX_CATEGORY.INT, R.string.utils_info_heading, R.string.utils_m_degree);
		info(INFO_TYPE.TEMPERATURE, INDEX_CATEGORY.FLOAT, R.string.utils_info_temperature, R.string.m_temp_d_c);
		info(INFO_TYPE.PRESSURE, INDEX_CATEGORY.FLOAT, R.string.utils_info_pressure, R.string.utils_m_hpa);
		info(INFO_TYPE.VAR_SPUTNIK, INDEX_CATEGORY.FLOAT, R.string.utils_info_var_sputnik, R.string.m_vario_m_s);
		info(INFO_TYPE.VAR_BFV, INDEX_CATEGORY.FLOAT, R.string.utils_info_var_bfv, R.string.m_vario_m_s);
		info(INFO_TYPE.ALT_SPUTNIK, INDEX_CATEGORY.FLOAT, R.string.utils_info_alt_sputnik, R.string.m_altitude_m);
		info(INFO_TYPE.HR_ZEPHYR, INDEX_CATEGORY.INT, R.string.utils_info_hr, R.string.m_rate);
		info(INFO_TYPE.HR_MAX, INDEX_CATEGORY.INT, R.string.utils_info_hr_max, R.string.m_rate);
		info(INFO_TYPE.HR_AVG, INDEX_CATEGORY.INT, R.string.utils_info_hr_avg, R.string.m_rate);
		info(INFO_TYPE.VLT, INDEX_CATEGORY.FLOAT, R.string.utils_info_vlt, R.string.utils_m_percent);
		info(INFO_TYPE.CHT, INDEX_CATEGORY.FLOAT, R.string.utils_info_cht, R.string.m_temp_d_c);
		info(INFO_TYPE.EGT, INDEX_CATEGORY.FLOAT, R.string.utils_info_egt, R.string.m_temp_d_c);
		info(INFO_TYPE.RPM, INDEX_CATEGORY.INT, R.string.utils_info_rpm, R.string.utils_m_rpm);
		info(INFO_TYPE.HUMIDITY, INDEX_CATEGORY.INT, R.string.utils_info_humidity, R.string.m_humidity);
		// a pace reads "m:ss", so it is shown whole
		info(INFO_TYPE.PACE, INDEX_CATEGORY.INT, R.string.utils_info_pace, R.string.utils_m_pace);
		info(INFO_TYPE.PACE_AVG, INDEX_CATEGORY.INT, R.string.utils_info_pace_avg, R.string.utils_m_pace);
		info(INFO_TYPE.PACE_MAX, INDEX_CATEGORY.INT, R.string.utils_info_pace_max, R.string.utils_m_pace);
		info(INFO_TYPE.RANGE, INDEX_CATEGORY.FLOAT, R.string.utils_info_range, R.string.m_distance_km);
		info(INFO_TYPE.RANGE_MAX, INDEX_CATEGORY.FLOAT, R.string.utils_info_range_max, R.string.m_distance_km);
		// The __AVG types reuse the units of their plain counterparts; __AVG_HR is FLOAT while
		// HR_AVG is INT, so that one is laid out as a decimal.
		info(INFO_TYPE.__AVG_PACE, INDEX_CATEGORY.INT, R.string.utils_info_avg_pace, R.string.utils_m_pace);
		info(INFO_TYPE.__AVG_SP, INDEX_CATEGORY.FLOAT, R.string.utils_info_avg_sp, R.string.km_hours);
		info(INFO_TYPE.__AVG_HR, INDEX_CATEGORY.FLOAT, R.string.utils_info_avg_hr, R.string.m_rate);
		info(INFO_TYPE.WIND_SPEED, INDEX_CATEGORY.INT, R.string.utils_info_wind_speed, R.string.m_wind_speed);
		info(INFO_TYPE.WIND_DIR, INDEX_CATEGORY.INT, R.string.utils_info_wind_dir, 0);
		info(INFO_TYPE.NONE, INDEX_CATEGORY.NONE, R.string.utils_info_none, 0);
	}

	/** Icon 0 means no icon; the index tiles and the chooser leave the icon out then. */
	private static void info(INFO_TYPE type, INDEX_CATEGORY category, int label, int measure) {
		INFO_TYPE_CATEGORY.put(type, category);
		INFO_TYPE_LABEL.put(type, label);
		// Every type gets icon 0 here, so by the rule above no type shows an icon.
		INFO_TYPE_ICON.put(type, 0);
		// Measure 0 means no unit: the type gets no entry rather than an entry of 0, so get()
		// returns null for it.
		if (measure != 0) {
			INFO_TYPE_MEASURE.put(type, measure);
		}
	}

	/** Choices offered for a tile, per sport category (Activity_Select_Index). */
	public static final List<INFO_TYPE> COMMON_INFO_TYPE_LIST = Collections.unmodifiableList(Arrays.asList(
			INFO_TYPE.SPEED, INFO_TYPE.SP_AVG, INFO_TYPE.SP_MAX, INFO_TYPE.DISTANCE, INFO_TYPE.TRACK_TIME,
			INFO_TYPE.TIME, INFO_TYPE.ALT, INFO_TYPE.ALT_REL, INFO_TYPE.HEADING, INFO_TYPE.HR_ZEPHYR, INFO_TYPE.HR_AVG,
			INFO_TYPE.HR_MAX, INFO_TYPE.TEMPERATURE, INFO_TYPE.HUMIDITY, INFO_TYPE.WIND_SPEED, INFO_TYPE.WIND_DIR,
			INFO_TYPE.NONE));
	/**
	 * Personal sports add PACE, PACE_AVG, PACE_MAX and CAL to the common choices and leave out
	 * HEADING; every list ends with NONE so a tile can be emptied.
	 */
	public static final List<INFO_TYPE> PERSON_INFO_TYPE_LIST = Collections.unmodifiableList(Arrays.asList(
			INFO_TYPE.SPEED, INFO_TYPE.SP_AVG, INFO_TYPE.SP_MAX, INFO_TYPE.PACE, INFO_TYPE.PACE_AVG,
			INFO_TYPE.PACE_MAX, INFO_TYPE.DISTANCE, INFO_TYPE.TRACK_TIME, INFO_TYPE.TIME, INFO_TYPE.CAL, INFO_TYPE.ALT,
			INFO_TYPE.ALT_REL, INFO_TYPE.HR_ZEPHYR, INFO_TYPE.HR_AVG, INFO_TYPE.HR_MAX, INFO_TYPE.TEMPERATURE,
			INFO_TYPE.HUMIDITY, INFO_TYPE.WIND_SPEED, INFO_TYPE.WIND_DIR, INFO_TYPE.NONE));
	/**
	 * Air sports add VAR, RANGE, RANGE_MAX, PRESSURE, the SPUTNIK and BFV values and VLT, CHT,
	 * EGT, RPM, but keep only HR_ZEPHYR of the heart-rate types.
	 */
	public static final List<INFO_TYPE> AIR_INFO_TYPE_LIST = Collections.unmodifiableList(Arrays.asList(
			INFO_TYPE.SPEED, INFO_TYPE.SP_AVG, INFO_TYPE.SP_MAX, INFO_TYPE.DISTANCE, INFO_TYPE.TRACK_TIME,
			INFO_TYPE.TIME, INFO_TYPE.ALT, INFO_TYPE.ALT_REL, INFO_TYPE.VAR, INFO_TYPE.HEADING, INFO_TYPE.RANGE,
			INFO_TYPE.RANGE_MAX, INFO_TYPE.PRESSURE, INFO_TYPE.ALT_SPUTNIK, INFO_TYPE.VAR_SPUTNIK, INFO_TYPE.VAR_BFV,
			INFO_TYPE.TEMPERATURE, INFO_TYPE.HUMIDITY, INFO_TYPE.VLT, INFO_TYPE.CHT, INFO_TYPE.EGT, INFO_TYPE.RPM,
			INFO_TYPE.HR_ZEPHYR, INFO_TYPE.WIND_SPEED, INFO_TYPE.WIND_DIR, INFO_TYPE.NONE));

	/** Sports on foot, for which calories and pace are worked out. */
	public static final List<String> SPORT_TYPE_FOR_CALORIES = Collections.unmodifiableList(Arrays.asList("walk", "run", "pokemon"));

	/**
	 * Sport types are matched exactly, case included; a type in none of these three sets counts as
	 * PERSONAL.
	 */
	private static final Set<String> AIR_TYPES = new HashSet<String>(Arrays.asList("paragliding", "ppg", "hanggliding"));
	private static final Set<String> TECH_TYPES = new HashSet<String>(Arrays.asList("car"));
	private static final Set<String> WATER_TYPES = new HashSet<String>(Arrays.asList("sailboat"));

	/**
	 * Access levels. The index is the access code kept in the track table and sent to the server
	 * (0 only me, 1 everyone, 2 friends); ACCESS_KEYS follows R.array.prefs_access_db.
	 */
	private static final String[] ACCESS_KEYS = {"access_private", "access_public", "access_friends"};
	/**
	 * The fallback code for keys not found in ACCESS_KEYS.
	 */
	private static final int ACCESS_PUBLIC = 1;
	/**
	 * ACCESS_ICONS and ACCESS_LABELS are indexed by access code, so they keep the ACCESS_KEYS
	 * order.
	 */
	public static final int[] ACCESS_ICONS = {R.drawable.ic_access_private, R.drawable.ic_access_public, R.drawable.ic_access_friends};
	public static final int[] ACCESS_LABELS = {R.string.access_private, R.string.access_public, R.string.access_friends};
	/** Position in R.array.access_array → access code. That array lists the codes in order. */
	public static final int[] DB_ACCESS = {0, 1, 2};
	/** Access code → position in R.array.access_array; the inverse of DB_ACCESS. */
	public static final int[] SHOW_ACCESS = {0, 1, 2};

	/** Access code of a stored key such as "access_public"; an unknown key counts as public. */
	public static int getAccessByKey(String key) {
		// A key's position in ACCESS_KEYS is its code: "access_friends" gives 2, while null or any
		// unknown key gives 1.
		for (int i = 0; i < ACCESS_KEYS.length; i++) {
			if (ACCESS_KEYS[i].equals(key)) {
				return i;
			}
		}
		return ACCESS_PUBLIC;
	}

	/**
	 * The code of the key turned into a row of R.array.access_array through SHOW_ACCESS; with the
	 * identity tables "access_friends" gives row 2.
	 */
	public static int getAccessByKeyForShow(String key) {
		return SHOW_ACCESS[getAccessByKey(key)];
	}

	public static SPORT_TYPE_CATEGORY getSportTypeCategory(String sportType, Context ctx) {
		// Only AIR, TECH, WATER or PERSONAL come back from here; null or an unknown type gives
		// PERSONAL.
		if (AIR_TYPES.contains(sportType)) {
			return SPORT_TYPE_CATEGORY.AIR;
		}
		if (TECH_TYPES.contains(sportType)) {
			return SPORT_TYPE_CATEGORY.TECH;
		}
		if (WATER_TYPES.contains(sportType)) {
			return SPORT_TYPE_CATEGORY.WATER;
		}
		return SPORT_TYPE_CATEGORY.PERSONAL;
	}

	/** The label of a sport type from R.array.sport_types_keys, or the type itself. */
	public static String getSportTypeLabel(Context ctx, String sportType) {
		// The arrays are parallel: the match's position in sport_types picks the entry in
		// sport_types_keys, and the loop stops at the shorter array, so a type without a label
		// falls through to the raw type.
		String[] types = ctx.getResources().getStringArray(R.array.sport_types);
		String[] labels = ctx.getResources().getStringArray(R.array.sport_types_keys);
		for (int i = 0; i < types.length && i < labels.length; i++) {
			if (types[i].equals(sportType)) {
				return labels[i];
			}
		}
		// null becomes "", so the result is never null.
		return sportType == null ? "" : sportType;
	}

	public static int getCurrentSportTypeIconId(Context ctx) {
		// The last chosen sport, or Preferences.VAL_LAST_ACTIVITY when nothing is stored.
		String sportType = PreferenceManager.getDefaultSharedPreferences(ctx).getString("last.activity", Preferences.VAL_LAST_ACTIVITY);
		// getIdentifier returns 0 when no drawable "ic_tr_<type>" exists, for example for an
		// unknown sport, and the walk icon stands in.
		int iconId = ctx.getResources().getIdentifier("ic_tr_" + sportType, "drawable", ctx.getPackageName());
		return iconId != 0 ? iconId : R.drawable.ic_tr_walk;
	}

	/**
	 * The string resource named by key (a stored list value such as "km_hours"); else defResId, or
	 * the key itself when defResId is -1.
	 */
	public static String getStringByKey(Context ctx, String key, int defResId) {
		// A null key skips the lookup; with defResId ≤ 0 the result is then null.
		if (key != null) {
			int id = ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
			if (id != 0) {
				return ctx.getString(id);
			}
		}
		// Only a positive id counts as a resource; -1 and 0 both fall through to returning the
		// key.
		if (defResId > 0) {
			return ctx.getString(defResId);
		}
		return key;
	}

	/** The entry of entriesId that stands at value's position in valuesId, or value itself. */
	public static String getStringForArray(Context ctx, String value, int entriesId, int valuesId) {
		String[] entries = ctx.getResources().getStringArray(entriesId);
		String[] values = ctx.getResources().getStringArray(valuesId);
		// Parallel arrays, bounded by the shorter one; a value with no entry is returned unchanged
		// so something readable still shows.
		for (int i = 0; i < values.length && i < entries.length; i++) {
			if (values[i].equals(value)) {
				return entries[i];
			}
		}
		return value;
	}

	public static String getTrainingSummary(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The stored training type is itself a string resource name; getStringByKey with -1 turns
		// it into its label, or keeps the raw key when no such string exists.
		String type = prefs.getString(ctx.getString(R.string.key_training_type), ctx.getString(R.string.val_training_type));
		String summary = getStringByKey(ctx, type, -1);
		// Speed training appends the speed range with the km/h unit; any other type is handled as
		// heart-rate training and appends the zone label and its range.
		if ("training_speed".equals(type)) {
			summary += ": " + TrainingPrefsFragment.speedRange(ctx, null, null) + " " + ctx.getString(R.string.km_hours);
		} else {
			String zone = prefs.getString(ctx.getString(R.string.key_training_hr_zone), ctx.getString(R.string.val_training_hr_zone));
			summary += ": " + getStringByKey(ctx, zone, -1);
			// A zone range that throws leaves the summary with the zone label only; the failure is
			// just logged.
			try {
				summary += " " + TrainingPrefsFragment.zoneRange(ctx, zone);
			} catch (RuntimeException e) {
				Log.d(TAG, "zone: " + zone);
			}
		}
		return summary;
	}

	/**
	 * Stores a signed-in user under the keys MainActivity and Mapper read and sets the auto-start
	 * alarm. Returns null on success, else the text to show.
	 */
	public static String userIsLogged(Context ctx, User user) {
		// An error answer wins over everything else; a user without an id counts as an unknown
		// login failure.
		if (user != null && user.isErr()) {
			return user.getError();
		}
		if (user == null || user.getUserId() == null) {
			return ctx.getString(R.string.message_error_login_unknown);
		}
		// All writes go into one editor, so the profile is saved at once by the commit at the end.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putString("user.id", user.getUserId());
		// putOrRemove deletes keys the new user has no value for, so no stored value of an earlier
		// sign-in is kept under them; numbers ≤ 0 (weight, height, max HR) count as missing and
		// are removed.
		putOrRemove(editor, "user.hash", user.getHash());
		// The login always gets a value, the default when none was sent.
		editor.putString("profile.info.login", user.getLogin() != null ? user.getLogin() : Preferences.VAL_PROFILE_INFO_LOGIN);
		putOrRemove(editor, "profile.info.name", user.getName());
		editor.putBoolean("profile.subscription", user.isSubscription());
		putOrRemove(editor, "profile.avatar", user.getUrlAvatar());
		putOrRemove(editor, "profile.photo", user.getUrlPhoto());
		// An empty cardio-zone string is removed just like a null one.
		putOrRemove(editor, "cardio.zones", user.getCardioZones() == null || user.getCardioZones().isEmpty() ? null : user.getCardioZones());
		putOrRemove(editor, "profile.weight", user.getWeight() > 0 ? "" + user.getWeight() : null);
		putOrRemove(editor, "profile.height", user.getHeight() > 0 ? "" + user.getHeight() : null);
		putOrRemove(editor, "profile.max_hr", user.getHrMax() > 0 ? "" + user.getHrMax() : null);
		putOrRemove(editor, "profile.birthday", user.getBirthday());
		putOrRemove(editor, "profile.sex", user.getSex());
		putOrRemove(editor, "profile.boat", user.getBoat());
		putOrRemove(editor, ctx.getString(R.string.key_user_profile_bib), user.getBib());
		putOrRemove(editor, ctx.getString(R.string.key_user_profile_sport_club), user.getSportClub());
		// The alarm is set before the commit, whether or not the commit succeeds.
		new CheckAutoStartAlarmReceiver().setAlarm(ctx);
		// commit writes synchronously and reports success; a failed write is returned as the
		// unknown-login error.
		return editor.commit() ? null : ctx.getString(R.string.message_error_login_unknown);
	}

	private static void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
		if (value != null) {
			editor.putString(key, value);
		} else {
			editor.remove(key);
		}
	}

	public static boolean checkEmail(String email) {
		// Surrounding spaces are ignored; null is invalid.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	public static boolean isLocaleRus() {
		// Only the default locale's language code is compared, so any region with Russian matches.
		return "ru".equals(Locale.getDefault().getLanguage());
	}

	/**
	 * seconds as {"hh:mm:", "ss"}; from maxHours hours on, whole days go in front ("1d 02:03:").
	 */
	public static String[] getHumanTime(long seconds, int maxHours) {
		// Negative durations show as zero.
		if (seconds < 0) {
			seconds = 0;
		}
		long hours = seconds / 3600;
		String days = "";
		// Days split off only from maxHours hours on: 90061 s is 25 h 1 min 1 s, which with
		// maxHours 24 gives {"1d 01:01:", "01"}; with a very large maxHours the hours keep
		// counting, as "25:01:".
		if (hours >= maxHours) {
			days = (hours / 24) + "d ";
			hours = hours % 24;
		}
		// two() pads only below 10, so 100 hours or more print three digits.
		return new String[] {days + two(hours) + ":" + two(seconds % 3600 / 60) + ":", two(seconds % 60)};
	}

	private static String two(long v) {
		return v < 10 ? "0" + v : "" + v;
	}

	/** A pace in minutes per km as "m:ss"; "--" when there is none. */
	public static String convertPace(float minutesPerKm) {
		// NaN, infinite, zero or negative paces give "--".
		if (Float.isNaN(minutesPerKm) || Float.isInfinite(minutesPerKm) || minutesPerKm <= 0) {
			return "--";
		}
		// Rounds to whole seconds before splitting: 5.25 gives 315 s, "5:15"; 4.999 gives 300 s,
		// "5:00", so the seconds never read 60.
		long seconds = Math.round(minutesPerKm * 60.0);
		return (seconds / 60) + ":" + two(seconds % 60);
	}

	/** metres as "850 m" or "12.35 km". */
	public static String getHumanDistance(Context ctx, float metres) {
		// Below 1000 m whole metres are shown; 999.6 rounds up and reads "1000 m".
		if (metres < 1000) {
			return Math.round(metres) + " " + ctx.getString(R.string.m_distance_m);
		}
		// Kilometres with two decimals, half up; 1500 m gives "1.50 km" because setScale keeps
		// trailing zeros.
		return new BigDecimal(metres / 1000).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " " + ctx.getString(R.string.m_distance_km);
	}

	/** Compass point (of eight) of a direction in degrees. */
	public static String convertWindDirToString(Context ctx, int degrees) {
		// The number of points is whatever the resource lists, split at commas.
		String[] points = ctx.getString(R.string.utils_wind_dirs).split(",");
		// Degrees are first brought into 0..359 (-45 becomes 315), then divided by the sector
		// width and rounded: with eight points 315 / 45 = 7, and 350 gives 7.78, rounded to 8.
		int sector = (int) Math.round((((degrees % 360) + 360) % 360) / (360.0 / points.length));
		// The modulo wraps sector 8 back to the first point, so directions just under 360 read
		// like 0.
		return points[sector % points.length];
	}

	/** Share text of a track: distance, duration, average speed and the comment. */
	public static String getDescriptionForTrack(Context ctx, Track track) {
		double spAvg = track.getSpAvg();
		// A statistics element's speed is divided by its track count: 30 over 3 tracks gives 10.
		if (track instanceof TrackListStatElement && ((TrackListStatElement) track).getCount() > 0) {
			spAvg = spAvg / ((TrackListStatElement) track).getCount();
		}
		// The huge maxHours keeps long totals in hours instead of days.
		String[] time = getHumanTime(track.getTime(), 1000000);
		String text = new BigDecimal(track.getDistance() / 1000).setScale(1, BigDecimal.ROUND_HALF_UP) + " "
				+ ctx.getString(R.string.m_distance_km) + ", " + time[0] + time[1] + ", "
				+ new BigDecimal(spAvg).setScale(1, BigDecimal.ROUND_HALF_UP) + " " + ctx.getString(R.string.km_hours);
		// The comment text is added only for a single track, never for a statistics element.
		if (!(track instanceof TrackListStatElement) && track.getDescription() != null && track.getDescription().length() > 0) {
			text += ". " + track.getDescription();
		}
		return text;
	}

	public static float calculateAverage(List<IndexIntervalValue> values) {
		// A null or empty list averages to 0 instead of dividing by zero.
		if (values == null || values.isEmpty()) {
			return 0;
		}
		float sum = 0;
		for (IndexIntervalValue v : values) {
			sum += v.parameterValue;
		}
		return sum / values.size();
	}

	public static int dp(int value) {
		// Rounds up, so a nonzero dp never becomes 0 px: 7 dp at density 1.5 is 10.5, giving 11.
		return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * value);
	}

	public static String urlEncode(String s) {
		try {
			// null is encoded as the empty string; URLEncoder gives form encoding, so a space
			// becomes "+".
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch returns the input unencoded only in
			// theory.
			return s;
		}
	}

	public static String getAppVersion(Context ctx) {
		try {
			String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			// A missing versionName or package gives "", so the about text never shows "null".
			return name != null ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** Logs the hash of the signing key, as social sign-in consoles ask for it. */
	public static void printKeyHash(Context ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures != null) {
				for (Signature signature : info.signatures) {
					// "SHA" is SHA-1; each signature is hashed and logged separately, Base64
					// without line breaks.
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					Log.d(TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing digest algorithm, is only logged.
			Log.d(TAG, "no key hash: " + e);
		}
	}

	public static int getNotificationIcon() {
		// From API 21 on the white icon is used, before that the full one.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_white : R.drawable.icon;
	}

	/** An icon drawn on a filled circle; a mutable bitmap. iconId 0 gives the circle alone. */
	public static Bitmap createIconInCircle(Context ctx, int iconId) {
		Resources res = ctx.getResources();
		// 40 dp rounded up to pixels: density 2 gives 80 px.
		int size = (int) Math.ceil(40 * res.getDisplayMetrics().density);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(res.getColor(R.color.tab_active_background));
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		if (iconId != 0) {
			Drawable icon = res.getDrawable(iconId);
			// The icon keeps a fifth of the side free on each edge: 80 px gives inset 16 and a 48
			// px icon.
			int inset = size / 5;
			icon.setBounds(inset, inset, size - inset, size - inset);
			icon.draw(canvas);
		}
		return bitmap;
	}

	/** A tap on the tile (or its container) asks the listener to choose another value for it. */
	public static void addChangeIndexTouchListener(Context ctx, View view, final Index index, final IIndexEventsListener listener) {
		// Nothing is attached without a view or a listener.
		if (view == null || listener == null) {
			return;
		}
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					// Returning true on DOWN is what makes the view receive the matching UP; the
					// dimmed alpha is the press feedback.
					case MotionEvent.ACTION_DOWN:
						v.setAlpha(0.6f);
						return true;
					case MotionEvent.ACTION_UP:
						v.setAlpha(1f);
						// The choice fires only when the finger is lifted inside the view's
						// bounds, so dragging off before lifting chooses nothing.
						if (event.getX() >= 0 && event.getY() >= 0 && event.getX() <= v.getWidth() && event.getY() <= v.getHeight()) {
							listener.chooseIndex(index);
						}
						return true;
					// A cancelled gesture only restores the alpha.
					case MotionEvent.ACTION_CANCEL:
						v.setAlpha(1f);
						return true;
					// Moves and extra pointers are left to the view.
					default:
						return false;
				}
			}
		});
	}

	public static void copyLinkToClipboard(Context ctx, String link) {
		ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip's label is the app name; the toast confirms the copy.
		clipboard.setPrimaryClip(ClipData.newPlainText(ctx.getString(R.string.app_name), link));
		Toast.makeText(ctx, R.string.utils_link_copied, Toast.LENGTH_SHORT).show();
	}

	// ---- files

	/** The app's own folder for screenshots, photos and exports (external app storage if any). */
	public static String getMainDirectory(Context ctx) {
		File dir = ctx.getExternalFilesDir(null);
		// External app storage can be unavailable; then the internal files folder is used.
		if (dir == null) {
			dir = ctx.getFilesDir();
		}
		// Called on every use; mkdirs does nothing when the folder exists, and its result is not
		// checked.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** A new file in the main directory for the camera to write a photo to. */
	public static File getPictureFilename(Context ctx) {
		// Locale.US keeps the digits ASCII; two photos in the same second get the same name.
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return new File(getMainDirectory(ctx), "IMG_" + stamp + ".jpg");
	}

	/** Writes (or appends) text to a file of the main directory. */
	public static void saveFileContent(Context ctx, String fileName, String content, boolean append) throws IOException {
		// append true adds to the end, false replaces the file; IOExceptions reach the caller,
		// unlike in the image and cache helpers, which only log them.
		Writer writer = new OutputStreamWriter(new FileOutputStream(new File(getMainDirectory(ctx), fileName), append), "UTF-8");
		try {
			writer.write(content);
		} finally {
			// close in finally flushes and releases the file even when the write throws.
			writer.close();
		}
	}

	public static void saveImageFileContent(Context ctx, String fileName, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(new File(getMainDirectory(ctx), fileName));
			try {
				// PNG is lossless, so the quality 100 is ignored.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.d(TAG, "image not saved: " + e);
		}
	}

	/** A bitmap from the main directory, or null. */
	public static Bitmap getBitmapFromFile(Context ctx, String fileName) {
		File file = new File(getMainDirectory(ctx), fileName);
		// A missing file gives null without decoding; decodeFile also returns null for data it
		// cannot decode.
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	/** Caches text in the private files folder under fileName. */
	public static void toFile(String fileName, String data, Context ctx) {
		try {
			// MODE_PRIVATE replaces any earlier content under the same name.
			Writer writer = new OutputStreamWriter(ctx.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
			try {
				writer.write(data);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Log.d(TAG, "not cached: " + e);
		}
	}

	/** The text cached by toFile, or null when there is none. */
	public static String fromFile(String fileName, Context ctx) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(ctx.openFileInput(fileName), "UTF-8"));
			try {
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[8192];
				int n;
				while ((n = reader.read(buf)) > 0) {
					sb.append(buf, 0, n);
				}
				return sb.toString();
			} finally {
				reader.close();
			}
		} catch (FileNotFoundException e) {
			// A file never written means nothing is cached; other read errors are logged before
			// returning null.
			return null;
		} catch (IOException e) {
			Log.d(TAG, "cache not read: " + e);
			return null;
		}
	}

	// ---- dialogs

	/** msgResId -1 (or 0) shows detail alone; a null detail shows the message alone. */
	public static void showErrorDialog(Context ctx, int msgResId, String detail) {
		// msgResId 0 or -1 gives no message part.
		String message = msgResId > 0 ? ctx.getString(msgResId) : "";
		if (detail != null) {
			// Both parts are joined by a newline; with neither, the dialog shows an empty message.
			message = message.length() > 0 ? message + "\n" + detail : detail;
		}
		showDialog(ctx, ctx.getString(R.string.message_error_title), message);
	}

	public static void showMessageDialog(Context ctx, int msgResId, int titleResId) {
		// No title when titleResId ≤ 0, and an empty message when msgResId ≤ 0.
		showDialog(ctx, titleResId > 0 ? ctx.getString(titleResId) : null, msgResId > 0 ? ctx.getString(msgResId) : "");
	}

	/** msgResId -1 shows text alone, else the message followed by the text. */
	public static void showMessageDialog(Context ctx, int msgResId, String text) {
		String message = msgResId > 0 ? ctx.getString(msgResId) : "";
		if (text != null) {
			message = message.length() > 0 ? message + "\n" + text : text;
		}
		// These dialogs have no title.
		showDialog(ctx, null, message);
	}

	private static void showDialog(Context ctx, String title, String message) {
		// The OK button has no listener and only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setMessage(message)
				.setPositiveButton(android.R.string.ok, null);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.show();
	}

	public static void showAboutDialog(Context ctx) {
		new AlertDialog.Builder(ctx).setTitle(R.string.about).setIcon(R.drawable.icon)
				.setMessage(ctx.getString(R.string.app_name) + " " + getAppVersion(ctx) + "\n"
						+ ctx.getString(R.string.app_name_slogan) + "\n" + ctx.getString(R.string.cyrotia_url))
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** Asks before a new scan replaces the paired Moto device; yes runs onYes. */
	public static void showDialogAboutCyrotiaMoto(Context ctx, DialogInterface.OnClickListener onYes) {
		// "No" only closes the dialog; onYes runs only on "yes".
		new AlertDialog.Builder(ctx).setMessage(R.string.utils_moto_device_qs).setPositiveButton(R.string.yes, onYes)
				.setNegativeButton(R.string.no, null).show();
	}
}
