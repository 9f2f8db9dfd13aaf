// Stand-in for the VK SDK's VKAccessTokenTracker: VK can't be reached here; told when the stand-in sign-in
// replaces the current token.
package com.vk.sdk;

import java.util.ArrayList;
import java.util.List;

public abstract class VKAccessTokenTracker {
	private static final List<VKAccessTokenTracker> trackers = new ArrayList<>();

	public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

	public void startTracking() {
		synchronized (trackers) {
			if (!trackers.contains(this)) {
				trackers.add(this);
			}
		}
	}

	static void tokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
		List<VKAccessTokenTracker> copy;
		synchronized (trackers) {
			copy = new ArrayList<>(trackers);
		}
		for (VKAccessTokenTracker t : copy) {
			t.onVKAccessTokenChanged(oldToken, newToken);
		}
	}
}
