// Stand-in for the Facebook SDK's GraphRequest: Facebook can't be reached here; the /me request answers with
// the requested fields of the local account (FacebookSdk.localAccount) when the token names it.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	private final AccessToken token;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		this.token = token;
		this.callback = callback;
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/**
	 * No network is used: the answer is built from the local account and posted to the main
	 * thread. A missing token, or one that does not name that account, gets a null object and an
	 * error response.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject me = null;
				String error = null;
				try {
					me = me();
				} catch (JSONException e) {
					error = e.getMessage();
				}
				if (me == null && error == null) {
					error = "Invalid OAuth access token.";
				}
				callback.onCompleted(me, new GraphResponse(me, error));
			}
		});
	}

	private JSONObject me() throws JSONException {
		String[] a = FacebookSdk.localAccount();
		if (a == null || token == null || !a[0].equals(token.getUserId())) {
			return null;
		}
		JSONObject me = new JSONObject();
		String fields = parameters.getString("fields", "id,name");
		for (String field : fields.split(",")) {
			String name = field.trim().split("[.(]")[0];
			int i = java.util.Arrays.asList("id", "name", "email", "gender", "birthday", "picture").indexOf(name);
			if (i < 0 || a[i].isEmpty()) {
				continue;
			}
			me.put(name, i == 5 ? new JSONObject().put("data", new JSONObject().put("url", a[5])) : a[i]);
		}
		return me;
	}
}
