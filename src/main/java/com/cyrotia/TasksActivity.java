package com.cyrotia;

import android.content.Intent;
import android.os.Bundle;

import com.cyrotia.model.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Today's tasks: the entries of the events list whose type is "task" and whose dates include today.
 * Joining and refreshing work as in EventsActivity; tapping a task returns to the caller, which
 * shows the task's tracks.
 */
public class TasksActivity extends EventsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_tasks_today);
		if (message != null) {
			message.setText(R.string.own_tasks_not_found);
		}
	}

	@Override
	public void onAfterGetEvents(List<Event> events, String errorStr) {
		List<Event> tasks = new ArrayList<Event>();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		if (events != null) {
			for (Event e : events) {
				String start = day(e.dateStart);
				String end = e.dateEnd.isEmpty() ? start : day(e.dateEnd);
				if ("task".equals(e.type) && start.compareTo(today) <= 0 && end.compareTo(today) >= 0) {
					tasks.add(e);
				}
			}
		}
		super.onAfterGetEvents(tasks, errorStr);
	}

	@Override
	protected void onListItemClick(int position) {
		setResult(RESULT_OK, new Intent().putExtra("task.id", "" + ((Event) getListView().getAdapter().getItem(position)).id));
		finish();
	}

	private static String day(String date) {
		return date.length() > 10 ? date.substring(0, 10) : date;
	}
}
