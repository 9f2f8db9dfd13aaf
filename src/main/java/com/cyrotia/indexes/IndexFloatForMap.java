/*
 * Builds the decimal-valued index tile for the map screen, where the MainActivity serves as both
 * context and index listener. The same alignment preference picks a left or centered map layout.
 * That layout fills a RelativeLayout parent with no margins or weight, and its integer, fractional
 * and unit views are sized in pixels. The constructor sets no type and calls no addTouchListener;
 * a tap on the triangle reports the tile through chooseIndex.
 */
package com.cyrotia.indexes;

import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.MainActivity;
import com.cyrotia.R;
import com.cyrotia.custom.TextViewRobotoLight;
import com.cyrotia.custom.TextViewRobotoMedium;
import com.cyrotia.custom.TextViewRobotoRegular;

public class IndexFloatForMap extends Index {

    // Integer part of display index
    private TextViewRobotoMedium intPart;

    // Fractional part of display index
    private TextViewRobotoMedium fracPart;

    // Index measurement units name
    private TextViewRobotoRegular unit;

    // Display index name
    private TextViewRobotoLight label;

    public IndexFloatForMap(LayoutInflater _inflater, int _integerPartIndexHeight,
                            int _fractionalPartIndexHeight, int _unitNameHeight, MainActivity activity) {

        ctx = activity;
        mListener = activity;

        // Содержимое индекса
        // Content index
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // RelativeLayout params suit a RelativeLayout parent and fill it completely; no Indent is
        // taken, so the tile has no margins.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // Any stored value other than exactly "left" selects the centered map layout.
        if(prefs.getString(ctx.getString(R.string.key_parameters_align),
                ctx.getString(R.string.val_parameters_align)).equals("left")) {
            mRootView = (RelativeLayout) _inflater.inflate(R.layout.index_float_for_map, null);
        }
        else {
            mRootView = (RelativeLayout) _inflater.inflate(R.layout.index_float_for_map_center, null);
        }

        // Needed because inflating with a null parent leaves the root view without layout params
        // of its own.
        mRootView.setLayoutParams(params);

        intPart = (TextViewRobotoMedium) mRootView.findViewById(R.id.integer_part);
        // Sizes are raw pixels, used as passed with no density scaling.
        intPart.setTextSize(TypedValue.COMPLEX_UNIT_PX, _integerPartIndexHeight);
        fracPart = (TextViewRobotoMedium) mRootView.findViewById(R.id.fractional_part);
        fracPart.setTextSize(TypedValue.COMPLEX_UNIT_PX, _fractionalPartIndexHeight);
        unit = (TextViewRobotoRegular) mRootView.findViewById(R.id.unit);
        unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, _unitNameHeight);
        label = (TextViewRobotoLight) mRootView.findViewById(R.id.index_name);


        //Обработчик нажатия на индекс
        // Pressing on the index handler
        mRootView.findViewById(R.id.triangle).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("Cyrotia", "from on click.");
                // mListener is read when the tap happens, so whichever listener the field holds at
                // that moment receives chooseIndex.
                mListener.chooseIndex(IndexFloatForMap.this);
            }
        });
    }

    @Override
    public View getItemView() {
        // Hands out the inflated root, the same view whose layout params were set in the
        // constructor.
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
        return label;
    }

}
