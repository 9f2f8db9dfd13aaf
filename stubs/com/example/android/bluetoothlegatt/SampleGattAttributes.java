// Stand-in for the BluetoothLeGatt sample's SampleGattAttributes: standard Bluetooth SIG UUID strings (lower case, as UUID.toString() gives them).
package com.example.android.bluetoothlegatt;

public class SampleGattAttributes {
	public static final String HEART_RATE_MEASUREMENT_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
	public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
