// Stand-in for Google Play services' sign-in screen: Play services can't run here; answers at once with the
// account that the system property stubs.google.account names ("id;display name;email;photoUrl", photo
// optional), else with RESULT_CANCELED.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
	public static final String PROPERTY = "stubs.google.account";
	static final String EXTRA_ID = "stubs.google.id";
	static final String EXTRA_NAME = "stubs.google.name";
	static final String EXTRA_EMAIL = "stubs.google.email";
	static final String EXTRA_PHOTO = "stubs.google.photo";
	private static final String EXTRA_WANT_EMAIL = "stubs.google.want_email";

	public static Intent newIntent(Context context, GoogleSignInOptions options) {
		return new Intent(context, SignInActivity.class).putExtra(EXTRA_WANT_EMAIL, options != null && options.email);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] a = System.getProperty(PROPERTY, "").split(";", -1);
		if (a[0].trim().isEmpty()) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent().putExtra(EXTRA_ID, a[0].trim());
			if (a.length > 1 && !a[1].isEmpty()) {
				data.putExtra(EXTRA_NAME, a[1]);
			}
			if (a.length > 2 && !a[2].isEmpty() && getIntent().getBooleanExtra(EXTRA_WANT_EMAIL, false)) {
				data.putExtra(EXTRA_EMAIL, a[2]);
			}
			if (a.length > 3 && !a[3].isEmpty()) {
				data.putExtra(EXTRA_PHOTO, a[3]);
			}
			setResult(RESULT_OK, data);
		}
		finish();
	}
}
