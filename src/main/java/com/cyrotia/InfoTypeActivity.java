/*
 * Offers a pick list of the strings in info_types_keys and hands the choice back to the activity
 * that started it. A click sets RESULT_OK with the row's position under the extra info_position
 * and finishes, so the caller has to read that position against the same array order. The inner
 * adapter fills each row, reusing recycled views, with the string at its position.
 */
package com.cyrotia;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class InfoTypeActivity extends ListActivity {

    private static final String TAG = InfoTypeActivity.class.getSimpleName();

    private InfoTypeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.type_sport);

        String[] els = getResources().getStringArray(R.array.info_types_keys);
        adapter = new InfoTypeAdapter(this, R.layout.row_for_infotype, els);
        setListAdapter(adapter);

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (adapter != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("info_position", position);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();

        }
    }

    class InfoTypeAdapter extends ArrayAdapter<String> {
        String[] iTypesKeys;

        public InfoTypeAdapter(Context context, int rId, String[] elements) {
            super(context, rId, elements);
            this.iTypesKeys = elements;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Rows use row_for_sporttype; the layout id given to the constructor reaches only
                // the ArrayAdapter superclass.
                convertView = getLayoutInflater().inflate(R.layout.row_for_sporttype, parent, false);
            }

            bindView(position, convertView);

            return convertView;
        }

        private void bindView(int position, View row) {
            TextView text = (TextView) row.findViewById(R.id.text);
            text.setText(iTypesKeys[position]);
        }
    }
}
