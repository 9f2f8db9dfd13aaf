/*
 * Callback receiving the raw string response of a task-tracks load.
 */
package com.cyrotia.tasks;

public interface LoadTracksTaskListener {
	void afterLoadTracksTask(String result);
}
