/*
 * Builds and reposts a single notification showing the app name, the current distance and speed
 * from LogService, and one play or pause action. startNotification registers this receiver for the
 * two action broadcasts, posts the notification and starts a Handler loop that rebuilds it every
 * second; stopNotification undoes all three. When an action arrives, onReceive changes state
 * through the "logger.manual.paused" preference, LogService or MainActivity. It then stops and
 * restarts the notification so the new one reflects that state. The preference and
 * MainActivity.getLogging decide which icon and which broadcast the action carries.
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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.cyrotia.LogService;
import com.cyrotia.MainActivity;
import com.cyrotia.R;
import com.cyrotia.Utils;

import java.math.BigDecimal;

/**
 * Tracking notification shown in the status bar and lock screen. It updates itself every second.
 * It also receives the play and pause actions sent from the notification.
 */
public class CyrotiaNotificationManager
    extends BroadcastReceiver {

	private static final String TAG = "ANManager";
	/**
	 * A fixed id, so each notify call replaces the same notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 101;
    private static final int REQUEST_CODE = 100;
    public  static final String ACTION_PAUSE = "com.cyrotia.pause";
    public  static final String ACTION_PLAY = "com.cyrotia.play";
    private static final int UPDATER_SCREEN = 1000; // refresh interval in milliseconds

    private final LogService mService;
    private final NotificationManager mNotificationManager;
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    /**
     * True between a successful startNotification and the next stopNotification; it keeps the
     * receiver from being registered or unregistered twice.
     */
    private boolean mStarted = false;
    private MainActivity activity = null;
    
    private SharedPreferences prefs; 

    // Timer that updates screen
    final Handler screenUpdaterHandler = new Handler();
    /**
     * Reposts itself before updating, so the notification refreshes about every UPDATER_SCREEN ms
     * until stopNotification removes the callback. The Handler runs it on the Looper of the thread
     * that built this object.
     */
    private Runnable screenUpdaterRunnable = new Runnable() {
        @Override
	    public void run() {
        	screenUpdaterHandler.postDelayed(screenUpdaterRunnable, UPDATER_SCREEN);
        	updateNotification();
        }
    };
    
    public CyrotiaNotificationManager(LogService service, MainActivity _activity) {        
        mService = service;
        activity = _activity;
        
        // The manual pause flag is read from these default preferences; the activity is also used
        // for getLogging, beforeStartTrack and distance formatting.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        
        mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

        final String pkg = mService.getPackageName();
        // Both broadcast PendingIntents share one request code but differ by action, so they stay
        // distinct; FLAG_CANCEL_CURRENT replaces any earlier one with the same action.
        mPauseIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        // Cancel all notifications to handle the case where the Service was killed and
        // restarted by the system.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification, registers for its actions and starts the
     * periodic updates. Does nothing if already started.
     */
    public void startNotification() {
        if (!mStarted) {
            Notification notification = createNotification();
            if (notification != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);                

                // Registered through the service's context, so stopNotification unregisters
                // through the same one.
                mService.registerReceiver(this, filter);
                mNotificationManager.notify(NOTIFICATION_ID, notification);
                mStarted = true;
                
                // The first refresh comes one interval after posting; from then on the runnable
                // reschedules itself.
                screenUpdaterHandler.postDelayed(screenUpdaterRunnable, UPDATER_SCREEN);
            }
        }
    }

    public void updateNotification() {
    	Log.d(TAG, "from updateNotification");
    	Notification notification = createNotification();    	    	  
    	
        if (notification != null) {
            Log.d(TAG, "updateNotification. notif is not null");
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
    
    /**
     * Removes the notification and stops the periodic updates. Does nothing
     * if the notification was not started.
     */
    public void stopNotification() {
        if (mStarted) {
            mStarted = false;
            // cancel runs before unregisterReceiver, so the notification is removed even if
            // unregistering throws; removeCallbacks sits outside the try and always runs.
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }            
            
            screenUpdaterHandler.removeCallbacks(screenUpdaterRunnable);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "Received intent with action " + action);
        
        switch (action) {
        case ACTION_PAUSE:
        	
        	// The stored flag is inverted and written back with commit, so the preference is saved
        	// synchronously before the notification is rebuilt below. Example: with false stored,
        	// the service is told to pause and the flag becomes true.
        	boolean isManualPaused = prefs.getBoolean("logger.manual.paused", false);
		    // Toggle the manual pause state
            if (mService != null) {
                mService.setManualPause(!isManualPaused);
            }
            SharedPreferences.Editor editor = prefs.edit();   
            editor.putBoolean("logger.manual.paused", !isManualPaused);
            editor.commit();
            
            // Stopping and then starting reposts the notification with an action that matches the
            // new state, registers this receiver again and restarts the one-second timer from
            // zero.
            stopNotification();
            startNotification();
            
            break;
        case ACTION_PLAY:	
    		// Starting the track is left to the activity; the rebuilt notification below takes its
    		// action from whatever getLogging then returns.
    		activity.beforeStartTrack();
    		
            stopNotification();
            startNotification();
            
            break;
        default:
            Log.d(TAG, "Unknown intent ignored. Action=" + action);
        }
    }

    /**
     * Creates a pending intent that opens the MainActivity.
     * 
     * @return The pending intent.
     */
    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(mService, MainActivity.class);
        // With SINGLE_TOP, a MainActivity already on top of the stack is reused instead of a
        // second one being launched.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(mService, REQUEST_CODE, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Builds the notification which is shown in the status bar and lock
     * screen.
     */
    @SuppressWarnings("deprecation")
    private Notification createNotification() {
        Notification.Builder notificationBuilder = new Notification.Builder(mService);

        int color = Color.BLACK;
        
        // The large icon is the current sport type's icon drawn inside a circle.
        Bitmap art = Utils.createIconInCircle(mService, Utils.getCurrentSportTypeIconId(mService));

        //refresh color
        Paint paint = new Paint();
        Canvas canvas = new Canvas(art);
        // LightingColorFilter multiplies each channel by the matching channel of the corner pixel
        // and adds black, which is zero. Redrawing the bitmap onto itself therefore tints it by
        // its own corner color.
        int cornerColor = art.getPixel(0,0);
        ColorFilter filter = new LightingColorFilter(cornerColor,  color);
        paint.setColorFilter(filter);

        canvas.drawBitmap(art, 0 , 0, paint);

        // MediaStyle with compact index 0 keeps the one action added below visible in the
        // collapsed notification.
        notificationBuilder
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setStyle(new Notification.MediaStyle()
                    .setShowActionsInCompactView(0))
            .setColor(Color.WHITE)
            .setSmallIcon(R.drawable.icon)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setUsesChronometer(false)
            .setShowWhen(false)
            .setContentIntent(createContentIntent())
            .setContentTitle(mService.getString(R.string.app_name))
            .setContentText(createTextForNotification())
            .setLargeIcon(art);
            
        addPlayPauseAction(notificationBuilder);
        
        Notification noti = notificationBuilder.build();
               
        
        //Modify Notification View
        try{
	        // Only when the built notification exposes a content view are its title and two text
	        // lines recolored, using system view ids looked up by name.
	        RemoteViews content = noti.contentView;
	        if(content != null) {
	        	//title
	        	content.setTextColor(android.R.id.title, color); //Set Title
	        	//text
	        	content.setTextColor(Resources.getSystem().getIdentifier("text", "id", "android"), color); //Set Text1
	        	//text2
	        	content.setTextColor(Resources.getSystem().getIdentifier("text2", "id", "android"), color); //Color textView2
	        	
				//Play/Pause button icon
				Bitmap pauseResBitmap;
	            boolean isPaused = prefs.getBoolean("logger.manual.paused", false);
				// Shows play when not logging, or when logging but paused, and pause only when
				// logging and not paused, the same choice as in addPlayPauseAction.
				int resId = !activity.getLogging() ? R.drawable.ic_play_lock
						                           : (isPaused ? R.drawable.ic_play_lock : R.drawable.ic_pause_lock);
			    pauseResBitmap = BitmapFactory.decodeResource(mService.getResources(), resId);
			    // Replaces the image of the first action button, found by its system id name, with
			    // the decoded bitmap.
			    content.setImageViewBitmap(Resources.getSystem().getIdentifier("action0", "id", "android"), pauseResBitmap);
	        }
        } catch(Exception ex){
        	
        }
        
        return noti;
    }

    /**
     * Adds the play or pause action, depending on the logging state.
     *
     * @param builder The notification builder to add the
     *            action to.
     */
    @SuppressWarnings("deprecation")
	private void addPlayPauseAction(Notification.Builder builder) {
        Log.d(TAG, "updatePlayPauseAction:" + activity.getLogging());
        String label;
        int icon;
        PendingIntent intent;
        // Add Play\Pause button
        
        boolean isPaused = prefs.getBoolean("logger.manual.paused", false);
        
        
        // While logging, both cases use the same label and ACTION_PAUSE, which toggles the pause
        // flag, and only the icon differs. When not logging, the action sends ACTION_PLAY.
        if(activity.getLogging()){
        	if(isPaused){
        		label = mService.getString(R.string.button_label_autopause);
        		icon = R.drawable.ic_play_lock;
                intent = mPauseIntent;
        	}
        	else{
        		label = mService.getString(R.string.button_label_autopause);
        		icon = R.drawable.ic_pause_lock;
                intent = mPauseIntent;
        	}
        }
        else{
    		label = mService.getString(R.string.button_label_start);
    		icon = R.drawable.ic_play_lock;
            intent = mPlayIntent;
        }
      
        Notification.Action action = new Notification.Action(icon, label, intent); 
        builder.addAction(action);
    }

    /**
     * @return The text with the current distance and speed for the content
     *         text of the notification.
     */
    private String createTextForNotification() {
    	float speed = mService.getSpeed();
        BigDecimal bd = new BigDecimal(speed);
        // Speeds above 10 round to whole units and others to one decimal, half up: 12.46 gives
        // "12", 7.25 gives "7.3" and 10.0 gives "10.0".
        int new_scale = speed > 10 ? 0 : 1;
        bd = bd.setScale(new_scale, BigDecimal.ROUND_HALF_UP);
        // The formatted distance and the rounded speed are passed as the format arguments of
        // lock_screen_label.
        return (mService.getString(R.string.lock_screen_label,
        		Utils.getHumanDistance(activity, mService.getDistance()),
                bd.toString()));
    }
}
