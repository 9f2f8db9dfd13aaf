// Stand-in for the VK SDK's sign-in screen: VK can't be reached here; signs in the local account
// (VKSdk.localAccount) at once and returns RESULT_OK, or RESULT_CANCELED when none is set.
package com.vk.sdk;

import android.app.Activity;
import android.os.Bundle;

import java.util.Arrays;

public class VKServiceActivity extends Activity {
	static final String EXTRA_SCOPE = "stubs.vk.scope";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] a = VKSdk.localAccount();
		if (a == null) {
			setResult(RESULT_CANCELED);
		} else {
			String[] scope = getIntent().getStringArrayExtra(EXTRA_SCOPE);
			boolean email = scope != null && Arrays.asList(scope).contains("email") && !a[3].isEmpty();
			VKAccessToken.replaceToken(new VKAccessToken(a[0], email ? a[3] : null, System.currentTimeMillis()));
			setResult(RESULT_OK);
		}
		finish();
	}
}
