/*
 * Robolectric tests that drive the app's screens against the test server. Each test logs in
 * through Host or registers a second user with otherUser, uploads tracks built by OwnTracksTest's
 * helpers, then moves through activities by clicking menu items, tabs and list rows, picking up
 * each started activity with Host.next. Loading that happens off the main thread is waited out
 * with Host.waitFor and Host.idle instead of being asserted at once. Host.finish runs after every
 * test, and the live-track test also calls it itself.
 */
package com.cyrotia;

import static com.cyrotia.OwnTracksTest.CENTRE;
import static com.cyrotia.OwnTracksTest.DT;
import static com.cyrotia.OwnTracksTest.connect;
import static com.cyrotia.OwnTracksTest.info;
import static com.cyrotia.OwnTracksTest.listTab;
import static com.cyrotia.OwnTracksTest.listTrack;
import static com.cyrotia.OwnTracksTest.loaded;
import static com.cyrotia.OwnTracksTest.openTrack;
import static com.cyrotia.OwnTracksTest.result;
import static com.cyrotia.OwnTracksTest.rows;
import static com.cyrotia.OwnTracksTest.track;
import static com.cyrotia.OwnTracksTest.upload;
import static com.cyrotia.OwnTracksTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotia.adapters.StatTrackAdapter;
import com.cyrotia.adapters.TrackStatItem;
import com.cyrotia.model.Event;
import com.cyrotia.model.Track;
import com.cyrotia.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Live tracks, comparison, manual tracks, track links, statistics per period, tasks. */
@RunWith(RobolectricTestRunner.class)
public class TracksMoreTest {
	@After
	public void finish() {
		// The live-track test calls this same Host.finish in its body to leave its screen before
		// checking that the replay stopped.
		Host.finish();
	}

	/** Another user on the server (not logged in on this device). */
	static User otherUser() {
		// The return value is unused, so the call is made only for its effect before the first
		// ServerAPI request.
		TestServer.url();
		// The login is "other" plus the last six digits of the nano clock, so repeated runs
		// against one server usually get a new name: nanoTime 12345678901 gives "other678901".
		String login = "other" + System.nanoTime() % 1000000;
		// A null result from registration is treated as success, and any other value fails the
		// test.
		assertNull(ServerAPI.registrationToServer(login, login + "@mail.example", "secret"));
		// The id is fetched with the password alone, so this user is never logged in on the
		// device.
		return ServerAPI.getUserId(login, "secret", Host.app());
	}

	/** The id of the user's newest finished track on the server. */
	static int lastTrackId(User user) {
		try {
			// The keys of the aTracks object are the track ids, read as strings and parsed one by
			// one below.
			org.json.JSONArray ids = new org.json.JSONObject(ServerAPI.getTracks(Host.app(), user, 0, "0000-00-00 00:00:00"))
					.getJSONObject("aTracks").names();
			// Taking the largest key as the newest track relies on ids growing with upload order;
			// when no key is above 0, 0 is returned.
			int max = 0;
			for (int i = 0; i < ids.length(); i++) {
				max = Math.max(max, ids.getInt(i));
			}
			return max;
		} catch (org.json.JSONException e) {
			// JSON errors are rethrown unchecked so that callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void liveTrackOfAnotherUserFollowsHisUploads() {
		User other = otherUser();
		// The track starts five minutes (300000 ms) in the past.
		long start = System.currentTimeMillis() - 300000;
		upload(other, track(start, "run", "", CENTRE, 5, 10, true));
		// upload leaves the new track's id under track.id, so it is read here and removed before
		// Host.login; the id is needed below to continue the same track.
		int id = Integer.parseInt(Host.prefs().getString("track.id", null));
		Host.prefs().edit().remove("track.id").commit();
		Host.login();
		// the position LogService saved from the last fix
		Host.prefs().edit().putString("last.latitude", "55.7560").putString("last.longitude", "37.6170").commit();
		MainActivity main = Host.startMain();
		shadowOf(main).clickMenuItem(R.id.near_users);
		UsersActivity users = Host.next(main, UsersActivity.class);
		final ListView list = (ListView) users.findViewById(android.R.id.list);
		// The near-users list fills in asynchronously, so rows are only searched once the adapter
		// has at least one.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (other.getUserId().equals(((User) list.getAdapter().getItem(i)).getUserId())) {
				// getView with a null convertView builds a new row view, and its stat button is
				// clicked directly.
				list.getAdapter().getView(i, null, list).findViewById(R.id.statButton).performClick();
			}
		}
		final StatisticActivity stat = loaded(Host.next(users, StatisticActivity.class));
		// This is the point count before the extra upload; the wait below expects exactly three
		// more.
		final int loaded = stat.getMapComponents().getAnotherTrackPoints().size();
		// The continuation repeats the start time, CENTRE and the same track id in its header
		// line, then adds points 5, 6 and 7 with second arguments 55, 65 and 75.
		List<String> more = new ArrayList<String>(Arrays.asList("#;" + DT.format(new Date(start)) + ";" + CENTRE + ";;1;" + id + ";"));
		for (int i = 5; i < 8; i++) {
			more.add(OwnTracksTest.point(i, i * 10 + 5));
		}
		upload(other, more);
		// This gives the statistic screen time to pick up the new upload before the looper clock
		// is advanced.
		Host.idle(10000);
		// the replay draws one buffered point per second of the main looper's clock
		Host.waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			return stat.getMapComponents().getAnotherTrackPoints().size() == loaded + 3;
		});
		assertTrue(((TextView) stat.findViewById(R.id.track_online_info)).getText().toString().startsWith("sp: 17"));
		// leaving the screen ends its replay of the points
		Host.finish();
		// The handler and runnable are private fields of StatisticActivity, so they are read by
		// reflection.
		android.os.Handler replay = ReflectionHelpers.getField(stat, "trackUpdaterHandler");
		assertFalse(replay.hasCallbacks(ReflectionHelpers.getField(stat, "trackUpdaterRunnable")));
	}

	@Test
	public void comparisonWithOldTrackIsDrawnWhileRecording() {
		User user = Host.login();
		// The old track was uploaded a day (86400000 ms) ago, and its 60 matches the point count
		// waited for below.
		upload(user, track(System.currentTimeMillis() - 86400000, "walk", "", CENTRE, 60, 1, false));
		final MainActivity main = listTab(1);
		// Recording is started from the indexes tab, then the test returns to the list to pick the
		// old track.
		main.findViewById(R.id.tab_indexes).performClick();
		Host.idle(200);
		main.getCurrentFragment().getStartStopBtn().performClick();
		Host.idle(200);
		main.findViewById(R.id.tab_list).performClick();
		Host.idle(200);
		Track old = null;
		for (Object o : rows(OwnTracksTest.lv(main), Track.class)) {
			// Rows with an id of 0 or below are skipped, and the last row with a positive id is
			// kept as the old track.
			if (((Track) o).getIdTrack() > 0) {
				old = (Track) o;
			}
		}
		StatisticActivity stat = openTrack(main, old);
		shadowOf(stat).clickMenuItem(R.id.compare);
		// result hands StatisticActivity's result back to MainActivity, which is how the compare
		// choice reaches the recording screen.
		result(main, stat);
		// the map tab was not open yet: the whole old track loads, and the map shows it once opened
		Host.waitFor(() -> main.getMapComponents().getAnotherTrackPoints().size() == 60);
		main.findViewById(R.id.tab_map).performClick();
		// The view is looked up again on each poll because it may not exist until the map tab has
		// built its layout.
		Host.waitFor(() -> main.findViewById(R.id.track_compare_info) != null
				&& ((TextView) main.findViewById(R.id.track_compare_info)).getText().toString().endsWith(" s."));
	}

	@Test
	public void manualTrackIsUploadedAndListed() {
		Host.login();
		MainActivity main = listTab(0);
		connect(main);
		main.findViewById(R.id.btn_add_track_manually).performClick();
		AddTrackManualActivity add = Host.next(main, AddTrackManualActivity.class);
		PreferenceFragment form = (PreferenceFragment) add.getFragmentManager().findFragmentById(R.id.fragment_container);
		// Clicking the type preference opens the transportation picker, and row 1 is chosen below;
		// the assertion on "run" depends on that row order.
		click(form, R.string.key_add_track_type);
		Activity_Select_My_Transportation types = Host.next(add, Activity_Select_My_Transportation.class);
		((ListView) types.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		// The picker's result has to be delivered to the form by hand through its shadow.
		shadowOf(add).receiveResult(types.getIntent(), shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
		// the sliders are further down the form
		ListView fields = (ListView) form.getView().findViewById(android.R.id.list);
		fields.setSelection(fields.getCount() - 1);
		Host.idle(100);
		click(form, R.string.key_add_track_dist);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.distance)).setText("12");
		yes();
		click(form, R.string.key_add_track_duration);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hours)).setText("1");
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.minutes)).setText("15");
		yes();
		shadowOf(add).clickMenuItem(R.id.action_add);
		// The add action asks for confirmation, and only after it is accepted does the form
		// finish.
		yes();
		assertTrue(add.isFinishing());
		Host.waitFor(() -> rows(OwnTracksTest.lv(main), Track.class).size() == 1);
		Track t = listTrack(main, 0);
		assertEquals("run", t.getType());
		assertEquals(12000f, t.getDistance(), 0.1);
		assertEquals(4500, t.getTime());
	}

	/**
	 * The preference's click listener is called directly rather than tapping its row, so the row
	 * does not need to be laid out; an unknown key or a preference without a listener throws
	 * NullPointerException.
	 */
	static void click(PreferenceFragment form, int key) {
		Preference p = form.findPreference(form.getString(key));
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		Host.idle(100);
	}

	@Test
	public void webLinkOpensTrackInMainScreenAndFromBrowser() {
		User other = otherUser();
		upload(other, track(System.currentTimeMillis() - 600000, "run", "Park loop"));
		int id = lastTrackId(other);
		Host.login();
		Host.grantPermissions();
		Host.bind(LogService.class);
		// The track id is appended straight to the path, so id 42 gives .../track42.
		Uri link = Uri.parse("http://tracks.example/track" + id);
		StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
		// The start page passes the link on to MainActivity, which then opens the track's
		// StatisticActivity itself.
		MainActivity main = Host.next(start, MainActivity.class);
		Host.idle(500);
		StatisticActivity stat = loaded(Host.next(main, StatisticActivity.class));
		assertEquals("Park loop", ((TextView) stat.findViewById(R.id.track_comment)).getText().toString());
		assertEquals("0.5", info(stat, 4));

		Intent view = new Intent(Intent.ACTION_VIEW, link);
		// This checks that the manifest routes the same link to OpenTrackActivity when it comes
		// from outside the app.
		assertEquals(OpenTrackActivity.class.getName(),
				Host.app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		OpenTrackActivity open = Robolectric.buildActivity(OpenTrackActivity.class, view).setup().get();
		stat = loaded(Host.next(open, StatisticActivity.class));
		assertEquals(5, stat.getMapComponents().getAnotherTrackPoints().size());
		assertEquals("0.5", info(stat, 4));
	}

	@Test
	public void statisticsPerPeriodFromMainMenu() {
		User user = Host.login();
		long now = System.currentTimeMillis();
		// Two tracks a minute apart fall into one period, so the adapter shows one row with a
		// count of 2 and their summed distance.
		upload(user, track(now - 120000, "run", ""));
		upload(user, track(now - 60000, "run", ""));
		MainActivity main = listTab(2);
		shadowOf(main).clickMenuItem(R.id.stat_tracks);
		StatTrackActivity stat = Host.next(main, StatTrackActivity.class);
		StatTrackAdapter adapter = (StatTrackAdapter) ((ListView) stat.findViewById(R.id.list_stat_track)).getAdapter();
		assertEquals(1, adapter.getCount());
		TrackStatItem item = adapter.getItem(0);
		assertEquals(2, item.count);
		assertEquals(1020.7, item.distance, 0.1);
	}

	@Test
	public void todaysTaskOpensItsTracks() {
		User user = Host.login();
		List<String> l = track(System.currentTimeMillis() - 600000, "run", "");
		// The extra line goes in at index 2 of the uploaded lines, and 205 is the task id expected
		// on row 1 below.
		l.add(2, "TASK;205;null");
		upload(user, l);
		MainActivity main = Host.startMain();
		shadowOf(main).clickMenuItem(R.id.tasks_today);
		final TasksActivity tasks = Host.next(main, TasksActivity.class);
		final ListView list = (ListView) tasks.findViewById(android.R.id.list);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row must be of type task; row 0 is expected to come from the server, with row
			// 1 being the uploaded task.
			assertEquals("task", ((Event) list.getAdapter().getItem(i)).type);
		}
		assertEquals("Park triangle", ((Event) list.getAdapter().getItem(0)).name);
		assertEquals(205, ((Event) list.getAdapter().getItem(1)).id);
		list.performItemClick(null, 1, 1);
		// The task list returns its pick to MainActivity, which then starts TaskActivity.
		result(main, tasks);
		TaskActivity task = Host.next(main, TaskActivity.class);
		final ListView tracks = (ListView) task.findViewById(android.R.id.list);
		Host.waitFor(() -> tracks.getAdapter() != null);
		// A height above 0 shows that the track list was actually laid out and not left empty and
		// collapsed.
		assertTrue(tracks.getHeight() > 0);
		boolean mine = false;
		for (int i = 0; i < tracks.getAdapter().getCount(); i++) {
			// The check passes if at least one listed track belongs to the logged-in user's login.
			mine |= user.getLogin().equals(((Track) tracks.getAdapter().getItem(i)).getUserName());
		}
		assertTrue(mine);
	}
}
