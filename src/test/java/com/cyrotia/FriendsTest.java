/*
 * Robolectric tests of the social screens (friend requests, users nearby, user search, a friend's
 * track list and a friend's path on the map) run against the test server with several users made
 * by Host.login. Static helpers set up server state directly: as() makes a user the stored one,
 * befriend, upload and statusOf call ServerAPI or ServerAPIV2 as that user, and sideMenu opens the
 * screens under test from MainActivity. Server calls act for whichever user is stored, so tests
 * call as() again before each step that must run as a given user; statusOf and befriend leave a
 * different user stored than before.
 */
package com.cyrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotia.adapters.SideMenuItem;
import com.cyrotia.api.ServerAPIV2;
import com.cyrotia.model.Track;
import com.cyrotia.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Friends, users nearby, user search, other users' tracks, friends on the map. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/**
	 * Runs after each test so the activities and users of one test are torn down before the next
	 * one.
	 */
	@After
	public void finish() {
		Host.finish();
	}

	/** Opens the side menu from the action bar and clicks the row of the given item. */
	static void sideMenu(MainActivity main, int itemId) {
		main.findViewById(R.id.toggle_drawer).performClick();
		ListView items = (ListView) main.findViewById(R.id.menu_items);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((SideMenuItem) items.getAdapter().getItem(i)).itemId == itemId) {
				// The click uses a null view and passes the row position as both position and id.
				items.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no side menu item " + itemId);
	}

	/** Makes u the stored (logged-in) user. */
	static void as(User u) {
		// The stored-user switch counts as done only when Utils.userIsLogged returns null.
		assertNull(Utils.userIsLogged(Host.app(), u));
	}

	/** Friends-list status of the other user as the viewer sees it on the server; null when not listed. */
	static User.FRIEND_STATUS statusOf(User viewer, User other) {
		// Leaves viewer stored; error[0] takes any error text and must stay null, and with more
		// than one matching row the last one wins.
		as(viewer);
		String[] error = new String[1];
		User.FRIEND_STATUS status = null;
		for (User u : ServerAPI.getFriends(Host.app(), viewer, error)) {
			if (u.getUserId().equals(other.getUserId())) status = u.getFrStatus();
		}
		assertNull(error[0]);
		return status;
	}

	static void befriend(User a, User b) {
		// b sends the request and a accepts it, so a is the stored user afterwards.
		as(b);
		assertNull(ServerAPIV2.changeFriendStatus(Host.app(), a.getUserId(), "request"));
		as(a);
		assertNull(ServerAPIV2.changeFriendStatus(Host.app(), b.getUserId(), "accept"));
	}

	/** Uploads a track log as the app does (sendLog): points 1 km apart going north, one a minute. */
	static void upload(User u, String head, double lat, double lon, int from, int count, String tail) throws Exception {
		// A header line with the time and start position comes first, then the optional head line,
		// e.g. a START line.
		StringBuilder log = new StringBuilder("#;" + now() + ";" + lat + ";" + lon + ";;0;;\n");
		if (head != null) log.append(head).append('\n');
		for (int i = from; i < from + count; i++) {
			// Point i starts with -9000 * i and carries 60 * i: i = 0, 1, 2 give 0, -9000, -18000
			// and 0, 60, 120.
			log.append(-9000 * i).append(";0;100;10;0;").append(60 * i).append(";;\n");
		}
		if (tail != null) log.append(tail).append('\n');
		FileOutputStream out = Host.app().openFileOutput("upload.log", Context.MODE_PRIVATE);
		out.write(log.toString().getBytes("UTF-8"));
		out.close();
		// The log goes into the app's private files and sendLog must report success.
		assertTrue(ServerAPI.sendLog("upload.log", Host.app(), "000000000000000", u));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String start(String sport) {
		// A START line with the current time and the given sport; the other fields are fixed.
		return "START;" + now() + ";" + sport + ";70;0;1.0;android:15;;";
	}

	/**
	 * Returns the row holding the user's id, or -1 when the user isn't listed.
	 */
	static int rowOf(ListAdapter adapter, User u) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (u.getUserId().equals(((User) adapter.getItem(i)).getUserId())) return i;
		}
		return -1;
	}

	/**
	 * Depth-first search that checks v itself first and returns the first view of the type, or
	 * null.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) return t;
		}
		return null;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	@Test
	public void friendRequestAcceptedAndDeletedFromFriendsList() {
		User a = Host.login();
		User b = Host.login();
		// statusOf(b, a) then expects a on b's list as NOT_YET_ACCEPTED.
		assertNull(ServerAPIV2.changeFriendStatus(Host.app(), a.getUserId(), "request"));
		assertEquals(User.FRIEND_STATUS.NOT_YET_ACCEPTED, statusOf(b, a));
		as(a);
		MainActivity main = Host.startMain();
		sideMenu(main, R.id.friends);
		final UsersActivity users = Host.next(main, UsersActivity.class);
		final ListView list = list(users);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		Host.idle(100);
		// The single row shows an accept label for the pending request.
		TextView accept = (TextView) list.getChildAt(0).findViewById(R.id.friend_label_status_accept);
		assertTrue(accept.isShown());
		accept.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> users.getString(R.string.friend_success).equals(ShadowToast.getTextOfLatestToast()));
		// The row turns to FRIEND once the server has answered, and b's list shows the same.
		Host.waitFor(() -> ((User) list.getAdapter().getItem(0)).getFrStatus() == User.FRIEND_STATUS.FRIEND);
		assertEquals(User.FRIEND_STATUS.FRIEND, statusOf(b, a));

		// statusOf left b stored, so a is stored again before acting in a's list.
		as(a);
		Host.idle(100);
		TextView status = (TextView) list.getChildAt(0).findViewById(R.id.friend_label_status);
		assertEquals(users.getString(R.string.delete_friend_label), status.getText().toString());
		status.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the confirmed delete the list is empty and b's list no longer has a.
		Host.waitFor(() -> list.getAdapter().getCount() == 0);
		assertNull(statusOf(b, a));
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void serverAnswersShownWhenFriendActionOrNearbyFails() {
		User a = Host.login();
		User b = Host.login();
		assertNull(ServerAPIV2.changeFriendStatus(Host.app(), a.getUserId(), "request"));
		as(a);
		MainActivity main = Host.startMain();
		sideMenu(main, R.id.friends);
		UsersActivity users = Host.next(main, UsersActivity.class);
		final ListView list = list(users);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		Host.idle(100);
		// b rejects while a's list still shows the request, so a's accept gets the server's error
		// text as a toast.
		as(b);
		assertNull(ServerAPIV2.changeFriendStatus(Host.app(), a.getUserId(), "reject"));
		as(a);
		list.getChildAt(0).findViewById(R.id.friend_label_status_accept).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> "no friend request from this user".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(statusOf(b, a));

		as(a);
		// With no known position, the nearby list shows the server's answer in a dialog.
		sideMenu(main, R.id.near_users);
		UsersActivity near = Host.next(main, UsersActivity.class);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogMessage().equals("your position is unknown"));
		// the empty list can be pulled down to load again
		assertTrue(near.findViewById(R.id.swipe_refresh_layout).isEnabled());
	}

	@Test
	public void nearUsersAroundTheLastPosition() throws Exception {
		User a = Host.login();
		User b = Host.login();
		// b's last position is saved by running the task's background step directly, on this
		// thread.
		assertTrue(new ServerAPI.SaveLastUserCoordsTask(b, 48.8570, 2.3500).doInBackground());
		as(a);
		MainActivity main = Host.startMain();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// a is 0.001 degrees of latitude south of b, about 111 m, which the row's distance must
		// match within 1.
		l.setLatitude(48.8560);
		l.setLongitude(2.3500);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		Host.idle(500);
		sideMenu(main, R.id.near_users);
		UsersActivity users = Host.next(main, UsersActivity.class);
		final ListView list = list(users);
		Host.waitFor(() -> list.getAdapter() != null && rowOf(list.getAdapter(), b) >= 0);
		User near = (User) list.getAdapter().getItem(rowOf(list.getAdapter(), b));
		assertEquals(111, near.getDistance(), 1);
	}

	@Test
	public void searchLoadsOnTwoLettersAndFiltersAfter() {
		User a = Host.login();
		User b = Host.login();
		as(a);
		MainActivity main = Host.startMain();
		sideMenu(main, R.id.search_users);
		SearchUsersActivity search = Host.next(main, SearchUsersActivity.class);
		Host.idle(100);
		SearchView view = find(search.getWindow().getDecorView(), SearchView.class);
		final ListView list = list(search);
		// One letter loads nothing; the second letter loads the matching users, b among them and
		// the searcher a not.
		view.setQuery("u", false);
		view.setQuery("us", false);
		Host.waitFor(() -> list.getAdapter() != null && rowOf(list.getAdapter(), b) >= 0);
		assertEquals(-1, rowOf(list.getAdapter(), a));
		// Going back to one letter empties the list, and two letters show b again.
		view.setQuery("u", false);
		assertEquals(0, list.getAdapter().getCount());
		view.setQuery("us", false);
		assertTrue(rowOf(list.getAdapter(), b) >= 0);
		// A user made after the load must not appear for a longer query, so longer queries narrow
		// the list already loaded.
		User later = Host.login();
		as(a);
		view.setQuery(b.getLogin().substring(0, 3), false);
		Host.idle(300);
		assertEquals(-1, rowOf(list.getAdapter(), later));
		// The full login of b leaves b as the only row.
		view.setQuery(b.getLogin(), false);
		Host.idle(100);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, rowOf(list.getAdapter(), b));
	}

	@Test
	public void friendsTrackOpensInStatistics() throws Exception {
		User a = Host.login();
		User b = Host.login();
		// Three points and a STOP line, so b has a finished run track.
		upload(b, start("run"), 48.85, 2.35, 0, 3, "STOP;" + now() + ";120;run;;0;");
		befriend(a, b);
		MainActivity main = Host.startMain();
		sideMenu(main, R.id.friends);
		UsersActivity users = Host.next(main, UsersActivity.class);
		final ListView list = list(users);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		UserTracksActivity tracks = Host.next(users, UserTracksActivity.class);
		final ListView lv = (ListView) tracks.findViewById(R.id.l_tracks);
		Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		int row = -1;
		// Takes the last row that holds a Track, since other rows may hold something else.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) if (lv.getAdapter().getItem(i) instanceof Track) row = i;
		Track t = (Track) lv.getAdapter().getItem(row);
		assertEquals("run", t.getType());
		assertEquals(2001, t.getDistance(), 2);
		lv.performItemClick(null, row, row);
		Intent stat = shadowOf(tracks).peekNextStartedActivity();
		// The statistics screen gets the track id as a string and the owner's id.
		assertEquals("" + t.getIdTrack(), stat.getStringExtra("track.id.key"));
		assertEquals(b.getUserId(), stat.getStringExtra("user.id.for.tracks"));
		assertNotNull(Host.next(tracks, StatisticActivity.class));
	}

	@Test
	public void chosenFriendsPathShowsAndRefreshesOnMap() throws Exception {
		User a = Host.login();
		User b = Host.login();
		// Two points and no STOP line, so the track is still open and can grow.
		upload(b, start("bike"), 48.85, 2.35, 0, 2, null);
		befriend(a, b);
		MainActivity main = Host.startMain();
		main.findViewById(R.id.tab_map).performClick();
		Host.idle(300);
		// Overlays present before are recorded, so the friend's path is whichever new PathOverlay
		// shows up later.
		final List<Overlay> before = new ArrayList<Overlay>(main.getMap().getOverlays());
		sideMenu(main, R.id.friends);
		final UsersActivity users = Host.next(main, UsersActivity.class);
		final ListView list = list(users);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// put on the map, and again after a refresh of the list: the friend has the first colour
		for (int refresh = 0; refresh < 2; refresh++) {
			if (refresh > 0) {
				final ListAdapter shown = list.getAdapter();
				users.onRefresh();
				Host.waitFor(() -> list.getAdapter() != shown && list.getAdapter().getCount() == 1);
			}
			// The context menu item is given menu info for row 0, as a long press on the first row
			// would; this is done once before and once after a refresh.
			users.onContextItemSelected(new RoboMenuItem(R.id.add_to_map) {
				@Override
				public ContextMenu.ContextMenuInfo getMenuInfo() {
					return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
				}
			});
		}
		users.finish();
		// The result of UsersActivity is handed to MainActivity by hand, the way Android would
		// return it on finish.
		shadowOf(main).receiveResult(users.getIntent(), shadowOf(users).getResultCode(),
				shadowOf(users).getResultIntent());
		Host.waitFor(() -> friendPath(main, before) != null && friendPath(main, before).getNumberOfPoints() == 2);
		// The friend's path uses the first colour of track_colors even though it was added twice.
		assertEquals(main.getResources().getIntArray(R.array.track_colors)[0], friendPath(main, before).getPaint().getColor());
		as(b);
		// Points 2 and 3 are appended without a header line, and five seconds of app time later
		// the path must hold 4 points.
		upload(b, null, 48.85, 2.35, 2, 2, null);
		as(a);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		Host.waitFor(() -> friendPath(main, before).getNumberOfPoints() == 4);
	}

	/**
	 * Returns the first PathOverlay not in the earlier list, or null while there is none.
	 */
	static PathOverlay friendPath(MainActivity main, List<Overlay> before) {
		for (Overlay o : main.getMap().getOverlays()) {
			if (o instanceof PathOverlay && !before.contains(o)) return (PathOverlay) o;
		}
		return null;
	}
}
