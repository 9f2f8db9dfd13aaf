package com.cyrotia;

import static com.cyrotia.Recording.fix;
import static com.cyrotia.Recording.log;
import static com.cyrotia.Recording.second;
import static com.cyrotia.Recording.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Recording a track from the main screen's Start button. */
@RunWith(RobolectricTestRunner.class)
public class RecordTrackTest {
	@After
	public void finish() {
		Host.finish();
	}

	private static final double STEP_M = 11.1;

	/** Fixes become tiles, file lines and DB rows; Stop asks; the server builds the track. */
	@Test
	public void recordsTrackWithLiveTilesAndUploadsIt() throws Exception {
		Host.login();
		MainActivity main = Host.startMain();
		Recording.network(main, true);
		Recording.start(main);
		for (int n = 0; n <= 6; n++) {
			fix(n, 5f);
		}
		second();
		assertEquals("18", shown(main, Utils.INFO_TYPE.SPEED));
		assertEquals("0.1", shown(main, Utils.INFO_TYPE.DISTANCE));
		assertEquals("On", text(main, R.id.text_gps));
		assertEquals("On", text(main, R.id.text_net));
		assertTrue(Recording.pointRows() >= 5);
		assertEquals(6 * STEP_M, Double.parseDouble(Recording.trackRow("distance")), 2);

		Recording.stop(main);
		Host.waitFor(() -> log(main).isEmpty());
		JSONObject track = Recording.serverTrack(main);
		assertEquals("walk", track.getString("type"));
		assertEquals(5 * STEP_M, track.getDouble("distance"), 15);
		assertTrue(track.getInt("time") >= 6);
	}

	/** Autopause keeps slow stretches out of the track time and file; manual pause keeps out the distance too. */
	@Test
	public void autopauseAndManualPauseLeaveOutPoints() throws Exception {
		Host.login();
		Host.app().getSharedPreferences(Host.app().getPackageName() + "_preferences", 0).edit()
				.putBoolean("autopause.enabled", true).putString("autopause.value", "3").commit();
		MainActivity main = Host.startMain();
		Recording.start(main);
		for (int n = 0; n <= 3; n++) {
			fix(n, 5f);
		}
		int rows = Recording.pointRows();
		long time = main.getLogService().getLTime();
		for (int i = 0; i < 4; i++) {
			fix(3, 0.3f);
		}
		assertEquals(rows, Recording.pointRows());
		assertTrue(main.getLogService().getLTime() <= time + 1);

		main.findViewById(R.id.btn_start_pause).performClick();
		assertEquals("true", Recording.pref("logger.manual.paused"));
		float distance = main.getLogService().getDistance();
		for (int n = 4; n <= 6; n++) {
			fix(n, 5f);
		}
		assertEquals("On", text(main, R.id.text_auto_pause));
		assertEquals(rows, Recording.pointRows());
		assertEquals(distance, main.getLogService().getDistance(), 0.01);

		main.findViewById(R.id.btn_start_pause).performClick();
		fix(7, 5f);
		fix(8, 5f);
		assertTrue(Recording.pointRows() > rows);
		assertTrue(main.getLogService().getDistance() > distance);
	}

	/** A track recorded offline waits in coords.log and goes out when the network comes back. */
	@Test
	public void offlineTrackIsSentWhenNetworkReturns() throws Exception {
		Host.login();
		MainActivity main = Host.startMain();
		Recording.network(main, false);
		Recording.start(main);
		for (int n = 0; n <= 4; n++) {
			fix(n, 5f);
		}
		Recording.stop(main);
		second();
		assertEquals("Off", text(main, R.id.text_net));
		assertTrue(log(main).startsWith("#") && log(main).contains("\nSTART;") && log(main).contains("\nSTOP;"));

		Recording.network(main, true);
		Host.waitFor(() -> log(main).isEmpty());
		second();
		assertEquals("On", text(main, R.id.text_net));
		JSONObject track = Recording.serverTrack(main);
		assertEquals(3 * STEP_M, track.getDouble("distance"), 15);
	}

	/** After the app was killed mid-track (its second), it resumes the track with the points and distance so far. */
	@Test
	public void restartResumesUnfinishedTrack() throws Exception {
		Host.login();
		MainActivity main = Host.startMain();
		Recording.start(main);
		fix(20, 5f);
		fix(21, 5f);
		fix(22, 5f);
		Recording.stop(main);
		Recording.start(main);
		for (int n = 0; n <= 5; n++) {
			fix(n, 5f);
		}
		Recording.kill(main);
		int rows = Recording.pointRows();
		float distance = main.getLogService().getDistance();

		MainActivity again = Host.startMain();
		second();
		assertTrue(again.getLogging());
		assertEquals(rows, again.getMapComponents().getTrack().getNumberOfPoints());
		assertEquals(55.75, again.getMapComponents().getTrack().getFirstPoint().getLatitude(), 0.001);
		assertEquals(distance, again.getLogService().getDistance(), 0.01);
		assertTrue(again.getLogService().getLTime() >= 6);
		fix(6, 5f);
		fix(7, 5f);
		assertTrue(again.getLogService().getDistance() > distance);
		String second = log(again).substring(log(again).lastIndexOf("\nSTART;"));
		assertFalse(second.contains("\nSTOP;"));
		assertEquals(2, log(again).split("\nSTART;").length - 1);
	}

	/**
	 * After a restart that lost the recording flag, the main screen asks: Continue records on as
	 * after Start, Finish ends the track now, with the time since its start.
	 */
	@Test
	public void restartAsksToContinueOrFinish() throws Exception {
		Host.login();
		MainActivity main = Host.startMain();
		Recording.start(main);
		for (int n = 0; n <= 3; n++) {
			fix(n, 5f);
		}
		Recording.kill(main);
		Host.prefs().edit().remove("logger.running").commit();
		MainActivity again = Host.startMain();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle(100);
		assertTrue(Host.show(MainActivity.class, null).getLogging());

		Recording.kill(again);
		Host.prefs().edit().remove("logger.running").commit();
		MainActivity last = Host.startMain();
		Recording.network(last, true);
		Recording.yes();
		Host.waitFor(() -> !new JSONObject(ServerAPI.getTracks(last, last.getCurrentUser(), 0, "")).isNull("aTracks"));
		JSONObject track = Recording.serverTrack(last);
		assertTrue(track.getInt("time") >= 6);
		assertTrue(track.getString("dt_end").startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
	}

	/** An install still at the first database version is brought up to date when the app opens, and records. */
	@Test
	public void firstDatabaseVersionIsUpgraded() throws Exception {
		Host.login();
		SQLiteDatabase old = Host.app().openOrCreateDatabase("cyrotia.db", 0, null);
		old.execSQL("create table track (id integer primary key autoincrement, id_track integer not null unique, time integer)");
		old.setVersion(1);
		old.close();
		MainActivity main = Host.startMain();
		Recording.start(main);
		fix(0, 5f);
		fix(1, 5f);
		assertTrue(Recording.pointRows() >= 1);
	}

	/** The climb rate spans the log interval: 1 m a second, logged every 5 s, is 1.0 m/s. */
	@Test
	public void varioSpansTheLogInterval() throws Exception {
		Host.login();
		Host.prefs().edit().putString("log.time.interval", "5").commit();
		MainActivity main = Host.startMain();
		for (int n = 0; n <= 11; n++) {
			fix(n, 5f);
		}
		assertEquals(1.0, main.getLogService().getVario(), 0.01);
	}

	/** A service that Android ends mid-track takes no more fixes. */
	@Test
	public void destroyedServiceTakesNoMoreFixes() throws Exception {
		Host.login();
		MainActivity main = Host.startMain();
		Recording.start(main);
		fix(0, 5f);
		fix(1, 5f);
		LogService service = main.getLogService();
		service.onDestroy();
		float distance = service.getDistance();
		fix(2, 5f);
		fix(3, 5f);
		assertEquals(distance, service.getDistance(), 0.01);
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
