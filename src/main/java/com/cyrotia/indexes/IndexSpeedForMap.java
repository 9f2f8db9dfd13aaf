/*
 * Builds the speed readout shown on the map. It inflates a layout, sizes the integer, fractional
 * and unit text views in pixels from the heights passed in, and tags itself with the SPEED info
 * type. The getters hand those views to code working through the Index base type so it can write
 * values into them; there is no label view, so getLabel returns null.
 */
package com.cyrotia.indexes;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.custom.TextViewRobotoMedium;
import com.cyrotia.custom.TextViewRobotoRegular;

public class IndexSpeedForMap extends Index {
    private LinearLayout mRootView;
    private TextViewRobotoRegular unit;
    private TextViewRobotoMedium intPart;
    private TextViewRobotoMedium fracPart;

    public IndexSpeedForMap(LayoutInflater _inflater, int _integerPartIndexHeight, int _fractionalPartIndexHeight,
                            int _unitNameHeight) {
        RelativeLayout.LayoutParams params;
        // Wrap-content and centred in the parent, so the readout sits in the middle of the
        // RelativeLayout it is added to.
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Inflated with a null parent, so the XML root's layout params are not kept; the params
        // built above are set explicitly instead.
        mRootView = (LinearLayout) _inflater.inflate(R.layout.index_speed_for_map, null);
        mRootView.setLayoutParams(params);

        // SPEED INT PART
        intPart = (TextViewRobotoMedium) mRootView.findViewById(R.id.integer_part);
        // The heights are used directly as pixel text sizes, not sp, so callers must pass values
        // already scaled to pixels.
        intPart.setTextSize(TypedValue.COMPLEX_UNIT_PX, _integerPartIndexHeight);

        // SPEED FRACTIONAL PART
        fracPart = (TextViewRobotoMedium) mRootView.findViewById(R.id.fractional_part);
        fracPart.setTextSize(TypedValue.COMPLEX_UNIT_PX, _fractionalPartIndexHeight);


        // SPEED UNIT NAME
        unit = (TextViewRobotoRegular) mRootView.findViewById(R.id.unit);
        unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, _unitNameHeight);
        setType(Utils.INFO_TYPE.SPEED);
    }


    @Override
    public View getItemView() {
        return mRootView;
    }

    @Override
    public TextView getIntPart() {
        return intPart;
    }

    @Override
    public TextView getUnitPart() {
        return unit;
    }

    @Override
    public TextView getFractionPart() {
        return fracPart;
    }

    @Override
    public TextView getLabel() {
        return null;
    }
}
