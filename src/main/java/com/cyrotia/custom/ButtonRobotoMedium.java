/*
 * A Button whose three constructors each end with createFont, so whether it is built from XML, a
 * style or code, its text uses the bundled roboto_medium.ttf asset.
 */
package com.cyrotia.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonRobotoMedium extends Button {

    public ButtonRobotoMedium(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createFont();
    }
    
    public ButtonRobotoMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
        createFont();
    }
    
    public ButtonRobotoMedium(Context context) {
        super(context);
        createFont();
    }
    
    /**
     * Reads the font from assets on every call, and nothing caches it, so each button loads its
     * own Typeface.
     */
    public void createFont(){
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "roboto_medium.ttf");

        setTypeface(font);
    }

}
