// Stand-in for the VK SDK's VKAccessToken: VK can't be reached here; the token of the local account, issued
// by the stand-in sign-in for a day, kept in memory and, when the app asks, in its shared preferences.
package com.vk.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class VKAccessToken {
	private static final long LIFETIME_MS = 24L * 60 * 60 * 1000;
	private static VKAccessToken current;

	public final String userId;
	public final String email;
	private final long created;

	VKAccessToken(String userId, String email, long created) {
		this.userId = userId;
		this.email = email;
		this.created = created;
	}

	public static VKAccessToken currentToken() {
		return current;
	}

	static void replaceToken(VKAccessToken token) {
		VKAccessToken old = current;
		current = token;
		VKAccessTokenTracker.tokenChanged(old, token);
	}

	public boolean isExpired() {
		return System.currentTimeMillis() - created > LIFETIME_MS;
	}

	public void saveTokenToSharedPreferences(Context context, String key) {
		try {
			JSONObject o = new JSONObject().put("user_id", userId).put("created", created);
			if (email != null) {
				o.put("email", email);
			}
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, o.toString()).apply();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
		String s = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
		if (s == null) {
			return null;
		}
		try {
			JSONObject o = new JSONObject(s);
			return new VKAccessToken(o.getString("user_id"), o.optString("email", null), o.getLong("created"));
		} catch (JSONException e) {
			return null;
		}
	}
}
