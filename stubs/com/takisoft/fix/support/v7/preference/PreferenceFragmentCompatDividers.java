// Stand-in for the takisoft preference fix's PreferenceFragmentCompatDividers (not served by any registry): a support-v7
// PreferenceFragmentCompat whose subclasses build their preferences in onCreatePreferencesFix.
package com.takisoft.fix.support.v7.preference;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.preference.PreferenceFragmentCompat;

public abstract class PreferenceFragmentCompatDividers extends PreferenceFragmentCompat {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		onCreatePreferencesFix(savedInstanceState, rootKey);
	}

	public abstract void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey);
}
