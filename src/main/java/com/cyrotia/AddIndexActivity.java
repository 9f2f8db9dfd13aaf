package com.cyrotia;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.cyrotia.fragments.AddIndexFragment;

/**
 * Settings of a new user index (value type, interval type, time or distance window). "Add" returns
 * Activity_Select_Index.USER_ADD_INDEX, and the caller then builds the index from the preferences.
 */
public class AddIndexActivity extends CyrotiaActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new AddIndexFragment(), AddIndexFragment.class.getName()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_add_index, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add) {
			// The fragment shows val_index_type while nothing is stored; store it so the caller
			// reads the same type.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String key = getString(R.string.key_index_type);
			if (!prefs.contains(key)) {
				prefs.edit().putString(key, getString(R.string.val_index_type)).commit();
			}
			setResult(Activity_Select_Index.USER_ADD_INDEX);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
