// Stand-in for the Facebook SDK's AccessToken: Facebook can't be reached here; names the signed-in local account.
package com.facebook;

public final class AccessToken {
	private final String userId;

	public AccessToken(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
