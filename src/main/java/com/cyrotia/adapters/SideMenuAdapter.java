/*
 * Renders side menu rows from SideMenuItem entries with one layout that holds both a menu item row
 * and a divider. An item with a null tag appears only as a divider. Any other item shows an
 * optional icon, an optional "new" label and its tag as the title.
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

public class SideMenuAdapter extends ArrayAdapter<SideMenuItem>
{
    private static final String TAG = "SideMenuAdapter";

    public SideMenuAdapter(Context context)
    {
        super(context, 0);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView==null)
        {
            convertView= LayoutInflater.from(getContext()).inflate(R.layout.row, null);
        }

        View menuItemRow=convertView.findViewById(R.id.row_menu_item);
        View divider=convertView.findViewById(R.id.row_divider);
        // Both parts have their visibility set on every call, because a recycled view may have
        // been either kind.
        if (getItem(position).tag==null) {
            menuItemRow.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
            menuItemRow.setVisibility(View.VISIBLE);
        }

        ImageView icon=(ImageView)convertView.findViewById(R.id.row_icon);
        // An iconRes of 0 means no icon, so the image view is hidden.
        if (getItem(position).iconRes!=0) {
            icon.setImageResource(getItem(position).iconRes);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }


        TextView iconNew=(TextView) convertView.findViewById(R.id.row_label_new);
        if (getItem(position).newLabel) {
            iconNew.setVisibility(View.VISIBLE);
        } else {
            iconNew.setVisibility(View.GONE);
        }


        TextView title=(TextView) convertView.findViewById(R.id.row_title);
        // This runs for divider rows too, where the hidden title gets the null tag.
        title.setText(getItem(position).tag);

        return convertView;
    }

}
