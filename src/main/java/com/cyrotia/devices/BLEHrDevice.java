/*
 * Connects to a BLE heart rate sensor at a fixed address through a BluetoothLeService and keeps
 * its latest reading. A repeating timer asks the service to connect while dataAvailable is false,
 * and each accepted request registers the GATT broadcast receiver once. When services are
 * discovered, displayGattServices collects the heart rate service's characteristics, sets
 * dataAvailable and starts get_Characteristic, which re-posts itself every 200 ms. Data broadcasts
 * are parsed into curHeartRate for getHeartRate. A disconnect clears dataAvailable, which stops
 * polling and lets the timer connect again; close stops the timer, receiver, polling and
 * connection.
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
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.android.bluetoothlegatt.BluetoothLeService;
import com.example.android.bluetoothlegatt.SampleGattAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BLEHrDevice extends BLECommonDevice {

	private final static String TAG = "BLEHrDevice";

	private BluetoothGattCharacteristic mCYCNotifyCharacteristic;
	/**
	 * The characteristic that currently has notifications on; get_Characteristic turns it off
	 * before a read and may turn it back on.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic;

	private static final int TIMER_INTERVAL = 5000;
	private BluetoothDevice mDevice = null;
	private Timer deviceConnectTimer = null;
	private String address = null;
	private Activity ctx = null;

	/**
	 * Set when services are discovered and cleared on disconnect or close; the timer connects only
	 * while it is false, and polling continues only while it is true.
	 */
	private boolean dataAvailable = false;

	private BluetoothGattCharacteristic hrCharacteristic = null;
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	private boolean mConnected = false;
	/**
	 * Incremented for each accepted connect request and reset to zero on ACTION_GATT_CONNECTED;
	 * here it is only logged.
	 */
	private int countAttemptsToConnect = 0;
	private BluetoothLeService mBluetoothLeService;

	private boolean scanning = false;
	/**
	 * 100000 ms, so a scan stops on its own after 100 seconds unless the device is found first.
	 */
	private static final long SCAN_PERIOD = 100000;

	private BluetoothAdapter mBluetoothAdapter;
	private Handler mHandler;

	/**
	 * Keeps repeated connect attempts from registering mGattUpdateReceiver more than once.
	 */
	private boolean receiverRegistered = false;
	
	private int dataAvailableCounter = 0;
	
	/**
	 * dataAvailable is still false right after connectToDevice, because that method only posts
	 * work to the UI thread. So the retry timer starts in both branches.
	 */
	public BLEHrDevice(Activity context, BluetoothLeService bleService,
			String remoteBLEAddress, boolean connect) {
		
		ctx = context;
		mBluetoothLeService = bleService;
		address = remoteBLEAddress;
		final BluetoothManager bluetoothManager = (BluetoothManager) ctx
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Handler() binds to the calling thread's looper, so the constructor must run on a thread
		// that has one, such as the main thread.
		mHandler = new Handler();
		if (connect) {
			connectToDevice();
			if (!dataAvailable)
				callTimerTask();
		} else
			callTimerTask();
	}

	/**
	 * If connect returns false, nothing is registered or counted, and the next timer tick simply
	 * tries again.
	 */
	private void connectToDevice() {
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() { 
				// try to connect to gatt service
				if (mBluetoothLeService != null && address != null) {
					final boolean result = mBluetoothLeService.connect(address);
					if (result) {
						Log.d(TAG, "Connect request result=" + result);
						if (!receiverRegistered) {
							ctx.registerReceiver(mGattUpdateReceiver,
									makeGattUpdateIntentFilter());
							receiverRegistered = true;
						}
						countAttemptsToConnect++;
						Log.d(TAG, "after register receiver. countAttemptsToConnect:"
								+ countAttemptsToConnect);
					}
				}			
			}
		});
	}

	/**
	 * Clearing dataAvailable first makes an already queued characteristicsRunnable stop re-posting
	 * itself. The IllegalArgumentException from unregisterReceiver is ignored, so close also works
	 * when the receiver was never registered or was already removed.
	 */
	@Override
	public void close() {
		Log.d(TAG, "Close BLE device..");
		dataAvailable = false;
		if (deviceConnectTimer != null) {
			deviceConnectTimer.cancel();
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
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
		}
		
	}

	/**
	 * Any earlier timer is cancelled, so only one retry loop runs. The Timer thread has no looper,
	 * so each tick posts to a Handler on the calling thread, and the dataAvailable check and
	 * connect happen there. The first tick runs at once, then one runs every 5000 ms. The timer
	 * keeps running after data arrives but does nothing, and it resumes connecting after a
	 * disconnect.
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
						if (!dataAvailable) {
							connectToDevice();
						}
					}
				});
			}
		};
		// retry connecting every TIMER_INTERVAL ms until data is available
		deviceConnectTimer.schedule(doAsynchronousTask, 0, TIMER_INTERVAL);
	}

	/**
	 * Starting a scan also schedules a stop after SCAN_PERIOD; passing false stops the scan at
	 * once.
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

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Only an exact address match counts; the scan is stopped and the connect is posted to
			// the main looper.
			if (address != null && device.getAddress().equals(address)) {
				scanLeDevice(false);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						connectToDevice();
					}
				});

			}
		}
	};

	/**
	 * These action strings must match the ones BluetoothLeService broadcasts, or onReceive never
	 * sees them.
	 */
	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	public boolean isDataAvailable() {
		return dataAvailable;
	}

	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mHrGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	/**
	 * Rebuilds the list on each discovery, with one inner list per service whose UUID equals the
	 * heart rate service. For example, services [generic access, heart rate] give a single inner
	 * list with the heart rate characteristics. dataAvailable is set even when no heart rate
	 * service matched; polling then just re-posts with nothing to read.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		String uuid = null;

		mHrGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			uuid = gattService.getUuid().toString();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
			Log.d(TAG, "service uuid: " + uuid);
			// Loops through available Characteristics.
			if (gattService.getUuid().toString()
					.equals(SampleGattAttributes.HEART_RATE_MEASUREMENT_SERVICE)) {
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					charas.add(gattCharacteristic);
				}
				mHrGattCharacteristics.add(charas);
			}
		}
		dataAvailable = true;
		get_Characteristic();
	}

	private Handler getCharacteristicsHandler = new Handler();
	private static final long GET_DATA_INTERVAL = 200;
	private static final long CALCULATE_DATA_INTERVAL = 1000;

	private Runnable characteristicsRunnable = new Runnable() {
		public void run() {
			get_Characteristic();
		}
	};

	/**
	 * Only the first collected service (index 0) is searched, and only for the first
	 * characteristic with the heart rate measurement UUID. A readable one has any active
	 * notification turned off and then gets a read request. A notifiable one gets notifications
	 * enabled and is remembered. So a read+notify characteristic is disabled, read and re-enabled
	 * on every 200 ms tick.
	 */
	private void get_Characteristic() {
		int iCnt = 0;
		int service_idx = 0;

		int charaProp = 0;

		if (dataAvailable) {
			if (mHrGattCharacteristics != null
					&& mHrGattCharacteristics.size() > 0) {
				for (iCnt = 0; iCnt < mHrGattCharacteristics.get(service_idx)
						.size(); iCnt++) {
					if (!mHrGattCharacteristics
							.get(service_idx)
							.get(iCnt)
							.getUuid()
							.toString()
							.equals(SampleGattAttributes.HEART_RATE_MEASUREMENT))
						continue;

					final BluetoothGattCharacteristic characteristic = mHrGattCharacteristics
							.get(service_idx).get(iCnt);
					charaProp = characteristic.getProperties();

					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
						// If there is an active notification on a
						// characteristic, clear it first.
						if (mNotifyCharacteristic != null) {
							mBluetoothLeService.setCharacteristicNotification(
									mNotifyCharacteristic, false);
							mNotifyCharacteristic = null;
						}
						mBluetoothLeService.readCharacteristic(characteristic);
					}
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						mNotifyCharacteristic = characteristic;
						mBluetoothLeService.setCharacteristicNotification(
								characteristic, true);
					}
					break;
				}
			}
			// Re-posts whenever dataAvailable is true, even when the list is empty; the loop ends
			// only when close or a disconnect clears the flag.
			getCharacteristicsHandler.postDelayed(characteristicsRunnable,
					GET_DATA_INTERVAL);
		}
	}

	private int curHeartRate = 0;
	public final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()	
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action))
			{
				Log.d(TAG, "from connected gatt: " + address);
				countAttemptsToConnect = 0;
			}
			else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action))
			{
				// After a session that delivered data, the receiver is removed and
				// receiverRegistered is cleared, so the next accepted connect from the timer
				// registers it again.
				if (dataAvailable && ctx != null)
				{
					try
					{
						ctx.unregisterReceiver(mGattUpdateReceiver);
						receiverRegistered = false;
					}
					catch (IllegalArgumentException e)
					{
					}
				}
				if (dataAvailable)
				{
					dataAvailable = false;
				}
			}
			else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
			{
				// Collect the heart rate characteristics of the discovered services.
				displayGattServices(mBluetoothLeService.getSupportedGattServices());
			}
			else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
			{
				dataAvailableCounter = 0;
				try
				{
					// EXTRA_DATA must be a decimal string; a missing or non-numeric extra makes
					// parseInt throw NumberFormatException, and the previous heart rate is kept.
					curHeartRate = Integer.parseInt(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
				}
				catch (NumberFormatException e)
				{
					
				}

			}
		}                                                    
	};

	/**
	 * Returns 0 until the first reading, then the last parsed value, which is also kept after a
	 * disconnect.
	 */
	public int getHeartRate () {
		return curHeartRate;
	}
}
