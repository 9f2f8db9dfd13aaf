/*
 * Shows the current user's tracks as a list grouped by month, keeps the local SQLite track table
 * in step with the server, and shares a track or a month summary to several social networks. init
 * sets the database, user and preferences and starts UpdateTracksTask, which pulls new tracks and
 * change records through ServerAPI into SQLite and, when anything arrived, rebuilds the adapter
 * through updateTrackList. getAllTracks reads the user's non-deleted rows, getTracksForCursor
 * turns them into Track objects, and trasformPureTracks interleaves month labels, per-type stat
 * rows, day headers and tracks. Shared preferences hold the stat-row visibility, the list or
 * screenshot view mode and the last sync timestamp sent with the next server request. showDialog
 * wires the share buttons of an inline panel or a popup layout to the per-network publish methods.
 */
package com.cyrotia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotia.DatabaseHelper;
import com.cyrotia.MainActivity;
import com.cyrotia.Mapper;
import com.cyrotia.R;
import com.cyrotia.ServerAPI;
import com.cyrotia.StatisticActivity;
import com.cyrotia.TracksAdapter;
import com.cyrotia.Utils;
import com.cyrotia.model.DateTrackListElement;
import com.cyrotia.model.LabelTrackListElement;
import com.cyrotia.model.Track;
import com.cyrotia.model.TrackListElement;
import com.cyrotia.model.TrackListStatElement;
import com.cyrotia.model.User;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.plus.PlusShare;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.dialogs.VKShareDialog.VKShareDialogListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list mixes four row kinds: month labels, stat rows, day headers and tracks. db and user must
 * be set, through init or setUser, before the adapter is built, or getAllTracks returns an empty
 * list.
 */
@SuppressWarnings("deprecation")
public class TracksFragment extends Fragment {
    private static final String TAG = "TracksFragment";
    /**
     * Possible values of the second entry of each change record in the server's aChanges array;
     * UpdateTracksTask maps each one to a DatabaseHelper update of the local row.
     */
    public static final String CHANGE_TYPE_TRACK_DELETED = "track_deleted";
    public static final String CHANGE_TYPE_TRACK_ACCESS = "track_change_access";
    public static final String CHANGE_TYPE_TRACK_DESCRIPTION = "track_change_description";
    public static final String CHANGE_TYPE_TRACK_TYPE = "track_change_type";
    /**
     * Delay in milliseconds between opening a track's statistics and clearing the highlight of its
     * row.
     */
    private static final int UPDATER_SELECTED_TRACK = 100;

    private DatabaseHelper db;
    private User user;
    private ListView lvTracks;
    /**
     * Adapter position of the highlighted track, or -1 for none; it is copied into the adapter
     * only when onActivityCreated builds it.
     */
    private int iSelectedTrack = -1;
    private TracksAdapter tracksAdapter;
    private SharedPreferences prefs;
    private ImageView changeViewTrackList = null;
    /**
     * True while the per-type stat rows are collapsed; saved under key_hide_stat_rows and flipped
     * on each tap on a month label.
     */
    private boolean isHideStatistic = true;
    private Track selectedTrack = null;

    /**
     * Inline share panel inside the fragment layout; hidden on creation and by unselectTrack,
     * shown by showDialog when sharing without a popup.
     */
    private LinearLayout shareLayout = null;

    // FB stuff
    private CallbackManager callbackManager;
    /**
     * Share results reach this dialog's registered callback only through callbackManager, which
     * onActivityResult feeds with every activity result that is not a Google+ success.
     */
    private ShareDialog shareDialog;

    /**
     * Posts selTrackUpdaterRunnable; a Handler built with no arguments uses the looper of the
     * thread that constructs the fragment.
     */
    final Handler selTrackUpdaterHandler = new Handler();
    /**
     * Parses the leading yyyy-MM-dd of a start timestamp; SimpleDateFormat.parse ignores text
     * after the matched pattern, so a value with a trailing time still parses to midnight of that
     * day.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dtTimestamp = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Day header text for a track from another calendar year than today's.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat fullDisplayFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    /**
     * Day header text for a track from today's calendar year, where the year is left out.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat shortDisplayFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());
    /**
     * LLLL is the standalone month name; used in month labels for the current year.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat monthDisplayFormat = new SimpleDateFormat("LLLL", Locale.getDefault());
    /**
     * Month label and share title text when the month belongs to another year.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat monthYearDisplayFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());

    /**
     * JSON keys for item.
     */
    public static final String JSON_LAST_DATE_CREATE = "lastDt";
    /**
     * Key of the object in the sync response that maps track id strings to track objects.
     */
    public static final String JSON_TRACKS = "aTracks";
    /**
     * Key of the array of change records, each itself an array of track id, change type and,
     * except for deletions, the new value.
     */
    public static final String JSON_CHANGED_TRACKS = "aChanges";
    public static final String JSON_TRACK_ID = "id_track";
    public static final String JSON_TRACK_TIME = "time";
    public static final String JSON_TRACK_TYPE = "type";
    public static final String JSON_TRACK_DISTANCE = "distance";
    public static final String JSON_TRACK_HR_AVG = "hr_avg";
    public static final String JSON_TRACK_HR_MAX = "hr_max";
    public static final String JSON_TRACK_SP_MAX = "sp_max";
    public static final String JSON_TRACK_SP_AVG = "sp_avg";
    public static final String JSON_TRACK_DESCRIPTION = "description";
    public static final String JSON_TRACK_CALORIES = "calories";
    public static final String JSON_TRACK_ACCESS = "access";
    public static final String JSON_TRACK_VAR_MIN = "var_min";
    public static final String JSON_TRACK_VAR_MAX = "var_max";
    public static final String JSON_TRACK_PHOTO_URL = "photo_url";
    /**
     * Keys read from each entry of a track's aPhotos array.
     */
    public static final String JSON_TRACK_PHOTO_LAT = "lat";
    public static final String JSON_TRACK_PHOTO_LON = "lon";
    public static final String JSON_TRACK_WEATHER = "aWeather";
    /**
     * Keys read from a track's aWeather object, each read as an int.
     */
    public static final String JSON_TRACK_WEATHER_TEMP = "temp";
    public static final String JSON_TRACK_WEATHER_WIND_SPEED = "wind_speed";
    public static final String JSON_TRACK_WEATHER_HUMIDITY = "humidity";
    public static final String JSON_TRACK_WEATHER_WIND_DIR = "wind_dir";
    public static final String JSON_TRACK_WEIGHT = "weight";
    public static final String JSON_TRACK_CARDIO = "cardio";
    public static final String JSON_TRACK_DT_START = "dt_start";
    public static final String JSON_TRACK_DT_END = "dt_end";
    public static final String JSON_TRACK_PHOTOS = "aPhotos";
    public static final String JSON_TRACK_USER_NAME = "user_name";
    public static final String JSON_TRACK_USER_ID = "id_user";

    // Resets the selection highlight in the track list
    private Runnable selTrackUpdaterRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs UPDATER_SELECTED_TRACK ms after a track row is tapped, so the tapped row is
            // highlighted only briefly while the statistics screen opens.
            tracksAdapter.setISelectedTrack(-1);
            tracksAdapter.notifyDataSetChanged();

            Log.d("TracksFragment", "from set -1");
        }
    };

    /**
     * Inflates the layout and wires list taps, the view-mode button and the add-track button; it
     * starts a sync when a user is already set. The adapter is attached later, in
     * onActivityCreated, which reads lvTracks set here.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_tracks, container, false);

        initChangeViewTrackListButton(v);
        initAddManualTrackButton(v);

        lvTracks = (ListView) v.findViewById(R.id.l_tracks);
        lvTracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "position = " + position);
                // Positions count every row kind, so the element is looked up in the adapter
                // rather than assumed to be a track.
                TrackListElement el = tracksAdapter.getItem(position);

                // Day headers and stat rows ignore taps; tracks open statistics and month labels
                // toggle the stat rows.
                if (!(el instanceof DateTrackListElement) && !(el instanceof TrackListStatElement)) {

                    if (el instanceof Track) {
                        // The highlight is set first and cleared again by selTrackUpdaterRunnable,
                        // so the row flashes before the new screen covers it.
                        tracksAdapter.setISelectedTrack(position);

                        Track track = (Track) el;

                        // open statistics for the selected track
                        {
                            // Casts to MainActivity, so the fragment works only inside that
                            // activity; the statistics result comes back to it under
                            // STATISTIC_ACTIVITY.
                            final MainActivity activity = (MainActivity) getActivity();

                            final Intent intent = new Intent(activity, StatisticActivity.class);

                            // Prefixing an empty string turns the int id into a String extra under
                            // track.id.key.
                            intent.putExtra("track.id.key", "" + track.getIdTrack());
                            activity.startActivityForResult(intent, MainActivity.STATISTIC_ACTIVITY);

                            selTrackUpdaterHandler.postDelayed(selTrackUpdaterRunnable, UPDATER_SELECTED_TRACK);

                        }
                    }

                    if (el instanceof LabelTrackListElement) {

                        LabelTrackListElement element = (LabelTrackListElement) el;

                        if (isHideStatistic) {
                            // showStatElements and hideStatElements both return a position to
                            // scroll to; the scroll is posted so it runs after the list has laid
                            // out the changed rows.
                            final int scrollPosition = tracksAdapter.showStatElements(position);

                            lvTracks.post(new Runnable() {
                                @Override
                                public void run() {
                                    lvTracks.smoothScrollToPosition(scrollPosition);
                                }
                            });
                        } else {
                            final int scrollPosition = tracksAdapter.hideStatElements(position);

                            lvTracks.post(new Runnable() {
                                @Override
                                public void run() {
                                    lvTracks.smoothScrollToPosition(scrollPosition);
                                }
                            });
                        }

                        // Flipped after the adapter change, so the saved value describes the state
                        // now shown.
                        isHideStatistic = !isHideStatistic;

                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putBoolean(getActivity().getString(R.string.key_hide_stat_rows), isHideStatistic);
                        // commit writes the preference synchronously, so the next
                        // onActivityCreated reads the new state.
                        editor.commit();

                    }

                    // Redraws the visible rows so the highlight or the added and removed stat rows
                    // appear at once.
                    lvTracks.invalidateViews();
                }
            }
        });

        // return top item position
        int previousPosition = lvTracks.getFirstVisiblePosition();

        Log.d(TAG, "previousPosition = " + previousPosition);

        lvTracks.setSelection(previousPosition);

        // Smooth Scroll
        lvTracks.smoothScrollToPosition(previousPosition);

        // A user set before the view exists triggers a sync here; its result rebuilds the list
        // only when something changed.
        if (user != null) {
            if (getActivity() != null) {
                runUpdateTrackTask();
            }
        }

        shareLayout = (LinearLayout) v.findViewById(R.id.sharedialog);

        // Starts hidden; showDialog shows it and each share button hides it again.
        shareLayout.setVisibility(View.GONE);

        // Logs a visit of this screen to Flurry analytics.
        FlurryAgent.logEvent("Tracks_Screen");

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Ends the Tracks_Screen Flurry event when the fragment leaves its activity.
        FlurryAgent.endTimedEvent("Tracks_Screen");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // prefs may already be set by init; otherwise it is loaded here because the stat-row state
        // below is read from it.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        // Restores the saved stat-row state, falling back to the val_hide_stat_rows resource when
        // nothing was saved yet.
        isHideStatistic =
                prefs.getBoolean(getActivity().getString(R.string.key_hide_stat_rows), getActivity().getResources()
                        .getBoolean(R.bool.val_hide_stat_rows));

        // Built from the database at this point, so tracks stored by an earlier sync show before
        // the new sync ends.
        tracksAdapter = new TracksAdapter(getActivity(), R.layout.row_for_track, getAllTracks(), this);
        tracksAdapter.setNotifyOnChange(true);

        tracksAdapter.setISelectedTrack(iSelectedTrack);

        lvTracks.setAdapter(tracksAdapter);

        // Applies the saved collapse state starting at position 0; the scroll position returned is
        // not needed here.
        if (isHideStatistic) {
            tracksAdapter.hideStatElements(0);
        } else {
            tracksAdapter.showStatElements(0);
        }

        prefs.getString(getActivity().getString(R.string.key_type_view_track_list), getActivity().getString(
                R.string.val_type_view_track_list));

        // The Facebook SDK is initialised with the application context before the callback manager
        // and share dialog are created.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        callbackManager = CallbackManager.Factory.create();

        shareDialog = new ShareDialog(getActivity());

        // Each outcome only shows a toast: published, not published, or the SDK's error message.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onSuccess(Sharer.Result loginResult) {
                showMessage(R.string.post_published, getActivity());
            }

            @Override
            public void onCancel() {
                showMessage(R.string.post_not_published, getActivity());
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful Google+ share, started with GOOGLEPLUS_REQUEST_CODE by googleplusPublish,
        // only shows a toast; every other result goes first to the VK SDK and then to the Facebook
        // callback manager.
        if (requestCode == MainActivity.GOOGLEPLUS_REQUEST_CODE && (resultCode == Activity.RESULT_OK)) {
            showMessage(R.string.post_published, getActivity());
        } else {

            VKCallback<VKAccessToken> callback = new VKCallback<VKAccessToken>() {
                @Override
                public void onResult(VKAccessToken res) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.try_post), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(VKError error) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.auth_failed), Toast.LENGTH_LONG)
                            .show();
                }
            };
            // VKSdk.onActivityResult returns false when the result is not a VK login result, and
            // the base fragment then handles it.
            if (!VKSdk.onActivityResult(requestCode, resultCode, data, callback)) {
                super.onActivityResult(requestCode, resultCode, data);
            }

            // Runs whether or not VK handled the result, so Facebook share results still reach
            // shareDialog's callback.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Initialize db & user
     * 
     * @param activity
     */
    public void init(MainActivity activity) {
        // Sets the state that getAllTracks and UpdateTracksTask read; the sync below needs db,
        // user and prefs already set.
        db = new DatabaseHelper(activity);

        user = activity.getCurrentUser();

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        runUpdateTrackTask();

    }

    /**
     * Initialize the button that switches between list and screenshot view
     */
    private void initChangeViewTrackListButton(View v) {
        // The button toggles the stored view mode and updates its own icon to match.
        changeViewTrackList = (ImageView) v.findViewById(R.id.btn_change_view_tracks);

        changeViewTrackList.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String viewType;

                // The stored mode, with val_type_view_track_list as default, decides the new one:
                // list switches to screenshot and anything else switches to list.
                if (prefs.getString(getActivity().getString(R.string.key_type_view_track_list),
                        getActivity().getString(R.string.val_type_view_track_list)).equals("list")) {
                    viewType = "screenshot";
                } else {
                    viewType = "list";
                }

                if (tracksAdapter != null) {
                    // Screenshots are hidden in list mode and shown in screenshot mode; the
                    // adapter is refreshed after the mode is saved.
                    tracksAdapter.setHideScreenshots(viewType.equals("list"));
                }

                SharedPreferences.Editor editor = prefs.edit();

                editor.putString(getActivity().getString(R.string.key_type_view_track_list), viewType);
                editor.commit();

                changeIconForChangeViewButton();

                tracksAdapter.notifyDataSetChanged();
            }
        });

        // Sets the starting icon from the stored mode when the button is first wired.
        changeIconForChangeViewButton();
    }

    /**
     * Shows the icon of the mode the button switches to: the screenshot icon while in list mode,
     * the list icon otherwise. Without an activity or prefs it assumes list mode.
     */
    private void changeIconForChangeViewButton() {
        String type = "list";
        if ((getActivity() != null) && (prefs != null)) {
            type =
                    prefs.getString(getActivity().getString(R.string.key_type_view_track_list),
                            getActivity().getString(R.string.val_type_view_track_list));
        }

        if (type.equals("list")) {
            changeViewTrackList.setImageResource(R.drawable.ic_track_scrshot);
        } else {
            changeViewTrackList.setImageResource(R.drawable.ic_track_list);
        }
    }

    /**
     * The UpdateTracksTask constructor queries the database on the calling thread; only the
     * network request and the writes run in the background.
     */
    public void runUpdateTrackTask() {
        AsyncTask<String, Void, Boolean> task = new UpdateTracksTask();

        // From Honeycomb on, plain execute queues tasks one after another, so the thread pool
        // executor is used to run the sync in parallel with other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

    }

    /**
     * Get all tracks of the user from the local database
     * 
     * @return
     */
    private ArrayList<TrackListElement> getAllTracks() {
        // select all from DB here

        ArrayList<TrackListElement> tracks = new ArrayList<TrackListElement>();

        // Queries only when db, user, a readable database and a user id are all present; otherwise
        // the list stays empty.
        if (((db != null) && (user != null)) && ((db == null) || (db.getReadableDatabase() != null))
                && ((user == null) || (user.getUserId() != null))) {
            // del = 0 leaves out rows flagged deleted, and dt_start desc gives the newest-first
            // order that trasformPureTracks needs for its month grouping.
            Cursor cursor =
                    db.getReadableDatabase().rawQuery(
                            "select * from track where id_user = ?  and del = 0  order by dt_start desc",
                            new String[] { user.getUserId() });

            // false marks every track read here as not local.
            tracks.addAll(getTracksForCursor(cursor, false));
        }

        return tracks;
    }

    /**
     * Builds a new adapter from the database instead of updating the old one, so the highlighted
     * position is not carried over; the stored collapse state is reapplied afterwards. Does
     * nothing while the fragment has no activity.
     */
    public void updateTrackList() {
        if (getActivity() != null) {
            tracksAdapter = new TracksAdapter(getActivity(), R.layout.row_for_track, getAllTracks(), this);
            tracksAdapter.setNotifyOnChange(true);

            tracksAdapter.notifyDataSetChanged();

            lvTracks.setAdapter(tracksAdapter);
            lvTracks.invalidateViews();

            if (isHideStatistic) {
                tracksAdapter.hideStatElements(0);
            } else {
                tracksAdapter.showStatElements(0);
            }
        }
    }

    /**
     * Reset selected track here
     */
    public void unselectTrack() {

        // The selection is dropped only when the activity has map components; the share panel is
        // hidden whenever an activity is attached.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (activity.getMapComponents() != null) {
                // Whatever the map components hold for the selection is cleared before the list
                // highlight is reset.
                activity.getMapComponents().clear();

                iSelectedTrack = -1;

                tracksAdapter.setISelectedTrack(iSelectedTrack);
                lvTracks.invalidateViews();

                selectedTrack = null;
            }

            shareLayout.setVisibility(View.GONE);
        }
    }

    public Track getSelectedTrack() {
        return null;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Return listView with tracks
     * 
     * @return listView with tracks
     */
    public ListView getLVTracks() {
        return lvTracks;
    }

    /**
     * Transform Cursor to Collection.
     *
     * @param cursor
     * @return list elements for the tracks
     */
    private ArrayList<TrackListElement> getTracksForCursor(Cursor cursor, boolean local) {
        // Reads columns by index, so it depends on the track table's column order under select *:
        // 1 id, 2 time, 3 type, 4 start, 5 end, 6 distance, 7 and 8 speeds, 9 calories, 10
        // description, 12 access, 13 cardio, 15 and 16 heart rates, 17 weight, 18 and 19 var
        // values.
        ArrayList<Track> pureTracks = new ArrayList<Track>();

        while (cursor.moveToNext()) {
            Track track = new Track();

            track.setType(cursor.getString(3));
            track.setDtStart(cursor.getString(4));
            track.setDtEnd(cursor.getString(5));
            track.setTime(cursor.getInt(2));
            track.setDistance(cursor.getFloat(6));
            track.setIdTrack(cursor.getInt(1));
            track.setSpMax(cursor.getDouble(7));
            track.setSpAvg(cursor.getDouble(8));
            track.setCal(cursor.getDouble(9));
            track.setDescription(cursor.getString(10));

            track.setAccess(cursor.getInt(12));
            track.setMaxHR(cursor.getInt(15));
            track.setAvgHR(cursor.getInt(16));
            track.setWeight(cursor.getInt(17));
            track.setVarMin(cursor.getInt(18));
            track.setVarMax(cursor.getInt(19));
            track.setLocal(local);
            // Every track gets the current user's id, matching the id_user filter of the query.
            track.setIdUser(user.getUserId());

            // Cardio is stored as an int; any value above zero sets the flag, otherwise the Track
            // keeps its default.
            if (cursor.getInt(13) > 0) {
                track.setCardio(true);
            }

            pureTracks.add(track);
        }

        // The cursor is closed here, so callers must not read it afterwards.
        cursor.close();

        return trasformPureTracks(pureTracks, getActivity());
    }

    /**
     * Expects tracks newest first and walks them once, buffering day headers and tracks of the
     * month in progress in elements and summing per sport type in statElements; when a track
     * starts another month, the finished month is written out as label, stat rows, then its
     * buffered rows. Example: tracks on the 20th and 5th of this month and the 28th of last month
     * give this month's label, its stat rows, header 20, track, header 5, track, then last month's
     * label, stat rows, header 28, track.
     */
    public static ArrayList<TrackListElement> trasformPureTracks(ArrayList<Track> pureTracks, Context ctx) {
        Date oldDate = null;
        HashMap<String, TrackListStatElement> statElements = null;

        Calendar rightNow = Calendar.getInstance();
        int curYear = rightNow.get(Calendar.YEAR);
        int curMonth = rightNow.get(Calendar.MONTH);
        // Year of the month group being built; curYear stays today's year.
        int monthYear = curYear;

        // Year of the track being handled, compared with monthYear to detect a new month.
        int trYear = 0;

        User currentUser = Mapper.getCurrentUser(ctx);

        ArrayList<TrackListElement> elements = new ArrayList<TrackListElement>();
        ArrayList<TrackListElement> tracks = new ArrayList<TrackListElement>();

        for (Track track : pureTracks) {

            Date stDate;

            try {
                stDate = dtTimestamp.parse(track.getDtStart());

                // A header is added only when the day changes: a second track on the same day
                // parses to an equal date, so it is listed under the existing header.
                if ((oldDate == null) || (oldDate.after(stDate))) {

                    Calendar trDate = Calendar.getInstance();
                    trDate.setTime(stDate);

                    trYear = trDate.get(Calendar.YEAR);
                    int trMonth = trDate.get(Calendar.MONTH);

                    // A change of month or year flushes the group built so far: the label first,
                    // then the stat rows, then the buffered day headers and tracks. The label is
                    // formatted from oldDate, which still holds the last date of the month being
                    // flushed.
                    if (curMonth != trMonth || monthYear != trYear) {
                        // statElements is null before the first track, so a first track from an
                        // older month than today's emits nothing here and only moves curMonth and
                        // monthYear to it.
                        if (statElements != null) {
                            // oldDate still holds a date of the month being flushed, which the
                            // label text is formatted from.
                            tracks.add(createLabelTrackListElement(curMonth, monthYear, curYear, oldDate, ctx));

                            for (TrackListStatElement sElem : statElements.values()) {
                                // Each stat row is stamped with the month and year it sums;
                                // showDialog uses them to name the month when the row is shared.
                                sElem.setMonth(curMonth);
                                sElem.setYear(monthYear);
                                sElem.setIdUser(currentUser.getUserId());
                                tracks.add(sElem);
                            }

                        }

                        for (TrackListElement sElem : elements) {
                            tracks.add(sElem);
                        }

                        // Clearing the map and buffer lets the next month start with fresh sums
                        // and rows.
                        statElements = null;
                        elements.clear();
                        curMonth = trMonth;
                        monthYear = trYear;
                    }

                    oldDate = stDate;

                    DateTrackListElement dt = new DateTrackListElement();

                    // Compared with curYear, which stays today's year, so only dates from other
                    // years show the year.
                    if (curYear != trYear) {
                        dt.date = fullDisplayFormat.format(oldDate);
                    } else {
                        dt.date = shortDisplayFormat.format(oldDate);
                    }

                    elements.add(dt);
                }

            } catch (ParseException e) {
            }

            // Also runs when the date fails to parse, so such a track is still counted and listed
            // in the month in progress, without a header of its own.
            if (statElements == null) {
                statElements = new HashMap<String, TrackListStatElement>();
            }

            // Stat rows are keyed by sport type, so a month with two types yields two stat rows,
            // in HashMap iteration order.
            TrackListStatElement statElement = statElements.get(track.getType());

            if (statElement == null) {
                statElement = new TrackListStatElement();

                statElement.setType(track.getType());

                statElements.put(track.getType(), statElement);

            }

            // Each stat row keeps plain sums plus a count; two runs of 5 and 7 km in one month
            // give distance 12 and count 2.
            statElement.setDistance(statElement.getDistance() + track.getDistance());
            statElement.setSpAvg(statElement.getSpAvg() + track.getSpAvg());
            statElement.setTime(statElement.getTime() + track.getTime());
            statElement.setCount(statElement.getCount() + 1);

            elements.add(track);
        }

        // Flushes the last month after the loop; with no tracks statElements stays null and the
        // result is empty.
        if (statElements != null) {
            tracks.add(createLabelTrackListElement(curMonth, monthYear, curYear, oldDate, ctx));

            for (TrackListStatElement sElem : statElements.values()) {
                sElem.setMonth(curMonth);
                sElem.setYear(monthYear);
                sElem.setIdUser(currentUser.getUserId());
                tracks.add(sElem);
            }

            for (TrackListElement sElem : elements) {
                tracks.add(sElem);
            }

        }

        return tracks;
    }

    /**
     * Uses the current-month wording when the group is today's month in today's year; otherwise
     * month_statistics plus the upper-cased month name taken from oldDate, with the year added
     * only for another year. oldDate must lie in the month being labelled.
     */
    private static LabelTrackListElement createLabelTrackListElement(int curMonth, int trYear, int curYear,
            Date oldDate, Context ctx) {
        Calendar rightNow = Calendar.getInstance();

        LabelTrackListElement dtMonth = new LabelTrackListElement();

        if (curMonth == rightNow.get(Calendar.MONTH) && trYear == curYear) {
            dtMonth.date = ctx.getString(R.string.current_month_statistics);
        } else {
            if (trYear != curYear) {
                dtMonth.date =
                        ctx.getString(R.string.month_statistics) + " "
                                + monthYearDisplayFormat.format(oldDate).toUpperCase();
            } else {
                dtMonth.date =
                        ctx.getString(R.string.month_statistics) + " " + monthDisplayFormat.format(oldDate).toUpperCase();
            }
        }

        return dtMonth;
    }

    /**
     * Dialog before sharing. Show it at all time except when access==1
     */
    public void askAboutAccess(final Track selectedTrack) {
        // Access 1 goes straight to the share popup; for any other value the user is asked first,
        // Yes opens the same popup and No only closes the question.
        if (selectedTrack.getAccess() == 1) {
            showDialog(selectedTrack, true, getActivity());
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.qs_sharing_access).setTitle(R.string.sharing_access_dialog_title)
                    .setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showDialog(selectedTrack, true, getActivity());

                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Shares through the inline panel rather than a popup.
     */
    public void showDialog(final Track selectedTrack) {
        showDialog(selectedTrack, false, getActivity());
    }

    /**
     * Builds the share texts from the track and wires six controls, four networks plus the
     * copy-link icon and label, on either a fresh popup layout or the inline panel. Each control
     * hides the panel after its action and dismisses the popup when one is used. A null track does
     * nothing.
     */
    public void showDialog(final Track selectedTrack, final boolean isDialog, final Context ctx) {

        if (selectedTrack != null) {

            // With isDialog true a freshly inflated layout is used; the field keeps the inline
            // one, so unselectTrack and a later inline share still reach it.
            final LinearLayout shareLayout;
            if (isDialog) {
                shareLayout = (LinearLayout) View.inflate(ctx, R.layout.share_dialog, null);
            } else {
                shareLayout = this.shareLayout;
                shareLayout.setVisibility(View.VISIBLE);
            }

            // Created in both modes but shown only at the end when isDialog is true; the inline
            // panel needs no dialog.
            final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(shareLayout).create();

            final String link = selectedTrack.getWebUrl();
            final String pictureLink = selectedTrack.getWebScreenshotUrl();
            final String description = Utils.getDescriptionForTrack(ctx, selectedTrack);
            final String sportType = Utils.getSportTypeLabel(ctx, selectedTrack.getType());
            final Calendar rightNow = Calendar.getInstance();

            // A stat row stands for a month, so the calendar is moved to its month and year to
            // name that month; for a track it stays at now.
            if (selectedTrack instanceof TrackListStatElement) {
                rightNow.set(Calendar.MONTH, ((TrackListStatElement) selectedTrack).getMonth());
                rightNow.set(Calendar.YEAR, ((TrackListStatElement) selectedTrack).getYear());
            }

            final String name;
            // Uses the fragment's getString, which needs the fragment attached, while the other
            // texts use ctx.
            if (selectedTrack instanceof TrackListStatElement) {
                name = getString(R.string.month_statistics) + " "
                        + monthYearDisplayFormat.format(rightNow.getTime()).toUpperCase();
            } else {
                name = ctx.getString(R.string.fb_title);
            }

            final String fullDescription;

            // A stat row's text reads SPORT. name: description, with name the month title; a
            // track's text reads SPORT. description.
            if (selectedTrack instanceof TrackListStatElement) {
                fullDescription = sportType.toUpperCase() + ". " + name + ": " + description;
            } else {
                fullDescription = sportType.toUpperCase() + ". " + description;
            }

            final String cpNameForClip;

            if (selectedTrack instanceof TrackListStatElement) {
                cpNameForClip = sportType.toUpperCase() + ": " + name;
            }

            ImageView vk = (ImageView) shareLayout.findViewById(R.id.vk);

            vk.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // VK gets the full text as message and the plain description as link title;
                    // the track id names the cached screenshot file.
                    vkontaktePublish(fullDescription, link, description, ctx, "" + selectedTrack.getIdTrack(),
                            pictureLink);

                    shareLayout.setVisibility(View.GONE);

                    if (isDialog) {
                        dialog.dismiss();
                    }
                }
            });

            ImageView fb = (ImageView) shareLayout.findViewById(R.id.fb);

            fb.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Facebook gets the title, description, link and picture URL; the sport label
                    // goes in as caption.
                    facebookPublish(name, sportType, description, link, pictureLink, ctx);

                    shareLayout.setVisibility(View.GONE);

                    if (isDialog) {
                        dialog.dismiss();
                    }
                }
            });

            ImageView gp = (ImageView) shareLayout.findViewById(R.id.gp);

            gp.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Google+ gets the full text and link, and the track id to look for a saved
                    // screenshot.
                    googleplusPublish(fullDescription, link, ctx, "" + selectedTrack.getIdTrack(), pictureLink);

                    shareLayout.setVisibility(View.GONE);

                    if (isDialog) {
                        dialog.dismiss();
                    }
                }
            });

            ImageView tw = (ImageView) shareLayout.findViewById(R.id.tw);

            tw.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Twitter gets only the full text and the link.
                    twitterPublish(fullDescription, link, ctx);

                    shareLayout.setVisibility(View.GONE);

                    if (isDialog) {
                        dialog.dismiss();
                    }
                }
            });

            // Copy link button
            {
                ImageView copyLinkIcon = (ImageView) shareLayout.findViewById(R.id.copy_link_icon);

                copyLinkIcon.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The icon and the label do the same thing, so either can be tapped to
                        // copy the link.
                        Utils.copyLinkToClipboard(ctx, link);

                        shareLayout.setVisibility(View.GONE);

                        if (isDialog) {
                            dialog.dismiss();
                        }
                    }
                });

                TextView copyLinkLabel = (TextView) shareLayout.findViewById(R.id.copy_link_label);

                copyLinkLabel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.copyLinkToClipboard(ctx, link);

                        shareLayout.setVisibility(View.GONE);

                        if (isDialog) {
                            dialog.dismiss();
                        }
                    }
                });
            }

            if (isDialog) {
                dialog.show();
            }
        }
    }

    /**
     * Share posts in VK
     */
    private void vkontaktePublish(final String message, final String link, final String linkName, final Context ctx,
            final String idTrack, final String screenshotUrl) {

        // With no stored token, or an expired one, it only starts VK login and posts nothing.
        final VKAccessToken token = VKAccessToken.tokenFromSharedPreferences(ctx, "vk.access.token");

        if ((token == null) || token.isExpired()) {
            VKSdk.login((MainActivity) ctx, MainActivity.vkScope);
        } else {

            // A screenshot cached as the track id plus .png is attached directly; otherwise it is
            // downloaded from screenshotUrl, saved under that name for later shares, and then
            // posted.
            Bitmap bScreenshot = Utils.getBitmapFromFile(ctx, idTrack + ".png");

            if (bScreenshot != null) {
                VKShareDialog dialog =
                        new VKShareDialog().setText(message)
                                .setAttachmentImages(
                                        new VKUploadImage[] { new VKUploadImage(bScreenshot, VKImageParameters
                                                .pngImage()) }).setAttachmentLink(linkName, link)
                                .setShareDialogListener(new VKShareDialogListener() {

                                    @Override
                                    public void onVkShareComplete(int postId) {
                                        showMessage(R.string.post_published, ctx);
                                    }

                                    @Override
                                    public void onVkShareCancel() {
                                        showMessage(R.string.post_not_published, ctx);
                                    }

                                    @Override
                                    public void onVkShareError(VKError error) {
                                        showMessage(R.string.post_not_published, ctx);

                                        Log.d(TAG, "message:" + error.errorMessage);
                                        Log.d(TAG, "reason:" + error.errorReason);
                                        Log.d(TAG, "code:" + error.errorCode);
                                        Log.d(TAG, "error:" + error.toString());
                                    }
                                });
                // Shown through the activity's support fragment manager, so ctx must be the
                // MainActivity.
                dialog.show(((MainActivity) ctx).getSupportFragmentManager(), "VK_SHARE_DIALOG");

            } else {

                // If the download yields no bitmap, DownloadImageTask skips this callback and no
                // VK dialog opens.
                DownloadImageTask task = new DownloadImageTask(new AfterLoadedImage() {

                    public void onLoadedImage(final Bitmap result) {
                        Utils.saveImageFileContent(ctx, idTrack + ".png", result);

                        VKShareDialog dialog =
                                new VKShareDialog().setText(message)
                                        .setAttachmentImages(
                                                new VKUploadImage[] { new VKUploadImage(result,
                                                        VKImageParameters.pngImage()) })
                                        .setAttachmentLink(linkName, link)
                                        .setShareDialogListener(new VKShareDialogListener() {

                                            @Override
                                            public void onVkShareComplete(int postId) {
                                                showMessage(R.string.post_published, ctx);
                                            }

                                            @Override
                                            public void onVkShareCancel() {
                                                showMessage(R.string.post_not_published, ctx);
                                            }

                                            @Override
                                            public void onVkShareError(VKError error) {
                                                showMessage(R.string.post_not_published, ctx);

                                                Log.d(TAG, "message:" + error.errorMessage);
                                                Log.d(TAG, "reason:" + error.errorReason);
                                                Log.d(TAG, "code:" + error.errorCode);
                                                Log.d(TAG, "error:" + error.toString());
                                            }
                                        });
                        dialog.show(((MainActivity) ctx).getSupportFragmentManager(), "VK_SHARE_DIALOG");
                    }
                });

                task.execute(screenshotUrl);

            }
        }
    }

    /**
     * Shows a message in the UI.
     * 
     * @param resId
     *            The string resource ID.
     */
    private void showMessage(int resId, Context ctx) {
        // Takes the context as a parameter so share callbacks can use the context they were given.
        Toast.makeText(ctx, ctx.getString(resId), Toast.LENGTH_LONG).show();
    }

    /**
     * Share posts on Facebook
     * 
     * @param name
     * @param caption
     * @param description
     */
    private void facebookPublish(String name, String caption, String description, String link, String pictureLink,
            Context ctx) {

        // Shares only when the dialog can show link content; otherwise nothing happens.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent =
                    new ShareLinkContent.Builder().setContentTitle(name).setContentDescription(description)
                            .setContentUrl(Uri.parse(link)).setImageUrl(Uri.parse(pictureLink)).build();

            shareDialog.show(linkContent);
        }

    }

    /**
     * Share posts on Google+
     * 
     * @param text
     */
    private void googleplusPublish(String text, String link, Context ctx, String idTrack, String pictureLink) {
        // Prefers the locally saved screenshot, inserting it into the media store to get a content
        // URI for the share stream; without a local file the remote picture URL becomes the
        // stream.
        File fPath = new File(Utils.getMainDirectory(ctx));
        File file = new File(fPath, File.separator + idTrack + ".png");

        if (file.exists()) {

            try {
                String screenshotUri =
                        MediaStore.Images.Media.insertImage(ctx.getContentResolver(), file.getAbsolutePath(), null,
                                null);

                // If the media store insert throws FileNotFoundException, no share activity is
                // started.
                Intent shareIntent =
                        new PlusShare.Builder(ctx).setType("image/png").setText(text).setContentUrl(Uri.parse(link))
                                .setStream(Uri.parse(screenshotUri)).getIntent();

                ((MainActivity) ctx).startActivityForResult(shareIntent, MainActivity.GOOGLEPLUS_REQUEST_CODE);
            } catch (FileNotFoundException e) {
            }

        } else {
            Intent shareIntent =
                    new PlusShare.Builder(ctx).setType("image/png").setText(text).setContentUrl(Uri.parse(link))
                            .setStream(Uri.parse(pictureLink)).getIntent();

            ((MainActivity) ctx).startActivityForResult(shareIntent, MainActivity.GOOGLEPLUS_REQUEST_CODE);
        }
    }

    /**
     * Share posts on Twitter
     * 
     * @param text
     */
    private void twitterPublish(String text, String link, Context ctx) {
        // Text and link are URL-encoded into the query of the tweet intent URL.
        String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s", Utils.urlEncode(text),
                Utils.urlEncode(link));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));

        // Narrow down to official Twitter app, if available:
        List<ResolveInfo> matches = ctx.getPackageManager().queryIntentActivities(intent, 0);

        // Among the activities that handle the URL, a package whose name starts with com.twitter
        // is chosen, the last such one if several; with none the intent stays open to any handler,
        // such as a browser.
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                intent.setPackage(info.activityInfo.packageName);
            }
        }

        ((MainActivity) ctx).startActivity(intent);

    }

    /**
     * Add handler for button AddTrackManually
     * 
     * @param v
     */
    private void initAddManualTrackButton(View v) {
        // Opens the manual track form of the host activity, which must be a MainActivity.
        View btn = v.findViewById(R.id.btn_add_track_manually);
        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showAddTrackManualForm();
            }
        });
    }

    /**
     * Incremental sync: sends the highest finished track id and the last stored server timestamp,
     * stores the returned tracks and photos, applies the change records, then saves the new
     * timestamp. isNew records whether anything arrived, so onPostExecute rebuilds the list only
     * then.
     */
    private class UpdateTracksTask extends AsyncTask<String, Void, Boolean> {

        private int lastTrackId = 0;
        private boolean isNew = false;

        /**
         * Rows whose dt_end is the zero timestamp are left out, so an unfinished track is not
         * taken as the latest; if the query throws, lastTrackId stays 0.
         */
        public UpdateTracksTask() {
            Cursor cursor = null;
            try {

                cursor =
                        db.getReadableDatabase()
                                .rawQuery(
                                        "select max(id_track) from track where id_user = ? and dt_end != '0000-00-00 00:00:00'",
                                        new String[] { user.getUserId() });

                if (cursor.moveToFirst()) {
                    lastTrackId = cursor.getInt(0);
                }
            } catch (SQLiteException e) {
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // With no stored timestamp the zero timestamp is sent as the starting point.
            String lastDate = prefs.getString("avstream.event.last.date.create", null);
            if (lastDate == null) {
                lastDate = "0000-00-00 00:00:00";
            }

            String resString = ServerAPI.getTracks(getActivity(), user, lastTrackId, lastDate);

            Log.d(TAG, "resString: " + resString);

            // process tracks result
            if ((!resString.startsWith("ERROR")) && (resString.length() != 0)) {
                // Reached only for a non-empty reply that does not start with ERROR; any other
                // reply returns false below and leaves the list untouched.
                try {
                    JSONObject response = new JSONObject(resString);
                    // bStateError true returns false before anything is written or the timestamp
                    // saved.
                    if (response.getBoolean("bStateError")) {
                        return false;
                    }

                    // saving tracks from server into SQLite
                    if (!response.isNull("aTracks")) {
                        // names() lists the track id keys, and each maps to one track object.
                        JSONObject tracks = response.getJSONObject("aTracks");
                        JSONArray joIds = tracks.names();

                        Log.d(TAG, "joIds.length():" + joIds.length());

                        for (int i = 0; i < joIds.length(); i++) {
                            String sTrackId = joIds.getString(i);
                            JSONObject track = tracks.getJSONObject(sTrackId);

                            ContentValues values = new ContentValues();
                            values.put("type", track.getString(JSON_TRACK_TYPE));
                            values.put("dt_start", track.getString(JSON_TRACK_DT_START));
                            values.put("dt_end", track.getString(JSON_TRACK_DT_END));
                            // Optional fields: a missing description is left out of the row, and
                            // missing heart rates are stored as 0.
                            if (!track.isNull(JSON_TRACK_DESCRIPTION)) {
                                values.put("description", track.getString(JSON_TRACK_DESCRIPTION));
                            }
                            values.put("time", track.getLong(JSON_TRACK_TIME));
                            values.put("distance", track.getDouble(JSON_TRACK_DISTANCE));

                            values.put("id_track", track.getInt(JSON_TRACK_ID));
                            // id_user comes from the current user, not from the server object.
                            values.put("id_user", Integer.parseInt(user.getUserId()));
                            values.put("sp_max", track.getDouble(JSON_TRACK_SP_MAX));
                            values.put("sp_avg", track.getDouble(JSON_TRACK_SP_AVG));
                            values.put("calories", track.getDouble(JSON_TRACK_CALORIES));
                            values.put("access", track.getInt(JSON_TRACK_ACCESS));
                            values.put("weight", track.getInt(JSON_TRACK_WEIGHT));
                            values.put("cardio", track.getInt(JSON_TRACK_CARDIO));

                            if (!track.isNull(JSON_TRACK_HR_MAX)) {
                                values.put("hr_max", track.getInt(JSON_TRACK_HR_MAX));
                            } else {
                                values.put("hr_max", 0);
                            }
                            if (!track.isNull(JSON_TRACK_HR_AVG)) {
                                values.put("hr_avg", track.getInt(JSON_TRACK_HR_AVG));
                            } else {
                                values.put("hr_avg", 0);
                            }

                            values.put("var_max", track.getInt(JSON_TRACK_VAR_MAX));
                            values.put("var_min", track.getInt(JSON_TRACK_VAR_MIN));
                            // weather is set to 1, with the four values, only when the weather
                            // object is present.
                            if (!track.isNull(JSON_TRACK_WEATHER)) {
                                JSONObject oWeather = track.getJSONObject(JSON_TRACK_WEATHER);
                                values.put("weather", 1);
                                values.put("w_temp", oWeather.getInt(JSON_TRACK_WEATHER_TEMP));
                                values.put("w_wind_speed",
                                        oWeather.getInt(JSON_TRACK_WEATHER_WIND_SPEED));
                                values.put("w_humidity", oWeather.getInt(JSON_TRACK_WEATHER_HUMIDITY));
                                values.put("w_wind_dir", oWeather.getInt(JSON_TRACK_WEATHER_WIND_DIR));
                            }

                            try {
                                // A failed insert is ignored and the loop goes on; the track's
                                // photos below are still inserted.
                                db.getWritableDatabase().insertOrThrow("track", null, values);

                                Log.d(TAG, "from insert or throw");
                            } catch (Exception e) {
                            }

                            int iTrackId = track.getInt(JSON_TRACK_ID);

                            // JSONArray (lat, lon, url)
                            if (!track.isNull(JSON_TRACK_PHOTOS)) {
                                JSONArray aPhotos = track.getJSONArray(JSON_TRACK_PHOTOS);
                                for (int j = 0; j < aPhotos.length(); j++) {
                                    JSONObject oPhoto = aPhotos.getJSONObject(j);
                                    ContentValues photoValues = new ContentValues();
                                    photoValues.put("id_track", iTrackId);
                                    photoValues.put("lat", oPhoto.getDouble(JSON_TRACK_PHOTO_LAT));
                                    photoValues.put("lon", oPhoto.getDouble(JSON_TRACK_PHOTO_LON));
                                    photoValues.put("file_url", oPhoto.getString(JSON_TRACK_PHOTO_URL));
                                    // Plain insert returns -1 on failure instead of throwing, so a
                                    // failed photo row does not stop the loop.
                                    db.getWritableDatabase().insert("track_photo", null, photoValues);
                                }
                            }
                            // Set for every track received, whether or not its insert succeeded.
                            isNew = true;
                        }
                    }

                    // track changes
                    JSONArray changes = response.getJSONArray(JSON_CHANGED_TRACKS);
                    // If aChanges is absent, getJSONArray throws after any tracks were written;
                    // the exception is logged below, the timestamp is not saved and the task still
                    // returns true.
                    for (int i = 0; i < changes.length(); i++) {
                        JSONArray infoAboutChanges = changes.getJSONArray(i);
                        // Each record is id, type and value; the value is read as an int for
                        // access and as a string for description and type, and none is read for
                        // deletions.
                        String idTrack = infoAboutChanges.getString(0);
                        String type = infoAboutChanges.getString(1);
                        if (type.equals(CHANGE_TYPE_TRACK_DELETED)) {
                            DatabaseHelper.deleteTrack(db.getWritableDatabase(), idTrack);
                        } else if (type.equals(CHANGE_TYPE_TRACK_ACCESS)) {
                            DatabaseHelper.updateAccessTrack(db.getWritableDatabase(), idTrack,
                                    infoAboutChanges.getInt(2));
                        } else if (type.equals(CHANGE_TYPE_TRACK_DESCRIPTION)) {
                            DatabaseHelper.updateDescriptionTrack(db.getWritableDatabase(), idTrack,
                                    infoAboutChanges.getString(2));
                        } else if (type.equals(CHANGE_TYPE_TRACK_TYPE)) {
                            DatabaseHelper.updateTypeTrack(db.getWritableDatabase(), idTrack,
                                    infoAboutChanges.getString(2));
                        }
                        // Any change record, even of an unknown type, marks the list for a
                        // rebuild.
                        isNew = true;
                    }

                    // update last_date
                    String lastDt = response.getString(JSON_LAST_DATE_CREATE);
                    // The server's lastDt is saved last, so the next sync starts from it only
                    // after all tracks and changes were applied.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("avstream.event.last.date.create", lastDt);
                    editor.commit();

                } catch (JSONException e) {
                    Log.d(TAG, "JSONException: ", e);
                } catch (Exception e) {
                    Log.d(TAG, "Exception: ", e);
                }
            } else {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rebuilds only after a successful sync that brought something and once the view
            // exists; unselectTrack runs first to drop the selection and hide the share panel.
            if ((result) && (isNew) && (lvTracks != null)) {
                unselectTrack();
                updateTrackList();
            }
        }
    }

    /**
     * Fetches one image URL on a background thread and decodes it; any failure gives null, and
     * onPostExecute calls the callback on the main thread only for a decoded bitmap.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private static final String TAG = "DownloadImageTask";

        private Context ctx = null;

        private AfterLoadedImage afterLoadedImage = null;

        public DownloadImageTask(AfterLoadedImage afterLoadedImage) {

            this.afterLoadedImage = afterLoadedImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;

            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.d(TAG, "Exception: ", e);
            }

            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            if ((result != null) && (afterLoadedImage != null)) {
                afterLoadedImage.onLoadedImage(result);
            }
        }
    }

    /**
     * Callback for DownloadImageTask; vkontaktePublish uses it to cache the image and open the VK
     * share dialog.
     */
    private abstract class AfterLoadedImage {
        public abstract void onLoadedImage(Bitmap result);
    }
}
