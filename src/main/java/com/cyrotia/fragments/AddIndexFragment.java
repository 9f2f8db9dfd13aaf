/*
 * Sets up the index settings screen from R.xml.index_preferences, showing each stored choice as
 * its preference's summary and refreshing that summary whenever the user picks a new value. The
 * interval-type choice decides which one of the time and distance preferences is enabled, both
 * once during setup and again on every change, through setDisableEnableDueToType. onCreate must
 * inflate the XML before initPrefs runs, because initPrefs finds every preference by key. prefTime
 * and prefDistance are kept as fields so the toggling helper can reach them from the listener.
 */
package com.cyrotia.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.cyrotia.R;
import com.cyrotia.Utils;

public class AddIndexFragment extends PreferenceFragment {
	private static final String TAG = "AddIndexFragment";	
	/**
	 * Filled in by initPrefs; the three fields stay null until onCreate has run.
	 */
	private SharedPreferences prefs = null;
	private Preference prefTime = null; 
	private Preference prefDistance = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede initPrefs, since findPreference returns null for keys not yet inflated and
        // the setSummary calls would then fail.
        addPreferencesFromResource(R.xml.index_preferences);
        initPrefs();
    }

	private void initPrefs() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefTime = findPreference(getActivity().getString(R.string.key_index_time));
		prefDistance = findPreference(getActivity().getString(R.string.key_index_distance));
		
		// provide translation
		Preference prefIndexType = findPreference(getActivity().getString(R.string.key_index_type));
		// The default from val_index_type lets the summary show a value even when the user has
		// never saved one.
		String typeIndex = prefs.getString(getActivity().getString(R.string.key_index_type), getActivity().getString(R.string.val_index_type));
		prefIndexType.setSummary(Utils.getStringForArray(getActivity(), typeIndex, R.array.pref_index_type_entries, R.array.pref_index_type_values));
		prefIndexType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(Utils.getStringForArray(getActivity(), newValue.toString(), R.array.pref_index_type_entries, R.array.pref_index_type_values));
				// Returning true lets the framework persist the new value; false would reject the
				// change and keep the old one.
				return true;
			}
        });
		
		Preference prefIntervalType = findPreference(getActivity().getString(R.string.key_index_interval_type));
		String intervalType = prefs.getString(getActivity().getString(R.string.key_index_interval_type), getActivity().getString(R.string.val_index_interval_type));
		prefIntervalType.setSummary(Utils.getStringByKey(getActivity(), intervalType,-1));
		prefIntervalType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String type = newValue.toString();
				preference.setSummary(Utils.getStringByKey(getActivity(), type,-1));
				// The listener runs before the new value is saved, so the new type is passed on
				// directly instead of being read back from prefs.
				setDisableEnableDueToType(type);
				return true;
			}
        });
		
		// Applies the stored type once at setup so the enabled state matches it before the user
		// changes anything.
		setDisableEnableDueToType(intervalType);
		
		String intervalTime = prefs.getString(getActivity().getString(R.string.key_index_time), getActivity().getString(R.string.val_index_time));
		prefTime.setSummary(Utils.getStringForArray(getActivity(), intervalTime, R.array.pref_index_time_entries, R.array.pref_index_time_values));
		prefTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(Utils.getStringForArray(getActivity(), newValue.toString(), R.array.pref_index_time_entries, R.array.pref_index_time_values));
				return true;
			}
        });
		
		String intervalDistance = prefs.getString(getActivity().getString(R.string.key_index_distance), getActivity().getString(R.string.val_index_distance));
		prefDistance.setSummary(Utils.getStringForArray(getActivity(), intervalDistance, R.array.pref_index_distance_entries, R.array.pref_index_distance_values));
		prefDistance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(Utils.getStringForArray(getActivity(), newValue.toString(), R.array.pref_index_distance_entries, R.array.pref_index_distance_values));
				return true;
			}
        });
	}

	private void setDisableEnableDueToType(String intervalType) {
		// Only this exact string enables the time preference; every other value, including an
		// unexpected one, enables distance instead.
		if (intervalType.equals("index_interval_type_time")) {
			prefTime.setEnabled(true); 
			prefDistance.setEnabled(false);
		} else {
			prefTime.setEnabled(false); 
			prefDistance.setEnabled(true);
		}
	}

}
