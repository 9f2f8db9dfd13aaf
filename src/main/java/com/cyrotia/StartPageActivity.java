/*
 * Entry screen that branches on whether a user id is stored in the default preferences. With none,
 * it shows buttons for login, registration, demo login and password reminder; with one, it goes
 * straight to MainActivity, passing along any data URI from the launching intent. super.onCreate
 * runs last, after either branch.
 */
package com.cyrotia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyrotia.model.User;
import com.flurry.android.FlurryAgent;

public class StartPageActivity extends StartActivity {
	private static final String TAG = "StartPageActivity";
	
	/**
	 * Fixed identity set on the demo user before it is handed to Utils.userIsLogged.
	 */
	public static final String DEMO_USER_ID = "22";
	public static final String DEMO_USER_LOGIN = "demo";
	public static final String DEMO_USER_NAME = "demo";
	public static final String DEMO_USER_HASH = "DEMO_USER_HASH_PLACEHOLDER";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the presence of the id is tested; its value is not checked here.
		String userId = prefs.getString("user.id", null);
		if (userId == null) {
			setContentView(R.layout.start);

			Button login = (Button) findViewById(R.id.start_button_login);
			login.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(StartPageActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
			});

			Button regButton = (Button) findViewById(R.id.start_button_reg);
			regButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(StartPageActivity.this,
							RegistrationActivity.class);
					startActivity(intent);
				}
			});
			
			Button demo = (Button) findViewById(R.id.start_button_demo);
			demo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    FlurryAgent.logEvent("Demo_Login");
				    
					User demoUser = new User();
					demoUser.setUserId(DEMO_USER_ID);
					demoUser.setLogin(DEMO_USER_LOGIN);
					demoUser.setName(DEMO_USER_NAME);
					demoUser.setHash(DEMO_USER_HASH);
					
					// Marks the demo user as logged in through Utils before MainActivity opens.
					Utils.userIsLogged(StartPageActivity.this, demoUser);
					Intent intent = new Intent(StartPageActivity.this, MainActivity.class);
					// NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, dropping this
					// screen and anything beneath it from the back stack.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);	
					startActivity(intent);
				}
			});
			
			TextView newPassword = (TextView) findViewById(R.id.remember_password);
			newPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(StartPageActivity.this, ReminderActivity.class);
					startActivity(intent);
				}
			});
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			// Forwards the launching intent's data URI, when there is one, so MainActivity
			// receives it.
			Uri uri = getIntent().getData();
			if (uri != null) {
				intent.setData(uri);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}

		super.onCreate(savedInstanceState);
	}
}
