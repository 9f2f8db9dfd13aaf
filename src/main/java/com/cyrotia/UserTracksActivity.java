/*
 * Shows the track list of the user whose id and login arrive as intent extras. onCreate sets up
 * the list click handler and the view-mode button, reads the extras, then calls loadTracks. A
 * thread launches LoadTracksTask, which fetches the server reply, parses each JSON track into a
 * Track, and turns them into list elements through TracksFragment.trasformPureTracks.
 * onPostExecute builds the TracksAdapter, applies the saved statistics hidden/shown state and
 * dismisses the progress dialog. Clicking a Track opens StatisticActivity, and clicking a label
 * row shows or hides the statistic rows.
 */
package com.cyrotia;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyrotia.fragments.TracksFragment;
import com.cyrotia.model.DateTrackListElement;
import com.cyrotia.model.LabelTrackListElement;
import com.cyrotia.model.Track;
import com.cyrotia.model.TrackListElement;
import com.cyrotia.model.TrackListStatElement;
import com.cyrotia.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserTracksActivity extends CyrotiaActionBarActivity
{
	private static final String TAG = UserTracksActivity.class.getSimpleName();

	/**
	 * Keys read from each object in the JSON_TRACKS array; the weather keys below are read from
	 * the nested object under JSON_TRACK_WEATHER.
	 */
	public static final String JSON_TRACK_TYPE = "type";
	public static final String JSON_TRACK_TIME = "time";
	public static final String JSON_TRACK_DISTANCE = "distance";
	public static final String JSON_TRACK_SP_AVG = "sp_avg";
	public static final String JSON_TRACK_SP_MAX = "sp_max";
	public static final String JSON_TRACK_VAR_MIN = "var_min";
	public static final String JSON_TRACK_VAR_MAX = "var_max";
	public static final String JSON_TRACK_ID = "id_track";
	public static final String JSON_TRACK_ACCESS = "access";
	public static final String JSON_TRACK_CARDIO = "cardio";
	public static final String JSON_TRACK_DT_START = "dt_start";
	public static final String JSON_TRACK_CALORIES = "calories";
	public static final String JSON_TRACK_HR_MAX = "hr_max";
	public static final String JSON_TRACK_HR_AVG = "hr_avg";
	public static final String JSON_TRACK_STATUS = "status";
	public static final String JSON_TRACK_WEIGHT = "weight";
	public static final String JSON_TRACK_DESCRIPTION = "description";
	public static final String JSON_TRACK_WEATHER = "aWeather";
	public static final String JSON_TRACKS = "aTracks";

	public static final String JSON_TRACK_WEATHER_TEMP = "temp";
	public static final String JSON_TRACK_WEATHER_WIND_SPEED = "wind_speed";
	public static final String JSON_TRACK_WEATHER_HUMIDITY = "humidity";
	public static final String JSON_TRACK_WEATHER_WIND_DIR = "wind_dir";

	/**
	 * Extra keys read from the incoming intent in onCreate; the user id key is also passed on to
	 * StatisticActivity.
	 */
	public static final String USER_ID_FOR_TRACK_KEY_ACTIVITY = "user.id.for.tracks";
	public static final String USER_LOGIN_FOR_TRACK_KEY_ACTIVITY = "user.login.for.tracks";


	private ListView lvTracks = null;
	private ProgressDialog waitLoadingProgressDialog = null;
	/**
	 * Stays null until onPostExecute builds it, which is why the view-mode button checks it before
	 * use.
	 */
	private TracksAdapter adapter;
	private User user = null;
	private String userIdForTracks = null;
	private String userLoginForTracks = null;
	/**
	 * Starts true, so the first load hides the statistic rows; each label click flips it, and
	 * onPostExecute reapplies it.
	 */
	private boolean isHideStatistic = true;

	private ImageView changeViewTrackList = null;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tracks);

    	// Must be set before initChangeViewTrackListButton, which reads this preference to pick
    	// the button icon.
    	this.prefs = PreferenceManager.getDefaultSharedPreferences(UserTracksActivity.this);

    	initChangeViewTrackListButton();
		
		this.lvTracks = (ListView)this.findViewById(R.id.l_tracks);
    	this.lvTracks.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long arg3)
			{
				Log.d(TAG, "position = " + position);
				
    			TrackListElement el = adapter.getItem(position);
    			
    			// Date and statistic rows do nothing on click; returning here also skips the
    			// invalidateViews at the end.
    			if (el instanceof DateTrackListElement || el instanceof TrackListStatElement) return;
    			
    			if (el instanceof Track)
    			{
        			Track track = (Track)el;
        			Intent intent = new Intent(UserTracksActivity.this, StatisticActivity.class);
        			// The id goes as a String, built by concatenating with an empty string.
        			intent.putExtra("track.id.key", "" + track.getIdTrack());
        			
        			// The full set of track fields is forwarded only when a user id came in the
        			// extras; otherwise StatisticActivity gets just the id.
        			if(userIdForTracks!= null)
        			{
	        			intent.putExtra(USER_ID_FOR_TRACK_KEY_ACTIVITY, userIdForTracks);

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
	        			intent.putExtra("track.weight.key", track.getWeight());

	        			// The weather extra is the int 1 when weather data was parsed and is
	        			// absent otherwise, so the receiver can test for its presence.
	        			if(track.isWeather())
	        			{
	        				intent.putExtra("track.weather.key", 1);
	        				intent.putExtra("track.weather.temp.key", track.getTemp());
	        				intent.putExtra("track.weather.wind.speed.key", track.getWindSpeed());
	        				intent.putExtra("track.weather.humidity.key", track.getHumidity());
	        				intent.putExtra("track.weather.wind.dir.key", track.getWindDir());
	        			}
        			}
        			startActivityForResult(intent, MainActivity.STATISTIC_ACTIVITY);
    			}
    			
    			if (el instanceof LabelTrackListElement)
    			{
    				if (isHideStatistic)
    				{
    					// The adapter returns the position to scroll to; the scroll is posted so
    					// it runs after the list has taken in the changed rows.
    					final int p = adapter.showStatElements(position);
    					lvTracks.post(new Runnable()
    					{
							@Override
							public void run()
							{
								lvTracks.smoothScrollToPosition(p);
							}
    					});
    				}
    				else
    				{
    					final int p = adapter.hideStatElements(position);
    					lvTracks.post(new Runnable() {
							@Override
							public void run()
							{
								lvTracks.smoothScrollToPosition(p);
							}
    					});
    				}
    				
    				// Flipped after the adapter call, so the next label click does the opposite.
    				isHideStatistic = !isHideStatistic;
    			}
    			
    			// Redraws visible rows after a Track or label click so the changed rows appear.
    			lvTracks.invalidateViews();
			}
    	});

    	user = Mapper.getCurrentUser(this);
		Bundle bundle = getIntent().getExtras();
		// With no extras, both the user id and the login stay null.
		if(bundle != null)
		{
			userIdForTracks = bundle.getString(USER_ID_FOR_TRACK_KEY_ACTIVITY);
			userLoginForTracks = bundle.getString(USER_LOGIN_FOR_TRACK_KEY_ACTIVITY);
		}
		setTitle(userLoginForTracks + " " + getString(R.string.user_tracks));
		ActionBar actionBar = getActionBar();
		if(actionBar!= null)
    	{
			actionBar.setHomeButtonEnabled(true);
    	}

		loadTracks();
	}

    private void loadTracks()
    {
		// The dialog is cancelable, so the user can close it while the task keeps running;
		// onPostExecute checks isShowing before dismissing.
		waitLoadingProgressDialog = ProgressDialog.show(this, getString(R.string.friends_loading_dialog_wait_title), getString(R.string.friends_loading_dialog_wait_text), true);
		waitLoadingProgressDialog.setCancelable(true);
		
    	Thread t = new Thread(new Runnable()
    	{
			@Override
			public void run()
			{
		    	AsyncTask<String, Void, Boolean> loadTracksTask = new LoadTracksTask();
				// From Honeycomb on, the task goes to THREAD_POOL_EXECUTOR so it is not queued
				// behind other tasks on the default serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					// The empty parameter array is ignored by doInBackground.
					loadTracksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				}
				else
				{
					loadTracksTask.execute(new String[0]);
				}				
			}
    	});
    	t.start();    	
    }
    
	protected class LoadTracksTask extends AsyncTask<String, Void, Boolean>
	{
		private static final String TAG = "LoadTracksTask";
	
		/**
		 * Starts empty, so onPostExecute always has a list, even when the reply has no tracks
		 * array or parsing fails.
		 */
		private ArrayList<TrackListElement> userTracks = new ArrayList<TrackListElement>();
		private String error = null;
		
		SimpleDateFormat dtTimestamp = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat fullDisplayFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
		SimpleDateFormat shortDisplayFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());
		Calendar rightNow = Calendar.getInstance();
		int curYear = rightNow.get(Calendar.YEAR); //Get the current year
		Date oldDate = null;

		@Override
		protected Boolean doInBackground(String... urls)
		{
			// An "ERROR"-prefixed or empty reply returns false, so no adapter is built and only
			// the error dialog appears.
			String resString = ServerAPI.getUserTracks(UserTracksActivity.this, user, userIdForTracks);
			Log.d(TAG, "resString: " + resString);
			if (resString.startsWith("ERROR"))
			{
				error = resString;
				return false;
			}
			if (resString.length() == 0)
			{
				error = "no tracks";
				return false;
			}
			
			try
			{
				JSONObject o = new JSONObject(resString);
				// A missing flag throws JSONException, which is caught below.
				boolean bStateError = o.getBoolean("bStateError");
				if (bStateError)
				{
					error = o.getString("sMsg");
					return false;
				}
				
				// A null or absent track array leaves userTracks empty but still returns true, so
				// an empty list is shown.
				if (!o.isNull(JSON_TRACKS))
				{
					JSONArray tracks = o.getJSONArray(JSON_TRACKS);
					ArrayList<Track> pureTracks = new ArrayList<Track>();
					for (int i = 0; i < tracks.length(); i++)
					{
						JSONObject trackJson = tracks.getJSONObject(i);
						Track track = new Track();
						// A missing required key throws JSONException and stops the whole loop, so
						// no tracks are shown even if earlier ones parsed.
						track.setIdTrack(trackJson.getInt(JSON_TRACK_ID));
						track.setType(trackJson.getString(JSON_TRACK_TYPE));
						track.setTime(trackJson.getInt(JSON_TRACK_TIME));
						track.setDistance((float)trackJson.getDouble(JSON_TRACK_DISTANCE));
						track.setSpAvg(trackJson.getDouble(JSON_TRACK_SP_AVG));
						track.setSpMax(trackJson.getDouble(JSON_TRACK_SP_MAX));
						track.setVarMin((float)trackJson.getDouble(JSON_TRACK_VAR_MIN));
						track.setVarMax((float)trackJson.getDouble(JSON_TRACK_VAR_MAX));
						track.setAccess(trackJson.getInt(JSON_TRACK_ACCESS));
						// Any nonzero value counts as cardio; for example 2 gives true and 0 gives
						// false.
						track.setCardio(trackJson.getInt(JSON_TRACK_CARDIO) == 0 ? false : true);
						track.setDtStart(trackJson.getString(JSON_TRACK_DT_START));
						track.setAvgHR(trackJson.getInt(JSON_TRACK_HR_AVG));
						track.setMaxHR(trackJson.getInt(JSON_TRACK_HR_MAX));
						track.setOnline(trackJson.getBoolean(JSON_TRACK_STATUS));
						track.setWeight(trackJson.getInt(JSON_TRACK_WEIGHT));
						// The description is optional; isNull is true both for a missing key and
						// for a JSON null.
						if (!trackJson.isNull(JSON_TRACK_DESCRIPTION))
						{
							track.setDescription(trackJson.getString(JSON_TRACK_DESCRIPTION));
						}

						if (!trackJson.isNull(JSON_TRACK_WEATHER))
						{
							JSONObject oWeather = trackJson.getJSONObject(JSON_TRACK_WEATHER);
							// Setting the flag is what makes the click handler forward the four
							// weather values.
							track.setWeather(true);
							track.setTemp(oWeather.getInt(JSON_TRACK_WEATHER_TEMP));
							track.setWindSpeed(oWeather.getInt(JSON_TRACK_WEATHER_WIND_SPEED));
							track.setHumidity(oWeather.getInt(JSON_TRACK_WEATHER_HUMIDITY));
							track.setWindDir(oWeather.getInt(JSON_TRACK_WEATHER_WIND_DIR));
						}
						
						pureTracks.add(track);
					}
					// Returns the mixed list of date, label, statistic and Track elements that the
					// adapter displays.
					userTracks = TracksFragment.trasformPureTracks(pureTracks, UserTracksActivity.this);
				}
			}
			catch(JSONException e)
			{
				Log.d(TAG, "JSONException: ", e);
				error = "ERROR: " + e.getMessage();
			}
			catch (Exception e)
			{
				Log.d(TAG, "Exception: ", e);
				error = "ERROR: " + e.getMessage();
			}
			
			// True is returned even after a caught exception, so the error dialog and the
			// (possibly empty) list both appear.
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean result)
		{
			// The error dialog is shown whether or not result is true; any exception thrown while
			// showing it is ignored.
			if (error != null)
			{
				try { Utils.showErrorDialog(UserTracksActivity.this, -1, error); } catch(Exception e){}
			}
			
			if (result)
			{
				adapter = new TracksAdapter(UserTracksActivity.this, R.layout.row_for_track,	userTracks);
				adapter.setUserIdForTrack(userIdForTracks);
				lvTracks.setAdapter(adapter);
				
		        // Reapplied from position 0 so that a reload keeps the statistic rows the way the
		        // user last left them.
		        if (isHideStatistic)
		        {
					adapter.hideStatElements(0);
		        }
		        else
		        {
					adapter.showStatElements(0);
		        }
		        
				lvTracks.invalidateViews();
			}
			
			if (waitLoadingProgressDialog != null && waitLoadingProgressDialog.isShowing())
			{
				waitLoadingProgressDialog.dismiss();
			}
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the Up/Home item is handled, and it closes this screen; every other item returns
        // false.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    private void initChangeViewTrackListButton()
    {
        changeViewTrackList = (ImageView) findViewById(R.id.btn_change_view_tracks);
        changeViewTrackList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to the default value from resources when the preference has never
                // been saved.
                String prefValues = prefs.getString(
										            		getString(R.string.key_type_view_track_list),
										            		getString(R.string.val_type_view_track_list));
                String newPrefValues = "";

                // Toggles the mode: "list" becomes "screenshot", and any other value, the default
                // included, becomes "list".
                if(prefValues.equals("list"))
                {
                    newPrefValues = "screenshot";
                }
                else
                {
                    newPrefValues = "list";
                }
                if(adapter!= null)
                {
                    // Screenshots are hidden exactly when the new mode is "list".
                    adapter.setHideScreenshots(newPrefValues.equals("list")? true:false);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.key_type_view_track_list), newPrefValues);
                // commit writes synchronously, so the icon update on the next line reads back the
                // new value.
                editor.commit();
                changeIconForChangeViewButton();
                if(adapter!= null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Sets the starting icon from the saved mode before any click.
        changeIconForChangeViewButton();
    }

    private void changeIconForChangeViewButton()
    {
        String prefValues = prefs.getString(
                getString(R.string.key_type_view_track_list),
                getString(R.string.val_type_view_track_list));
        // The icon shows the mode the button switches to: in list mode it shows the screenshot
        // icon, and in any other mode the list icon.
        if(prefValues.equals("list"))
        {
            changeViewTrackList.setImageResource(R.drawable.ic_track_scrshot);
        }
        else
        {
            changeViewTrackList.setImageResource(R.drawable.ic_track_list);
        }
    }

}
