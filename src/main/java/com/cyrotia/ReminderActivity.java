/*
 * Sends a password reminder for the address typed in the login field. A click on the button, its
 * image or the full-width button checks the text with Utils.checkEmail and starts a ReminderTask,
 * which calls back onAfterReminder. The progress bar replaces the image while the task runs and is
 * swapped back when it ends.
 */
package com.cyrotia;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyrotia.tasks.ReminderListener;
import com.cyrotia.tasks.ReminderTask;

public class ReminderActivity extends StartActivity implements View.OnClickListener, ReminderListener {
	private ImageView buttonImage = null;
	private ProgressBar progressBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.reminder);

		Button button = (Button) findViewById(R.id.reminder_button);
		button.setOnClickListener(this);

		buttonImage = (ImageView) findViewById(R.id.reminder_image);
		buttonImage.setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(R.id.reg_progress_bar);
		progressBar.setVisibility(View.GONE);

		findViewById(R.id.reminder_button_full).setOnClickListener(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		// Looked up on each click, since no field keeps this view.
		final EditText loginOrMail = (EditText) findViewById(R.id.login);
		// Text that fails the email check starts no task and shows an error dialog instead.
		if (Utils.checkEmail(loginOrMail.getText().toString())) {
			progressBar.setVisibility(View.VISIBLE);
			buttonImage.setVisibility(View.GONE);

			final AsyncTask<String, Void, Boolean> task = new ReminderTask(loginOrMail.getText().toString(), this, this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
		else {
			Utils.showErrorDialog(ReminderActivity.this, R.string.password_reminder_email_error, null);
		}
	}

	@Override
	public void onAfterReminder(String message) {
		progressBar.setVisibility(View.GONE);
		buttonImage.setVisibility(View.VISIBLE);
		// A null message shows nothing; any exception thrown by the dialog is dropped.
		if (message != null) {
			try {
				Utils.showMessageDialog(ReminderActivity.this, -1, message);
			} catch (Exception ignored) {

			}
		}
	}
}
