/*
 * Lists the indexes the user can choose: a built-in set picked by the sport category of the
 * SPORT_TYPE_KEY_INDEX_ACTIVITY extra, followed by the user's own indexes stored in the
 * "user.indexes" preference. Tapping a row returns its position and type, plus the interval type
 * and value for user rows. The add item starts AddIndexActivity, and when it answers with
 * USER_ADD_INDEX, saveIndex appends a new record to the preference string and to the list.
 */
package com.cyrotia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyrotia.indexes.IndexAdapter;
import com.cyrotia.indexes.IndexItem;
import com.cyrotia.indexes.IndexUtils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class Activity_Select_Index extends CyrotiaActionBarActivity implements AdapterView.OnItemClickListener {

	public static final String SPORT_TYPE_KEY_INDEX_ACTIVITY = "sport.type.key.index";

	private IndexAdapter adapter;
	
	private static final String TAG = "Activity_Select_Index";
	
	/**
	 * Request code used for AddIndexActivity; USER_ADD_INDEX is the result code that
	 * AddIndexActivity must send for a new index to be saved.
	 */
	public static final int USER_INDEX_ACTIVITY = 0;
	public static final int USER_ADD_INDEX = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		ArrayList<IndexItem> items = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String sportType = extras.getString(SPORT_TYPE_KEY_INDEX_ACTIVITY);
			Utils.SPORT_TYPE_CATEGORY sportCategory = Utils.getSportTypeCategory(sportType, this);
			// PERSONAL and AIR each have their own list, and every other category falls back to
			// the common list.
			switch(sportCategory) {
				case AIR:
					items = IndexUtils.getIndexItems(getApplicationContext(), Utils.AIR_INFO_TYPE_LIST);
					break;
				case PERSONAL:
					items = IndexUtils.getIndexItems(getApplicationContext(), Utils.PERSON_INFO_TYPE_LIST);
					break;
				default:
					items = IndexUtils.getIndexItems(getApplicationContext(), Utils.COMMON_INFO_TYPE_LIST);
					break;
			}
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String userIndexes = prefs.getString("user.indexes", Preferences.VAL_USER_INDEXES);
		if (userIndexes != null) {
			// User indexes come after the built-in ones, so their positions start after the last
			// built-in row.
			items.addAll(IndexUtils.getUserIndexes(this, userIndexes));
		}
		
		adapter = new IndexAdapter(getApplicationContext(), items);
		// With notify-on-change on, the adapter.add in saveIndex refreshes the list right away.
		adapter.setNotifyOnChange(true);

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		

	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (adapter != null) {
			Intent intent = new Intent();
			// The position is counted in the combined list, built-in rows first and user rows
			// after them.
			intent.putExtra("info_position", position);
			intent.putExtra("info_type", adapter.getItem(position).type);
			if (adapter.getItem(position).isUser) {
				intent.putExtra("info_type_type_interval", adapter.getItem(position).typeInterval);
				intent.putExtra("info_type_value_interval", adapter.getItem(position).valueInterval);
			}
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_add_index, menu);
		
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
				Intent intent = new Intent(getApplicationContext(), AddIndexActivity.class);
				startActivityForResult(intent, USER_INDEX_ACTIVITY);
				break;
			default :
				result = false;
				break;
		}

		return result;
	}
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case USER_INDEX_ACTIVITY :
				if (resultCode == USER_ADD_INDEX) {
					saveIndex();
				}
				break;
			default :
				break;
		}
	}
	
	private void saveIndex() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String typeIndex = prefs.getString(getString(R.string.key_index_type), getString(R.string.val_index_type));
		String typeInterval = prefs.getString(getString(R.string.key_index_interval_type), getString(R.string.val_index_interval_type));
		String valueIndex;
		// Only "index_interval_type_time" picks the time value; any other interval type reads the
		// distance value.
		if (typeInterval.equals("index_interval_type_time")) {
			valueIndex = prefs.getString(getString(R.string.key_index_time), getString(R.string.val_index_time));
		} else {
			valueIndex = prefs.getString(getString(R.string.key_index_distance), getString(R.string.val_index_distance));
		}
		
		// Turns the selected preference value into the app's own index type string with the two
		// string arrays.
		String typeIndexApp = Utils.getStringForArray(this,typeIndex, R.array.index_type_app_value, R.array.pref_index_type_values);
		
		// Makes one record of three comma-separated fields, for example
		// "A,index_interval_type_time,10".
		String res = typeIndexApp + "," + typeInterval + "," + valueIndex;
		Log.d(TAG, "res:" + res);
		String userIndexes = prefs.getString("user.indexes", Preferences.VAL_USER_INDEXES);
		if (userIndexes != null) {
			// Records are separated by ';': an existing "r1" becomes "r1;r2".
			userIndexes += ";" + res;
		} else {
			userIndexes = res;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user.indexes", userIndexes);
		// commit writes the new string at once, before the same record is added to the list.
		editor.commit();
		
		adapter.add(IndexUtils.getUserIndex(this, res));
		
	}
}
