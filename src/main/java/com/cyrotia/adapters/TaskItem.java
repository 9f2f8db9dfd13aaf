/*
 * Holds a task's name, description, taskId and taskWaypoints as public strings, all set by the
 * constructor.
 */
package com.cyrotia.adapters;

public class TaskItem {
	public String name = "";
	public String description = "";
	public String taskId = "";
	public String taskWaypoints = "";
	public TaskItem(String name, String description, String taskId, String taskWaypoints)
	{
		this.name = name;
		this.description = description;
		this.taskId = taskId;
		this.taskWaypoints = taskWaypoints;
	}
}
