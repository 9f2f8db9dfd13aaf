/*
 * Runs the main tracking screen. It starts and binds LogService, and a one-second timer copies
 * speed, distance, heart rate, altitude and other values from it into the index views of the
 * current sport fragment and the map fragment. A track starts or stops when INTENT_START_TRACKING
 * or INTENT_STOP_TRACKING is broadcast. The preferences "logger.running" and
 * "logger.manual.paused" mirror isLogging and isManualPaused, so the lock-screen receiver, the
 * button listeners and the timer can reread them. Each optional BLE sensor has its own
 * ServiceConnection, which builds a device object from the address saved in preferences; Handler
 * runnables poll server messages, friend paths, last coordinates and the variometer dial, and
 * mBoundService stays null until setLogService runs.
 */
package com.cyrotia;

import ala_ble.BluetoothLeService_csc;
import ala_ble.BluetoothLeService_cyc;
import ala_ble.BluetoothLeService_wat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.Preference;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyrotia.adapters.TaskItem;
import com.cyrotia.adapters.TasksAdapter;
import com.cyrotia.api.ServerAPIV2;
import com.cyrotia.custom.CyrotiaActionBar;
import com.cyrotia.custom.CyrotiaNotificationManager;
import com.cyrotia.custom.CyrotiaSideMenu;
import com.cyrotia.custom.IIndexEventsListener;
import com.cyrotia.custom.MessageNotificationManager;
import com.cyrotia.devices.BLECyrotiaMotoDevice;
import com.cyrotia.devices.BLECyrotiaMotoService;
import com.cyrotia.devices.BLECadenceDevice;
import com.cyrotia.devices.BLECycDevice;
import com.cyrotia.devices.BLEHrDevice;
import com.cyrotia.devices.BLEWatchDevice;
import com.cyrotia.fragments.CyrotiaFragment;
import com.cyrotia.fragments.Fragment_Four_Rows;
import com.cyrotia.fragments.Fragment_Map;
import com.cyrotia.fragments.Fragment_Three_Rows;
import com.cyrotia.fragments.Fragment_Variometr;
import com.cyrotia.fragments.PrefsFragment;
import com.cyrotia.fragments.TracksFragment;
import com.cyrotia.indexes.Index;
import com.cyrotia.indexes.IndexAccess;
import com.cyrotia.model.Track;
import com.cyrotia.model.User;
import com.cyrotia.tasks.ChangeSelfStatusListener;
import com.cyrotia.tasks.ChangeSelfStatusTask;
import com.cyrotia.tasks.CheckTasksListener;
import com.cyrotia.tasks.CheckTasksTask;
import com.cyrotia.tasks.GetMessagesTask;
import com.cyrotia.tasks.UploadPhotoTask;
import com.cyrotia.tts.Synthesizer;
import com.bfv.BFVService;
import com.bfv.DeviceListActivity;
import com.bfv.audio.BeepThread;
import com.bfv.model.KalmanFilteredAltitude;
import com.bfv.model.KalmanFilteredVario;
import com.example.android.bluetoothlegatt.BluetoothLeService;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class MainActivity extends FragmentActivity implements IIndexEventsListener,
		CyrotiaActionBar.AvionocusActionBarTabListener, MapComponentsInterface, CheckTasksListener, TextToSpeech.OnInitListener, ChangeSelfStatusListener, GetMessagesTask.GetMessagesListener {

	/**
	 * Request code for the runtime permission request made in onCreate; onRequestPermissionsResult
	 * reacts only when a result comes back with this value.
	 */
	private static final int REQUEST_FOR_PERMISSIONS = 1337;
	private CyrotiaActionBar actionBar;
	private View cyrotiaActionBarView = null;

	/**
	 * Action-bar indicators. autopauseInd is switched by setSpeedAutoPause and, while logging, by
	 * the manual pause state; gpsInd and netInd follow LogService's isGps and isNet on each timer
	 * tick and are turned off while no service is bound.
	 */
	private Indicator autopauseInd;
	private Indicator gpsInd;
	private Indicator netInd;
	/**
	 * Signed-in user rebuilt from preferences in onCreate. Null means nobody is signed in: the
	 * start button then opens StartPageActivity and onPrepareOptionsMenu inflates the guest menu.
	 */
	private User user = null;
	private Map map;

	/**
	 * Static handle to the activity, assigned in onCreate, so the live instance can be reached
	 * without passing a reference.
	 */
	public static MainActivity blueFlyVario;

	public static final List<String> PERMISSIONS = new ArrayList<String>() {
		{
			add("public_profile");
			add("publish_actions");
		}
	};

	public static String[] vkScope = {"wall", "photos", "email"};

	/**
	 * alt is built in setupAltitudes from the stored pressure setting. kalmanVario drives
	 * BeepThread and dampedVario feeds the VAR_BFV index; both are obtained from alt.
	 */
	private KalmanFilteredAltitude alt;
	private KalmanFilteredVario kalmanVario;
	private KalmanFilteredVario dampedVario;
	private BeepThread beeps;

	/**
	 * The countdown ticks every 1000 ms. delayedSeconds holds the seconds still to show and is
	 * loaded only in beforeStartTrack.
	 */
	private static final int UPDATER_DELAYED_START = 1000;
	private int delayedSeconds = 0;
	private final Handler delayedStartUpdaterHandler = new Handler();
	// counts down the delayed start on the start button, then starts the track
	private Runnable delayedStartUpdaterRunnable = new Runnable() {
		@Override
		public void run() {
			// With delayedSeconds 3, the caption shows 3, 2 and 1 one second apart, and the run
			// after that finds 0 and starts the track, so starting takes about three seconds. With
			// 0 the track starts on the first run.
			if (delayedSeconds == 0) {
				startTrack();
				// After the start, the single start button is swapped for the pause-and-stop pair
				// unless "pause.button.visibility" is false.
				boolean pauseVisibility = prefs.getBoolean("pause.button.visibility", true);
				if (pauseVisibility) {
					initTwoButtonView();
				}
			} else {
				currentFragment.getStartStopBtnCaption().setText("" + delayedSeconds);
				delayedSeconds--;
				delayedStartUpdaterHandler.postDelayed(delayedStartUpdaterRunnable, UPDATER_DELAYED_START);
			}
		}
	};

	/**
	 * Extra key read in the MESSAGE_DRAW_MAP case of mHandler.
	 */
	public static final String DRAW_MAP = "draw_map";

	public static final double KNOT_VAR = 1.852; // коэффициент для перевода узлы <-> км/ч

	/**
	 * Values of msg.what for the messages mHandler receives. The handler is given to BFVService in
	 * onCreate, so these codes must match what that service sends.
	 */
	public static final int MESSAGE_SERVICE_STATE_CHANGE = 1;
	public static final int MESSAGE_FLIGHT_STATE_CHANGE = 2;
	public static final int MESSAGE_VIEW_PAGE_CHANGE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_GPS_STATE_CHANGE = 7;
	public static final int MESSAGE_DRAW_MAP = 8;

	/**
	 * Redraw period of the variometer needle, five updates per second. It is used both when the
	 * variometer fragment is created and by varioUpdaterRunnable when it reschedules itself.
	 */
	private static final int UPDATER_VARIOMETR_INTERVAL = 200;

	/**
	 * Extra keys for device results in DEVICE_SCAN_ACTIVITY and in mHandler, plus the key for
	 * toast text in mHandler.
	 */
	public static final String DEVICE_NAME = "device.name";
	public static final String DEVICE_ADDRESS = "device.address";
	public static final String DEVICE_TYPE = "device.type";
	public static final String TOAST = "toast";

	private static final String TAG = "Cyrotia";
	/**
	 * INFO_TYPE_KEY and INFO_TYPE_TYPE hold the same string "info_type", so both name one extra.
	 * The INFO_TYPE_* keys carry the chosen index type and its interval settings back from
	 * Activity_Select_Index.
	 */
	public static final String SPORT_TYPE_KEY = "sport_type";
	public static final String INFO_TYPE_KEY = "info_type";
	public static final String INFO_TYPE_POSITION = "info_position";
	public static final String INFO_TYPE_TYPE = "info_type";
	public static final String INFO_TYPE_TYPE_INTERVAL = "info_type_type_interval";
	public static final String INFO_TYPE_VALUE_INTERVAL = "info_type_value_interval";
	public static final String SELECTED_FRIENDS = "sel_friends";
	/**
	 * Request codes that onActivityResult switches on, so each must differ from the others.
	 * FRIEND_ACTIVITY is shared by the users list, the user search and the multisport screen, and
	 * all their results are read as a friend selection.
	 */
	private static final int FRIEND_ACTIVITY = 2;
	public static final int SPORT_TYPE_ACTIVITY = 1;

	public static final int TAKE_PHOTO_CODE = 9;
	/**
	 * File name of the photo being taken. It is set by runCamera or setLastPhotoName and cleared
	 * once the photo has been logged and queued for upload.
	 */
	private String lastFilenamePhoto = null;
	private static final int INFO_TYPE_ACTIVITY = 3;
	public static final int COMMENT_ACTIVITY = 4;
	public static final int DEVICE_SCAN_ACTIVITY = 5;
	public static final int TASKS_ACTIVITY = 6;
	public static final int STATISTIC_ACTIVITY = 7;
	public static final int GOOGLEPLUS_REQUEST_CODE = 1001;
	public static final int TRAINING_ACTIVITY = 8;

	/**
	 * Request codes in a separate range. REQUEST_CONNECT_DEVICE carries the vario device address
	 * and is the only case in the result switch that checks resultCode.
	 */
	public static final int REQUEST_CONNECT_DEVICE = 2001;
	public static final int REQUEST_ENABLE_BT = 2002;
	public static final int REQUEST_SETTINGS = 2003;
	public static final int REQUEST_ENABLE_GPS = 2004;
	public static final int REQUEST_FILE = 2005;

	/**
	 * Extras that StatisticActivity returns. The code asks for a track-list refresh (change type,
	 * delete) or for a track to be drawn for comparison; a missing code counts as ANOTHER, which
	 * does nothing.
	 */
	public static final String STATISTIC_ACTIVITY_TRACKID = "statistic.activity.trackid";
	public static final String STATISTIC_ACTIVITY_CODE = "statistic.activity.code";
	public static final int STATISTIC_ACTIVITY_CODE_CHANGE_TYPE = 0;
	public static final int STATISTIC_ACTIVITY_CODE_DELETE = 1;
	public static final int STATISTIC_ACTIVITY_CODE_ANOTHER = 2;
	public static final int STATISTIC_ACTIVITY_CODE_COMPARE = 3;
	/**
	 * Shown while a track from an opened link is loading; dismissed in
	 * UriTrackLoader.onPostExecute.
	 */
	ProgressDialog waitLoadingProgressDialog = null;

	public static final String FRIENDS = "friends";
	public static final String POINTS = "points";
	public static final String COMMENT = "comment";
	public static final String INITTIME = "inittime";

	/**
	 * DEFAULT_MAX_HEART_RATE_USER is the fallback for "profile.max_hr". DEFAULT_WEIGHT_USER
	 * replaces a weight of 0 and is used for calories when no user is signed in.
	 */
	private static final int DEFAULT_MAX_HEART_RATE_USER = 185;
	private static final int DEFAULT_WEIGHT_USER = 75;
	/**
	 * Friends' paths are requested again every 5000 ms while selectedFriends is not empty.
	 */
	private static final int UPDATE_FREINDS_PATH_INTERVAL = 5000;
	private ArrayList<User> selectedFriends = new ArrayList<User>();
	final Handler friendsPathHandler = new Handler();
	// Draws the friends chosen in UsersActivity on the map, and redraws them while any is chosen.
	private Runnable friendsPathRunnable = new Runnable() {
		@Override
		public void run() {
			// Each run sends one request for the current list.
			new ServerAPI.GetFriendsPathTask(user, MainActivity.this, selectedFriends).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// The chain stops once the list is empty, so an empty selection still gets one last
			// request and then no more.
			if (!selectedFriends.isEmpty()) {
				friendsPathHandler.postDelayed(this, UPDATE_FREINDS_PATH_INTERVAL);
			}
		}
	};

	/**
	 * Action strings built from the package name, for example "com.cyrotia.intent.START_TRACKING".
	 * They are sent with sendBroadcast; the last two are received by getIdTrackReceiver and
	 * updateTrackList.
	 */
	public static final String PACKAGE_NAME = MainActivity.class.getPackage().getName();
	public static final String INTENT_START_TRACKING = PACKAGE_NAME
			+ ".intent.START_TRACKING";
	public static final String INTENT_STOP_TRACKING = PACKAGE_NAME
			+ ".intent.STOP_TRACKING";
	public static final String INTENT_RECEIVE_ID_TRACK = PACKAGE_NAME
			+ ".intent.RECEIVE_ID_TRACK";
	public static final String INTENT_UPDATE_TRACK_LIST = PACKAGE_NAME
			+ ".intent.UPDATE_TRACK_LIST";

	/**
	 * Access keys from R.array.prefs_access_db. changeTrackSettings uses an access number as an
	 * index into this array, so that number must lie within its length.
	 */
	private String[] accesses = null;
	private int newAccess = 0;

	/**
	 * Dialog that asks for the user's status after a track linked to a task ends.
	 */
	AlertDialog levelDialog = null;

	/**
	 * Boolean extra that makes onResume start a track after AUTO_START_DELAY (5000 ms). The extra
	 * is removed once read, so later resumes do not start another track.
	 */
	public static final String AUTO_START_INTENT = "auto.start.intent";
	private static final int AUTO_START_DELAY = 5 * 1000; // 5 seconds

	/**
	 * Size of the index area, computed once in calculateSizes and kept static so it can be read
	 * without an activity instance.
	 */
	public static int indexesFragmentWidth;
	public static int indexesFragmentHeight;

	final Handler autoStartHandler = new Handler();
	/**
	 * Calls startTrack directly. An auto start therefore skips the delayed-start countdown, the
	 * stop question and the demo check in checkGPSAndWorkWithLogging.
	 */
	private Runnable autoStartRunnable = new Runnable() {

		@Override
		public void run() {
			startTrack();
		}
	};

	/**
	 * The TIME index shows tFormat's "HH:mm:" as its main text and tSecondsFormat's "ss" as the
	 * smaller part, for example "14:05:" and "09".
	 */
	public static final String TIME_FORMAT = "HH:mm:";
	SimpleDateFormat tFormat = new SimpleDateFormat(TIME_FORMAT);
	public static final String TIME_SECONDS_FORMAT = "ss";
	SimpleDateFormat tSecondsFormat = new SimpleDateFormat(TIME_SECONDS_FORMAT);
	/**
	 * timeTimer runs the task built in callTimerTask every 1000 ms and is cancelled in onDestroy.
	 */
	private static final int TIMER_INTERVAL = 1000;
	private Timer timeTimer = new Timer();

	/**
	 * Set up in setScreenType; wl stays held until onDestroy, or until setScreenType replaces it.
	 */
	PowerManager pm;
	PowerManager.WakeLock wl;

	private DatabaseHelper db;
	/**
	 * When true, a MESSAGE_SERVICE_STATE_CHANGE with arg1 4 also sets the altitude, either through
	 * a GPS flag or from "alt_setalt".
	 */
	private boolean setAltFlag = false;
	/**
	 * LoggerConnection for LogService: created in onCreate, bound in every onResume and unbound in
	 * onDestroy.
	 */
	private ServiceConnection mConnection = null;
	private final static int CYROTIA_NOTIFY_ID = 100;
	/**
	 * NotificationService and its intent, used by the lock-screen widget. Both must be non-null
	 * before notificationReceiver stops and unbinds the service.
	 */
	private NotificationService notificationService = null;
	private Intent notificationIntent = null;
	private Intent gpsLoggerServiceIntent;

	private NotificationManager mNotificationManager = null;

	private MapComponents mapComponents;
	private CyrotiaSideMenu menu;

	/**
	 * Bound LogService. It is null until setLogService is called, so most readers of sensor values
	 * check it first.
	 */
	private LogService mBoundService;
	private Tracker mTracker;

	private Fragment_Map mapFragment = null;

	private SharedPreferences prefs;
	/**
	 * In-memory copies of "logger.running" and "logger.manual.paused". isManualPaused is reread
	 * from preferences in several places because the lock-screen path can change the stored value.
	 */
	boolean isLogging = false;
	boolean isManualPaused = false;

	/**
	 * Lock-screen notification tied to LogService. It is created in setLogService, or on demand by
	 * notificationReceiver.
	 */
	private CyrotiaNotificationManager aNotificationManager = null;

	/**
	 * Dimming overlay, shown while the side menu opens and hidden by the menu's close listener.
	 */
	private View slideMenuDim = null;

	/**
	 * Speaks each whole kilometre while logging when the speech setting is on. It is built in
	 * onCreate with this activity as its init listener.
	 */
	private Synthesizer synthesizer = null;
	/**
	 * True while a track chosen in StatisticActivity is drawn for comparison. stopTrack clears the
	 * map and resets the flag.
	 */
	private boolean isCompare = false;
	private boolean pendingPublishReauthorization = false;

	/**
	 * Base of the shareable track link. The system property overrides the default, and
	 * copyLinkToClipboard appends the track id.
	 */
	public static final String CYROTIA_TRACK_LINK = System.getProperty("cyrotia.track.link", "http://tracks.example/track");

	/**
	 * All four permissions are requested together on API 23 and above, but only when fine location
	 * is not yet granted.
	 */
	private static final String[] PERMS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	// shows the tracking widget on the lock screen and removes it when the device is unlocked
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The whole receiver does nothing unless the lock-screen widget setting is on.
			boolean isWidgetOnLockScreen = prefs.getBoolean(getString(R.string.key_widget_lock_screen), false);
			if (isWidgetOnLockScreen) {
				String action = intent.getAction();
				KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
				// The device is not locked and this is not an unlock event, so no widget is
				// needed: the notification service is stopped and unbound if it is running.
				if (!km.inKeyguardRestrictedInputMode() && !action.equals("android.intent.action.USER_PRESENT")) {
					if (notificationIntent != null && notificationService != null) {
						stopService(notificationIntent);
						unbindService(notServiceConnection);
						notificationService = null;
					}
				} else {
					// The manager is created here on first need because the receiver may fire
					// before setLogService has made one.
					if (aNotificationManager == null && mBoundService != null) {
						aNotificationManager = new CyrotiaNotificationManager(mBoundService, MainActivity.this);
					}
					Log.d("NotificationService", "[onReceive]" + action);
					if (action.equals("android.intent.action.SCREEN_ON")) {
						// On screen-on, the lock-screen notification starts only from Lollipop
						// (API 21) up.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && aNotificationManager != null) {
							aNotificationManager.startNotification();
						}
					} else if (action.equals("android.intent.action.SCREEN_OFF")) {
						if (aNotificationManager != null) {
							aNotificationManager.stopNotification();
						}
						if (notificationIntent != null && notificationService != null) {
							stopService(notificationIntent);
							unbindService(notServiceConnection);
							notificationService = null;
						}
					} else if (action.equals("android.intent.action.USER_PRESENT")) {
						// On unlock the pause state is reloaded from preferences, since the widget
						// may have changed it, and both the fragment's start button and the
						// indexes tab are brought back in line.
						if (aNotificationManager != null) {
							aNotificationManager.stopNotification();
							isManualPaused = prefs.getBoolean("logger.manual.paused", false);
							Log.d(TAG, "isManualPaused1:" + isManualPaused);
							if (currentFragment != null && currentFragment.getStartStopBtn() != null) {
								currentFragment.getStartStopBtn().setPaused(isManualPaused);
								currentFragment.getStartStopBtn().setChecked(isLogging);
							}
							if (actionBar != null && actionBar.getIndexesTab() != null) {
								actionBar.getIndexesTab().setPaused(isManualPaused);
								actionBar.getIndexesTab().setChecked(isLogging);
							}
						}
						// After the widget service is stopped, the keyguard-dismiss window flag is
						// cleared. Any manual pause is dropped both in preferences and in
						// LogService, so the track resumes after unlocking.
						if (notificationIntent != null && notificationService != null) {
							stopService(notificationIntent);
							unbindService(notServiceConnection);
							notificationService = null;
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove("logger.manual.paused");
							editor.commit();
							if (mBoundService != null) {
								mBoundService.setManualPause(false);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * HR sensor connection. A BLEHrDevice is built only if initialize succeeds and an address is
	 * stored. It is handed to LogService here when that service is already bound; otherwise
	 * setLogService hands it over later.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.d(TAG, "From hr connected");
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (mBluetoothLeService.initialize()) {
				String address = prefs.getString("sensors.ble.hr.device.address", null);
				if (address != null) {
					bleDevice = new BLEHrDevice(MainActivity.this, mBluetoothLeService, address, false);
					if (mBoundService != null) {
						mBoundService.setBLEHrDevice(bleDevice);
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "From hr disconnected");
			mBluetoothLeService = null;
		}
	};

	/**
	 * Cyclaid connection. The device gets LogService through its own setLogService only here, so
	 * it stays without one if LogService was not yet bound when this connected.
	 */
	private final ServiceConnection mCyclaidConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBLECyclaidService = ((BluetoothLeService_cyc.LocalBinder) service).getService();
			Log.d(TAG, "From on mCyclaidConnection");
			if (mBLECyclaidService.initialize()) {
				String address = prefs.getString("sensors.ble.cyclaid.device.address", null);
				if (address != null) {
					bleCyclaidDevice = new BLECycDevice(MainActivity.this, mBLECyclaidService, address, false);
					if (mBoundService != null) {
						bleCyclaidDevice.setLogService(mBoundService);
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "From cyclaid disconnected");
			mBLECyclaidService = null;
		}
	};

	/**
	 * Cadence connection. It builds the device from the stored address; nothing here passes the
	 * device to LogService.
	 */
	private final ServiceConnection mCadenceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBLECadenceService = ((BluetoothLeService_csc.LocalBinder) service).getService();
			Log.d(TAG, "From on mCadenceConnection");
			if (mBLECadenceService.initialize()) {
				String address = prefs.getString("sensors.ble.cadence.device.address", null);
				if (address != null) {
					bleCadenceDevice = new BLECadenceDevice(MainActivity.this, mBLECadenceService, address, false);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "From cadence disconnected");
			mBLECadenceService = null;
		}
	};

	/**
	 * Moto connection, same pattern as the HR one. setLogService also passes cyrotiaMotoDevice on
	 * if LogService binds later.
	 */
	private final ServiceConnection mCyrotiaMotoConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBLECyrotiaMotoService = ((BLECyrotiaMotoService.LocalBinder) service).getService();
			Log.d(TAG, "From on mCyrotiaMotoConnection");
			if (mBLECyrotiaMotoService.initialize()) {
				String address = prefs.getString("sensors.ble.cyrotia.moto.device.address", null);
				if (address != null) {
					cyrotiaMotoDevice = new BLECyrotiaMotoDevice(MainActivity.this, mBLECyrotiaMotoService, address, false);
					if (mBoundService != null) {
						mBoundService.setCyrotiaMotoDevice(cyrotiaMotoDevice);
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "From cyrotia moto disconnected");
			mBLECyrotiaMotoService = null;
		}
	};

	/**
	 * Pedometer connection. The device is a BLEHrDevice driven by BLEPedometerService and is built
	 * only when an address is stored.
	 */
	private final ServiceConnection mPedometerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBLEPedometerService = ((BLEPedometerService.LocalBinder) service).getService();
			Log.d(TAG, "From on PedometerConnection");
			if (mBLEPedometerService.initialize()) {
				String address = prefs.getString("sensors.ble.pedometer.device.address", null);
				if (address != null) {
					blePedometerDevice = new BLEHrDevice(MainActivity.this, mBLEPedometerService, address, false);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "From pedometer disconnected");
			mBLEPedometerService = null;
		}
	};

	/**
	 * Watch connection. The device receives LogService here when it is already bound;
	 * getBLEWatchDevice exposes the device.
	 */
	private final ServiceConnection mWatchConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBLEWatchService = ((BluetoothLeService_wat.LocalBinder) service).getService();
			Log.d(TAG, "From on WatchConnection");
			if (mBLEWatchService.initialize()) {
				String address = prefs.getString("sensors.ble.watch.device.address", null);
				if (address != null) {
					bleWatchDevice = new BLEWatchDevice(MainActivity.this, mBLEWatchService, address, false);
					if (mBoundService != null) {
						bleWatchDevice.setLogService(mBoundService);
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "From watch disconnected");
			mBLEWatchService = null;
		}
	};

	/**
	 * Gives the widget service both LogService and this activity as soon as it binds.
	 */
	private final ServiceConnection notServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			notificationService = ((NotificationService.LocalBinder) service).getService();
			notificationService.setLogService(mBoundService);
			notificationService.setMainActivity(MainActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			notificationService = null;
		}
	};

	/**
	 * changeStatusLogging first sets the start button back to isLogging and drops any manual
	 * pause. checkGPSAndWorkWithLogging then either asks to stop or starts a track.
	 */
	private View.OnClickListener mStartStopListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			changeStatusLogging();
			checkGPSAndWorkWithLogging();
		}
	};

	/**
	 * Toggles manual pause only while LogService is bound. The new state is committed to
	 * preferences before the service hears of it, so timer ticks and the lock-screen receiver,
	 * which read the preference, see the same value. For example, stored false becomes true and
	 * both pause controls show paused.
	 */
	private View.OnClickListener mStartPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isManualPaused = prefs.getBoolean("logger.manual.paused", false);
			Log.d(TAG, "isManualPaused:" + isManualPaused);
			if (mBoundService != null) {
				isManualPaused = !isManualPaused;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("logger.manual.paused", isManualPaused);
				editor.commit();
				mBoundService.setManualPause(isManualPaused);
				if (currentFragment != null) {
					currentFragment.getStartPauseBtn().setPaused(isManualPaused);
					currentFragment.getStartPauseBtn().setChecked(isManualPaused);
				}
				if (actionBar != null) {
					actionBar.getIndexesTab().setPaused(isManualPaused);
				}
			}
		}
	};

	/**
	 * Asks for confirmation only while logging. Yes stops the track and returns to the
	 * single-button row; No rechecks both start controls so they still show a running track.
	 */
	private View.OnClickListener mStopClickListner = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (isLogging) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(R.string.qs)
						.setCancelable(false)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										stopTrack();
										initOnewButtonView();
									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										currentFragment.getStartStopBtn()
												.setChecked(true);
										actionBar.getIndexesTab().setChecked(true);
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	};

	/**
	 * Handles messages from BFVService on the main thread. In a state change, arg1 0 turns beeping
	 * off and arg1 4 turns it on according to "audio_enabled", after an optional altitude setting.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_SERVICE_STATE_CHANGE:
					Log.i(TAG, "MESSAGE_SERVICE_STATE_CHANGE: " + msg.arg1);
					switch (msg.arg1) {
						case 0:
							setBeeps(false);
							break;
						case 4:
							if (setAltFlag) {
								// With "alt_setgps", only the GPS altitude flag is set. Otherwise
								// alt.setAltitude with "alt_setalt" returns a value that is
								// divided by 100 and stored as "alt_setqnh", and setupAltitudes
								// multiplies it by 100 again: 101325.0 is stored as "1013.25".
								boolean alt_setgps = prefs.getBoolean("alt_setgps", false);
								if (alt_setgps) {
									if (varioService != null && varioService.getBfvLocationManager() != null) {
										varioService.getBfvLocationManager().setGpsAltUpdateFlag(true);
									}
								} else {
									int alt_setalt = Integer.valueOf(prefs.getString("alt_setalt", "0"));
									double qnh = alt.setAltitude(alt_setalt) / 100.0;
									SharedPreferences.Editor prefsEditor = prefs.edit();
									// Locale.US forces a '.' decimal separator, so Double.valueOf
									// in setupAltitudes can parse the stored string whatever the
									// device locale.
									prefsEditor.putString("alt_setqnh",
											new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(qnh));
									prefsEditor.commit();
								}
							}
							boolean audio_enabled = prefs.getBoolean("audio_enabled", false);
							setBeeps(audio_enabled);
							break;
						default:
							break;
					}
					break;
				case MESSAGE_FLIGHT_STATE_CHANGE:
					Log.i(TAG, "MESSAGE_FLIGHT_STATE_CHANGE: " + msg.arg1);
					break;
				case MESSAGE_VIEW_PAGE_CHANGE:
					Log.i(TAG, "MESSAGE_VIEW_PAGE_CHANGE: " + msg.arg1);
					break;
				case MESSAGE_DEVICE_NAME:
					// The device name and the toast text arrive in the message's data bundle under
					// DEVICE_NAME and TOAST.
					String mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
					Toast.makeText(getApplicationContext(), "Connected to " + mConnectedDeviceName,
							Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_TOAST:
					Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
							Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_GPS_STATE_CHANGE:
					Log.i(TAG, "MESSAGE_GPS_STATE_CHANGE: " + msg.arg1);
					break;
				case MESSAGE_DRAW_MAP:
					msg.getData().getBoolean(DRAW_MAP);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Back first closes the side menu and leaves the activity only when the menu is already
	 * closed.
	 */
	@Override
	public void onBackPressed() {
		if (menu.isMenuShowing()){
			menu.showContent();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "from on create.");

		// API 23
		if (Build.VERSION.SDK_INT >= 23
				&& !canAccessLocation()) {
			// Permissions are asked only on API 23 and above, and only when fine location is
			// missing. The answer arrives later in onRequestPermissionsResult, which then sets up
			// location in both services.
			requestPermissions(PERMS, REQUEST_FOR_PERMISSIONS);
		}

		// Order matters in onCreate. Preferences are loaded before anything reads them,
		// setContentView runs before initComponents looks up views, and initComponents runs before
		// initGUI and setSpeedAutoPause use the indicators.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		blueFlyVario = this;
		Utils.printKeyHash(this);
		gpsLoggerServiceIntent = new Intent(this, LogService.class);
		// Restored from preferences, so a recreated activity knows that LogService is still
		// recording a track.
		isLogging = isLogRunning();
		isManualPaused = prefs.getBoolean("logger.manual.paused", false);
		
		mConnection = new LoggerConnection(this);
		db = new DatabaseHelper(this);
		setContentView(R.layout.activity_main);

		initComponents();

		// restore the user from the preferences

		String userId = prefs.getString("user.id", null);
		// The profile setters are called with isNew false, so restoring sends nothing to the
		// server. GetProfileTask then refreshes the profile on the thread pool.
		if (userId != null) {
			user = new User();
			user.setUserId(userId);
			user.setHash(prefs.getString("user.hash", null));
			user.setLogin(prefs.getString("profile.info.login", "-"));
			user.setName(prefs.getString("profile.info.name", null));
			user.setSubscription(prefs.getBoolean("profile.subscription", true));
			user.setUrlAvatar(prefs.getString("profile.avatar", null));
			user.setUrlPhoto(prefs.getString("profile.photo", null));

            user.setCardioZones(prefs.getString("cardio.zones", Preferences.VAL_PROFILE_CARDIO_ZONES));

            String stValue = prefs.getString("profile.weight", "0");

            setWeight(stValue, false);
            stValue = prefs.getString("profile.height", "0");
            setHeight(stValue, false);
            stValue = prefs.getString("profile.birthday", null);
            setBirthday(stValue, false);
            stValue = prefs.getString("profile.max_hr", "" + DEFAULT_MAX_HEART_RATE_USER);
            setHrMax(stValue, false);
            stValue = prefs.getString("profile.sex", null);
            setSex(stValue, false);
            stValue = prefs.getString("profile.boat", null);
            setBoat(stValue, false);
            stValue = prefs.getString(getString(R.string.key_user_profile_bib), null);
            setBib(stValue, false);
            stValue = prefs.getString(getString(R.string.key_user_profile_sport_club), null);
            setSportClub(stValue, false);

			AsyncTask<String, Void, Boolean> task = new ServerAPI.GetProfileTask(user, this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
			if (mBoundService != null) {
				mBoundService.setUser(user);
			}
		}
		
		// "screen" true (the default) takes a partial wake lock and false a full one; see
		// setScreenType.
		boolean switchOffScreen = prefs
				.getBoolean("screen", true);

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		setScreenType(switchOffScreen);
		// changeSportType runs before initGUI, so actionBar, mapFragment and tracksFragment are
		// still null here. Its own null checks and those of the methods it calls keep that from
		// failing.
		sportType = prefs.getString("last.activity", "walk");
		changeSportType(sportType);
		accesses = getResources()
				.getStringArray(R.array.prefs_access_db);

		initGUI();
		// Auto-pause gets -1 when it is disabled, which setSpeedAutoPause reads as off. When
		// enabled with no value stored, it gets "3".
		String stValue = "-1";
		if (prefs.getBoolean("autopause.enabled", false)) {
			stValue = prefs.getString("autopause.value", "3");
		}
		setSpeedAutoPause(stValue);
		
		// getDefaultAdapter returns null on hardware without Bluetooth. The adapter is used when a
		// vario device is connected.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Starts the one-second display timer right away, before LogService is bound; ticks do
		// nothing until mBoundService is set.
		callTimerTask();
		// Each BLE sensor starts only if its switch is on. The search methods also check the API
		// level, the BLE feature and, for some sensors, a stored address.
		boolean value = prefs.getBoolean("sensors.ble.hr", false);
		searchHrBLE(value);
		value = prefs.getBoolean("sensors.ble.pedometer", false);
		searchPedometerBLE(value);
		value = prefs.getBoolean("sensors.ble.cyclaid", false);
		searchCyclaidBLE(value);
		value = prefs.getBoolean("sensors.ble.watch", false);
		searchWatchBLE(value);
		value = prefs.getBoolean("sensors.ble.cyrotia.moto", false);
		searchCyrotiaMotoBLE(value);
		value = prefs.getBoolean("sensors.ble.cadence", false);
		searchCadenceBLE(value);

		// demo account
		if (user != null){
			// The demo account gets the demo dialog at launch. Choosing to start a track does
			// nothing there; only login or registration act.
			if (user.getUserId().equals("22")) {
				createDialogForDemo(false);
			}
		}
		// Screen-on, screen-off and unlock events drive the lock-screen widget. All three
		// receivers registered here are unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SCREEN_ON");
		filter.addAction("android.intent.action.SCREEN_OFF");
		filter.addAction("android.intent.action.USER_PRESENT");
		registerReceiver(notificationReceiver, filter);

		IntentFilter filterGetIdTrack = new IntentFilter();
		filterGetIdTrack.addAction(INTENT_RECEIVE_ID_TRACK);
		registerReceiver(getIdTrackReceiver, filterGetIdTrack);

		IntentFilter filterUpdateTrackList = new IntentFilter();
		filterUpdateTrackList.addAction(INTENT_UPDATE_TRACK_LIST);
		registerReceiver(updateTrackList, filterUpdateTrackList);

		// Counts launches in "count.running.app".
		int countApp = prefs.getInt("count.running.app", 0);
		SharedPreferences.Editor editor = prefs.edit();
		countApp++;
		editor.putInt("count.running.app", countApp);
		editor.commit();

		synthesizer = new Synthesizer(this, this);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Message polling starts now and repeats every 15 s until onDestroy.
		messagesUpdaterHandler.post(messagesUpdaterRunnable);

		// alt must exist before BFVService is built, because the service receives it along with
		// mHandler.
		setupAltitudes();
		varioService = new BFVService(this, mHandler, alt);

		// The auto-start extra is only logged here; onResume acts on it.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			boolean autoStart = extras.getBoolean(AUTO_START_INTENT, false);
			Log.d("ASSService", "autoStart:"+autoStart);
		}

		Uri data = getIntent().getData();
		if (data != null) {
			// A link whose only path segment starts with "track" opens that track. All non-digits
			// are dropped, so "track123" gives 123 and "track-45a" gives 45. With no digits,
			// parseInt throws before the dialog appears and nothing else happens.
			if (data.getPathSegments().size() == 1) {
				if (data.getLastPathSegment().startsWith("track")) {
					String trackIdDigits = data.getLastPathSegment().replaceAll("[^\\d]", "");
					try {
						Integer trackId = Integer.parseInt(trackIdDigits);
						waitLoadingProgressDialog = ProgressDialog.show(MainActivity.this, getString(R.string.track_loading_dialog_wait_title), getString(R.string.track_loading_dialog_wait_text), true);
						waitLoadingProgressDialog.setCancelable(true);
						new UriTrackLoader().execute(""+trackId);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}

		FlurryAgent.logEvent("Main_Screen");
	}


	/**
	 * Runs after the permission request from onCreate. The vario location manager is set up only
	 * if fine location is now granted, while LogService is set up again whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_FOR_PERMISSIONS:
				if (canAccessLocation()) {
					if (varioService != null){
						varioService.setUpLocationManager();
					}
				}
				if (mBoundService != null) {
					mBoundService.setUpLogService();
				}
				break;
		}
	}

	/**
	 * The menu is rebuilt on every preparation, so signing in or out switches between the guest
	 * menu and the personal menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "from on prepare.");
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		if (user == null) {
			inflater.inflate(R.menu.main, menu);
		} else {
			inflater.inflate(R.menu.user_personal_menu, menu);
		}
		return true;
	}

	/**
	 * Resumes a track from its start time in "yyyy-MM-dd HH:mm:ss". Elapsed seconds go out as
	 * INITTIME: a start at 10:00:00 read at 10:05:30 sends 330. Points logged for
	 * "current.track.id" are reloaded for LogService and the map, and the stored track row
	 * restores distance and spMax. An unparsable time leaves everything unchanged. user must be
	 * non-null.
	 */
	public void restartLogging(String startTime) {
		SimpleDateFormat dtTimestamp = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		try {
			Date stDate = dtTimestamp.parse(startTime);
			long now = (System.currentTimeMillis() / 1000);
			long st = stDate.getTime() / 1000;
			Intent intent = new Intent(INTENT_START_TRACKING);
			long elapsedSeconds = now - st;
			Log.d(TAG, "i: " + elapsedSeconds);
			intent.putExtra(INITTIME, elapsedSeconds);
			intent.putExtra("user.id", user.getUserId());
			String currentTrackId = "" + prefs.getInt("current.track.id", -1);
			Cursor cursor = db
					.getReadableDatabase()
					.rawQuery(
							"select * from log where id_track = ? ",
							new String[] {currentTrackId});
			ArrayList<IGeoPoint> points = new ArrayList<IGeoPoint>();
			while (cursor.moveToNext()) {
				// GeoPoint takes latitude first: column 3 is latitude, column 2 longitude.
				points.add(new GeoPoint(cursor.getDouble(3), cursor
						.getDouble(2)));
			}
			cursor.close();
			intent.putExtra(POINTS, points);
			// load some values from current track
			cursor = db.getReadableDatabase().rawQuery(
					"select * from track where id_track = ?", new String[] {currentTrackId});
			// Column 6 of the track row is sent as "distance" and column 7 restores spMax, so the
			// maximum speed carries over the restart.
			if (cursor.moveToFirst()) {
				intent.putExtra("distance", cursor.getFloat(6));
				spMax = cursor.getFloat(7);
          	}
			cursor.close();
			sendBroadcast(intent);
			mapComponents.getTrack().addPoints(points);

			isLogging = true;
			prefs.edit().putBoolean("logger.running", true).commit();
			currentFragment.getStartStopBtn().setChecked(true);
			actionBar.getIndexesTab().setChecked(true);
		} catch (ParseException e) {
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		FlurryAgent.endTimedEvent("Main_Screen");
	}

	/**
	 * While logging, leaving first asks whether to stop. Yes stops the track and finishes through
	 * the superclass; No rechecks both start controls.
	 */
	@Override
	public void finish() {
		if (isLogging) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.qs)
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									stopTrack();
									MainActivity.super.finish();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									currentFragment.getStartStopBtn()
											.setChecked(true);
									actionBar.getIndexesTab().setChecked(true);
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			super.finish();
		}
	}

	private void changeStatusLogging() {
		
		// если при запущенном трекинге пользователь кликает по
        // кнопке "запустить", мы сбрасываем паузу и меняем состояние этой кнопки
		if (currentFragment != null) {
			// Runs only when a current fragment exists, and touches the pause state only while
			// LogService is bound.
			currentFragment.getStartStopBtn().setChecked(isLogging);
			if (actionBar != null) {
				actionBar.getIndexesTab().setChecked(isLogging);
			}
			isManualPaused = prefs.getBoolean("logger.manual.paused", false);
			Log.d(TAG, "isManualPaused:"+isManualPaused);
			if (mBoundService != null) {
				if (isManualPaused) {			
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("logger.manual.paused");
					editor.commit();
					mBoundService.setManualPause(false);
					isManualPaused = false;
					if (currentFragment != null) {
						currentFragment.getStartStopBtn().setPaused(false);
					}
					if (actionBar != null) {
						actionBar.getIndexesTab().setPaused(false);
					}
				}
			}
		}
	}

	/**
	 * While recording, asks whether to stop. Without a signed-in user the start page opens, for
	 * login or registration. The demo account gets the demo dialog; anyone else starts through
	 * beforeStartTrack.
	 */
	private void checkGPSAndWorkWithLogging() {
		if (isLogging) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.qs)
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									stopTrack();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									currentFragment.getStartStopBtn()
											.setChecked(true);
									actionBar.getIndexesTab().setChecked(true);
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (user == null) {
			startActivity(new Intent(this, StartPageActivity.class));
		} else if (user.getUserId().equals("22")) {
			createDialogForDemo(true);
		} else {
			beforeStartTrack();
		}
	}

	// offers to open the location settings
	private void buildAlertMessageNoGps() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.qs_gps).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						startActivity(new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Stops recording. Both start controls and the stored flags are cleared before the broadcast,
	 * which carries the user id, so user must be non-null. Task flags and tasksResponse are reset
	 * so the next track checks tasks again; spMax restarts at 0 and distanceToSpeech at 1, so the
	 * first kilometre is announced again.
	 */
	public void stopTrack() {
		currentFragment.getStartStopBtn().setChecked(false);
		actionBar.getIndexesTab().setChecked(false);
		isLogging = false;
		isManualPaused = false;
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("logger.running");
		editor.remove("logger.manual.paused");
		editor.commit();
		if (mapComponents != null) {
			mapComponents.setEndPoint();
		}
		Intent intent = new Intent(INTENT_STOP_TRACKING);
		intent.putExtra("user.id", user.getUserId());
		sendBroadcast(intent);
		isTaskCancel = false;
		isTaskChecked = false;
		isTaskChecking = false;
		tasksResponse = null;
		spMax = 0;
		distanceToSpeech = 1;
		if (isCompare) {
			mapComponents.clear();
			isCompare = false;
		}
		if (currentFragment != null) {
			IndexAccess iAccess = currentFragment.getAccessIndex();
			if (iAccess != null){
				ImageView iShareButton = iAccess.getShareTrackButton();
				if (iShareButton != null){
					iShareButton.setVisibility(View.GONE);
				}
			}
		}
		int taskId = -1;
		// getInt throws ClassCastException when the key holds another type; the catch then keeps
		// taskId at -1.
		try {
			taskId = prefs.getInt("track.info.task.id", -1);
		} catch (Exception e){}
		Log.d(TAG, "taskid:" + taskId);
		// Only a positive task id, stored when a task was linked in onLoaded, opens the status
		// dialog. The id is then removed so the next track does not reuse it.
		if (taskId > 0) {
			showStatusDialog(taskId);
		}
		editor.remove("track.info.task.id");
		editor.commit();
	}

	/**
	 * Loads the countdown length only when delayed start is on. A bad value leaves delayedSeconds
	 * as it was, which is 0 after any finished countdown. The runnable is posted at once, so with
	 * 0 the track starts immediately.
	 */
	public void beforeStartTrack() {
		if (prefs.getBoolean(getString(R.string.key_delayed_start),
				Boolean.parseBoolean(getString(R.string.val_delayed_start)))) {

			try {
				delayedSeconds = Integer.parseInt(prefs.getString(
						getString(R.string.key_delayed_start_seconds),
						getString(R.string.val_delayed_start_seconds)));
			} catch (Exception e) {
			}
		}
		delayedStartUpdaterHandler.post(delayedStartUpdaterRunnable);
	}
	
	/**
	 * Starts a fresh track. INITTIME 0 marks no elapsed time, unlike restartLogging. The previous
	 * track is cleared from the map and spMax is reset. user must be non-null for the broadcast.
	 */
	private void startTrack() {
		currentFragment.getStartStopBtn().setChecked(true);
		actionBar.getIndexesTab().setChecked(true);
		isLogging = true;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("logger.running", true);
		editor.commit();
		Intent intent = new Intent(INTENT_START_TRACKING);
		intent.putExtra(INITTIME, 0);
		intent.putExtra("user.id", user.getUserId());
		sendBroadcast(intent);
		mapComponents.clearPreviousTrack();
		spMax = 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleOptionsItemSelected(item.getItemId());
	}

	/**
	 * Maps a menu item id to its screen or action and always reports it handled; unknown ids do
	 * nothing.
	 */
	public boolean handleOptionsItemSelected(int itemId) {
		switch (itemId) {
			case R.id.about:
				Utils.showAboutDialog(this);
				break;
			case R.id.exit:
				exitFromApp();
				break;
			case R.id.friends:
				showUserList(0);
				break;
			case R.id.messages:
				showMessages();
				break;
			case R.id.logout:
				logout(0);
				break;
			case R.id.tasks_today:
				startTasksTodayActivity();
				break;
			case R.id.multisport:
				showMultiSportResult();
				break;
			case R.id.stat_tracks:
				startStatTrackActivity();
				break;
			case R.id.upcoming_events:
				showUpcomingEvents();
				break;
			case R.id.search_users:
				startSearchActivity();
				break;
			case R.id.send_feedback:
				showFeedbackForm();
				break;
			case R.id.add_track_manual:
				showAddTrackManualForm();
				break;
			case R.id.near_users:
				showUserList(1);
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Current track id from LogService, or null while the service is not bound.
	 */
	private String getTrackId() {
		String idTrack = null;
		if (mBoundService != null) {
			idTrack = mBoundService.getIdTrack();
		}
		return idTrack;
	}
	
	/**
	 * Previous track id, read by the status dialog that opens after stopTrack.
	 */
	private String getPreviousTrackId() {
		String idTrack = null;
		if (mBoundService != null) {
			idTrack = mBoundService.getPreviousIdTrack();
		}
		return idTrack;
	}

	/**
	 * A missing or non-numeric id leaves the Track without an id. The dialog opens only when the
	 * track list fragment exists.
	 */
	private void showShareDialog() {
		Track tr = new Track();
		try {
			tr.setIdTrack(new Integer(mBoundService.getIdTrack()));
			tr.setOnline(true);
		} catch (NumberFormatException ex) {
		}
		tr.setType(sportType);
		if (tracksFragment != null) {
			tracksFragment.showDialog(tr, true, this);
		}
	}

	/**
	 * The link is the base followed by the id: id "123" gives CYROTIA_TRACK_LINK followed by
	 * "123". Nothing is copied while no id is known.
	 */
	private void copyLinkToClipboard() {
		String idTrack = getTrackId();
		if (idTrack != null) {
			String text = CYROTIA_TRACK_LINK + idTrack;
			Utils.copyLinkToClipboard(this, text);
		}
	}

	/**
	 * Refused while logging. Otherwise every preference is cleared, not only the user's, stored
	 * messages are deleted, and the map is cleared if a saved track is selected. activityType 0
	 * opens the start page, 1 login and 2 registration. The flags clear the task, so Back does not
	 * return here.
	 */
	private void logout(int activityType) {
		if (isLogging) {
			Utils.showErrorDialog(MainActivity.this,
					R.string.message_track_is_run, null);
		} else {
			user = null;
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();

			Toast.makeText(MainActivity.this, R.string.logouted,
					Toast.LENGTH_LONG).show();

			db.getWritableDatabase().execSQL("delete from message");
			Track selectedTrack = tracksFragment.getSelectedTrack();

			if (selectedTrack != null) {
				Log.d(TAG, "after remove");
				mapComponents.clear();
			}

			Intent i = null;
			switch (activityType) {
				case 0:
                    i = new Intent(MainActivity.this, StartPageActivity.class);
					break;
				case 1:
					FlurryAgent.logEvent("Login_From_Demo");
					i = new Intent(MainActivity.this, LoginActivity.class);
					break;
				case 2:
					FlurryAgent.logEvent("Reg_From_Demo");
					i = new Intent(MainActivity.this, RegistrationActivity.class);
					break;
			}
			
			if (i != null) {
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
		}
	}

	/**
	 * Group 0 comes from the friends menu item and 1 from the nearby-users item; the search screen
	 * passes 2. All share FRIEND_ACTIVITY.
	 */
	private void showUserList(int group) {
		Intent i = new Intent(MainActivity.this, UsersActivity.class);
		i.putExtra("groups", group);
		startActivityForResult(i, FRIEND_ACTIVITY);
	}

	private void showMultiSportResult(){
		Intent i = new Intent(MainActivity.this, MultiSportResultActivity.class);
		startActivityForResult(i, FRIEND_ACTIVITY);
	}


	// Feedback Activity
	private void showFeedbackForm(){
		Intent i = new Intent(MainActivity.this, Activity_Leave_Feedback.class);
		startActivity(i);
	}

	// AddTrackManual Activity
	public void showAddTrackManualForm(){
		Intent i = new Intent(MainActivity.this, AddTrackManualActivity.class);
		startActivity(i);
	}

	// Task Activity
	private void showTask(Intent data) {
		Intent i = new Intent(MainActivity.this, TaskActivity.class);
		i.putExtras(data);
		startActivity(i);
	}

	// Upcoming Events Activity
	private void showUpcomingEvents() {
		Intent i = new Intent(MainActivity.this, EventsActivity.class);
		startActivity(i);
	}

	// Messages Activity
	private void showMessages() {
		Intent i = new Intent(MainActivity.this, MessagesActivity.class);
		startActivity(i);
	}
	
	/**
	 * Exit is refused while a track is recording; otherwise it goes through finish.
	 */
	private void exitFromApp() {
		if (isLogging) {
			Utils.showErrorDialog(MainActivity.this,
					R.string.message_track_is_run, null);
		} else {
			finish();
		}
	}

	private void startSearchActivity(){
		Intent i = new Intent(MainActivity.this, SearchUsersActivity.class);
		i.putExtra("groups", 2);
		startActivityForResult(i, FRIEND_ACTIVITY);
	}

	private void startStatTrackActivity(){
		Intent i = new Intent(this, StatTrackActivity.class);
		startActivity(i);
	}

	private void startTasksTodayActivity(){
		Intent i = new Intent(this, TasksActivity.class);
		startActivityForResult(i, MainActivity.TASKS_ACTIVITY);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * A Google+ share only shows a toast. A photo result is handled next, and all remaining cases
	 * need a non-null data intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == GOOGLEPLUS_REQUEST_CODE && resultCode == RESULT_OK) {
			Toast.makeText(this, getString(R.string.post_published),
					Toast.LENGTH_LONG).show();
		} else {

			//For change photo name
			if (requestCode == TAKE_PHOTO_CODE) {
				// Handled before the data check because it needs only lastFilenamePhoto. Only
				// while logging is the photo logged and uploaded; otherwise the name stays for a
				// later result.
				Log.d(TAG, "from take photo code");
				if (resultCode == RESULT_OK) {
					if (isLogging) {
						Log.d(TAG, "Pic saved");

						if (lastFilenamePhoto != null) {
							// The photo is logged as "PHT;<name>" and uploaded, then the name is
							// cleared so one photo is sent only once.
							LogService.toFile("PHT;" + lastFilenamePhoto, this);

							AsyncTask<String, Void, Boolean> task = new UploadPhotoTask(this, user, lastFilenamePhoto);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								task.execute();
							}
							lastFilenamePhoto = null;
						}
					}
				}
			}

			if (data != null) {
			SharedPreferences.Editor editor = prefs.edit();

			switch (requestCode) {
				case FRIEND_ACTIVITY:
					if (data.hasExtra(FRIENDS)) {
						// removeCallbacks before post keeps a single friends-path loop running
						// when the selection changes.
						selectedFriends = data.getParcelableArrayListExtra(FRIENDS);
						friendsPathHandler.removeCallbacks(friendsPathRunnable);
						friendsPathHandler.post(friendsPathRunnable);
					}
					break;
				case SPORT_TYPE_ACTIVITY:
					// The chosen type is saved as "last.activity", so the next onCreate restores
					// it.
					sportType = data.getStringExtra(SPORT_TYPE_KEY);
					Log.d(TAG, "sportType = " + sportType);
					changeSportType(sportType);
					editor.putString("last.activity", sportType);
					editor.commit();
					break;
				case INFO_TYPE_ACTIVITY:
					// selectedIndex comes from chooseIndex. A visible map fragment replaces its
					// index without interval settings. Otherwise the current fragment also gets
					// the interval settings, and changeMeasureSpeed(-1) puts the speed unit on the
					// new index.
					data.getIntExtra(INFO_TYPE_POSITION, 0);
					String sType = data.getStringExtra(INFO_TYPE_TYPE);
					if (sType != null) {
						Utils.INFO_TYPE type = Utils.INFO_TYPE.valueOf(sType);

						if (mapFragment != null && mapFragment.isVisible()) {
							mapFragment.replaceIndex(selectedIndex, type, sportType, true, this, true, null, null);
						} else if (currentFragment != null && currentFragment.isVisible()) {
							String typeInterval = data.getStringExtra(INFO_TYPE_TYPE_INTERVAL);
							String valueInterval = data.getStringExtra(INFO_TYPE_VALUE_INTERVAL);
							currentFragment.replaceIndex(selectedIndex, type, sportType, false,
									this, !(currentFragment instanceof Fragment_Variometr), typeInterval, valueInterval);
							changeMeasureSpeed(-1);
						}
					}
					break;

				case TASKS_ACTIVITY:
					showTask(data);
					break;
				case REQUEST_CONNECT_DEVICE:
					// When DeviceListActivity returns with a device to connect
					if (resultCode == RESULT_OK) {
						// Get the device MAC address
						Log.d(TAG, "from connect device");
						// The vario address is also saved as "sensors.bfv.address", which
						// searchBfvBLE reads to reconnect.
						String address = data.getExtras().getString(
								DeviceListActivity.EXTRA_DEVICE_ADDRESS);
						// Get the BluetoothDevice object
						if (address != null && varioService != null) {
							device = mBluetoothAdapter.getRemoteDevice(address);
							// Attempt to connect to the device
							varioService.connect(device);
							if (bfvPreference != null) {
								bfvPreference.setSummary(address);
							}
							editor.putString("sensors.bfv.address",
									address);
							editor.commit();
						}
					}
					break;

				case DEVICE_SCAN_ACTIVITY:
					String deviceName = data.getStringExtra(DEVICE_NAME);
					String deviceAddress = data
							.getStringExtra(DEVICE_ADDRESS);
					String deviceType = data
							.getStringExtra(DEVICE_TYPE);

					Log.d(TAG, "device address: " + deviceAddress);
					Log.d(TAG, "device name: " + deviceName);
					Log.d(TAG, "device type: " + deviceType);
					String prefDeviceName = null;
					String prefDeviceAddress = null;
					// deviceType is the sensor's switch key and picks which name and address
					// preference pair is written; an unknown type writes nothing.
					if (deviceType.equals("sensors.ble.hr")) {
						if (hrPreference != null) {
							hrPreference.setSummary(deviceName);							
						}
						prefDeviceName = "sensors.ble.hr.device.name";
						prefDeviceAddress = "sensors.ble.hr.device.address";						
					} else if (deviceType.equals("sensors.ble.cyclaid")) {
						if (cyclaidPreference != null) {
							cyclaidPreference.setSummary(deviceName);
						}
						prefDeviceName = "sensors.ble.cyclaid.device.name";
						prefDeviceAddress = "sensors.ble.cyclaid.device.address";
						// The cyclaid service is started again at once so it connects to the newly
						// chosen address.
						searchCyclaidBLE(true);
					} else if (deviceType.equals("sensors.ble.pedometer")) {
						if (pedometerPreference != null) {
							pedometerPreference.setSummary(deviceName);
						}
						prefDeviceName = "sensors.ble.pedometer.device.name";
						prefDeviceAddress = "sensors.ble.pedometer.device.address";
					} else if (deviceType.equals("sensors.ble.watch")) {
						if (watchPreference != null) {
							watchPreference.setSummary(deviceName);
						}
						prefDeviceName = "sensors.ble.watch.device.name";
						prefDeviceAddress = "sensors.ble.watch.device.address";
					} else if (deviceType.equals("sensors.ble.cyrotia.moto")) {
						if (cyrotiaMotoPreference != null) {
							cyrotiaMotoPreference.setSummary(deviceName);
						}
						prefDeviceName = "sensors.ble.cyrotia.moto.device.name";
						prefDeviceAddress = "sensors.ble.cyrotia.moto.device.address";
					} else if (deviceType.equals("sensors.ble.cadence")) {
						if (cadencePreference != null) {
							cadencePreference.setSummary(deviceName);
						}
						prefDeviceName = "sensors.ble.cadence.device.name";
						prefDeviceAddress= "sensors.ble.cadence.device.address";
					}
					if (prefDeviceName != null){
						editor.putString(prefDeviceName, deviceName);
						editor.putString(prefDeviceAddress, deviceAddress);
						editor.commit();
					}
					break;
				case STATISTIC_ACTIVITY:
					// Compare loads the track by id for the current user, draws it alone on the
					// map and sets isCompare; an id of 0 does nothing.
					int code = data.getIntExtra(STATISTIC_ACTIVITY_CODE,
							STATISTIC_ACTIVITY_CODE_ANOTHER);
					if (code == STATISTIC_ACTIVITY_CODE_CHANGE_TYPE
							|| code == STATISTIC_ACTIVITY_CODE_DELETE) {
						if (tracksFragment != null) {
							if (tracksFragment.getLVTracks() != null) {
								tracksFragment.updateTrackList();
							}
						}
					} else if (code == STATISTIC_ACTIVITY_CODE_COMPARE) {
						int trackIdForCompare = data.getIntExtra(
								STATISTIC_ACTIVITY_TRACKID, 0);
						if (trackIdForCompare != 0) {
							Track selectedTrack = Mapper.getTrackById(this,
									"" + trackIdForCompare, user.getUserId());

							if (selectedTrack != null) {
								mapComponents.clear();
								mapComponents.addTrack(selectedTrack, user,
										false);
								isCompare = true;
							}
						}
					}
					break;
				case TRAINING_ACTIVITY:
					// Refreshes the training preference summary when the training screen returns.
					if (trainingPreference != null) {
						trainingPreference.setSummary(Utils
								.getTrainingSummary(this));
					}
					break;
			}
			}
		}
	}

	private void changeSportType(String sType) {
		changeSportType(sType, false);
	}

	/**
	 * Rebuilds the main fragment for a sport type. The icon is "ic_tr_" plus the type ("run" gives
	 * ic_tr_run) and falls back to ic_tr_walk. The category picks the fragment and the preference
	 * for the default access. The listeners are attached to each new fragment, the category
	 * ordinal is stored, and the start controls and units are set from the current state.
	 * fromDisplayStat true skips switching to the indexes tab.
	 */
	private void changeSportType(String sType, boolean fromDisplayStat) {
		int iconId;
		Log.d(TAG, "sType = " + sType);
		iconId = this.getResources().getIdentifier("ic_tr_" + sType,
				"drawable", this.getPackageName());
		if (iconId == 0) {
			iconId = R.drawable.ic_tr_walk;
		}
		String access = "";
		iScrType = Utils.getSportTypeCategory(sType, this);
		Log.d(TAG, "iScrType = " + iScrType);
		switch (iScrType) {
			case PERSONAL:
			case NO_GPS:
				currentFragment = Fragment_Four_Rows.newInstance(iconId, sType);
				access = prefs.getString("access.personal", "access_public");
				break;
			case AIR:
				// AIR shows the variometer only when "variometr.screen" is on. Its redraw loop
				// starts here and ends by itself when another fragment takes over.
				if (prefs.getBoolean("variometr.screen", false)) {
					currentFragment = Fragment_Variometr.newInstance(iconId, sType);
					varioUpdaterHandler.postDelayed(varioUpdaterRunnable, UPDATER_VARIOMETR_INTERVAL);
				}
				else {
					currentFragment = Fragment_Four_Rows.newInstance(iconId, sType);
				}
				access = prefs.getString("access.air", "access_public");
				break;
			case TECH:
				currentFragment = Fragment_Three_Rows.newInstance(iconId, sType);
				access = prefs.getString("access.tech", "access_public");
				break;
			case WATER:
				currentFragment = Fragment_Three_Rows.newInstance(iconId, sType);
				access = prefs.getString("access.water", "access_public");
				break;
		}
		currentFragment.setStartStopClickListener(mStartStopListener);
		currentFragment.setStartPauseClickListener(mStartPauseListener);

		currentFragment.setStopClickListener(mStopClickListner);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sport.type.category", iScrType.ordinal());
		editor.commit();

		if (!fromDisplayStat) {
			onIndexesTabSelected();
		}
		if (currentFragment.getStartStopBtn() != null) {
			currentFragment.getStartStopBtn().setChecked(isLogging);
		}
		if (currentFragment.getStartPauseBtn() != null) {
			currentFragment.getStartPauseBtn().setPaused(isManualPaused);
			currentFragment.getStartPauseBtn().setChecked(isManualPaused);
		}
		if (actionBar != null && actionBar.getIndexesTab() != null) {
			actionBar.getIndexesTab().setChecked(isLogging);
		}
		// Water sports always use knots.
		if (iScrType == Utils.SPORT_TYPE_CATEGORY.WATER) {
			changeMeasureSpeed(R.string.knot);
		} else {
			changeMeasureSpeed(R.string.km_hours);
		}		
		// During a track, the category's default access becomes the track's access and LogService
		// is told that the settings changed.
		if (isLogging && mBoundService != null) {
				editor.putString("track.access", access);
				editor.commit();
				mBoundService.setTrackSettingsChanged(true);
		}
        db.updateTypeForCurrentTrack(sportType);
        IndexAccess aIndex = currentFragment.getAccessIndex();
		if (aIndex != null){
            aIndex.setAccessIcon(getAccess(fromDisplayStat, false));
        }
	}

	/**
	 * LogService and the sensor services stop only when no track is recording, so a running track
	 * continues without the activity; "track.id" is removed in that case. Receivers, bindings and
	 * the polling runnables are released in both cases.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (wl != null) {
			wl.release();
		}
		if (timeTimer != null) {
			timeTimer.cancel();
		}
		if (!isLogging) {
			stopService(new Intent(this, LogService.class));
			searchHrBLE(false);
			searchCyclaidBLE(false);
			searchPedometerBLE(false);
			searchWatchBLE(false);
			searchCyrotiaMotoBLE(false);
			searchCadenceBLE(false);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("track.id");
			editor.commit();
		}

		unbindService(mConnection);
		varioUpdaterHandler.removeCallbacks(varioUpdaterRunnable);
		if (notificationReceiver != null) {
			unregisterReceiver(notificationReceiver);
		}
		if (getIdTrackReceiver != null) {
			unregisterReceiver(getIdTrackReceiver);
		}

		if (updateTrackList != null) {
			unregisterReceiver(updateTrackList);
		}
		lastUserCoordsUpdaterHandler
				.removeCallbacks(lastUserCoordsUpdaterRunnable);
		messagesUpdaterHandler.removeCallbacks(messagesUpdaterRunnable);
		friendsPathHandler.removeCallbacks(friendsPathRunnable);
	}

	/**
	 * LogService is started on every resume and bound with flags 0, so the binding never creates
	 * the service itself. An auto-start extra schedules startTrack after 5000 ms and is then
	 * removed, so it fires once.
	 */
	@Override
	protected void onResume() {
		startLogService();
		bindService(gpsLoggerServiceIntent, mConnection, 0);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			boolean autoStart = extras.getBoolean(AUTO_START_INTENT, false);
			Log.d("ASSService", "autoStart2:"+autoStart);
			if (autoStart){
				getIntent().removeExtra(AUTO_START_INTENT);
				autoStartHandler.postDelayed(autoStartRunnable,
						AUTO_START_DELAY);				
			}
		}
		super.onResume();
	}

	/**
	 * Formats one index from LogService. Each type yields a value string and sometimes a measure;
	 * the value is then split at '.' into the integer and fraction views, so "12.3" becomes "12"
	 * and ".3", and "--" becomes "--" and "". It is called only from displayCurrentParameters,
	 * after mBoundService was checked. NONE returns before the category lookup.
	 */
	private void changeDataByType(Index index) {
		String value = "";
		String measure = null;
		int textColor = 0;
		switch (index.getType()) {
		case TIME:
			Date now = new Date();
			value = tFormat.format(now);
			measure = tSecondsFormat.format(now);
			break;
		// Distance is divided by 1000 and rounded half up to one decimal: 12345 gives "12.3".
		case DISTANCE:
			float distance = mBoundService.getDistance();
			boolean isSpeech = prefs.getBoolean(getString(R.string.key_speech), false);
			// For speech, the same rounding is turned into an int. 1960 gives 1.96, then 2.0, then
			// 2, so "2" is spoken once when distanceToSpeech is 2, and the counter moves to 3.
			if (isLogging && isSpeech) {
				BigDecimal bd = new BigDecimal(distance / 1000);
				int valueToSpeech = bd.setScale(1, BigDecimal.ROUND_HALF_UP).intValue();
				if (valueToSpeech == distanceToSpeech){
					String text = ""+distanceToSpeech;
					synthesizer.speak(text, Locale.getDefault());
					distanceToSpeech++;
				}
			}
			distance = distance / 1000;
			BigDecimal bd = new BigDecimal(distance);
			value = bd.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
			break;
		// Speed is divided by coSpeed, and the decimal is dropped when the raw speed exceeds 10.
		// 7.4 shows "7.4", 25.3 shows "25", and 18.52 shown in knots gives "10".
		case SPEED:
			float speed = mBoundService.getSpeed();
			bd = new BigDecimal(speed / coSpeed);
			int scale = 1;
			if (speed > 10) {
				scale = 0;
			}
			value = bd.setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
			break;
		case SP_MAX:
			bd = new BigDecimal(spMax / coSpeed);
			value = bd.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
			break;		
		// Average speed is kilometres times 3600 divided by getLTime(), in the current unit: 5000
		// and 1800 give 10.0. Before any time has passed it shows "0.0".
		case SP_AVG:
			if (mBoundService.getLTime() > 0) {
				float disAvg = mBoundService.getDistance() / 1000;
				bd = new BigDecimal(disAvg * 60 * 60 / mBoundService.getLTime()
						/ coSpeed);
				value = bd.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
			} else {
				value = "0.0";
			}
			break;
		// Calories are 0.9 × weight × kilometres, and only for sport types in
		// SPORT_TYPE_FOR_CALORIES: weight 75 and 10 km give "675.0". Other types show "0.0".
		case CAL:
			if (Utils.SPORT_TYPE_FOR_CALORIES.contains(sportType)) {
				float disCal = mBoundService.getDistance() / 1000;
				int weight = DEFAULT_WEIGHT_USER;
				if (user != null) 
					weight = user.getWeight();
				bd = new BigDecimal(0.9 * weight * disCal);
				value = bd.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
			} else {
				value = "0.0";
			}
			break;
		case TRACK_TIME:
			String[] humanTime = Utils.getHumanTime(mBoundService.getLTime(), 99);
			value = humanTime[0];
			measure = humanTime[1];
			break;
		case ALT:
			bd = new BigDecimal(mBoundService.getAltitude());
			value = bd.setScale(0, BigDecimal.ROUND_HALF_UP).toString();
			break;
		case ALT_REL:
			bd = new BigDecimal(
					mBoundService.getAltitude() - mBoundService.getFirstAltitude());
			value = bd.setScale(0, BigDecimal.ROUND_HALF_UP).toString();
			break;
		case VAR:
			bd = new BigDecimal(mBoundService.getVario());
			bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
			// The sign is added by hand around the absolute value, and a value that rounds to zero
			// gets none: 1.26 shows "+1.3" and -0.04 shows "0.0".
			String sign = "+";
			if (bd.doubleValue() == 0) {
				sign = "";
			} else if (bd.doubleValue() < 0) {
				sign = "-";
			}
			value = sign + bd.abs().toString();
			break;
		case HEADING:
			bd = new BigDecimal(mBoundService.getHeading());
			value = bd.setScale(0, BigDecimal.ROUND_HALF_UP).toString();
			break;
		case TEMPERATURE:
			// Temperatures at or below -1000 show "--".
			if (mBoundService.getTemperature() > -1000) {
				bd = new BigDecimal(mBoundService.getTemperature());
				value = bd.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
			} else {
				value = "--";
			}
			break;
		case PRESSURE:
			bd = new BigDecimal(mBoundService.getPressure());
			value = bd.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
			break;
		// Unlike VAR, this value and VAR_BFV get "+" for zero.
		case VAR_SPUTNIK:
			bd = new BigDecimal(mBoundService.getSputnikVario());
			bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
			String signSputnik = "+";
			if (bd.doubleValue() < 0) {
				signSputnik = "-";
			}
			value = signSputnik + bd.abs().toString();
			break;
		case VAR_BFV:
			// The barometric vario needs a vario service that reports pressure and is read from
			// dampedVario.
			if (varioService != null && varioService.hasPressure()) {
				bd = new BigDecimal(dampedVario.getValue());
				bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
				String signBfv = "+";
				if (bd.doubleValue() < 0) {
					signBfv = "-";
				}
				value = signBfv + bd.abs().toString();
			} else {
				value = "--";
			}
			break;		
		case ALT_SPUTNIK:
			bd = new BigDecimal(mBoundService.getSputnikAlt());
			value = bd.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
			break;
		case HR_ZEPHYR:
			int hr = mBoundService.getHR();
			// Readings below 20 show "--". While the HR switch is on, textColor takes hrColor, and
			// hrColor toggles between -1 (opaque white as an ARGB int) and the index_text colour,
			// so the dash blinks each tick. textColor stays 0 for the other types, which leaves
			// their colour untouched.
			if (hr < 20) {
				value = "--";
				// blinks the value while the sensor gives no data
				boolean isHr = prefs.getBoolean("sensors.ble.hr", false);
				if (isHr) {
					textColor = hrColor;
					if (hrColor == -1){
						hrColor = getResources().getColor(
								R.color.index_text);
					} else {
						hrColor = -1;
					}
				} else {
					textColor = getResources().getColor(
							R.color.index_text);					
				}
			} else {
				textColor = getResources().getColor(
						R.color.index_text);
				bd = new BigDecimal(Math.abs(hr));
				value = bd.setScale(0, BigDecimal.ROUND_HALF_UP).toString();
			}
			break;
		case HR_MAX:
			int hrMax = mBoundService.getMaxHR();
			if (hrMax < 20) {
				value = "--";
			} else {
				bd = new BigDecimal(Math.abs(hrMax));
				value = bd.setScale(0, BigDecimal.ROUND_HALF_UP).toString();
			}
			break;
		case HR_AVG:
			int hrAvg = mBoundService.getAvgHR();
			if (hrAvg < 20) {
				value = "--";
			} else {
				bd = new BigDecimal(Math.abs(hrAvg));
				value = bd.setScale(0, BigDecimal.ROUND_HALF_UP).toString();
			}
			break;
		case VLT:
			if (mBoundService.getVoltage() < 0){
				value = "--";
			} else {
				value = "" + mBoundService.getVoltage();
			}
			break;
		case CHT:
			bd = new BigDecimal(mBoundService.getCht());
			bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
			value = bd.toString();
			// On the variometer screen the value is also sent, rounded to a whole number, to its
			// dial.
			if (currentFragment instanceof Fragment_Variometr) {
				bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
				((Fragment_Variometr) currentFragment).setChtValue(bd
						.toString());
			}
			break;
		case EGT:
			bd = new BigDecimal(mBoundService.getEgt());
			bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
			value = bd.toString();
			if (currentFragment instanceof Fragment_Variometr) {
				bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
				((Fragment_Variometr) currentFragment).setEgtValue(bd
						.toString());
			}
			break;
		case RPM:
			bd = new BigDecimal(mBoundService.getRpm());
			value = bd.setScale(0, BigDecimal.ROUND_HALF_UP).toString();			
			break;
		case HUMIDITY:
			if (mBoundService.getHumidity() >= 0) {
				bd = new BigDecimal(mBoundService.getHumidity());
				value = bd.setScale(0, BigDecimal.ROUND_HALF_UP).toString();
			} else {
				value = "--";
			}
			break;
		case PACE:
			if (mBoundService.getSpeed() > 0) {
				// Pace is 1 / (speed / 60), so speed 12 gives 5, which Utils.convertPace formats.
				// Zero speed shows "--" instead of dividing by zero.
				float pace = 1.0f / (mBoundService.getSpeed() / 60);
				value = Utils.convertPace(pace);
			} else {
				value = "--";
			}
			break;
		case PACE_AVG:
			if (mBoundService.getLTime() > 0) {
				float disAvg = mBoundService.getDistance() / 1000;
				// Average pace uses the same distance-over-time ratio divided by 60: 5000 and 1800
				// give about 0.167, so the pace passed on is 6.
				float speedAvg = (disAvg * 60 * 60 / mBoundService.getLTime() / 60);
				if (speedAvg > 0) {
					value = Utils.convertPace(1f / speedAvg);
				} else {
					value = "--";
				}
			} else {
				value = "--";
			}
			break;
		case PACE_MAX:
			if (spMax > 0) {
				float pace = 1.0f / (spMax / 60);
				value = Utils.convertPace(pace);
			} else {
				value = "--";
			}
			break;
		case RANGE:
			float range = mBoundService.getRange() / 1000;
			bd = new BigDecimal(range);
			value = bd.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
			break;
		case RANGE_MAX:
			float maxRange = mBoundService.getMaxRange() / 1000;
			bd = new BigDecimal(maxRange);
			value = bd.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
			break;
		case __AVG_PACE:
			// Interval indexes look their value up under a key
			// "<type>,<typeInterval>,<valueInterval>"; interval type a with value b gives
			// "__AVG_PACE,a,b".
			String indexPace = "__AVG_PACE"+","+ index.getTypeInterval()+","+index.getValueInterval();	
			float speedAvg = mBoundService.getIntervalValue(indexPace) / 60;
			if (speedAvg > 0){
				value = Utils.convertPace(1f/ speedAvg);
			} else {
				value = "--";
			}
			break;
		case __AVG_SP:
			String indexSp = "__AVG_SP"+","+ index.getTypeInterval()+","+index.getValueInterval();
			bd = new BigDecimal(mBoundService.getIntervalValue(indexSp));
			value = bd.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
			break;
		case __AVG_HR:
			String indexHr = "__AVG_HR"+","+ index.getTypeInterval()+","+index.getValueInterval();
			bd = new BigDecimal(mBoundService.getIntervalValue(indexHr));
			value = bd.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
			break;
		case WIND_SPEED:
			int wSpeed = mBoundService.getWindSpeed();
			if (wSpeed >= 0) {
				value="" + wSpeed;
			} else {
				value="--";
			}
			break;
		case WIND_DIR:
			int wDir = mBoundService.getWindDir();
			if (wDir >= 0){
				value = Utils.convertWindDirToString(this, wDir);
			} else {
				value = "--";
			}
			// The empty measure clears the unit label. Other non-time types leave measure null, so
			// the units set by changeMeasureSpeed remain.
			measure = "";
			break;
		case NONE:
			return;
		default:
			break;
		}
		Utils.INDEX_CATEGORY cat = Utils.INFO_TYPE_CATEGORY.get(index.getType());
		// Time-category indexes show the value and the measure directly, without splitting.
		if (cat.equals(Utils.INDEX_CATEGORY.TIME)) {
			index.getIntPart().setText(value);
			index.getFractionPart().setText(measure);
		} else {
			String[] values = value.split("\\.");
			if (values.length > 0) {
				index.getIntPart().setText(values[0]);				
			}
			if (index.getFractionPart() != null) {
				if (values.length > 1) {
					index.getFractionPart().setText("." + values[1]);					
				} else {
					index.getFractionPart().setText("");					
				}
			}
			if ((measure != null) && (index.getUnitPart() != null)) {
				index.getUnitPart().setText(measure);
			}
			if (textColor != 0) {
				index.getIntPart().setTextColor(
						textColor);
			}
		}
	}

	/**
	 * Called once a second from the timer. spMax follows the highest speed seen, even between
	 * tracks, and startTrack and stopTrack reset it. While logging, the pause state is reread from
	 * preferences so lock-screen changes appear. The indexes of both the current fragment and the
	 * map fragment are refreshed, so mapFragment must already exist.
	 */
	private void displayCurrentParameters() {
		if (mBoundService != null) {
			float speed = mBoundService.getSpeed();
			if (speed > spMax) {
				spMax = speed;
			}
			if (isLogging) {
                isManualPaused = prefs.getBoolean("logger.manual.paused", false);
				boolean pause = isManualPaused;
				autopauseInd.setChecked(pause);
				if (currentFragment != null && currentFragment.getStartStopBtn() != null) {
					currentFragment.getStartStopBtn().setPaused(pause);
				}
				if (actionBar != null && actionBar.getIndexesTab() != null) {
					actionBar.getIndexesTab().setPaused(pause);
				}
			}
			gpsInd.setChecked(mBoundService.isGps());
			netInd.setChecked(mBoundService.isNet());

			if (isCompare && isLogging) {
				mapComponents.compare(mBoundService.getLTime(),
						mBoundService.getDistance());
			}

			for (Index index : currentFragment.getIndexes()) {
				changeDataByType(index);
			}
			for (Index index : mapFragment.getIndexes()) {
				changeDataByType(index);
			}

			// The variometer screen's RPM, EGT and CHT dials are fed whole numbers on every tick,
			// whichever indexes are shown.
			if (currentFragment instanceof Fragment_Variometr) {
				BigDecimal rpm = new BigDecimal(mBoundService.getRpm());
				rpm = rpm.setScale(0, BigDecimal.ROUND_HALF_UP);
				((Fragment_Variometr) currentFragment).setRpmValue(rpm
						.toString());
				BigDecimal egt = new BigDecimal(mBoundService.getEgt());
				egt = egt.setScale(0, BigDecimal.ROUND_HALF_UP);
				((Fragment_Variometr) currentFragment).setEgtValue(egt
						.toString());
				BigDecimal cht = new BigDecimal(mBoundService.getCht());
				cht = cht.setScale(0, BigDecimal.ROUND_HALF_UP);
				((Fragment_Variometr) currentFragment).setChtValue(cht
						.toString());
			}
		} else {
			gpsInd.setChecked(false);
			netInd.setChecked(false);
		}
	}

	private void displayInfo() {
		displayCurrentParameters();
	}

	// refreshes the indexes and the map every second
	private void callTimerTask() {
		final Handler handler = new Handler();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				// The Timer runs on its own thread, so each tick posts to a Handler created on the
				// thread that called callTimerTask, the main thread in onCreate, which keeps view
				// updates on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mBoundService != null) {
							displayInfo();
							Location loc = mBoundService.getCurrentLocation();
							boolean manualPause = mBoundService.getManualPause();
							// The map and the user marker are not moved while there is no fix or
							// the track is manually paused.
							if (loc != null && !manualPause) {
								mapComponents.changeUserLocation(loc,
										mBoundService.getSpeed(), isLogging);
								if( map != null) {
									map.changeMap(loc,
											mBoundService.getHeading(), isLogging);
									map.invalidate();
								}
								// create draw line track operator
								if (isLogging && !mapComponents.isStart()) {
									// The track's start point is placed on the first fix after
									// logging begins, while isStart is still false.
									mapComponents.setStartPoint(loc);
								}

								boolean isDefined = prefs.getBoolean("track.info.task.user.already.define", false);

								// Tasks are checked only while logging, one request at a time, and
								// never after the user declined or a result was stored.
								// isTaskChecking stays true until onLoaded clears it.
								if (!isTaskChecked && isLogging && !isTaskChecking && !isTaskCancel && !isDefined) {
									isTaskChecking = true;
									AsyncTask<String, Void, Boolean> task = new CheckTasksTask(
											MainActivity.this,
											user,
											"" + mBoundService.getLatitude(),
											"" + mBoundService.getLongitude(),
											MainActivity.this);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									} else {
										task.execute();
									}
								}
							}
						}
					}
				});
			}
		};
		// First run at once, then every 1000 ms.
		timeTimer.schedule(doAsynchronousTask, 0, TIMER_INTERVAL);
	}

	private boolean isLogRunning() {
        return prefs.getBoolean("logger.running", false);
	}

	/**
	 * Needs setContentView first because views are looked up by id. It also fetches the analytics
	 * tracker from the application.
	 */
	private void initComponents() {
		cyrotiaActionBarView = findViewById(R.id.custom_action_bar_top);

		autopauseInd = new Indicator(this, R.id.ic_auto_pause,
				R.id.text_auto_pause, R.drawable.ic_actionbar_autopause_on,
				R.drawable.ic_actionbar_autopause_off);
		gpsInd = new Indicator(this, R.id.ic_gps, R.id.text_gps,
				R.drawable.ic_actionbar_gps_on, R.drawable.ic_actionbar_gps_off);
		netInd = new Indicator(this, R.id.ic_net, R.id.text_net,
				R.drawable.ic_actionbar_net_on, R.drawable.ic_actionbar_net_off);
		barBottom = (LinearLayout) findViewById(R.id.custom_action_bar_bottom);
		
		CyrotiaApplication application = (CyrotiaApplication) getApplication();
		mTracker = application.getDefaultTracker();
	}

	
	/**
	 * Builds the action bar with this activity as the tab listener and sizes the index area before
	 * any fragment is made. It then creates the map, settings and track list fragments, and
	 * reapplies the speed units now that mapFragment exists.
	 */
	private void initGUI() {
		actionBar = new CyrotiaActionBar(getApplicationContext(), cyrotiaActionBarView, this);
		actionBar.selectIndexesTab();

		calculateSizes();

		mapComponents = new MapComponents(this);
		mapFragment = Fragment_Map.newInstance(sportType);

		prefsFragment = new PrefsFragment();
		tracksFragment = new TracksFragment();
		tracksFragment.init(this);

		changeMeasureSpeed(-1);

		slideMenuDim = findViewById(R.id.slide_menu_dim);
		slideMenuDim.setVisibility(View.GONE);

		menu = new CyrotiaSideMenu(this, user);
		menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				actionBar.unselectMenu();
				slideMenuDim.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Last-coordinate upload. It retries every 30 s until there is a fix and a user, and after a
	 * send waits 1,000,000 ms, about 16.7 minutes.
	 */
	private static final int UPDATER_LAST_USER_COORDS = 30 * 1000;
	private static final int UPDATER_LAST_USER_COORDS_LONG = 1000 * 1000;
	final Handler lastUserCoordsUpdaterHandler = new Handler();
	private Runnable lastUserCoordsUpdaterRunnable = new Runnable() {

		@Override
		public void run() {
			int timeForUpdate = UPDATER_LAST_USER_COORDS;
			if (mBoundService != null) {
				double lat = mBoundService.getLatitude();
				double lon = mBoundService.getLongitude();
				// A NaN latitude or longitude means there is no fix yet.
				if (!Double.isNaN(lat) && !Double.isNaN(lon) && user != null) {
					AsyncTask<String,Void, Boolean> task = new ServerAPI.SaveLastUserCoordsTask(user, lat, lon);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						task.execute();
					}
					timeForUpdate = UPDATER_LAST_USER_COORDS_LONG;
				}
			}
			lastUserCoordsUpdaterHandler.postDelayed(lastUserCoordsUpdaterRunnable,
					timeForUpdate);
		}
	};

	/**
	 * coSpeed divides every speed value: 1 for km/h and KNOT_VAR for any other unit.
	 */
	private double coSpeed = 1.0;
	/**
	 * A negative speedAutoPause means auto-pause is off.
	 */
	private float speedAutoPause = 0;

	private String sportType = "";
	private Utils.SPORT_TYPE_CATEGORY iScrType = Utils.SPORT_TYPE_CATEGORY.PERSONAL;

	/**
	 * With idMeasure of 0 or less, the unit comes from the "speed.measure" preference as a string
	 * resource name: "km_hours" gives R.string.km_hours, and unknown names fall back to it. Water
	 * sports always use knots. The unit label is written on every SPEED, SP_AVG and SP_MAX index
	 * of both fragments.
	 */
	public void changeMeasureSpeed(int idMeasure) {
		if (iScrType == Utils.SPORT_TYPE_CATEGORY.WATER) {
			idMeasure = R.string.knot;
		} else {
			if (idMeasure <= 0) {
				if (prefs != null) {
					String sMeasure = prefs.getString("speed.measure",
							"km_hours");
					idMeasure = this.getResources().getIdentifier(sMeasure,
							"string", this.getPackageName());
					if (idMeasure == 0) {
						idMeasure = R.string.km_hours;
					}
				}
			}
		}
		if (currentFragment != null) {
			for (Index index : currentFragment.getIndexes()) {
				if ((index.getType() == Utils.INFO_TYPE.SPEED)
						|| (index.getType() == Utils.INFO_TYPE.SP_AVG)
						|| (index.getType() == Utils.INFO_TYPE.SP_MAX)) {
					if (index.getUnitPart() != null) {
						index.getUnitPart().setText(idMeasure);					
					}
				}
			}			
		}
		
		if (mapFragment != null) {
			for (Index index : mapFragment.getIndexes()) {
				Log.d(TAG, "type of map fragment:" + index.getType());
				if ((index.getType() == Utils.INFO_TYPE.SPEED)
						|| (index.getType() == Utils.INFO_TYPE.SP_AVG)
						|| (index.getType() == Utils.INFO_TYPE.SP_MAX)) {
					if (index.getUnitPart() != null) {
						index.getUnitPart().setText(idMeasure);					
					}
				}
			}			
		}		
		// Any unit other than km/h sets coSpeed to 1.852, so a speed of 18.52 shows as 10.
		if (idMeasure == R.string.km_hours) {
			coSpeed = 1;
		} else {
			coSpeed = KNOT_VAR;
		}
	}

	/**
	 * true takes a partial wake lock, which lets the screen turn off; false takes a full one that
	 * keeps the screen on. A held lock is released first, so only one is held at a time.
	 */
	public void setScreenType(boolean value) {
		int screenType = PowerManager.PARTIAL_WAKE_LOCK;
		if (!value) {
			screenType = PowerManager.FULL_WAKE_LOCK;
		}
		if (wl != null && wl.isHeld()) {
			wl.release();
		}
		wl = pm.newWakeLock(screenType, TAG);
		wl.acquire();
	}

	public void changeModeMainScreen(boolean value) {
		if (currentFragment != null){
			for (Index index:currentFragment.getIndexes()) {
				index.setChangeable(value);
			}
		}
		if (mapFragment != null){
			for (Index index:mapFragment.getIndexes()) {
				index.setChangeable(value);
			}
		}
	}

	/**
	 * An unparsable value becomes 0, which counts as on; only a negative value turns auto-pause
	 * and its indicator off. "-1" is off and "3" is on. LogService gets the value only if it is
	 * already bound.
	 */
	public void setSpeedAutoPause(String newValue) {
		float value = 0;
		try {
			value = Float.parseFloat(newValue);
		} catch (NumberFormatException nfe) {
		}
		if (mBoundService != null) {
			mBoundService.setSpeedAutoPause(value);
		}
		speedAutoPause = value;
		if (speedAutoPause < 0) {
			autopauseInd.setChecked(false);
		} else {
			autopauseInd.setChecked(true);
		}

	}

	/**
	 * Requires a bound LogService.
	 */
	public void setSendInterval(int newValue) {
		mBoundService.setSendInterval(newValue);
	}

	/**
	 * An unparsable value becomes 0 before it reaches LogService, which must be bound.
	 */
	public void setLogInterval(String newValue) {
		int value = 0;
		try {
			value = Integer.parseInt(newValue);
		} catch (NumberFormatException nfe) {
		}
		mBoundService.setLogInterval(value);
	}

	/**
	 * Weight is truncated to an int and 0 becomes 75, so "72.6" gives 72; unparsable input is
	 * ignored. isNew true also sends the profile, and the restore calls in onCreate pass false.
	 */
	public void setWeight(String newValue, boolean isNew) {
		try {
			Float w = new Float(newValue);
			int weight = w.intValue();
			if (weight == 0) {
				weight = DEFAULT_WEIGHT_USER;
			}
			if (user != null) {
				user.setWeight(weight);
				if (isNew) {
					createSetProfileTask(false);
				}
			}
		} catch (NumberFormatException ex) {
		}
	}

	/**
	 * Only whole numbers parse, so "180.5" is ignored.
	 */
	public void setHrMax(String newValue, boolean isNew) {
		try {
			Integer hrMax = new Integer(newValue);
			if (user != null) {
				user.setHrMax(hrMax);
				if (isNew) {
					createSetProfileTask(false);
				}
			}

		} catch (NumberFormatException ex) {
		}
	}
	
	public void setName(String name, boolean isNew) {
			if (user != null) {
				user.setName(name);
				if (isNew) {
					createSetProfileTask(false);
				}
			}
	}
	
	/**
	 * Height is truncated like weight, but 0 is kept.
	 */
	public void setHeight(String newValue, boolean isNew) {
		try {
			Float parsedHeight = new Float(newValue);
			int height = parsedHeight.intValue();
			if (user != null) {
				user.setHeight(height);
				if (isNew) {
					createSetProfileTask(false);
				}
			}
		} catch (NumberFormatException ex) {
		}
	}

    /**
     * Like the other profile setters, it changes user only when someone is signed in and sends the
     * profile only when isNew is true.
     */
    public void setSex(String newValue, boolean isNew) {
		if (user != null) {
			user.setSex(newValue);
			if (isNew) {
				createSetProfileTask(false);
			}
		}
	}

    public void setBoat(String newValue, boolean isNew) {
		if (user != null) {
			user.setBoat(newValue);
			if (isNew) {
				createSetProfileTask(false);
			}
		}
	}

    public void setBib(String newValue, boolean isNew) {
		if (user != null) {
			user.setBib(newValue);
			if (isNew) {
				createSetProfileTask(false);
			}
		}
	}

    public void setSportClub(String newValue, boolean isNew) {
		if (user != null) {
			user.setSportClub(newValue);
			if (isNew) {
				createSetProfileTask(false);
			}
		}
	}

	public void setBirthday(String newValue, boolean isNew) {
		if (user != null) {
			user.setBirthday(newValue);
			if (isNew) {
				createSetProfileTask(false);
			}
		}
	}

	/**
	 * The screen layout always goes to the server, flagged as a screens update.
	 */
	public void setScreens(String screens) {
		if (user != null) {
			user.setScreens(screens);
			createSetProfileTask(true);
		}
	}

	/**
	 * Profile updates run on the thread pool from Honeycomb on, so they do not wait behind other
	 * AsyncTasks on the default serial executor.
	 */
	private void createSetProfileTask(boolean isSetScreens) {
		AsyncTask<String, Void, Boolean> task = new ServerAPI.SetProfileTask(user, this, isSetScreens);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	public User getCurrentUser() {
		return user;
	}

	public Map getMap() {
		return map;
	}

	/**
	 * The map arrives once its fragment has created it. The compare overlay is set up again while
	 * a comparison is active.
	 */
	public void setMap(Map map) {
		this.map = map;
		mapComponents.setMap(this.map);
		mapComponents.setFirst(false);
		if (isCompare) {
			if (map != null) {
				mapComponents.initCompare();
			}			
		}
	}

	public void setHrPreference(Preference hrPreference){
		this.hrPreference = hrPreference;
	}
	
	public void setCyclaidPreference(Preference cyclaidPreference){
		this.cyclaidPreference = cyclaidPreference;
	}

	public void setPedometerPreference(Preference pedometerPreference){
		this.pedometerPreference = pedometerPreference;
	}

	public void setWatchPreference(Preference watchPreference){
		this.watchPreference = watchPreference;
	}

	public void setTrainingPreference(Preference trainingPreference){
		this.trainingPreference = trainingPreference;
	}

	public void setCyrotiaMotoPreference(Preference cyrotiaMotoPreference){
		this.cyrotiaMotoPreference = cyrotiaMotoPreference;
	}

	public void setBfvPreference(Preference bfvPreference){
		this.bfvPreference = bfvPreference;
	}

	public void setCadencePreference(Preference cadencePreference){
		this.cadencePreference = cadencePreference;
	}
	
	public void setLastPhotoName(String lastFilenamePhoto){
		this.lastFilenamePhoto = lastFilenamePhoto;
	}

	public Utils.SPORT_TYPE_CATEGORY getCategorySportType(){

		return iScrType;
	}

	@Override
	public MapComponents getMapComponents() {
		return mapComponents;
	}

	/**
	 * Only the compare overlay reacts to a loaded track; the other arguments are not read.
	 */
	@Override
	public void afterLoadTrack(boolean result, String minId, GeoPoint lastPoint) {
		if (isCompare) {
			if (map != null) {
				mapComponents.initCompare();
			}			
		}
	}

	public LogService getLogService() {
		return mBoundService;
	}
	
	/**
	 * Location updates are switched only outside a track, so settings changes never stop the
	 * updates of a running one.
	 */
	public void updateLogService(boolean isUse) {
		if (!isLogging) {
			if (mBoundService != null) {
				if (isUse) {
					mBoundService.requestLocationUpdates();
				} else {
					mBoundService.removeLocationUpdates();
				}
			}
		}
	}

	private float spMax = 0f;

	/**
	 * On API 26 and above the service is started in the foreground when the "GPS without tracking"
	 * setting is on (default true); otherwise, and on older versions, it starts as a plain
	 * service.
	 */
	private void startLogService() {
		Log.d("debugfore", "tracking:"+ prefs.getBoolean(getString(R.string.key_gps_without_tracking_bool), true));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (prefs.getBoolean(getString(R.string.key_gps_without_tracking_bool), true)) {
				Log.d("debugfore", "from start foreground");
				startForegroundService(gpsLoggerServiceIntent);
			} else {
				Log.d("debugfore", "from start service");
				startService(gpsLoggerServiceIntent);
			}
		} else {
			Log.d("debugfore", "from start service 2");
			startService(gpsLoggerServiceIntent);
		}
	}

	/**
	 * Passes on the HR and moto devices that connected before LogService, builds the lock-screen
	 * notification manager and starts the last-coordinate upload loop.
	 */
	public void setLogService(LogService mBoundService) {
		this.mBoundService = mBoundService;
		if (this.mBoundService != null && bleDevice != null) {
			this.mBoundService.setBLEHrDevice(bleDevice);
		}
		if (this.mBoundService != null && cyrotiaMotoDevice != null) {
			this.mBoundService.setCyrotiaMotoDevice(cyrotiaMotoDevice);
		}
		if (this.mBoundService != null) {
			aNotificationManager = new CyrotiaNotificationManager(this.mBoundService, this);
			lastUserCoordsUpdaterHandler.post(lastUserCoordsUpdaterRunnable);
		}
	}

	public View getCyrotiaActionBar() {
		return cyrotiaActionBarView;
	}

	public boolean getLogging() {
		return isLogging;
	}

	/**
	 * One intent, service and device per BLE sensor. The intent is kept so the service can be
	 * stopped, and it is set to null when searching stops.
	 */
	private BLEHrDevice bleDevice = null;
	private BluetoothLeService mBluetoothLeService = null;
	private Intent bleIntent = null;

	private BLECycDevice bleCyclaidDevice = null;
	private BluetoothLeService_cyc mBLECyclaidService = null;
	private Intent bleCyclaidIntent = null;

	private BLEHrDevice blePedometerDevice = null;
	private BLEPedometerService mBLEPedometerService = null;
	private Intent blePedometerIntent = null;

	private BLEWatchDevice bleWatchDevice = null;
	private BluetoothLeService_wat mBLEWatchService = null;
	private Intent bleWatchIntent = null;

	private BLECyrotiaMotoDevice cyrotiaMotoDevice = null;
	private BLECyrotiaMotoService mBLECyrotiaMotoService = null;
	private Intent bleCyrotiaMotoIntent = null;

	private BLECadenceDevice bleCadenceDevice = null;
	private BluetoothLeService_csc mBLECadenceService = null;
	private Intent bleCadenceIntent = null;

	/**
	 * Sensor preferences registered by the settings screen, so device results can update their
	 * summaries; each stays null until registered.
	 */
	private Preference hrPreference = null;
	private Preference cyclaidPreference = null;
	private Preference pedometerPreference = null;
	private Preference watchPreference = null;
	private Preference trainingPreference = null;
	private Preference cyrotiaMotoPreference = null;
	private Preference bfvPreference = null;
	private Preference cadencePreference = null;
	
	/**
	 * Blink state of the HR index: -1 or the index_text colour.
	 */
	private int hrColor = -1;

    /**
     * Next whole kilometre to announce. It starts at 1 and stopTrack resets it.
     */
    private int distanceToSpeech = 1;

	public BLECycDevice getBLECycDevice() {
		return bleCyclaidDevice;
	}

	public BLEWatchDevice getBLEWatchDevice() {
		return bleWatchDevice;
	}

	/**
	 * Changes the comment, access and type of the selected saved track (isOld) or of the current
	 * one. A null comment or type, or access -1, keeps the stored value. A saved track gets a log
	 * line such as "CHG;5;<dtStart>;x;1;run", a database update and updated fields. The current
	 * track stores its comment and the key accesses[access], and LogService is told.
	 */
	private void changeTrackSettings(String commentText, int access,
			String type, boolean isOld) {
		Log.d(TAG, "access = " + access);
		Track selectedTrack = tracksFragment.getSelectedTrack();
		if (commentText == null) {
			if (isOld) {
				commentText = selectedTrack.getDescription();
			} else {
				commentText = prefs.getString("track.comment", "");
			}
		}
		if (type == null) {
			if (isOld) {
				type = selectedTrack.getType();
			} else {
				type = prefs.getString("last.activity", "walk");
			}
		}
		if (access == -1) 
			access = getAccess(isOld, false);
		
		Log.d(TAG, "after get. access = " + access);
		if (isOld) {
			LogService.toFile(
					"CHG;" + selectedTrack.getIdTrack() + ";"
							+ selectedTrack.getDtStart() + ";" + commentText
							+ ";" + access + ";" + type, this);
			DatabaseHelper.updateTrack(db.getWritableDatabase(), selectedTrack
					.getIdTrack() + "", selectedTrack.getDtStart(),
					commentText, type, access);
			selectedTrack.setDescription(commentText);
			selectedTrack.setAccess(access);
			selectedTrack.setType(type);
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("track.comment", commentText);
			editor.putString("track.access", accesses[access]);
			editor.commit();
			
			if (mBoundService != null) {
				mBoundService.setTrackSettingsChanged(true);
			}
			db.updateDescAccessForCurrentTrack(commentText, access);
		}

	}

	/**
	 * Both public overloads treat a track selected in the list as a saved track.
	 */
	public int getAccess(){
		Track selectedTrack = tracksFragment.getSelectedTrack();
		return getAccess((selectedTrack != null), false);			
	}
	
	public int getAccess(boolean isShow){
		Track selectedTrack = tracksFragment.getSelectedTrack();
		return getAccess((selectedTrack != null), isShow);			
	}
	// returns the current value of access for current track
	private int getAccess(boolean isOld, boolean isShow){
		int access;
		// isShow selects Utils.getAccessByKeyForShow, the form changeAccess uses to preselect its
		// dialog; otherwise Utils.getAccessByKey is used.
		if (isShow) {
			access = Utils.getAccessByKeyForShow(prefs.getString("track.access", "access_public"));
		} else {
			access = Utils.getAccessByKey(prefs.getString("track.access", "access_public"));
		}
		Log.d(TAG, "access: " + access);
		return access;
	}
	
	/**
	 * Index area height is the screen height minus two action bars, times the container's share of
	 * the layout weight. A 1920-pixel screen with 56-pixel bars and weight 3 of 5 gives (1920 −
	 * 112) × 0.6 = 1084. The float cast makes the weight division fractional; integer division
	 * would give 0.
	 */
	@SuppressLint("NewApi")
	private void calculateSizes() {
		int screenHeight;
		int screenWidth;
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// Display.getSize exists from API 13; older devices use the width and height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			screenHeight = size.y;
			screenWidth = size.x;
		} else {
			screenHeight = display.getHeight();
			screenWidth = display.getWidth();
		}
		int barsHeght = (int) getResources().getDimension(R.dimen.action_bar_height) * 2;

		float kft = (float) getResources().getInteger(
				R.integer.main_screen_fragment_container_weight)
				/ getResources().getInteger(
						R.integer.main_screen_weight_sum);
		indexesFragmentHeight = (int) ((screenHeight - barsHeght) * kft);
		indexesFragmentWidth = screenWidth;
	}


	/**
	 * Returns from the pause-and-stop pair to the single start button.
	 */
	private void initOnewButtonView() {
		currentFragment.getBtnRow().removeView(currentFragment.getTwoButtonView());
		currentFragment.getBtnRow().addView(currentFragment.getOneButtonView());
	}

	/**
	 * The single-button container is found by id in the activity's view, and the pause button is
	 * then synced to the stored pause state.
	 */
	private void initTwoButtonView() {
		currentFragment.getBtnRow().removeView(findViewById(R.id.container_ll_btn_start_stop));
		currentFragment.getBtnRow().addView(currentFragment.getTwoButtonView());
		currentFragment.getStartPauseBtn().setPaused(isManualPaused);
		currentFragment.getStartPauseBtn().setChecked(isManualPaused);
	}

	//Listners

	@Override
	public void chooseTransportation() {
		// The result comes back as SPORT_TYPE_ACTIVITY and is applied through changeSportType.
		Intent intent = new Intent(MainActivity.this,
				Activity_Select_My_Transportation.class);
		startActivityForResult(intent, SPORT_TYPE_ACTIVITY);
	}

	private Index selectedIndex = null;

	/**
	 * An index can be replaced only when "main.screen.editable" is on (the default). The index is
	 * kept in selectedIndex until the result arrives.
	 */
	@Override
	public void chooseIndex(Index index) {
		boolean isEditable = prefs.getBoolean("main.screen.editable", true);
		if (isEditable) {
			selectedIndex = index;
			Intent intent = new Intent(MainActivity.this,
					Activity_Select_Index.class);
			intent.putExtra("sport.type.key.index", sportType);
			startActivityForResult(intent, INFO_TYPE_ACTIVITY);
		}
	}

	/**
	 * A track selected in the list is edited; otherwise the current track is.
	 */
	@Override
	public void changeAccess() {
		Track selectedTrack = tracksFragment.getSelectedTrack();
		changeAccess(selectedTrack != null);
	}

	@Override
	public void shareTrack() {
		showShareDialog();
	}

	/**
	 * The file name is kept before launching, because the result handler finds the photo to upload
	 * only through lastFilenamePhoto.
	 */
	@Override
	public void runCamera() {
		Log.d(TAG, "from camera");
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = Utils.getPictureFilename(this);
		lastFilenamePhoto = file.getName();
		Uri outputFileUri = Uri.fromFile( file );
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri );
		startActivityForResult( cameraIntent, TAKE_PHOTO_CODE );
	}

	/**
	 * The dialog preselects the show form of the access. The tapped position is mapped through
	 * Utils.DB_ACCESS before saving, so position 2 saves DB_ACCESS[2], and the access icon updates
	 * at once.
	 */
	private void changeAccess(boolean isOld) {
		int access = getAccess(isOld, true);
		Log.d(TAG, "from prefs: " + prefs.getString("track.access", "access_public"));
		Log.d(TAG, "from prefs int : " + access);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.choose_access);
		final boolean isOldFlag = isOld;
		builder.setSingleChoiceItems(R.array.access_array, access,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int newAccess) {
						newAccess = Utils.DB_ACCESS[newAccess];
						Log.d(TAG, "new access: " + newAccess);
						changeTrackSettings(null, newAccess, null, isOldFlag);
						IndexAccess aIndex = currentFragment.getAccessIndex();
						if (aIndex != null){
							aIndex.setAccessIcon(newAccess);
						}
						dialog.dismiss();
					}
				});
		AlertDialog accessDialog = builder.create();
		accessDialog.show();
	}

	@Override
	public void changeComment() {
		// The comment screen starts with the stored comment of the current track.
		String commentText = prefs.getString("track.comment", "");
		Intent intent = new Intent(MainActivity.this,
				Activity_Leave_Comment.class);
		intent.putExtra(COMMENT, commentText);
		startActivityForResult(intent, COMMENT_ACTIVITY);
	}
	
	/**
	 * Fragment for the sport category, replaced on every changeSportType.
	 */
	private CyrotiaFragment currentFragment = null;
	
	/**
	 * Shows the current fragment and refreshes its values at once instead of waiting for a tick,
	 * then syncs the start and pause controls.
	 */
	@Override
	public void onIndexesTabSelected() {
		changeFragment(currentFragment);
		displayInfo();
		
		if (actionBar != null && actionBar.getIndexesTab() != null) {
			actionBar.getIndexesTab().setChecked(isLogging);
		}
		if (currentFragment != null) {
			if (currentFragment.getStartStopBtn() != null) {
				currentFragment.getStartStopBtn().setChecked(isLogging);
			}
			if (currentFragment.getStartPauseBtn() != null) {
				currentFragment.getStartPauseBtn().setPaused(isManualPaused);
				currentFragment.getStartPauseBtn().setChecked(isManualPaused);
			}			
		}
	}

	public boolean isManualPaused() {
		return isManualPaused;
	}

	@Override
	public void onMapTabSelected() {
		changeFragment(mapFragment);
	}

	private PrefsFragment prefsFragment = null;
	TracksFragment tracksFragment = null;
	@Override
	public void onTrackListTabSelected() {
		changeFragment(tracksFragment);
	}

	@Override
	public void onSettingsTabSelected() {
		changeFragment(prefsFragment);
	}

	@Override
	public void onToggleDrawerSelected() {
		// The dim appears before the menu opens, and the close listener hides it again.
		if (!menu.isMenuShowing()) {
			slideMenuDim.setVisibility(View.VISIBLE);
			menu.updateAvatar();
			menu.updateSummary();
			FlurryAgent.logEvent("Menu_Screen");
		} else {
			FlurryAgent.endTimedEvent("Menu_Screen");
		}
		menu.toggle();
	}

	/**
	 * Replaces the container's fragment, tagged by class name, and hides the bottom bar. When the
	 * cardio zones have changed, it sends the new zones with the profile, which needs a signed-in
	 * user. Each switch is reported to analytics.
	 */
	private void changeFragment(Fragment fragment) {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_container, fragment,
						fragment.getClass().getName())
				.commit();
		if (barBottom != null) {
			Log.d(TAG, "class: "+fragment.getClass().getSimpleName());
			barBottom.setVisibility(View.GONE);
		}

		if (prefs.getBoolean(getString(R.string.cardio_zones_changed), false)) {
            user.setCardioZones(prefs.getString("cardio.zones", Preferences.VAL_PROFILE_CARDIO_ZONES));
			createSetProfileTask(false);
		}

		if (mTracker != null) {
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Screens")
					.setAction(fragment.getClass().getName())
					.build());
		}
	}

	private LinearLayout barBottom = null;

	/**
	 * BLE needs API 18 and the BLE feature; without them nothing happens. Starting needs a stored
	 * address and stopping needs a created device. unbindService throws IllegalArgumentException
	 * when the connection is not bound; the catch lets the intent still be cleared.
	 */
	public void searchHrBLE(boolean start) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			if (start) {
				String address = prefs
						.getString("sensors.ble.hr.device.address", null);
				if (address != null) {
					Log.d(TAG, "from starting BLE service.");
					bleIntent = new Intent(this, BluetoothLeService.class);
					startService(bleIntent);
					bindService(bleIntent, mServiceConnection, BIND_AUTO_CREATE);				
				}			
			} else {
				if (bleIntent != null && mServiceConnection != null && bleDevice != null) {				
					try {
						bleDevice.close();
						stopService(bleIntent);					
						unbindService(mServiceConnection);
						mBluetoothLeService = null;
					} catch (IllegalArgumentException ex) {}
					bleIntent = null;				
				}
			}
		}
	}

	/**
	 * Pedometer, with the same checks as searchHrBLE.
	 */
	public void searchPedometerBLE(boolean start) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			if (start) {
				if (prefs.getString("sensors.ble.pedometer.device.address", null) != null) {
					blePedometerIntent = new Intent(this, BLEPedometerService.class);
					startService(blePedometerIntent);
					bindService(blePedometerIntent, mPedometerConnection, BIND_AUTO_CREATE);
				}
			} else if (blePedometerIntent != null && blePedometerDevice != null) {
				try {
					blePedometerDevice.close();
					stopService(blePedometerIntent);
					unbindService(mPedometerConnection);
					mBLEPedometerService = null;
				} catch (IllegalArgumentException ex) {}
				blePedometerIntent = null;
			}
		}
	}

	/**
	 * Watch starts without checking for a stored address. Its connection builds no device when
	 * none is stored, and a later stop request then does nothing.
	 */
	public void searchWatchBLE(boolean start) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			if (start) {
				Log.d(TAG, "from starting BLE service.");
				bleWatchIntent = new Intent(this, BluetoothLeService_wat.class);
				startService(bleWatchIntent);
				bindService(bleWatchIntent, mWatchConnection,
						BIND_AUTO_CREATE);				
			} else {
				if (bleWatchIntent != null && mWatchConnection != null && bleWatchDevice != null) {				
					try {
						bleWatchDevice.close();
						stopService(bleWatchIntent);					
						unbindService(mWatchConnection);
					} catch (IllegalArgumentException ex) {}
					bleWatchIntent = null;				
				}
			}
		}
	}


	/**
	 * Cyclaid follows the same pattern as the watch: starting checks for no address, and stopping
	 * needs a created device.
	 */
	public void searchCyclaidBLE(boolean start) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			if (start) {
				Log.d(TAG, "from starting BLE service.");
				bleCyclaidIntent = new Intent(this, BluetoothLeService_cyc.class);
				startService(bleCyclaidIntent);
				bindService(bleCyclaidIntent, mCyclaidConnection,
						BIND_AUTO_CREATE);				
			} else {
				if (bleCyclaidIntent != null && mCyclaidConnection != null && bleCyclaidDevice != null) {				
					try {
						bleCyclaidDevice.close();
						stopService(bleCyclaidIntent);					
						unbindService(mCyclaidConnection);
					} catch (IllegalArgumentException ex) {}
					bleCyclaidIntent = null;				
				}
			}
		}
	}

	/**
	 * Moto unbinds before stopping the service and logs a caught exception.
	 */
	public void searchCyrotiaMotoBLE(boolean start) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			if (start) {
				String address = prefs
						.getString("sensors.ble.cyrotia.moto.device.address", null);
				if (address != null) {
					Log.d(TAG, "from starting cyrotia moto BLE service.");
					bleCyrotiaMotoIntent = new Intent(this, BLECyrotiaMotoService.class);
					startService(bleCyrotiaMotoIntent);
					bindService(bleCyrotiaMotoIntent, mCyrotiaMotoConnection,	BIND_AUTO_CREATE);				
				}			
			} else {
				if (bleCyrotiaMotoIntent != null && mCyrotiaMotoConnection != null && cyrotiaMotoDevice != null) {				
					try {
						Log.d(TAG, "from try to stop cyrotia moto BLE service.");
						cyrotiaMotoDevice.close();
						unbindService(mCyrotiaMotoConnection);
						stopService(bleCyrotiaMotoIntent);					
						mBLECyrotiaMotoService = null;					
					} catch (IllegalArgumentException ex) {
						Log.d(TAG, "IllegalArgumentException:", ex);
					}
					bleCyrotiaMotoIntent = null;				
				}
			}
		}
	}	

	/**
	 * Cadence follows the watch pattern.
	 */
	public void searchCadenceBLE(boolean start) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			if (start) {
				Log.d(TAG, "from starting BLE service.");
				bleCadenceIntent = new Intent(this, BluetoothLeService_csc.class);
				startService(bleCadenceIntent);
				bindService(bleCadenceIntent, mCadenceConnection,
						BIND_AUTO_CREATE);				
			} else {
				if (bleCadenceIntent != null && mCadenceConnection != null && bleCadenceDevice != null) {				
					try {
						bleCadenceDevice.close();
						stopService(bleCadenceIntent);					
						unbindService(mCadenceConnection);
					} catch (IllegalArgumentException ex) {}
					bleCadenceIntent = null;				
				}
			}
		}
	}
	
	/**
	 * Stopping ignores the address. Starting needs "sensors.bfv.address" and an existing vario
	 * service.
	 */
	public void searchBfvBLE(boolean start) {
		String address = prefs
				.getString("sensors.bfv.address", null);
		if (!start) {
			if (varioService != null) {
				varioService.stop();
			}
		} else if (address != null) {
			device = mBluetoothAdapter
					.getRemoteDevice(address);

			// Attempt to connect to the device  
			if (device != null && varioService != null) {
				varioService.connect(device);
			}
		}
	}

	/**
	 * Task-link state for the current track. isTaskCancel means the user declined, isTaskChecked
	 * that a result arrived and isTaskChecking that a request is running; tasksResponse holds the
	 * chosen waypoints. stopTrack resets them all.
	 */
	private boolean isTaskCancel = false;
	private boolean isTaskChecked = false;
	private boolean isTaskChecking = false;
	private String tasksResponse = null;
	/**
	 * Marks tasks as checked and records that in preferences, so the timer does not ask again. A
	 * list appears only when tasks exist, and No sets isTaskCancel. isTaskChecking is cleared in
	 * every case.
	 */
	@Override
	public void onLoaded(final TasksAdapter adapter) {
		isTaskChecked = true;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("track.info.task.user.already.define", true);
		editor.commit();
		if (adapter.getCount() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setAdapter(adapter,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int id) {
									TaskItem tItem = adapter.getItem(id);
									Log.d(TAG, "tItem id:" + tItem.taskId);
									// The picked task's waypoints are kept in memory and in
									// "track.info.task", its id in "track.info.task.id", and the
									// link is logged as "TASK;<taskId>;<trackId>".
									tasksResponse = tItem.taskWaypoints;
									LogService.toFile("TASK;" + tItem.taskId +";" + mBoundService.getIdTrack(), MainActivity.this);
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("track.info.task", tasksResponse);
									editor.putInt("track.info.task.id", Integer.parseInt(tItem.taskId));
									editor.commit();
									dialog.cancel();
								}
							})
					.setTitle(R.string.qs_link_to_task)
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int id) {
									isTaskCancel = true;
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
		isTaskChecking = false;
	}

	public String getTasksResponse() {
		return tasksResponse;
	}

	/**
	 * Shows the share button once the track id has been received.
	 */
	private BroadcastReceiver getIdTrackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (currentFragment != null) {
				IndexAccess iAccess = currentFragment.getAccessIndex();
				if (iAccess != null){
					ImageView iShareButton = iAccess.getShareTrackButton();
					if (iShareButton != null){
						iShareButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};

	/**
	 * Refreshes the track list only outside a track and while the list is visible.
	 */
	private BroadcastReceiver updateTrackList = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isLogging && tracksFragment != null && tracksFragment.getLVTracks() != null) {
				if (tracksFragment.isVisible()) {
					tracksFragment.runUpdateTrackTask();
				}
			}
		}
	};

	private BFVService varioService = null; 

	/**
	 * bStartTrack is true when called from the start button: item 0 then starts the track and the
	 * dialog can be cancelled. At launch, item 0 does nothing and the dialog must be answered.
	 * Items 1 and 2 log out to the login or registration screen.
	 */
	private void createDialogForDemo(final boolean bStartTrack) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.qs_for_demo).setCancelable(bStartTrack)
				.setItems(R.array.items_demo_qs, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							case 0:
								if (bStartTrack) {
									beforeStartTrack();
								}
								break;
							case 1:
								logout(1);
								break;
							case 2:
								logout(2);
								break;
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Stores the variometer setting and rebuilds the fragment without switching tabs. If the new
	 * fragment is not a variometer, the redraw loop stops itself.
	 */
	public void setVarioScreen(boolean value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("variometr.screen", value);
		editor.commit();
		changeSportType(sportType, true);

		if (value) {
			varioUpdaterHandler.postDelayed(varioUpdaterRunnable, UPDATER_VARIOMETR_INTERVAL);
		}

	}

	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothDevice device; 

	final Handler varioUpdaterHandler = new Handler();
	private Runnable varioUpdaterRunnable = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself only while the variometer fragment is current, so leaving that
			// screen ends the loop. It draws the moto device's vario when that device has data,
			// otherwise LogService's vario.
			if (currentFragment instanceof Fragment_Variometr) {
				varioUpdaterHandler.postDelayed(varioUpdaterRunnable, UPDATER_VARIOMETR_INTERVAL);
				if (mBoundService != null) {
					if (cyrotiaMotoDevice != null && cyrotiaMotoDevice.isDataAvailable()){
						((Fragment_Variometr)currentFragment).drawVario(mBoundService.getSputnikVario());
					} else {
						((Fragment_Variometr)currentFragment).drawVario((float)mBoundService.getVario());
					}
				}
			}
		}
	};

	public CyrotiaFragment getCurrentFragment() {
		return currentFragment;
	}

	public CyrotiaFragment getMapFragment() {
		return mapFragment;
	}

	/**
	 * The text-to-speech init status is not acted on.
	 */
	@Override
	public void onInit(int status) {
	}

	public BFVService getVarioService(){
		return varioService;
	}
	
	public KalmanFilteredAltitude getAlt(){
		return alt;
	}

	/**
	 * The pressure setting is stored divided by 100 and multiplied back here, so the default
	 * "1013.25" becomes 101325.0. The damping and noise defaults are 0.05, 0.05 and 0.2.
	 */
	private void setupAltitudes() {
			double alt_setqnh = Double.valueOf(prefs.getString(
					"alt_setqnh", "1013.25")) * 100.0;
			double alt_damp = Double.valueOf(prefs.getString(
					"alt_damp", "0.05"));
			double var2_damp = Double.valueOf(prefs.getString(
					"var2_damp", "0.05"));
			double kalman_noise = Double.valueOf(prefs.getString(
					"kalman_noise", "0.2"));

			alt = new KalmanFilteredAltitude(alt_setqnh, "Alt");
			alt.setAltDamp(alt_damp);
			alt.setPositionNoise(kalman_noise);
			kalmanVario = alt.getKalmanVario();
			dampedVario = alt.getDampedVario();
			dampedVario.setVarDamp(var2_damp);

	}

	/**
	 * Enabling always starts a new BeepThread on kalmanVario and stops any existing one first.
	 * Disabling stops the thread and drops it.
	 */
	public void setBeeps(boolean enableBeeping) {
		if (enableBeeping) {
			if (beeps == null) {
				beeps = new BeepThread(this,
						kalmanVario);
			} else {
				beeps.setRunning(false);
				beeps = new BeepThread(this,
						kalmanVario);
			}
		} else if (beeps != null) {
			beeps.setRunning(false);
			beeps = null;
		}
	}
	
	/**
	 * Loads a linked track off the main thread through ServerAPIV2.getTrack, which receives a
	 * one-element array for its error. It then opens StatisticActivity with the track's fields as
	 * extras; a null track opens nothing. The progress dialog is dismissed in either case.
	 */
	class UriTrackLoader extends AsyncTask<String, Void, Void> {
		
		private Track mTrack = null;
		private String[] mError = new String[1];

		@Override
		protected void onPostExecute(Void aVoid) {
			if (mTrack != null) {
				Intent intent = new Intent(getApplicationContext(), StatisticActivity.class);
				intent.putExtra("track.id.key", "" + mTrack.getIdTrack());
				intent.putExtra("user.id.for.tracks", "" + mTrack.getIdUser());
				intent.putExtra("track.dt.start.key", mTrack.getDtStart());
				intent.putExtra("track.time.key", mTrack.getTime());
				intent.putExtra("track.sp.avg.key", mTrack.getSpAvg());
				intent.putExtra("track.sp.max.key", mTrack.getSpMax());
				intent.putExtra("track.distance.key", mTrack.getDistance());
				intent.putExtra("track.type.key", mTrack.getType());
				intent.putExtra("track.access.key", mTrack.getAccess());
				intent.putExtra("track.cardio.key", mTrack.isCardio());
				intent.putExtra("track.hr.avg.key", mTrack.getAvgHR());
				intent.putExtra("track.hr.max.key", mTrack.getMaxHR());
				intent.putExtra("track.var.min.key", mTrack.getVarMin());
				intent.putExtra("track.var.max.key", mTrack.getVarMax());
				intent.putExtra("track.status.key", mTrack.isOnline());
				intent.putExtra("track.description.key", mTrack.getDescription());
				startActivityForResult(intent, MainActivity.STATISTIC_ACTIVITY);
			}
			waitLoadingProgressDialog.dismiss();
		}

		@Override
		protected Void doInBackground(String... strings) {
			if (strings.length > 0) {
				mTrack = ServerAPIV2.getTrack(getApplicationContext(), strings[0], mError);
			}
			return null;
		}
	}

	/**
	 * Permission helpers that check the permission against this package and report whether it is
	 * granted.
	 */
	private boolean canAccessLocation() {
		return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
	}
	private boolean canReadPhoneState() {
		return(hasPermission(Manifest.permission.READ_PHONE_STATE));
	}
	private boolean canCoarseLocation() {
		return(hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
	}
	private boolean hasPermission(String perm) {
		PackageManager pm = getPackageManager();

		int hasPerm = pm.checkPermission(perm, getPackageName());

		return(hasPerm == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Status chosen in the dialog; the default 0 matches the preselected first item.
	 */
	private int userStatus = 0;

	/**
	 * Sends the chosen status, the task id and the previous track id through ChangeSelfStatusTask;
	 * Cancel sends nothing. The result arrives in onAfterChangeSelfStatus.
	 */
	private void showStatusDialog(final int taskId){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.user_status_title));
		builder.setSingleChoiceItems(R.array.user_status_after_fly, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				userStatus = item;

			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		}).setPositiveButton(getString(R.string.send_status_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				new Thread( new Runnable() {
					@Override
					public void run() {
						AsyncTask<String, Void, Boolean> task = new ChangeSelfStatusTask(MainActivity.this, userStatus, taskId, getPreviousTrackId(), MainActivity.this);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							task.execute();
						}
					}
				}).start();
			}
		});
		levelDialog = builder.create();
		levelDialog.show();
	}

    @Override
    public void onAfterChangeSelfStatus(String error) {
        // A null error means the status was sent.
        if (error == null)
            Toast.makeText(this, R.string.status_sent, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

	private static final int UPDATER_LAST_MESSAGES = 15 * 1000;

	final Handler messagesUpdaterHandler = new Handler();
	/**
	 * Fetches messages and then reschedules itself every 15 s without any condition; only
	 * onDestroy stops it.
	 */
	private Runnable messagesUpdaterRunnable = new Runnable() {
		@Override
		public void run() {
			AsyncTask<String, Void, Boolean> task = new GetMessagesTask(MainActivity.this, MainActivity.this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
			messagesUpdaterHandler.postDelayed(messagesUpdaterRunnable,
					UPDATER_LAST_MESSAGES);
		}
	};

	@Override
	public void onAfterGetMessages(List<com.cyrotia.model.Message> messages, String error) {
		// New messages are stored and a notification shows the first one; an error or an empty
		// list does nothing.
		if (error == null) {
			Log.d(TAG, "message.size:"+messages.size());
			if (messages.size() > 0) {
				DatabaseHelper.insertMessages(MainActivity.this, messages);
				MessageNotificationManager noti = new MessageNotificationManager(this, messages.get(0));
				noti.startNotification();
			}
		}

	}
}
