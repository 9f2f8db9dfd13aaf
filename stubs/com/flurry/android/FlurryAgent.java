// Stand-in for Flurry's FlurryAgent: its analytics service can't be reached here; records nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void init(Context context, String apiKey) {
	}

	public static void logEvent(String eventId) {
	}

	public static void endTimedEvent(String eventId) {
	}
}
