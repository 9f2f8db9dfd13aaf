/*
 * Shows Track objects in the platform's icon-and-text row: an icon picked by sport type, then two
 * lines of text with user name and start, distance in km, duration and average speed. round()
 * gives the numbers one decimal.
 */
package com.cyrotia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.model.Track;

import java.math.BigDecimal;

/**
 * Rows of a task's track list: sport icon, pilot and start, then distance, time and average speed.
 */
public class TaskAdapter extends ArrayAdapter<Track> {

	public TaskAdapter(Context context) {
		// activity_list_item provides the icon and text1 views that getView fills.
		super(context, android.R.layout.activity_list_item, android.R.id.text1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		Track track = getItem(position);
		Context ctx = getContext();

		// As in TracksAdapter: icon by sport type, walk icon when there is none.
		int iconId = ctx.getResources().getIdentifier("ic_tr_" + track.getType(), "drawable", ctx.getPackageName());
		((ImageView) row.findViewById(android.R.id.icon)).setImageResource(iconId != 0 ? iconId : R.drawable.ic_tr_walk);

		// A maxHours of 1000000 keeps long tracks in hours, as "25:01:01".
		String[] time = Utils.getHumanTime(track.getTime(), 1000000);
		String text = track.getUserName() + "  " + track.getDtStart() + "\n"
				+ round(track.getDistance() / 1000.0) + " " + ctx.getString(R.string.m_distance_km) + "  "
				+ time[0] + time[1] + "  "
				+ round(track.getSpAvg()) + " " + ctx.getString(R.string.km_hours);
		((TextView) row.findViewById(android.R.id.text1)).setText(text);
		return row;
	}

	/**
	 * Half up to one decimal, so 2460 m reads "2.5"; BigDecimal(double) throws
	 * NumberFormatException for NaN or infinite values, which then show as "0".
	 */
	private static String round(double value) {
		try {
			return new BigDecimal(value).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
		} catch (NumberFormatException e) {
			return "0";
		}
	}
}
