/*
 * Shows a ranked list of users' multisport results for one period and lets the user mark some of
 * them for the map. onCreate reads the group extra and, except in search mode, starts
 * LoadFriendsTask, which stores a map from period key to user list in the friends field and then
 * shows the current month's list, or the "total" list if that month is absent. The period dialog
 * reads the same map to switch lists, each time through a new FriendsAdapter. Marking a user
 * claims a colour slot in freeTrackColors, and finish returns every marked user to the caller.
 */
package com.cyrotia;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.adapters.PeriodAdapter;
import com.cyrotia.adapters.PeriodElement;
import com.cyrotia.model.Track;
import com.cyrotia.model.User;
import com.cyrotia.utils.DownloadImageTask;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MultiSportResultActivity extends CyrotiaListActivity
{
	private static final String	TAG							= MultiSportResultActivity.class.getSimpleName();

	/**
	 * Intent extra key holding one of the GROUP_ values; onCreate falls back to GROUP_FRIENDS when
	 * the extra is missing or -1.
	 */
	public static final String	GROUPS						= "groups";

	// possible values for groups
	public static final int		GROUP_FRIENDS				= 0;
	public static final int		GROUP_NEAR_USERS			= 1;
	public static final int		GROUP_SEARCH				= 2;

	/** avatar sizes */
	private static final String	AVATAR_SIZE_24x24			= "24x24";
	private static final String	AVATAR_SIZE_48x48			= "48x48";
	private static final String	AVATAR_SIZE_64x64			= "64x64";
	/**
	 * Size token looked for in avatar URLs; bindView replaces it with the size chosen from the
	 * screen density.
	 */
	private static final String	AVATAR_SIZE_100x100			= "100x100";

	private static final String	AVATAR_URL_DEFAULT			= "http://tracker.example/plugins/avtrack/templates/skin/default/images/avatar/avatar_100x100.png";

	// Values for background operation
	private ArrayList<String>	selectedUsers				= new ArrayList<String>();
	private ArrayList<String>	alreadySelUsers				= new ArrayList<String>();
	/** Dialog for wait loading of users */
	private ProgressDialog		waitLoadingProgressDialog	= null;

	private User				user						= null;
	private int					group						= -1;
	private int		[]			trackColors;
	/**
	 * One flag per colour slot: 0 is free and 1 is taken. A slot's index becomes the user's colour
	 * position, which indexes trackColors when the on-map marker is tinted. Slots are claimed in
	 * toggleSelection, freed there and in removeSelection, and all cleared when onPostExecute
	 * shows a new result list.
	 */
	private int		[]			freeTrackColors				= new int [] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0 };

	// Values for search mode
	protected String			queryForSearchUsers			= null;
	protected String			currentQueryForSearchUsers	= null;

	protected List<User>		loadedUsers					= null;
	protected FriendsAdapter	adapter;
	/**
	 * Formats and parses the month keys of the friends map: two-digit month followed by four-digit
	 * year.
	 */
	private SimpleDateFormat	shortDt						= new SimpleDateFormat ("MMyyyy");
	/**
	 * Month name and year in the device locale, used for the title and for the period dialog
	 * entries.
	 */
	private SimpleDateFormat	largeDt						= new SimpleDateFormat ("LLLL yyyy", Locale.getDefault ());
	/**
	 * Results by period: one list under "total" and one per month under a shortDt key. Each load
	 * replaces it, and it stays null until the first load finishes.
	 */
	private HashMap<String, List<User> > friends			= null;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_list_with_swipe);
		Bundle b = getIntent ().getExtras ();
		if (b != null)
		{
			group = b.getInt (GROUPS, -1);
		}
		// A missing extra and an explicit -1 both end up showing friends.
		if (group == -1)
		{
			group = GROUP_FRIENDS;
		}
		setTitle (R.string.multisport);
		user = Mapper.getCurrentUser (this);

		trackColors = getResources ().getIntArray (R.array.track_colors);

		initList ();
		// In search mode no load is started here.
		if (group != GROUP_SEARCH)
		{
			loadUsers ();
		}

		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar ();
		if (actionBar != null)
		{
			actionBar.setHomeButtonEnabled (true);
		}

	}

	/**
	 * Puts the users currently marked for the map into the "friends" extra and sets RESULT_OK. If
	 * no adapter exists yet, the intent carries no list. Doing this in finish means the Up button
	 * and every other caller of finish return the same result.
	 */
	@Override
	public void finish ()
	{
		Intent resultIntent = new Intent ();
		if (adapter != null)
		{
			ArrayList<User> result = new ArrayList<User> ();
			for (int i = 0; i < adapter.getCount (); i++)
			{
				User u = adapter.getItem (i);
				if (u.isOnMap ())
				{
					result.add (u);
				}
			}
			resultIntent.putParcelableArrayListExtra ("friends", result);
		}
		setResult (Activity.RESULT_OK, resultIntent);
		super.finish ();
	}

	/**
	 * Opens the tapped user's track list, passing the user's id and login as extras.
	 */
	@Override
	protected void onListItemClick (int position)
	{
		if (adapter != null)
		{
			Intent i = new Intent (this, UserTracksActivity.class);
			User u = adapter.getItem (position);
			i.putExtra ("user.id.for.tracks", u.getUserId ());
			i.putExtra ("user.login.for.tracks", u.getLogin ());
			startActivity (i);
		}

	}

	/** Start loading of users */
	private void loadUsers ()
	{
		// With a swipe layout, the load is posted to that view's queue so it starts after the
		// current UI pass. Without one, a cancelable progress dialog covers the wait, and
		// onPostExecute dismisses it.
		if (swipeRefreshLayout != null)
		{
			swipeRefreshLayout.post (new Runnable ()
			{
				@Override
				public void run ()
				{
					runTaskForLoadingUsers ();
				}
			});
		}
		else
		{
			waitLoadingProgressDialog = ProgressDialog.show (this,
					getString (R.string.friends_loading_dialog_wait_title),
					getString (R.string.friends_loading_dialog_wait_text), true);
			waitLoadingProgressDialog.setCancelable (true);
			runTaskForLoadingUsers ();
		}
	}

	/**
	 * Creates and starts LoadFriendsTask from a new thread. From Honeycomb on, the task goes to
	 * the shared thread pool, so it runs alongside other AsyncTasks instead of queuing behind them
	 * on the serial default executor.
	 */
	protected void runTaskForLoadingUsers ()
	{
		Thread backGroundThread = new Thread (new Runnable ()
		{
			@SuppressWarnings ("deprecation")
			@Override
			public void run ()
			{
				AsyncTask<String, Void, Boolean> task = new LoadFriendsTask ();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					task.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, new String [0]);
				}
				else
				{
					task.execute (new String [0]);
				}
			}
		});
		backGroundThread.start ();
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu (menu, v, menuInfo);
		// Offers "remove" or "add" depending on whether the pressed user is already on the map.
		// Both items lead to the same toggle in onContextItemSelected.
		if (v.getId () == list.getId ())
		{
			MenuInflater inflater = getMenuInflater ();
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			User u = adapter.getItem (info.position);
			if (u.isOnMap ())
			{
				inflater.inflate (R.menu.unselect_friend, menu);
			}
			else
			{
				inflater.inflate (R.menu.selected_friends, menu);
			}
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		boolean ret = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo ();
		switch (item.getItemId ())
		{
		case R.id.add_to_map:
			adapter.toggleSelection (info.position);
			break;
		case R.id.remove_from_map:
			adapter.toggleSelection (info.position);
			break;
		default:
			ret = super.onContextItemSelected (item);
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		getMenuInflater ().inflate (R.menu.stat_track_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean ret = false;
		switch (item.getItemId ())
		{
		case android.R.id.home:
			finish ();
			ret = true;
			break;
		case R.id.period:
			createDialogForPeriod ();
		default:
			break;
		}
		return ret;
	}

	/**
	 * Rebuilds the list from loadedUsers, keeping each user whose login or name contains the
	 * query, ignoring case; for example "AN" keeps a user with login "mango". Nothing happens
	 * while loadedUsers is null, and the new adapter is not sorted by points.
	 */
	protected void filterAdapter (String query)
	{
		if (loadedUsers != null)
		{
			String s = query.toLowerCase ();
			List<User> filteredUsers = new ArrayList<User> ();
			for (User u : loadedUsers)
			{
				if (u.getLogin () != null && u.getLogin ().toLowerCase ().indexOf (s) != -1 || u.getName () != null
						&& u.getName ().toLowerCase ().indexOf (s) != -1)
				{
					filteredUsers.add (u);
				}
			}
			adapter = new FriendsAdapter (this, R.layout.row_for_friend, filteredUsers);
			setListAdapter (adapter);
			list.invalidateViews ();
		}
	}

	/**
	 * Lists the periods of the loaded results and switches the list to the one picked. Each key of
	 * friends becomes an entry: "total" gets a null date and the all-time label, and other keys
	 * are parsed as month keys and skipped if they fail to parse. No dialog appears until a load
	 * has filled friends.
	 */
	private void createDialogForPeriod ()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder (MultiSportResultActivity.this);
		final PeriodAdapter pAdapter = new PeriodAdapter (this);
		if (friends != null)
		{
			for (String key : friends.keySet ())
			{
				if (key.equals ("total"))
				{
					pAdapter.add (new PeriodElement (null, getString (R.string.stat_tracks_all)));
				}
				else
				{
					Date date = null;
					try
					{
						date = shortDt.parse (key);
					}
					catch (ParseException ex)
					{
					}
					if (date != null)
					{
						pAdapter.add (new PeriodElement (date, largeDt.format (date)));
					}
				}
			}
			// Puts later months before earlier ones: the result is -1 only when both dates are set
			// and p2 is not after p1.
			pAdapter.sort (new Comparator<PeriodElement> ()
			{
				@Override
				public int compare (PeriodElement p1, PeriodElement p2)
				{
					return p1.date != null && p2.date != null && !p2.date.after (p1.date) ? -1 : 1;
				}
			});

			builder.setAdapter (pAdapter, new DialogInterface.OnClickListener ()
			{

				@Override
				public void onClick (DialogInterface dialog, int id)
				{
					// A null date marks the "total" entry. Otherwise the date is formatted back
					// into its month key to look up the list, and the period label is appended to
					// the title after a comma.
					Date date = pAdapter.getItem (id).date;
					List<User> users = null;
					if (date != null)
					{
						users = friends.get (shortDt.format (date));
						MultiSportResultActivity.this.setTitle (getString (R.string.multisport) + ","
								+ pAdapter.getItem (id).dateString);

					}
					else
					{
						users = friends.get ("total");
						MultiSportResultActivity.this.setTitle (getString (R.string.multisport) + ","
								+ getString (R.string.stat_tracks_all));
					}
					// If the chosen key has no list, the list already shown is kept.
					if (users != null)
					{
						adapter = new FriendsAdapter (MultiSportResultActivity.this, R.layout.row_for_friend,
								users);
						adapter.sort (new Comparator<User> ()
						{

							@Override
							public int compare (User u1, User u2)
							{
								// Highest points first; equal points compare as 0.
								return u1.getPoints () > u2.getPoints () ? -1
										: u1.getPoints () == u2.getPoints () ? 0 : 1;
							}
						});
						MultiSportResultActivity.this.setListAdapter (adapter);
						list.invalidateViews ();
					}
					dialog.cancel ();
				}
			}).setTitle (R.string.choose_period_for_multisport)
					.setNegativeButton (R.string.no, new DialogInterface.OnClickListener ()
					{
						public void onClick (DialogInterface dialog, int id)
						{
							dialog.cancel ();
						}
					});

			AlertDialog alert = builder.create ();
			alert.show ();
		}
	}

	/**
	 * Update list from server
	 */
	@Override
	public void onCustomRefresh ()
	{
		// Shows the swipe spinner before the reload; onPostExecute turns it off again.
		if (swipeRefreshLayout != null)
		{
			swipeRefreshLayout.setRefreshing (true);
		}
		runTaskForLoadingUsers ();
	}

	/**
	 * Task for loading multisport results of users
	 */
	protected class LoadFriendsTask extends AsyncTask<String, Void, Boolean>
	{
		private final static String	TAG		= "LoadFriendsTask";
		/**
		 * One-slot holder passed to ServerAPI. If its first element is non-null after the call,
		 * onPostExecute shows it in an error dialog.
		 */
		private String []			error	= new String [1];

		@Override
		protected Boolean doInBackground (String... params)
		{
			// Runs off the UI thread and writes straight into the activity's friends field, which
			// onPostExecute and the period dialog later read.
			friends = ServerAPI.getMultiSportResults (MultiSportResultActivity.this, error);
			return true;
		}

		@Override
		protected void onPostExecute (Boolean result)
		{
			if (error [0] != null)
			{
				try
				{
					Utils.showErrorDialog (MultiSportResultActivity.this, -1, error [0]);
				}
				catch (Exception e)
				{
					// nothing to do
				}
			}
			// Key for the current month, used to prefer this month's list over "total".
			String date = shortDt.format (new Date ());
			Log.d ("LoadFriendsTask", "date:" + date);
			if (result)
			{
				List<User> users = null;
				if (friends.get (date) != null)
				{
					users = friends.get (date);
					String titleDate = largeDt.format (new Date ());
					MultiSportResultActivity.this.setTitle (getString (R.string.multisport) + "," + titleDate);
				}
				else
				{
					users = friends.get ("total");
					MultiSportResultActivity.this.setTitle (getString (R.string.multisport) + ","
							+ getString (R.string.stat_tracks_all));
				}
				// The users of the old results are gone, and so are their claims on track colours.
				Arrays.fill (freeTrackColors, 0);
				// The list is sorted by points so that row positions match ranks; bindView numbers
				// the first three rows.
				if (users != null)
				{
					adapter = new FriendsAdapter (MultiSportResultActivity.this, R.layout.row_for_friend,
							users);
					adapter.sort (new Comparator<User> ()
					{

						@Override
						public int compare (User u1, User u2)
						{
							return u1.getPoints () > u2.getPoints () ? -1 : u1.getPoints () == u2.getPoints () ? 0
									: 1;
						}
					});
					MultiSportResultActivity.this.setListAdapter (adapter);
					if (message != null)
					{
						message.setVisibility (View.GONE);
					}
				}
			}
			else
			{
				if (message != null)
				{
					message.setVisibility (View.VISIBLE);
					message.setText (R.string.not_found_users);
				}
			}
			// The dialog only exists on the path without a swipe layout; errors while dismissing
			// it are ignored.
			if (waitLoadingProgressDialog != null && waitLoadingProgressDialog.isShowing ())
			{
				try
				{
					waitLoadingProgressDialog.dismiss ();
				}
				catch (Exception ex)
				{
					// nothing to do;
				}
			}
			if (swipeRefreshLayout != null)
			{
				swipeRefreshLayout.setRefreshing (false);
			}
			// In search mode, when currentQueryForSearchUsers is longer than queryForSearchUsers,
			// the new list is filtered again with currentQueryForSearchUsers.
			if (group == GROUP_SEARCH && currentQueryForSearchUsers != null && queryForSearchUsers != null
					&& queryForSearchUsers.length () < currentQueryForSearchUsers.length ())
			{
				filterAdapter (currentQueryForSearchUsers);
			}
		}
	}

	/**
	 * Implementation of {@link ArrayAdapter} for {@link User}
	 */
	class FriendsAdapter extends ArrayAdapter<User>
	{

		/**
		 * The same list object given to the ArrayAdapter; removeSelection walks it directly.
		 */
		private List<User>	users	= null;

		public FriendsAdapter (Context context, int resourceId, List<User> elements)
		{
			super (context, resourceId, elements);
			this.users = elements;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row when one is passed in and rebinds it through bindView.
			if (convertView == null)
			{
				LayoutInflater inflater = getLayoutInflater ();
				convertView = inflater.inflate (R.layout.row_for_friend, parent, false);
			}
			bindView (position, convertView);
			return (convertView);
		}

		private void bindView (final int position, View row)
		{
			final User fr = getItem (position);
			row.findViewById (R.id.friend_label_status).setVisibility (View.GONE);
			TextView txt = (TextView) row.findViewById (R.id.name_or_login);
			String loginOrNameText;
			// Shows the name, or the login when the name is null or empty.
			if (fr.getName () == null || TextUtils.isEmpty (fr.getName ()))
			{
				loginOrNameText = fr.getLogin ();
			}
			else
			{
				loginOrNameText = fr.getName ();
			}
			// check distance to friend
			if (!Float.isNaN (fr.getDistance ()))
			{
				float distance = fr.getDistance ();
				// Below 900 the distance is shown as is, with the metre unit; for example 850
				// gives "850.0". From 900 up it is divided by 1000 and rounded half up to two
				// places, with the km unit; for example 1234 gives "1.23" and 900 gives "0.90".
				if (distance < 900)
				{
					loginOrNameText += (", " + distance + " " + getString (R.string.m_distance_m));
				}
				else
				{
					distance /= 1000;
					BigDecimal bd = new BigDecimal (distance);
					bd = bd.setScale (2, BigDecimal.ROUND_HALF_UP);
					loginOrNameText += (", " + bd.toString () + " " + getString (R.string.m_distance_km));
				}
			}
			// Only the first three rows get a rank: positions 0, 1 and 2 become "1. ", "2. " and
			// "3. ".
			if (position + 1 < 4)
			{
				loginOrNameText = (position + 1) + ". " + loginOrNameText;
			}
			txt.setText (loginOrNameText);
			// show summ points
			if (!Float.isNaN (fr.getPoints ()))
			{
				txt = (TextView) row.findViewById (R.id.points);
				txt.setText ("" + fr.getPoints ());
			}
			// set avatar if Bitmap was loaded
			final ImageView avatar = (ImageView) row.findViewById (R.id.avatar);
			if (fr.getBAvatar () != null)
			{
				avatar.setImageBitmap (fr.getBAvatar ());
			}
			else
			{
				// Density picks the avatar size: below 1.1 gives 24x24, below 2.1 gives 48x48,
				// below 3.0 gives 64x64, and 3.0 or more keeps 100x100. For example, density 2.0
				// gives 48x48.
				String avatarSize = AVATAR_SIZE_100x100;
				float density = getResources ().getDisplayMetrics ().density;
				if (density < 1.1)
				{ // mdpi
					avatarSize = AVATAR_SIZE_24x24;
				}
				else if (density < 2.1)
				{ // hdpi
					avatarSize = AVATAR_SIZE_48x48;
				}
				else if (density < 3.0)
				{ // xdpi
					avatarSize = AVATAR_SIZE_64x64;
				}

				/** Load avatar for user */
				String avatarUrl = AVATAR_URL_DEFAULT;
				if (fr.getAvatar () != null)
				{
					avatarUrl = fr.getAvatar ();
				}
				// replace default 100x100 size with size for screen density
				avatarUrl = avatarUrl.replace (AVATAR_SIZE_100x100, avatarSize);
				(new DownloadImageTask (avatar, fr)).execute (avatarUrl);
			}
			final ImageView onlineMode = (ImageView) row.findViewById (R.id.online_mode);
			if (!fr.isOnline ())
			{
				onlineMode.setVisibility (View.GONE);
			}
			else
			{
				onlineMode.setVisibility (View.VISIBLE);
			}
			final ImageView onMap = (ImageView) row.findViewById (R.id.on_map);
			if (fr.isOnMap ())
			{
				onMap.setVisibility (View.VISIBLE);
				// The colour position claimed in toggleSelection picks the tint from trackColors.
				onMap.setColorFilter (trackColors [fr.getColorPosition ()]);
			}
			else
			{
				onMap.setVisibility (View.GONE);
			}
			ImageView statButton = (ImageView) row.findViewById (R.id.statButton);
			// The stats button gets a listener only when the user has a track, and it is visible
			// only while that user is online.
			if (fr.getTrack () != null)
			{
				statButton.setOnClickListener (new View.OnClickListener ()
				{
					@Override
					public void onClick (View v)
					{
						// Start activity 'StatisticActivity' to show tracks
						Intent intent = new Intent (getContext (), StatisticActivity.class);
						Track track = fr.getTrack ();
						// put basic information about track to intent-parameter
						intent.putExtra ("track.id.key", "" + track.getIdTrack ());

						// The user id, like the track id, is sent as a string; the other track
						// details keep their own types.
						intent.putExtra ("user.id.for.tracks", "" + fr.getUserId ());
						intent.putExtra ("track.dt.start.key", track.getDtStart ());
						intent.putExtra ("track.time.key", track.getTime ());
						intent.putExtra ("track.sp.avg.key", track.getSpAvg ());
						intent.putExtra ("track.sp.max.key", track.getSpMax ());
						intent.putExtra ("track.distance.key", track.getDistance ());
						intent.putExtra ("track.type.key", track.getType ());
						intent.putExtra ("track.access.key", track.getAccess ());
						intent.putExtra ("track.cardio.key", track.isCardio ());
						intent.putExtra ("track.hr.avg.key", track.getAvgHR ());
						intent.putExtra ("track.hr.max.key", track.getMaxHR ());
						intent.putExtra ("track.var.min.key", track.getVarMin ());
						intent.putExtra ("track.var.max.key", track.getVarMax ());
						intent.putExtra ("track.status.key", track.isOnline ());
						if (getContext () != null)
						{
							getContext ().startActivity (intent);
						}
					}
				});
				if (fr.isOnline ())
				{
					statButton.setVisibility (View.VISIBLE);
					int color = getContext ().getResources ().getColor (R.color.tab_active_background);
					statButton.setColorFilter (color);
				}
				else
				{
					statButton.setVisibility (View.GONE);
				}
			}
			else
			{
				statButton.setVisibility (View.GONE);
			}
		}

		/**
		 * Flips the user's map flag. Slots are scanned from index 0, so if slots 0 and 1 are
		 * taken, the next user marked gets slot 2. Unmarking frees the user's slot and sets the
		 * position back to -1. notifyDataSetChanged then redraws the markers.
		 */
		public void toggleSelection (int position)
		{
			User u = getItem (position);
			u.setOnMap (!u.isOnMap ());
			// Claims the first free colour slot. If every slot is taken, the user stays off the
			// map.
			if (u.isOnMap ())
			{
				for (int i = 0; i < freeTrackColors.length; i++)
				{
					if (freeTrackColors [i] == 0)
					{
						freeTrackColors [i] = 1;
						u.setColorPosition (i);
						break;
					}
				}
				if (u.getColorPosition () < 0)
				{
					u.setOnMap (false);
				}
			}
			else
			{
				freeTrackColors [u.getColorPosition ()] = 0;
				u.setColorPosition (-1);
			}
			notifyDataSetChanged ();
		}

		public void removeSelection ()
		{
			// Clears the flag on every user of this adapter and frees their colour slots.
			for (User user : users)
			{
				if (user.isOnMap ())
				{
					freeTrackColors [user.getColorPosition ()] = 0;
					user.setColorPosition (-1);
				}
				user.setOnMap (false);
			}
			notifyDataSetChanged ();
		}
	}
}
