/*
 * Builds the training preferences screen from an XML resource and keeps each preference's summary
 * text in step with its stored value. onCreate loads the resource, then initPrefs looks up the
 * heart-rate zone, speed, speed range and time preferences, writes their first summaries from the
 * default SharedPreferences and attaches change listeners that rewrite the summaries as the user
 * picks new values. The training type decides, through setDisableEnableDueToType, whether the
 * heart-rate zone or the two speed preferences are enabled. The static speedRange and zoneRange
 * helpers format the range text and need only a Context, so they work without this fragment.
 */
package com.cyrotia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrotia.Mapper;
import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.model.User;

import java.math.BigDecimal;

public class TrainingPrefsFragment extends PreferenceFragment {

	private static final String TAG = "TrainingPrefsFragment";
	private SharedPreferences prefs = null;
	private Preference prefCardio = null;
	private Preference prefSpeed = null;
	private Preference prefSpeedRange = null;
	private Preference prefTime = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The hierarchy must be loaded before initPrefs, because findPreference only finds
		// preferences that have already been added.
		addPreferencesFromResource(R.xml.training_preferences);
		initPrefs();
	}

	private void initPrefs() {

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefCardio = findPreference(getActivity().getString(R.string.key_training_hr_zone));
		prefSpeed = findPreference(getActivity().getString(R.string.key_training_speed));
		prefSpeedRange = findPreference(getActivity().getString(R.string.key_training_speed_range));
		prefTime = findPreference(getActivity().getString(R.string.key_training_sp_time));

		Preference prefTrainingType = findPreference(getActivity().getString(R.string.key_training_type));
		// The stored value doubles as a string-resource key, so the summary shows its localized
		// name and not the raw value.
		String trainingType = prefs.getString(getActivity().getString(R.string.key_training_type), getActivity().getString(R.string.val_training_type));
		prefTrainingType.setSummary(Utils.getStringByKey(getActivity(), trainingType, -1));

		prefTrainingType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String type = newValue.toString();
				preference.setSummary(Utils.getStringByKey(getActivity(), type, -1));

				// Returning true lets the new value be saved, and the enable state follows the new
				// type at once instead of waiting for the screen to reopen.
				setDisableEnableDueToType(type);
				return true;
			}
		});
		// The listener only fires on a change, so the enable state for the stored type is applied
		// here once.
		setDisableEnableDueToType(trainingType);

		String hrZone = prefs.getString(getActivity().getString(R.string.key_training_hr_zone), getActivity().getString(R.string.val_training_hr_zone));
		// The summary is the zone's localized name followed by its heart-rate interval; the
		// interval part is empty when zoneRange finds no user zones.
		prefCardio.setSummary(Utils.getStringByKey(getActivity(), hrZone, -1) + " " + TrainingPrefsFragment.zoneRange(getActivity(), hrZone));

		prefCardio.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String type = newValue.toString();
				preference.setSummary(Utils.getStringByKey(getActivity(), type, -1) + " " + TrainingPrefsFragment.zoneRange(getActivity(), type));
				return true;
			}
		});

		String rangeSummary = prefs.getString(getActivity().getString(R.string.key_training_speed_range), getActivity().getString(R.string.val_training_speed_range));
		prefSpeedRange.setSummary(rangeSummary);
		prefSpeedRange.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				// The new range is not yet saved while this listener runs, so it is passed in
				// directly; the null speed makes speedRange read the stored speed.
				prefSpeed.setSummary(TrainingPrefsFragment.speedRange(getActivity(), null, newValue.toString()));

				return true;
			}
		});

		prefSpeed.setSummary(TrainingPrefsFragment.speedRange(getActivity(), null, null));
		prefSpeed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Mirrors the range listener: the new speed is passed in and the null range is
				// read from storage.
				preference.setSummary(TrainingPrefsFragment.speedRange(getActivity(), newValue.toString(), null));
				return true;
			}
		});

		String time = prefs.getString(getActivity().getString(R.string.key_training_sp_time), getActivity().getString(R.string.val_training_sp_time));
		// The summary's resource key is the stored time value with the "tr_sp_avg_" prefix.
		prefTime.setSummary(Utils.getStringByKey(getActivity(), "tr_sp_avg_" + time, -1));

		prefTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String type = newValue.toString();
				preference.setSummary(Utils.getStringByKey(getActivity(), "tr_sp_avg_" + type, -1));
				return true;
			}
		});
	}

	private void setDisableEnableDueToType(String trainingType) {
		// Only the exact value "training_speed" enables the speed preferences; every other value,
		// including an unknown one, enables the heart-rate zone instead.
		if (trainingType.equals("training_speed")) {
			prefCardio.setEnabled(false);
			prefSpeed.setEnabled(true);
			prefSpeedRange.setEnabled(true);
		} else {
			prefCardio.setEnabled(true);
			prefSpeed.setEnabled(false);
			prefSpeedRange.setEnabled(false);
		}
	}

	/**
	 * Returns "[bottom, top]", where the bounds are the speed minus and plus range percent of
	 * itself, each rounded half up to one decimal; a null argument is read from its stored
	 * preference. Example: speed 20 and range 10 give 10 * 20 / 100 = 2, so "[18.0, 22.0]".
	 */
	public static String speedRange(Context ctx, String speedS, String rangeSummary) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		if (rangeSummary == null) {
			rangeSummary = prefs.getString(ctx.getString(R.string.key_training_speed_range), ctx.getString(R.string.val_training_speed_range));
		}

		int range = 0;
		try {
			// A range that cannot be parsed stays 0, so both bounds equal the speed.
			range = new Integer(rangeSummary).intValue();
		} catch (NumberFormatException e) {
		}
		;
		if (speedS == null) {
			speedS = prefs.getString(ctx.getString(R.string.key_training_speed), ctx.getString(R.string.val_training_speed));
		}

		float speed = 0;
		try {
			// A speed that cannot be parsed stays 0, which gives "[0.0, 0.0]".
			speed = new Float(speedS).floatValue();
		} catch (NumberFormatException e) {
		}
		;

		// BigDecimal built from a float keeps its full binary expansion, so setScale is what cuts
		// the text to one decimal.
		BigDecimal bdBottom = new BigDecimal(speed - range * speed / 100);
		bdBottom = bdBottom.setScale(1, BigDecimal.ROUND_HALF_UP);

		BigDecimal bdTop = new BigDecimal(range * speed / 100 + speed);
		bdTop = bdTop.setScale(1, BigDecimal.ROUND_HALF_UP);

		return "[" + bdBottom.toString() + ", " + bdTop.toString() + "]";
	}

	/**
	 * The single character at position 13 of the zone value is read as the zone number; zone 0 is
	 * below the last list entry and zone 5 is above the first, so the list runs from the highest
	 * boundary at index 0 down to the lowest at the end.
	 */
	public static String zoneRange(Context ctx, String zoneType) {
		String index = zoneType.substring(13, 14);

		Log.d(TrainingPrefsFragment.TAG, "index:" + index);
		String zonesInterval = "";

		User user = Mapper.getCurrentUser(ctx);

		try {
			int zone = Integer.parseInt(index);
			// Without a user or a zones list the result stays empty, and any exception inside the
			// try, such as a non-digit character or an empty list, also returns the empty string.
			if (user != null && user.getCardioZonesList() != null) {
				int lastIndex = user.getCardioZonesList().size() - 1;
				switch (zone) {
					case 0:
						zonesInterval = "< " + user.getCardioZonesList().get(lastIndex);
						break;
					case 5:
						zonesInterval = "> " + user.getCardioZonesList().get(0);
						break;
					default:
						if (user.getCardioZonesList().size() > zone) {
							// Example: with six entries (lastIndex 5), zone 2 gives "[entry 4,
							// entry 3]"; the size check above keeps both indexes in bounds.
							zonesInterval = "[" + user.getCardioZonesList().get(lastIndex - zone + 1) + ", " + user.getCardioZonesList().get(lastIndex - zone) + "]";
						}
						break;
				}
			}
		} catch (Exception e) {
		}
		;

		return zonesInterval;

	}
}
