/*
 * An EditText that loads roboto_medium.ttf from the app assets and applies it in every
 * constructor, whether the view comes from XML or from code.
 */
package com.cyrotia.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextRobotoMedium extends EditText {

	public EditTextRobotoMedium(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    createFont();
	}

	public EditTextRobotoMedium(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    createFont();
	}

	public EditTextRobotoMedium(Context context) {
	    super(context);
	    createFont();
	}

	/**
	 * Reads the font file from assets on each call, once per view instance.
	 */
	public void createFont() {
	    Typeface font = Typeface.createFromAsset(getContext().getAssets(), "roboto_medium.ttf");
	    setTypeface(font);
	}

}
