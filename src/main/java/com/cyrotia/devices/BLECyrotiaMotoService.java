package com.cyrotia.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.example.android.bluetoothlegatt.BluetoothLeService;

/**
 * GATT service of the Cyrotia Moto sensor. Broadcasts com.cyrotia.devices.ACTION_* and decodes the measurement
 * characteristic into the EXTRA_DATA_* integers BLECyrotiaMotoDevice reads. Measurement layout, little-endian:
 * [0-1] packet counter, [2-5] pressure Pa, [6-7] temperature, [8-9] CHT, [10-11] EGT (signed, 0.1 degree),
 * [12-13] RPM, [14] humidity %, [15] voltage (0.1 V).
 */
public class BLECyrotiaMotoService extends BluetoothLeService {
	public static final String PREFIX = "com.cyrotia.devices.";
	private static final String MEASUREMENT = "3550b8d2-d38a-11e4-b9d6-1681e6b88ec1";

	public class LocalBinder extends Binder {
		public BLECyrotiaMotoService getService() {
			return BLECyrotiaMotoService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	public BLECyrotiaMotoService() {
		super(PREFIX);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	protected void putData(Intent intent, BluetoothGattCharacteristic c, byte[] v) {
		if (!MEASUREMENT.equals(c.getUuid().toString()) || v.length < 6) {
			super.putData(intent, c, v);
			return;
		}
		intent.putExtra(PREFIX + "EXTRA_DATA_COUNTER", (int) uint(v, 0, 2));
		intent.putExtra(PREFIX + "EXTRA_DATA_PRESSURE", (int) uint(v, 2, 4));
		intent.putExtra(PREFIX + "EXTRA_DATA_TEMPERATURE", (int) (short) uint(v, 6, 2));
		intent.putExtra(PREFIX + "EXTRA_DATA_CHT", (int) (short) uint(v, 8, 2));
		intent.putExtra(PREFIX + "EXTRA_DATA_EGT", (int) (short) uint(v, 10, 2));
		intent.putExtra(PREFIX + "EXTRA_DATA_RPM", (int) uint(v, 12, 2));
		intent.putExtra(PREFIX + "EXTRA_DATA_HUMIDITY", (int) uint(v, 14, 1));
		intent.putExtra(PREFIX + "EXTRA_DATA_VLT", (int) uint(v, 15, 1));
	}
}
