// Stand-in for the ala_ble cycling-computer LE service, written from its callers (devices/BLECycDevice): the
// BluetoothLeService GATT service (com.example.bluetooth.le.* broadcasts, text frames in EXTRA_DATA) plus the public
// settings/live fields the device fills and writeCharacteristicPage1, which encodes the live fields as page 1.
package ala_ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.example.android.bluetoothlegatt.BluetoothLeService;

public class BluetoothLeService_cyc extends BluetoothLeService {
	private static final String TAG = "BluetoothLeService_cyc";

	// user settings
	public int int_gender, int_birthday_year, int_birthday_month, int_birthday_day, int_height, int_weight, int_unit,
			int_max_heart_rate, i_age;
	public boolean b_heart_rate_alarm, b_heart_rate_sensor, b_cycling_sensor, b_auto_lap;
	public int i_wheel_size, i_auto_lap_distance;
	// targets
	public int i_target_mode_idx, i_target_heart_rate_zone_Max, i_target_heart_rate_zone_Min, i_target_distance,
			i_target_duration, i_target_calories;
	// time and display
	public boolean b_time_sync, b_display_trip_time, b_display_trip_distance, b_display_calories, b_display_gradient,
			b_display_altitude;
	public int i_time_display_mode, i_time_system;
	// live data (page 1)
	public boolean b_UNIT, b_PauseFlg, b_StopFlg;
	public byte u8_BPM, u8_Trip_Hour, u8_Trip_Min, u8_Trip_Sec;
	public int i32_Speed, i32_Dist, i32_KCAL;
	public short i16_Altitude;

	public class LocalBinder extends Binder {
		public BluetoothLeService_cyc getService() {
			return BluetoothLeService_cyc.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Page 1, 17 bytes little-endian: [0] page number 1, [1] flags (bit0 imperial units, bit1 pause, bit2 stop),
	 * [2] heart rate, [3-4] speed, [5-8] distance, [9-10] kcal, [11] hours, [12] minutes, [13] seconds,
	 * [14-15] altitude, [16] XOR of bytes 0..15.
	 */
	private byte[] makePage1() {
		byte[] p = new byte[17];
		p[0] = 1;
		p[1] = (byte) ((b_UNIT ? 1 : 0) | (b_PauseFlg ? 2 : 0) | (b_StopFlg ? 4 : 0));
		p[2] = u8_BPM;
		put(p, 3, i32_Speed, 2);
		put(p, 5, i32_Dist, 4);
		put(p, 9, i32_KCAL, 2);
		p[11] = u8_Trip_Hour;
		p[12] = u8_Trip_Min;
		p[13] = u8_Trip_Sec;
		put(p, 14, i16_Altitude, 2);
		for (int i = 0; i < 16; i++) {
			p[16] ^= p[i];
		}
		return p;
	}

	private static void put(byte[] p, int off, int value, int n) {
		for (int i = 0; i < n; i++) {
			p[off + i] = (byte) (value >> (8 * i));
		}
	}

	public void writeCharacteristicPage1(BluetoothGattCharacteristic characteristic) {
		if (!writeCharacteristic(characteristic, makePage1())) {
			Log.d(TAG, "page 1 not written");
		}
	}
}
