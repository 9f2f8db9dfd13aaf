// Stand-in for the Facebook SDK's LoginManager: Facebook can't be reached here; signs in the local account
// (FacebookSdk.localAccount) at once and tells the registered callback, or reports cancel when none is set.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;

public class LoginManager {
	private static LoginManager instance;
	private FacebookCallback<LoginResult> callback;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		if (callback == null) {
			return;
		}
		String[] account = FacebookSdk.localAccount();
		if (account == null) {
			callback.onCancel();
		} else {
			callback.onSuccess(new LoginResult(new AccessToken(account[0])));
		}
	}
}
