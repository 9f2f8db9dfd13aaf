/*
 * Shows a floating panel over other windows, including the lock screen, with start/stop, pause and
 * activity-type buttons plus live speed and distance text for the current track. onCreate inflates
 * the layout, colours the buttons from the logger state kept in shared preferences, adds the view
 * to the WindowManager and starts a one-second refresh loop. A client binds through LocalBinder
 * and then passes in the LogService and MainActivity with the two setters. Until it does, clicks
 * still recolour buttons and write preferences but reach no tracker, and the loop skips its
 * update. Unbinding stops the service, and onDestroy ends the loop before detaching the view.
 */
package com.cyrotia;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;

import static com.cyrotia.Preferences.KEY_LAST_ACTIVITY;
import static com.cyrotia.Preferences.KEY_LOGGER_MANUAL_PAUSED;
import static com.cyrotia.Preferences.KEY_LOGGER_RUNNING;
import static com.cyrotia.Preferences.VAL_LAST_ACTIVITY;

/**
 * Implements both listener interfaces so that one instance handles taps and long presses for every
 * button and for the panel itself.
 */
public class NotificationService extends Service implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Repeat period in milliseconds.
     */
    private static final int UPDATER_SCREEN = 1000;
    private static final String TAG = "NotificationService";

    /**
     * Root of the inflated overlay; it stays null until onCreate inflates it, which is why
     * removeViewFromWindow checks it.
     */
    private View mView;
    /**
     * Shared with other components through KEY_LOGGER_RUNNING and KEY_LOGGER_MANUAL_PAUSED, which
     * decide what the buttons show.
     */
    private SharedPreferences prefs;
    private ImageView btnType = null;
    private ImageView btnStartStop = null;
    private ImageView btnPause = null;
    private TextView tvDistance = null;
    private TextView tvSpeed = null;

    /**
     * Returns the running instance itself, so a client in the same process calls the setters and
     * removeViewFromWindow directly instead of going through IPC.
     */
    public class LocalBinder extends Binder {
        NotificationService getService() {
            return NotificationService.this;
        }
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    /**
     * Set through setLogService after binding; the pause button and the refresh loop both skip
     * their work while it is null.
     */
    private LogService logService = null;
    private MainActivity activity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before defineStatusButtons runs, because that method reads the logger
        // flags from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        LayoutInflater mLayoutInflater;
        mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        mView = mLayoutInflater.inflate(R.layout.fragment_overlay, null);

        // A long press anywhere on the panel goes to onLongClick, the same as a long press on any
        // of the three buttons.
        mView.setOnLongClickListener(this);

        // The views are looked up before defineStatusButtons is called, because that method sets
        // their images and colour filters.
        btnType = (ImageView) mView.findViewById(R.id.btn_type);
        btnStartStop = (ImageView) mView.findViewById(R.id.btn_start_stop);
        btnPause = (ImageView) mView.findViewById(R.id.btn_pause);
        tvDistance = (TextView) mView.findViewById(R.id.tv_distance);
        tvSpeed = (TextView) mView.findViewById(R.id.tv_speed);
        // Показать соответсвующий статус приложения
        defineStatusButtons(false);

        // Обработчики нажатий
        btnType.setOnClickListener(this);
        btnStartStop.setOnClickListener(this);
        btnPause.setOnClickListener(this);

        btnType.setOnLongClickListener(this);
        btnStartStop.setOnLongClickListener(this);
        btnPause.setOnLongClickListener(this);

        // Добавляем в окно разметку
        final WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, //width, height
                0, 0, //x, y
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.RGBA_8888
        );
        mLayoutParams.horizontalMargin = 10;

        // The params ask for a full-width window sized to its content, shown above the keyguard,
        // keeping the screen on, and letting touches outside the panel pass to the windows behind.
        // Once the view is added it stays on screen until removeView is called.
        mWindowManager.addView(mView, mLayoutParams);
        // запускаем обновление экрана
        screenUpdaterHandler.postDelayed(screenUpdaterRunnable, UPDATER_SCREEN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "from on destroy");
        // The callbacks are removed first because the runnable re-posts itself; otherwise ticks
        // would keep arriving after the view is gone.
        screenUpdaterHandler.removeCallbacks(screenUpdaterRunnable);
        removeViewFromWindow();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Stops the service when its client unbinds, so the overlay lasts only as long as a binding.
     * Returning false means onRebind will not be called.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        stopSelf();
        return false;
    }

    @Override
    public void onClick(View v) {
        // The logger state is read from preferences at the moment of the tap, not cached in
        // fields, so the choice follows whatever was last committed.
        boolean isLoggerRunning = prefs.getBoolean(KEY_LOGGER_RUNNING, false);
        boolean isLoggerManualPaused = prefs.getBoolean(KEY_LOGGER_MANUAL_PAUSED, false);
        SharedPreferences.Editor edt = prefs.edit();

        switch (v.getId()) {
            // The type button does not switch the activity type here; when an activity is
            // attached, it only asks that window to dismiss the keyguard.
            case R.id.btn_type:
                if (activity != null) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                }
                break;
            case R.id.btn_start_stop:
                // Nothing in this class writes KEY_LOGGER_RUNNING, so the branch depends only on
                // the value read above. For example, running true sets the start icon and calls
                // stopTrack.
                if (isLoggerRunning) {
                    // останавливаем трек
                    // меняем кнопку, цвета кнопки пауза
                    btnStartStop.setImageResource(R.drawable.ic_start);
                    btnStartStop.setColorFilter(getResources().getColor(R.color.start_stop_unchecked));
                    btnPause.setColorFilter(getResources().getColor(R.color.index_text));
                    if (activity != null) {
                        activity.stopTrack();
                    }
                } else {
                    // запускаем трек
                    btnStartStop.setImageResource(R.drawable.ic_stop);
                    btnStartStop.setColorFilter(getResources().getColor(R.color.start_stop_checked));
                    btnPause.setColorFilter(getResources().getColor(R.color.index_text));
                    if (activity != null) {
                        activity.beforeStartTrack();
                    }
                }
                // The manual-pause flag is cleared in both branches, so a freshly started or
                // stopped track never inherits a paused state. commit writes it synchronously.
                edt.remove(KEY_LOGGER_MANUAL_PAUSED);
                edt.commit();
                break;
            // A tap on pause does nothing while the logger is not running. Otherwise, with paused
            // false, the pause colour is highlighted, setManualPause(true) is sent and true is
            // stored; a second tap reverses all three.
            case R.id.btn_pause:
                //проверить paused
                if (isLoggerRunning) {
                    //определить паузу
                    //если true, меняем цвета на активные
                    if (!isLoggerManualPaused) {
                        btnStartStop.setColorFilter(getResources()
                                .getColor(R.color.index_text));
                        btnPause.setColorFilter(getResources()
                                .getColor(R.color.pause_checked));
                    } else {
                        btnStartStop.setColorFilter(getResources()
                                .getColor(R.color.start_stop_checked));
                        btnPause.setColorFilter(getResources()
                                .getColor(R.color.index_text));
                    }
                    // метод service на изменение паузы
                    if (logService != null) {
                        // The tracker is told before the new flag is committed, and it is skipped
                        // entirely if no LogService has been supplied yet.
                        logService.setManualPause(!isLoggerManualPaused);
                    }
                    // сохраняем в preferences
                    edt.putBoolean(KEY_LOGGER_MANUAL_PAUSED,
                            isLoggerManualPaused ? false : true);
                    edt.commit();
                }
                break;
        }
    }

    /**
     * Returns true only when an activity is attached. A false result leaves the long press
     * unconsumed, so releasing a button afterwards still delivers onClick.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean isProcessed = false;
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            isProcessed = true;
        }
        return isProcessed;
    }

    /**
     * Public so that a bound client can take the panel off the screen without stopping the
     * service.
     */
    public void removeViewFromWindow() {
        if (mView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(mView);
        }
    }

    /**
     * Three cases set the initial look. Running and not paused shows the stop icon in its active
     * colour. Not paused and not running shows the start icon. Paused, whether running or not,
     * only highlights the pause button and leaves start/stop as the layout defines it.
     */
    private void defineStatusButtons(boolean isClicked) {
        boolean isLoggerRunning = prefs.getBoolean(KEY_LOGGER_RUNNING, false);
        boolean isLoggerManualPaused = prefs.getBoolean(KEY_LOGGER_MANUAL_PAUSED, false);
        // Состояние кнопки Start/Stop
        if (isLoggerRunning && !isLoggerManualPaused) {
            btnStartStop.setImageResource(R.drawable.ic_stop);
            btnStartStop.setColorFilter(getResources().getColor(R.color.start_stop_checked));
        } else if (!isLoggerManualPaused) {
            btnStartStop.setImageResource(R.drawable.ic_start);
            btnStartStop.setColorFilter(getResources().getColor(R.color.start_stop_unchecked));
        } else {
            btnPause.setColorFilter(getResources().getColor(R.color.pause_checked));
        }
        String lastActivity = prefs.getString(KEY_LAST_ACTIVITY, VAL_LAST_ACTIVITY);
        // The activity name is turned into a drawable name, so "bike" looks up ic_tr_bike.
        // getIdentifier returns 0 when no drawable has that name, and the walk icon is used
        // instead.
        int resId = getResources().getIdentifier("ic_tr_" + lastActivity, "drawable", getPackageName());
        if (resId == 0) {
            resId = R.drawable.ic_tr_walk;
        }

        btnType.setImageResource(resId);
    }

    public void setLogService(LogService logService) {
        this.logService = logService;
    }

    public void setMainActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the service, the
     * main thread, which lets the runnable touch views.
     */
    final Handler screenUpdaterHandler = new Handler();
    private Runnable screenUpdaterRunnable = new Runnable() {
        public void run() {
            // The next tick is posted before the update runs, so the loop fires about once a
            // second until onDestroy removes it.
            screenUpdaterHandler.postDelayed(screenUpdaterRunnable, UPDATER_SCREEN);
            if (logService != null) {
                float speed = logService.getSpeed();
                BigDecimal bd = new BigDecimal(speed);
                // Speeds above 10 show no decimals and lower ones show one, rounded half up. For
                // example, 12.46 gives "12", 7.25 gives "7.3" and exactly 10.0 gives "10.0".
                bd = bd.setScale(speed > 10 ? 0 : 1, BigDecimal.ROUND_HALF_UP);
                tvSpeed.setText(activity.getString(R.string.lock_screen_label_sp, bd.toString()));
                tvDistance.setText(activity.getString(R.string.lock_screen_label_dst, Utils.getHumanDistance(activity, logService.getDistance())));

            }
        }
    };
}
