// Stand-in for the ala_ble cadence-sensor LE service, written from its callers: the BluetoothLeService GATT service with its
// own binder and its own broadcast prefix ("ala_ble.csc."); a Cycling Speed and Cadence measurement (0x2A5B) is put into
// EXTRA_DATA as "wheelRevs,wheelEventTime,crankRevs,crankEventTime" (-1 where the sensor does not send the pair).
package ala_ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.example.android.bluetoothlegatt.BluetoothLeService;

public class BluetoothLeService_csc extends BluetoothLeService {
	public static final String PREFIX = "ala_ble.csc.";
	public static final String CSC_SERVICE = "00001816-0000-1000-8000-00805f9b34fb";
	public static final String CSC_MEASUREMENT = "00002a5b-0000-1000-8000-00805f9b34fb";

	public class LocalBinder extends Binder {
		public BluetoothLeService_csc getService() {
			return BluetoothLeService_csc.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	public BluetoothLeService_csc() {
		super(PREFIX);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	protected void putData(Intent intent, BluetoothGattCharacteristic c, byte[] v) {
		if (!CSC_MEASUREMENT.equals(c.getUuid().toString()) || v.length < 1) {
			super.putData(intent, c, v);
			return;
		}
		// flags bit 0: wheel revolutions (uint32) + last wheel event time (uint16, 1/1024 s) present;
		// bit 1: crank revolutions (uint16) + last crank event time (uint16, 1/1024 s) present
		int off = 1;
		long wheelRevs = -1, wheelTime = -1, crankRevs = -1, crankTime = -1;
		if ((v[0] & 0x01) != 0 && v.length >= off + 6) {
			wheelRevs = uint(v, off, 4);
			wheelTime = uint(v, off + 4, 2);
			off += 6;
		}
		if ((v[0] & 0x02) != 0 && v.length >= off + 4) {
			crankRevs = uint(v, off, 2);
			crankTime = uint(v, off + 2, 2);
		}
		intent.putExtra(prefix + "EXTRA_DATA", wheelRevs + "," + wheelTime + "," + crankRevs + "," + crankTime);
	}
}
