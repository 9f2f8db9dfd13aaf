/*
 * Finds a paired Bluetooth device by one of two exact names, opens an RFCOMM serial link, and
 * turns its comma-separated ASCII lines into averaged pressure, temperature, voltage and altitude
 * readings, a climb rate, and engine values for the "M" variant. Construction starts a timer that
 * runs a SearchTask every five seconds. On success that timer is cancelled, a reader thread
 * starts, and a one-second counter timer restarts the running means. Parsing and the counter ticks
 * are posted to Handlers created on the thread that builds the object, so that thread needs a
 * Looper. Getters report zero while stopWorker is true.
 */
package com.cyrotia.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.cyrotia.Data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class CyrotiaSputnik {

    private static final String TAG = "CyrotiaSputnik";

    private static final String DEVICE_NAME_MOTO = "CyrotiaM";

    private static final String DEVICE_NAME = "Cyrotia";

    BluetoothDevice mmDevice;

    BluetoothAdapter mBluetoothAdapter;

    /**
     * Sea-level reference pressure in pascals; the altitude formula divides the averaged pressure
     * by it.
     */
    private static final float P0 = 101325.0f;

    private static final float L = 6.5f;

    private static final float T0 = 288.15f;

    private static final float g = 9.81f;

    private static final float M = 0.029f;

    private static final float R = 8.31f;

    private static final boolean DEMO = false;

    /**
     * Number of timestamped altitude samples kept for the least-squares climb rate in getVario.
     */
    private static final int MAX_MEASURES = 10;

    /**
     * Longest line kept; bytes beyond this before a newline are dropped.
     */
    private static final int BUFFER_SIZE = 4096;

    private static final int TIMER_INTERVAL = 5000;

    private static final int TIMER_INTERVAL_DEMO = 1000;

    private static final int TIMER_INTERVAL_COUNTER = 1000;

    /**
     * Holds the last MAX_MEASURES altitudes, oldest first, with times holding their capture times
     * in milliseconds.
     */
    private float[] alts = new float[MAX_MEASURES];

    private long[] times = new long[MAX_MEASURES];

    /**
     * Count of valid samples in alts and times, from 0 up to MAX_MEASURES.
     */
    private int curMax = 0;

    private Timer bluetoothSearchTimer = new Timer();

    private Timer counterTimer = new Timer();

    private Timer demoTimer = new Timer();

    // Serial port connection to the device
    BluetoothSocket mmSocket;

    InputStream mmInputStream;

    OutputStream mmOutputStream;

    Thread workerThread;

    byte[] readBuffer;

    int readBufferPosition;

    /**
     * Starts true, so getters report no data until beginListenForData clears it; closeBT and read
     * errors set it again.
     */
    volatile boolean stopWorker = true;

    // Values used in heights calc
    private volatile int counter = 1;

    private float curTemp = 0;

    private float curTempK = 0;

    private float prevTempK = 0;

    private float curAlt = 0;

    private float prevAlt = 0;

    private float pressure = 0;

    private float pressureP = 0;

    private float prevVlt = 0;

    private float curVlt = 0;

    private float prevPressureP = 0;

    /**
     * Stays true until a counter tick runs after at least one sample was stored; until then
     * getVario and getRelAlt return 0.
     */
    private boolean first = true;

    private volatile float sumTempK = 0;

    private volatile float sumAlt = 0;

    private volatile float sumVlt = 0;

    private volatile float sumPressureP = 0;

    private volatile float vario = 0;

    private volatile float firstAlt = 0;

    /**
     * These engine values are stored as received; the getters for cht, egt, cht2 and egt2 subtract
     * 273.15 from them.
     */
    private float cht = 0;
    private float egt = 0;
    private int rpm = 0;
    private float fl = 0;
    private float cht2 = 0;
    private float egt2 = 0;
    private boolean isMoto = false;

    private int demoCounter = 0;

    /**
     * First field of the last line received, set even when the numbers on that line fail to parse.
     */
    private String serialNum = null;

    private AsyncTask<String, Void, Boolean> task = null;

    /**
     * The first search starts immediately, because the timer delay is 0.
     */
    public CyrotiaSputnik() {
        callTimerTask();
    }

    /**
     * Returns true for the first bonded device whose name matches either constant exactly, and
     * records whether it is the "M" variant. It returns false if there is no adapter or it is off.
     * The caller checks mmDevice rather than this result, so a device found on an earlier round is
     * still used.
     */
    private boolean findBT() {

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device != null && device.getName() != null) {
                    if (device.getName().equals(DEVICE_NAME_MOTO) || device.getName().equals(DEVICE_NAME)) {
                        Log.d(TAG, "device name: " + device.getName());
                        mmDevice = device;
                        isMoto = device.getName().equals(DEVICE_NAME_MOTO);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void openBT() throws IOException {
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID

        // Blocking connect; when it fails the socket is closed and the exception goes back to
        // SearchTask, which just logs it.
        mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);

        try {
            mmSocket.connect();
        } catch (IOException e) {
            // The next search creates a new socket, so this one is closed here.
            mmSocket.close();
            throw e;
        }
        mmOutputStream = mmSocket.getOutputStream();
        mmInputStream = mmSocket.getInputStream();

    }

    /**
     * Called from onPostExecute, so the Handler created here posts parsed lines back to the thread
     * that created this object.
     */
    private void beginListenForData() {
        final Handler handler = new Handler();
        stopWorker = false;
        readBufferPosition = 0;
        readBuffer = new byte[BUFFER_SIZE];
        workerThread = new Thread(new Runnable() {
            public void run() {
                while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                    try {
                        int bytesAvailable = mmInputStream.available();
                        if (bytesAvailable > 0) {
                            byte[] packetBytes = new byte[bytesAvailable];
                            mmInputStream.read(packetBytes);
                            for (int i = 0; i < bytesAvailable; i++) {
                                byte b = packetBytes[i];
                                // A newline ends a line; the bytes gathered so far are copied out
                                // so readBuffer can be reused from position 0.
                                if (b == '\n') {
                                    byte[] encodedBytes = new byte[readBufferPosition];
                                    System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                            encodedBytes.length);
                                    final String data = new String(encodedBytes, "US-ASCII");
                                    readBufferPosition = 0;

                                    // Parsing runs on the handler's thread, the same thread as the
                                    // counter tick, so the running sums are not touched by two
                                    // threads at once.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            String[] aData = data.split(",");
                                            try {
                                                if (isMoto) {
                                                    createDataFromMoto(aData);
                                                } else {
                                                    createDataFromSimple(aData);
                                                }
                                            } catch (ArrayIndexOutOfBoundsException e) {
                                                Log.d(TAG, "e: ", e);
                                            }
                                        }
                                    });

                                } else {
                                    if (readBufferPosition < BUFFER_SIZE) {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        }
                    } catch (IOException ex) {
                        stopWorker = true;
                        try {
                            closeBT();
                        } catch (IOException exx) {
                        }
                    }
                }
            }
        });

        workerThread.start();
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so after this call the instance does
     * not reconnect.
     */
    public void closeBT() throws IOException {
        stopWorker = true;
        if (null != mmOutputStream) {
            mmOutputStream.close();
        }
        if (null != mmInputStream) {
            mmInputStream.close();
        }
        if (null != mmSocket) {
            mmSocket.close();
        }
        Log.d(TAG, "Info: bluetooth stopped.");
        if (null != bluetoothSearchTimer) {
            bluetoothSearchTimer.cancel();
        }
        if (null != counterTimer) {
            counterTimer.cancel();
        }

    }

    private void callTimerTask() {
        final Handler handler = new Handler();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // Any still-running earlier search is cancelled before a new one starts,
                        // so at most one SearchTask is current.
                        if (null != task) {
                            task.cancel(true);
                        }
                        task = new SearchTask();
                        // From HONEYCOMB on, execute() runs tasks one after another, so the thread
                        // pool is chosen explicitly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            task.execute();
                        }
                    }
                });
            }
        };
        bluetoothSearchTimer.schedule(doAsynchronousTask, 0, TIMER_INTERVAL);
    }

    private void callTimerCounter() {
        final Handler handler = new Handler();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // Runs every TIMER_INTERVAL_COUNTER ms. It restarts the running means, so
                        // each average covers at most about one second of lines. The first tick
                        // after a line was parsed stores the baseline used by getRelAlt, and later
                        // ticks store the altitude change over the last tick.
                        counter = 1;
                        sumPressureP = 0.0f;
                        sumTempK = 0.0f;
                        sumAlt = 0.0f;
                        sumVlt = 0.0f;
                        if (first) {
                            // The baseline is taken from the latest averaged altitude. first only
                            // clears once curMax shows a sample exists, so an early tick cannot
                            // lock in the 0 start value.
                            firstAlt = curAlt;
                            first = curMax == 0;
                        } else {
                            // Altitude change since the previous tick, which is one second apart.
                            vario = curAlt - prevAlt;
                        }
                        prevAlt = curAlt;
                    }
                });
            }
        };
        counterTimer.schedule(doAsynchronousTask, 0, TIMER_INTERVAL_COUNTER);
    }

    private class SearchTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... urls) {
            Log.d(TAG, "from searching.");
            findBT();
            // mmDevice may still be set from an earlier search even if findBT returned false this
            // time.
            if (mmDevice != null) {
                // Try to open an RFCOMM connection with the device
                try {
                    openBT();
                    return true;
                } catch (IOException e) {
                    Log.d(TAG, "ioe: ", e);
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // A connection stops the periodic search and starts reading and averaging. A failure
            // leaves the timer to retry five seconds later.
            if (res) {
                bluetoothSearchTimer.cancel();
                beginListenForData();
                callTimerCounter();
            }
        }
    }

    public float getPressure() {
        return pressure;
    }

    public float getPressureP() {
        return pressureP;
    }

    public float getTemperature() {
        return stopWorker ? 0 : curTemp;
    }

    public float getVario() {
        // Least-squares slope of altitude against time, with times taken as offsets from the
        // oldest sample; D2 equals N2. For example, 100 m at 0 ms and 102 m at 1000 ms give
        // (2·102000 − 1000·202)/(2·1e6 − 1000²) = 0.002 m/ms, and ×1000 gives 2 m/s. With one
        // sample the result is 0/0 = NaN, so 0 is returned.
        if (!stopWorker && !first) {
            try {
                long stime = times[0];
                float N1 = 0;
                float N2 = 0;
                float N3 = 0;
                float D1 = 0;
                float D2 = 0;
                for (int cc = 0; cc < curMax; cc++) {
                    N1 += (times[cc] - stime) * alts[cc];
                    N2 += (times[cc] - stime);
                    N3 += alts[cc];
                    D1 += (times[cc] - stime) * (times[cc] - stime);
                    D2 += times[cc] - stime;
                }
                float vario = 1000 * (curMax * N1 - N2 * N3) / (curMax * D1 - D2 * D2);
                if (Float.isNaN(vario) || Float.isInfinite(vario)) {
                    return 0;
                }
                return vario;
            } catch (NumberFormatException e) {
            } catch (Exception e) {

            }
        }
        return 0;
    }

    public float getRelAlt() {
        // Altitude relative to the baseline stored by the first counter tick after data arrived.
        return !stopWorker && !first ? curAlt - firstAlt : 0;
    }

    public float getAlt() {
        return stopWorker ? 0 : curAlt;
    }

    public float getVlt() {
        return stopWorker ? 0 : curVlt;
    }

    public boolean isDataAvailable() {
        return !stopWorker;
    }

    public float getCht() {
        // Returns 0 for the plain device. Otherwise the stored value minus 273.15, e.g. 373.15
        // gives 100.
        return isMoto ? cht - 273.15f : 0;
    }

    public float getEgt() {
        return isMoto ? egt - 273.15f : 0;
    }

    /**
     * Unlike the temperature getters, rpm and fl are returned without an isMoto check.
     */
    public int getRpm() {
        return rpm;
    }

    public float getFl() {
        return fl;
    }

    public float getCht2() {
        return isMoto ? cht2 - 273.15f : 0;
    }

    public String getSerialNumber() {
        return serialNum;
    }

    public float getEgt2() {
        return isMoto ? egt2 - 273.15f : 0;
    }

    /**
     * Expects at least four fields: serial, pressure in Pa as an integer, air temperature, and
     * voltage.
     */
    private void createDataFromSimple(String data[]) {
        Log.d(TAG, "Pressure: " + data[1]);
        Log.d(TAG, "Air temp: " + data[2]);
        Log.d(TAG, "Voltage: " + data[3]);
        serialNum = data[0];
        try {
            // Each value is (sum + new) / counter, but the sum then adds this result rather than
            // the raw reading. For pressures 100000, 100200 and 100000 after a reset this gives
            // 100000, then (100000+100200)/2 = 100100, then (200100+100000)/3 ≈ 100033.3.
            curVlt = (sumVlt + Float.parseFloat(data[3])) / counter;
            curTempK = (sumTempK + Float.parseFloat(data[2])) / counter;
            pressureP = (sumPressureP + Integer.parseInt(data[1])) / counter;
            // Standard-atmosphere altitude: 44330·(1 − (p/101325)^0.190295). For example, 100000
            // Pa gives about 110.9 m.
            curAlt = (sumAlt + (1 - (float) Math.pow(pressureP / P0, 0.190295)) * 44330) / counter;
            // A parse failure above skips this, so counter and the sums stay unchanged, but values
            // assigned before the failing field keep their new values.
            counter++;
            sumPressureP += pressureP;
            sumTempK += curTempK;
            sumAlt += curAlt;
            sumVlt += curVlt;
            curTemp = curTempK - 273.15f;
            // Pascals to kilopascals.
            pressure = pressureP / 1000;

            // sliding window of altitude samples for the vario calc; it slides only once it is full
            for (int cc = 1; curMax == MAX_MEASURES && cc < MAX_MEASURES; cc++) {
                alts[cc - 1] = alts[cc];
                times[cc - 1] = times[cc];
            }
            // Stores the altitude of the averaged pressure itself, not the running altitude mean.
            // The slot is curMax until the window is full, then the last slot.
            alts[Math.min(curMax, MAX_MEASURES - 1)] = (1 - (float) Math.pow(pressureP / P0, 0.190295)) * 44330;
            times[Math.min(curMax, MAX_MEASURES - 1)] = System.currentTimeMillis();
            // curMax counts the samples and stops at MAX_MEASURES, so after ten samples every new one
            // goes to the last slot after the shift.
            if (curMax < MAX_MEASURES) {
                curMax++;
            }
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Fields 4 to 9 are parsed one at a time, so a bad field leaves only that value as it was. A
     * short line throws out of this method to the caller's catch.
     */
    private void createDataFromMoto(String data[]) {
        createDataFromSimple(data);
        try {
            cht = Float.parseFloat(data[4]);
        }
        catch (NumberFormatException e) {
        }
        try {
            egt = Float.parseFloat(data[5]);
        }
        catch (NumberFormatException e) {
        }
        try {
            rpm = Integer.parseInt(data[6]);
        }
        catch (NumberFormatException e) {
        }
        try {
            fl = Float.parseFloat(data[7]);
        }
        catch (NumberFormatException e) {
        }
        try {
            cht2 = Float.parseFloat(data[8]);
        }
        catch (NumberFormatException e) {
        }
        try {
            egt2 = Float.parseFloat(data[9]);
        }
        catch (NumberFormatException e) {
        }
    }

    /**
     * Marks data as available without a connection and steps curTemp through Data.hr once per
     * second. The index wraps back to 0 after 632.
     */
    private void callDemoTask() {
        stopWorker = false;
        final Handler handler = new Handler();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        curTemp = Data.hr[demoCounter];
                        demoCounter++;
                        if (demoCounter >= 633) {
                            demoCounter = 0;
                        }
                    }
                });
            }
        };
        demoTimer.schedule(doAsynchronousTask, 0, TIMER_INTERVAL_DEMO);
    }
}
