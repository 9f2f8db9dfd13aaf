/*
 * Shows an on/off state with two views looked up once in the given activity: setChecked writes the
 * on or off string into the text view and the matching drawable id into the image view. Both ids
 * must be in the activity's layout when the constructor runs, or setChecked meets null views.
 */
package com.cyrotia;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

public class Indicator {

    private ImageView icon;
    private TextView text;

    private Activity activity;
    private int idIconOff;
    private int idIconOn;

    public Indicator(Activity act,
                     int idIcon,
                     int idText,
                     int idIconOn,
                     int idIconOff) {
        icon = (ImageView) act.findViewById(idIcon);
        text = (TextView) act.findViewById(idText);

        activity = act;
        this.idIconOn = idIconOn;
        this.idIconOff = idIconOff;
    }

    public void setChecked(boolean isChecked) {
        if(isChecked) {
            text.setText(activity.getText(R.string.on));
            icon.setImageResource(idIconOn);
        } else {
            text.setText(activity.getText(R.string.off));
            icon.setImageResource(idIconOff);
        }
    }

}
