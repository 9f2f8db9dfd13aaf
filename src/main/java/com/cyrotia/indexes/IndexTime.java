/*
 * Builds the elapsed-time tile. It inflates a layout, sizes the integer and fractional text views
 * at 90% of the pixel heights given, and keeps the name label. It also wires the triangle view so
 * the listener can choose another index for this tile. Callers reach the views through the Index
 * getters; there is no unit view, so getUnitPart returns null.
 */
package com.cyrotia.indexes;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.R;
import com.cyrotia.custom.IIndexEventsListener;
import com.cyrotia.custom.Indent;
import com.cyrotia.custom.TextViewRobotoLight;
import com.cyrotia.custom.TextViewRobotoMedium;

public class IndexTime extends Index {

    private TextViewRobotoMedium intPart;
    private TextViewRobotoMedium fracPart;
    private TextViewRobotoLight label;

    public IndexTime(Context ctx, final IIndexEventsListener _listener, LayoutInflater _inflater, final Indent indent, int _integerPartIndexHeight, int _fractionalPartIndexHeight) {
        this.ctx = ctx;
        mListener = _listener;

        LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(indent.left, indent.top, indent.right, indent.bottom);

        mRootView = (RelativeLayout) _inflater.inflate(R.layout.index_time, null);
        mRootView.setLayoutParams(params);

        // INT PART
        intPart = (TextViewRobotoMedium) mRootView.findViewById(R.id.integer_part);
        // The height is scaled to 90% and truncated to an int before it is used as a pixel size.
        // For example, a height of 75 gives (int) 67.5, which is 67 px.
        intPart.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (_integerPartIndexHeight * 0.9));

        // FRACTIONAL PART
        fracPart = (TextViewRobotoMedium) mRootView.findViewById(R.id.fractional_part);
        fracPart.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (_fractionalPartIndexHeight * 0.9));

        label = (TextViewRobotoLight) mRootView.findViewById(R.id.index_name);

        // Only the triangle view triggers chooseIndex, not the whole tile, and the tile passes
        // itself as the argument.
        mRootView.findViewById(R.id.triangle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _listener.chooseIndex(IndexTime.this);
            }
        });

        this.addTouchListener();
    }

    @Override
    public TextView getIntPart() {
        return intPart;
    }

    @Override
    public TextView getUnitPart() {
        return null;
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
