/*
 * onResume rebuilds the list from the stored id string each time the screen comes back, so types
 * added on Activity_Select_Transportation show up when the user returns from it. Each drop moves
 * the item inside the adapter and writes the adapter's new order back through
 * TransportationUtils.saveTrIds.
 */
package com.cyrotia;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyrotia.transportation.MyTransportationAdapter;
import com.cyrotia.transportation.Transportation;
import com.cyrotia.transportation.TransportationUtils;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

/**
 * Shows the user's own transport types. Their order is stored as a comma-separated id string and
 * changed by dragging a type after a long press, and a tap returns the chosen type as "sport_type".
 */
public class Activity_Select_My_Transportation extends CyrotiaActionBarActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "Activity_Select_My_Transportation";

	private static final int ADD_TRANSPORTATION_ACTIVITY = 1;
	
	private MyTransportationAdapter adapter;
	private ArrayList<Transportation> trs = new ArrayList<Transportation>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_drag_sort);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// trs is reused on every resume, so it is cleared first to avoid adding the same types
		// twice.
		trs.clear();
		String trTypes = TransportationUtils.getTrIds(this);
		
		// An empty or null id string leaves the list empty.
		if (!TextUtils.isEmpty(trTypes)) {
			String[] aTrIds = trTypes.split(",");
			for (String trType : aTrIds) {
				try {
					// An id that throws NumberFormatException while the transportation is built is
					// skipped, and the other ids still load.
					trs.add(TransportationUtils.createTransportation(trType, this, -1));
				} catch (NumberFormatException e) {}
			}
		}
		
		adapter = new MyTransportationAdapter(getApplicationContext(), trs);
		adapter.setNotifyOnChange(true);

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		((DragSortListView) list).setDropListener(onDrop);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.activity_my_transportation, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		
		int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home :
				finish();
				break;
			case R.id.action_add :
				Intent intent = new Intent(getApplicationContext(), Activity_Select_Transportation.class);
				// This is a plain start, not one that waits for a result; the new type is picked
				// up by onResume when the user comes back.
				startActivity(intent);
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
			// The type is read from trs by the tapped position, so that position must match the
			// row order of trs.
			Transportation tr = trs.get(position);
			Intent intent = new Intent();
			intent.putExtra("sport_type", tr.type);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			
			// Takes the item at the old position and puts it back at the new one.
			Transportation trItem = adapter.getItem(from);
			
			adapter.notifyDataSetChanged();
			adapter.remove(trItem);
			adapter.insert(trItem, to);
			
			// Joins the adapter's types in display order; for types 3 then 5 this gives "3,5," and
			// the trailing comma is then cut off, leaving "3,5".
			String newUserIds = "";
			for (int i = 0; i < adapter.getCount(); i++) {
				newUserIds = newUserIds + adapter.getItem(i).type + ","; 
			}
			
			// An empty adapter builds an empty string, and nothing is saved.
			if (newUserIds.length() > 0) {
				newUserIds = newUserIds.substring(0, newUserIds.length()-1);
				TransportationUtils.saveTrIds(Activity_Select_My_Transportation.this, newUserIds);
			}
		}
	};
}
