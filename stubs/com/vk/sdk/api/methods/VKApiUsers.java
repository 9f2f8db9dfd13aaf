// Stand-in for the VK SDK's VKApiUsers: VK can't be reached here; users.get answers with the requested fields
// of the local account (VKSdk.localAccount) when the current token names it.
package com.vk.sdk.api.methods;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKApiUsers {
	public VKRequest get(VKParameters params) {
		return new VKRequest("users.get", params) {
			@Override
			protected Object answer() throws JSONException {
				VKAccessToken token = VKAccessToken.currentToken();
				String[] a = VKSdk.localAccount();
				if (token == null || a == null || !a[0].equals(token.userId)) {
					return null;
				}
				JSONObject user = new JSONObject().put("id", a[0]).put("first_name", a[1]).put("last_name", a[2]);
				Object fields = parameters.get("fields");
				for (String f : (fields == null ? "" : fields.toString()).split(",")) {
					f = f.trim();
					if (f.equals("sex") && !a[4].isEmpty()) {
						user.put(f, Integer.parseInt(a[4]));
					} else if (f.equals("bdate") && !a[5].isEmpty()) {
						user.put(f, a[5]);
					} else if (f.startsWith("photo_") && !a[6].isEmpty()) {
						user.put(f, a[6]);
					}
				}
				return new JSONArray().put(user);
			}
		};
	}
}
