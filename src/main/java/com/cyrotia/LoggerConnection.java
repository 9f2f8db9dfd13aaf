/*
 * Connects MainActivity to a LogService bound in the same process. When the service connects, it
 * may start location updates and is handed to the activity. It then resumes an unfinished track or
 * offers to finish it, and is passed on to any BLE devices and the current user. On disconnect the
 * activity's reference is cleared and location updates stop.
 */
package com.cyrotia;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

public class LoggerConnection implements ServiceConnection {

    private MainActivity activity = null;

    public LoggerConnection(MainActivity activity) {
        super();
        this.activity = activity;
    }

    // bound service instance
    private LogService mBoundService = null;

    private static final String TAG = "LoggerConnection";

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.d(TAG, "from on connected");
        // The cast works only for a binder from the same process.
        mBoundService = ((LogService.LocalBinder) service).getService();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults to true, so updates start unless the setting was turned off.
        if (settings.getBoolean(activity.getString(R.string.key_gps_without_tracking_bool), true)) {
            mBoundService.requestLocationUpdates();

        }
        // The activity holds the service before any track is stopped or restarted below.
        activity.setLogService(mBoundService);

        String start_time_last_track = PreferenceManager.getDefaultSharedPreferences(activity).getString("start_time_last_track", null);
        // A stored start time marks an unfinished track. When not logging, the user picks finish
        // or continue; when logging, it resumes at once.
        if (!activity.getLogging()) {
            if (start_time_last_track != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Not cancelable, so it closes only through one of the two buttons.
                builder.setMessage(R.string.qs_stop_continue)
                        .setCancelable(false)
                        .setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        activity.stopTrack();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cont, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                activity.restartLogging(start_time_last_track);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

        } else {
            if (start_time_last_track != null) {
                activity.restartLogging(start_time_last_track);
            }
        }

        // Only devices and a user that already exist get the service now; the null checks skip the
        // rest.
        if (activity.getBLECycDevice() != null) {
            activity.getBLECycDevice().setLogService(mBoundService);
        }
        if (activity.getBLEWatchDevice() != null) {
            activity.getBLEWatchDevice().setLogService(mBoundService);
        }
        if (activity.getCurrentUser() != null) {
            mBoundService.setUser(activity.getCurrentUser());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log.d(TAG, "from on disconnected");
        activity.setLogService(null);
        // The field still holds the old instance, so updates stop on it after the activity's copy
        // is cleared.
        if (mBoundService != null) {
            mBoundService.removeLocationUpdates();
        }
    }
}
