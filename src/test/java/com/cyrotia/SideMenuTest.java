/*
 * Robolectric tests that drive the main screen's side menu against the local test server. Each
 * test logs users in through Host and sets up server state with direct ServerAPIV2 calls or the
 * FriendsTest helpers, where `as` picks the user whose session later calls use. It then starts
 * MainActivity, opens a menu entry, takes the started activity with Host.next and uses
 * Host.waitFor until a polled or asynchronous result shows in a list, dialog, toast, menu tag or
 * the server's records. The static helpers titles, event, joinLabel and tag turn adapter rows or
 * server data into values the assertions can compare.
 */
package com.cyrotia;

import static com.cyrotia.FriendsTest.as;
import static com.cyrotia.FriendsTest.befriend;
import static com.cyrotia.FriendsTest.list;
import static com.cyrotia.FriendsTest.now;
import static com.cyrotia.FriendsTest.sideMenu;
import static com.cyrotia.FriendsTest.start;
import static com.cyrotia.FriendsTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotia.adapters.PeriodElement;
import com.cyrotia.adapters.SideMenuItem;
import com.cyrotia.api.ServerAPIV2;
import com.cyrotia.model.Event;
import com.cyrotia.model.Message;
import com.cyrotia.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.CyrotiaServer;

/** Messages, events and tasks, multisport ratings, side-menu counters, feedback. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
	/**
	 * Runs after every test, pass or fail, so Host can end what the test started.
	 */
	@After
	public void finish() {
		Host.finish();
	}

	/**
	 * Joins each row's title with a trailing '|', so one message "X" gives "X|" and an empty
	 * adapter gives "". Every row is cast to Message, so this fits message lists only.
	 */
	static String titles(ListAdapter adapter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) sb.append(((Message) adapter.getItem(i)).title).append('|');
		return sb.toString();
	}

	@Test
	public void messagesArePolledNotifiedAndShownInBoxes() {
		User a = Host.login();
		User b = Host.login();
		// This runs before the switch to a, so a receives the request; the assertions below expect
		// it as an incoming message from b.
		assertNull(ServerAPIV2.changeFriendStatus(Host.app(), a.getUserId(), "request"));
		as(a);
		MainActivity main = Host.startMain();
		// The message reaches the main screen only through polling, hence the wait rather than a
		// direct check.
		Host.waitFor(() -> Mapper.getMessages(main).size() == 1);
		Message m = Mapper.getMessages(main).get(0);
		assertTrue(m.isIn);
		assertEquals(b.getLogin(), m.senderLogin);
		// The poll also posts a notification whose title is the fixed string resource and whose
		// text is the message title.
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(main.getString(R.string.messages_new_noti_title), shadowOf(n).getContentTitle().toString());
		assertEquals(m.title, shadowOf(n).getContentText().toString());

		// Now acting as a, accepting b's request creates a message in a's outgoing box.
		assertNull(ServerAPIV2.changeFriendStatus(Host.app(), b.getUserId(), "accept"));
		sideMenu(main, R.id.messages);
		MessagesActivity messages = Host.next(main, MessagesActivity.class);
		ListView list = list(messages);
		assertEquals(m.title + "|", titles(list.getAdapter()));
		// Switching boxes reloads the list, so the wait below holds until the outgoing box has its
		// one row.
		messages.onOptionsItemSelected(new RoboMenuItem(R.id.out_messages));
		Host.waitFor(() -> list(messages).getAdapter().getCount() == 1);
		assertEquals("Friend request accepted|", titles(list(messages).getAdapter()));
		// The main screen's poll then counts both the incoming request and the outgoing
		// acceptance.
		Host.waitFor(() -> Mapper.getMessages(main).size() == 2);
	}

	@Test
	public void serverRefusalKeepsCachedMessagesAndShowsErrors() {
		User a = Host.login();
		Message old = new Message();
		old.id = 1;
		old.title = "Cached";
		old.text = "kept on the phone";
		old.date = now();
		old.isIn = true;
		// The message goes straight into the local database, so it exists before any server call.
		DatabaseHelper.insertMessages(Host.app(), java.util.Collections.singletonList(old));
		// With this hash the server refuses the session, and its error ends in "wrong hash", as
		// checked below.
		a.setHash("expired");
		as(a);
		MainActivity main = Host.startMain();
		// The count is taken first so the wait below detects a newly shown dialog, not one shown
		// earlier.
		int dialogs = ShadowAlertDialog.getShownDialogs().size();
		sideMenu(main, R.id.messages);
		MessagesActivity messages = Host.next(main, MessagesActivity.class);
		Host.waitFor(() -> ShadowAlertDialog.getShownDialogs().size() > dialogs);
		// The refusal does not clear the list; the cached row is still shown.
		assertEquals("Cached|", titles(list(messages).getAdapter()));

		sideMenu(main, R.id.send_feedback);
		Activity_Leave_Feedback feedback = Host.next(main, Activity_Leave_Feedback.class);
		((EditText) feedback.findViewById(R.id.comment)).setText("hello");
		feedback.findViewById(R.id.button).performClick();
		// Sending feedback is refused the same way, and the server stores nothing for a.
		Host.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("wrong hash"));
		assertTrue(CyrotiaServer.feedbackOf(a.getUserId()).isEmpty());
	}

	/**
	 * Side effect: this switches the acting user to u. The API fills error[0] when it fails, and
	 * that text goes into the AssertionError when id is not found.
	 */
	static Event event(User u, int id) {
		as(u);
		String[] error = new String[1];
		for (Event e : ServerAPIV2.getUpcomingEvents(Host.app(), error)) if (e.id == id) return e;
		throw new AssertionError("no event " + id + " " + error[0]);
	}

	/**
	 * Searches only the row views that exist and pairs child i with adapter item i, which holds
	 * while the list's first shown row is row 0.
	 */
	static TextView joinLabel(ListView list, int id) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((Event) list.getAdapter().getItem(i)).id == id) return (TextView) list.getChildAt(i).findViewById(R.id.row_label_join);
		}
		throw new AssertionError("no row " + id);
	}

	@Test
	public void eventsAndTasksAreJoinedAndUnjoined() {
		User a = Host.login();
		// The count before joining, so the join and unjoin can be checked as +1 and back.
		int before = event(a, 11).countUsers;
		MainActivity main = Host.startMain();
		sideMenu(main, R.id.upcoming_events);
		EventsActivity events = Host.next(main, EventsActivity.class);
		final ListView list = list(events);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// After the rows arrive, a short idle lets the list build the child views that joinLabel
		// reads.
		Host.idle(100);
		assertEquals(events.getString(R.string.event_join_label), joinLabel(list, 11).getText().toString());
		// Joining flips the label to "unjoin" and, on the server, raises the count by one and sets
		// userStatus to 1.
		joinLabel(list, 11).performClick();
		Host.waitFor(() -> events.getString(R.string.event_unjoin_label).equals(joinLabel(list, 11).getText().toString()));
		assertEquals(before + 1, event(a, 11).countUsers);
		assertEquals(1, event(a, 11).userStatus);

		// A second id checks that joining works for more than one row.
		joinLabel(list, 203).performClick();
		Host.waitFor(() -> events.getString(R.string.event_unjoin_label).equals(joinLabel(list, 203).getText().toString()));
		assertEquals(1, event(a, 203).userStatus);
		// Tapping the same label again unjoins, and the count returns to its first value.
		joinLabel(list, 11).performClick();
		Host.waitFor(() -> events.getString(R.string.event_join_label).equals(joinLabel(list, 11).getText().toString()));
		assertEquals(before, event(a, 11).countUsers);
	}

	@Test
	public void multisportRatingsByPeriodFromServerTracks() throws Exception {
		User a = Host.login();
		User b = Host.login();
		// b's track is uploaded first; as(a) then makes a the acting user for his own upload.
		upload(b, start("run"), 48.85, 2.35, 0, 3, "STOP;" + now() + ";120;run;;0;");
		as(a);
		upload(a, start("bike"), 48.85, 2.35, 0, 2, "STOP;" + now() + ";60;bike;;0;");
		befriend(a, b);
		MainActivity main = Host.startMain();
		// The map tab is opened and its overlays copied so FriendsTest.friendPath can find the one
		// added later.
		main.findViewById(R.id.tab_map).performClick();
		Host.idle(300);
		List<Overlay> before = new ArrayList<Overlay>(main.getMap().getOverlays());
		sideMenu(main, R.id.multisport);
		final MultiSportResultActivity multi = Host.next(main, MultiSportResultActivity.class);
		final ListView list = list(multi);
		// After befriending, the list holds exactly a and b.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertTrue(multi.getTitle().toString().startsWith(multi.getString(R.string.multisport) + ","));
		// b leads with 2.0 points, and a is second with 0.3.
		assertEquals(b.getUserId(), ((User) list.getAdapter().getItem(0)).getUserId());
		assertEquals(2.0f, ((User) list.getAdapter().getItem(0)).getPoints(), 0.001f);
		assertEquals(0.3f, ((User) list.getAdapter().getItem(1)).getPoints(), 0.001f);

		multi.onOptionsItemSelected(new RoboMenuItem(R.id.period));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView periods = dialog.getListView();
		assertEquals(2, periods.getAdapter().getCount());
		// The period dialog has two rows, and the "all tracks" row, the one with no date, may be
		// either of them.
		int row = ((PeriodElement) periods.getAdapter().getItem(0)).date == null ? 0 : 1;
		PeriodElement total = (PeriodElement) periods.getAdapter().getItem(row);
		assertNull(total.date);
		assertEquals(multi.getString(R.string.stat_tracks_all), total.dateString);
		// Choosing it sets the title to "<multisport>,<all tracks label>" and keeps both users
		// listed.
		periods.performItemClick(null, row, row);
		assertEquals(multi.getString(R.string.multisport) + "," + total.dateString, multi.getTitle().toString());
		assertEquals(2, list.getAdapter().getCount());
		// "Show on the map" for the leader: their track is drawn on the main map
		multi.onContextItemSelected(new RoboMenuItem(R.id.add_to_map) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Context info pointing at row 0, the leader b.
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
			}
		});
		// The result is handed back to main by hand, then the wait holds until a new friend path
		// overlay appears on the map.
		multi.finish();
		shadowOf(main).receiveResult(multi.getIntent(), shadowOf(multi).getResultCode(), shadowOf(multi).getResultIntent());
		Host.waitFor(() -> FriendsTest.friendPath(main, before) != null);
	}

	/** Users put on the map get a colour each while colours last; the next one stays off the map. */
	@Test
	public void multisportMapTakesUsersWhileColoursLast() {
		User a = Host.login();
		// One friend per track colour plus a himself gives colours + 1 rows, one more than there
		// are colours.
		final int colours = Host.app().getResources().getIntArray(R.array.track_colors).length;
		for (int i = 0; i < colours; i++) {
			befriend(a, Host.login());
		}
		MainActivity main = Host.startMain();
		sideMenu(main, R.id.multisport);
		final MultiSportResultActivity multi = Host.next(main, MultiSportResultActivity.class);
		final ListView list = list(multi);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == colours + 1);
		// The loop adds every row to the map, including row `colours`, the first with no colour
		// left.
		for (int i = 0; i <= colours; i++) {
			final int row = i;
			multi.onContextItemSelected(new RoboMenuItem(R.id.add_to_map) {
				@Override
				public ContextMenu.ContextMenuInfo getMenuInfo() {
					return new AdapterView.AdapterContextMenuInfo(null, row, row);
				}
			});
			// The row is bound again after each add, so the adapter shows the row's current map
			// state.
			list.getAdapter().getView(row, null, list);
		}
		// The extra row, index `colours`, is left off the map.
		assertFalse(((User) list.getAdapter().getItem(colours)).isOnMap());
	}

	/**
	 * Finds the side menu entry with that id and returns its tag text, where counters appear as a
	 * trailing "(n)".
	 */
	static String tag(MainActivity main, int itemId) {
		ListView items = (ListView) main.findViewById(R.id.menu_items);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			SideMenuItem item = (SideMenuItem) items.getAdapter().getItem(i);
			if (item.itemId == itemId) return item.tag.toString();
		}
		throw new AssertionError("no side menu item " + itemId);
	}

	@Test
	public void sideMenuCountersComeFromServer() throws Exception {
		User a = Host.login();
		User c = Host.login();
		upload(c, start("walk"), 48.85, 2.35, 0, 2, null);
		befriend(a, c);
		User b = Host.login();
		as(a);
		MainActivity main = Host.startMain();
		// b's request is sent after MainActivity started, so the counter can only come from a
		// fetch made when the drawer opens.
		as(b);
		assertNull(ServerAPIV2.changeFriendStatus(Host.app(), a.getUserId(), "request"));
		// The expected events count is read here as b, before switching back to a.
		int upcoming = ServerAPIV2.getUpcomingEvents(Host.app(), new String[1]).size();
		as(a);
		// Opening the drawer triggers the counter fetch, and friends turns "(1)" once it arrives.
		main.findViewById(R.id.toggle_drawer).performClick();
		Host.waitFor(() -> tag(main, R.id.friends).endsWith("(1)"));
		assertTrue(tag(main, R.id.messages).endsWith("(1)"));
		assertTrue(tag(main, R.id.near_users).endsWith("(1)"));
		assertTrue(tag(main, R.id.upcoming_events).endsWith("(" + upcoming + ")"));
		assertEquals(a.getLogin(), ((TextView) main.findViewById(R.id.user_login)).getText().toString());
		// the request answered, the server's count is 0 and the counter clears
		assertNull(ServerAPIV2.changeFriendStatus(Host.app(), b.getUserId(), "accept"));
		// Back closes the drawer, and opening it again fetches the counters anew; the wait holds
		// until friends has no "(" left.
		main.onBackPressed();
		main.findViewById(R.id.toggle_drawer).performClick();
		Host.waitFor(() -> !tag(main, R.id.friends).contains("("));
	}

	@Test
	public void feedbackIsSentAndKeptByServer() {
		User a = Host.login();
		MainActivity main = Host.startMain();
		sideMenu(main, R.id.send_feedback);
		Activity_Leave_Feedback feedback = Host.next(main, Activity_Leave_Feedback.class);
		feedback.findViewById(R.id.button).performClick();
		assertEquals(feedback.getString(R.string.empty_message_feedback), ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.comment)).setText("Great app\nthanks");
		feedback.findViewById(R.id.button).performClick();
		Host.waitFor(() -> feedback.getString(R.string.leave_feedback).equals(ShadowToast.getTextOfLatestToast()));
		List<String> kept = CyrotiaServer.feedbackOf(a.getUserId());
		assertEquals(1, kept.size());
		// The server keeps the text with line breaks turned into "<br />", followed by a blank
		// line and a system info section.
		assertTrue(kept.get(0).startsWith("Great app<br />thanks<br /><br />== System info ==<br />"));
	}
}
