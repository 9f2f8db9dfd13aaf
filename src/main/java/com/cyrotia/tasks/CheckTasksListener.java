/*
 * Callback handed the adapter built from the server's task list.
 */
package com.cyrotia.tasks;

import com.cyrotia.adapters.TasksAdapter;

public interface CheckTasksListener {
	void onLoaded(TasksAdapter adapter);
}
