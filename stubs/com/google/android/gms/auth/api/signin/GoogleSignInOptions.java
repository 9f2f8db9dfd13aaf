// Stand-in for Google Play services' GoogleSignInOptions: Play services can't run here; says whether the
// stand-in sign-in hands out the email (scopes need no grant here).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

	final boolean email;

	private GoogleSignInOptions(boolean email) {
		this.email = email;
	}

	public static final class Builder {
		private boolean email;

		public Builder(GoogleSignInOptions options) {
			email = options.email;
		}

		public Builder requestScopes(Scope scope, Scope... more) {
			return this;
		}

		public Builder requestEmail() {
			email = true;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(email);
		}
	}
}
