/*
 * Callback receiving the server's string reply to a track log update.
 */
package com.cyrotia.tasks;

public interface UpdateTrackListener {
	void onAfterUpdate(String result);
}
