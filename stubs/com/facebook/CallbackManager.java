// Stand-in for the Facebook SDK's CallbackManager: Facebook can't be reached here; the stand-in LoginManager
// and ShareDialog answer their callbacks directly, so no activity result is ever theirs.
package com.facebook;

import android.content.Intent;

public final class CallbackManager {
	private CallbackManager() {
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
