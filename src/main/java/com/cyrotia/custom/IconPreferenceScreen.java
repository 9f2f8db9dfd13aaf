package com.cyrotia.custom;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A clickable preference row that shows an icon (android:icon or setIcon) beside its title and
 * summary; the click is handled by the fragment's OnPreferenceClickListener.
 */
public class IconPreferenceScreen extends Preference {

	public IconPreferenceScreen(Context context) {
		super(context);
	}

	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
