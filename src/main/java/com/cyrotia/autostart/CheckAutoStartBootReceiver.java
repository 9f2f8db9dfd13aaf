package com.cyrotia.autostart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Enabled by CheckAutoStartAlarmReceiver.setAlarm and disabled by cancelAlarm; after a reboot it
 * sets the auto-start alarm again.
 */
public class CheckAutoStartBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			new CheckAutoStartAlarmReceiver().setAlarm(context);
		}
	}
}
