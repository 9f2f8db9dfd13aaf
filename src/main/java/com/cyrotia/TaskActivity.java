/*
 * Shows the tracks of one task on a map and in a list below it, and can follow the app user's live
 * position. onCreate reads the task id from the Intent, ties MapComponents to the map view and
 * starts a background load. afterLoadTracksTask parses the server's JSON into Track objects, draws
 * each one on the map and fills the TaskAdapter. onResume binds LogService; if the service is
 * recording, points already stored for the current track are read from the local log table onto
 * the map track. A Handler loop pushes the service's location, speed and heading to the map once a
 * second. onDestroy cancels the timer, removes that loop and unbinds.
 */
package com.cyrotia;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyrotia.adapters.TaskAdapter;
import com.cyrotia.model.Point;
import com.cyrotia.model.Track;
import com.cyrotia.model.User;
import com.cyrotia.tasks.LoadTaskTracksTask;
import com.cyrotia.tasks.LoadTracksTaskListener;
import com.cyrotia.tasks.UpdateTrackListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Exposes mapComponents through MapComponentsInterface and handles the zoom, mode and fullscreen
 * buttons, list item taps, and the callbacks of the track loading tasks.
 */
public class TaskActivity extends CyrotiaActionBarActivity implements MapComponentsInterface
        , View.OnClickListener, UpdateTrackListener, AdapterView.OnItemClickListener  , LoadTracksTaskListener {

    private static final String TAG = "TaskActivity";

    /**
     * Public key strings for individual track fields carried as Intent extras.
     */
    public static final String TRACK_ID_KEY_ACTIVITY = "track.id.key";
    public static final String TRACK_TYPE_KEY_ACTIVITY = "track.type.key";
    public static final String TRACK_STATUS_KEY_ACTIVITY = "track.status.key";
    public static final String TRACK_DT_START_KEY_ACTIVITY = "track.dt.start.key";
    public static final String TRACK_DESCRIPTION_KEY_ACTIVITY = "track.description.key";
    public static final String TRACK_TIME_KEY_ACTIVITY = "track.time.key";
    public static final String TRACK_DISTANCE_KEY_ACTIVITY = "track.distance.key";
    public static final String TRACK_SP_MAX_KEY_ACTIVITY = "track.sp.max.key";
    public static final String TRACK_SP_AVG_KEY_ACTIVITY = "track.sp.avg.key";
    public static final String TRACK_ACCESS_KEY_ACTIVITY = "track.access.key";
    public static final String TRACK_CARDIO_KEY_ACTIVITY = "track.cardio.key";
    public static final String TRACK_HR_MAX_KEY_ACTIVITY = "track.hr.max.key";
    public static final String TRACK_HR_AVG_KEY_ACTIVITY = "track.hr.avg.key";
    public static final String TRACK_VAR_MAX_KEY_ACTIVITY = "track.var.max.key";
    public static final String TRACK_VAR_MIN_KEY_ACTIVITY = "track.var.min.key";

    /**
     * Delay in milliseconds between refreshes of the app user's position: 1000 ms, so one update
     * per second.
     */
    private static final int UPDATER_LOG_APP_USER = 1000;
    /**
     * Period of the track-log timer in milliseconds, so 10000 means one run every 10 seconds.
     */
    private static final int UPDATE_TRACK_LOG_INTERVAL = 10000;

    /**
     * The patterns give compact day-month-year, hour-minute-second and full timestamp strings; the
     * first two have no separators.
     */
    private static SimpleDateFormat dateStartTrack = new SimpleDateFormat("ddMMyy");
    private static SimpleDateFormat timePoint = new SimpleDateFormat("HHmmss");
    private static SimpleDateFormat dtTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final String TRACK_OPEN_FROM_EXTERNAL = "track.open.from.external"; // пришли из внешнего приложения

    private Map map;
    private MapComponents mapComponents;
    private TaskAdapter adapter; // список треков
    private ImageView mMapModeForAppUser; // кнопка центрирования карты для апользователя приложения
    private ImageView mMapModeForOtherUser; // кнопка центрирования карты для других пользователей

    /**
     * Shown while the tracks load and dismissed by either load callback, so those callbacks check
     * for null and isShowing first.
     */
    ProgressDialog waitLoadingProgressDialog = null;

    /**
     * список загруженных на карту треков
     */
    private List<Track> tracks = null;

    /**
     * BD User
     */
    private User user = null;

    /**
     * Поле для отображения списка треков
     */
    private LinearLayout tracksListView = null;

    /**
     * Минимальный id полученного трека
     */
    private String minId = "0";

    /**
     * Таймер для обновления треков на карте
     */
    private Timer updaterTrackLogTimer = new Timer();

    /**
     * Временное хранилище для точек к каждому треку
     */
    private HashMap<Track, List<Point>> newPoints = new HashMap<Track, List<Point>>();

    private boolean fullscreen = false;

    /**
     * Сам сервис принимает данные точек треков
     */
    private LogService mBoundService = null;

    private ListView list = null;

    /**
     * Task id that is used when the starting Intent carries no "task.id" extra.
     */
    private String taskId = "203";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The component is created empty here; the map view is attached only after setContentView
        // makes it findable.
        mapComponents = new MapComponents(this); // создаем пустой компонент
        user = Mapper.getCurrentUser(this);

        setContentView(R.layout.task);
        // The default id is replaced only when the extra is present, so a launch without it loads
        // the default task.
        if (getIntent().hasExtra("task.id")) {
            taskId = getIntent().getStringExtra("task.id");
        }

        map = (Map) this.findViewById(R.id.mapview);

        findViewById(R.id.btn_scale_up).setOnClickListener(this);
        findViewById(R.id.btn_scale_down).setOnClickListener(this);
        findViewById(R.id.btn_fullscreen).setOnClickListener(this);

        mapComponents.setMap(map); // теперь карта есть в MapComponents объекте

        list = (ListView) findViewById(android.R.id.list);

        // This preference decides whether the app user's centring button is shown and whether the
        // once-per-second position loop runs; onDestroy reads the same flag to know whether to
        // remove that loop.
        appUserOnMap = PreferenceManager.getDefaultSharedPreferences(TaskActivity.this).getBoolean("app.user.on.statistic.map", false);

        // The load runs in the background, and its result arrives later in afterLoadTracksTask.
        loadTaskTracks();

        mMapModeForOtherUser = (ImageView) findViewById(R.id.btn_mode_other_user);
        mMapModeForOtherUser.setOnClickListener(this);
        mMapModeForOtherUser.setImageResource(R.drawable.btn_centr_other_user);

        mMapModeForAppUser = (ImageView) findViewById(R.id.btn_mode_app_user);
        mMapModeForAppUser.setOnClickListener(this);
        mMapModeForAppUser.setImageResource(R.drawable.btn_centr);

        if(!appUserOnMap) {
            mMapModeForAppUser.setVisibility(View.GONE);
        }

        // The other-user button is the starting mode; currentMapModeButton and setOtherUser(true)
        // are set to match, so the first tap on the app-user button counts as a switch.
        map.setMapModeBtn(mMapModeForOtherUser);

        currentMapModeButton = R.id.btn_mode_other_user;
        map.setOtherUser(true);

        if(appUserOnMap) {
            // The first run comes after 1000 ms, and the runnable then reposts itself.
            logUserUpdaterHandler.postDelayed(logUserUpdaterRunnable, UPDATER_LOG_APP_USER); // запускаем метод для логгирования точек пользователя для отображения на карте
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Flag 0 binds without creating the service, so the connection is made only when
        // LogService is already running.
        bindService(new Intent(this, LogService.class), logConnection, 0); // для наложение точек трека на карту (если он запущен или оно и так онлайн)
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "from on destroy.");

        // Cancelling stops any further scheduled runs; setting the field to null makes the null
        // check in callUpdaterTrackLogTask skip scheduling after destruction.
        if (updaterTrackLogTimer != null) {
            Log.d(TAG, "from track log.");
            updaterTrackLogTimer.cancel();
            updaterTrackLogTimer = null;
        }

        // Removal uses the same preference flag as the posting in onCreate, so the loop is removed
        // only when it was started.
        if(appUserOnMap) {
            logUserUpdaterHandler.removeCallbacks(logUserUpdaterRunnable);
        }

        // Matches the bind made in onResume.
        unbindService(logConnection); // для наложение точек трека на карту (если он запущен или оно и так онлайн)
    }

    /**
     * Подключение к сервису логирования: при активной записи выводит уже сохраненные точки трека на карту
     */
    private final ServiceConnection logConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // LocalBinder hands over the service object itself, so its methods are called directly
            // in this process.
            mBoundService = ((LogService.LocalBinder) service).getService();

            // Stored points are replayed only while the service is recording; the track id comes
            // from the "current.track.id" preference and is -1 when it is missing.
            if(mBoundService.isLogging() && mapComponents != null && map != null) {
                int id_track = PreferenceManager.getDefaultSharedPreferences(TaskActivity.this).getInt("current.track.id", -1);

                // теперь проищ все точки в БД и наложим их на текущую карту
                DatabaseHelper db = new DatabaseHelper(TaskActivity.this);

                // Открываем базу
                SQLiteDatabase database = db.getReadableDatabase();

                // получаем по идентификатору из БД сохраненные точки трека и выводим их на карту
                Cursor allPosition = database.rawQuery("select * from log where id_track = ? ", new String[] { "" +  id_track});

                // Each row adds one point in stored order; column 3 is passed as latitude and
                // column 2 as longitude, so this depends on the column order of the log table.
                while (allPosition.moveToNext()) {
                    mapComponents.getTrack().addPoint(new GeoPoint(allPosition.getDouble(3), allPosition.getDouble(2)));
                }

                mapComponents.setStartPoint(null); // т.к. нет линии то нет и начальной точки

                // The cursor is closed before the helper that opened the database.
                allPosition.close();
                db.close();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mBoundService = null;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items other than home return false, so the call is treated as unhandled.
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home: // кнопка home в ActionBar
                finish();
                handled = true;
                break;
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        // Removes every item each time the menu is prepared; returning true still lets the menu be
        // shown.
        menu.clear();
        getMenuInflater();



        return true;
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        switch (viewId) {
            case R.id.btn_scale_up:
                map.zoomIn();
            break;
            case R.id.btn_scale_down:
                map.zoomOut();
            break;
            case R.id.btn_mode_other_user:
                Log.d(TAG, "from other user");

                // On a real switch, the map is given the new mode button, the other button gets
                // its normal icon back and the mode returns to DEFAULT_MODE; a repeated tap on the
                // same button skips this and goes straight to changeMode.
                if(currentMapModeButton != R.id.btn_mode_other_user) {
                    map.setMapModeBtn(mMapModeForOtherUser);
                    mMapModeForAppUser.setImageResource(R.drawable.btn_centr);

                    mapComponents.setMapMode(MapComponents.MapMode.DEFAULT_MODE);
                }

                currentMapModeButton = R.id.btn_mode_other_user;
                map.setOtherUser(true);

                map.changeMode();
            break;
            case R.id.btn_mode_app_user:
                Log.d(TAG, "from app user");

                if(currentMapModeButton != R.id.btn_mode_app_user) {
                    map.setMapModeBtn(mMapModeForAppUser);
                    mMapModeForOtherUser.setImageResource(R.drawable.btn_centr_other_user);

                    mapComponents.setMapMode(MapComponents.MapMode.DEFAULT_MODE);
                }

                currentMapModeButton = R.id.btn_mode_app_user;
                map.setOtherUser(false);

                map.changeMode();
            break;
            case R.id.btn_fullscreen:
                Log.d(TAG, "from fullscreen");

                // A true flag means fullscreen is on now, so this branch restores the window
                // flags, the list and the action bar.
                if(fullscreen) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

                    list.setVisibility(View.VISIBLE);

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }

                    // The height of 600 is in pixels, not dp.
                    map.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 600));
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    list.setVisibility(View.GONE);

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }

                    // With the list hidden, the map fills the whole parent.
                    map.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }

                // The flag flips after the layout change, so the next tap takes the other branch.
                fullscreen = fullscreen ? false : true;
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public MapComponents getMapComponents() {
        return mapComponents;
    }

    @Override
    public void afterLoadTrack(boolean result, String minId, GeoPoint lastPoint) {
        // Failures from dismissing or showing dialogs are swallowed, for example when the window
        // is no longer attached.
        if (waitLoadingProgressDialog != null && waitLoadingProgressDialog.isShowing()) {
            try {
                waitLoadingProgressDialog.dismiss();
            } catch (Exception e) {
            }
        }

        // The error dialog is shown only when the load reports failure.
        if (!result) {
            try {
                Utils.showErrorDialog(this, R.string.error_track_not_load, null);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Запускает загрузку треков задания с сервера, результат приходит в afterLoadTracksTask
     */
    private void loadTaskTracks() {
        // The dialog is indeterminate and can be cancelled, so the user can close it before the
        // response comes.
        waitLoadingProgressDialog = ProgressDialog.show(this, getString(R.string.track_loading_dialog_wait_title), getString(R.string.track_loading_dialog_wait_text), true);
        waitLoadingProgressDialog.setCancelable(true);

        // The thread only creates and starts the AsyncTask; from Honeycomb on, executeOnExecutor
        // uses the parallel pool instead of the serial default.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AsyncTask<String, Void, Boolean> task = new LoadTaskTracksTask(taskId, user, TaskActivity.this, TaskActivity.this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        }).start();
    }

    /**
     * Запускает периодическую задачу по таймеру обновления треков
     */
    private void callUpdaterTrackLogTask() {
        // Runnables posted to this Handler run on the thread that created it, while the TimerTask
        // itself runs on the Timer's thread; the first run is immediate, then one every 10
        // seconds.
        Handler handler = new Handler();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "before run task.");
                    }
                });
            }
        };

        // Once onDestroy has cleared the timer, nothing is scheduled.
        if (updaterTrackLogTimer != null) {
            updaterTrackLogTimer.schedule(doAsynchronousTask, 0, UPDATE_TRACK_LOG_INTERVAL);
        }
    }

    @Override
    public void onAfterUpdate(String result) {
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // A tap closes the activity only after afterLoadTracksTask has set the adapter.
        if(adapter != null) {
            finish();
        }
    }


    /**
     * Holds the id of the selected mode button; it is -1 until onCreate sets it.
     */
    private int currentMapModeButton = -1; // текущая выбранная кнопка режима
    private boolean appUserOnMap = false; // флаг показывать ли пользователя на карте

    private Handler trackUpdaterHandler = new Handler();
    private Runnable trackUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    // ежесекундное обновление положения пользователя приложения на карте
    final Handler logUserUpdaterHandler = new Handler();
    /**
     * The next run is posted first, so the one-second loop keeps going even while no service is
     * bound.
     */
    private Runnable logUserUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
        logUserUpdaterHandler.postDelayed(logUserUpdaterRunnable, UPDATER_LOG_APP_USER);

        if(mBoundService != null) {
            Log.d(TAG, "from add point to track.");

            Location loc = mBoundService.getCurrentLocation();

            mapComponents.changeUserLocation(loc, mBoundService.getSpeed(), mBoundService.isLogging());

            mapComponents.getLocationOverlay().setHeading(mBoundService.getHeading());

            // и центрирование, только если выбрана кнопка на центрирование
            if(currentMapModeButton == R.id.btn_mode_app_user) {
                map.changeMap(loc, mBoundService.getHeading(), mBoundService.isLogging());
            }

            // Forces a redraw so the new marker position and heading appear.
            map.invalidate();
        }

        }
    };

    /**
     * Вызывается с таск загрузки треков при загрузки
     * @param resString результат выполнения запроса
     */
    @Override
    public void afterLoadTracksTask(String resString) {

        // The raw response is logged before any parsing.
        Log.d(TAG, "resString: " + resString);

        // The dialog is closed before parsing, whatever the parse result.
        if (waitLoadingProgressDialog != null && waitLoadingProgressDialog.isShowing()) {
            try {
                waitLoadingProgressDialog.dismiss();
            } catch (Exception e) {
            }
        }

        // если не пришло данных то все - контейнер с треками не трогаем
        if(resString.startsWith("ERROR") || resString.length() == 0) {
            // An "ERROR" prefix or an empty body leaves the list and map as they are, and no
            // adapter is set.
            return;
        }

        ArrayList<Track> tracksForAdapter = new ArrayList<Track>();

        try {
            JSONObject response = new JSONObject(resString);

            // A missing flag throws JSONException; the catch below then leads to an adapter with
            // an empty list.
            boolean bStateError = response.getBoolean("bStateError");

            if(bStateError) {
                return;
            }

            // aTracks is an object keyed by track id and not an array, so names() gives the keys
            // to loop over.
            if (!response.isNull("aTracks")) {
                JSONObject tracks = response.getJSONObject("aTracks");

                JSONArray joIds = tracks.names();

                Log.d(TAG, "joIds.length():" + joIds.length());

                String sTrackId = "";
                JSONObject track = null;
                Track oTrack = null;

                // Each key is looked up again in the same object to get that track's fields.
                for (int i = 0; i < joIds.length(); i++) {
                    sTrackId = joIds.getString(i);
                    track = tracks.getJSONObject(sTrackId);

                    // заполняем трек данными из ответа сервера
                    oTrack = new Track();
                    // Required fields are read with getInt, getString or getDouble, which throw
                    // when a field is missing; that ends the loop, and the tracks parsed before it
                    // stay in the list and on the map.
                    oTrack.setIdTrack(track.getInt("id_track"));
                    oTrack.setType(track.getString("type"));
                    oTrack.setDtStart(track.getString("dt_start"));
                    oTrack.setDtEnd(track.getString("dt_end"));

                    // description, hr_max and hr_avg are optional and are set only when present
                    // and not null.
                    if(!track.isNull("description")) {
                        oTrack.setDescription(track.getString("description"));
                    }

                    oTrack.setTime(track.getInt("time"));
                    // The distance is narrowed from double to float.
                    oTrack.setDistance((float) track.getDouble("distance"));
                    oTrack.setIdUser(track.getString("id_user"));
                    oTrack.setSpMax(track.getDouble("sp_max"));
                    oTrack.setSpAvg(track.getDouble("sp_avg"));
                    oTrack.setCal(track.getDouble("calories"));
                    oTrack.setAccess(track.getInt("access"));
                    oTrack.setWeight(track.getInt("weight"));

                    // Only the value 1 marks a cardio track; any other value leaves the Track's
                    // default.
                    if(track.getInt("cardio") == 1) {
                        oTrack.setCardio(true);
                    }

                    if(!track.isNull("hr_max")) {
                        oTrack.setMaxHR(track.getInt("hr_max"));
                    }

                    if(!track.isNull("hr_avg")) {
                        oTrack.setAvgHR(track.getInt("hr_avg"));
                    }

                    oTrack.setVarMax(track.getInt("var_max"));
                    oTrack.setVarMin(track.getInt("var_min"));
                    oTrack.setUserName(track.getString("user_name"));

                    // A track is added to the list before it is drawn, so if addTrack throws, the
                    // track is listed but not drawn.
                    tracksForAdapter.add(oTrack); // массив под список

                    // добавляем точки треков на карту
                    mapComponents.addTrack(oTrack, user, true);
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSONException: ", e);
        } catch (Exception e) {
            Log.d(TAG, "Exception: ", e);
        }

        // This also runs after a caught exception, so a partial parse still fills the list.
        adapter = new TaskAdapter(getApplicationContext());
        adapter.addAll(tracksForAdapter);
        // Set after addAll, so later changes to the collection refresh the list on their own.
        adapter.setNotifyOnChange(true); // уведомлять об внесении изменений в коллекцию (таблицу)

        list.setAdapter(adapter);

        // Taps on list items go to onItemClick in this activity.
        list.setOnItemClickListener(this);
    }

    /**
     * Only logs the click.
     */
    public void itemClicked(View v) {
        Log.d(TAG, "form item clicked");
    }
}
