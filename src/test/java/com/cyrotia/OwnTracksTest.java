/*
 * Robolectric tests for the main screen's list tab, from the synced list through each track's
 * statistics screen and its sub-screens. Each test logs in a fresh server user through Host and
 * uploads prepared coords files with the app's own upload call. It then opens the list tab, waits
 * until the expected number of Track rows appears, and taps through the screens. Results are
 * checked in the views, in the phone's database, or in the server's track reply read by
 * serverTrack. The list helpers always fetch the ListView anew from the tracks fragment and match
 * rows by object identity.
 */
package com.cyrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotia.model.LabelTrackListElement;
import com.cyrotia.model.Track;
import com.cyrotia.model.TrackListStatElement;
import com.cyrotia.model.TrackPhoto;
import com.cyrotia.model.User;
import com.github.mikephil.charting.charts.LineChart;
import com.philjay.valuebar.ValueBar;
import com.vk.sdk.VKServiceActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/** Own tracks from the main screen's list tab. */
@RunWith(RobolectricTestRunner.class)
public class OwnTracksTest {
	@After
	public void finish() {
		Host.finish();
		// A null default makes TimeZone return to the zone the JVM started with, undoing the Tokyo
		// zone that the IGC test sets.
		TimeZone.setDefault(null);
	}

	/**
	 * SimpleDateFormat takes the default zone when it is built, so this shared format keeps the
	 * zone in force when the class loaded; a later TimeZone.setDefault does not change what it
	 * writes.
	 */
	static final SimpleDateFormat DT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Latitude;longitude written as a track's origin; the first point has zero offsets, so the IGC
	 * test expects its first fix here: 55.7558° is 55°45.348′, written 5545348N.
	 */
	static final String CENTRE = "55.7558;37.6173";

	/** A track as LogService writes it: points `step` s apart going north-east, with heart rate; stopped unless live. */
	static List<String> track(long start, String type, String comment, String origin, int points, int step, boolean live) {
		String d = DT.format(new Date(start));
		// The header line carries the start date and origin, the START line the same date and the
		// sport type; the other fields are the same for every track.
		List<String> l = new ArrayList<String>(Arrays.asList("#;" + d + ";" + origin + ";;1;;",
				"START;" + d + ";" + type + ";70;1;1.0;android:14;;"));
		for (int i = 0; i < points; i++) {
			// Each point lies i·step + 5 seconds in; with step 60 the five points sit at 5, 65,
			// 125, 185 and 245 s.
			l.add(point(i, i * step + 5));
		}
		if (!live) {
			// The STOP line is dated 300000 ms (five minutes) after the start and carries the
			// comment; a live track has no STOP line.
			l.add("STOP;" + DT.format(new Date(start + 300000)) + ";300;" + type + ";" + comment + ";1;");
		}
		return l;
	}

	static List<String> track(long start, String type, String comment) {
		// The usual case: origin CENTRE, five points one minute apart, finished.
		return track(start, type, comment, CENTRE, 5, 60, false);
	}

	static String point(int i, int deltaT) {
		// The fields grow with i: both leading fields are −1000·i, the third 150 + 5i (the
		// altitude chart reads 170 at i = 4), the fourth 10 + i (the speed chart reads 14), and
		// the last 120 + 10i (the heart-rate chart reads 160).
		return -i * 1000 + ";" + -i * 1000 + ";" + (150 + i * 5) + ";" + (10 + i) + ";45;" + deltaT + ";;;;;;;;;;;;;;" + (120 + i * 10) + ";";
	}

	/** Test setup: sends a prepared coords file through the app's upload call. */
	static void upload(User user, List<String> lines) {
		// The file lives in the app's files directory under the name then passed to sendLog;
		// FileWriter truncates it, so each upload sends only these lines.
		File f = Host.app().getFileStreamPath("prepared.log");
		try (FileWriter w = new FileWriter(f)) {
			for (String s : lines) {
				w.write(s + "\n");
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The test stops here if the app's upload call reports failure.
		assertTrue(ServerAPI.sendLog("prepared.log", Host.app(), "000000000000000", user));
	}

	/** The server's view of a track (v1 track reply), null once it is gone. */
	static JSONObject serverTrack(User user, int id) {
		try {
			JSONObject o = new JSONObject(ServerAPI.getTrack(Host.app(), user, "" + id));
			// A reply without aTrack gives null, which lets a test wait for a deletion to reach
			// the server.
			return o.has("aTrack") ? o.getJSONObject("aTrack") : null;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Host: the network comes up and Android hands the change to the receiver LogService registered
	 * (called directly: Robolectric passes it the wrong context); LogService then uploads its coords.log.
	 */
	static void connect(MainActivity main) {
		new NetworkChangeReceiver().onReceive(main.getLogService(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The 100 ms idle lets the upload run on its own threads and runs what it posts back to
		// the main looper.
		Host.idle(100);
	}

	/** The main screen on its list tab, once the synced list shows the given number of tracks. */
	static MainActivity listTab(final int tracks) {
		final MainActivity main = Host.startMain();
		main.findViewById(R.id.tab_list).performClick();
		// The list view can still be null before the fragment has drawn; only plain Track rows are
		// counted, so month labels and statistic rows do not count toward the expected number.
		Host.waitFor(() -> lv(main) != null && rows(lv(main), Track.class).size() == tracks);
		return main;
	}

	static ListView lv(MainActivity main) {
		// The view is fetched through the fragment each time, so a list built anew is picked up.
		return main.tracksFragment.getLVTracks();
	}

	static List<Object> rows(ListView lv, Class<?> type) {
		List<Object> found = new ArrayList<Object>();
		// With no adapter yet the loop does not run and the result is empty.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			// A TrackListStatElement is itself a Track, so asking for Track leaves the statistic
			// rows out, while asking for TrackListStatElement returns only them.
			if (type.isInstance(o) && (type != Track.class || !(o instanceof TrackListStatElement))) {
				found.add(o);
			}
		}
		return found;
	}

	static Track listTrack(MainActivity main, int index) {
		return (Track) rows(lv(main), Track.class).get(index);
	}

	static int position(MainActivity main, Track track) {
		for (int i = 0; i < lv(main).getAdapter().getCount(); i++) {
			// Rows are matched by identity, so the track must be the very object the adapter
			// holds, as listTrack returns.
			if (lv(main).getAdapter().getItem(i) == track) {
				return i;
			}
		}
		throw new AssertionError("no row");
	}

	/** Taps the track's row and waits for its statistics screen to draw the charts. */
	static StatisticActivity openTrack(MainActivity main, Track track) {
		int i = position(main, track);
		// A fresh row view is built for the click; the position and the id passed are both the
		// adapter index.
		lv(main).performItemClick(lv(main).getAdapter().getView(i, null, lv(main)), i, i);
		return loaded(Host.next(main, StatisticActivity.class));
	}

	static StatisticActivity loaded(final StatisticActivity stat) {
		// The speed chart gets its data only once the track has loaded, so this marks the screen
		// as ready.
		Host.waitFor(() -> ((LineChart) stat.findViewById(R.id.time_speed_chart)).getData() != null);
		return stat;
	}

	/** Hands the finished callee's result back to the activity that started it. */
	static void result(Activity caller, Activity callee) {
		// The callee's start intent, result code and result data are handed back, as Android does
		// when the callee finishes.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		Host.idle(100);
	}

	/** Confirms the dialog on screen. */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(100);
	}

	static String info(StatisticActivity stat, int row) {
		LinearLayout info = (LinearLayout) stat.findViewById(R.id.track_info);
		// Each child of the info table is one row; its value view holds the text shown for that
		// row.
		return ((TextView) info.getChildAt(row).findViewById(R.id.tr_info_value)).getText().toString();
	}

	@Test
	public void listShowsSyncedTracksByMonthAndOpensOne() {
		User user = Host.login();
		long now = System.currentTimeMillis();
		// Forty days back always falls in an earlier month than the current one, since no month
		// has more than 31 days.
		upload(user, track(now - 40L * 86400000, "bike", ""));
		upload(user, track(now - 60000, "run", "Evening run"));
		// the same month a year earlier, with no track between: a group of its own, with its year
		Calendar yearBefore = Calendar.getInstance();
		yearBefore.setTimeInMillis(now - 40L * 86400000);
		yearBefore.add(Calendar.YEAR, -1);
		upload(user, track(yearBefore.getTimeInMillis(), "bike", ""));
		MainActivity main = listTab(3);
		List<Object> labels = rows(lv(main), LabelTrackListElement.class);
		// Three groups: the current month, the month forty days back, and that same month a year
		// earlier.
		assertEquals(3, labels.size());
		// The first group's label is the current-month text, not a date.
		assertEquals(main.getString(R.string.current_month_statistics), ((LabelTrackListElement) labels.get(0)).date);
		// The first statistic row belongs to the current month, which holds only the run.
		Track stat = (Track) rows(lv(main), TrackListStatElement.class).get(0);
		assertEquals("run", stat.getType());
		assertEquals(1, ((TrackListStatElement) stat).getCount());
		// Index 2 is the year-old group's statistic row, which carries its own year.
		TrackListStatElement older = (TrackListStatElement) rows(lv(main), TrackListStatElement.class).get(2);
		assertEquals(1, older.getCount());
		assertEquals(yearBefore.get(Calendar.YEAR), older.getYear());
		// The toggle switches the list to pictures and stores "screenshot" in the default
		// preferences under the list-view key.
		main.findViewById(R.id.btn_change_view_tracks).performClick();
		assertEquals("screenshot", android.preference.PreferenceManager.getDefaultSharedPreferences(main)
				.getString(main.getString(R.string.key_type_view_track_list), null));
		// each track shows the site's picture of it
		for (Object track : rows(lv(main), Track.class)) {
			int i = position(main, (Track) track);
			ImageView shot = (ImageView) lv(main).getAdapter().getView(i, null, lv(main)).findViewById(R.id.screenshot);
			// Each row's picture arrives from a download, so the test waits until the image view
			// holds a bitmap.
			Host.waitFor(() -> shot.getDrawable() != null && ((BitmapDrawable) shot.getDrawable()).getBitmap() != null);
			// a row bound again takes the downloaded file for a real picture
			View again = lv(main).getAdapter().getView(i, null, lv(main));
			assertEquals(View.GONE, again.findViewById(R.id.screenshot_not_available_label).getVisibility());
		}
		// a row bound to another track while its download runs keeps that track's picture
		Track first = listTrack(main, 0), second = listTrack(main, 1);
		downloadsDone();
		// The first track's cached bitmap and its png file are removed, so binding its row starts
		// a new download.
		first.setBScreenshot(null);
		new File(Utils.getMainDirectory(main), first.getIdTrack() + ".png").delete();
		View row = lv(main).getAdapter().getView(position(main, first), null, lv(main));
		// The same row view is then reused for the second track while the first one's download is
		// still open; the picture must end up as the second track's.
		lv(main).getAdapter().getView(position(main, second), row, lv(main));
		downloadsDone();
		assertSame(second.getBScreenshot(), ((BitmapDrawable) ((ImageView) row.findViewById(R.id.screenshot)).getDrawable()).getBitmap());
		// The newest track comes first, so index 0 is the evening run.
		StatisticActivity statistic = openTrack(main, listTrack(main, 0));
		assertEquals("Evening run", ((TextView) statistic.findViewById(R.id.track_comment)).getText().toString());
	}

	/** Waits until the downloads queued so far have ended and shown their results. */
	static void downloadsDone() {
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so this marker runs only after
		// the tasks queued there before it have ended.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		Host.waitFor(done::get);
		// The short idle runs the results those tasks posted to the main looper.
		Host.idle(50);
	}

	@Test
	public void statisticsShowMapInfoAndCharts() {
		User user = Host.login();
		upload(user, track(System.currentTimeMillis() - 600000, "run", ""));
		MainActivity main = listTab(1);
		StatisticActivity stat = openTrack(main, listTrack(main, 0));
		// The default track has five points, so the map and each chart hold five entries.
		assertEquals(5, stat.getMapComponents().getAnotherTrackPoints().size());
		// under the map, the info part (table, photos, comment, charts) has room
		assertTrue(stat.findViewById(R.id.track_info_layout).getHeight() > 0);
		LineChart speed = (LineChart) stat.findViewById(R.id.time_speed_chart);
		assertEquals(5, speed.getData().getDataSets().get(0).getEntryCount());
		assertEquals(14f, speed.getData().getDataSets().get(0).getEntryForIndex(4).getY(), 0.01);
		LineChart alt = (LineChart) stat.findViewById(R.id.time_alt_chart);
		assertEquals(170f, alt.getData().getDataSets().get(0).getEntryForIndex(4).getY(), 0.01);
		LineChart hr = (LineChart) stat.findViewById(R.id.time_hr_chart);
		assertEquals(160f, hr.getData().getDataSets().get(0).getEntryForIndex(4).getY(), 0.01);
		// heart rates 120..160 against the default max of 185: 120 in zone 2, 130 and 140 in zone 3, 150 and 160 in zone 4
		assertEquals(20f, ((ValueBar) stat.findViewById(R.id.valueBar2)).getValue(), 0.01);
		assertEquals(40f, ((ValueBar) stat.findViewById(R.id.valueBar4)).getValue(), 0.01);
		assertEquals("0.5", info(stat, 4));
	}

	@Test
	public void editsAndDeleteReachServerThroughUpload() {
		User user = Host.login();
		long now = System.currentTimeMillis();
		upload(user, track(now - 7200000, "run", ""));
		upload(user, track(now - 600000, "run", ""));
		final MainActivity main = listTab(2);
		final Track edited = listTrack(main, 0), deleted = listTrack(main, 1);
		StatisticActivity stat = openTrack(main, edited);
		shadowOf(stat).clickMenuItem(R.id.change_access);
		// Item 2 of the access dialog is checked on the server afterward as access 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(stat).clickMenuItem(R.id.leave_comment);
		Activity_Leave_Comment comment = Host.next(stat, Activity_Leave_Comment.class);
		((EditText) comment.findViewById(R.id.comment)).setText("Windy");
		comment.findViewById(R.id.button).performClick();
		result(stat, comment);
		shadowOf(stat).clickMenuItem(R.id.edit_sport_type);
		Activity_Select_My_Transportation types = Host.next(stat, Activity_Select_My_Transportation.class);
		ListView list = (ListView) types.findViewById(android.R.id.list);
		// The third entry of the transport list; the list and the server are expected to show bike
		// afterward.
		list.performItemClick(null, 2, 2);
		result(stat, types);
		shadowOf(stat).clickMenuItem(android.R.id.home);
		// Leaving the statistics screen hands its result to the main screen, which updates the
		// list.
		result(main, stat);
		assertEquals("bike", listTrack(main, 0).getType());

		stat = openTrack(main, listTrack(main, 1));
		stat.findViewById(R.id.delete_track_label).performClick();
		yes();
		result(main, stat);
		// The deletion shows in the list at once, before anything is sent.
		assertEquals(1, rows(lv(main), Track.class).size());

		// Edits and the deletion reach the server only with the upload that the network change
		// starts.
		connect(main);
		Host.waitFor(() -> serverTrack(user, deleted.getIdTrack()) == null);
		JSONObject t = serverTrack(user, edited.getIdTrack());
		assertEquals("Windy", t.optString("description"));
		assertEquals(2, t.optInt("access"));
		assertEquals("bike", t.optString("type"));
	}

	/** A track recorded offline is listed from the phone; its end and a comment on it are kept there until it is sent. */
	@Test
	public void unsentTrackKeepsItsEndAndComment() {
		Host.login();
		MainActivity main = Host.startMain();
		// With the network off, the stopped track is not sent and is listed from the phone's own
		// data.
		Recording.network(main, false);
		Recording.start(main);
		// Four fixes, n = 0 to 3, are fed while recording.
		for (int n = 0; n <= 3; n++) {
			Recording.fix(n, 5f);
		}
		Recording.stop(main);
		main.findViewById(R.id.tab_list).performClick();
		Host.waitFor(() -> lv(main) != null && rows(lv(main), Track.class).size() == 1);
		Track track = listTrack(main, 0);
		StatisticActivity stat = openTrack(main, track);
		shadowOf(stat).clickMenuItem(R.id.leave_comment);
		Activity_Leave_Comment comment = Host.next(stat, Activity_Leave_Comment.class);
		((EditText) comment.findViewById(R.id.comment)).setText("Windy");
		comment.findViewById(R.id.button).performClick();
		result(stat, comment);
		// The track row is read straight from the app's SQLite database; try-with-resources closes
		// the cursor and then the helper.
		try (DatabaseHelper db = new DatabaseHelper(main); Cursor c = db.getReadableDatabase().rawQuery(
				"select dt_end, description from track where id_track = ?", new String[] {"" + track.getIdTrack()})) {
			// A set dt_end shows that the stop was kept for the unsent track.
			assertTrue(c.moveToFirst() && c.getString(0) != null);
			assertEquals("Windy", c.getString(1));
		}
	}

	@Test
	public void changesUploadedFromAnotherDeviceReachTheList() {
		User user = Host.login();
		long now = System.currentTimeMillis();
		upload(user, track(now - 7200000, "run", ""));
		upload(user, track(now - 600000, "run", ""));
		final MainActivity main = listTab(2);
		Track changed = listTrack(main, 0), deleted = listTrack(main, 1);
		// The asserts below bear out the CHG fields used here: description "From the phone",
		// access 0 and type bike; DEL names the track by id and start.
		upload(user, Arrays.asList("CHG;" + changed.getIdTrack() + ";" + changed.getDtStart() + ";From the phone;0;bike",
				"DEL;" + deleted.getIdTrack() + ";" + deleted.getDtStart()));
		// LogService tells the list after each upload of its own
		main.sendBroadcast(new Intent(MainActivity.INTENT_UPDATE_TRACK_LIST));
		Host.waitFor(() -> rows(lv(main), Track.class).size() == 1);
		Track t = listTrack(main, 0);
		assertEquals("bike", t.getType());
		assertEquals("From the phone", t.getDescription());
		assertEquals(0, t.getAccess());
	}

	@Test
	public void pickedPhotoLandsOnServerWithItsTrack() throws Exception {
		User user = Host.login();
		upload(user, track(System.currentTimeMillis() - 600000, "run", ""));
		MainActivity main = listTab(1);
		final File photo = new File(Utils.getMainDirectory(main), "IMG_20240501_101500.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A small 40×30 JPEG in the app's main directory is the photo to pick.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// host: the media store lists the photo
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
				MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
				c.addRow(new Object[] {photo.getAbsolutePath()});
				return c;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		final Track track = listTrack(main, 0);
		final StatisticActivity stat = openTrack(main, track);
		final GridView photos = (GridView) stat.findViewById(R.id.imageGridView);
		// picked twice: each pick posts its own photo only
		for (int n = 1; n <= 2; n++) {
			stat.findViewById(R.id.add_image_to_track_label).performClick();
			ActivityPickImage pick = Host.next(stat, ActivityPickImage.class);
			GridView grid = (GridView) pick.findViewById(R.id.gridViewImagePick);
			// The first picture is selected and the openImage menu item confirms the pick.
			grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
			shadowOf(pick).clickMenuItem(R.id.openImage);
			result(stat, pick);
			assertEquals(n, photos.getAdapter().getCount());
			final int last = n - 1;
			// The test waits until the newest photo gets a positive id.
			Host.waitFor(() -> ((TrackPhoto) photos.getAdapter().getItem(last)).getPhotoId() > 0);
		}
		// Two photos on the server, not three, shows that the second pick did not resend the first
		// photo.
		assertEquals(2, serverTrack(user, track.getIdTrack()).getJSONArray("aPhotos").length());
		String url = serverTrack(user, track.getIdTrack()).getJSONArray("aPhotos").getJSONObject(0).getString("photo_url");
		try (InputStream in = new URL(url).openStream()) {
			// The first photo is fetched back from its URL and compared byte for byte with the
			// picked file.
			assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), in.readAllBytes()));
		}
	}

	@Test
	public void igcExportHoldsTheTrackPoints() throws Exception {
		User user = Host.login();
		// Rounding down to a whole second makes start + 5000 fall in the same second as the first
		// point, whose offset is 0·60 + 5 = 5 s.
		long start = System.currentTimeMillis() / 1000 * 1000 - 600000;
		// The older track starts an hour earlier from a southern and western origin, so its fix
		// uses S and W.
		upload(user, track(start - 3600000, "paragliding", "", "-33.8688;-70.6693", 5, 60, false));
		upload(user, track(start, "paragliding", ""));
		MainActivity main = listTab(2);
		// IGC times are UTC, whatever the device's zone
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		SimpleDateFormat utc = new SimpleDateFormat("HHmmss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = utc.format(new Date(start + 5000));
		List<String> igc = exportIgc(main, user, listTrack(main, 0));
		assertEquals("HFPLTPILOT:" + user.getLogin(), igc.get(2));
		// The file holds six lines besides the five fixes.
		assertEquals(5, igc.size() - 6);
		// IGC B record: UTC time, 55°45.348′N, 037°37.038′E, validity A, then pressure and GPS
		// altitude, the latter being point 0's 150.
		assertEquals("B" + time + "5545348N03737038EA0000000150", igc.get(3));
		assertEquals("B" + time + "3352128S07040158WA0000000150",
				exportIgc(main, user, listTrack(main, 1)).get(3).replaceFirst("B\\d{6}", "B" + time));
	}

	/** The lines of the IGC file that the statistics menu writes for the track. */
	static List<String> exportIgc(MainActivity main, User user, Track track) throws IOException {
		StatisticActivity stat = openTrack(main, track);
		shadowOf(stat).clickMenuItem(R.id.export_to_igc);
		// The export is written to the main directory as the login, an underscore, the track id
		// and .IGC.
		return Files.readAllLines(new File(Utils.getMainDirectory(stat), user.getLogin() + "_" + track.getIdTrack() + ".IGC").toPath());
	}

	@Test
	public void shareThroughEveryService() throws Exception {
		User user = Host.login();
		upload(user, track(System.currentTimeMillis() - 600000, "run", ""));
		MainActivity main = listTab(1);
		Track track = listTrack(main, 0);
		String link = MainActivity.CYROTIA_TRACK_LINK + track.getIdTrack();

		share(main, track, R.id.tw);
		Intent tweet = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
		// The tweet carries the track link, URL-encoded, as its url parameter.
		assertTrue(tweet.getDataString().endsWith("&url=" + Utils.urlEncode(link)));

		share(main, track, R.id.copy_link_icon);
		ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clip.getPrimaryClip().getItemAt(0).getText().toString());

		share(main, track, R.id.fb);
		assertEquals(main.getString(R.string.post_published), ShadowToast.getTextOfLatestToast());

		share(main, track, R.id.gp);
		// This share is started for a result, and the published toast appears only once RESULT_OK
		// comes back.
		Intent plus = shadowOf(main).getNextStartedActivityForResult().intent;
		assertTrue(plus.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
		ShadowToast.reset();
		shadowOf(main).receiveResult(plus, Activity.RESULT_OK, null);
		assertEquals(main.getString(R.string.post_published), ShadowToast.getTextOfLatestToast());

		// VK: the first share signs in, the second one posts with the cached screenshot
		System.setProperty("stubs.vk.account", "501;Ivan;Petrov;ivan@mail.example;2;1.1.1990;");
		try {
			share(main, track, R.id.vk);
			VKServiceActivity vk = Host.next(main, VKServiceActivity.class);
			result(main, vk);
		} finally {
			System.clearProperty("stubs.vk.account");
		}
		// The png is named by the track id, the same name the list test deletes to force a new
		// download.
		try (FileOutputStream out = new FileOutputStream(new File(Utils.getMainDirectory(main), track.getIdTrack() + ".png"))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ShadowToast.reset();
		share(main, track, R.id.vk);
		assertEquals(main.getString(R.string.post_published), ShadowToast.getTextOfLatestToast());
	}

	/** Taps the share icon of the track's row, then the service in the share dialog. */
	static void share(MainActivity main, Track track, int service) {
		int i = position(main, track);
		lv(main).getAdapter().getView(i, null, lv(main)).findViewById(R.id.btn_share_track).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(service).performClick();
		// The idle lets the chosen service's work run and show its toast or start its screen.
		Host.idle(100);
	}

	@Test
	public void weatherOfFinishedTrackIsFetched() {
		User user = Host.login();
		// far from any weather station: the track syncs without weather
		upload(user, track(System.currentTimeMillis() - 600000, "run", "", "10.0;10.0", 5, 60, false));
		MainActivity main = listTab(1);
		Track track = listTrack(main, 0);
		// the device's weather reading for that track arrives with a later upload
		upload(user, Arrays.asList("#;" + DT.format(new Date()) + ";10.0;10.0;;1;" + track.getIdTrack() + ";", "WTH;21;180;4;55;"));
		final StatisticActivity stat = openTrack(main, track);
		// The weather panel becomes visible only once the reading has reached the track.
		Host.waitFor(() -> stat.findViewById(R.id.track_weather_info).getVisibility() == View.VISIBLE);
		assertEquals("21 " + stat.getString(R.string.m_temp_d_c), ((TextView) stat.findViewById(R.id.temperature_value)).getText().toString());
		// The phone's own record of the track is also marked as having weather.
		assertTrue(Mapper.getTrackById(stat, "" + track.getIdTrack(), user.getUserId()).isWeather());
	}
}
