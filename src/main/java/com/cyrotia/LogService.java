/*
 * Runs as a background (and, on Android 8 and later, foreground) service that records a sports
 * track from fused location fixes, the phone barometer and optional BLE heart-rate and sensor
 * devices. Start and stop broadcasts open and close a track: the start writes a START line, and
 * the stop writes a STOP line and resets the counters. Between them, a handler loop fires once per
 * log interval and appends one semicolon-separated point line to a private log file, and a second
 * loop fires every second to count track time, auto-pause and training-interval values. Points are
 * also mirrored into a local database table under a negative local track id. Batches of lines are
 * uploaded by SendLogTask. While an upload runs, the shared preference flag "track.sending" sends
 * new lines to a reserve file, which is appended back to the main file afterwards. A "#" header
 * line holds the start coordinates, and later points store their position as offsets from them.
 */
package com.cyrotia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyrotia.devices.BLECyrotiaMotoDevice;
import com.cyrotia.devices.BLEHrDevice;
import com.cyrotia.model.User;
import com.cyrotia.model.WeatherInfo;
import com.cyrotia.utils.IndexIntervalValue;
import com.cyrotia.weather.GetWeatherListener;
import com.cyrotia.weather.GetWeatherTask;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Executor by running each runnable on the calling thread, so passing this service to
 * addOnCompleteListener makes the completion callback run on whichever thread completes the task.
 * The LocationListener methods only forward to locationChanged, which the fused-location callback
 * also uses.
 */
public class LogService extends Service implements LocationListener, SensorEventListener, GetWeatherListener, Executor {

    private static final boolean DEMO_TRACK = false;
    /**
     * Main append target for all log lines; SendLogTask uploads it and deletes it after a
     * successful send.
     */
    public static final String LOG_FILE_NAME = "coords.log";
    /**
     * Receives lines while the "track.sending" preference is true, so nothing is added to the main
     * file during its upload; synhronizeFiles appends it back and deletes it.
     */
    public static final String LOG_RESERVE_FILE_NAME = "coords_reserve.log";
    private static final String TAG = "LogService";
    /**
     * The same pattern is used for the START, STOP and "#" dates and for the value stored under
     * START_TIME_LAST_TRACK, which lets the stop handler parse that stored start back into
     * milliseconds.
     */
    private final SimpleDateFormat dtTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 2000;
    private static final long UPDATE_INTERVAL = 3000;
    private static final long FASTEST_UPDATE_INTERVAL = 1000;
    private static final long MAX_WAIT_TIME = 15000;
    /**
     * Latitude and longitude are rounded to six decimals in memory; SCALE_COORD_FOR_FILE rounds
     * the microdegree offsets written to the file to whole numbers.
     */
    private static final int SCALE_COORD = 6;
    private static final int SCALE_COORD_FOR_FILE = 0;
    private static final int SCALE_ALT = 1;
    private static final int SCALE_SPEED = 1;
    private static final int SCALE_VARIO = 1;
    private static final int SCALE_DISTANCE = 1;
    private static final int SCALE_HEADING = 1;
    public static final String START_TIME_LAST_TRACK = "start_time_last_track";
    private static final float DISTANCE_LIMIT = 20;
    /**
     * Total bearing change in degrees, summed since the last saved point, above which smart
     * logging saves a new point.
     */
    private static final float HEADING_LIMIT = 30;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Stays NaN until the first fix arrives; the weather loop and the start-coordinate capture
     * both test for NaN.
     */
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    /**
     * Taken once from the first fix the service receives and never reset afterwards.
     */
    private double firstAltitude = 0;
    private double altitude = 0;
    private double prevAltitude = 0;
    private float speed = 0;
    /**
     * Running average of speed over the current training window, updated by halves each second in
     * valuesInInterval.
     */
    private float speedInInterval = 0;
    private float maxSpeed = 0;
    private double vario = 0;
    private float heading = 0;
    private float distance = 0;
    /**
     * date holds the time of the latest fix; the location loop compares it with prevDate every
     * second tick to decide whether fixes are still arriving.
     */
    private long prevDate = 0;
    private long date = 0;
    private boolean isGPSProvider = false;
    private boolean isNetworkProvider = false;
    private int hrMax = 0;
    private int hrAvg = 0;
    /**
     * Half-step running average of heart rate over the current training window, cleared when the
     * window is evaluated.
     */
    private int hrAvgInInterval = 0;
    /**
     * Unrounded altitude of the latest fix and the value it had at the previous log tick; their
     * difference gives vario.
     */
    private double notScaledAltitude = 0;
    private double notScaledPrevAltitude = 0;
    /**
     * Counts one-second ticks in the current training window; valuesInInterval evaluates the
     * window when the count reaches the configured length.
     */
    private int intervalTimes = 0;
    /**
     * Largest straight-line distance from firstLoc seen so far in the track, in metres.
     */
    private float maxRange = 0;
    private Location firstLoc = null;

    /**
     * Smooths latitude and longitude only at the moment a point is saved, not on every fix.
     */
    private final KalmanLatLong kalmanFilter = new KalmanLatLong(10);

    /**
     * prevLoc is the last fix counted toward distance, which only advances while logging and not
     * paused; truePrevLoc is the fix before curLoc regardless of state; curLoc is the latest fix.
     */
    Location prevLoc = null;
    Location truePrevLoc = null;
    Location curLoc = null;

    /**
     * Replaced with a new Timer each time connectivity returns, and cancelled and set to null when
     * it drops.
     */
    private Timer netCheckTimer = new Timer(); //Timer

    /**
     * Seconds of moving time: wall-clock seconds since trackStartDate minus autoPauseTime.
     */
    private long trackTime = 0; //Total of time in tracking
    private long autoPauseTime = 0;
    /**
     * Milliseconds since trackStartDate; getDate adds it to the start so that it yields the
     * current time while logging.
     */
    private long fullTrackTime = 0; //Full time of the track
    private long trackStartDate = 0;
    private String startDate = "";
    /**
     * Seconds since deltaIntervalStart, the moment the current "#" header was written; every point
     * line carries it.
     */
    private long deltaT = 0; //Interval of registration
    /**
     * Log interval in seconds; changePositionInterval holds the same interval in milliseconds for
     * the handler delay.
     */
    private int deltaInterval = 0;
    private long deltaIntervalStart = 0; //Absolute time for delta T
    /**
     * Origin of the current "#" header; each point stores its position as an offset from here in
     * microdegrees.
     */
    private double startLat = Double.NaN;
    private double startLon = Double.NaN;
    String deviceId = "000000000000000";

    private int changePositionInterval = 0; //ms
    /**
     * Number of saved points between automatic uploads. It must be positive because checkAndSave
     * takes amountSavingCoords modulo this value.
     */
    private int sendingLogInterval = 0; //coords count
    private int amountSavingCoords = 0; //counter
    /**
     * Ensures firstAltitude is captured from only the first fix.
     */
    private boolean isFirstAltitudeDefined = false;

    /**
     * gps is true when a new fix arrived within the last two location ticks; net keeps the result
     * of the last upload.
     */
    private boolean gps = false;
    private boolean net = false;
    /**
     * True between the start and stop broadcasts; it controls saving, time counting and whether
     * unbinding stops the service.
     */
    private boolean logging = false;
    /**
     * True while a SendLogTask is running; executeSendLogTask and checkAndSave will not start a
     * second one.
     */
    private boolean isSending = false;
    /**
     * False until a "#" header has been written for the current segment; each upload clears it, so
     * the first line after an upload begins a new header.
     */
    private boolean isDataInited = false;
    /**
     * Set when a stop arrives during an upload, so onPostExecute sends again and delivers the STOP
     * line.
     */
    private boolean isStopped = false;

    SharedPreferences settings;
    private User user = null;
    /**
     * Speed in km/h below which time counts as auto-paused and timed points are not saved; -1
     * disables the check, because speed is never negative.
     */
    private float speedAutoPause = 0;
    /**
     * Set from outside when the comment or access changes, so the next point is preceded by a
     * fresh "#" header that carries them.
     */
    private boolean isTrackSettingsChanged = false;
    private String comment = "";
    private String access = "";
    /**
     * Starts outside the valid coordinate range, so the first fix replaces all four bounds.
     */
    double minLat = 91;
    double minLon = 181;
    double maxLat = -91;
    double maxLon = -181;

    private static final int TIMER_INTERVAL_NETWORK_CHECK = 5000; //5 sec
    private static final int TIMER_INTERVAL_TRACK_CHANGE = 1000; //1 sec

    /**
     * Access labels loaded from resources in onCreate.
     */
    private String[] accesses = null;

    BLEHrDevice bleDevice = null;
    BLECyrotiaMotoDevice cyrotiaMotoDevice = null;
    /**
     * Makes the device serial number line go out only once per track; the start handler clears it.
     */
    private boolean serialNumberSent = false; //Flag for sending serial number once if current device is cyrotia

    private FusedLocationProviderClient mFusedLocationClient;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private LocationCallback mLocationCallback;

    //Just for DEMO
    private int demoCounter = 0;

    private SensorManager sensorManager = null;

    //Pressure
    private float pressure = Float.NaN;
    /**
     * Altitude derived from the phone barometer. It stays NaN until the first reading; pVario
     * stays NaN until the second.
     */
    private float pCurrentAltitude = Float.NaN;
    private float pPrevAltitude = Float.NaN;
    private float pVario = Float.NaN;

    //Special data for smart logging
    private boolean smartLogging = false;
    /**
     * Distance and bearing change summed since the last point that smart logging saved;
     * detectNextPoint clears both when it fires.
     */
    private float distanceForSmart = 0;
    private float headingForSmart = 0;
    /**
     * Once it becomes true it stays true; onSensorChanged only recomputes it while it is false.
     */
    private boolean accelChanged = false;
    SpeedManager speedManager = new SpeedManager();

    /**
     * Server id of the running track, read after the first successful upload; previousIdTrack
     * keeps it after a stop so callers can still reach the finished track.
     */
    private String idTrack = null;
    private String previousIdTrack = null;

    //Network changes receivers
    private BroadcastReceiver netReceiver = new NetworkChangeReceiver();

    /**
     * Changed only through setConnected, which starts or stops the periodic network check.
     */
    private boolean isConnected = false;
    //End Network changes receivers

    private static final int UPDATER_WEATHER = 10000;
    /**
     * Delay between weather requests once one has succeeded, in milliseconds, which is about 16.7
     * minutes; before that, UPDATER_WEATHER retries every 10 seconds.
     */
    private static final int UPDATER_WEATHER_LONG = 1000000;

    private boolean manualPause = false;

    private NotificationCompat.Builder notBuilder = null;

    /**
     * Rolling windows of user indicator values, keyed by each whole entry of the "user.indexes"
     * preference (the text between semicolons, in the form name,type,window).
     */
    private HashMap<String, List<IndexIntervalValue>> indexUserIntervalValues = new HashMap<String, List<IndexIntervalValue>>();

    /**
     * Handles the app's start and stop broadcasts, which open and close a track.
     */
    private BroadcastReceiver receiver=new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            Log.v(TAG, "Received intent " + intent.getAction());

            // The stored "track.id" is cleared so that the first upload of the new track reads a
            // fresh server id.
            if(MainActivity.INTENT_START_TRACKING.equals(intent.getAction())){
                logging = true;
                idTrack = null;
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("track.id");
                editor.commit();
                Bundle extras = intent.getExtras();
                // This is the resume case: the app passes the elapsed seconds and distance, so
                // counting continues from there. The start time is parsed back from
                // START_TIME_LAST_TRACK so the per-second loop keeps measuring from the original
                // start.
                if(extras != null && trackTime == 0){
                    Long initTime = extras.getLong("inittime", 0);
                    trackTime = initTime.intValue();
                    if(initTime == 0){
                        trackTime = 0;
                    }else{
                        String startTime = settings.getString(START_TIME_LAST_TRACK, null);
                        SimpleDateFormat dtTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try{
                            Date stDate = dtTimestamp.parse(startTime);
                            trackStartDate = stDate.getTime();
                        }catch (ParseException e){
                        }
                    }
                    // Seconds become milliseconds; for example, 90 seconds restored gives 90000.
                    fullTrackTime = trackTime * 1000;
                    Log.d(TAG, "trackTime = " + trackTime);
                    distance = extras.getFloat("distance");
                }

                //Save start track before init values, because saveStartTrack() will use it
                if(trackTime == 0){
                    saveStartTrack();
                }

                hrMax = 0;
                hrAvg = 0;
                hrAvgInInterval = 0;
                serialNumberSent = false;
                speedManager.init();
                // Forces a new "#" header, taken from the current position, before the first point
                // of this track.
                isDataInited = false;
                firstLoc = null;
                maxRange = 0;

                // Gives each configured indicator an empty window for the new track.
                String userIndexes = settings.getString("user.indexes", Preferences.VAL_USER_INDEXES);
                if(userIndexes != null) {
                    String[] aIndexes = userIndexes.split(";");
                    for (String aIndex : aIndexes) {
                        indexUserIntervalValues.put(aIndex, new ArrayList<IndexIntervalValue>());
                    }
                }

                //Register listener only if this isn't jast tracking with GPS
                if(!settings.getBoolean(LogService.this.getString(R.string.key_gps_without_tracking_bool), true)){
                    requestLocationUpdates();
                }
            }else if(MainActivity.INTENT_STOP_TRACKING.equals(intent.getAction())){
                String startTime = settings.getString(START_TIME_LAST_TRACK, null);
                // For example, a stored start of 10:00:00 and a stop at 10:15:30 give
                // fullTrackTime 930000 and trackTime 930, so the STOP line carries the real
                // duration.
                if(trackStartDate == 0 && startTime != null){
                    // A track finished after a restart had no START here: its start is stored.
                    try{
                        trackStartDate = dtTimestamp.parse(startTime).getTime();
                        fullTrackTime = System.currentTimeMillis() - trackStartDate;
                        trackTime = fullTrackTime / 1000;
                    }catch (ParseException e){
                    }
                }
                // logging must be false before saveStopTrack. The upload it triggers then skips
                // the "###" trailer and, once the file is delivered, clears the local log table.
                logging = false;
                saveStopTrack();
                comment = "";
                prevLoc = null;
                distance = 0;
                trackTime = 0;
                fullTrackTime = 0;
                autoPauseTime = 0;
                hrMax = 0;
                hrAvg = 0;
                hrAvgInInterval = 0;
                // Keeps the finished track's server id for callers before idTrack is cleared for
                // the next track.
                previousIdTrack = idTrack;
                idTrack = null;
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("track.id");
                editor.commit();
                firstLoc = null;
                maxRange = 0;

                // Empties the indicator windows so the next track starts clean.
                String userIndexes = settings.getString("user.indexes", Preferences.VAL_USER_INDEXES);
                if(userIndexes != null) {
                    String[] aIndexes = userIndexes.split(";");
                    for (String aIndex : aIndexes) {
                        indexUserIntervalValues.put(aIndex, new ArrayList<IndexIntervalValue>());
                    }
                }

                //Remove only if this isn't jast tracking with GPS
                if(!settings.getBoolean(LogService.this.getString(R.string.key_gps_without_tracking_bool), true)){
                    removeLocationUpdates();
                }
            }
        }
    };

    /**
     * Settings must be read before createLocationRequest and initTimers, which use the GPS timeout
     * and the log interval. Location updates themselves begin only through setUpLogService or a
     * start broadcast.
     */
    @Override
    public void onCreate(){
        Log.v(TAG, "Service onCreate()");

        // deviceId keeps its placeholder unless READ_PHONE_STATE is granted.
        if(canReadPhoneState()) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Log interval in seconds, with a default of 1. Text that is not a number leaves
        // deltaInterval and changePositionInterval at 0.
        String logInterval = settings.getString("log.time.interval", "1");
        try{
            deltaInterval = Integer.parseInt(logInterval);
            changePositionInterval = deltaInterval * 1000;
        }catch (NumberFormatException e){}

        String sendInterval = settings.getString("send.time.interval", "10");
        try{
            sendingLogInterval = Integer.parseInt(sendInterval);
        }catch (NumberFormatException e){}

        // When auto-pause is off, -1 lets every speed pass the threshold checks.
        Boolean autoPause = settings.getBoolean("autopause.enabled", false);
        if(autoPause){
            String autoPauseValue = settings.getString("autopause.value", "3");
            try{
                speedAutoPause = Float.parseFloat(autoPauseValue);
            }catch (NumberFormatException e){}
        }else{
            speedAutoPause = -1;
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Only the last location of each delivered batch reaches locationChanged; earlier fixes in
        // the same batch are dropped.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                locationChanged(locationResult.getLastLocation());
            }
        };

        createLocationRequest();
        getLastLocation();

        initTimers();


        IntentFilter filter = new IntentFilter();
        filter.addAction(MainActivity.INTENT_START_TRACKING);
        filter.addAction(MainActivity.INTENT_STOP_TRACKING);
        // On Android 13 and later the start/stop receiver is registered as not exported, so only
        // broadcasts from inside the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        // Listens for Wi-Fi state and connectivity changes.
        IntentFilter netFilter = new IntentFilter();
        netFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        netFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(netReceiver, netFilter);

        db = new DatabaseHelper(this);

        accesses = getResources().getStringArray(R.array.prefs_access);

        //Initialize sensor manager
        sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
        // Registers only the pressure sensor, at normal rate; its readings arrive in
        // onSensorChanged.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE),
                SensorManager.SENSOR_DELAY_NORMAL);
        prepareSoundPool();

        super.onCreate();
        //below is weather service
        lastWeatherInfoHandler.post(lastWeatherInfoRunnable);

        Log.d("debugfore", "from start foreground log service");

        // On Android 8 and later the service creates a notification channel and runs in the
        // foreground with notification id 1; on older versions it stays a plain started or bound
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "av_channel_01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Cyrotia log service",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            notBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.app_name_slogan))
                    .setSmallIcon(Utils.getNotificationIcon());

            Notification notification = notBuilder.build();
            startForeground(1, notification);
        }

    }

    /**
     * Callback function when we are starting the service
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not used.
        return Service.START_STICKY;
    }

    /**
     * A track still running when the service is destroyed gets its STOP line. Clearing
     * "track.sending" makes later writes through toFile go to the main file again.
     */
    @Override
    public void onDestroy(){
        Log.i(TAG, "From on Destroy.");
        // Cancels only netCheckTimer, which may already be null after a disconnect, so it is
        // guarded.
        cancelTimers();
        if(logging) {
            saveStopTrack();
        }
        sensorManager.unregisterListener(this);
        if(bleDevice != null){
            bleDevice.close();
        }
        locationHandler.removeCallbacks(locationRunnable);
        trackTimeHandler.removeCallbacks(trackTimeRunnable);
        removeLocationUpdates();

        if(receiver != null){
            unregisterReceiver(receiver);
        }
        if(netReceiver != null){
            unregisterReceiver(netReceiver);
        }
        lastWeatherInfoHandler.removeCallbacks(lastWeatherInfoRunnable);
        //Remove flag that file transfer is in progress
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("track.sending");
        editor.commit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "From on bind.");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "Service onUnbind()");
        if (!logging) {
            Log.v(TAG, "Service self-stopping");
            stopSelf();
        }
        return (false);
    }

    @Override
    public void execute(@NonNull Runnable runnable) {
        runnable.run();
    }

    /**
     * Gives bound clients in the same process direct access to the service instance.
     */
    public class LocalBinder extends Binder {
        LogService getService() {
            return LogService.this;
        }
    }

    /**
     * Removes the fused updates, rebuilds the request so a changed GPS timeout takes effect, then
     * requests again on the calling thread's looper.
     */
    private void restartLocationManager(){
        Log.i(TAG, "Removing location updates");
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }

        createLocationRequest();
        getLastLocation();

        try{
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }
    }

    private void cancelTimers(){
        if(netCheckTimer != null){
            netCheckTimer.cancel();
        }
    }

    /**
     * Starts both handler loops; each one reschedules itself on every run.
     */
    private void initTimers(){
        locationHandler.postDelayed(locationRunnable, changePositionInterval);
        trackTimeHandler.postDelayed(trackTimeRunnable, TIMER_INTERVAL_TRACK_CHANGE);
    }

    /**
     * Restarts location updates when the "GPS without tracking" setting is on, and refreshes
     * deviceId in case the phone-state permission has been granted since onCreate.
     */
    public void setUpLogService(){
        if(settings.getBoolean(getString(R.string.key_gps_without_tracking_bool), true)) {
            restartLocationManager();
        }

        if(canReadPhoneState()) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }
    }

    /**
     * Uploads the main log file on a pool thread. The constructor runs on the caller's thread,
     * before the upload begins.
     */
    private class SendLogTask extends AsyncTask<String, Void, Boolean> {
        public SendLogTask(){
            // While logging, a "###;trackTime" trailer goes into the main file; it is written
            // before the sending flag is raised, so it is included in this upload.
            if(logging) {
                //Add information about point
                toFile("###;" + trackTime, LogService.this);

            }
            isSending = true;
            isDataInited = false;
            //Set flag that file transfer is in progress
            SharedPreferences.Editor editor = settings.edit();
            // From here until onPostExecute, every toFile call writes to the reserve file.
            editor.putBoolean("track.sending", isSending);
            editor.commit();
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // net keeps whether ServerAPI.sendLog reported success; the steps below depend on it.
            net = ServerAPI.sendLog(LOG_FILE_NAME, LogService.this, deviceId, user);

            // After the first successful upload of a track, the server id is read from "track.id".
            // Because isDataInited is cleared, saveToFile writes a "#" header carrying that id
            // before the TASK line, and both go to the reserve file.
            if(net && LogService.this.idTrack == null) {
                LogService.this.idTrack = settings.getString("track.id", null);
                Log.d(TAG, "idTrack = " + LogService.this.idTrack);
                if(LogService.this.idTrack != null){
                    isDataInited = false;
                    saveTaskIdToFile();
                    Intent intent = new Intent(MainActivity.INTENT_RECEIVE_ID_TRACK);
                    sendBroadcast(intent);
                }
            }

            // The counter is reset even when the upload fails, so the next automatic try comes
            // after another full batch of points.
            amountSavingCoords = 0;
            if(net) {
                //Remove file that file is sent
                boolean isDeleted = deleteFile(LOG_FILE_NAME);
                if(isDeleted){
                    Log.d(TAG, "File is deleted succesfully!");
                    // Once the upload after a stop succeeds, the local point table and the rows of
                    // unsent local tracks (negative ids) are deleted. Dropping "current.track.id"
                    // makes the next track start again from -1.
                    if(!logging){
                        db.getWritableDatabase().execSQL("delete from log");
                        db.getWritableDatabase().execSQL("delete from track where id_track < 0");

                        SharedPreferences.Editor editor = settings.edit();
                        editor.remove("current.track.id");
                        editor.commit();

                        Intent intent = new Intent(MainActivity.INTENT_UPDATE_TRACK_LIST);
                        sendBroadcast(intent);
                    }
                }
                // A new points-per-send value stored under "send.log.new.rt" is applied once and
                // then removed.
                int newRt = settings.getInt("send.log.new.rt", -1);
                if(newRt > 0){
                    sendingLogInterval = newRt;
                    SharedPreferences.Editor editor = settings.edit();
                    editor.remove("send.log.new.rt");
                    editor.commit();
                }
            }
            return net;
        }

        /**
         * Runs on the main thread after the upload.
         */
        @Override
        protected void onPostExecute(Boolean result){
            //Remove comment and access info only if all was sent
            //If LogService is still logging, and no change waits for its "#" header.
            if(logging && result && !isTrackSettingsChanged){
                access = "";
                comment = "";
            }
            isSending = false;
            //Remove flag that file transfer is in progress
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("track.sending", isSending);
            editor.commit();

            // The flag is lowered first, so the merge and any later lines go to the main file.
            synhronizeFiles();
            //check if track was stopped while sending track
            if(isStopped){
                isStopped = false;
                executeSendLogTask();
            }
        }
    }

    /**
     * Called every log interval: checks GPS state and saves the current point
     */
    private Handler locationHandler = new Handler();
    /**
     * Starts at 2 so that the first tick checks the GPS state immediately.
     */
    private int secondsForCheckGPS = 2;
    private Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop reschedules first, so an exception later in the run does not stop it.
            locationHandler.postDelayed(this, changePositionInterval);

            checkPermissions();
            try {
                String userActivity = settings.getString("last.activity", "walk");
                int iSrcType = settings.getInt("sport.type.category", 0);

                // Every second tick, gps becomes true only if a new fix time arrived since the
                // last check. With a 1-second interval, two seconds without a fix turn it false.
                if(secondsForCheckGPS == 2){
                    if(prevDate != date) {
                        gps = true;
                        prevDate = date;
                    }else{
                        gps = false;
                        Log.d(TAG, "Location is not provider.");
                    }
                    secondsForCheckGPS = 0;
                }

                // There are three saving modes. Smart logging saves on distance or heading change;
                // timed logging saves every tick when fast enough and not paused; NO_GPS sports
                // save every tick regardless of GPS.
                if(smartLogging && gps && Utils.SPORT_TYPE_CATEGORY.values()[iSrcType] != Utils.SPORT_TYPE_CATEGORY.NO_GPS && logging){
                    if(detectNextPoint(truePrevLoc, curLoc)){
                        checkAndSave();
                    }
                }else if(gps && Utils.SPORT_TYPE_CATEGORY.values()[iSrcType] != Utils.SPORT_TYPE_CATEGORY.NO_GPS && speed >= speedAutoPause && !manualPause && logging){
                    checkAndSave();
                }else if(Utils.SPORT_TYPE_CATEGORY.values()[iSrcType] == Utils.SPORT_TYPE_CATEGORY.NO_GPS && logging){
                    checkAndSave();
                }

                // Vertical speed per second over one log interval, from the altitude at the last
                // tick. For example 12.0 m to 14.5 m with a 5 s interval gives 0.5.
                vario = (notScaledAltitude - notScaledPrevAltitude) / deltaInterval;
                notScaledPrevAltitude = notScaledAltitude;
                BigDecimal bd = new BigDecimal(vario).setScale(SCALE_VARIO, BigDecimal.ROUND_HALF_UP);
                vario = bd.doubleValue();

                secondsForCheckGPS++;

                // Counts ticks without GPS and wraps to 0 after passing 60; apart from a log
                // message, nothing else happens.
                if (!gps) {
                    if (notGPSCounter > GPS_NOT_DATA_COUNTER) {
                        Log.d(TAG, "from reconnect to GPS.");
                        notGPSCounter = 0;
                    }
                    notGPSCounter++;
                } else {
                    notGPSCounter = 0;
                }
            }catch (Exception e){
                toFile("Exception (callLocationTask): " + e.getMessage(), LogService.this);
                StackTraceElement[] elements = e.getStackTrace();
                for (StackTraceElement element : elements) {
                    toFile("##;" + element.getMethodName() + " " + element.getClassName() + " " + element.getFileName() + " " + element.getLineNumber(), LogService.this);
                }
            }
        }
    };

    /**
     * Runs every second, whether or not a track is being logged.
     */
    private Handler trackTimeHandler = new Handler();
    private Runnable trackTimeRunnable = new Runnable() {
        @Override
        public void run() {
            trackTimeHandler.postDelayed(this, TIMER_INTERVAL_TRACK_CHANGE);

            if(logging) {
                long now = System.currentTimeMillis();
                // While logging, fullTrackTime follows the wall clock, so getDate returns the
                // current time.
                fullTrackTime = now - trackStartDate;

                int iSrcType = settings.getInt("sport.type.category", 0);
                //Count paused seconds: too slow for a GPS sport, or paused manually
                if((!(speed >= speedAutoPause) && Utils.SPORT_TYPE_CATEGORY.values()[iSrcType] != Utils.SPORT_TYPE_CATEGORY.NO_GPS) || manualPause){
                    autoPauseTime++;
                }
                // For example, 600 seconds since the start with 45 paused ticks gives trackTime
                // 555. A negative result is clamped to 0.
                trackTime = (int)((now - trackStartDate) / 1000) - autoPauseTime;
                if (trackTime < 0){
                    trackTime = 0;
                }

                if(smartLogging){
                    speedManager.calculateSpeedForFile();
                }

                valuesInInterval();
                indexUserValuesInInterval();
            }

            // Heart-rate statistics update even outside a track. The average moves halfway toward
            // each reading with integer division: 100 then 110 gives 105, while 100 then 101 stays
            // 100.
            int hr = getHR();
            if(hr > hrMax){
                hrMax = hr;
            }
            if(hrAvg > 0){
                hrAvg += (hr - hrAvg)/2;
            }else{
                hrAvg = hr;
            }
        }
    };

    private DatabaseHelper db;

    /**
     * Writes one point line and one database row, but only once start coordinates exist or a heart
     * rate of at least 20 is available.
     */
    private void saveCoords(){
        //Get sport type from settings
        int iSrcType = settings.getInt("sport.type.category", 0);
        int hr = getHR();
        if((!Double.isNaN(startLat) && !Double.isNaN(startLon)) || hr >= 20) {

            // Kalman smoothing uses the fix accuracy and its elapsed-realtime time in
            // milliseconds, and overwrites the latitude and longitude that the getters return.
            if (curLoc != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    kalmanFilter.Process(latitude, longitude, curLoc.getAccuracy(), (long) (curLoc.getElapsedRealtimeNanos() * 1e-6));
                    latitude = kalmanFilter.get_lat();
                    longitude = kalmanFilter.get_lng();
                }
            }

            // Whole seconds since the current header; each new header resets this to 0.
            deltaT = (System.currentTimeMillis()/1000) - (deltaIntervalStart/1000);

            String data = "";
            if(Utils.SPORT_TYPE_CATEGORY.values()[iSrcType] != Utils.SPORT_TYPE_CATEGORY.NO_GPS) {
                double latForF = 0, lonForF = 0;
                try {
                    // Offsets are start minus current, in microdegrees. For example, a start
                    // latitude of 55.000000 and a current one of 55.000123 give -123 after
                    // rounding.
                    latForF = (startLat - latitude) * 1000000;
                    lonForF = (startLon - longitude) * 1000000;
                } catch (NumberFormatException e) {
                }
                int iLatForF, iLonForF;
                iLatForF = new BigDecimal(latForF).setScale(SCALE_COORD_FOR_FILE, BigDecimal.ROUND_HALF_UP).intValue();
                iLonForF = new BigDecimal(lonForF).setScale(SCALE_COORD_FOR_FILE, BigDecimal.ROUND_HALF_UP).intValue();

                // Zero values are written as empty fields to keep lines short, so a reader must
                // treat an empty field as 0.
                data += (iLatForF == 0) ? ";" : (iLatForF + ";");
                data += (iLonForF == 0) ? ";" : (iLonForF + ";");
                data += (altitude == 0) ? ";" : (altitude + ";");
                data += (speed == 0) ? ";" : (speed + ";");
                data += (heading == 0) ? ";" : (heading + ";");
                data += deltaT + ";";
                data += vario + ";";
            }else{
                // NO_GPS sports leave the five position fields and vario empty and keep only
                // deltaT.
                data += ";;;;;" + deltaT + ";" + ";";
            }

            //Add sputnik data if sputnik and if network provider is exists
            if(cyrotiaMotoDevice != null && cyrotiaMotoDevice.isDataAvailable() && Utils.SPORT_TYPE_CATEGORY.values()[iSrcType] == Utils.SPORT_TYPE_CATEGORY.AIR){
                if(!serialNumberSent){
                    // The serial number line comes before the first point written with device data
                    // in each track.
                    saveToFile("SN;" + cyrotiaMotoDevice.getSerialNumber());
                    serialNumberSent = true;
                }
                data += (cyrotiaMotoDevice.getTemperature() == 0) ? ";" : (cyrotiaMotoDevice.getTemperature() + ";");
                data += (cyrotiaMotoDevice.getAlt() == 0) ? ";" : (cyrotiaMotoDevice.getAlt() + ";");
                data += (cyrotiaMotoDevice.getVario() == 0) ? ";" : (cyrotiaMotoDevice.getVario() + ";");
                data += (cyrotiaMotoDevice.getRelAlt() == 0) ? ";" : (cyrotiaMotoDevice.getRelAlt() + ";");
                data += (cyrotiaMotoDevice.getPressureP() == 0) ? ";" : (cyrotiaMotoDevice.getPressureP() + ";");
                data += (cyrotiaMotoDevice.getVoltage() == 0) ? ";" : (cyrotiaMotoDevice.getVoltage() + ";");
                data += (cyrotiaMotoDevice.getCht() == 0) ? ";" : (cyrotiaMotoDevice.getCht() + ";") ;
                data += (cyrotiaMotoDevice.getEgt() == 0) ? ";" : (cyrotiaMotoDevice.getEgt() + ";") ;
                data += (cyrotiaMotoDevice.getRpm() == 0) ? ";" : (cyrotiaMotoDevice.getRpm() + ";") ;
                data += (cyrotiaMotoDevice.getFl() == 0) ? ";" : (cyrotiaMotoDevice.getFl() + ";") ;
                data += (cyrotiaMotoDevice.getCht2() == 0) ? ";" : (cyrotiaMotoDevice.getCht2() + ";") ;
                data += (cyrotiaMotoDevice.getEgt2() == 0) ? ";" : (cyrotiaMotoDevice.getEgt2() + ";") ;
            }else if(!Float.isNaN(pressure)){
                data += ";";//No temperature
                data += pCurrentAltitude + ";";
                data += pVario + ";";
                data += ";";//No relative altitude
                data += pressure + ";";
                data += ";";//No voltage
                data += ";";//No CHT
                data += ";";//No EGT
                data += ";";//No RPM
                data += ";";//No Fl
                data += ";";//No CHT2
                data += ";";//No EGT2
            }else{
                data += ";;;;;;;;;;;;";
            }

            // The weather line goes out once per service instance: isWeatherSent is set here and
            // never cleared.
            if(Utils.SPORT_TYPE_CATEGORY.values()[iSrcType] != Utils.SPORT_TYPE_CATEGORY.NO_GPS || hr >= 20) {
                if (!isWeatherSent && mWeatherInfo != null) {
                    saveToFile("WTH;" + mWeatherInfo.getTemp() + ";"
                            + mWeatherInfo.getWindDir() + ";"
                            + mWeatherInfo.getWindSpeed() + ";"
                            + mWeatherInfo.getHumidity() + ";");
                    isWeatherSent = true;
                }

                //Write HR
                data += (hr == 0) ? ";" : (hr + ";");

                saveToFile(data);

                // The database row uses the local track id from "current.track.id".
                // updateDataForCurrentTrack needs setUser to have been called first, because it
                // reads the user's weight.
                int currentTrackId = settings.getInt("current.track.id", -1);
                ContentValues values = new ContentValues();
                values.put("id_track", currentTrackId);
                values.put("longitude", longitude);
                values.put("latitude", latitude);
                values.put("alt", altitude);
                values.put("speed", speed);
                values.put("hr", hr);
                values.put("dt", System.currentTimeMillis() / 1000);
                db.getWritableDatabase().insert("log", null, values);
                db.updateDataForCurrentTrack(getDistance(), maxSpeed, getLTime(), getMaxHR(), getAvgHR(), user.getWeight());
            }
        }
    }

    private void saveCoordsIO(){

    }

    /**
     * Setting trackStartDate to now with fullTrackTime 0 makes getDate return the start moment for
     * the START line. The immediate send lets the server see the new track straight away; it needs
     * user to be set.
     */
    private void saveStartTrack(){
        trackStartDate = System.currentTimeMillis();
        fullTrackTime = 0;
        String startTrackDate = getDate();
        String sportType = settings.getString("last.activity", "walk");
        String weight = settings.getString("profile.weight", "0");
        access = "" + Utils.getAccessByKey(settings.getString("track.access", "access_public"));
        String data = "START;" + startTrackDate + ";" + sportType + ";" + weight + ";" + access + ";" + Utils.getAppVersion(this) + ";" + "android:" + Build.VERSION.RELEASE + ";" + user.getBoat() + ";";

        saveToFile(data);

        executeSendLogTask();

        SharedPreferences.Editor editor = settings.edit();
        // Stored so that a stop after the service restarts can rebuild the start time and
        // duration.
        editor.putString(START_TIME_LAST_TRACK, startTrackDate);
        editor.commit();

        db.createCurrentTrack(startTrackDate, user.getWeight());
    }

    /**
     * Adds a TASK line only when a task id of 0 or more is stored; the track id is "-1" until the
     * server has returned one.
     */
    private void saveTaskIdToFile(){
        int idTask = -1;
        try{
            idTask = settings.getInt("track.info.task.id", -1);
        }catch (Exception e){}
        if(idTask > -1){
            String idTrackForFile = "-1";
            if(idTrack != null){
                idTrackForFile = idTrack;
            }
            saveToFile("TASK;" + idTask + ";" + idTrackForFile);
        }
    }

    /**
     * Writes the STOP line with the moving seconds, sport, comment and access, then closes the
     * local track row.
     */
    private void saveStopTrack(){
        String sportType = settings.getString("last.activity", "walk");
        access = "" + Utils.getAccessByKey(settings.getString("track.access", "access_public"));
        String stopDate = getDate();

        saveToFile("STOP;" + stopDate + ";" + trackTime + ";" + sportType + ";" + comment + ";" + access + ";");

        //Send now, or after the running transfer finishes
        if(isSending){
            isStopped = true;
        }else{
            executeSendLogTask();
        }

        // Dated while current.track.id still names this track's row.
        db.updateEndForCurrentTrack(stopDate);

        SharedPreferences.Editor editor = settings.edit();
        editor.remove(START_TIME_LAST_TRACK);
        editor.remove("track.comment");
        editor.remove("track.info.task");
        editor.remove("track.info.task.user.already.define");

        // Moves the local id down by one, for example from -1 to -2, so the next track's rows get
        // a fresh negative id.
        editor.putInt("current.track.id", settings.getInt("current.track.id", -1) - 1);
        editor.commit();
    }

    /**
     * Every line written through here is preceded by a "#" header whenever none exists yet for the
     * current segment.
     */
    private void saveToFile(String data){
        if(!isDataInited){
            initStartData();
        }
        Log.d(TAG, "data: " + data);
        toFile(data, this);
    }

    /**
     * Static so that any component with a Context writes with the same routing: the
     * "track.sending" preference picks the reserve file during uploads. Each call appends one line
     * with a newline; write errors are only logged.
     */
    public static void toFile(String data, Context ctx){
        String fileName = LOG_FILE_NAME;
        boolean isSending = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("track.sending", false);
        if(isSending){
            fileName = LOG_RESERVE_FILE_NAME;
        }
        try{
            FileOutputStream fOut = ctx.openFileOutput(fileName, MODE_APPEND);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            Log.d(TAG, "data: " + data);
            osw.write(data + "\n");

            osw.flush();
            osw.close();
        }catch(IOException ioe){
            ioe.printStackTrace();
            Log.d(TAG, "ioe: ", ioe);
        }
    }

    /**
     * Appends the reserve file's bytes to the main file and deletes the reserve file only after
     * the copy loop ends; an IOException is ignored.
     */
    private void synhronizeFiles(){
        try{
            File fl = getFileStreamPath(LOG_FILE_NAME);
            File resLogFile = getFileStreamPath(LOG_RESERVE_FILE_NAME);
            if(resLogFile.exists()){
                FileOutputStream fOut = openFileOutput(LOG_FILE_NAME, MODE_APPEND);
                OutputStreamWriter osw = new OutputStreamWriter(fOut);
                FileInputStream fIn = openFileInput(LOG_RESERVE_FILE_NAME);
                byte[] buf = new byte[1024];
                int len;
                while ((len = fIn.read(buf)) > 0) {
                    fOut.write(buf, 0, len);
                }
                fIn.close();
                osw.close();
                //Delete Reserv file
                deleteFile(LOG_RESERVE_FILE_NAME);
            }
        }catch (IOException e){}
    }

    /**
     * Writes a "#;date;startLat;startLon;comment;access;idTrack;" header. It writes through toFile
     * directly, because going through saveToFile would call back into this method.
     */
    private void initStartData(){
        startDate = getDate();
        int iSrcType = settings.getInt("sport.type.category", 0);
        // For GPS sports the segment's origin moves to the current position, so the offsets in
        // later points are measured from where the header was written.
        if(Utils.SPORT_TYPE_CATEGORY.values()[iSrcType] != Utils.SPORT_TYPE_CATEGORY.NO_GPS) {
            startLon = longitude;
            startLat = latitude;
        }
        deltaIntervalStart = System.currentTimeMillis();

        isDataInited = true;
        isTrackSettingsChanged = false;
        String idTrackForFile = idTrack == null ? "" : idTrack;
        toFile("#" + ";" + startDate + ";" + startLat + ";" + startLon + ";" + comment + ";" + access + ";" + idTrackForFile + ";", this);
    }

    /**
     * While logging this gives the current time; after the counters are reset it gives
     * trackStartDate. For example, a start at 10:00:00 plus 930000 ms gives 10:15:30.
     */
    private String getDate(){
        Date d = new Date(trackStartDate + fullTrackTime);
        return dtTimestamp.format(d);
    }

    /**
     * With 10 points per send, the 10th, 20th, 30th and later saved points each start an upload.
     * If a send is still running at that moment, the next try comes only at the next multiple.
     */
    private void checkAndSave(){
        // a changed comment or access goes out in a fresh "#" header before the next point
        if(!isDataInited || isTrackSettingsChanged){
            initStartData();
        }
        saveCoords();
        amountSavingCoords++;

        if(amountSavingCoords % sendingLogInterval == 0){
            if(!isSending) {
                executeSendLogTask();
            }
        }
    }

    /**
     * The timer thread posts to a Handler created on the calling thread, so the work runs on that
     * thread's looper. Every 5 seconds, when no track is running and no send is in flight,
     * leftover reserve lines are merged and the file is uploaded.
     */
    private void callNetworkCheck() {
        final Handler handler = new Handler();

        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        Log.d(TAG, "from network check");
                        if(!logging && !isSending){
                            synhronizeFiles();
                            executeSendLogTask();
                        }
                    }
                });
            }
        };

        netCheckTimer.schedule(doAsynchronousTask, 0, TIMER_INTERVAL_NETWORK_CHECK);
    }

    private static final boolean DEMO = false;
    /**
     * Pushes one entry from the Data tables through the same fix and barometer paths as real
     * readings, and wraps the index at Data.COUNT.
     */
    private void demoData(){
        Location loc = new Location(LocationManager.GPS_PROVIDER);

        loc.setLatitude(Data.lat[demoCounter]);
        loc.setLongitude(Data.lon[demoCounter]);
        loc.setSpeed(Data.sp[demoCounter]);
        loc.setAltitude(Data.alt[demoCounter]);
        loc.setBearing(Data.hd[demoCounter]);
        loc.setTime(new Date().getTime());

        onLocationChanged(loc);
        baroData(Data.pressure[demoCounter]);
        demoCounter++;

        if(demoCounter >= Data.COUNT){
            demoCounter = 0;
        }
    }

    /**
     * Returns true for the first fix, and after that whenever the distance or bearing change
     * summed since the last saved point passes its limit. For example, bearings 10, 25 and 45 sum
     * to 15 and then 35, which fires at 45. A wrap from 350 to 10 adds -340 and fires at once.
     */
    private boolean detectNextPoint(Location prevLoc, Location curLoc){
        //We can go here only if logging is true
        boolean result = false;
        // truePrevLoc is only ever set from curLoc, just before curLoc takes the new fix, so when
        // prevLoc is non-null curLoc is non-null as well.
        if(prevLoc != null || curLoc != null) {
            if(prevLoc == null && curLoc != null){
                //For start first point
                result = true;
            }else {
                float distanceLimit = speedManager.getDistanceLimit();
                distanceForSmart += curLoc.distanceTo(prevLoc);
                headingForSmart += curLoc.getBearing() - prevLoc.getBearing();
                float heading = Math.abs(headingForSmart);
                if (distanceForSmart > distanceLimit || heading > HEADING_LIMIT) {
                    result = true;
                }
                if (result) {
                    distanceForSmart = 0;
                    headingForSmart = 0;
                }
            }
        }
        return result;
    }

    /**
     * Standard sea-level pressure in pascals, used by baroData.
     */
    private static final float P0 = 101325;

    public double getAltitude() {
        return altitude;
    }

    public double getFirstAltitude() {
        return firstAltitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public float getHeading() {
        return heading;
    }

    public double getVario() {
        return vario;
    }

    public long getLTime() {
        return trackTime;
    }

    /**
     * Averages the window stored under the whole "user.indexes" entry string, not only the
     * indicator name.
     */
    public float getIntervalValue(String index) {
        return Utils.calculateAverage(indexUserIntervalValues.get(index));
    }

    public boolean isGps() {
        return gps;
    }

    public boolean isNet() {
        return net;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * Returns prevLoc, the last fix counted toward distance; during a pause it stays behind
     * curLoc.
     */
    public Location getLocation() {
        return prevLoc;
    }

    public double getMinLon(){
        return minLon;
    }

    public double getMaxLon(){
        return maxLon;
    }

    public double getMinLat(){
        return minLat;
    }

    public double getMaxLat(){
        return maxLat;
    }

    public float getMaxRange() {
        return maxRange;
    }

    /**
     * Straight-line distance in metres from the track's first fix to the latest one, or 0 before
     * there are two fixes.
     */
    public float getRange(){
        if(firstLoc != null && curLoc != null) {
            return firstLoc.distanceTo(curLoc);
        }
        return 0;
    }

    /**
     * Unlike the other device getters, this one uses the device whenever it is set, without
     * checking isDataAvailable.
     */
    public float getSputnikVario(){
        if(cyrotiaMotoDevice != null){
            return cyrotiaMotoDevice.getVario();
        }else if(!Float.isNaN(pVario)){
            return pVario;
        }else{
            return 0;
        }
    }

    /**
     * Device pressure is divided by 100; the phone value is returned as the sensor reported it,
     * which is hectopascals on Android.
     */
    public float getPressure(){
        if(cyrotiaMotoDevice != null && cyrotiaMotoDevice.isDataAvailable()){
            return cyrotiaMotoDevice.getPressureP() / 100f;
        }
        else if(!Float.isNaN(pressure)){
            return pressure;
        }else{
            return 0;
        }
    }

    public float getSputnikAlt(){
        if(cyrotiaMotoDevice != null && cyrotiaMotoDevice.isDataAvailable()){
            return cyrotiaMotoDevice.getAlt();
        }
        else if(!Float.isNaN(pCurrentAltitude)){
            return pCurrentAltitude;
        }else {
            return 0;
        }
    }

    public float getSputnikRelAlt(){
        if(cyrotiaMotoDevice != null && cyrotiaMotoDevice.isDataAvailable()){
            return cyrotiaMotoDevice.getRelAlt();
        }else {
            return 0;
        }
    }

    /**
     * Returns -1000 when neither the device nor weather data can supply a temperature.
     */
    public int getTemperature(){
        if(cyrotiaMotoDevice != null && cyrotiaMotoDevice.isDataAvailable()){
            return (int)cyrotiaMotoDevice.getTemperature();
        }else {
            if(mWeatherInfo != null){
                return mWeatherInfo.getTemp();
            }
        }
        return -1000;
    }

    /**
     * Returns 0 when no heart-rate device is set or it has no data yet; the saving code treats
     * values below 20 as no heart rate.
     */
    public int getHR(){
        if(bleDevice != null && bleDevice.isDataAvailable()){
            return bleDevice.getHeartRate();
        }else {
            return 0;
        }
    }

    public int getMaxHR(){
        return hrMax;
    }

    public int getAvgHR(){
        return hrAvg;
    }

    public float getCht(){
        if(cyrotiaMotoDevice != null && cyrotiaMotoDevice.isDataAvailable()){
            return cyrotiaMotoDevice.getCht();
        }else {
            return 0;
        }
    }

    public float getEgt(){
        if(cyrotiaMotoDevice != null && cyrotiaMotoDevice.isDataAvailable()){
            return cyrotiaMotoDevice.getEgt();
        }else {
            return 0;
        }
    }

    public int getRpm(){
        if(cyrotiaMotoDevice != null && cyrotiaMotoDevice.isDataAvailable()){
            return cyrotiaMotoDevice.getRpm();
        }else {
            return 0;
        }
    }

    public float getFl(){
        if(cyrotiaMotoDevice != null && cyrotiaMotoDevice.isDataAvailable()){
            return cyrotiaMotoDevice.getFl();
        }else {
            return 0;
        }
    }

    public float getCht2(){
        if(cyrotiaMotoDevice != null && cyrotiaMotoDevice.isDataAvailable()){
            return cyrotiaMotoDevice.getCht2();
        }else {
            return 0;
        }
    }

    public float getEgt2(){
        if(cyrotiaMotoDevice != null && cyrotiaMotoDevice.isDataAvailable()){
            return cyrotiaMotoDevice.getEgt2();
        }else {
            return 0;
        }
    }

    /**
     * Returns -1 when neither the device nor weather data can supply humidity.
     */
    public int getHumidity(){
        if(cyrotiaMotoDevice != null && cyrotiaMotoDevice.isDataAvailable()){
            return (int)cyrotiaMotoDevice.getHumidity();
        }else {
            if(mWeatherInfo != null){
                return mWeatherInfo.getHumidity();
            }
        }
        return -1;
    }

    public int getWindSpeed(){
        if(mWeatherInfo != null){
            try{
                return mWeatherInfo.getWindSpeed();
            }catch (Exception e){}
        }
        return -1;
    }

    public int getWindDir(){
        if(mWeatherInfo != null){
            return mWeatherInfo.getWindDir();
        }
        return -1;
    }

    public float getVoltage(){
        if(cyrotiaMotoDevice != null && cyrotiaMotoDevice.isDataAvailable()){
            return cyrotiaMotoDevice.getVoltage();
        }else {
            return -1;
        }
    }

    public Location getCurrentLocation(){
        return curLoc;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isLogging() {
        return logging;
    }

    public void setSpeedAutoPause(float speedAutoPause) {
        this.speedAutoPause = speedAutoPause;
    }

    public void setManualPause(boolean manualPause){
        this.manualPause = manualPause;
    }

    public boolean getManualPause(){
        return manualPause;
    }

    public void setSendInterval(int sendingLogInterval) {
        this.sendingLogInterval = sendingLogInterval;
    }

    public void setLogInterval(int changePositionInterval){
        this.deltaInterval = changePositionInterval;
        this.changePositionInterval = changePositionInterval * 1000;
    }

    public void setTrackSettingsChanged(boolean isTrackSettingsChanged) {
        this.isTrackSettingsChanged = isTrackSettingsChanged;
        //Reset track comment and access
        comment = settings.getString("track.comment", "");
        access = "" + Utils.getAccessByKey(settings.getString("track.access", "access_public"));
    }

    public void setBLEHrDevice(BLEHrDevice bleDevice){
        this.bleDevice = bleDevice;
    }

    public void setCyrotiaMotoDevice(BLECyrotiaMotoDevice cyrotiaMotoDevice){
        this.cyrotiaMotoDevice = cyrotiaMotoDevice;
    }

    public String getIdTrack() {
        return idTrack;
    }

    public String getPreviousIdTrack() {
        return previousIdTrack;
    }

    /**
     * Acts only when the state actually changes. A new Timer is made on reconnect because a
     * cancelled java.util.Timer cannot schedule again.
     */
    public void setConnected(boolean isConnected) {
        if(this.isConnected != isConnected){
            this.isConnected = isConnected;
            Log.d(TAG, "from isConnected:" + this.isConnected);

            if(this.isConnected){
                netCheckTimer = new Timer();
                callNetworkCheck();
            }else{
                netCheckTimer.cancel();
                netCheckTimer.purge();
                netCheckTimer = null;
                net = false;
            }
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        locationChanged(loc);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Fixes reported with an accuracy worse than 30 m increase badAccuracyCounter, which wraps to
     * 0 after passing 10; a good fix clears it.
     */
    private static final float GPS_BAD_ACCURACY = 30;
    private static final int GPS_BAD_ACCURACY_MAX_COUNTER = 10;
    private static final int GPS_NOT_DATA_COUNTER = 60;
    private int badAccuracyCounter = 0;
    private int notGPSCounter = 0;
    /**
     * Applies a new fix. The previous values are saved first, because smart logging and distance
     * compare against them.
     */
    private void locationChanged(Location loc){
        if(loc.getAccuracy() > GPS_BAD_ACCURACY){
            badAccuracyCounter++;
            if(badAccuracyCounter > GPS_BAD_ACCURACY_MAX_COUNTER){
                badAccuracyCounter = 0;
            }
        }else{
            badAccuracyCounter = 0;
        }

        Log.d(TAG, "From on location.");
        // The old altitude and current fix are saved before being overwritten, because smart
        // logging compares truePrevLoc with curLoc.
        prevAltitude = altitude;
        truePrevLoc = curLoc;
        curLoc = loc;

        // The start coordinates are copied from the previous fix's values, since latitude has not
        // been updated yet. On the very first fix they are still NaN, so the origin is set at the
        // second fix; a "#" header then goes out if the track already had one.
        if(Double.isNaN(startLat) || Double.isNaN(startLon) ){
            startLon = longitude;
            startLat = latitude;

            if(logging && isDataInited){
                toFile("#" + ";" + startDate + ";" + startLat + ";" + startLon + ";" + comment + ";" + access + ";", this);
            }

        }
        latitude = loc.getLatitude();
        longitude = loc.getLongitude();

        altitude = loc.getAltitude();
        // The fix's speed in metres per second becomes km/h; for example, 5 m/s gives 18.
        speed = loc.getSpeed() * 3.6f;
        date = loc.getTime();
        notScaledAltitude = altitude;

        if(speed > maxSpeed){
            maxSpeed = speed;
        }

        heading = loc.getBearing();
        if(!isFirstAltitudeDefined){
            firstAltitude = altitude;
            isFirstAltitudeDefined = true;
        }

        // Distance grows only while logging and not paused. Because prevLoc does not move during a
        // pause, resuming adds the straight line from the last fix before the pause.
        if(logging && !manualPause){
            if (prevLoc != null){
                distance += loc.distanceTo(prevLoc);
            }
            prevLoc = loc;
        }

        // Values are rounded after the distance has been computed from the raw Location objects.
        scaleData();

        //Update information about current location after all
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("last.longitude", "" + longitude);
        editor.putString("last.latitude", "" + latitude);
        editor.commit();

        // The bounding box covers every fix since the service was created; starting a track does
        // not reset it.
        if(latitude < minLat){
            minLat = latitude;
        }
        if(longitude < minLon){
            minLon = longitude;
        }
        if(latitude > maxLat){
            maxLat = latitude;
        }
        if(longitude > maxLon){
            maxLon = longitude;
        }

        speedManager.addNewValue(loc);

        if(firstLoc != null && curLoc != null){
            float range = firstLoc.distanceTo(curLoc);
            if(range > maxRange){
                maxRange = range;
            }
        }
        // firstLoc is cleared by the start and stop handlers, so the next fix becomes the
        // reference point for range.
        if(firstLoc == null){
            firstLoc = loc;
        }
    }

    /**
     * Rounds half up: 55.1234567 becomes 55.123457, and an altitude of 123.45 becomes 123.5.
     */
    private void scaleData(){
        BigDecimal bd = new BigDecimal(latitude);
        bd = bd.setScale(SCALE_COORD, BigDecimal.ROUND_HALF_UP);
        latitude = bd.doubleValue();
        bd = new BigDecimal(longitude);
        bd = bd.setScale(SCALE_COORD, BigDecimal.ROUND_HALF_UP);
        longitude = bd.doubleValue();
        bd = new BigDecimal(altitude);
        bd = bd.setScale(SCALE_ALT, BigDecimal.ROUND_HALF_UP);
        altitude = bd.doubleValue();
        bd = new BigDecimal(speed);
        bd = bd.setScale(SCALE_SPEED, BigDecimal.ROUND_HALF_UP);
        speed = bd.floatValue();
        bd = new BigDecimal(heading);
        bd = bd.setScale(SCALE_HEADING, BigDecimal.ROUND_HALF_UP);
        heading = bd.floatValue();
    }

    /**
     * Starts an upload only when connected, when no send is running, and when the main file
     * exists; on Honeycomb and later it runs on the shared thread pool.
     */
    private void executeSendLogTask(){
        if(isConnected && !isSending){
            File file = getFileStreamPath(LOG_FILE_NAME);
            if(file.exists()){
                SendLogTask sendLogTask = new SendLogTask();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    sendLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                }else{
                    sendLogTask.execute(new String[]{});
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private final float shakeThreshold = 1.5f;
    private float xPreviousAccel;
    private float yPreviousAccel;
    private float zPreviousAccel;
    private float xAccel;
    private float yAccel;
    private float zAccel;
    private boolean firstUpdate = true;

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Pressure readings go to baroData; accelerometer readings update the shake detection.
        if(event.sensor.getType() == Sensor.TYPE_PRESSURE){
            baroData(event.values[0]);
        }else if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
            float xNewAccel = event.values[0];
            float yNewAccel = event.values[1];
            float zNewAccel = event.values[2];
            // The first reading seeds the previous values, so the first comparison shows no
            // change.
            if(firstUpdate) {
                xPreviousAccel = xNewAccel;
                yPreviousAccel = yNewAccel;
                zPreviousAccel = zNewAccel;
                firstUpdate = false;
            }else{
                xPreviousAccel = xAccel;
                yPreviousAccel = yAccel;
                zPreviousAccel = zAccel;
            }
            xAccel = xNewAccel;
            yAccel = yNewAccel;
            zAccel = zNewAccel;

            if(!accelChanged){
                accelChanged = isAccelerationChanged();
            }
        }
    }

    /**
     * True when at least two of the three axes changed by more than 1.5 m/s² between two
     * successive readings.
     */
    private boolean isAccelerationChanged()
    {
        float deltaX = Math.abs(xPreviousAccel - xAccel);
        float deltaY = Math.abs(yPreviousAccel - yAccel);
        float deltaZ = Math.abs(zPreviousAccel - zAccel);
        return (deltaX > shakeThreshold && deltaY > shakeThreshold) || (deltaX > shakeThreshold && deltaZ > shakeThreshold) || (deltaY > shakeThreshold && deltaZ > shakeThreshold);
    }

    /**
     * Replays a server track given as comma-separated groups of latitude, longitude, speed and
     * heading. It goes through START, the smart point selection and STOP; after the first point,
     * speed is the distance to the previous point divided by 2.
     */
    private void demoTrack(){
        String response = ServerAPI.getDemoTrack(this, "5007");
        if(!response.startsWith("ERROR")){
            String[] aPoints = response.split(",");

            //Start track
            logging = true;
            saveStartTrack();

            Location prevLoc = null;
            long time = new Date().getTime();
            for(int i = 0; i < aPoints.length; i += 4){
                try{
                    double lat = Double.parseDouble(aPoints[i]);
                    double lon = Double.parseDouble(aPoints[i + 1]);
                    float sp = Float.parseFloat(aPoints[i + 2]);
                    float hd = Float.parseFloat(aPoints[i + 3]);

                    Location loc = new Location(LocationManager.GPS_PROVIDER);
                    loc.setLatitude(lat);
                    loc.setLongitude(lon);
                    loc.setBearing(hd);

                    loc.setTime(time);
                    if(prevLoc == null){
                        loc.setSpeed(sp);
                    }else{
                        loc.setSpeed(loc.distanceTo(prevLoc) / 2);
                    }
                    onLocationChanged(loc);

                    if(detectNextPoint(truePrevLoc, curLoc)){
                        checkAndSave();
                        amountSavingCoords = 0;
                    }

                    deltaT += 1;
                    trackTime += 2;
                    time += trackTime;
                    prevLoc = loc;
                }catch (NumberFormatException e){
                    Log.d(TAG, "from nfe.", e);
                }
            }

            //Stop track
            logging = false;
            deltaT = 0;
            saveStopTrack();
        }
    }

    /**
     * Converts hectopascals to pascals and applies the barometric formula: 1013.25 hPa gives 0 m,
     * and 899 hPa gives about 998 m. pVario is the change between successive readings, not a rate
     * per second.
     */
    private void baroData(float p){
        pressure = p;
        pPrevAltitude = pCurrentAltitude;
        pCurrentAltitude = 44330 * (1 - (float)Math.pow((pressure * 100)/P0, 0.190295));
        if(!Float.isNaN(pPrevAltitude)){
            pVario = pCurrentAltitude - pPrevAltitude;
        }
    }

    /**
     * Called every second while logging. When the window reaches its configured number of ticks
     * (30 by default), and training with beeps is on, the window's average speed or heart rate is
     * compared with the target band.
     */
    private void valuesInInterval(){
        //Speed and Hr in interval------------START
        String trStringTime = settings.getString(getString(R.string.key_training_sp_time), "30");
        int trTime = 30;
        try {
            trTime = Integer.parseInt(trStringTime);
        }catch (Exception e){}
        if(intervalTimes == trTime){
            boolean isTraining = settings.getBoolean(getString(R.string.key_training), false);
            boolean isBeep = settings.getBoolean(getString(R.string.key_training_beep), false);

            if(isTraining && isBeep){
                String trainingType = settings.getString(getString(R.string.key_training_type), getString(R.string.val_training_type));
                if(trainingType.equals("training_speed")){
                    String rangeSummary = settings.getString(getString(R.string.key_training_speed_range), getString(R.string.val_training_speed_range));
                    int range = 0;
                    try {
                        range = new Integer(rangeSummary);
                    }catch(NumberFormatException e){}

                    String speedS = settings.getString(getString(R.string.key_training_speed), getString(R.string.val_training_speed));
                    float speed = 0;
                    try {
                        speed = new Float(speedS);
                    }catch(NumberFormatException e){}

                    // The band is the target plus or minus range percent: 20 km/h with 10 gives 18
                    // to 22. Below the band plays beep2 and above it plays beep1.
                    if(speedInInterval < speed - (range * speed/100)){
                        //Play bip
                        playSound(beep2);
                    }else if(speedInInterval > speed + (range * speed/100)){
                        //Play bup
                        playSound(beep1);
                    }

                }else{
                    // The zone digit is the single character at index 13 of the setting value; a
                    // value that is too short, or an out-of-range zone list, is caught and
                    // ignored.
                    String zoneDigit = settings.getString(getString(R.string.key_training_hr_zone), getString(R.string.val_training_hr_zone)).substring(13, 14);

                    try{
                        int zone = Integer.parseInt(zoneDigit);
                        int cZones = user.getCardioZonesList().size() - 1;
                        int zoneMin = 0;
                        int zoneMax = 300;
                        // With cZones the last index of the list: zone 0 takes only the upper
                        // bound at that last index, zone 5 only the lower bound at index 0, and
                        // zone z in between uses the entries at cZones minus z and cZones minus z
                        // plus 1. For example, with 6 entries and zone 2, these are indexes 3 and
                        // 4.
                        switch(zone){
                            case 0:
                                zoneMax = user.getCardioZonesList().get(cZones);
                                break;
                            case 5:
                                zoneMin = user.getCardioZonesList().get(0);
                                break;
                            default:
                                zoneMax = user.getCardioZonesList().get(cZones - zone);
                                zoneMin = user.getCardioZonesList().get(cZones - zone + 1);
                                break;
                        }
                        if(hrAvgInInterval < zoneMin){
                            //Play bip
                            playSound(beep2);
                        }else if(hrAvgInInterval > zoneMax){
                            //Play bup
                            playSound(beep1);
                        }

                    }catch (Exception e){}
                }
            }
            // The window is cleared before this second's sample is added, so each evaluation
            // covers the configured number of samples.
            intervalTimes = 0;
            hrAvgInInterval = 0;
            speedInInterval = 0;
        }

        int hr = getHR();
        if(hrAvgInInterval > 0){
            hrAvgInInterval += (hr - hrAvgInInterval)/2;
        }else{
            hrAvgInInterval = hr;
        }

        if(speedInInterval > 0){
            speedInInterval += (speed - speedInInterval)/2;
        }else{
            speedInInterval = speed;
        }

        intervalTimes++;
        //Speed and HR in interval-------------END
    }

    /**
     * Each entry of "user.indexes" is read as name, type and window size.
     */
    private void indexUserValuesInInterval(){
        String userIndexes = settings.getString("user.indexes", Preferences.VAL_USER_INDEXES);
        if(userIndexes != null){
            String[] aIndexes = userIndexes.split(";");
            for(String aIndex : aIndexes){
                String[] indexValues = aIndex.split(",");
                int iIndexIntervalValue = 0;
                try {
                    iIndexIntervalValue = Integer.parseInt(indexValues[2]);
                }catch (Exception e){}
                boolean isTimeType = indexValues[1].equals("index_interval_type_time");

                List<IndexIntervalValue> iiValues = indexUserIntervalValues.get(aIndex);
                if(iiValues == null) {
                    // an indicator added during the track gets its window from now on
                    iiValues = new ArrayList<IndexIntervalValue>();
                    indexUserIntervalValues.put(aIndex, iiValues);
                }
                // Once the list holds more than two values, the oldest are dropped while the span
                // between the first and last value is at least the window (for example 60 seconds
                // or 60 metres), at most 50 per tick.
                if(iiValues.size() > 2) {
                    for (int i = 0; i < 50; i++) {
                        IndexIntervalValue firstIIValue = iiValues.get(0);
                        IndexIntervalValue lastIIValue = iiValues.get(iiValues.size() - 1);
                        float iValue = lastIIValue.intervalValue - firstIIValue.intervalValue;
                        if(iValue >= iIndexIntervalValue){
                            iiValues.remove(0);
                        }else{
                            break;
                        }
                    }
                }

                // The position in the window is the moving time for time-type indicators and the
                // distance otherwise. The stored parameter is heart rate for "__AVG_HR" and speed
                // for every other indicator.
                IndexIntervalValue iiValue = new IndexIntervalValue();
                if(isTimeType){
                    iiValue.intervalValue = getLTime();
                }else{
                    // use distance because only distance we can define for all kinds of sports
                    iiValue.intervalValue = getDistance();
                }
                if(indexValues[0].equals("__AVG_HR")){
                    iiValue.parameterValue = getHR();
                }else{
                    iiValue.parameterValue = getSpeed();
                }
                iiValues.add(iiValue);
            }
        }
    }

    private int beep1 = 0;
    private int beep2 = 0;
    private SoundPool soundPool = null;
    /**
     * Uses up to ten streams on the alarm stream; the ids returned by load are what playSound
     * plays.
     */
    private void prepareSoundPool(){
        soundPool = new SoundPool(10, AudioManager.STREAM_ALARM, 100);
        beep1 = soundPool.load(this, R.raw.beep_01a, 1);
        beep2 = soundPool.load(this, R.raw.beep_02, 1);
    }
    private void playSound(int soundId){
        soundPool.play(soundId, 0.99f, 0.99f, 1, 0, 1.0f);
    }

    //WEATHER LOGIC--------------------------START

    private boolean isWeatherGet = false;
    private WeatherInfo mWeatherInfo = null;
    private boolean isWeatherSent = false;

    final Handler lastWeatherInfoHandler = new Handler();
    /**
     * Asks for weather every 10 seconds until a reply has been parsed, then about every 16.7
     * minutes. Because the task is asynchronous, isWeatherGet reflects earlier replies, not the
     * request just started.
     */
    private Runnable lastWeatherInfoRunnable = new Runnable() {

        @Override
        public void run() {
            int updaterTime = UPDATER_WEATHER;

            Log.d("weather", "lat:"+latitude );
            if(!Double.isNaN(latitude) && !Double.isNaN(longitude)){
                //get weather if we have coords
                GetWeatherTask getWeatherTask = new GetWeatherTask(LogService.this,"" + latitude,""+ longitude, LogService.this);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    getWeatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                }else{
                    getWeatherTask.execute(new String[]{});
                }
                if(isWeatherGet){
                    updaterTime = UPDATER_WEATHER_LONG;
                }
            }
            lastWeatherInfoHandler.postDelayed(lastWeatherInfoRunnable,updaterTime);
        }
    };

    @Override
    public void onAfterGetWeather(String result) {
        if(!result.startsWith("ERROR")){
            try{
                JSONObject weather = new JSONObject(result);

                if(!weather.isNull("main")) {
                    mWeatherInfo = new WeatherInfo();
                    JSONObject main = weather.getJSONObject("main");

                    double temp = main.getDouble("temp");
                    double humidity = main.getDouble("humidity");

                    //Kelvin to Celsius
                    mWeatherInfo.setTemp((int) (temp - 273.15));
                    mWeatherInfo.setHumidity((int) humidity);
                    isWeatherGet = true;
                }

                if(!weather.isNull("wind")){
                    JSONObject wind = weather.getJSONObject("wind");
                    double windSpeed = wind.getDouble("speed");
                    double deg = wind.getDouble("deg");

                    mWeatherInfo.setWindSpeed((int)windSpeed);
                    mWeatherInfo.setWindDir((int)deg);
                }
            }catch(JSONException e){
                Log.d(TAG, "e:" + e);
                mWeatherInfo = null;
            }
        }
    }
    //WEATHER LOGIC--------------------------END

    //NEW CODE START FOR LOCATION RETRIEVING
    private LocationRequest mLocationRequest;

    private boolean canAccessLocation() {
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private boolean canCoarseLocation() {
        return(hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    private boolean canReadPhoneState() {
        return(hasPermission(Manifest.permission.READ_PHONE_STATE));
    }

    /**
     * Asks PackageManager whether this package holds the permission, and returns true only when it
     * is granted.
     */
    private boolean hasPermission(String perm) {
        final PackageManager pm = getPackageManager();
        int hasPerm = pm.checkPermission(perm, getPackageName());
        return (hasPerm==PackageManager.PERMISSION_GRANTED);
    }

    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }
    //==========GET LAST LOCATION
    @SuppressLint("MissingPermission")
    private void getLastLocation() {
        if(canAccessLocation() || canCoarseLocation()) {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(@NonNull Task<Location> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                Log.d(TAG, "from get last location");
                            } else {
                                Log.w(TAG, "getLastLocation:exception", task.getException());
                            }
                        }
                    });
        }
    }
    /**
     * Sets up the high accuracy location request with the interval taken from the GPS timeout setting.
     */

    private void createLocationRequest(){
        String timeout = settings.getString(getString(R.string.key_gps_timeout), "1");
        int interval = 1;
        try{
            interval = Integer.valueOf(timeout);
        }catch (NumberFormatException e){}
        mLocationRequest = new LocationRequest();

        mLocationRequest.setInterval(interval * 1000);
        mLocationRequest.setFastestInterval(interval * 1000 / 2);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */

    public void requestLocationUpdates() {
        if(canAccessLocation() || canCoarseLocation()) {
            Log.i(TAG, "Requesting location updates");
            try {
                mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                        mLocationCallback, Looper.myLooper());
            } catch (SecurityException unlikely) {
                Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
            }
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */

    public void removeLocationUpdates() {
        Log.i(TAG, "Removing location updates");
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }
    }

}
