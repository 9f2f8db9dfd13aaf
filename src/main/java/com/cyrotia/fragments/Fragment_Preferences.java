/*
 * Preference screen fragment that is set up to receive preference changes and to refresh summaries
 * each time it resumes. getEntryByValue maps a stored value to its display label through two
 * parallel arrays.
 */
package com.cyrotia.fragments;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class Fragment_Preferences extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

	public static final String TAG = "Fragment_Preferences";

	private ListPreference mPrefMainScreen;
	private Preference mPrefFirstLastName;
	private Preference mPrefLogin;
	private ListPreference mPrefSex;
	private Preference mPrefBirthdate;
	private Preference mPrefWeight;
	private Preference mPrefGrowth;
	private ListPreference mPrefSpeedUnit;
	private ListPreference mPrefMap;
	private ListPreference mPrefTheme;
	private Preference mPrefAutoPause;
	private Preference mPrefLogInterval;
	private Preference mPrefSendInterval;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false tells the framework not to store the new value.
		return false;
	}

	/**
	 * Returns the entry matching the given value, or an empty string if
	 * none matches or the arrays differ in length.
	 */
	private String getEntryByValue(String value, String[] entries,
                                   String[] values) {
		// For example, value "b" with values {"a","b"} and entries {"X","Y"} returns "Y". Values
		// must not contain null, because equals is called on each one.
		String result = "";
		if (entries.length == values.length) {
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(value)) {
					result = entries[i];
					break;
				}
			}
		} else
			return result;
		return result;
	}


	@Override
	public void onResume() {
		super.onResume();
		// set summaries
		updateSummary();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void updateSummary() {
	}


}
