/*
 * Shows one task per chooser row. The base ArrayAdapter inflates the system two-line layout and
 * binds text1 from the item; getView then sets text1 to the task name and text2 to its
 * description.
 */
package com.cyrotia.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the "link to task" chooser: the task name with its description below.
 */
public class TasksAdapter extends ArrayAdapter<TaskItem> {

	public TasksAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class does the inflating and recycling of convertView, so this method only has
		// to fix up the texts.
		View row = super.getView(position, convertView, parent);
		TaskItem task = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(task.name);
		TextView description = (TextView) row.findViewById(android.R.id.text2);
		description.setText(task.description);
		// Visibility is set on every call, so a recycled row that hid an empty description shows
		// text2 again for a task that has one.
		description.setVisibility(TextUtils.isEmpty(task.description) ? View.GONE : View.VISIBLE);
		return row;
	}
}
