/*
 * Shows one high-priority notification whose text is the title of the Message given at
 * construction and whose tap opens MainActivity. The constructor first cancels all of the app's
 * notifications. After that, startNotification posts under a fixed ID once, guarded by mStarted;
 * updateNotification reposts under the same ID to replace the content; and stopNotification
 * cancels it. As a BroadcastReceiver it handles the pause and play actions by cancelling and
 * reposting. Each notification is built fresh by createNotification from the activity's resources
 * and the message.
 */
package com.cyrotia.custom;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrotia.MainActivity;
import com.cyrotia.R;
import com.cyrotia.model.Message;

public class MessageNotificationManager extends BroadcastReceiver {
    private static final String TAG = "MNManager";

    public static final String ACTION_PAUSE = "com.cyrotia.pause";
    public static final String ACTION_PLAY = "com.cyrotia.play";

    /**
     * One fixed ID, so each notify replaces the earlier entry and cancel removes that same entry.
     */
    private static final int NOTIFICATION_ID = 201;
    private static final int REQUEST_CODE = 200;

    private final NotificationManager mNotificationManager;
    private final PendingIntent mPauseIntent = null;
    private final PendingIntent mPlayIntent = null;

    /**
     * True between a successful startNotification and the next stopNotification;
     * updateNotification leaves it unchanged.
     */
    private boolean mStarted = false;
    private MainActivity activity=null; 
    private SharedPreferences prefs;
    private Message mMessage=null;
    
    public MessageNotificationManager(MainActivity activity, Message message) {
        this.activity=activity;
        mMessage=message;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification this app still shows, including one left by an earlier instance.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification if it is not shown yet.
     */
    public void startNotification() {
        if (!mStarted) {
            Notification notification = createNotification();
            if (notification != null) {
            	IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ACTION_PAUSE);
                intentFilter.addAction(ACTION_PLAY);
                mNotificationManager.notify(NOTIFICATION_ID, notification);
        		// Set only after posting, so a start that builds no notification can be retried.
        		mStarted = true;
            }
        }
    }

    /**
     * Update contents of ongoing notification.
     */
    public void updateNotification() {
        Log.d(TAG, "from updateNotification");
        Notification notification = createNotification();
        if (notification != null) {
        	Log.d(TAG, "updateNotification. notif is not null");
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        } 
    }

    /**
     * Removes the notification if it is shown.
     */
    public void stopNotification() {
        // Does nothing unless startNotification has posted, so a notification posted only through
        // updateNotification stays shown.
        if (mStarted) {
            mStarted = false;
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
            } catch (IllegalArgumentException ex) {
                // ignore
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "Received intent with action " + action);
        switch (action) {
            // Both actions clear mStarted through stopNotification first, which lets
            // startNotification post again with freshly built content.
            case ACTION_PAUSE:
            	stopNotification();
            	startNotification();
            	break;
            case ACTION_PLAY:
            	stopNotification();
            	startNotification();
            	break;
            default:
                Log.d(TAG, "Unknown intent ignored. Action=" + action);
        }
    }

    private PendingIntent createContentIntent() {
    	
        Intent openUI = new Intent(activity, MainActivity.class);
        // SINGLE_TOP reuses MainActivity when it is already at the top of its task instead of
        // stacking a new instance.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code and intent,
        // so each notification carries a new one.
        return PendingIntent.getActivity(activity, REQUEST_CODE,
                openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

	private Notification createNotification() {
        Notification.Builder notificationBuilder = new Notification.Builder(activity);
        Bitmap icon = BitmapFactory.decodeResource(
            activity.getResources(), R.drawable.icon);

        // DEFAULT_ALL adds the default sound, vibration and lights, and high priority lets the
        // notification show prominently.
        notificationBuilder
                    .setSmallIcon(R.drawable.icon_white)
                    .setUsesChronometer(false)
                    .setShowWhen(true)
                    .setContentIntent(createContentIntent())
                    .setContentTitle(activity.getString(R.string.messages_new_noti_title))
                    .setContentText(createTextForNotification())
                    .setLargeIcon(icon)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH);
        
        return notificationBuilder.build();
    }

	private void addPlayPauseAction(Notification.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        
        Log.d(TAG, "updatePlayPauseAction:"+activity.getLogging());
        boolean isPaused=prefs.getBoolean("logger.manual.paused", false);
        
        // While logging, the label stays the autopause text and the icon shows play when manually
        // paused, pause otherwise; when not logging, the start label and play icon are used.
        if (activity.getLogging()) {
            if (isPaused){
                label = activity.getString(R.string.button_label_autopause);
                icon = R.drawable.ic_play_lock;
                intent = mPauseIntent;
            } else {
                label = activity.getString(R.string.button_label_autopause);
                icon = R.drawable.ic_pause_lock;
                intent = mPauseIntent;
            }
        } else {
            label = activity.getString(R.string.button_label_start);
            icon = R.drawable.ic_play_lock;
            intent = mPlayIntent;
        }
        
        Notification.Action action = new Notification.Action(
                icon, label, intent);
        builder.addAction(action);
    }
 
    private String createTextForNotification(){
        return mMessage.title;
    }

}
