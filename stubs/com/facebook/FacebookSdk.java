// Stand-in for the Facebook SDK's FacebookSdk: Facebook can't be reached here; the account of the local
// setting (system property stubs.facebook.account = "id;name;email;gender;birthday;pictureUrl") stands in
// for the user's Facebook account (unset = the user cancels sign-in).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	public static final String PROPERTY = "stubs.facebook.account";

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
		// nothing to set up: no app id check or network here
	}

	/** The six fields of the local account ("" where not given), or null when none is set. */
	public static String[] localAccount() {
		String[] a = System.getProperty(PROPERTY, "").split(";", -1);
		if (a[0].trim().isEmpty()) {
			return null;
		}
		String[] fields = new String[6];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = i < a.length ? a[i].trim() : "";
		}
		return fields;
	}
}
