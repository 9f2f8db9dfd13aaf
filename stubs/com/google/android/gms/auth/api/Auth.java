// Stand-in for Google Play services' Auth: Play services can't run here; the sign-in intent opens the stand-in
// SignInActivity, which answers with the account named by the system property stubs.google.account.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
	public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
	public static final SignInApi GoogleSignInApi = new SignInApi();

	private Auth() {
	}

	public static final class SignInApi {
		private SignInApi() {
		}

		public Intent getSignInIntent(GoogleApiClient client) {
			return SignInActivity.newIntent(client.getContext(), (GoogleSignInOptions) client.getApiOptions(GOOGLE_SIGN_IN_API));
		}

		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			return GoogleSignInResult.fromIntent(data);
		}
	}
}
