/*
 * Lists PeriodElement items in the platform's dialog-item row, with each row showing the element's
 * dateString.
 */
package com.cyrotia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the period chooser: one line with the period's display string.
 */
public class PeriodAdapter extends ArrayAdapter<PeriodElement> {

	public PeriodAdapter(Context context) {
		super(context, android.R.layout.select_dialog_item, android.R.id.text1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super reuses or inflates the row and fills text1 from toString(); the next line replaces
		// that with dateString.
		View row = super.getView(position, convertView, parent);
		((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).dateString);
		return row;
	}
}
