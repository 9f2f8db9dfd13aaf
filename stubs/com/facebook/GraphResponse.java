// Stand-in for the Facebook SDK's GraphResponse: Facebook can't be reached here; the answer of the stand-in
// GraphRequest.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject object;
	private final String error;

	GraphResponse(JSONObject object, String error) {
		this.object = object;
		this.error = error;
	}

	@Override
	public String toString() {
		return "{Response: " + (error == null ? "responseCode: 200, graphObject: " + object : "error: " + error) + "}";
	}
}
