package com.cyrotia;

import android.os.Bundle;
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
			setResult(Activity_Select_Index.USER_ADD_INDEX);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
