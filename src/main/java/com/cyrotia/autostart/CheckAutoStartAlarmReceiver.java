package com.cyrotia.autostart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

// Starts AutoStartSchedulingService every 60 seconds, keeping the CPU awake while it launches
public class CheckAutoStartAlarmReceiver extends WakefulBroadcastReceiver {
	/**
	 * Both fields are set only by setAlarm, and cancelAlarm reads them, so cancelling through this
	 * field works only on the instance that set the alarm.
	 */
	private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    private static final String TAG = "CASAlarmReceiver";
    
    /**
     * The wake lock taken by startWakefulService stays held until completeWakefulIntent is called
     * with the started intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, AutoStartSchedulingService.class);

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, service);
    }

    /**
     * Schedules a repeating RTC_WAKEUP alarm that first fires 60 s from now and then every 60000
     * ms, waking the device each time. It also enables the boot receiver so the schedule can be
     * restored after a reboot.
     */
    public void setAlarm(Context context) {
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CheckAutoStartAlarmReceiver.class);
        // Request code 0 with no flags returns the same PendingIntent on each call, so calling
        // setAlarm again replaces the existing alarm instead of adding another.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);  

        Calendar calendar = Calendar.getInstance();  
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 60); // first time start after 60 sec
  
        long MILLISECOND_INTERVAL = 60000;
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 
                MILLISECOND_INTERVAL, alarmIntent);

        // Enable CheckAutoStartBootReceiver to automatically restart the alarm when the
        // device is rebooted.
        ComponentName receiver = new ComponentName(context, CheckAutoStartBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        		PackageManager.DONT_KILL_APP);
    }

    /**
     * The boot receiver is disabled even when this instance never set an alarm.
     */
    public void cancelAlarm(Context context) {
      // If the alarm has been set, cancel it.
        if (alarmMgr!= null) {
            alarmMgr.cancel(alarmIntent);
        }

        // Disable CheckAutoStartBootReceiver so that it doesn't automatically restart the 
        // alarm when the device is rebooted.
        ComponentName receiver = new ComponentName(context, CheckAutoStartBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
        		PackageManager.DONT_KILL_APP);
    }
}
