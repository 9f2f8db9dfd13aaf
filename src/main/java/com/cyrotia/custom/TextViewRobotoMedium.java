/*
 * A TextView that sets the medium typeface from the app assets in each constructor, so views
 * inflated from XML and views built in code look the same.
 */
package com.cyrotia.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRobotoMedium extends TextView {

	public TextViewRobotoMedium(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createFont();
	}

	public TextViewRobotoMedium(Context context, AttributeSet attrs) {
		super(context, attrs);
		createFont();
	}

	public TextViewRobotoMedium(Context context) {
		super(context);
		createFont();
	}

	/**
	 * The asset "roboto_medium.ttf" must exist, or createFromAsset throws.
	 */
	public void createFont() {
		// The typeface is loaded anew for each view; no instance caches or shares it.
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), "roboto_medium.ttf");
		setTypeface(font);
	}
}
