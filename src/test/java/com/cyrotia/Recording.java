package com.cyrotia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.cyrotia.indexes.Index;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.time.Duration;

/** The host's part in recording tests: network changes, GPS fixes over time, and what tests read back. */
final class Recording {
	/** One step north along a meridian: 0.0001 degree, about 11.1 m. */
	static final double STEP = 0.0001;

	private Recording() {
	}

	/**
	 * Switches Wi-Fi on or off and tells the receivers, as Android does: each gets the context that
	 * registered it (Robolectric would hand a service's receiver the service's base context).
	 */
	static void network(MainActivity main, boolean on) {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
		shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
		LogService service = main.getLogService();
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		for (ShadowApplication.Wrapper w : shadowOf(Host.app()).getRegisteredReceivers()) {
			if (w.intentFilter.matchAction(intent.getAction())) {
				w.broadcastReceiver.onReceive(w.context == service.getBaseContext() ? service : w.context, intent);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GPS fix at step n north of the start, moving at the given speed (m/s); then a second passes. */
	static void fix(int n, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(55.75 + n * STEP);
		l.setLongitude(37.6);
		l.setAltitude(150 + n);
		l.setSpeed(speed);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		second();
	}

	/** One second of wall-clock time (the app's track time) and of the loopers' time (its handlers). */
	static void second() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * The app's process dies mid-track: nothing of it runs any more (its receivers and location
	 * listeners are gone, its loops go quiet without fixes), while files, prefs and the DB stay.
	 */
	static void kill(MainActivity main) {
		main.getLogService().removeLocationUpdates();
		shadowOf(Host.app()).clearRegisteredReceivers();
		second();
		second();
	}

	/** Presses the positive button of the dialog on top (the "yes" of a question). */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void start(MainActivity main) {
		main.findViewById(R.id.btn_start_stop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stop asks first; the answer is yes. */
	static void stop(MainActivity main) {
		main.findViewById(R.id.btn_stop).performClick();
		yes();
	}

	static String log(Context ctx) throws Exception {
		// The upload deletes the file on its own thread, also between a check and the read.
		try {
			return new String(Files.readAllBytes(ctx.getFileStreamPath(LogService.LOG_FILE_NAME).toPath()), "UTF-8");
		} catch (NoSuchFileException e) {
			return "";
		}
	}

	/** The tile of that type on the main screen. */
	static Index tile(MainActivity main, Utils.INFO_TYPE type) {
		for (Index index : main.getCurrentFragment().getIndexes()) {
			if (index.getType() == type) {
				return index;
			}
		}
		throw new AssertionError("no tile " + type);
	}

	/** The value a tile shows (integer and fraction parts). */
	static String shown(MainActivity main, Utils.INFO_TYPE type) {
		Index index = tile(main, type);
		TextView fraction = index.getFractionPart();
		return index.getIntPart().getText() + (fraction == null ? "" : fraction.getText().toString());
	}

	static String pref(String key) {
		return String.valueOf(PreferenceManager.getDefaultSharedPreferences(Host.app()).getAll().get(key));
	}

	static int currentTrackId() {
		return PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("current.track.id", -1);
	}

	/** Point rows of the current track in the local database. */
	static int pointRows() {
		return Integer.parseInt(query("select count(*) from log where id_track = ?"));
	}

	/** One value of the local track row of the current track. */
	static String trackRow(String column) {
		return query("select " + column + " from track where id_track = ?");
	}

	private static String query(String sql) {
		try (DatabaseHelper db = new DatabaseHelper(Host.app());
				Cursor c = db.getReadableDatabase().rawQuery(sql, new String[] {"" + currentTrackId()})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** The user's one finished track as the local server built it, read through the app's own API. */
	static JSONObject serverTrack(MainActivity main) throws Exception {
		JSONObject tracks = new JSONObject(ServerAPI.getTracks(main, main.getCurrentUser(), 0, "")).getJSONObject("aTracks");
		if (tracks.length() != 1) {
			throw new AssertionError("finished tracks on the server: " + tracks);
		}
		return tracks.getJSONObject(tracks.keys().next());
	}
}
