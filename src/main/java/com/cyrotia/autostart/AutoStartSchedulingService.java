package com.cyrotia.autostart;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrotia.MainActivity;
import com.cyrotia.Preferences;
import com.cyrotia.model.AutoStart;
import com.cyrotia.tasks.CheckAutoStartsTask;

import java.util.List;

/**
 * Run by CheckAutoStartAlarmReceiver every minute: asks the server for the scheduled task starts
 * and, when one has come (start_time in Unix seconds, at most START_WINDOW seconds ago, not started
 * before), stores its task id and opens MainActivity with AUTO_START_INTENT so the track starts.
 */
public class AutoStartSchedulingService extends IntentService {

	private static final String TAG = "ASSService";
	private static final long START_WINDOW = 5 * 60;
	private static final String KEY_LAST_AUTO_START = "auto.start.last.time";

	public AutoStartSchedulingService() {
		super("AutoStartSchedulingService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Nothing to ask without a signed-in user, and no start while a track is recording.
		if (prefs.getString("user.id", null) == null || prefs.getBoolean("logger.running", false)) {
			CheckAutoStartAlarmReceiver.completeWakefulIntent(intent);
			return;
		}
		// The wake lock is released when the answer has been handled.
		new CheckAutoStartsTask(getApplicationContext(), new CheckAutoStartsTask.CheckAutoStartsListener() {
			@Override
			public void onAfterCheckAutoStarts(List<AutoStart> result, String error) {
				try {
					if (error == null && result != null) {
						startDue(result);
					} else {
						Log.d(TAG, "check auto starts: " + error);
					}
				} finally {
					CheckAutoStartAlarmReceiver.completeWakefulIntent(intent);
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void startDue(List<AutoStart> starts) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long now = System.currentTimeMillis() / 1000;
		long last = prefs.getLong(KEY_LAST_AUTO_START, 0);
		for (AutoStart start : starts) {
			if (start.startTime <= now && now - start.startTime < START_WINDOW && start.startTime > last) {
				prefs.edit().putLong(KEY_LAST_AUTO_START, start.startTime)
						.putInt(Preferences.KEY_ID_TASK, start.idTask).commit();
				Intent main = new Intent(getApplicationContext(), MainActivity.class);
				main.putExtra(MainActivity.AUTO_START_INTENT, true);
				main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getApplicationContext().startActivity(main);
				return;
			}
		}
	}
}
