/*
 * ArrayAdapter that draws each IndexItem as a list row, either as a "none" row or as an
 * icon-and-name row. The layout given to super is not the one this getView inflates, because
 * getView inflates listitem_index itself.
 */
package com.cyrotia.indexes;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.R;

import java.util.ArrayList;

public class IndexAdapter extends ArrayAdapter<IndexItem> {
	private static final String TAG = "IndexAdapter";
	private LayoutInflater mInflater;
	private Context mContext;

	public IndexAdapter(Context context, ArrayList<IndexItem> objects) {
		super(context, R.layout.listitem_transportation, objects);
		this.mContext = context;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	public View getView(int position, View convertView, ViewGroup parent) {

		Log.d(TAG, "type = " + getItem(position).type);
		String type = getItem(position).type;

		// A reused row may have shown the other kind, so each branch below sets the visibility of
		// all four views and the background.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_index, parent, false);
		}

		View itemIndex = convertView.findViewById(R.id.item_index);
		ImageView iconNone = (ImageView) convertView.findViewById(R.id.icon_none);
		TextView nameNone = (TextView) convertView.findViewById(R.id.name_none);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		TextView name = (TextView) convertView.findViewById(R.id.name);

		// Only the exact type "NONE" selects the none row; a null type falls through to the normal
		// row.
		if (type != null && type.equals("NONE")) {
			Log.d(TAG, "from none type");
			iconNone.setVisibility(View.VISIBLE);
			nameNone.setVisibility(View.VISIBLE);
			icon.setVisibility(View.GONE);
			name.setVisibility(View.GONE);
			itemIndex.setBackgroundResource(R.color.start_stop_checked);
		} else {

			// An icon id of 0 clears the image, so a reused row does not keep an icon from an
			// earlier item.
			if (getItem(position).iconResourceId != 0) {
				icon.setImageDrawable(mContext.getResources().getDrawable(getItem(position).iconResourceId));
			} else {
				icon.setImageDrawable(null);
			}
			name.setText(getItem(position).name);
			icon.setVisibility(View.VISIBLE);
			name.setVisibility(View.VISIBLE);
			iconNone.setVisibility(View.GONE);
			nameNone.setVisibility(View.GONE);
			itemIndex.setBackgroundResource(R.color.white);
		}

		return convertView;
	}
}
