/*
 * Holds one row's label and value, plus a click handler that may be null. Both texts start as
 * empty strings, but the constructor and setValue store whatever is passed, null included.
 */
package com.cyrotia.model;

import android.view.View;

/**
 * One label/value row of the track information list; the click listener is optional.
 */
public class TrackInfoItem {
	private String label = "";
	private String value = "";
	private View.OnClickListener onClick = null;

	public TrackInfoItem() {
	}

	public TrackInfoItem(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public View.OnClickListener getOnClick() {
		return onClick;
	}

	public void setOnClick(View.OnClickListener onClick) {
		this.onClick = onClick;
	}
}
