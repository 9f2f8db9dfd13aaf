/*
 * Binds each Transportation to a row showing only its icon and name; unlike the deletable adapter,
 * its rows carry no click handlers.
 */
package com.cyrotia.transportation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.R;

import java.util.ArrayList;

public class TransportationAdapter extends ArrayAdapter<Transportation> {

    private static final String TAG = "TransportationAdapter";

    private Context mContext;
    private LayoutInflater mInflater;

    public TransportationAdapter(Context context, ArrayList<Transportation> objects) {

        super(context, R.layout.listitem_transportation, objects);

        mContext = context;
        mInflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        // Reuses a recycled row when the list supplies one, and otherwise inflates a new row
        // without attaching it to the parent.
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.listitem_transportation,
                parent, false);

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        // getDrawable needs a valid drawable id, so each item's iconResourceId must resolve to an
        // existing drawable.
        icon.setImageDrawable(mContext.getResources().getDrawable(getItem(position).iconResourceId));

        TextView name = (TextView) convertView.findViewById(R.id.name);
        name.setText(getItem(position).name);

        return convertView;

    }
}
