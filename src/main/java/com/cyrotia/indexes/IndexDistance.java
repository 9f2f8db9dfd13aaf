/*
 * Distance tile: it inflates its layout, sizes the integer, fraction and unit text in pixels from
 * the given heights, then calls setType with DISTANCE so the base class fills the unit and label.
 * A tap on the triangle asks the listener to choose an index for this tile. The getters expose the
 * text views so callers can write the value split into integer and fraction parts.
 */
package com.cyrotia.indexes;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.custom.IIndexEventsListener;
import com.cyrotia.custom.TextViewRobotoLight;
import com.cyrotia.custom.TextViewRobotoMedium;
import com.cyrotia.custom.TextViewRobotoRegular;

public class IndexDistance extends Index {

	/**
	 * This field hides the base mRootView, so getItemView is overridden to return it. The
	 * constructor sets the base field too, which setChangeable reads.
	 */
	private RelativeLayout mRootView;
	private TextViewRobotoMedium intPart;
	private TextViewRobotoMedium fracPart;
	private TextViewRobotoRegular unit;
	private TextViewRobotoLight label;
	private ImageView triangle;

	public IndexDistance(IIndexEventsListener _listener, LayoutInflater _inflater, int _marginLeft, int _marginTop,
						  int _marginRight, int _marginBottom, int _integerPartIndexHeight,
						  int _fractionalPartIndexHeight, int _unitNameHeight) {
		// Weight 1 with match_parent lets the tiles in a LinearLayout row share the space equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

		params.setMargins(_marginLeft, _marginTop, _marginRight, _marginBottom);
		mRootView = (RelativeLayout) _inflater.inflate(R.layout.index_distance, null);
		mRootView.setLayoutParams(params);
		super.mRootView = mRootView;
		// setType reads the label text through the base context.
		ctx = _inflater.getContext();

		intPart = (TextViewRobotoMedium) mRootView.findViewById(R.id.integer_part);
		// COMPLEX_UNIT_PX means each height is in raw pixels, and the integer and fraction parts
		// can be sized apart.
		intPart.setTextSize(TypedValue.COMPLEX_UNIT_PX, _integerPartIndexHeight);

		fracPart = (TextViewRobotoMedium) mRootView.findViewById(R.id.fractional_part);
		fracPart.setTextSize(TypedValue.COMPLEX_UNIT_PX, _fractionalPartIndexHeight);

		unit = (TextViewRobotoRegular) mRootView.findViewById(R.id.unit);
		unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, _unitNameHeight);

		label = (TextViewRobotoLight) mRootView.findViewById(R.id.index_name);

		triangle = (ImageView) mRootView.findViewById(R.id.triangle);

		// Must come after ctx and the label lookup, because setType reads ctx and writes to the
		// label and unit views.
		setType(Utils.INFO_TYPE.DISTANCE);

		// The constructor's listener is used directly here; the base mListener is left unset.
		mRootView.findViewById(R.id.triangle).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_listener.chooseIndex(IndexDistance.this);
			}
		});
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
		return label;
	}

}
