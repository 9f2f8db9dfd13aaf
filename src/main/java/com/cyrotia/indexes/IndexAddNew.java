/*
 * A placeholder tile that, when its root layout is tapped, asks the listener to choose an index
 * for this tile. It has no text views, so each getter returns null and the base setType only
 * stores the type.
 */
package com.cyrotia.indexes;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.R;
import com.cyrotia.custom.IIndexEventsListener;

public class IndexAddNew extends Index {
	/**
	 * Hides the base mListener; the click handler uses this field, which the constructor sets.
	 */
	private IIndexEventsListener mListener;

	public IndexAddNew(IIndexEventsListener _listener, LayoutInflater _inflater) {
		this.mListener = _listener;

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		mRootView = (RelativeLayout) _inflater.inflate(R.layout.index_add_new, null);
		mRootView.setLayoutParams(param);
		mRootView.findViewById(R.id.root_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.chooseIndex(IndexAddNew.this);
			}
		});
	}

	public TextView getIntPart() {
		return null;
	}

	public TextView getFractionPart() {
		return null;
	}

	public TextView getUnitPart() {
		return null;
	}

	public TextView getLabel() {
		return null;
	}
}
