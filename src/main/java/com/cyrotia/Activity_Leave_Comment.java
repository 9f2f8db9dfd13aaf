/*
 * Edits a free-text comment: a "comment" extra from the starting intent fills the field, and the
 * button returns the current text under the same "comment" key with RESULT_OK.
 */
package com.cyrotia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

@SuppressLint("NewApi")
public class Activity_Leave_Comment extends CyrotiaActionBarActivity implements View.OnClickListener {

	protected EditText comment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);

		comment = (EditText) findViewById(R.id.comment);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String comm = extras.getString("comment");
			if (comm != null) {
				comment.setText(comm);
			}
		}

		View button = findViewById(R.id.button);
		button.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Closing through home sets no result, so the caller gets RESULT_CANCELED and no
				// text.
				finish();
				return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// The text is returned as it stands, an empty string included.
		intent.putExtra("comment", comment.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}

}
