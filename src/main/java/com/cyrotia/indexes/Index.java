/*
 * Base for a dashboard tile that shows one value: subclasses supply the root view and the text
 * views for the integer part, fraction, unit and label, and setType fills the unit and label from
 * Utils tables keyed by the info type. The interval type and value only appear as a "/..." label
 * suffix if they are set before setType runs. When a label view exists, setType reads ctx, so
 * subclasses assign ctx before calling it.
 */
package com.cyrotia.indexes;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.custom.IIndexEventsListener;

public abstract class Index {

	protected static final String TAG = "Cyrotia";
	protected IIndexEventsListener mListener;
	protected RelativeLayout mRootView;
	private Utils.INFO_TYPE type;
	protected boolean isUser = false;

	public Utils.INFO_TYPE getType() {
		return type;
	}

	public abstract TextView getIntPart();

	public abstract TextView getFractionPart();

	public abstract TextView getUnitPart();

	public abstract TextView getLabel();

	private static int LONG_PRESS_TIME = 1000;

	protected String typeInterval = null;
	protected String valueInterval = null;

	protected SharedPreferences prefs;

	protected Context ctx = null;

	public void setType(Utils.INFO_TYPE type) {
		setType(type, true);
	}

	public void setType(Utils.INFO_TYPE type, boolean isText) {

		// A null type is stored as NONE, and for NONE the views are left exactly as they were.
		if (type == null) {
			type = Utils.INFO_TYPE.NONE;
		}

		this.type = type;
		if (!type.equals(Utils.INFO_TYPE.NONE)) {
			// Unit text is written only when the table has an entry for the type and the subclass
			// has a unit view.
			if (Utils.INFO_TYPE_MEASURE.get(type) != null && getUnitPart() != null)
				getUnitPart().setText(Utils.INFO_TYPE_MEASURE.get(type));

			if (getLabel() != null) {

				// With isText false the label keeps its current text, but the icon below is still
				// updated.
				if (isText) {
					String measureInterval = "";
					if (typeInterval != null && valueInterval != null) {
						// Only "index_interval_type_time" picks the time arrays; any other
						// non-null interval type uses the distance arrays.
						if (typeInterval.equals("index_interval_type_time")) {
							measureInterval = "/" + Utils.getStringForArray(ctx, valueInterval, R.array.pref_index_time_entries_short, R.array.pref_index_time_values);
						} else {
							measureInterval = "/" + Utils.getStringForArray(ctx, valueInterval, R.array.pref_index_distance_entries_short,
									R.array.pref_index_distance_values);
						}
					}
					getLabel().setText(ctx.getString(Utils.INFO_TYPE_LABEL.get(type)) + measureInterval);
				}
				// An icon id of 0 clears the drawable, so an icon from an earlier type never stays
				// behind.
				if (Utils.INFO_TYPE_ICON.get(type) != 0)
					getLabel().setCompoundDrawablesWithIntrinsicBounds(Utils.INFO_TYPE_ICON.get(type), 0, 0, 0);
				else
					getLabel().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
	}

	public boolean isMain() {
		return false;
	}

	public View getItemView() {
		return mRootView;
	}

	public void setChangeable(boolean changeable) {

		if (mRootView != null) {
			View v = mRootView.findViewById(R.id.triangle);
			if (v != null) {
				if (changeable)
					v.setVisibility(View.VISIBLE);
				else
					v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads ctx and mListener, so it must be called after both are set.
	 */
	protected void addTouchListener() {

		Utils.addChangeIndexTouchListener(ctx, mRootView, this, mListener);
	}

	public void setTypeInterval(String typeInterval) {
		this.typeInterval = typeInterval;

	}

	public void setValueInterval(String valueInterval) {
		this.valueInterval = valueInterval;

	}

	public String getTypeInterval() {
		return typeInterval;
	}

	public String getValueInterval() {
		return valueInterval;
	}

	public Context getContext() {
		return ctx;
	}

}
