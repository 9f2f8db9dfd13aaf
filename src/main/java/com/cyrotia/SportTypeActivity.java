/*
 * Shows a list of sport types, each row with a label and an icon, and returns the chosen type to
 * the calling activity. Labels come from one string array, while the returned value and the icon
 * name come from another, so the two arrays are read by the same position.
 */
package com.cyrotia;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class SportTypeActivity extends ListActivity {
	private static final String TAG = SportTypeActivity.class.getSimpleName();
	private SportTypeAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.type_sport);
		String[] sportTypeKeys = getResources().getStringArray(R.array.sport_types_keys);

		adapter = new SportTypeAdapter(this, R.layout.row_for_sporttype, sportTypeKeys);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (adapter != null) {
			String[] sTypes = getResources().getStringArray(R.array.sport_types);
			Intent resultIntent = new Intent();
			// The extra carries the entry from sport_types at the clicked position, not the
			// displayed key.
			resultIntent.putExtra("sport_type", sTypes[position]);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	}

	class SportTypeAdapter extends ArrayAdapter<String> {
		/**
		 * Each entry doubles as the drawable name for that row's icon.
		 */
		String[] sTypesIcons = getResources()
				.getStringArray(R.array.sport_types);
		String[] sTypesKeys;

		public SportTypeAdapter(Context context, int rId, String[] elements) {
			super(context, rId, elements);
			this.sTypesKeys = elements;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Reuses a recycled row and inflates only when none is given.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.row_for_sporttype, parent,
						false);
			}
			bindView(position, row);
			return row;
		}

		private void bindView(int position, View row) {
			TextView text = (TextView) row.findViewById(R.id.text);
			text.setText(sTypesKeys[position]);

			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			// Resolves the drawable by name at runtime; a name with no matching drawable yields 0.
			int iconId = getResources().getIdentifier(sTypesIcons[position],
					"drawable", getPackageName());
			icon.setImageResource(iconId);
		}
	}
}
