// Stand-in for the ala_ble watch LE service, written from its callers (devices/BLEWatchDevice): same fields, broadcasts
// and page-1 writer as BluetoothLeService_cyc (the watch leaves the cycling-only fields unset), with its own binder.
package ala_ble;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BluetoothLeService_wat extends BluetoothLeService_cyc {
	public class LocalBinder extends Binder {
		public BluetoothLeService_wat getService() {
			return BluetoothLeService_wat.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
