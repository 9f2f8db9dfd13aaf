package com.cyrotia.devices;

import ala_ble.BluetoothLeService_csc;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Cadence sensor (standard Cycling Speed and Cadence service) reached through BluetoothLeService_csc. The connection
 * is retried every 5 s until the measurement is subscribed; the crank cadence in rpm is derived from successive
 * cumulative crank revolutions and crank event times (1/1024 s).
 */
public class BLECadenceDevice extends BLECommonDevice {

	private final static String TAG = "BLECadenceDevice";
	private static final int TIMER_INTERVAL = 5000;
	// no new crank event for this long means the pedals stand still
	private static final long STOP_TIMEOUT = 3000;

	private final Activity ctx;
	private final BluetoothLeService_csc mBluetoothLeService;
	private final String address;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Timer deviceConnectTimer = null;
	private boolean registerReceiver = false;
	private volatile boolean dataAvailable = false;

	private long lastCrankRevs = -1, lastCrankTime = -1, lastEventAt = 0;
	private volatile int cadence = 0;

	public BLECadenceDevice(Activity context, BluetoothLeService_csc bleService, String remoteBLEAdress, boolean connect) {
		ctx = context;
		mBluetoothLeService = bleService;
		address = remoteBLEAdress;
		if (connect) {
			connectToDevice();
		}
		callTimerTask();
	}

	private void connectToDevice() {
		if (dataAvailable || mBluetoothLeService == null || address == null || !mBluetoothLeService.connect(address)) {
			return;
		}
		if (!registerReceiver) {
			if (Build.VERSION.SDK_INT >= 33) {
				ctx.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
			} else {
				ctx.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			}
			registerReceiver = true;
		}
	}

	private void callTimerTask() {
		deviceConnectTimer = new Timer();
		deviceConnectTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						connectToDevice();
					}
				});
			}
		}, 0, TIMER_INTERVAL);
	}

	@Override
	public void close() {
		Log.d(TAG, "Close BLE device..");
		dataAvailable = false;
		if (deviceConnectTimer != null) {
			deviceConnectTimer.cancel();
		}
		handler.removeCallbacksAndMessages(null);
		if (registerReceiver) {
			try {
				ctx.unregisterReceiver(mGattUpdateReceiver);
			} catch (IllegalArgumentException e) {
			}
			registerReceiver = false;
		}
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
		}
	}

	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService_csc.PREFIX + "ACTION_GATT_CONNECTED");
		intentFilter.addAction(BluetoothLeService_csc.PREFIX + "ACTION_GATT_DISCONNECTED");
		intentFilter.addAction(BluetoothLeService_csc.PREFIX + "ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction(BluetoothLeService_csc.PREFIX + "ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	public boolean isDataAvailable() {
		return dataAvailable;
	}

	/**
	 * Last cadence in rpm, 0 before the first two crank events or when none came for STOP_TIMEOUT.
	 */
	public int getCadence() {
		return SystemClock.elapsedRealtime() - lastEventAt > STOP_TIMEOUT ? 0 : cadence;
	}

	private void subscribe(List<BluetoothGattService> services) {
		if (services == null) {
			return;
		}
		for (BluetoothGattService service : services) {
			if (!BluetoothLeService_csc.CSC_SERVICE.equals(service.getUuid().toString())) {
				continue;
			}
			for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				if (BluetoothLeService_csc.CSC_MEASUREMENT.equals(c.getUuid().toString())) {
					mBluetoothLeService.setCharacteristicNotification(c, true);
					dataAvailable = true;
					return;
				}
			}
		}
	}

	private void onMeasurement(String data) {
		String[] f = data == null ? new String[0] : data.split(",");
		if (f.length != 4) {
			return;
		}
		long revs, time;
		try {
			revs = Long.parseLong(f[2]);
			time = Long.parseLong(f[3]);
		} catch (NumberFormatException e) {
			return;
		}
		if (revs < 0) {
			return;
		}
		if (lastCrankRevs >= 0) {
			// both counters are uint16 and wrap around
			long dRevs = (revs - lastCrankRevs) & 0xffff;
			long dTime = (time - lastCrankTime) & 0xffff;
			if (dTime > 0) {
				cadence = (int) Math.round(dRevs * 60.0 * 1024.0 / dTime);
				lastEventAt = SystemClock.elapsedRealtime();
			}
		}
		lastCrankRevs = revs;
		lastCrankTime = time;
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ((BluetoothLeService_csc.PREFIX + "ACTION_GATT_DISCONNECTED").equals(action)) {
				dataAvailable = false;
				lastCrankRevs = -1;
			} else if ((BluetoothLeService_csc.PREFIX + "ACTION_GATT_SERVICES_DISCOVERED").equals(action)) {
				subscribe(mBluetoothLeService.getSupportedGattServices());
			} else if ((BluetoothLeService_csc.PREFIX + "ACTION_DATA_AVAILABLE").equals(action)) {
				onMeasurement(intent.getStringExtra(BluetoothLeService_csc.PREFIX + "EXTRA_DATA"));
			}
		}
	};
}
