/*
 * Shows one row per TrackStatItem: an icon for its type, the distance divided by 1000 and rounded
 * to one decimal, a formatted time, and the count.
 */
package com.cyrotia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.R;
import com.cyrotia.Utils;

import java.math.BigDecimal;

public class StatTrackAdapter extends ArrayAdapter<TrackStatItem> {

    public StatTrackAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_for_stat_track, null);
        }
        TrackStatItem trackItem = getItem(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        // The drawable is looked up by the name "ic_tr_" plus the type. getIdentifier returns 0
        // when no such drawable exists, so unknown types fall back to the walk icon.
        int iconId = getContext().getResources().getIdentifier( "ic_tr_"+trackItem.type, "drawable", getContext().getPackageName());
        if (iconId == 0) {
            iconId = R.drawable.ic_tr_walk;
        }
        icon.setImageResource(iconId);
        TextView vDistance = (TextView) convertView.findViewById(R.id.vDistance);
        String distanceText = "0";
        try {
            // This is float division: 1530 becomes 1.53 and shows as "1.5". new BigDecimal throws
            // NumberFormatException for NaN or infinite values, and then the text stays "0".
            float distance = trackItem.distance / 1000;
            distanceText = new BigDecimal(distance).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
        } catch (NumberFormatException ex) {
        }
        vDistance.setText(distanceText);
        TextView vTime = (TextView) convertView.findViewById(R.id.vTime);
        // The two parts returned by Utils.getHumanTime are joined with no separator.
        String[] aTime = Utils.getHumanTime(trackItem.time,1000000);
        vTime.setText(aTime[0]+aTime[1]);
        TextView vTrackCount = (TextView) convertView.findViewById(R.id.vTrackCount);
        vTrackCount.setText("" + trackItem.count);

        return convertView;
    }


}
