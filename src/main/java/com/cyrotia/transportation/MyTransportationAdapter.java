/*
 * Binds each Transportation in the list to a row with its icon, its name and a delete image.
 * Tapping delete removes the entry at the same position from the comma-separated type list stored
 * in preferences, then removes it from the adapter, so the adapter's order must match that stored
 * list.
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

public class MyTransportationAdapter extends ArrayAdapter<Transportation> {

    private static final String TAG = "MyTransportationAdapter";

    private Context mContext;
    private LayoutInflater mInflater;



    public MyTransportationAdapter(Context context, ArrayList<Transportation> objects) {

        super(context, R.layout.listitem_my_transportation, objects);

        mContext = context;
        mInflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        // Rows are reused by the list; a null convertView means a new row is inflated, with
        // attachToRoot false because the list attaches it itself.
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.listitem_my_transportation,
                parent, false);




        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        icon.setImageDrawable(mContext.getResources().getDrawable(getItem(position).iconResourceId));

        TextView name = (TextView) convertView.findViewById(R.id.name);
        name.setText(getItem(position).name);

        ImageView ivDel = (ImageView) convertView.findViewById(R.id.delete);
        ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Preferences are updated by index first, while getItem(position) still refers to
                // the entry that is removed next.
                TransportationUtils.deleteTrId(mContext,position);
                MyTransportationAdapter.this.remove(MyTransportationAdapter.this.getItem(position));
            }
        });

        return convertView;
    }
}
