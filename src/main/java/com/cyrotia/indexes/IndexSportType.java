/*
 * Builds the sport-type tile. It inflates a RelativeLayout, gives it full-size, weight-1
 * LinearLayout params with margins from the Indent, and keeps the label that shows the sport name.
 * Tapping anywhere on the tile asks the listener to open the transportation choice. setSportType
 * updates the icon and label afterwards; every text-part getter from Index returns null because
 * the tile shows no numeric value.
 */
package com.cyrotia.indexes;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.custom.IIndexEventsListener;
import com.cyrotia.custom.Indent;
import com.cyrotia.custom.TextViewRobotoLight;

public class IndexSportType extends Index
{
	private static final String TAG = "IndexSportType";
	private TextViewRobotoLight label;

	public IndexSportType(Context ctx, final IIndexEventsListener _listener, LayoutInflater _inflater, final Indent indent)
	{
		// ctx and mListener are fields of the base class. ctx must be set here before setSportType
		// runs, because the label lookup reads it.
		this.ctx = ctx;
		mListener = _listener;

		// MATCH_PARENT with weight 1 lets this tile share a LinearLayout row equally with sibling
		// tiles that use the same weight.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		params.setMargins(indent.left, indent.top, indent.right, indent.bottom);

		mRootView = (RelativeLayout) _inflater.inflate(R.layout.index_sport_type, null);
		mRootView.setLayoutParams(params);
		label = (TextViewRobotoLight) mRootView.findViewById(R.id.index_sport_type_name);
		initListener();
	}

	public void setSportType(int id, String sportType)
	{
		// An id of 0 means no new icon, so the btn_walking image keeps whatever it shows now.
		// Likewise, a null sportType leaves the label text unchanged.
		if (id != 0) {
			((ImageView)mRootView.findViewById(R.id.btn_walking)).setImageResource(id);
		}
		if (sportType != null) {
			label.setText(Utils.getSportTypeLabel(ctx, sportType));
		}
	}

	protected void initListener()
	{
		// Registering listener for the item
		this.mRootView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mListener.chooseTransportation();
			}
		});
	}

	@Override
		public TextView getIntPart() {
			return null;
		}

	@Override
	public TextView getFractionPart() {
		return null;
	}

	@Override
	public TextView getUnitPart() {
		return null;
	}

	@Override
	public TextView getLabel() {
		return null;
	}

	private void setTouchListener(ImageView imageView) {
		imageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG, "from on touch");
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						Log.d(TAG, "from down");
						ImageView view  = (ImageView) v;
						view.getDrawable().setColorFilter(IndexSportType.this.ctx.getResources().getColor(R.color.start_stop_unchecked), PorterDuff.Mode.SRC_ATOP);
						view.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						ImageView view  = (ImageView) v;
						view.getDrawable().clearColorFilter();
						view.invalidate();
						break;
					}
				}
				return false;
			}
		});
	}
}
