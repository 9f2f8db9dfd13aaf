// Stand-in for Google Play services' GoogleSignInResult: Play services can't run here; read from the result
// of the stand-in SignInActivity (no account = cancelled).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

public final class GoogleSignInResult {
	private final GoogleSignInAccount account;

	private GoogleSignInResult(GoogleSignInAccount account) {
		this.account = account;
	}

	public static GoogleSignInResult fromIntent(Intent data) {
		String id = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_ID);
		if (id == null) {
			return new GoogleSignInResult(null);
		}
		String photo = data.getStringExtra(SignInActivity.EXTRA_PHOTO);
		return new GoogleSignInResult(new GoogleSignInAccount(id, data.getStringExtra(SignInActivity.EXTRA_NAME),
				data.getStringExtra(SignInActivity.EXTRA_EMAIL), photo == null ? null : Uri.parse(photo)));
	}

	public boolean isSuccess() {
		return account != null;
	}

	public GoogleSignInAccount getSignInAccount() {
		return account;
	}
}
