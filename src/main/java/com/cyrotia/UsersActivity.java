/*
 * Shows one of three user lists (friends, users near the last saved position, or search results),
 * chosen by an int extra, and lets the user put people on the map, change friendship status or
 * open track statistics. Loading runs in LoadFriendsTask, which replaces the adapter and clears
 * every track-colour slot each time it succeeds. FriendsAdapter and the activity share
 * freeTrackColors and trackColors: toggleSelection claims and frees slots, and bindView tints the
 * map icon with the claimed colour. For search, the full result is kept in loadedUsers so later
 * typing can be filtered locally. finish() returns the users marked on the map.
 */
package com.cyrotia;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotia.model.Track;
import com.cyrotia.model.User;
import com.cyrotia.model.UserLabel;
import com.cyrotia.tasks.ChangeStatusFriendListener;
import com.cyrotia.tasks.ChangeStatusFriendTask;
import com.cyrotia.utils.DownloadImageTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives the outcome of a friendship change through onAfterChangeStatusFriend; the fields list,
 * message and swipeRefreshLayout used here are inherited.
 */
public class UsersActivity extends CyrotiaListActivity implements ChangeStatusFriendListener {

	private static final String TAG = UsersActivity.class.getSimpleName();
	/**
	 * Used when a user has no avatar URL; its 100x100 token is swapped for a density-matched size
	 * before download.
	 */
	private static final String AVATAR_URL_DEFAULT = "http://avatars.example/plugins/avtrack/templates/skin/default/images/avatar/avatar_100x100.png";
	/**
	 * Size tokens substituted into avatar URLs in place of the 100x100 token.
	 */
	private static final String AVATAR_SIZE_24x24 = "24x24";
	private static final String AVATAR_SIZE_48x48 = "48x48";
	private static final String AVATAR_SIZE_64x64 = "64x64";
	private static final String AVATAR_SIZE_100x100 = "100x100";

	private ArrayList<String> selectedUsers = new ArrayList<String>();
	private ArrayList<String> alreadySelUsers = new ArrayList<String>();
	protected FriendsAdapter adapter;

	private int[] trackColors;
	private ProgressDialog waitLoadingProgressDialog = null;
	private User user = null;

	/**
	 * Intent extra key whose int value selects one of the GROUP_ constants below.
	 */
	public static final String GROUPS = "groups";
	public static final int GROUP_FRIENDS = 0;
	public static final int GROUP_NEAR_USERS = 1;
	public static final int GROUP_SEARCH = 2;

	/**
	 * -1 means no group was passed; onCreate turns it into GROUP_FRIENDS.
	 */
	private int group = -1;

	// 1 marks a track color already taken by a user shown on the map
	private int[] freeTrackColors = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Neither query field is assigned in this class; queryForSearchUsers is sent with the search
	 * request, and onPostExecute compares it with currentQueryForSearchUsers.
	 */
	protected String queryForSearchUsers = null;
	protected String currentQueryForSearchUsers = null;
	/**
	 * Unfiltered search result; null until a search has completed.
	 */
	protected List<User> loadedUsers = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_list_with_swipe);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing key also yields -1, so both cases fall back to friends.
			group = extras.getInt(GROUPS, -1);
		}

		initList();

		if (group == -1) {
			group = GROUP_FRIENDS;
		}

		switch (group) {
		case GROUP_FRIENDS:
			setTitle(R.string.friends);
			break;

		case GROUP_NEAR_USERS:
			setTitle(R.string.near_users);
			break;

		case GROUP_SEARCH:
			setTitle(R.string.search_users);
			break;

		// An unknown group only gets the friends title; group keeps its value, so LoadFriendsTask
		// returns false for it and shows the not-found message.
		default:
			setTitle(R.string.friends);
			break;
		}

		user = Mapper.getCurrentUser(this);

		trackColors = getResources().getIntArray(R.array.track_colors);

		// The search list stays empty until a query is run.
		if (group != GROUP_SEARCH) {
			loadUsers();
		}

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
		}

	}

	@Override
	public void finish() {
		Intent resultIntent = new Intent();
		if (adapter != null) {
			ArrayList<User> result = new ArrayList<User>();
			for (int i = 0; i < adapter.getCount(); i++) {
				User u = adapter.getItem(i);
				if (u.isOnMap()) {
					result.add(u);
				}
			}
			resultIntent.putParcelableArrayListExtra("friends", result);
		}
		setResult(RESULT_OK, resultIntent);
		super.finish();
	}

	@Override
	protected void onListItemClick(int position) {
		if (adapter != null) {
			Intent i = new Intent(this, UserTracksActivity.class);
			User u = adapter.getItem(position);
			i.putExtra("user.id.for.tracks", u.getUserId());
			i.putExtra("user.login.for.tracks", u.getLogin());
			startActivity(i);
		}
	}

	/**
	 * With a swipe layout, the spinner is set in onPostExecute's counterpart and loading is posted
	 * to run on the UI thread after pending layout work; otherwise a cancelable progress dialog is
	 * shown and dismissed in onPostExecute.
	 */
	private void loadUsers() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					runTaskForLoadingUsers();
				}
			});
		} else {
			waitLoadingProgressDialog = ProgressDialog.show(this, getString(R.string.friends_loading_dialog_wait_title),
					getString(R.string.friends_loading_dialog_wait_text), true);
			waitLoadingProgressDialog.setCancelable(true);
			runTaskForLoadingUsers();
		}
	}

	/**
	 * Starts LoadFriendsTask from a new thread; on API 11 and later it uses the thread-pool
	 * executor so it can run alongside other tasks, earlier it uses execute.
	 */
	protected void runTaskForLoadingUsers() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				AsyncTask<String, Void, Boolean> task = new LoadFriendsTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
				} else {
					task.execute(new String[] {});
				}
			}
		});
		t.start();
	}

	/**
	 * doInBackground fetches the list for the current group; onPostExecute, on the UI thread,
	 * swaps in a new adapter and stops the loading indicators.
	 */
	protected class LoadFriendsTask extends AsyncTask<String, Void, Boolean> {

		private List<User> friends;
		/**
		 * One-element array used as an out-parameter: ServerAPI can place an error message in slot
		 * 0 for onPostExecute to show.
		 */
		private String[] error = new String[1];
		private static final String TAG = "LoadFriendsTask";

		@Override
		protected Boolean doInBackground(String... urls) {

			// Without a current user nothing is requested and the not-found message is shown.
			if (user == null) {
				return false;
			}
			switch (group) {
			case GROUP_FRIENDS:
				friends = ServerAPI.getFriends(UsersActivity.this, user, error);
				break;

			case GROUP_NEAR_USERS:
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UsersActivity.this);
				// Coordinates are stored as strings and are null if never saved; note that
				// longitude is passed before latitude.
				String lastLat = prefs.getString("last.latitude", null);
				String lastLong = prefs.getString("last.longitude", null);
				friends = ServerAPI.getNearUsers(UsersActivity.this, user, error, lastLong, lastLat);
				break;

			case GROUP_SEARCH:
				friends = ServerAPI.getSearchUsers(UsersActivity.this, user, error, queryForSearchUsers);
				// A copy of the unfiltered search result is kept so filterAdapter can narrow it
				// without a new request, also after a one-letter query cleared the adapter's list.
				loadedUsers = new ArrayList<User>(friends);
				break;

			default:
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The error dialog is shown whether or not the load succeeded; an exception while
			// showing it is ignored so the list still updates.
			if (error[0] != null) {
				try {
					Utils.showErrorDialog(UsersActivity.this, -1, error[0]);
				} catch (Exception e) {
				}
			}

			if (result) {
				// The users of the old list are gone, and so are their claims on track colours.
				Arrays.fill(freeTrackColors, 0);
				adapter = new FriendsAdapter(UsersActivity.this, R.layout.row_for_friend, friends);
				setListAdapter(adapter);
				// The message is hidden only for a non-empty list; an empty result leaves it as it
				// was.
				if (message != null && friends.size() > 0) {
					message.setVisibility(View.GONE);
				}
			} else {
				if (message != null) {
					message.setVisibility(View.VISIBLE);
					message.setText(R.string.not_found_users);
				}
			}

			if (waitLoadingProgressDialog != null && waitLoadingProgressDialog.isShowing()) {
				waitLoadingProgressDialog.dismiss();
			}
			if (swipeRefreshLayout != null) {
				swipeRefreshLayout.setRefreshing(false);
			}

			// If the user typed more while the request ran, the new result is narrowed locally: a
			// request sent for "an" while the box now reads "ann" leads to filterAdapter("ann").
			if (group == GROUP_SEARCH) {
				if (currentQueryForSearchUsers != null && queryForSearchUsers != null) {
					if (queryForSearchUsers.length() < currentQueryForSearchUsers.length()) {
						filterAdapter(currentQueryForSearchUsers);
					}
				}
			}

		}
	}

	/**
	 * Renders user rows and section labels and owns on-map selection and friendship-change dialogs
	 * for its list.
	 */
	class FriendsAdapter extends ArrayAdapter<User> {

		/**
		 * The same list object handed to ArrayAdapter, so removeSelection walks exactly the rows
		 * shown.
		 */
		private List<User> friends = null;
		/**
		 * Action chosen by updateFriendStatus and read when the dialog's Yes button is pressed.
		 */
		private String frStatusAction = "";

		public FriendsAdapter(Context context, int rId, List<User> elements) {
			super(context, rId, elements);
			friends = elements;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; bindView resets every view's visibility, so no state leaks
			// from a previous user.
			View row = convertView;
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.row_for_friend, parent, false);
			}

			bindView(position, row);

			return row;
		}

		private void bindView(int position, View row) {
			View rowFriend = row.findViewById(R.id.row_friend);
			TextView labelFriend = (TextView) row.findViewById(R.id.friends_label);
			final User fr = getItem(position);
			// A UserLabel entry is drawn as a heading: the user part of the row is hidden and only
			// the label text shows.
			if (fr instanceof UserLabel) {
				rowFriend.setVisibility(View.GONE);
				labelFriend.setVisibility(View.VISIBLE);
				labelFriend.setText(((UserLabel) fr).getIdLabel());
			} else {
				rowFriend.setVisibility(View.VISIBLE);
				labelFriend.setVisibility(View.GONE);

				TextView loginOrName = ((TextView) row.findViewById(R.id.name_or_login));
				String loginOrNameText;
				if (fr.getName() != null && !TextUtils.isEmpty(fr.getName())) {
					loginOrNameText = fr.getName();
				} else {
					loginOrNameText = fr.getLogin();
				}
				// NaN means no distance is known. Under 900 the raw float is shown in metres, e.g.
				// 899 gives "899.0"; from 900 it is shown in kilometres with two decimals, e.g.
				// 1500 gives 1.5 and then "1.50".
				if (!Float.isNaN(fr.getDistance())) {
					float distance = fr.getDistance();
					if (distance < 900) {
						loginOrNameText += ", " + distance + " " + getString(R.string.m_distance_m);
					} else {
						distance /= 1000;
						BigDecimal bd = new BigDecimal(distance);
						bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
						loginOrNameText += ", " + bd.toString() + " " + getString(R.string.m_distance_km);
					}
				}
				loginOrName.setText(loginOrNameText);

				ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
				// A bitmap already on the User is used directly; otherwise the avatar is
				// downloaded for this row.
				if (fr.getBAvatar() != null) {
					avatar.setImageBitmap(fr.getBAvatar());
				} else {

					float density = getResources().getDisplayMetrics().density;
					String avatarSize = AVATAR_SIZE_100x100;
					// Density picks the size, e.g. 1.5 gives 48x48 and 3.0 keeps 100x100.
					if (density < 1.1) {
						avatarSize = AVATAR_SIZE_24x24;
					} else if (density < 2.1) {
						avatarSize = AVATAR_SIZE_48x48;
					} else if (density < 3) {
						avatarSize = AVATAR_SIZE_64x64;
					}
					String avatarUrl;
					if (fr.getAvatar() != null) {
						avatarUrl = fr.getAvatar();
					} else {
						avatarUrl = AVATAR_URL_DEFAULT;
					}
					// URLs without the 100x100 token are left unchanged.
					avatarUrl = avatarUrl.replace(AVATAR_SIZE_100x100, avatarSize);
					new DownloadImageTask(avatar, fr).execute(avatarUrl);
				}

				ImageView onlineMode = (ImageView) row.findViewById(R.id.online_mode);
				if (!fr.isOnline()) {
					onlineMode.setVisibility(View.GONE);
				} else {
					onlineMode.setVisibility(View.VISIBLE);
				}

				ImageView onMap = (ImageView) row.findViewById(R.id.on_map);
				if (fr.isOnMap()) {
					onMap.setVisibility(View.VISIBLE);
					// colorPosition is the slot claimed in toggleSelection, and it indexes
					// trackColors here.
					onMap.setColorFilter(trackColors[fr.getColorPosition()]);
				} else {
					onMap.setVisibility(View.GONE);
				}

				ImageView statButton = (ImageView) row.findViewById(R.id.statButton);
				// The statistics button is shown only for a user who has a track and is online;
				// the click listener is set in both cases.
				if (fr.getTrack() != null) {
					statButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getContext(), StatisticActivity.class);
							Track track = fr.getTrack();
							// Ids are passed as strings by concatenating with an empty string.
							intent.putExtra("track.id.key", "" + track.getIdTrack());
							intent.putExtra("user.id.for.tracks", "" + fr.getUserId());
							intent.putExtra("track.dt.start.key", track.getDtStart());
							intent.putExtra("track.time.key", track.getTime());
							intent.putExtra("track.sp.avg.key", track.getSpAvg());
							intent.putExtra("track.sp.max.key", track.getSpMax());
							intent.putExtra("track.distance.key", track.getDistance());
							intent.putExtra("track.type.key", track.getType());
							intent.putExtra("track.access.key", track.getAccess());
							intent.putExtra("track.cardio.key", track.isCardio());
							intent.putExtra("track.hr.avg.key", track.getAvgHR());
							intent.putExtra("track.hr.max.key", track.getMaxHR());
							intent.putExtra("track.var.min.key", track.getVarMin());
							intent.putExtra("track.var.max.key", track.getVarMax());
							intent.putExtra("track.status.key", track.isOnline());
							intent.putExtra("track.description.key", track.getDescription());
							if (getContext() != null) {
								getContext().startActivity(intent);
							}
						}
					});
					if (fr.isOnline()) {
						statButton.setVisibility(View.VISIBLE);
						int color = getContext().getResources().getColor(R.color.tab_active_background);
						statButton.setColorFilter(color);
					} else {
						statButton.setVisibility(View.GONE);
					}
				} else {
					statButton.setVisibility(View.GONE);
				}

				TextView frStatusButton = ((TextView) row.findViewById(R.id.friend_label_status));
				// FRIEND and OFFERED both show the delete label, matching the delete action chosen
				// in updateFriendStatus.
				switch (fr.getFrStatus()) {
				case NOT_FRIEND:
					frStatusButton.setText(R.string.add_friend_label);
					break;
				case FRIEND:
					frStatusButton.setText(R.string.delete_friend_label);
					break;
				case OFFERED:
					frStatusButton.setText(R.string.delete_friend_label);
					break;
				case NOT_YET_ACCEPTED:
					frStatusButton.setText(R.string.not_yet_accepted_friend_label);
					break;

				default:
					break;
				}
				frStatusButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Null asks updateFriendStatus to derive the action from the current
						// status.
						updateFriendStatus(fr, null);
					}
				});

				TextView frAcceptStatusButton = ((TextView) row.findViewById(R.id.friend_label_status_accept));
				// Only an OFFERED user gets the separate accept button, which passes a non-null
				// status and so always means accept.
				if (fr.getFrStatus() == User.FRIEND_STATUS.OFFERED) {
					frAcceptStatusButton.setVisibility(View.VISIBLE);
				} else {
					frAcceptStatusButton.setVisibility(View.GONE);
				}
				frAcceptStatusButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						updateFriendStatus(fr, "");
					}
				});

			}
		}

		public void toggleSelection(int position) {
			User u = getItem(position);
			u.setOnMap(!u.isOnMap());
			if (u.isOnMap()) {
				// The lowest free slot is claimed, and its index is later used into trackColors,
				// so that resource array needs at least as many entries as freeTrackColors. If
				// every slot is taken, no position is assigned and the user stays off the map.
				for (int i = 0; i < freeTrackColors.length; i++) {
					if (freeTrackColors[i] == 0) {
						freeTrackColors[i] = 1;
						u.setColorPosition(i);
						break;
					}
				}
				// This check relies on a user not on the map having a negative colorPosition, as
				// the else branch and removeSelection leave it.
				if (u.getColorPosition() < 0) {
					u.setOnMap(false);
				}
			} else {
				// Frees the slot so the next user put on the map can reuse this colour.
				freeTrackColors[u.getColorPosition()] = 0;
				u.setColorPosition(-1);
			}
			notifyDataSetChanged();
		}

		/**
		 * Takes every user off the map and releases each claimed colour slot.
		 */
		public void removeSelection() {
			for (User user : friends) {
				if (user.isOnMap()) {
					freeTrackColors[user.getColorPosition()] = 0;
					user.setColorPosition(-1);
				}
				user.setOnMap(false);
			}
			notifyDataSetChanged();
		}

		/**
		 * Without a given status, NOT_FRIEND maps to "request", FRIEND and OFFERED to "delete",
		 * NOT_YET_ACCEPTED to "reject"; any non-null status means "accept". A confirmation dialog
		 * then sends it.
		 */
		private void updateFriendStatus(final User fr, String frStatus) {
			int idTitle = -1;
			if (frStatus == null) {
				switch (fr.getFrStatus()) {
				case NOT_FRIEND:
					idTitle = R.string.add_friend_title;
					frStatus = "request";
					break;
				case FRIEND:
					idTitle = R.string.delete_friend_title;
					frStatus = "delete";
					break;
				case OFFERED:
					idTitle = R.string.delete_friend_title;
					frStatus = "delete";
					break;
				case NOT_YET_ACCEPTED:
					idTitle = R.string.delete_friend_title;
					frStatus = "reject";
					break;

				default:
					break;
				}
			} else {
				idTitle = R.string.accept_friend_title;
				frStatus = "accept";
			}
			// Kept in a field because the Yes listener reads it only when pressed.
			frStatusAction = frStatus;

			AlertDialog.Builder builder = new AlertDialog.Builder(UsersActivity.this);
			builder.setTitle(idTitle).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The task reports back through onAfterChangeStatusFriend on this activity.
					AsyncTask<String, Void, Boolean> task = new ChangeStatusFriendTask(UsersActivity.this, user, fr.getUserId(), frStatusAction, UsersActivity.this);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
					} else {
						task.execute(new String[] {});
					}
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == list.getId()) {
			MenuInflater inflater = getMenuInflater();
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			User u = adapter.getItem(info.position);
			if (u.isOnMap()) {
				inflater.inflate(R.menu.unselect_friend, menu);
			} else {
				inflater.inflate(R.menu.selected_friends, menu);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		boolean result = true;

		switch (item.getItemId()) {
		// Both items toggle; which one appears is decided in onCreateContextMenu, so each moves
		// the user in the intended direction.
		case R.id.add_to_map:
			adapter.toggleSelection(info.position);
			break;
		case R.id.remove_from_map:
			adapter.toggleSelection(info.position);
			break;

		default:
			result = super.onContextItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Going home goes through finish(), so the on-map users are returned.
			finish();
			result = true;
			break;

		default:
			break;
		}
		return result;
	}

	/**
	 * Case-insensitive substring match on login or name over loadedUsers; an empty query keeps
	 * everyone. The User objects are shared, so on-map flags and colour slots carry over to the
	 * new adapter. Nothing happens before a search has loaded.
	 */
	protected void filterAdapter(String query) {
		if (loadedUsers != null) {
			query = query.toLowerCase();
			List<User> filteredUsers = new ArrayList<User>();
			for (User u : loadedUsers) {
				if ((u.getLogin() != null && u.getLogin().toLowerCase().indexOf(query) != -1) ||
						(u.getName() != null && u.getName().toLowerCase().indexOf(query) != -1)) {
					filteredUsers.add(u);
				}
			}
			adapter = new FriendsAdapter(this, R.layout.row_for_friend, filteredUsers);
			setListAdapter(adapter);
			list.invalidateViews();
		}
	}

	@Override
	public void onCustomRefresh() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(true);
		}
		runTaskForLoadingUsers();
	}

	@Override
	public void onAfterChangeStatusFriend(String result) {
		Log.d(TAG, "result:" + result);
		if (result == null) {
			Toast.makeText(this, R.string.friend_success, Toast.LENGTH_LONG).show();
			runTaskForLoadingUsers();
		} else {
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		}
	}

}
