/*
 * Builds the main whole-number index tile, holding only integer, unit and name views. The
 * alignment preference picks a left or centered main layout, and the two value views are sized in
 * pixels. The inherited ctx, mListener, prefs and mRootView are filled first, and the base touch
 * listener is attached last. No type or click handler is set here.
 */
package com.cyrotia.indexes;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.R;
import com.cyrotia.custom.IIndexEventsListener;
import com.cyrotia.custom.Indent;
import com.cyrotia.custom.TextViewRobotoLight;
import com.cyrotia.custom.TextViewRobotoMedium;
import com.cyrotia.custom.TextViewRobotoRegular;

public class IndexMainInt extends Index {

    // Integer part of the main index
    private TextViewRobotoMedium intPart;

    // Index measurement units name
    private TextViewRobotoRegular unit;

    // Display index name
    private TextViewRobotoLight label;

    public IndexMainInt(Context ctx, final IIndexEventsListener _listener, LayoutInflater _inflater,
                      Indent indent, int _integerPartIndexHeight,
                      int _unitNameHeight) {

        this.ctx = ctx;

        mListener = _listener;

        // Содержимое индекса
        // Content index
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,1);
        // Weight 1 lets weighted siblings in a LinearLayout share its space evenly; the margins
        // come from the Indent.
        params.setMargins(indent.left, indent.top, indent.right, indent.bottom);
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Any value other than an exact "left" gives the centered layout.
        if(prefs.getString(ctx.getString(R.string.key_parameters_align),
                ctx.getString(R.string.val_parameters_align)).equals("left")) {
            mRootView = (RelativeLayout) _inflater.inflate(R.layout.index_main_int, null);
        }
        else {
            mRootView = (RelativeLayout) _inflater.inflate(R.layout.index_main_int_center, null);
        }

        // The null-parent inflate leaves the root without params, so they are applied here.
        mRootView.setLayoutParams(params);

        intPart = (TextViewRobotoMedium) mRootView.findViewById(R.id.integer_part);
        // Raw pixel sizing; the heights are used without density scaling.
        intPart.setTextSize(TypedValue.COMPLEX_UNIT_PX, _integerPartIndexHeight);
        unit = (TextViewRobotoRegular) mRootView.findViewById(R.id.unit);
        unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, _unitNameHeight);
        label = (TextViewRobotoLight) mRootView.findViewById(R.id.index_name);

        addTouchListener();
    }

    @Override
    public TextView getIntPart() {
        return intPart;
    }

    @Override
    public TextView getFractionPart() {
        // This tile has no fractional view; callers must handle null.
        return null;
    }

    public TextView getSignPart() {
        // There is no sign view either; the null means absent.
        return null;
    }

    @Override
    public TextView getUnitPart() {
        return unit;
    }

    @Override
    public TextView getLabel() {
        return label;
    }

}
