/*
 * Connects a cadence sensor through the shared BluetoothLeService_csc and switches on its
 * measurement notifications. A Timer fires at once and then every TIMER_INTERVAL ms, and each tick
 * posts connectToDevice to the main thread. Each attempt asks the service to connect and registers
 * the GATT receiver the first time. When the service reports that services were discovered,
 * subscribe turns on the measurement notification and sets dataAvailable, and from then on later
 * ticks return at once. A disconnect broadcast clears the flag so the ticks connect again. close
 * stops the timer, drops posted attempts, unregisters the receiver and disconnects.
 */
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
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Cadence sensor (standard Cycling Speed and Cadence service) reached through BluetoothLeService_csc. The connection
 * is retried every 5 s until the measurement is subscribed.
 */
public class BLECadenceDevice extends BLECommonDevice {

	private final static String TAG = "BLECadenceDevice";
	private static final int TIMER_INTERVAL = 5000;

	private final Activity ctx;
	private final BluetoothLeService_csc mBluetoothLeService;
	private final String address;
	/**
	 * Bound to the main looper because Timer ticks run on the timer's own thread. Connect attempts
	 * and receiver registration are moved here.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Timer deviceConnectTimer = null;
	private boolean receiverRegistered = false;
	private volatile boolean dataAvailable = false;

	public BLECadenceDevice(Activity context, BluetoothLeService_csc bleService, String remoteBLEAddress, boolean connect) {
		ctx = context;
		mBluetoothLeService = bleService;
		address = remoteBLEAddress;
		// With connect false, the first attempt still comes almost at once, from the timer's
		// immediate first tick.
		if (connect) {
			connectToDevice();
		}
		callTimerTask();
	}

	private void connectToDevice() {
		// If the service refuses the connect, the method returns before registering the receiver.
		// The receiver is therefore registered only after a connect the service accepted.
		if (dataAvailable || mBluetoothLeService == null || address == null || !mBluetoothLeService.connect(address)) {
			return;
		}
		if (!receiverRegistered) {
			// From Android 13, a receiver registered at runtime must declare whether it is
			// exported; NOT_EXPORTED keeps out broadcasts from other apps.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				ctx.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
			} else {
				ctx.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			}
			// Keeps later ticks from registering the receiver a second time, and tells close
			// whether there is anything to unregister.
			receiverRegistered = true;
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
		// Removes connect attempts that were posted but have not run yet, so none of them runs
		// after close.
		handler.removeCallbacksAndMessages(null);
		if (receiverRegistered) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. The exception is swallowed so that close still goes on to disconnect.
			try {
				ctx.unregisterReceiver(mGattUpdateReceiver);
			} catch (IllegalArgumentException e) {
			}
			receiverRegistered = false;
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
		return intentFilter;
	}

	private void subscribe(List<BluetoothGattService> services) {
		if (services == null) {
			return;
		}
		for (BluetoothGattService service : services) {
			// UUID.toString yields lower-case hex, so these matches need the service and
			// characteristic constants in that same form.
			if (!BluetoothLeService_csc.CSC_SERVICE.equals(service.getUuid().toString())) {
				continue;
			}
			for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				if (BluetoothLeService_csc.CSC_MEASUREMENT.equals(c.getUuid().toString())) {
					// Only the first matching characteristic is subscribed. If no service matches,
					// dataAvailable stays false and the ticks keep reconnecting.
					mBluetoothLeService.setCharacteristicNotification(c, true);
					dataAvailable = true;
					return;
				}
			}
		}
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ((BluetoothLeService_csc.PREFIX + "ACTION_GATT_DISCONNECTED").equals(action)) {
				dataAvailable = false;
			} else if ((BluetoothLeService_csc.PREFIX + "ACTION_GATT_SERVICES_DISCOVERED").equals(action)) {
				subscribe(mBluetoothLeService.getSupportedGattServices());
			}
		}
	};
}
