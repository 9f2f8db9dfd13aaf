/*
 * Turns broadcasts from a GATT service wrapper into engine and barometric readings for one device
 * address, and keeps an on-disk log of them that is uploaded periodically. A 5-second timer drives
 * reconnection until service discovery sets dataAvailable. That flag then gates a 200 ms
 * read/notify loop and the averaging in calculateData; clearing it in close or on disconnect winds
 * them down. Each incoming sample shifts four-slot pressure, altitude and time windows whose
 * nonzero entries are averaged. Logging and upload share isSending and the object's monitor: while
 * an upload is pending, lines go to a reserve file, which is merged back into the main log before
 * the next upload.
 */
package com.cyrotia.devices;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyrotia.ServerAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Talks to one BLE device by address. It connects through BLECyrotiaMotoService and retries or
 * scans until services are discovered. It then polls the measurement characteristic, averages
 * pressure and altitude, and appends each sample to a local log that is uploaded about once a
 * minute.
 */
public class BLECyrotiaMotoDevice extends BLECommonDevice {
    private BluetoothDevice mDevice = null;
    /**
     * Drives connect retries every TIMER_INTERVAL ms; it is replaced on each callTimerTask and
     * cancelled in close.
     */
    private Timer deviceConnectTimer = null;
    private BLECyrotiaMotoService mBluetoothLeService;
    private Handler mHandler;
    private boolean mConnected = false;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    /**
     * Address matched against scan results and passed to the service's connect; it is also
     * returned as the serial number.
     */
    private String address = null;
    private Activity ctx = null;
    /**
     * Set once services are discovered, and cleared by close or a disconnect; it gates the polling
     * loop and the averaging, and the reconnect timer acts only while it is false.
     */
    private boolean dataAvailable = false;

    private final static String TAG = "BLECyrotiaMotoDevice";
    /**
     * Milliseconds a fallback scan may run before the delayed stop in scanLeDevice ends it, here
     * 100 s.
     */
    private static final long SCAN_PERIOD = 100000;

    /**
     * Compared as strings against UUID.toString(), which yields lowercase hex, so these constants
     * must stay lowercase.
     */
    private static final String CYROTIA_MOTO_SERVICE = "00001800-0000-1000-8000-00805f9b34fb";
    private static final String CYROTIA_MOTO_MEASUREMENT = "3550b8d2-d38a-11e4-b9d6-1681e6b88ec1";

    private static final long CALCULATE_DATA_INTERVAL = 200;
    /**
     * Delay in ms between repeated calls of get_Characteristic while data is available.
     */
    private static final long GET_DATA_INTERVAL = 200;

    private static final float g = 9.81f;
    private static final float R = 8.31f; // 8.31447 - gas constant, J/(mol*K)
    private static final float M = 0.029f; // mol mass of dry gas
    private static final float L = 6.5f; // temperature gradient
    private static final float T0 = 288.15f; // normal temperature as reference in Kelvin
    /**
     * Sea-level reference pressure for the altitude formula; incoming pressure must use the same
     * unit.
     */
    private static final float P0 = 101325; // atmosphere pressure

    /**
     * Period in ms of the reconnect timer; 25 accepted attempts at this rate take about two
     * minutes before scanning takes over.
     */
    private static final int TIMER_INTERVAL = 5000;
    private static final int TIMER_INTERVAL_NETWORK_CHECK = 60 * 1000;

    private float curTemp = 0.0f, curTempK = 0.0f, prevTempK = 0.0f,
            curAlt = 0.0f, prevAlt = 0.0f, pressure = 0, prevVlt = 0,
            prevPressureP = 0.0f;
    /**
     * Difference of averaged altitude between the last two processed samples, so it is per sample,
     * not per second.
     */
    private volatile float vario = 0.0f;
    private boolean first = true;
    /**
     * Averaged altitude captured once all four altitude slots are nonzero; it is the baseline for
     * getRelAlt.
     */
    private volatile float firstAlt = 0;
    private int humidity = 0;

    /**
     * counter holds the sequence number of the last processed sample; it starts at 0, so a first
     * sample whose counter is 0 is treated as a repeat and skipped.
     */
    private int counter = 0, counterForPressure = 0;
    private float sumForPressure = 0.0f;

    /**
     * Four-slot sliding windows, oldest at index 0 and newest at 3; zero slots count as not yet
     * filled in calculateData.
     */
    private float[] alts = new float[4];
    private float[] pressures = new float[4];
    private long[] times = new long[4];

    private float cht = 0.0f, egt = 0.0f;
    private int rpm = 0;
    private float fl = 0.0f, cht2 = 0.0f, egt2 = 0.0f, vlt = 0.0f;

    private BluetoothGattCharacteristic hrCharacteristic = null;

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    /**
     * Counts accepted connect requests since the last GATT connection; reaching 25 switches the
     * timer from direct connects to scanning.
     */
    private int countAttemptsToConnect = 0;
    private boolean scanning = false;
    /**
     * Lets connectToDevice register the receiver only once, and register it again after a
     * disconnect or close has unregistered it.
     */
    private boolean receiverRegistered = false;

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device. This can be a
    // result of read
    // or notification operations.
    public final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A confirmed connection resets the retry budget, so the timer keeps trying direct
            // connects instead of scanning.
            if ("com.cyrotia.devices.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "from connected gatt: " + address);
                countAttemptsToConnect = 0;

            } else if ("com.cyrotia.devices.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                // Only a link that had delivered services unregisters the receiver; the timer then
                // sees dataAvailable false, and the next accepted connect registers it again.
                // Unregistering an absent receiver throws IllegalArgumentException, which is
                // ignored.
                if (dataAvailable && ctx != null) {
                    try {
                        ctx.unregisterReceiver(mGattUpdateReceiver);
                        receiverRegistered = false;
                    } catch (IllegalArgumentException e) {
                    }
                }
                if (dataAvailable)
                    dataAvailable = false;
            } else if ("com.cyrotia.devices.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                displayGattServices(mBluetoothLeService.getSupportedGattServices());
            } else if ("com.cyrotia.devices.ACTION_DATA_AVAILABLE"
                    .equals(action)) {
                int curCounter = intent.getIntExtra(
                        "com.cyrotia.devices.EXTRA_DATA_COUNTER", 0);
                // The same reading may be broadcast more than once; comparing counters drops
                // back-to-back repeats, e.g. counter 7 followed by 7 is processed once.
                if (counter != curCounter) {
                    counter = curCounter;

                    float p = intent
                            .getIntExtra(
                                    "com.cyrotia.devices.EXTRA_DATA_PRESSURE",
                                    0);

                    // Temperature, CHT, EGT and voltage arrive as integers in tenths, e.g. 215
                    // becomes 21.5.
                    curTemp = intent
                            .getIntExtra(
                                    "com.cyrotia.devices.EXTRA_DATA_TEMPERATURE",
                                    0) / 10.0f;
                    cht = intent.getIntExtra(
                            "com.cyrotia.devices.EXTRA_DATA_CHT", 0) / 10.0f;
                    egt = intent.getIntExtra(
                            "com.cyrotia.devices.EXTRA_DATA_EGT", 0) / 10.0f;
                    rpm = intent.getIntExtra(
                            "com.cyrotia.devices.EXTRA_DATA_RPM", 0);
                    humidity = intent.getIntExtra(
                            "com.cyrotia.devices.EXTRA_DATA_HUMIDITY", 0);
                    vlt = intent.getIntExtra(
                            "com.cyrotia.devices.EXTRA_DATA_VLT", 0) / 10.0f;

                    Log.d(TAG, "vlt: " + vlt);

                    // Shifts each window left by one, dropping the oldest slot and freeing index 3
                    // for this sample.
                    for (int cc = 1; cc < 4; cc++) {
                        alts[cc - 1] = alts[cc];
                        times[cc - 1] = times[cc];
                        pressures[cc - 1] = pressures[cc];
                    }
                    // Barometric altitude in metres: p equal to P0 gives 0, and p = 89875 gives
                    // (0.887)^0.1903 ≈ 0.9774, so about 44330 × 0.0226 ≈ 1000 m.
                    alts[3] = 44330 * (1 - (float) Math.pow((p / P0), 0.190295));
                    times[3] = System.currentTimeMillis();
                    pressures[3] = p;

                    // Log line is the counter, then pressure, temperature, CHT, EGT, RPM and
                    // humidity separated by semicolons; pressure prints as a float, e.g. 101325.0.
                    String dataForFile = counter + ". " + p + ";" + curTemp
                            + ";" + cht + ";" + egt + ";" + rpm + ";"
                            + humidity;
                    toFile(dataForFile, ctx);
                    // The first processed sample starts the minute-long upload cycle; the timer
                    // must exist before callNetworkCheck, because that method schedules on it.
                    if (netCheckTimer == null) {
                        netCheckTimer = new Timer();
                        callNetworkCheck();
                    }
                    // Runs after the windows are updated, so the averages include this sample.
                    calculateData();
                }

            }
        }
    };

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            // Only the configured address matters. Scanning stops before connecting so the
            // callback does not fire again, and the connect is posted to the main looper because
            // scan callbacks may arrive on another thread.
            if (BLECyrotiaMotoDevice.this.address != null
                    && device.getAddress().equals(
                    BLECyrotiaMotoDevice.this.address)) {

                BLECyrotiaMotoDevice.this.scanLeDevice(false);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        connectToDevice();
                    }
                });
            }
        }
    };

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mMotoGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    private BluetoothGattCharacteristic mCYCNotifyCharacteristic;

    /**
     * Both new Handler() calls need a looper on the constructing thread. With connect true, a
     * request is sent at once and the retry timer starts if no data has arrived; with connect
     * false, the timer starts unconditionally, its first run firing immediately.
     */
    public BLECyrotiaMotoDevice(Activity ctx,
                                  BLECyrotiaMotoService mBluetoothLeService, String address,
                                  boolean connect) {

        this.ctx = ctx;
        this.mBluetoothLeService = mBluetoothLeService;
        this.address = address;

        final BluetoothManager bluetoothManager = (BluetoothManager) ctx
                .getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mHandler = new Handler();
        if (connect) {
            connectToDevice();
            if (!dataAvailable)
                callTimerTask();
        } else {
            callTimerTask();
        }

    }

    /**
     * Runs on the UI thread. The attempt count and the receiver registration change only when the
     * service accepts the request; a false result leaves both as they are, so the timer simply
     * tries again.
     */
    private void connectToDevice() {
        ctx.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mBluetoothLeService != null
                        && BLECyrotiaMotoDevice.this.address != null) {
                    boolean result = mBluetoothLeService
                            .connect(BLECyrotiaMotoDevice.this.address);
                    if (result) {
                        Log.d(TAG, "Connect request result=" + result);
                        if (!receiverRegistered) {
                            // From Android 13 the export flag can be passed; marking the receiver
                            // not exported limits it to broadcasts from within the app.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                ctx.registerReceiver(mGattUpdateReceiver,
                                        makeGattUpdateIntentFilter(),
                                        Context.RECEIVER_NOT_EXPORTED);
                            } else {
                                ctx.registerReceiver(mGattUpdateReceiver,
                                        makeGattUpdateIntentFilter());
                            }
                            receiverRegistered = true;
                        }
                        countAttemptsToConnect++;
                        Log.d(TAG,
                                "after register receiver. countAttemptsToConnect:"
                                        + countAttemptsToConnect);
                    }
                }
            }
        });
    }

    /**
     * Clearing dataAvailable first stops the polling loop from reposting and turns the averaging
     * into a no-op. The steps after it cancel the timers, the scan, the receiver and queued reads
     * before the service link is dropped.
     */
    @Override
    public void close() {
        Log.d(TAG, "Close BLE device..");

        dataAvailable = false;

        if (deviceConnectTimer != null) {
            deviceConnectTimer.cancel();
        }
        // A fallback scan still running would find the device and connect again.
        if (scanning) {
            scanLeDevice(false);
        }

        if (ctx != null) {
            try {
                ctx.unregisterReceiver(mGattUpdateReceiver);
                receiverRegistered = false;
            } catch (IllegalArgumentException e) {
            }
        }

        if (getCharacteristicsHandler != null) {
            getCharacteristicsHandler.removeCallbacks(characteristicsRunnable);
        }
        // Stops further upload checks; an upload already started still runs to its end.
        if (netCheckTimer != null) {
            netCheckTimer.cancel();
        }

        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }

    }

    /**
     * Replaces any earlier timer, so only one retry loop runs. Each tick posts its work to a
     * handler bound to the calling thread, so the flags and counters are read there and not on the
     * Timer thread.
     */
    private void callTimerTask() {
        Log.d(TAG, "FROM call timer task");
        if (deviceConnectTimer != null) {
            deviceConnectTimer.cancel();
            deviceConnectTimer = null;
        }
        deviceConnectTimer = new Timer();
        final Handler handler = new Handler();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {

                handler.post(new Runnable() {
                    public void run() {
                        // retry direct connection first, fall back to scanning
                        if (!dataAvailable) {
                            // Direct connects continue until 25 requests have been accepted; after
                            // that a scan starts unless one is running. A scan that finds the
                            // address connects, and the CONNECTED broadcast then resets the
                            // budget.
                            if (countAttemptsToConnect < 25) {
                                connectToDevice();

                            } else {
                                if (!scanning) {
                                    scanLeDevice(true);
                                }
                            }
                        }
                    }
                });
            }
        };

        // First run at once, then every TIMER_INTERVAL ms until close cancels the timer.
        deviceConnectTimer.schedule(doAsynchronousTask, 0, TIMER_INTERVAL);
    }

    /**
     * scanning records whether a scan was requested; the delayed runnable also clears it after
     * SCAN_PERIOD, so the timer can start a fresh scan later.
     */
    private void scanLeDevice(final boolean enable) {
        Log.d(TAG, "from scan le device: " + address + ", enable = " + enable);
        scanning = enable;
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    mHandler.removeCallbacks(this);
                    scanning = false;
                }
            }, SCAN_PERIOD);

            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Lists the four actions handled in mGattUpdateReceiver; an action added there must also be
     * added here, or it is never delivered.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cyrotia.devices.ACTION_GATT_CONNECTED");
        intentFilter
                .addAction("com.cyrotia.devices.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.cyrotia.devices.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.cyrotia.devices.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    public boolean isDataAvailable() {
        return dataAvailable;
    }

    /**
     * Keeps only the characteristics of services whose UUID equals CYROTIA_MOTO_SERVICE, one list
     * per such service, and replaces any earlier result. dataAvailable is set even when no service
     * matches, which still starts the polling loop. A null list returns early and leaves state
     * unchanged.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        String uuid = null;
        ArrayList<BluetoothGattCharacteristic> charas = null;
        mMotoGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();

            charas = new ArrayList<BluetoothGattCharacteristic>();
            Log.d(TAG, "service uuid: " + uuid);
            if (uuid.equals(CYROTIA_MOTO_SERVICE)) {
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    charas.add(gattCharacteristic);
                }
                mMotoGattCharacteristics.add(charas);
            }
        }
        dataAvailable = true;

        get_Characteristic();

    }

    /**
     * Looks for the measurement characteristic in the first collected list. A readable one is read
     * after any notification left from a previous pass is switched off; a notifiable one has
     * notification enabled and is remembered. The method reposts itself every GET_DATA_INTERVAL ms
     * while dataAvailable holds, so close or a disconnect ends the loop.
     */
    private void get_Characteristic() {

        if (dataAvailable) {
            int service_idx = 0;
            int charaProp = 0;

            if (mMotoGattCharacteristics != null
                    && mMotoGattCharacteristics.size() > 0) {
                // mMotoGattCharacteristics holds only lists for the matching service, and only the
                // first one (index 0) is searched.
                for (int iCnt = 0; iCnt < mMotoGattCharacteristics
                        .get(service_idx).size(); iCnt++) {

                    if (mMotoGattCharacteristics.get(service_idx).get(iCnt)
                            .getUuid().toString()
                            .equals(CYROTIA_MOTO_MEASUREMENT)) {
                        BluetoothGattCharacteristic characteristic = mMotoGattCharacteristics
                                .get(service_idx).get(iCnt);
                        charaProp = characteristic.getProperties();

                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {

                            // If there is an active notification on a
                            // characteristic,
                            // clear it first so it doesn't update the data field
                            // on the user interface.
                            if (mNotifyCharacteristic != null) {
                                mBluetoothLeService.setCharacteristicNotification(
                                        mNotifyCharacteristic, false);
                                mNotifyCharacteristic = null;
                            }

                            mBluetoothLeService.readCharacteristic(characteristic);

                        }
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            mNotifyCharacteristic = characteristic;

                            mBluetoothLeService.setCharacteristicNotification(characteristic, true);

                        }
                        // Only the first matching characteristic is used.
                        break;
                    }

                }

            }
            getCharacteristicsHandler.postDelayed(characteristicsRunnable,
                    GET_DATA_INTERVAL);
        }

    }

    /**
     * Bound to the looper of the thread that constructs this object; characteristicsRunnable is
     * posted here and removed in close.
     */
    private Handler getCharacteristicsHandler = new Handler();
    private Runnable characteristicsRunnable = new Runnable() {
        @Override
        public void run() {
            get_Characteristic();

        }
    };

    /**
     * Averages only the nonzero window slots, so a partly filled window at start-up is not pulled
     * toward zero: pressures {0, 0, 1000, 1002} give filled 2 and a pressure of 1001. vario is the
     * difference between this altitude average and the previous one.
     */
    private void calculateData() {
        if (dataAvailable) {
            float sumP = 0, sumAlt = 0;
            int filled = 0;

            for (int cc = 0; cc < 4; cc++) {

                sumP += pressures[cc];

                if (pressures[cc] != 0) {
                    filled++;
                }
            }
            if (filled > 0) {
                pressure = sumP / filled;
            }

            prevAlt = curAlt;
            filled = 0;
            for (int cc = 0; cc < 4; cc++) {
                if (alts[cc] != 0) {
                    sumAlt += alts[cc];
                    filled++;
                }

            }

            if (filled > 0) {
                curAlt = sumAlt / filled;

            }
            if (filled == 4 && first) {
                firstAlt = curAlt;
                first = false;
            }
            vario = curAlt - prevAlt;

            Log.d(TAG, "vario1:" + vario);
        }
    }

    public float getPressureP() {
        return pressure;
    }

    public float getTemperature() {
        return curTemp;

    }

    public float getVario() {
        return vario;
    }

    /**
     * Returns 0 until calculateData has taken the baseline, and altitude relative to it after
     * that.
     */
    public float getRelAlt() {
        if (first)
            return 0.0f;
        else
            return curAlt - firstAlt;
    }

    public float getAlt() {
        return curAlt;
    }

    public float getCht() {
        return cht;
    }

    public float getEgt() {
        return egt;
    }

    public int getRpm() {
        return rpm;
    }

    public float getFl() {
        return fl;
    }

    public float getCht2() {
        return cht2;
    }

    public String getSerialNumber() {
        return address;
    }

    public float getEgt2() {
        return egt2;
    }

    public float getHumidity() {
        return humidity;
    }

    /**
     * Maps voltage onto a 0-100 scale: below 1.8 gives 0, above 2.7 gives 100, and in between the
     * result is (vlt − 1.8) × 100 truncated, e.g. 40 for 2.2.
     */
    public int getVoltage() {
        return (vlt < 1.8f ? 0 : (vlt > 2.7f ? 100
                : ((int) ((vlt - 1.8f) * 100))));
    }

    /**
     * True from the creation of a SendLogTask until its onPostExecute; while it is set, new lines
     * go to the reserve file, and the minute check neither merges nor sends.
     */
    private boolean isSending = false;

    public static final String MOTO_LOG_FILE_NAME = "moto.log";
    public static final String MOTO_LOG_RESERVE_FILE_NAME = "moto_reserve.log";

    /**
     * Synchronized with synhronizeFiles, so no line is appended while the reserve file is being
     * merged and deleted. Each call opens the chosen file in append mode, which creates it if
     * absent, then closes it. On an IOException the error is logged and the line is lost.
     */
    public synchronized void toFile(String data, Context ctx) {
        String fileName = MOTO_LOG_FILE_NAME;
        if (isSending) {
            fileName = MOTO_LOG_RESERVE_FILE_NAME;
        }
        try {
            FileOutputStream fOut = ctx.openFileOutput(fileName,
                    Context.MODE_APPEND);

            OutputStreamWriter osw = new OutputStreamWriter(fOut);

            // Write the data string to the file
            Log.d(TAG, "data: " + data);
            osw.write(data + "\n");
            osw.flush();
            osw.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.d(TAG, "ioe: ", ioe);
        }

    }

    private Timer netCheckTimer = null;

    /**
     * Schedules on netCheckTimer, which must already exist. Every minute, starting at once, it
     * merges any reserve lines into the main log and starts an upload, but only when no upload is
     * pending. The handler moves this work off the Timer thread to the thread that called this
     * method.
     */
    private void callNetworkCheck() {
        final Handler handler = new Handler();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {

                handler.post(new Runnable() {
                    public void run() {
                        Log.d(TAG, "from network check");
                        if (!isSending) {
                            synhronizeFiles();
                            executeSendLogTask();
                        }
                    }
                });
            }
        };
        netCheckTimer.schedule(doAsynchronousTask, 0, TIMER_INTERVAL_NETWORK_CHECK);
    }

    /**
     * No upload starts when the main log is missing, e.g. right after a successful send with no
     * reserve lines. The thread-pool executor keeps this upload from waiting behind other
     * AsyncTasks on the default serial executor.
     */
    private void executeSendLogTask() {
        File file = ctx.getFileStreamPath(MOTO_LOG_FILE_NAME);
        if (!file.exists()) {
            Log.d(TAG, "file not exists");
        } else {
            AsyncTask<String, Void, Boolean> task = new SendLogTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }

        }
    }

    // Appends the reserve log to the main log and removes the reserve file; toFile waits meanwhile, so
    // no line is appended between the copy and the delete.
    private synchronized void synhronizeFiles() {
        FileInputStream fIn;
        FileOutputStream fOut;
        try {
            File logFile = ctx.getFileStreamPath(MOTO_LOG_FILE_NAME);
            File resLogFile = ctx
                    .getFileStreamPath(MOTO_LOG_RESERVE_FILE_NAME);
            if (resLogFile.exists()) {
                fOut = ctx.openFileOutput(MOTO_LOG_FILE_NAME,
                        Context.MODE_APPEND);
                OutputStreamWriter osw = new OutputStreamWriter(fOut);

                fIn = ctx.openFileInput(MOTO_LOG_RESERVE_FILE_NAME);

                byte[] buf = new byte[1024];
                int len;
                while ((len = fIn.read(buf)) > 0) {
                    // Bytes go straight to fOut; osw serves only to close it, and closing osw
                    // closes fOut as well.
                    fOut.write(buf, 0, len);
                }
                fIn.close();
                osw.close();

                // The reserve file is deleted only after the copy loop completes; an IOException
                // skips the delete and leaves the file for the next merge.
                ctx.deleteFile(MOTO_LOG_RESERVE_FILE_NAME);
            }
        } catch (IOException e) {

        }
    }

    /**
     * Uploads the main log off the main thread. isSending is set in the constructor, on the
     * creating thread, so logging switches to the reserve file before the upload begins.
     */
    private class SendLogTask extends AsyncTask<String, Void, Boolean> {

        public SendLogTask() {
            isSending = true;
        }

        protected Boolean doInBackground(String... urls) {
            boolean sent = ServerAPI.sendMotoLog(MOTO_LOG_FILE_NAME, ctx);
            Log.d(TAG, "after send");
            // On success, the uploaded log is deleted and the reserve lines gathered during the
            // upload become the new main log. On failure, the main log stays and is sent again,
            // with newer lines, at the next check.
            if (sent) {
                if (ctx.deleteFile(MOTO_LOG_FILE_NAME)) {
                    Log.d(TAG, "File is deleted succesfully!");

                    synhronizeFiles();

                }
            }
            return sent;
        }

        /**
         * Runs on the main thread after the upload, whatever its result, so logging and the next
         * check use the main log again.
         */
        protected void onPostExecute(Boolean res) {
            isSending = false;
        }

    }
}
