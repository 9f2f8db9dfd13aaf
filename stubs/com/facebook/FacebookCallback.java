// Stand-in for the Facebook SDK's FacebookCallback: Facebook can't be reached here; called by the stand-in
// LoginManager and ShareDialog.
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
