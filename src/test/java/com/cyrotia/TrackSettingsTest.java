/*
 * Robolectric tests of the current track's settings changed from the main screen: sport type, tile
 * indicators, access, map comment and sharing. Each test logs in through Host, starts
 * MainActivity, begins a recording with Recording and feeds it location fixes with fix. Picker
 * activities are built by hand from the intent main started, and their result is passed back with
 * receiveResult. Assertions read stored preferences with pref, the track's database row, the tiles
 * and the server's copy of the track. The helpers menu, row, click, comment and accessLabel hold
 * the UI steps the tests repeat.
 */
package com.cyrotia;

import static com.cyrotia.Recording.fix;
import static com.cyrotia.Recording.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotia.custom.EditTextBackEvent;
import com.cyrotia.fragments.Fragment_Three_Rows;
import com.cyrotia.indexes.Index;
import com.cyrotia.transportation.Transportation;
import com.cyrotia.transportation.TransportationUtils;
import com.mobeta.android.dslv.DragSortListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Iterator;
import java.util.TreeMap;

/** The current track's sport type, tiles, access, comment and sharing, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackSettingsTest {
	@After
	public void finish() {
		Host.finish();
	}

	/** A sport added to the user's list and then chosen sets the layout, units, default access and the track's type. */
	@Test
	public void chosenSportTypeSetsLayoutUnitsAndAccess() throws Exception {
		Host.login();
		// A stored default access, expected below as the track's access once sailboat is chosen.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("access.water", "access_friends").commit();
		MainActivity main = Host.startMain();
		Recording.start(main);
		// Tapping the first tile starts the user's own sport list, which is then built here from
		// that intent.
		main.getCurrentFragment().getIndexes().get(0).getItemView().performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		ActivityController<Activity_Select_My_Transportation> mine = Robolectric
				.buildActivity(Activity_Select_My_Transportation.class, pick).setup();
		// The add menu opens the full type list, and tapping snowboard there adds it to the user's
		// list.
		menu(mine.get(), R.id.action_add);
		Activity_Select_Transportation all = Host.next(mine.get(), Activity_Select_Transportation.class);
		click(all, "snowboard");
		// Pause and resume make the list reload and show the added type.
		mine.pause().resume();
		assertTrue(row(mine.get(), "snowboard") >= 0);
		// dropped at the top, the type keeps that place in the stored list
		((DragSortListView) mine.get().findViewById(android.R.id.list)).moveItem(row(mine.get(), "snowboard"), 0);
		assertTrue(TransportationUtils.getTrIds(main).startsWith("snowboard,"));
		click(mine.get(), "sailboat");
		// Choosing sailboat sets the picker's result, which is handed to main as the reply to the
		// original intent.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(mine.get()).getResultIntent());

		assertEquals("sailboat", pref("last.activity"));
		assertTrue(main.getCurrentFragment() instanceof Fragment_Three_Rows);
		// Pending fragment transactions run first, so the new layout's tiles exist before they are
		// read.
		main.getSupportFragmentManager().executePendingTransactions();
		assertEquals(main.getString(R.string.knot), Recording.tile(main, Utils.INFO_TYPE.SPEED).getUnitPart().getText().toString());
		assertEquals("access_friends", pref("track.access"));
		assertEquals(main.getString(R.string.access_friends), accessLabel(main));
		assertEquals("sailboat", Recording.trackRow("type"));
		Recording.stop(main);
		// After Stop, the recording log line carries the chosen type.
		assertTrue(Recording.log(main).contains(";sailboat;;2;\n"));
	}

	/** A tile replaced by a user interval indicator made through the "add" menu of the tile list. */
	@Test
	public void tileTakesNewUserIntervalIndicator() throws Exception {
		Host.login();
		MainActivity main = Host.startMain();
		Recording.start(main);
		fix(0, 5f);
		// The triangle on the calories tile opens the indicator picker for that tile's slot.
		Recording.tile(main, Utils.INFO_TYPE.CAL).getItemView().findViewById(R.id.triangle).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		Activity_Select_Index select = Robolectric.buildActivity(Activity_Select_Index.class, pick).setup().get();
		// The add menu opens AddIndexActivity, whose own add menu saves a user indicator with its
		// defaults, stored as the preference below.
		menu(select, R.id.action_add);
		Intent add = shadowOf(select).getNextStartedActivity();
		AddIndexActivity adding = Robolectric.buildActivity(AddIndexActivity.class, add).setup().get();
		menu(adding, R.id.action_add);
		shadowOf(select).receiveResult(add, shadowOf(adding).getResultCode(), null);
		assertEquals("__AVG_SP,index_interval_type_time,300", pref("user.indexes"));
		ListView list = (ListView) select.findViewById(android.R.id.list);
		// The new indicator is the last row of the picker list.
		int last = list.getAdapter().getCount() - 1;
		list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());

		// In the walk screen's stored list, the calories slot now holds the user indicator, with
		// ':' in place of ','.
		assertEquals("SPEED,DISTANCE,SP_AVG,__AVG_SP:index_interval_type_time:300,NONE,TRACK_TIME,TIME", pref("main.screen.indexes.walk"));
		// Four more fixes at the same speed give the interval indicator data to show.
		for (int n = 1; n <= 4; n++) {
			fix(n, 5f);
		}
		assertEquals("18.0", Recording.shown(main, Utils.INFO_TYPE.__AVG_SP));
	}

	/** The access tile's dialog sets the current track's access: prefs, tile, DB row and the track on the server. */
	@Test
	public void accessTileSetsTrackAccess() throws Exception {
		Host.login();
		MainActivity main = Host.startMain();
		// With the network on, the recording can reach the server.
		Recording.network(main, true);
		Recording.start(main);
		fix(0, 5f);
		main.getCurrentFragment().getAccessIndex().getItemView().performClick();
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The first choice in the dialog is private access.
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
		assertEquals("access_private", pref("track.access"));
		assertEquals(main.getString(R.string.access_private), accessLabel(main));
		// The track's database row stores private access as 0.
		assertEquals("0", Recording.trackRow("access"));
		fix(1, 5f);
		Recording.stop(main);
		// An empty log means every point was uploaded, so the server's track can be read.
		Host.waitFor(() -> Recording.log(main).isEmpty());
		assertEquals(0, Recording.serverTrack(main).getInt("access"));
	}

	/**
	 * A comment typed in the map's comment box reaches the track on the server, also several
	 * uploads before Stop (one upload a point here), and the next track starts without it.
	 */
	@Test
	public void mapCommentReachesTheTrack() throws Exception {
		Host.login();
		// Send interval 1, so each fix is uploaded on its own.
		Host.prefs().edit().putString("send.time.interval", "1").commit();
		MainActivity main = Host.startMain();
		Recording.network(main, true);
		Recording.start(main);
		fix(0, 5f);
		comment(main, "Windy ridge");
		fix(1, 5f);
		fix(2, 5f);
		Recording.stop(main);
		// Three tracks follow: one with "Windy ridge", one with "Calm" and one with no comment,
		// which checks that a comment does not carry over.
		Recording.start(main);
		fix(3, 5f);
		comment(main, "Calm");
		Recording.stop(main);
		Recording.start(main);
		fix(4, 5f);
		Recording.stop(main);
		Host.waitFor(() -> Recording.log(main).isEmpty());
		JSONObject tracks = new JSONObject(ServerAPI.getTracks(main, main.getCurrentUser(), 0, "")).getJSONObject("aTracks");
		// The TreeMap orders tracks by id, so the check expects ids to rise in creation order. opt
		// gives null for a missing description, which prints as "null".
		TreeMap<Integer, Object> descriptions = new TreeMap<Integer, Object>();
		for (Iterator<String> ids = tracks.keys(); ids.hasNext();) {
			JSONObject track = tracks.getJSONObject(ids.next());
			descriptions.put(track.getInt("id_track"), track.opt("description"));
		}
		assertEquals("[Windy ridge, Calm, null]", descriptions.values().toString());
	}

	/**
	 * Switches to the map tab, types the text into the map's comment box and confirms it, then
	 * returns to the tiles tab.
	 */
	private static void comment(MainActivity main, String text) {
		main.findViewById(R.id.tab_map).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		ViewGroup map = (ViewGroup) main.getMapFragment().getView();
		map.findViewById(R.id.btn_add_message).performClick();
		for (int i = 0; i < map.getChildCount(); i++) {
			// The confirm control is taken to be the child right after the edit box in the map's
			// view group.
			if (map.getChildAt(i) instanceof EditTextBackEvent) {
				((EditText) map.getChildAt(i)).setText(text);
				map.getChildAt(i + 1).performClick();
			}
		}
		// The comment is stored in preferences before any upload.
		assertEquals(text, pref("track.comment"));
		main.findViewById(R.id.tab_indexes).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
	}

	/** Once the server gave the recording an id, the access tile's share button opens the share dialog. */
	@Test
	public void shareButtonOpensShareDialog() throws Exception {
		Host.login();
		MainActivity main = Host.startMain();
		Recording.network(main, true);
		Recording.start(main);
		// The share button stays hidden until the server has given the recording an id, hence the
		// wait.
		View share = main.getCurrentFragment().getAccessIndex().getShareTrackButton();
		Host.waitFor(() -> share.getVisibility() == View.VISIBLE);
		share.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The share dialog's layout includes the vk view.
		assertNotNull(dialog.findViewById(R.id.vk));
	}

	/** Opens the options menu as Android does and picks the item. */
	private static void menu(Activity activity, int itemId) {
		// The menu is created on a RoboMenu, and a missing item fails here with "menu item" rather
		// than later.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNotNull("menu item", menu.findItem(itemId));
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	/** The list row of that sport type, or -1. */
	private static int row(Activity activity, String type) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (type.equals(((Transportation) list.getAdapter().getItem(i)).type)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the row of that sport type. */
	private static void click(Activity activity, String type) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The type must be in the list, since its row index is used as given.
		int i = row(activity, type);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/**
	 * The text of the access tile's name view, which shows the label of the current access.
	 */
	private static String accessLabel(MainActivity main) {
		Index access = main.getCurrentFragment().getAccessIndex();
		return ((TextView) access.getItemView().findViewById(R.id.index_access_name)).getText().toString();
	}
}
