// Stand-in for the ala_ble cadence-sensor LE service, written from its callers: the BluetoothLeService GATT service with its
// own binder and its own broadcast prefix ("ala_ble.csc.").
package ala_ble;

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
}
