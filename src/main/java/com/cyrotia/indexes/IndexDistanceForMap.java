/*
 * Distance readout without a label, centred inside a RelativeLayout, with pixel-sized integer,
 * fraction and unit text. Its LinearLayout root hides the base RelativeLayout field, which stays
 * null, so getItemView is overridden to return it and the base setChangeable does nothing here.
 * setType with DISTANCE only sets the unit text; with no label view it never reads ctx, so ctx can
 * stay unset.
 */
package com.cyrotia.indexes;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.custom.TextViewRobotoMedium;
import com.cyrotia.custom.TextViewRobotoRegular;

public class IndexDistanceForMap extends Index {

	private LinearLayout mRootView;
	private TextViewRobotoMedium intPart;
	private TextViewRobotoMedium fracPart;
	private TextViewRobotoRegular unit;


	public IndexDistanceForMap(LayoutInflater _inflater, int _integerPartIndexHeight,
			int _fractionalPartIndexHeight, int _unitNameHeight) {
		// The centring rule only takes effect when the view is added to a RelativeLayout parent.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);

		mRootView = (LinearLayout) _inflater.inflate(R.layout.index_distance_for_map, null);
		mRootView.setLayoutParams(params);

		intPart = (TextViewRobotoMedium) mRootView.findViewById(R.id.integer_part);
		intPart.setTextSize(TypedValue.COMPLEX_UNIT_PX, _integerPartIndexHeight);

		fracPart = (TextViewRobotoMedium) mRootView.findViewById(R.id.fractional_part);
		fracPart.setTextSize(TypedValue.COMPLEX_UNIT_PX, _fractionalPartIndexHeight);

		unit = (TextViewRobotoRegular) mRootView.findViewById(R.id.unit);
		unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, _unitNameHeight);

		// Sets only the unit text, because getLabel returns null.
		setType(Utils.INFO_TYPE.DISTANCE);
	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	public TextView getIntPart() {
		return intPart;
	}

	public TextView getUnitPart() {
		return unit;
	}

	public TextView getFractionPart() {
		return fracPart;
	}

	public TextView getLabel() {
		return null;
	}

}
