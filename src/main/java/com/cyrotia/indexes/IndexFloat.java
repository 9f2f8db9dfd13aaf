/*
 * Builds a decimal-valued index tile. A shared alignment preference chooses a left or centered
 * layout, and the integer, fractional and unit text views are sized in pixels and handed to the
 * Index base class through the getters. The constructor fills the inherited ctx, mListener, prefs
 * and mRootView first. It then sets the SPEED type, wires a tap on the triangle to the listener's
 * chooseIndex and attaches the base touch listener last.
 */
package com.cyrotia.indexes;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.custom.IIndexEventsListener;
import com.cyrotia.custom.Indent;
import com.cyrotia.custom.TextViewRobotoLight;
import com.cyrotia.custom.TextViewRobotoMedium;
import com.cyrotia.custom.TextViewRobotoRegular;

public class IndexFloat extends Index {

	// Integer part of display index
	private TextViewRobotoMedium intPart;

	// Fractional part of display index
	private TextViewRobotoMedium fracPart;

	// Index measurement units name
	private TextViewRobotoRegular unit;

	// Display index name
	private TextViewRobotoLight label;

	public IndexFloat(Context ctx, final IIndexEventsListener _listener, LayoutInflater _inflater,
			Indent indent, int _integerPartIndexHeight,
			int _fractionalPartIndexHeight, int _unitNameHeight) {

        this.ctx = ctx;

		mListener = _listener;

		// Содержимое индекса
		// Content index
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,1);
		// Weight 1 with MATCH_PARENT lets sibling tiles in a LinearLayout split its space evenly;
		// the margins come straight from the Indent.
		params.setMargins(indent.left, indent.top, indent.right, indent.bottom);
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		// Only the exact stored string "left" picks the left layout; any other value, including
		// the resource default if it differs, gets the centered one.
		if(prefs.getString(ctx.getString(R.string.key_parameters_align),
                ctx.getString(R.string.val_parameters_align)).equals("left")) {
			mRootView = (RelativeLayout) _inflater.inflate(R.layout.index_float, null);
		}
		else {
			mRootView = (RelativeLayout) _inflater.inflate(R.layout.index_float_center, null);
		}

		// Inflating with a null parent drops the XML root's layout params, so the weight and
		// margins above reach the tile only through this call.
		mRootView.setLayoutParams(params);

		intPart = (TextViewRobotoMedium) mRootView.findViewById(R.id.integer_part);
		// Heights are raw pixels: a value of 48 renders at 48px whatever the screen density.
		intPart.setTextSize(TypedValue.COMPLEX_UNIT_PX, _integerPartIndexHeight);
		fracPart = (TextViewRobotoMedium) mRootView.findViewById(R.id.fractional_part);
		fracPart.setTextSize(TypedValue.COMPLEX_UNIT_PX, _fractionalPartIndexHeight);
		unit = (TextViewRobotoRegular) mRootView.findViewById(R.id.unit);
		unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, _unitNameHeight);
		label = (TextViewRobotoLight) mRootView.findViewById(R.id.index_name);

		setType(Utils.INFO_TYPE.SPEED);

		//Обработчик нажатия на индекс
		// Pressing on the index handler
		mRootView.findViewById(R.id.triangle).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The captured constructor argument is called here, not mListener, so reassigning
				// the field later does not redirect this tap.
				_listener.chooseIndex(IndexFloat.this);
			}
		});

		addTouchListener();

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
