/*
 * Registers a local account from a login, an email and a password typed twice, then logs in with
 * the same login and password. A click on the register button, its image or the full-width button
 * checks that both password fields match and starts a RegistrationTask. Its callback
 * onAfterRegistration starts a LoginTask, whose callback onAfterRequest opens MainActivity. The
 * progress bar replaces the image while the tasks run and is swapped back on a registration error
 * or on the login result.
 */
package com.cyrotia;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyrotia.model.User;
import com.cyrotia.tasks.LoginTask;
import com.cyrotia.tasks.RegistrationTask;
import com.cyrotia.tasks.UserOnServerListener;

public class RegistrationCyrotiaActivity extends StartActivity implements View.OnClickListener, UserOnServerListener {
	private static final String TAG = "RegistrationCyrotiaActivity";
	private ImageView regImage = null;
	private ProgressBar progressBar = null;

	private EditText login = null;
	private EditText email = null;
	private EditText password = null;
	private EditText rePassword = null;

	private ImageView imageViewEye = null;
	/**
	 * True while the passwords are hidden; each tap on the eye icon flips it along with the field
	 * transformations.
	 */
	private Boolean eyeOff = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PreferenceManager.getDefaultSharedPreferences(this);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		setContentView(R.layout.registration_av);

		Button regButton = (Button) findViewById(R.id.reg_button);

		progressBar = (ProgressBar) findViewById(R.id.reg_progress_bar);

		regImage = (ImageView) findViewById(R.id.reg_image);

		regButton.setOnClickListener(this);
		regImage.setOnClickListener(this);

		progressBar.setVisibility(View.GONE);

		imageViewEye = (ImageView) findViewById(R.id.eyePasswordImageRegistration);
		imageViewEye.setOnClickListener(this);

		login = (EditText) findViewById(R.id.login);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		rePassword = (EditText) findViewById(R.id.re_password);

		findViewById(R.id.reg_button_full).setOnClickListener(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		// The eye icon toggles password visibility; a click on any other view wired to this
		// listener is a registration attempt.
		if (view.getId() == R.id.eyePasswordImageRegistration) {
			if (eyeOff) {
				imageViewEye.setImageResource(R.drawable.eye_off);
				password.setTransformationMethod(null);
				rePassword.setTransformationMethod(null);
				// The cursor is put back at the end of each field after the transformation
				// changes.
				password.setSelection(password.getText().length());
				rePassword.setSelection(rePassword.getText().length());
				eyeOff = !eyeOff;
			} else {
				imageViewEye.setImageResource(R.drawable.eye);
				PasswordTransformationMethod ptm = new PasswordTransformationMethod();
				password.setTransformationMethod(ptm);
				rePassword.setTransformationMethod(ptm);
				password.setSelection(password.getText().length());
				rePassword.setSelection(rePassword.getText().length());
				eyeOff = !eyeOff;
			}
		} else if (!password.getText().toString().equals(rePassword.getText().toString())) {
			Utils.showErrorDialog(RegistrationCyrotiaActivity.this, R.string.message_error_passwords, null);
		} else {
			// The progress bar stays up through both the registration and the following login.
			progressBar.setVisibility(View.VISIBLE);
			regImage.setVisibility(View.GONE);

			AsyncTask<String, Void, Boolean> task = new RegistrationTask(login.getText().toString(), email.getText().toString(), password.getText().toString(), RegistrationCyrotiaActivity.this, RegistrationCyrotiaActivity.this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}

	@Override
	public void onAfterRequest(User user) {
		// Restored whatever the login answer, so the form is usable again after an error.
		progressBar.setVisibility(View.GONE);
		regImage.setVisibility(View.VISIBLE);
		String answer = Utils.userIsLogged(this, user);
		if (answer == null) {
			Toast.makeText(this, R.string.logged, Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		} else {
			Utils.showErrorDialog(this, -1, answer);
		}
	}

	/**
	 * A null error means the account was created; the login reads the fields again, so any edit
	 * made while the task ran is what gets sent.
	 */
	@Override
	public void onAfterRegistration(String error) {
		if (error == null) {
			AsyncTask<String, Void, Boolean> task = new LoginTask(login.getText().toString(), password.getText().toString(), this, this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		} else {
			Utils.showErrorDialog(this, -1, error);
			progressBar.setVisibility(View.GONE);
			regImage.setVisibility(View.VISIBLE);
		}
	}
}
