// Stand-in for the VK SDK's VKRequest: VK can't be reached here; a request answered on this device (see its
// subclasses), delivered to the listener on the main thread.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VKRequest {
	protected final String methodName;
	protected final VKParameters parameters;

	protected VKRequest(String methodName, VKParameters parameters) {
		this.methodName = methodName;
		this.parameters = parameters;
	}

	/** The "response" value of the answer, or null when the user isn't signed in. */
	protected abstract Object answer() throws JSONException;

	public void executeWithListener(final VKRequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Object response = answer();
					if (response == null) {
						listener.onError(new VKError(VKError.VK_API_ERROR, "User authorization failed", methodName));
					} else {
						listener.onComplete(new VKResponse(new JSONObject().put("response", response)));
					}
				} catch (JSONException | NumberFormatException e) {
					listener.onError(new VKError(VKError.VK_API_ERROR, e.getMessage(), methodName));
				}
			}
		});
	}

	public abstract static class VKRequestListener {
		public void onComplete(VKResponse response) {
		}

		public void onError(VKError error) {
		}
	}
}
