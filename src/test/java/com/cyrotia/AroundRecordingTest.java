/*
 * Robolectric tests that drive MainActivity and its logging service through simulated GPS fixes,
 * clicks and shadowed system services, then check what reaches the screen, the preferences, sound,
 * speech, notifications and the in-process test server. The helper fix moves the main looper's
 * clock on by a second, pushes a GPS location and lets the app idle, and startRecording uses it so
 * that a track exists with its first point before the start button is pressed. server() finds the
 * CyrotiaServer behind TestServer's URL, so a test can read what the app sent to it. Every test
 * begins with Host.login, and the @After hook hands cleanup to Host.finish.
 */
package com.cyrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotia.adapters.TasksAdapter;
import com.cyrotia.api.ServerAPIV2;
import com.cyrotia.autostart.AutoStartSchedulingService;
import com.cyrotia.autostart.CheckAutoStartBootReceiver;
import com.cyrotia.fragments.PrefsFragment;
import com.cyrotia.indexes.Index;
import com.cyrotia.model.User;
import com.cyrotia.utils.GoogleMapsTileSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import server.CyrotiaServer;

/** The jobs around a recording: map tab, tasks, weather, speech, training, lock screen, position, auto-start. */
@RunWith(RobolectricTestRunner.class)
public class AroundRecordingTest {
	/**
	 * Runs after each test so whatever Host set up for one test is torn down before the next one
	 * starts.
	 */
	@After
	public void finish() {
		Host.finish();
	}

	/**
	 * LAT/LON make the app offer the task picker as a recording starts; FAR_LAT/FAR_LON are used
	 * where that dialog must not appear.
	 */
	private static final double LAT = 55.7558, LON = 37.6173; // at the first point of today's task 203
	private static final double FAR_LAT = 59.9343, FAR_LON = 30.3351; // no task within reach

	private static CyrotiaServer server() {
		String url = TestServer.url();
		return CyrotiaServer.at(Integer.parseInt(url.replaceAll(".*:(\\d+)/$", "$1")));
	}

	/** A second later the device's GPS reports a fix (speed in km/h); the timers then run on it. */
	private static void fix(double lat, double lon, float kmh) {
		// Bearing 0 means travel due north.
		fix(lat, lon, kmh, 0);
	}

	/** The same, with the direction of travel in degrees. */
	private static void fix(double lat, double lon, float kmh, float bearing) {
		// Moving the clock first puts each fix one second after the previous one, and the
		// elapsed-realtime stamp below reads that moved clock.
		later(1000);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Location speed is in metres per second, so for example 10 km/h becomes 10 / 3.6 ≈ 2.78
		// m/s.
		l.setSpeed(kmh / 3.6f);
		l.setBearing(bearing);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is switched on in the shadow before the location is pushed, so the fix
		// comes from an enabled provider.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(l);
		Host.idle(1200);
	}

	/** Lets the clock of the app's delayed work move on. */
	private static void later(long millis) {
		// Runs every main-looper task that falls due while the shadow clock moves forward by the
		// given span, so posted delays and repeating timers fire as if that much time had passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static MainActivity startRecording(double lat, double lon) {
		MainActivity main = Host.startMain();
		// A stationary fix comes before the start click, so the new track can take it as its first
		// point.
		fix(lat, lon, 0);
		main.findViewById(R.id.btn_start_stop).performClick();
		Host.waitFor(() -> main.getMapComponents().isStart()); // the first point is on the map
		assertTrue(main.getLogging());
		return main;
	}

	/**
	 * Finds the tile of the given type on the current fragment; a missing tile fails the test and
	 * names the type.
	 */
	private static Index index(MainActivity main, Utils.INFO_TYPE type) {
		for (Index index : main.getCurrentFragment().getIndexes()) {
			if (index.getType() == type) {
				return index;
			}
		}
		throw new AssertionError("no " + type + " tile");
	}

	@Test
	public void mapTabDrawsPositionStartAndTrack() {
		Host.login();
		MainActivity main = startRecording(FAR_LAT, FAR_LON);
		main.findViewById(R.id.tab_map).performClick();
		Host.idle(300);
		// 0.001 degrees of latitude is about 111 m north of the start, so the position and the
		// start point now differ.
		fix(FAR_LAT + 0.001, FAR_LON, 5);
		Map map = main.getMap();
		MapComponents mc = main.getMapComponents();
		Host.waitFor(() -> Math.abs(mc.getLocationOverlay().getMyLocation().getLatitude() - FAR_LAT - 0.001) < 1e-6);
		// The start marker stays at the first fix while the position moves on.
		assertEquals(1, mc.getStartPointOverlay().size());
		assertEquals(FAR_LAT, mc.getTrack().getFirstPoint().getLatitude(), 1e-6);

		// on the screen: the position in the map's centre, the track line from the start point below
		// it; tiles of servers that can't be reached stay blank
		map.setUseDataConnection(false);
		View window = main.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		int[] at = new int[2];
		map.getLocationInWindow(at);
		// The map's centre in window coordinates: its offset in the window plus half its size.
		int x = at[0] + map.getWidth() / 2, y = at[1] + map.getHeight() / 2;
		assertEquals(Color.BLUE, screen.getPixel(x, y));
		// 40 px below the centre, toward the start point south of the position, the track line
		// must be drawn.
		assertEquals(main.getResources().getColor(R.color.tab_active_background), screen.getPixel(x, y + 40));

		int zoom = map.getZoomLevel();
		main.findViewById(R.id.btn_scale_up).performClick();
		Host.idle(600);
		assertEquals(zoom + 1, map.getZoomLevel());
		main.findViewById(R.id.btn_mode).performClick();
		assertEquals(MapComponents.MapMode.HEADING_MODE, mc.getMapMode());

		main.findViewById(R.id.btn_map_selector).performClick();
		// Item 4 of the map selector dialog chooses the Google tile source and saves it as
		// "map.tile".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals("GoogleMap", Host.prefs().getString("map.tile", null));
		// MapTile takes zoom, x and y, so MapTile(4, 3, 5) must give x=3, y=5, z=4 in the URL.
		assertEquals("http://mt1.google.com/vt/lyrs=m&x=3&y=5&z=4",
				((GoogleMapsTileSource) map.getTileProvider().getTileSource()).getTileURLString(new MapTile(4, 3, 5)));
	}

	/** In heading mode the map turns across north to the new heading; it opens again after the service went away. */
	@Test
	public void mapTurnsAcrossNorthAndOpensWithoutTheService() {
		Host.login();
		MainActivity main = startRecording(FAR_LAT, FAR_LON);
		main.findViewById(R.id.tab_map).performClick();
		Host.idle(300);
		main.findViewById(R.id.btn_mode).performClick();
		// A heading of 350 then 10 degrees is a 20 degree turn through north, not 340 degrees the
		// long way round.
		fix(FAR_LAT, FAR_LON, 5, 350);
		fix(FAR_LAT, FAR_LON, 5, 10);
		later(1000);
		// The map's orientation is the heading negated: heading 10 gives -10, within half a
		// degree.
		assertEquals(-10, main.getMap().getMapOrientation(), 0.5);

		Host.logServiceGone();
		Map map = main.getMap();
		main.findViewById(R.id.tab_indexes).performClick();
		Host.idle(300);
		main.findViewById(R.id.tab_map).performClick();
		Host.idle(300);
		// After the service is gone, coming back to the map tab builds a new map view that is
		// shown.
		assertTrue(main.getMap() != map && main.getMap().isShown());
	}

	@Test
	public void pickedTaskIsDrawnAndGetsTheStatusAfterStop() {
		User user = Host.login();
		MainActivity main = startRecording(LAT, LON);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		TasksAdapter tasks = (TasksAdapter) list.getAdapter();
		// Row 0 of the task picker must be the task named "Park triangle".
		assertEquals("Park triangle", ((TextView) tasks.getView(0, null, list).findViewById(android.R.id.text1)).getText());
		shadowOf(dialog).clickOnItem(0);
		// Picking the row stores task 203 as the track's task.
		assertEquals(203, Host.prefs().getInt("track.info.task.id", -1));

		main.findViewById(R.id.tab_map).performClick();
		Host.idle(300);
		int cylinders = 0;
		for (Overlay o : main.getMap().getOverlays()) {
			// Only path overlays with exactly 362 points are counted; the picked task must draw
			// three of them.
			if (o instanceof PathOverlay && ((PathOverlay) o).getNumberOfPoints() == 362) {
				cylinders++;
			}
		}
		assertEquals(3, cylinders);

		main.findViewById(R.id.tab_indexes).performClick();
		Host.idle(300);
		main.findViewById(R.id.btn_stop).performClick();
		// Confirms the stop dialog, after which the app asks for the task status.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(300);
		AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(status).clickOnItem(2);
		status.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the newest status record on the server belongs to this user.
		Host.waitFor(() -> !server().statuses().isEmpty() && server().statuses().get(server().statuses().size() - 1)[0].equals(user.getUserId()));
		String[] sent = server().statuses().get(server().statuses().size() - 1);
		assertEquals("203", sent[1]);
		// Each record holds user, task and status, so item 2 in the status list sends "203" with
		// status "2".
		assertEquals("2", sent[2]);
	}

	@Test
	public void weatherFillsTheTemperatureAndWindTiles() {
		Host.login();
		// Sets the walk screen's tiles so both TEMPERATURE and WIND_SPEED are shown.
		Host.prefs().edit().putString("main.screen.indexes.walk", "TEMPERATURE,DISTANCE,SP_AVG,CAL,WIND_SPEED,TRACK_TIME,TIME").commit();
		MainActivity main = Host.startMain();
		// Before any position is known, the temperature tile shows "--".
		Host.waitFor(() -> "--".equals(index(main, Utils.INFO_TYPE.TEMPERATURE).getIntPart().getText().toString()));
		fix(LAT, LON, 0);
		// Ten seconds of app time give the weather request time to run once the position is known.
		later(10000);
		// the weather service's reading there: 14.5 degrees, wind 3.4 m/s
		Host.waitFor(() -> "14".equals(index(main, Utils.INFO_TYPE.TEMPERATURE).getIntPart().getText().toString()));
		// The tiles show only whole parts: 14.5 degrees gives "14" and 3.4 m/s gives "3".
		assertEquals("3", index(main, Utils.INFO_TYPE.WIND_SPEED).getIntPart().getText().toString());
	}

	@Test
	public void eachKilometreIsSpoken() {
		Host.login();
		Host.prefs().edit().putBoolean(Host.app().getString(R.string.key_speech), true).commit();
		// Making the default locale available lets the shadow text-to-speech engine come up for
		// the speech setting.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		startRecording(LAT, LON);
		fix(LAT, LON, 10);
		fix(LAT + 0.0088, LON, 10); // 979 m
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		Host.waitFor(() -> "1".equals(shadowOf(tts).getLastSpokenText()));
		// A further 0.0001 degrees, about 11 m, must not bring a second announcement.
		fix(LAT + 0.0089, LON, 10);
		assertEquals(1, shadowOf(tts).getSpokenTextList().size());
	}

	@Test
	public void trainingBeepsWhenTooFast() throws Exception {
		Host.login();
		MainActivity settings = Host.startMain();
		settings.findViewById(R.id.tab_settings).performClick();
		Host.idle(100);
		// the settings switch turns training on and opens the training settings
		((PrefsFragment) settings.getSupportFragmentManager().findFragmentByTag(PrefsFragment.class.getName()))
				.findPreference(Host.app().getString(R.string.key_training)).performClick();
		assertTrue(Host.prefs().getBoolean(Host.app().getString(R.string.key_training), false));
		PreferenceFragment training = (PreferenceFragment) Host.next(settings, TrainingActivity.class)
				.getFragmentManager().findFragmentById(R.id.fragment_container);
		((ListPreference) training.findPreference(Host.app().getString(R.string.key_training_type))).setValue("training_speed");
		((EditTextPreference) training.findPreference(Host.app().getString(R.string.key_training_speed))).setText("10");
		((EditTextPreference) training.findPreference(Host.app().getString(R.string.key_training_speed_range))).setText("20");
		((ListPreference) training.findPreference(Host.app().getString(R.string.key_training_sp_time))).setValue("10");
		((CheckBoxPreference) training.findPreference(Host.app().getString(R.string.key_training_beep))).setChecked(true);

		MainActivity main = startRecording(LAT, LON);
		// The private soundPool field of LogService is read by reflection so its shadow can report
		// what was played.
		Field f = LogService.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		SoundPool sounds = (SoundPool) f.get(main.getLogService());
		fix(LAT, LON, 11); // within 10 km/h +- 20 %
		later(11000);
		// Eleven seconds at 11 km/h, within the range, play neither beep.
		assertTrue(shadowOf(sounds).getResourcePlaybacks(R.raw.beep_01a).isEmpty());
		assertTrue(shadowOf(sounds).getResourcePlaybacks(R.raw.beep_02).isEmpty());
		// 15 km/h is above 12 km/h, so after the next 11 seconds beep_01a must have been played.
		fix(LAT, LON, 15);
		later(11000);
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.beep_01a));
	}

	@Test
	public void lockScreenNotificationStartsAndPauses() throws Exception {
		Host.login();
		Host.prefs().edit().putBoolean(Host.app().getString(R.string.key_widget_lock_screen), true).commit();
		MainActivity main = Host.startMain();
		// Restricted input mode makes the keyguard report a locked screen, so the screen-on
		// broadcast should post notification 101.
		shadowOf((KeyguardManager) main.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle(300);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(101);
		assertNotNull(shown);
		// The first action of the notification starts recording.
		shown.actions[0].actionIntent.send();
		Host.idle(300);
		assertTrue(main.getLogging());
		assertTrue(Host.prefs().getBoolean("logger.running", false));
		later(1000); // the notification is rebuilt every second

		// The notification is fetched again since it was rebuilt, and the same first action now
		// sets the manual pause.
		shadowOf(nm).getNotification(101).actions[0].actionIntent.send();
		Host.idle(300);
		assertTrue(Host.prefs().getBoolean("logger.manual.paused", false));
		assertTrue(main.getLogService().getManualPause());
	}

	@Test
	public void lastPositionReachesTheServer() {
		User user = Host.login();
		Host.startMain();
		fix(LAT, LON, 0);
		// Thirty seconds of app time lets the app send its last known position.
		later(30000);
		// The latitude is compared exactly, so the server must keep the coordinate unchanged.
		Host.waitFor(() -> server().coords(user.getUserId())[0] == LAT);
		assertEquals(LON, server().coords(user.getUserId())[1], 0);
	}

	@Test
	public void autoStartAlarmStartsTheTrackOfAJoinedTask() throws Exception {
		Host.login();
		AlarmManager am = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		// An alarm is already scheduled after login, and the boot receiver component is enabled.
		assertNotNull(shadowOf(am).getNextScheduledAlarm()); // set after the login
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, Host.app().getPackageManager()
				.getComponentEnabledSetting(new ComponentName(Host.app(), CheckAutoStartBootReceiver.class)));
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle(100);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm(); // and again on boot
		// The alarm set again on boot repeats every 60000 ms, once a minute.
		assertEquals(60000, alarm.interval);

		// a task of this user that started a minute ago
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MINUTE, -1);
		// day is 0 when one minute ago is still today, -1 when that minute crosses midnight, e.g.
		// at 00:00:30 the start is 23:59:30 the previous day.
		int day = new SimpleDateFormat("yyyyMMdd").format(start.getTime()).equals(new SimpleDateFormat("yyyyMMdd").format(new Date())) ? 0 : -1;
		JSONObject task = new JSONObject().put("id", 9028).put("name", "Auto start").put("day", day).put("autostart", true)
				.put("time", new SimpleDateFormat("HH:mm").format(start.getTime()));
		CyrotiaServer s = server();
		// The task list is edited while holding the server object's monitor, as is done again in
		// the finally block.
		synchronized (s) {
			s.tasks().put(task);
		}
		try {
			ServerAPIV2.joinUnjoinEvent(Host.app(), 9028, true, "task", new String[1]);
			// Firing the alarm's PendingIntent must start AutoStartSchedulingService.
			alarm.operation.send();
			Host.idle(300);
			Intent service = shadowOf(Host.app()).getNextStartedService();
			assertEquals(AutoStartSchedulingService.class.getName(), service.getComponent().getClassName());
			// The started service is only recorded by Robolectric, so it is built and its
			// onStartCommand called here.
			Robolectric.buildService(AutoStartSchedulingService.class, service).create().get().onStartCommand(service, 0, 1);
			Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
			Intent open = shadowOf(Host.app()).getNextStartedActivity();
			assertTrue(open.getBooleanExtra(MainActivity.AUTO_START_INTENT, false));

			Host.grantPermissions();
			Host.bind(LogService.class);
			MainActivity main = Host.show(MainActivity.class, open);
			// The auto-start does not begin at once; it starts within the next five seconds and
			// takes task 9028 as its task.
			assertTrue(!main.getLogging());
			later(5000);
			assertTrue(main.getLogging());
			assertTrue(Host.prefs().getBoolean("logger.running", false));
			assertEquals(9028, Host.prefs().getInt("track.info.task.id", -1));
			// coming back to the screen later starts no second track
			androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
			androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
			later(5000);
			int starts = 0;
			for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
				// Counts INTENT_START_TRACKING broadcasts whose INITTIME extra is 0; exactly one
				// is expected.
				starts += MainActivity.INTENT_START_TRACKING.equals(sent.getAction())
						&& sent.getIntExtra(MainActivity.INITTIME, -1) == 0 ? 1 : 0;
			}
			assertEquals(1, starts);
		} finally {
			synchronized (s) {
				// Removes the task added above, which is taken to be still the last entry, so
				// other tests see the list without it.
				s.tasks().remove(s.tasks().length() - 1);
			}
		}
	}
}
