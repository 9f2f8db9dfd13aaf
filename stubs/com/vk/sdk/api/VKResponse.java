// Stand-in for the VK SDK's VKResponse: VK can't be reached here; the JSON answer of a stand-in request.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
	public final JSONObject json;

	VKResponse(JSONObject json) {
		this.json = json;
	}
}
