/*
 * Shows one recorded or live track: its map line, summary rows, weather, speed, altitude and
 * heart-rate charts, heart-rate zone bars and photos, and lets the owner edit, delete, compare or
 * export it. onCreate finds the track in the local database or builds it from intent extras, then
 * starts a background load of its points. afterLoadTrack draws the charts and, for an online
 * track, starts a ten-second poll; onAfterUpdate fills the newPoints buffer, and
 * trackUpdaterRunnable drains it onto the map one point per tick. minId is the cursor shared
 * between polls, and the poll timer stops once the server reports the track offline or the
 * activity is destroyed. Edits are written to the local database and to LogService's file log, and
 * finish reports codeAction and the track id to the caller.
 */
package com.cyrotia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotia.adapters.PhotoGridAdapter;
import com.cyrotia.api.ServerAPIV2;
import com.cyrotia.model.Point;
import com.cyrotia.model.Track;
import com.cyrotia.model.TrackInfoItem;
import com.cyrotia.model.TrackInfoItemWithIcon;
import com.cyrotia.model.TrackPhoto;
import com.cyrotia.model.User;
import com.cyrotia.tasks.GetWeatherTask;
import com.cyrotia.tasks.UpdateTrackListener;
import com.cyrotia.tasks.UpdateTrackLogTask;
import com.cyrotia.utils.ScreenUtils;
import com.flurry.android.FlurryAgent;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.philjay.valuebar.ValueBar;
import com.philjay.valuebar.ValueTextFormatter;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class StatisticActivity extends CyrotiaActionBarActivity implements MapComponentsInterface, View.OnClickListener, UpdateTrackListener {

    private static final String TAG = "StatisticActivity";
    /**
     * Static, so every instance shares it, and exportToIGC switches it to UTC; it formats a
     * two-digit day, month and year for the IGC HFDTE header.
     */
    private static SimpleDateFormat dateStartTrack = new SimpleDateFormat("ddMMyy");

    /**
     * Intent extra keys. TRACK_ID_KEY_ACTIVITY and TRACK_OPEN_FROM_EXTERNAL are read on every
     * launch that has extras. The rest are read only when the track is missing locally, the extras
     * name another user, and the launch is not external.
     */
    public static final String TRACK_ID_KEY_ACTIVITY = "track.id.key";
    public static final String TRACK_DT_START_KEY_ACTIVITY = "track.dt.start.key";
    public static final String TRACK_TIME_KEY_ACTIVITY = "track.time.key";
    public static final String TRACK_DISTANCE_KEY_ACTIVITY = "track.distance.key";
    public static final String TRACK_SP_AVG_KEY_ACTIVITY = "track.sp.avg.key";
    public static final String TRACK_SP_MAX_KEY_ACTIVITY = "track.sp.max.key";
    public static final String TRACK_CARDIO_KEY_ACTIVITY = "track.cardio.key";
    public static final String TRACK_HR_AVG_KEY_ACTIVITY = "track.hr.avg.key";
    public static final String TRACK_HR_MAX_KEY_ACTIVITY = "track.hr.max.key";
    public static final String TRACK_VAR_MIN_KEY_ACTIVITY = "track.var.min.key";
    public static final String TRACK_VAR_MAX_KEY_ACTIVITY = "track.var.max.key";
    public static final String TRACK_TYPE_KEY_ACTIVITY = "track.type.key";
    public static final String TRACK_ACCESS_KEY_ACTIVITY = "track.access.key";
    public static final String TRACK_STATUS_KEY_ACTIVITY = "track.status.key";
    public static final String TRACK_DESCRIPTION_KEY_ACTIVITY = "track.description.key";
    public static final String TRACK_OPEN_FROM_EXTERNAL = "track.open.from.external";
    public static final String TRACK_WEIGHT_KEY_ACTIVITY = "track.weight.key";

    /**
     * The weather extras are used only when TRACK_WEATHER_KEY_ACTIVITY holds the int 1. Any other
     * value leaves the track without weather, so fillWeather later starts a weather fetch.
     */
    public static final String TRACK_WEATHER_KEY_ACTIVITY = "track.weather.key";
    public static final String TRACK_WEATHER_TEMP_KEY_ACTIVITY = "track.weather.temp.key";
    public static final String TRACK_WEATHER_HUMIDITY_KEY_ACTIVITY = "track.weather.humidity.key";
    public static final String TRACK_WEATHER_WIND_SPEED_KEY_ACTIVITY = "track.weather.wind.speed.key";
    public static final String TRACK_WEATHER_WIND_DIR_KEY_ACTIVITY = "track.weather.wind.dir.key";

    /**
     * Milliseconds between redraws of the app user's own position. Used only when the
     * statistic-map preference is on.
     */
    private static final int UPDATER_LOG_APP_USER = 1000;//1s
    /**
     * Period in milliseconds of the live-track poll scheduled on updaterTrackLogTimer.
     */
    private static final int UPDATE_TRACK_LOG_INTERVAL = 10000;//10s

    private Map map;
    private MapComponents mapComponents;
    /**
     * Shown by addTrackToMap and dismissed in afterLoadTrack. It is cancelable, so the user may
     * have closed it before the load ends.
     */
    ProgressDialog waitLoadingProgressDialog = null;
    private Track track = null;
    private User user = null;
    /**
     * Owner id passed by the caller; null means the app user's own track. Each owner check below
     * counts null, or a match with the logged-in user's id, as ownership.
     */
    private String userIdForTrack = null;
    private LinearLayout trListInfo = null;
    private TextView trackOnlineInfo = null;
    private TextView trackComment = null;
    private GridView imageGridView;
    private RelativeLayout mapButtons = null;
    private PhotoGridAdapter photoGridAdapter = null;

    /**
     * Cursor for the live poll. It starts as "0" and is replaced first by afterLoadTrack, then by
     * each response's min_id, so every poll sends the last value received.
     */
    private String minId = "0";
    /**
     * Created eagerly and set to null once cancelled, because a cancelled Timer cannot schedule
     * again. The null checks in callUpdaterTrackLogTask and onAfterUpdate rely on this.
     */
    private Timer updaterTrackLogTimer = new Timer();
    /**
     * Backlog of live points: onAfterUpdate appends to it and trackUpdaterRunnable removes from
     * the front.
     */
    private List<Point> newPoints = new ArrayList<>();

    private ViewPager _pager;
    private LinearLayout _thumbnails;
    /**
     * Flipped at the end of each fullscreen toggle in onClick.
     */
    private boolean fullscreen = false;

    /**
     * Set by the fullscreen toggle and cleared by the map's layout listener, so the track is
     * fitted only after the map has taken its new size.
     */
    private boolean mapToBounds = false;
    /**
     * Non-null only while bound to LogService. It is null before the connection arrives and after
     * it drops, so each use checks it.
     */
    private LogService mBoundService = null;

    /**
     * Result code returned in finish. A sport type change, delete or compare replaces it.
     */
    private int codeAction = MainActivity.STATISTIC_ACTIVITY_CODE_ANOTHER; //2 - nothing do

    private final ServiceConnection logConnection = new ServiceConnection() {

        // The binder is LogService's local binder, so the service object is taken from it
        // directly.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBoundService = ((LogService.LocalBinder) service).getService();
            // While recording is in progress, rows of the app user's current track are replayed
            // from the local log table into the map's own track line. Column 3 becomes the
            // latitude and column 2 the longitude of each GeoPoint. The start point is then
            // cleared.
            if (mBoundService.isLogging() && mapComponents != null && map != null) {
                int currentTrackId = PreferenceManager.getDefaultSharedPreferences(StatisticActivity.this).getInt("current.track.id", -1);
                DatabaseHelper db = new DatabaseHelper(StatisticActivity.this);
                Cursor cursor = db.getReadableDatabase().rawQuery("select * from log where id_track = ? ", new String[]{currentTrackId + ""});
                while (cursor.moveToNext()) {
                    mapComponents.getTrack().addPoint(new GeoPoint(cursor.getDouble(3), cursor.getDouble(2)));
                }
                mapComponents.setStartPoint(null);
                cursor.close();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBoundService = null;
        }
    };

    private ImageView mMapModeForAppUser;
    private ImageView mMapModeForOtherUser;

    /**
     * View id of the active centring button. It is -1 until onCreate makes the other-user button
     * active.
     */
    private int currentMapModeButton = -1;
    /**
     * Read from preferences in onCreate. It controls whether the app-user button is shown, whether
     * its redraw loop runs, and whether onDestroy removes that loop.
     */
    private boolean appUserOnMap = false;

    /**
     * Resolves the track, lays out the screen for it and starts the point load. The map components
     * get the map view before addTrackToMap runs. fillTrackInfo then runs with whatever points are
     * loaded so far, and afterLoadTrack fills the rows again once the load completes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before setContentView and handed the map view as soon as it is found.
        // addTrackToMap and the service connection both use it.
        mapComponents = new MapComponents(this);
        setContentView(R.layout.statistic);
        map = (Map) findViewById(R.id.mapview);
        findViewById(R.id.btn_scale_up).setOnClickListener(this);
        findViewById(R.id.btn_scale_down).setOnClickListener(this);
        findViewById(R.id.btn_fullscreen).setOnClickListener(this);
        mapComponents.setMap(map);
        trackOnlineInfo = (TextView) findViewById(R.id.track_online_info);
        trackComment = (TextView) findViewById(R.id.track_comment);
        mapButtons = (RelativeLayout) findViewById(R.id.map_buttons);
        boolean isOpen = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String trackId = extras.getString(TRACK_ID_KEY_ACTIVITY);
            // The local lookup needs the app user's id, so with no logged-in user track stays null
            // at this point.
            user = Mapper.getCurrentUser(this);
            if (user != null) {
                track = Mapper.getTrackById(this, trackId, user.getUserId());
            }
            userIdForTrack = extras.getString("user.id.for.tracks");
            isOpen = extras.getBoolean(TRACK_OPEN_FROM_EXTERNAL, false);
            // A track missing locally is rebuilt from extras only when another user's id was
            // supplied. Otherwise track stays null and the error dialog below is shown.
            if (track == null && userIdForTrack != null) {
                track = new Track();
                try {
                    // A non-numeric id leaves the track's default id unchanged.
                    track.setIdTrack(Integer.parseInt(trackId));
                } catch (NumberFormatException e) {
                }
                if (!isOpen) {
                    track.setTime(extras.getInt(TRACK_TIME_KEY_ACTIVITY));
                    track.setDtStart(extras.getString(TRACK_DT_START_KEY_ACTIVITY));
                    track.setDistance(extras.getFloat(TRACK_DISTANCE_KEY_ACTIVITY));
                    // Speeds keep one decimal. For example, 12.345 becomes round(123.45) = 123,
                    // which is then divided back to 12.3.
                    track.setSpAvg(Math.round(extras.getDouble(TRACK_SP_AVG_KEY_ACTIVITY) * 10d) / 10d);
                    track.setSpMax(Math.round(extras.getDouble(TRACK_SP_MAX_KEY_ACTIVITY) * 10d) / 10d);
                    track.setAvgHR(extras.getInt(TRACK_HR_AVG_KEY_ACTIVITY));
                    track.setMaxHR(extras.getInt(TRACK_HR_MAX_KEY_ACTIVITY));
                    track.setVarMin(extras.getFloat(TRACK_VAR_MIN_KEY_ACTIVITY));
                    track.setVarMax(extras.getFloat(TRACK_VAR_MAX_KEY_ACTIVITY));
                    track.setType(extras.getString(TRACK_TYPE_KEY_ACTIVITY));
                    track.setCardio(extras.getBoolean(TRACK_CARDIO_KEY_ACTIVITY));
                    track.setAccess(extras.getInt(TRACK_ACCESS_KEY_ACTIVITY));
                    track.setOnline(extras.getBoolean(TRACK_STATUS_KEY_ACTIVITY));
                    track.setDescription(extras.getString(TRACK_DESCRIPTION_KEY_ACTIVITY));
                    track.setWeight(extras.getInt(TRACK_WEIGHT_KEY_ACTIVITY));
                    if (extras.getInt(TRACK_WEATHER_KEY_ACTIVITY) == 1) {
                        track.setWeather(true);
                        track.setTemp(extras.getInt(TRACK_WEATHER_TEMP_KEY_ACTIVITY));
                        track.setHumidity(extras.getInt(TRACK_WEATHER_HUMIDITY_KEY_ACTIVITY));
                        track.setWindSpeed(extras.getInt(TRACK_WEATHER_WIND_SPEED_KEY_ACTIVITY));
                        track.setWindDir(extras.getInt(TRACK_WEATHER_WIND_DIR_KEY_ACTIVITY));
                    }
                } else {
                    // An external launch carries no statistics. The type is set to walk so the
                    // icon and category lookups still work, and the info rows wait for
                    // afterLoadTrack.
                    track.setType("walk");
                }
            }
        }
        // With no track, only the error dialog is shown and all view setup below is skipped.
        if (track == null) {
            try {
                Utils.showErrorDialog(this, R.string.error_track_not_found, null);
            } catch (Exception e) {
            }
        } else {
            if (track.isWeather()) {
                Log.d(TAG, "wind_dir:" + track.getWindDir());
            }
            appUserOnMap = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("app.user.on.statistic.map", false);
            // The category check runs only for non-external launches. A NO_GPS type hides the map
            // and all of its buttons.
            if (!isOpen) {
                Utils.SPORT_TYPE_CATEGORY iScrType = Utils.getSportTypeCategory(track.getType(), this);
                if (iScrType == Utils.SPORT_TYPE_CATEGORY.NO_GPS) {
                    map.setVisibility(View.GONE);
                    findViewById(R.id.btn_scale_up).setVisibility(View.GONE);
                    findViewById(R.id.btn_scale_down).setVisibility(View.GONE);
                    findViewById(R.id.btn_fullscreen).setVisibility(View.GONE);
                    findViewById(R.id.btn_mode_other_user).setVisibility(View.GONE);
                    findViewById(R.id.btn_mode_app_user).setVisibility(View.GONE);
                }
            }
            // Starts the background point load; afterLoadTrack completes the screen when the load
            // finishes.
            addTrackToMap();
            trListInfo = (LinearLayout) findViewById(R.id.track_info);
            // Filled now, and again from afterLoadTrack, so the range rows are recomputed once
            // points exist.
            if (!isOpen) {
                fillTrackInfo(track);
            }
            mMapModeForOtherUser = (ImageView) findViewById(R.id.btn_mode_other_user);
            mMapModeForOtherUser.setOnClickListener(this);
            mMapModeForOtherUser.setImageResource(R.drawable.btn_centr_other_user);
            mMapModeForAppUser = (ImageView) findViewById(R.id.btn_mode_app_user);
            mMapModeForAppUser.setOnClickListener(this);
            mMapModeForAppUser.setImageResource(R.drawable.btn_centr);
            if (!appUserOnMap) {
                mMapModeForAppUser.setVisibility(View.GONE);
            }
            imageGridView = (GridView) findViewById(R.id.imageGridView);
            initImageGridView();
            // The view opens centred on the tracked user, so the other-user button starts as the
            // active mode.
            map.setMapModeBtn(mMapModeForOtherUser);
            currentMapModeButton = R.id.btn_mode_other_user;
            map.setOtherUser(true);
            // The self-rescheduling redraw of the app user's position starts only when the
            // preference is on. onDestroy removes it under the same condition.
            if (appUserOnMap) {
                logUserUpdaterHandler.postDelayed(logUserUpdaterRunnable, UPDATER_LOG_APP_USER);
            }
            trackComment.setText(track.getDescription());
            // Tap-to-edit on the comment is wired only for the owner, meaning no owner id was
            // given or it matches the logged-in user.
            if (userIdForTrack == null || (userIdForTrack != null && user != null && userIdForTrack.equals(user.getUserId()))) {
                trackComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeComment();
                    }
                });
            }
            // The delete and add-photo labels get listeners for everyone, but non-owners have them
            // hidden further down.
            final View deleteTrackLabel = findViewById(R.id.delete_track_label);
            deleteTrackLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteTrack();
                }
            });
            final View addImageToTrackLabel = findViewById(R.id.add_image_to_track_label);
            addImageToTrackLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(StatisticActivity.this, ActivityPickImage.class);
                    startActivityForResult(intent, PICK_IMAGE);
                }
            });
            if (userIdForTrack == null || (userIdForTrack != null && user != null && userIdForTrack.equals(user.getUserId()))) {
                // only the owner can remove photos of the track
                imageGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                        AlertDialog.Builder ad = new AlertDialog.Builder(StatisticActivity.this);
                        ad.setTitle(R.string.title_ad_delete_image);
                        ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the photo from the track's list and rebuilds the grid
                                // adapter over that list. initImageGridView then hides the grid if
                                // the list is now empty.
                                track.getTrackPhotos().remove(position);
                                PhotoGridAdapter photoGridAdapter = new PhotoGridAdapter(track.getTrackPhotos(), StatisticActivity.this);
                                imageGridView.setAdapter(photoGridAdapter);
                                initImageGridView();
                            }
                        });
                        ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        ad.show();
                        return false;
                    }
                });
            } else {
                deleteTrackLabel.setVisibility(View.GONE);
                addImageToTrackLabel.setVisibility(View.GONE);
            }
            // An empty photo list starts hidden. Otherwise the adapter wraps the track's own list,
            // so photos added later appear after notifyDataSetChanged.
            if (track.getTrackPhotos().size() == 0) {
                imageGridView.setVisibility(View.GONE);
            } else {
                photoGridAdapter = new PhotoGridAdapter(track.getTrackPhotos(), this);
                imageGridView.setAdapter(photoGridAdapter);
            }
            // Runs on every layout pass of the map, but fits the track bounds only once per
            // fullscreen toggle.
            map.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Log.d(TAG, "from on layout change");
                    if (mapComponents != null && mapToBounds) {
                        mapComponents.toTrackBounds();
                        mapToBounds = false;
                    }
                }
            });
        }
    }

    /**
     * Hides the grid when it has no adapter, or when it is visible but empty. Shows it when it has
     * items but is hidden, setting its height to a third of the screen width plus 15 dp; on a
     * 1080-pixel-wide screen that is 360 pixels plus 15 dp. A visible grid with items, or a hidden
     * empty grid, is left unchanged.
     */
    private void initImageGridView() {
        if (imageGridView.getAdapter() == null ||
                (imageGridView.getAdapter().getCount() == 0 && (imageGridView.getVisibility() == View.VISIBLE))) {
            imageGridView.setVisibility(View.GONE);
        } else if (!(imageGridView.getAdapter().getCount() == 0) &&
                (imageGridView.getVisibility() == View.GONE)) {
            imageGridView.setVisibility(View.VISIBLE);
            int imageViewSide = ScreenUtils.getXScreenSize(this);
            imageViewSide = imageViewSide / 3;
            imageGridView.getLayoutParams().height = imageViewSide + ScreenUtils.convertDpToPixels(15, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Flag 0 means this bind does not create LogService. onServiceConnected is called only
        // while that service exists.
        bindService(new Intent(this, LogService.class), logConnection, 0);
    }

    private Handler trackUpdaterHandler = new Handler();

    /**
     * Replays buffered live points one per tick so the marker moves smoothly instead of jumping
     * each time a poll returns. The delay shrinks as the backlog grows: more than 15 points gives
     * 700 ms, more than 50 gives 500 ms, and more than 70 gives 200 ms. Past 100 points the whole
     * backlog is drawn at once and the view jumps to the last point. The runnable reposts itself
     * only while the track is online or points remain, and onDestroy removes it.
     */
    private Runnable trackUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules while the track is live or the backlog is not empty. With 60 waiting
            // points the next tick comes after 500 ms; with 10 it comes after the default 1000 ms.
            if (track.isOnline() || newPoints.size() > 0) {
                int interval = 1000;
                // After this branch draws and clears the backlog, the one-point step below finds
                // nothing. For an offline track it then closes the line instead.
                if (newPoints.size() > 100) {
                    Point lastPoint = null;
                    for (Point p : newPoints) {
                        lastPoint = p;
                        mapComponents.addPointToAnotherTrack(p);
                    }
                    map.getController().setCenter(lastPoint.getPoint());
                    mapComponents.changeOtherUserLocation(lastPoint.getPoint(), (float) lastPoint.getSpeed(), false);
                    map.invalidate();
                    newPoints.clear();
                } else {
                    if (newPoints.size() > 70) {
                        interval = 200;
                    } else if (newPoints.size() > 50) {
                        interval = 500;
                    } else if (newPoints.size() > 15) {
                        interval = 700;
                    }
                }
                trackUpdaterHandler.postDelayed(this, interval);
            }
            // Draws one point per tick. It adds the point to the line, moves the other user's
            // marker and heading, and recentres the map only when the other-user button is active.
            if (newPoints.size() > 0) {
                Point p = newPoints.remove(0);
                mapComponents.addPointToAnotherTrack(p);
                mapComponents.changeOtherUserLocation(p.getPoint(), (float) p.getSpeed(), false);
                mapComponents.getOtherUserLocationOverlay().setHeading(p.getHeading());
                if (currentMapModeButton == R.id.btn_mode_other_user) {
                    map.changeMap(p.getPoint(), p.getHeading(), false, false);
                }
                map.invalidate();
                // The status text shows speed, plus altitude and vario values for air-category
                // sports.
                String text = "sp: " + p.getSpeed() + getString(R.string.speed_unit);
                Utils.SPORT_TYPE_CATEGORY iScrType = Utils.getSportTypeCategory(track.getType(), StatisticActivity.this);
                if (iScrType.equals(Utils.SPORT_TYPE_CATEGORY.AIR)) {
                    text = text + "\nalt: " + p.getAlt() + getString(R.string.m_altitude_m) + "\nvar: " + p.getVar() + getString(R.string.m_vario_m_s);
                }
                trackOnlineInfo.setText(text);
            } else {
                // An empty backlog on an offline track marks the end of the line and removes the
                // live marker. This is the final tick, because nothing was reposted above.
                if (!track.isOnline()) {
                    mapComponents.setEndPointForAnotherTrack();
                    mapComponents.getOtherUserLocationOverlay().setLocation(null);
                    map.invalidate();
                }
            }
        }
    };

    final Handler logUserUpdaterHandler = new Handler();

    private Runnable logUserUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts before doing any work, so the loop keeps ticking every second even while the
            // service is unbound. Only onDestroy stops it.
            logUserUpdaterHandler.postDelayed(logUserUpdaterRunnable, UPDATER_LOG_APP_USER);
            if (mBoundService != null) {
                Log.d(TAG, "from add point to track.");
                Location loc = mBoundService.getCurrentLocation();
                mapComponents.changeUserLocation(loc, mBoundService.getSpeed(), mBoundService.isLogging());
                mapComponents.getLocationOverlay().setHeading(mBoundService.getHeading());
                // Recentres on the app user only when that mode button is active.
                if (currentMapModeButton == R.id.btn_mode_app_user) {
                    map.changeMap(loc, mBoundService.getHeading(), mBoundService.isLogging());
                }
                map.invalidate();
            }
        }
    };


    /**
     * Stops everything this screen started: the poll timer, both redraw loops and the service
     * binding.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "from on destroy.");
        if (updaterTrackLogTimer != null) {
            Log.d(TAG, "from track log.");
            updaterTrackLogTimer.cancel();
            // Nulling the timer makes callUpdaterTrackLogTask and onAfterUpdate skip it from now
            // on.
            updaterTrackLogTimer = null;
        }
        if (appUserOnMap) {
            logUserUpdaterHandler.removeCallbacks(logUserUpdaterRunnable);
        }
        trackUpdaterHandler.removeCallbacks(trackUpdaterRunnable);
        unbindService(logConnection);
    }

    /**
     * The home item finishes and returns true, so finish builds the result. The other handled
     * items act and then fall through to return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.change_access:
                changeAccess();
                break;
            case R.id.leave_comment:
                changeComment();
                break;
            case R.id.export_to_igc:
                exportToIGC();
                break;
            case R.id.edit_sport_type:
                chooseTransportation();
                break;
            case R.id.delete:
                deleteTrack();
                break;
            case R.id.compare:
                compareTrack();
                break;
        }
        return false;
    }

    /**
     * The menu is rebuilt on every prepare. A live track gets no menu. An offline track owned by
     * another user gets the non-owner menu, and every other offline track gets the full menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        if (track != null) {
            if (!track.isOnline()) {
                if (userIdForTrack != null && user != null && !userIdForTrack.equals(user.getUserId())) {
                    inflater.inflate(R.menu.statistic_not_owner_track, menu);
                } else {
                    inflater.inflate(R.menu.statistic, menu);
                }
            }
        }
        return true;
    }

    /**
     * Handles zoom, the fullscreen toggle and the two centring-mode buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_scale_up:
                map.zoomIn();
                break;
            case R.id.btn_scale_down:
                map.zoomOut();
                break;
            case R.id.btn_fullscreen:
                Log.d(TAG, "from fullscreen");
                // Leaving fullscreen restores the info panel, the action bar and the fixed map
                // height, and hides the overlay buttons and live text. Entering fullscreen does
                // the reverse and gives the map the full size.
                if (fullscreen) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    findViewById(R.id.track_info_layout).setVisibility(View.VISIBLE);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }
                    map.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.map_height_on_statistic)));
                    mapButtons.setVisibility(View.GONE);
                    trackOnlineInfo.setVisibility(View.GONE);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    findViewById(R.id.track_info_layout).setVisibility(View.GONE);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    map.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    mapButtons.setVisibility(View.VISIBLE);
                    trackOnlineInfo.setVisibility(View.VISIBLE);
                }
                // The map is refitted on its next layout pass, after the new size has been
                // applied.
                mapToBounds = true;
                fullscreen = !fullscreen;
                break;
            case R.id.btn_mode_app_user:
                Log.d(TAG, "from app user");
                // Switching to app-user mode moves the map's mode-button reference, resets the
                // other button's icon and resets the map mode. Pressing the already active button
                // skips this step but still calls changeMode.
                if (currentMapModeButton != R.id.btn_mode_app_user) {
                    map.setMapModeBtn(mMapModeForAppUser);
                    mMapModeForOtherUser.setImageResource(R.drawable.btn_centr_other_user);
                    mapComponents.setMapMode(MapComponents.MapMode.DEFAULT_MODE);
                }
                currentMapModeButton = R.id.btn_mode_app_user;
                map.setOtherUser(false);
                map.changeMode();
                break;
            case R.id.btn_mode_other_user:
                Log.d(TAG, "from other user");
                // Mirrors the app-user case for the tracked user, including calling changeMode on
                // a repeated press.
                if (currentMapModeButton != R.id.btn_mode_other_user) {
                    map.setMapModeBtn(mMapModeForOtherUser);
                    mMapModeForAppUser.setImageResource(R.drawable.btn_centr);
                    mapComponents.setMapMode(MapComponents.MapMode.DEFAULT_MODE);
                }
                currentMapModeButton = R.id.btn_mode_other_user;
                map.setOtherUser(true);
                map.changeMode();

                break;
        }
    }

    /**
     * Applies the results of the comment editor, the sport type picker and the image picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The comment is saved to the database and the file log before it is shown.
            case MainActivity.COMMENT_ACTIVITY:
                if (data != null) {
                    track.setDescription(data.getStringExtra("comment"));
                    changeTrackSettings();
                    trackComment.setText(track.getDescription());
                }
                break;
            case MainActivity.SPORT_TYPE_ACTIVITY:
                // A new sport type is saved, the info rows are redrawn with the new icon, and
                // codeAction tells the caller about the change.
                if (data != null) {
                    track.setType(data.getStringExtra("sport_type"));
                    changeTrackSettings();
                    fillTrackInfo(track);
                    codeAction = MainActivity.STATISTIC_ACTIVITY_CODE_CHANGE_TYPE;
                }
                break;
            case PICK_IMAGE:
                // Picked paths arrive as a string array. AsyncTaskForWorkWithImage adds them to
                // the track and uploads them.
                if (data != null) {
                    ArrayList<String> imagesPathList = new ArrayList<>(Arrays.asList(data.getStringArrayExtra("activity.pick.image.result.key")));
                    new AsyncTaskForWorkWithImage(imagesPathList).execute();
                }
                break;
        }
    }

    /**
     * Shared static formatters. exportToIGC switches timePoint to UTC. dtTimestamp keeps the
     * device zone, so dt_start is parsed as local time and the download line is written in local
     * time.
     */
    private static SimpleDateFormat timePoint = new SimpleDateFormat("HHmmss");
    private static SimpleDateFormat dtTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Does nothing while the grid has no adapter yet.
     */
    private void notifyDataSetPhotoGridAdapter() {
        if (photoGridAdapter != null) {
            photoGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Request code under which ActivityPickImage returns its result.
     */
    private static final int PICK_IMAGE = 22;

    private static final String GOOGLE_PHOTOS_PACKAGE_NAME = "com.google.android.apps.photos";

    @Override
    public MapComponents getMapComponents() {
        return mapComponents;
    }

    /**
     * Completes the screen once the track's points are loaded. It closes the wait dialog and shows
     * an error on failure; otherwise it draws the charts from the loaded points and refills the
     * info rows. For a live track it takes minId as the poll cursor, starts the 10 s poll and,
     * after 1 s, the replay loop, and places the last known point with zero speed.
     */
    @Override
    public void afterLoadTrack(boolean result, String minId, GeoPoint lastPoint) {
        if (waitLoadingProgressDialog != null) {
            if (waitLoadingProgressDialog.isShowing()) {
                // Dismissing can fail if the dialog's window is gone; that failure is ignored.
                try {
                    waitLoadingProgressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
        if (!result) {
            try {
                Utils.showErrorDialog(this, R.string.error_track_not_load, null);
            } catch (Exception e) {
            }
        } else {
            if (track != null) {
                createChart();
                createHrZonesChart();
                if (track.isOnline()) {
                    Log.d(TAG, "from track is online: " + minId);
                    this.minId = minId;
                    callUpdaterTrackLogTask();
                    trackUpdaterHandler.postDelayed(trackUpdaterRunnable, 1000);
                    if (lastPoint != null) {
                        Point p = new Point(lastPoint, 0, 0);
                        mapComponents.addPointToAnotherTrack(p);
                        mapComponents.changeOtherUserLocation(lastPoint, 0f, false);
                        map.getController().setCenter(lastPoint);
                        map.invalidate();
                    }
                } else {
                    trackOnlineInfo.setVisibility(View.GONE);
                }
                fillTrackInfo(track);
            }
        }
    }

    /**
     * Every exit with a track, including the home button, returns codeAction and the track id with
     * RESULT_OK. Without a track, no result is set.
     */
    @Override
    public void finish() {
        if (track != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("statistic.activity.code", codeAction);
            resultIntent.putExtra("statistic.activity.trackid", track.getIdTrack());
            setResult(RESULT_OK, resultIntent);
        }
        super.finish();
    }


    /**
     * Builds the summary rows in display order; the rows that have a click listener are the
     * editable ones. The range rows use the points already loaded into mapComponents, so they read
     * 0.0 until the load ends.
     */
    private ArrayList<TrackInfoItem> getTrackInfo(Track track) {
        ArrayList<TrackInfoItem> listTrackInfo = new ArrayList<>();

        if (track != null) {

            //date
            String date = track.getDtStart();
            // Keeps only the first ten characters, which is the yyyy-MM-dd part of a yyyy-MM-dd
            // HH:mm:ss value.
            if (date != null && date.length() > 10) {
                date = date.substring(0, 10);
            }
            TrackInfoItem infoDate = new TrackInfoItem(getString(R.string.info_track_date), date);
            listTrackInfo.add(infoDate);

            //sport type
            int iconId = getResources().getIdentifier("ic_tr_" + track.getType(), "drawable", getPackageName());
            // getIdentifier returns 0 when no drawable is named ic_tr_ followed by the type; the
            // walk icon is used in that case.
            if (iconId == 0) {
                iconId = R.drawable.ic_tr_walk;
            }
            TrackInfoItemWithIcon infoActivity = new TrackInfoItemWithIcon(getString(R.string.info_track_activity), iconId, true);
            infoActivity.setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseTransportation();
                }
            });
            listTrackInfo.add(infoActivity);

            //access
            int access = track.getAccess();
            // The access value indexes ACCESS_ICONS directly, so it must be a valid index into
            // that array.
            int accessIconId = Utils.ACCESS_ICONS[access];
            TrackInfoItemWithIcon infoAccess = new TrackInfoItemWithIcon(getString(R.string.info_track_access), accessIconId, true);
            infoAccess.setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeAccess();
                }
            });
            listTrackInfo.add(infoAccess);

            //time
            String[] times = Utils.getHumanTime(track.getTime(), 24);
            TrackInfoItem infoTime = new TrackInfoItem(getString(R.string.info_track_time), times[0] + times[1]);
            listTrackInfo.add(infoTime);

            //distance
            float fSize = track.getDistance() / 1000f;
            // Distance is divided by 1000 and rounded half up to one decimal. For example, 8260
            // gives 8.26, shown as 8.3.
            BigDecimal bd = new BigDecimal(fSize);
            bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
            TrackInfoItem infoDistance = new TrackInfoItem(getString(R.string.info_track_distance), bd.toString());
            listTrackInfo.add(infoDistance);

            //speed
            TrackInfoItem infoSpeed = new TrackInfoItem(getString(R.string.info_track_speed), "" + track.getSpAvg() + "/" + track.getSpMax());
            listTrackInfo.add(infoSpeed);

            //special for calories
            String sportType = track.getType();
            // The pace and calorie rows are added only for types listed in
            // SPORT_TYPE_FOR_CALORIES.
            if (Utils.SPORT_TYPE_FOR_CALORIES.contains(sportType)) {
                if (track.getTime() > 0) {
                    // This reduces to time / (60 × fSize). With fSize 5 and time 1500, fSize ×
                    // 3600 / time is 12, divided by 60 is 0.2, so pace is 5.0. A time of 0 takes
                    // the "--" branch instead.
                    float pace = 1 / (fSize * 60f * 60f / track.getTime() / 60f);
                    TrackInfoItem infoAvgTemp = new TrackInfoItem(getString(R.string.info_track_avg_temp), Utils.convertPace(pace));
                    listTrackInfo.add(infoAvgTemp);
                } else {
                    TrackInfoItem infoAvgTemp = new TrackInfoItem(getString(R.string.info_track_avg_temp), "--");
                    listTrackInfo.add(infoAvgTemp);
                }
                int weight = track.getWeight();
                Log.d(TAG, "weight:" + weight);
                // Calories are 0.9 × weight × fSize; a weight of 70 over 5.0 gives 315.0.
                bd = new BigDecimal(0.9 * weight * fSize);
                bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
                TrackInfoItem infoCal = new TrackInfoItem(getString(R.string.info_track_cal), bd.toString());
                listTrackInfo.add(infoCal);
            }

            // The heart-rate row shows average/maximum only for cardio tracks.
            if (track.isCardio()) {
                //heart rate
                TrackInfoItem infoHr = new TrackInfoItem(getString(R.string.info_track_hr), track.getAvgHR() + "/" + track.getMaxHR());
                listTrackInfo.add(infoHr);
            }

            //variometer
            Utils.SPORT_TYPE_CATEGORY iScrType = Utils.getSportTypeCategory(sportType, this);
            // The vario row shows minimum/maximum only for air-category sports.
            if (iScrType == Utils.SPORT_TYPE_CATEGORY.AIR) {
                TrackInfoItem infoVar = new TrackInfoItem(getString(R.string.info_track_var), track.getVarMin() + "/" + track.getVarMax());
                listTrackInfo.add(infoVar);
            }

            //max range
            float maxRange = 0f;
            // Max range is the greatest straight-line distance from the first loaded point to any
            // later point. It is measured in metres by GeoPoint.distanceTo and shown in km.
            ArrayList<Point> points = mapComponents.getAnotherTrackPoints();

            GeoPoint firstPoint = null;
            GeoPoint lastPoint = null;
            float dist;
            for (Point p : points) {
                if (firstPoint == null) {
                    firstPoint = p.getPoint();
                } else {
                    lastPoint = p.getPoint();
                    dist = lastPoint.distanceTo(firstPoint);
                    if (dist > maxRange) {
                        maxRange = dist;
                    }
                }
            }
            // With fewer than two points this stays 0.0.
            bd = new BigDecimal(maxRange / 1000f);
            bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
            TrackInfoItem infoMaxRange = new TrackInfoItem(getString(R.string.info_track_max_range), bd.toString());
            listTrackInfo.add(infoMaxRange);

            // Live tracks also show the current range, measured from the first to the last loaded
            // point.
            if (track.isOnline()) {
                if (firstPoint != null && lastPoint != null) {
                    bd = new BigDecimal((float) lastPoint.distanceTo(firstPoint) / 1000f);
                    bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
                    TrackInfoItem infoRange = new TrackInfoItem(getString(R.string.info_track_range), bd.toString());
                    listTrackInfo.add(infoRange);
                }
            }
            // The comment row has an empty value because the text itself is shown in trackComment;
            // the row only offers editing.
            TrackInfoItem infoComment = new TrackInfoItem(getString(R.string.info_track_comment), "");
            infoComment.setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeComment();
                }
            });
            listTrackInfo.add(infoComment);
        }
        return listTrackInfo;
    }

    /**
     * Shows a cancelable wait dialog and loads the track's points on a new thread; afterLoadTrack
     * dismisses the dialog. mapComponents must already hold the map, which onCreate sets
     * beforehand.
     */
    private void addTrackToMap() {
        waitLoadingProgressDialog = ProgressDialog.show(this, getString(R.string.track_loading_dialog_wait_title), getString(R.string.track_loading_dialog_wait_text), true);
        waitLoadingProgressDialog.setCancelable(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                mapComponents.addTrack(track, user, true);
            }
        }).start();
    }

    /**
     * Rebuilds every info row from scratch, so it can be called repeatedly as the track changes.
     * Rows with icons use the icon layout; the others show their value text. Edit icons appear
     * only on clickable rows, and only for the owner. It ends by refreshing the weather panel,
     * which starts a weather fetch on each call while the track still has no weather.
     */
    private void fillTrackInfo(Track track) {
        Log.d(TAG, "from fill track info");
        trListInfo.removeAllViews();
        ArrayList<TrackInfoItem> elements = getTrackInfo(track);
        for (TrackInfoItem infoItem : elements) {
            int layout = R.layout.row_for_trackinfo;
            if (infoItem instanceof TrackInfoItemWithIcon) {
                layout = R.layout.row_for_trackinfo_withicon;
            }
            View trackInfoItemView = getLayoutInflater().inflate(layout, null);
            TextView label = (TextView) trackInfoItemView.findViewById(R.id.tr_info_label);
            label.setText(infoItem.getLabel());
            if (infoItem instanceof TrackInfoItemWithIcon) {
                ImageView icon = (ImageView) trackInfoItemView.findViewById(R.id.icon);
                if (((TrackInfoItemWithIcon) infoItem).isCreateCircleBitmap()) {
                    icon.setImageBitmap(Utils.createIconInCircle(this, ((TrackInfoItemWithIcon) infoItem).getIcon()));
                } else {
                    icon.setImageResource(((TrackInfoItemWithIcon) infoItem).getIcon());
                }
            } else {
                TextView value = (TextView) trackInfoItemView.findViewById(R.id.tr_info_value);
                value.setText(infoItem.getValue());
            }
            View editIcon = trackInfoItemView.findViewById(R.id.edit_icon);
            if (infoItem.getOnClick() != null) {
                editIcon.setVisibility(View.VISIBLE);
                if (userIdForTrack == null || (userIdForTrack != null && user != null && userIdForTrack.equals(user.getUserId()))) {
                    editIcon.setOnClickListener(infoItem.getOnClick());
                } else {
                    editIcon.setVisibility(View.GONE);
                }
            } else {
                editIcon.setVisibility(View.GONE);
            }
            trListInfo.addView(trackInfoItemView);
        }
        fillWeather();
    }

    /**
     * Shows the weather block when the track has weather. Otherwise it hides the block and calls
     * runTaskForLoadingWeather, whose success sets the weather and calls back here to show it.
     */
    private void fillWeather() {
        if (track.isWeather()) {
            TextView tWeather = (TextView) findViewById(R.id.temperature_value);
            tWeather.setText(track.getTemp() + " " + getString(R.string.m_temp_d_c));
            TextView hWeather = (TextView) findViewById(R.id.humidity_value);
            hWeather.setText(track.getHumidity() + " " + getString(R.string.m_humidity));
            TextView swWeather = (TextView) findViewById(R.id.speed_wind_value);
            swWeather.setText(track.getWindSpeed() + " " + getString(R.string.m_wind_speed));
            TextView sdWeather = (TextView) findViewById(R.id.dir_wind_value);
            sdWeather.setText(Utils.convertWindDirToString(this, track.getWindDir()));
            findViewById(R.id.track_weather_info_icons).setVisibility(View.VISIBLE);
            findViewById(R.id.track_weather_info).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.track_weather_info_icons).setVisibility(View.GONE);
            findViewById(R.id.track_weather_info).setVisibility(View.GONE);
            runTaskForLoadingWeather();
        }
    }

    /**
     * Fetches a chart view and fixes its look: empty description, no touch, drag or scaling, no
     * right axis, and x labels taken from xVals through DateXAxisValueFormatter.
     */
    private LineChart getChartById(int id) {
        LineChart chart = (LineChart) findViewById(id);
        Description d = new Description();
        d.setText("");
        chart.setDescription(d);
        chart.setTouchEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.enableGridDashedLine(10f, 50f, 0f);
        xAxis.setValueFormatter(new DateXAxisValueFormatter());
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        return chart;
    }

    /**
     * Places the legend at the bottom left with small legend forms.
     */
    private void createLegend(LineChart chart) {
        Legend l = chart.getLegend();
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setFormSize(8f);
        l.setXEntrySpace(4f);
    }

    /**
     * Plots speed, altitude and, for cardio tracks, heart rate against point index, using the
     * loaded points. Nothing is drawn with fewer than two points. Each point adds one entry per
     * chart and one label to xVals, so label i belongs to entry i.
     */
    private void createChart() {
        LineChart speedChart = getChartById(R.id.time_speed_chart);
        LineChart altChart = getChartById(R.id.time_alt_chart);
        LineChart hrChart = getChartById(R.id.time_hr_chart);
        LineDataSet speedSet;
        LineDataSet altSet;
        LineDataSet hrSet;

        ArrayList<Point> points = mapComponents.getAnotherTrackPoints();
        ArrayList<Entry> yValsSpeed = new ArrayList<>();
        ArrayList<Entry> yValsAlt = new ArrayList<>();
        ArrayList<Entry> yValsHr = new ArrayList<>();

        if (points.size() >= 2) {
            int i = 0;
            Point firstPoint = null;
            for (Point point : points) {
                yValsSpeed.add(new Entry(i, (float) point.getSpeed()));
                yValsAlt.add(new Entry(i, (float) point.getPoint().getAltitude()));
                if (track.isCardio()) {
                    yValsHr.add(new Entry(i, point.getHr()));
                }
                // Labels show the time elapsed since the first point, and the first point is
                // labelled "00:00". The first part loses its first three characters when it starts
                // with "00", or one character when it starts with a single "0".
                if (firstPoint != null) {
                    String[] times = Utils.getHumanTime(point.getDt() - firstPoint.getDt(), 24);
                    if (times[0].startsWith("00")) {
                        times[0] = times[0].substring(3);
                    } else if (times[0].startsWith("0")) {
                        times[0] = times[0].substring(1);
                    }
                    xVals.add(times[0] + times[1]);
                } else {
                    firstPoint = point;
                    xVals.add("00:00");
                }
                i++;
            }
            speedSet = new LineDataSet(yValsSpeed, getString(R.string.speed_legend_chart_label));
            speedSet.setColor(Color.RED);
            speedSet.setLineWidth(1f);
            speedSet.setDrawCircles(false);
            speedSet.setValueTextSize(9f);
            speedSet.setFillAlpha(65);
            speedSet.setFillColor(Color.RED);

            altSet = new LineDataSet(yValsAlt, getString(R.string.alt_legend_chart_label));
            altSet.setColor(Color.GREEN);
            altSet.setLineWidth(1f);
            altSet.setDrawCircles(false);
            altSet.setValueTextSize(9f);
            altSet.setFillAlpha(65);
            altSet.setFillColor(Color.GREEN);

            ArrayList<ILineDataSet> dataSpeedSets = new ArrayList<>();
            dataSpeedSets.add(speedSet); // add the datasets

            ArrayList<ILineDataSet> dataAltSets = new ArrayList<>();
            dataAltSets.add(altSet); // add the datasets

            // For non-cardio tracks, the heart-rate chart and its label are hidden.
            if (track.isCardio()) {
                hrSet = new LineDataSet(yValsHr, getString(R.string.hr_legend_chart_label));
                hrSet.setColor(Color.BLUE);
                hrSet.setLineWidth(1f);
                hrSet.setDrawCircles(false);
                hrSet.setValueTextSize(9f);
                hrSet.setFillAlpha(65);
                hrSet.setFillColor(Color.BLUE);

                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(hrSet); // add the datasets
                hrChart.setData(new LineData(dataSets));
                hrChart.invalidate();
                createLegend(hrChart);
            } else {
                hrChart.setVisibility(View.GONE);
                findViewById(R.id.chart_hr_label).setVisibility(View.GONE);
            }

            // create a data object with the datasets
            speedChart.setData(new LineData(dataSpeedSets));
            speedChart.invalidate();
            altChart.setData(new LineData(dataAltSets));
            altChart.invalidate();
            createLegend(speedChart);
            createLegend(altChart);
        }
    }

    /**
     * For cardio tracks, fills six bars with the share of samples in each heart-rate zone. The
     * limits are fractions of the user's maximum heart rate, or of 185 when there is no user or
     * the value is 0. With 185 the bounds are 166.5, 148, 129.5, 111 and 92.5, so a reading of 150
     * lands in zone 4 and a reading of 100 in zone 1. Readings of 20 or less fall in no zone and
     * are left out of the total.
     */
    private void createHrZonesChart() {
        if (track.isCardio()) {
            findViewById(R.id.chart_zones_label).setVisibility(View.VISIBLE);
            findViewById(R.id.chart_zones).setVisibility(View.VISIBLE);
            ValueBar valueBars[] = new ValueBar[6];
            valueBars[0] = (ValueBar) findViewById(R.id.valueBar0);
            valueBars[1] = (ValueBar) findViewById(R.id.valueBar1);
            valueBars[2] = (ValueBar) findViewById(R.id.valueBar2);
            valueBars[3] = (ValueBar) findViewById(R.id.valueBar3);
            valueBars[4] = (ValueBar) findViewById(R.id.valueBar4);
            valueBars[5] = (ValueBar) findViewById(R.id.valueBar5);
            for (ValueBar bar : valueBars) {
                bar.setValueTextFormatter(new IntegerValueTextFormatter());
            }

            ArrayList<Point> points = mapComponents.getAnotherTrackPoints();
            int zones[] = new int[6];
            zones[0] = 0;
            zones[1] = 0;
            zones[2] = 0;
            zones[3] = 0;
            zones[4] = 0;
            zones[5] = 0;
            int userHrMax = 0;
            if (user != null) {
                userHrMax = user.getHrMax();
            }
            if (userHrMax == 0) {
                userHrMax = 185;
            }
            float limitZone5 = userHrMax * 0.9f;
            float limitZone4 = userHrMax * 0.8f;
            float limitZone3 = userHrMax * 0.7f;
            float limitZone2 = userHrMax * 0.6f;
            float limitZone1 = userHrMax * 0.5f;
            float limitZone0 = 20f;
            int amount = 0;
            int hr;
            for (Point point : points) {
                hr = point.getHr();
                if (hr > limitZone5) {
                    zones[5]++;
                } else if (hr > limitZone4) {
                    zones[4]++;
                } else if (hr > limitZone3) {
                    zones[3]++;
                } else if (hr > limitZone2) {
                    zones[2]++;
                } else if (hr > limitZone1) {
                    zones[1]++;
                } else if (hr > limitZone0) {
                    zones[0]++;
                }
                if (hr > limitZone0) {
                    amount++;
                }
            }

            // Bar colours are read from a resource array at indices 0 to 5, so the array needs at
            // least six entries.
            int colorZones[] = getResources().getIntArray(R.array.chart_hr_zones);
            int i = 0;
            for (ValueBar bar : valueBars) {
                bar.setMinMax(0f, 100);
                // Each bar shows an integer percent; for example, 3 of 7 readings gives 300 / 7 =
                // 42. With no reading above 20, every bar is set to 0 rather than dividing by
                // zero.
                if (amount == 0) {
                    bar.setValue(0);
                } else {
                    bar.setValue((zones[i] * 100) / amount);
                }
                bar.setInterval(1);
                bar.setDrawBorder(false);
                bar.setValueTextSize(14);
                bar.setMinMaxTextSize(16);
                bar.setColor(colorZones[i]);
                bar.setTouchEnabled(false);
                bar.setDrawMinMaxText(false);
                bar.invalidate();
                i++;
            }
        }
    }

    /**
     * X-axis labels: createChart appends them, and DateXAxisValueFormatter reads them by entry
     * index.
     */
    ArrayList<String> xVals = new ArrayList<>();

    /**
     * Maps an x value to its label in xVals; any index past the end gets "0".
     */
    private class DateXAxisValueFormatter implements IAxisValueFormatter {

        public DateXAxisValueFormatter() {
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            int x = (int) value;
            return xVals.size() > x ? xVals.get(x) : "0";
        }

        @Override
        public int getDecimalDigits() {
            return 0;
        }
    }

    /**
     * Formats bar values and bar limits as whole numbers with grouping.
     */
    private class IntegerValueTextFormatter implements ValueTextFormatter {
        private DecimalFormat mFormat;

        public IntegerValueTextFormatter() {
            // This pattern gives no decimals and groups thousands; in an English locale, 1234.6
            // becomes "1,235".
            mFormat = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getValueText(float value, float maxVal, float minVal) {
            return mFormat.format(value);
        }

        @Override
        public String getMinVal(float minVal) {
            return mFormat.format(minVal);
        }

        @Override
        public String getMaxVal(float maxVal) {
            return mFormat.format(maxVal);
        }
    }

    /**
     * Starts the live poll. The Timer thread fires at once and then every 10 s, and each firing
     * posts to a Handler created on the calling thread, so each UpdateTrackLogTask is created and
     * started there. Each task takes the minId current at that moment. On newer platforms the
     * tasks run on the thread pool, so a slow poll can overlap the next one.
     */
    private void callUpdaterTrackLogTask() {
        final Handler handler = new Handler();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @SuppressWarnings("unchecked")
                    public void run() {
                        Log.d(TAG, "before run task.");
                        AsyncTask<String, Void, Boolean> task = new UpdateTrackLogTask("" + track.getIdTrack(), minId, user, StatisticActivity.this, StatisticActivity.this);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            task.execute();
                        }
                    }
                });
            }
        };
        // Skipped once the timer has been cancelled and nulled.
        if (updaterTrackLogTimer != null) {
            updaterTrackLogTimer.schedule(doAsynchronousTask, 0, UPDATE_TRACK_LOG_INTERVAL);
        }
    }

    /**
     * Writes the loaded points to an IGC file named from the login and the track id. The file
     * holds an A record, the HFDTE date, a pilot line, one B fix per point, two L lines and a G
     * line. The G line is the lower-case hex SHA-256 of the A, HFDTE, pilot and B lines. Each line
     * is hashed with a \n ending, while the file itself gets \r\n. Any exception ends the export
     * without the success toast.
     */
    private void exportToIGC() {
        ArrayList<Point> points = mapComponents.getAnotherTrackPoints();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // IGC dates and fix times are in UTC.
            dateStartTrack.setTimeZone(TimeZone.getTimeZone("UTC"));
            timePoint.setTimeZone(TimeZone.getTimeZone("UTC"));

            String first = "AXAV Cyrotia";
            // dtStart must be "yyyy-MM-dd HH:mm:ss". The HFDTE header takes its UTC date as
            // ddMMyy.
            String dateStart = "HFDTE" + dateStartTrack.format(dtTimestamp.parse(track.getDtStart()));
            String userTrack = "HFPLTPILOT:" + user.getLogin();

            digest.update(new String(first + "\n").getBytes());
            digest.update(new String(dateStart + "\n").getBytes());
            digest.update(new String(userTrack + "\n").getBytes());

            String fileName = user.getLogin() + "_" + track.getIdTrack() + ".IGC";

            Utils.saveFileContent(this, fileName, first + "\r\n", false);
            Utils.saveFileContent(this, fileName, dateStart + "\r\n", true);
            Utils.saveFileContent(this, fileName, userTrack + "\r\n", true);
            for (Point p : points) {
                // Point time is in seconds since the epoch and is formatted as HHmmss in UTC.
                String time = timePoint.format(new Date(p.getDt() * 1000L));

                if (time.equals("130039")) {
                    Log.d("dec2", "" + p.getPoint().getLongitude());
                    Log.d("dec2", DECtoDMS((float) p.getPoint().getLongitude(), false));
                }

                String lat = DECtoDMS((float) p.getPoint().getLatitude(), true);
                String lon = DECtoDMS((float) p.getPoint().getLongitude(), false);
                String altP = "A00000";
                String altGPS = getAltForIGC(p.getAlt());
                // A fix line is B, then the time, an 8-character latitude, a 9-character
                // longitude, A00000 (validity flag A with pressure altitude 00000), and a 5-digit
                // GPS altitude. For example: B1230004530738N00315000WA0000000523.
                String fixRecord = "B" + time + lat + lon + altP + altGPS;
                digest.update(new String(fixRecord + "\n").getBytes());
                Utils.saveFileContent(this, fileName, fixRecord + "\r\n", true);
            }
            String versionLine = "LXAV Cyrotia App VERSION " + Utils.getAppVersion(this) + "\r\n";
            String downloadLine = "LXAV Download " + dtTimestamp.format(new Date()) + "\r\n";
            Utils.saveFileContent(this, fileName, versionLine, true);
            Utils.saveFileContent(this, fileName, downloadLine, true);
            // Each digest byte becomes two lower-case hex digits, so 10 becomes "0a" and the 32
            // bytes give 64 characters.
            byte[] digestBytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte digestByte : digestBytes) {
                sb.append(String.format("%02x", digestByte & 0xff));
            }
            String gRecord = "G" + sb.toString();
            Utils.saveFileContent(this, fileName, gRecord, true);
            Log.d(TAG, "digested(hex):" + gRecord);
            Toast.makeText(this, R.string.igc_file_saved_success, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }

    }

    /**
     * Converts decimal degrees to IGC degrees, minutes and thousandths of a minute, followed by a
     * hemisphere letter. Latitude pads degrees to two digits and longitude to three. As a
     * latitude, 45.5123 gives 0.5123 × 60 = 30.738 minutes, written as "4530738N". As a longitude,
     * -3.25 gives 0.25 × 60 = 15.0 minutes, written as "00315000W".
     */
    private String DECtoDMS(float dec, boolean isLat) {
        int deg = (int) dec;
        float minutes = Math.abs(dec - deg);

        minutes = 3600 * minutes;
        minutes = minutes / 60;
        int iMin = (int) Math.floor(minutes);
        float dMin = new BigDecimal(Float.toString(minutes - iMin)).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        dMin = ((float) (Math.round((minutes - iMin) * 1000f)) / 1000f);
        // Keeps a fraction that rounds to 1.000 from producing a four-digit field; for example,
        // 0.9996 becomes 0.999 and is written "999".
        if (dMin == 1f) {
            dMin = 0.999f;
        }
        String label;
        String result;
        if (isLat) {
            label = "N";
            // The sign only chooses the letter. deg is made positive for printing, while the
            // minutes already use the absolute difference.
            if (dec < 0) {
                label = "S";
                deg = Math.abs(deg);
            }
            if (deg < 10) {
                result = "0" + deg;
            } else {
                result = deg + "";
            }
        } else {
            label = "E";
            if (dec < 0) {
                label = "W";
                deg = Math.abs(deg);
            }
            if (deg < 10) {
                result = "00" + deg;
            } else if (deg < 100) {
                result = "0" + deg;
            } else {
                result = deg + "";
            }
        }
        if (iMin < 10) {
            result = result + "0" + iMin;
        } else {
            result = result + iMin;
        }

        // Thousandths of a minute, zero-padded to three digits; for example, 0.05 gives 50,
        // written "050".
        long sec = Math.round(dMin * 1000f);
        if (sec < 1) {
            result = result + "000";
        } else if (sec < 10) {
            result = result + "00" + sec;
        } else if (sec < 100) {
            result = result + "0" + sec;
        } else {
            result = result + sec;
        }
        return result + label;
    }

    /**
     * Pads an altitude to five digits for the B record: 523 becomes "00523", and 12345 stays
     * "12345".
     */
    private String getAltForIGC(int alt) {
        return (alt < 10) ? "0000" + alt : (alt < 100) ? "000" + alt : (alt < 1000) ? "00" + alt : (alt < 10000) ? "0" + alt : alt + "";
    }

    /**
     * Handles one poll response as JSON. A min_id, when present, becomes the cursor for the next
     * poll. Each point arrives as an array whose elements 1 to 6 are latitude, longitude, speed,
     * heading, altitude and vario; element 0 is not read. The points are queued in newPoints, and
     * the track summary is replaced from the track object. A null response, or one starting with
     * ERROR, is only logged. A JSON error keeps whatever was applied before it.
     */
    @Override
    public void onAfterUpdate(String result) {
        Log.d(TAG, "from after update");
        if (result != null && !result.startsWith("ERROR")) {
            try {
                JSONObject o = new JSONObject(result);
                if (!o.isNull("min_id")) {
                    minId = o.getString("min_id");
                    Log.d(TAG, "minId = " + minId);
                }
                JSONArray points = o.getJSONArray("points");
                if (points != null) {
                    if (points.length() > 0) {
                        JSONArray p;
                        for (int i = 0; i < points.length(); i++) {
                            p = points.getJSONArray(i);
                            double lat = p.getDouble(1);
                            double lon = p.getDouble(2);
                            double speed = p.getDouble(3);
                            int heading = p.getInt(4);
                            int alt = p.getInt(5);
                            double var = p.getDouble(6);
                            GeoPoint gPoint = new GeoPoint(lat, lon);
                            Point pPoint = new Point();
                            pPoint.setPoint(gPoint);
                            pPoint.setSpeed(speed);
                            pPoint.setHeading(heading);
                            pPoint.setAlt(alt);
                            pPoint.setVar(var);
                            newPoints.add(pPoint);
                        }
                    }
                }
                JSONObject t = o.getJSONObject("track");

                track.setIdTrack(t.getInt("id_track"));
                track.setType(t.getString("type"));
                track.setTime(t.getInt("time"));
                track.setDistance((float) t.getDouble("distance"));
                track.setSpAvg(Math.round(t.getDouble("sp_avg") * 10d) / 10d);
                track.setSpMax(Math.round(t.getDouble("sp_max") * 10d) / 10d);
                track.setVarMin((float) t.getDouble("var_min"));
                track.setVarMax((float) t.getDouble("var_max"));
                track.setAccess(t.getInt("access"));
                track.setCardio(t.getInt("cardio") != 0);
                track.setDtStart(t.getString("dt_start"));
                track.setAvgHR(t.getInt("hr_avg"));
                track.setMaxHR(t.getInt("hr_max"));
                track.setOnline(t.getBoolean("status"));
                Log.d(TAG, "track status: " + track.isOnline());
                // Once the server reports the track offline, polling stops for good; the replay
                // loop then drains the backlog and closes the line.
                if (!track.isOnline()) {
                    if (updaterTrackLogTimer != null) {
                        updaterTrackLogTimer.cancel();
                        updaterTrackLogTimer = null;
                    }
                }
                // Redraws the info rows with the new totals and the points loaded so far.
                fillTrackInfo(track);
            } catch (JSONException e) {
                Log.d(TAG, "error " + e.getMessage());
            }
        } else {
            Log.d(TAG, "error " + result);
        }
    }

    /**
     * Access dialog. SHOW_ACCESS maps the stored access value to its list position, and DB_ACCESS
     * maps the chosen position back to a stored value.
     */
    private void changeAccess() {
        // Logs an analytics event before building the dialog.
        FlurryAgent.logEvent("Track_Edit_Access");
        AlertDialog.Builder builder = new AlertDialog.Builder(StatisticActivity.this);
        builder.setTitle(R.string.choose_access);
        builder.setSingleChoiceItems(R.array.access_array, Utils.SHOW_ACCESS[track.getAccess()], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int newAccess) {
                track.setAccess(Utils.DB_ACCESS[newAccess]);
                // Saves before redrawing, so the database and the file log already hold the new
                // access.
                changeTrackSettings();
                fillTrackInfo(track);
                dialog.dismiss();
            }
        });
        AlertDialog accessDialog = builder.create();
        accessDialog.show();
    }

    /**
     * Opens the comment editor with the current text; the result returns in onActivityResult under
     * COMMENT_ACTIVITY.
     */
    private void changeComment() {
        FlurryAgent.logEvent("Track_Edit_Description");
        Intent intent = new Intent(StatisticActivity.this, Activity_Leave_Comment.class);
        intent.putExtra("comment", track.getDescription());
        startActivityForResult(intent, MainActivity.COMMENT_ACTIVITY);
    }

    /**
     * Asks for confirmation first. On yes, it removes the track from the local database, appends a
     * DEL line with the id and start time to LogService's file log, and finishes with the delete
     * code.
     */
    private void deleteTrack() {
        FlurryAgent.logEvent("Track_Delete");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.qs_delete).setTitle(R.string.delete_dialog_title).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DatabaseHelper db = new DatabaseHelper(StatisticActivity.this);
                DatabaseHelper.deleteTrack(db.getWritableDatabase(), "" + track.getIdTrack());
                LogService.toFile("DEL;" + track.getIdTrack() + ";" + track.getDtStart(), StatisticActivity.this);
                dialog.dismiss();
                codeAction = MainActivity.STATISTIC_ACTIVITY_CODE_DELETE;
                finish();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only returns to the caller, with the compare code and the track id.
     */
    private void compareTrack() {
        codeAction = MainActivity.STATISTIC_ACTIVITY_CODE_COMPARE;
        finish();
    }

    /**
     * Opens the sport type picker; the choice returns in onActivityResult under
     * SPORT_TYPE_ACTIVITY.
     */
    private void chooseTransportation() {
        FlurryAgent.logEvent("Track_Edit_Type");
        Intent intent = new Intent(StatisticActivity.this, Activity_Select_My_Transportation.class);
        startActivityForResult(intent, MainActivity.SPORT_TYPE_ACTIVITY);
    }

    /**
     * Saves the editable fields, storing a null description as an empty string. It writes a CHG
     * line to the file log with the id, start time, description, access and type joined by
     * semicolons, updates the database row with the same values, and deletes the app-private file
     * named by the track id.
     */
    private void changeTrackSettings() {
        String description;
        if (track.getDescription() == null) {
            description = "";
        } else {
            description = track.getDescription();
        }
        Log.d(TAG, "description:" + description);
        LogService.toFile("CHG;" + track.getIdTrack() + ";" + track.getDtStart() + ";" + description + ";" + track.getAccess() + ";" + track.getType(), this);
        DatabaseHelper db = new DatabaseHelper(StatisticActivity.this);
        DatabaseHelper.updateTrack(db.getWritableDatabase(), "" + track.getIdTrack(), track.getDtStart(), description, track.getType(), track.getAccess());
        deleteFile("" + track.getIdTrack());
    }

    /**
     * Fetches weather for the track by its id. On success the four values are read as temperature,
     * wind speed, wind direction and humidity, truncated to int, shown through fillWeather and
     * saved to the database. On an error the track stays without weather, so the next fillWeather
     * call tries again.
     */
    public void runTaskForLoadingWeather() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AsyncTask<String, Void, Boolean> task = new GetWeatherTask(StatisticActivity.this, "" + track.getIdTrack(), new GetWeatherTask.GetWeatherListener() {
                    @Override
                    public void onAfterGetWeather(double[] result, String error) {
                        if (error == null) {
                            track.setWeather(true);
                            track.setTemp((int) result[0]);
                            track.setWindSpeed((int) result[1]);
                            track.setWindDir((int) result[2]);
                            track.setHumidity((int) result[3]);
                            fillWeather();
                            DatabaseHelper.addWeatherTrack(track, StatisticActivity.this);
                        }
                    }
                });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        }).start();
    }

    /**
     * Adds picked images to the track on the UI thread before uploading. Each photo picked here is
     * then posted and gets the id the server returns, and the grid refreshes after each one.
     */
    private class AsyncTaskForWorkWithImage extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<String> mPathList = null;
        private ArrayList<TrackPhoto> mNewPhotos = new ArrayList<>();

        public AsyncTaskForWorkWithImage(ArrayList<String> pathList) {
            this.mPathList = pathList;
        }

        @Override
        protected void onPreExecute() {
            // Keeps the new photos in mNewPhotos so that only they are uploaded, not photos the
            // track already had.
            for (String currentPath : mPathList) {
                TrackPhoto trackPhoto = new TrackPhoto(currentPath);
                track.addTrackPhoto(trackPhoto);
                mNewPhotos.add(trackPhoto);
            }
            // The grid has no adapter when the track had no photos at launch, so one is created
            // here over the track's list.
            if (photoGridAdapter == null) {
                photoGridAdapter = new PhotoGridAdapter(track.getTrackPhotos(), StatisticActivity.this);
                imageGridView.setAdapter(photoGridAdapter);
            }
            initImageGridView();
            notifyDataSetPhotoGridAdapter();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Rechecks the grid's visibility before refreshing it, so a hidden grid is shown once
            // it has items.
            initImageGridView();
            notifyDataSetPhotoGridAdapter();
        }

        @Override
        protected Boolean doInBackground(Void... arrayLists) {
            String[] error = new String[1];
            // Uploads the photos one at a time, sending the track id with each, and publishes
            // progress after every upload.
            for (TrackPhoto currentTrackPhoto : mNewPhotos) {
                currentTrackPhoto.setPhotoId(ServerAPIV2.postTrackImage(getApplicationContext(), currentTrackPhoto.getFileUrl(),
                        Integer.toString(track.getIdTrack()), error));
                publishProgress();
            }
            return true;
        }
    }
}
