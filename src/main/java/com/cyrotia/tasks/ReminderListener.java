/*
 * Callback receiving the server's reply to a new-password request.
 */
package com.cyrotia.tasks;

public interface ReminderListener {
	void onAfterReminder(String result);
}
