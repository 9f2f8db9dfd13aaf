/*
 * Lists every transportation type, and a tap adds that type to the user's comma-separated id
 * string unless it is already in it, saves the string and closes the screen.
 */
package com.cyrotia;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyrotia.transportation.TransportationAdapter;
import com.cyrotia.transportation.TransportationUtils;

import java.util.Arrays;

public class Activity_Select_Transportation extends CyrotiaActionBarActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "Activity_Select_Transportation";

	private TransportationAdapter adapter;
	private String userTrIds = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		adapter = new TransportationAdapter(getApplicationContext(), TransportationUtils.getAllTransportation(getApplicationContext()));
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		// A copy of the stored ids taken once in onCreate; each tap closes the screen, so only one
		// tap changes it.
		userTrIds = TransportationUtils.getTrIds(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home :
				finish();
				break;
			default :
				result = false;
				break;
		}

		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter != null) {
		
			boolean isAdd = true;
			// With stored ids "3,5", tapping type 5 changes nothing, while tapping type 7 gives
			// "3,5,7"; an empty string takes the type with no comma.
			if (userTrIds.length() > 0) {
				isAdd = !Arrays.asList(userTrIds.split(",")).contains(adapter.getItem(position).type);
				if (isAdd) {
					userTrIds += ",";
				}
			}

			if (isAdd) {
				userTrIds += adapter.getItem(position).type;
				TransportationUtils.saveTrIds(this, userTrIds);
			}
			// The screen closes whether or not the type was new.
			finish();
		}
	}
}
