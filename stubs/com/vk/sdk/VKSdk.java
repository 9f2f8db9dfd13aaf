// Stand-in for the VK SDK's VKSdk: VK can't be reached here; login opens the stand-in VKServiceActivity, which
// signs in the account of the local setting (system property stubs.vk.account =
// "id;first;last;email;sex;bdate;photoUrl", sex as VK's number) or reports cancel when none is set.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

public final class VKSdk {
	public static final String PROPERTY = "stubs.vk.account";
	/** Request code of the sign-in result (fits the 16 bits a FragmentActivity allows). */
	public static final int REQUEST_CODE = 0x5A1B;

	private VKSdk() {
	}

	public static void initialize(Context context) {
		// nothing to set up: no VK app id check or network here
	}

	public static void login(Activity activity, String... scope) {
		activity.startActivityForResult(new Intent(activity, VKServiceActivity.class)
				.putExtra(VKServiceActivity.EXTRA_SCOPE, scope), REQUEST_CODE);
	}

	/** Takes the sign-in result (true) and tells the callback, or leaves other results alone (false). */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		VKAccessToken token = VKAccessToken.currentToken();
		if (resultCode == Activity.RESULT_OK && token != null) {
			callback.onResult(token);
		} else {
			callback.onError(new VKError(VKError.VK_CANCELED, "User canceled request", null));
		}
		return true;
	}

	/** The seven fields of the local account ("" where not given), or null when none is set. */
	public static String[] localAccount() {
		String[] a = System.getProperty(PROPERTY, "").split(";", -1);
		if (a[0].trim().isEmpty()) {
			return null;
		}
		String[] fields = new String[7];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = i < a.length ? a[i].trim() : "";
		}
		return fields;
	}
}
