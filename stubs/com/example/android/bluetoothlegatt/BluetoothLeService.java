// Stand-in for the BluetoothLeGatt sample's BluetoothLeService, written from its callers: a bound Service that keeps one
// BluetoothGatt connection (BluetoothManager / connectGatt / BluetoothGattCallback) and broadcasts
// <prefix>ACTION_GATT_CONNECTED / _DISCONNECTED / _SERVICES_DISCOVERED / ACTION_DATA_AVAILABLE with <prefix>EXTRA_DATA.
package com.example.android.bluetoothlegatt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * On an existing connection, connect() here runs service discovery again and returns its result,
 * while the sample only calls connect() again on the kept BluetoothGatt. Non-heart-rate values go
 * out as plain ISO-8859-1 text, while the sample sends that text followed by a newline and a hex
 * dump of the bytes.
 */
public class BluetoothLeService extends Service {
	private static final String TAG = "BluetoothLeService";

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	public static final String PREFIX = "com.example.bluetooth.le.";
	public static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";

	private static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);
	private static final UUID UUID_CCC = UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

	/** Prefix of the broadcast actions and extras; subclasses with other listeners pass their own. */
	protected final String prefix;
	protected BluetoothManager mBluetoothManager;
	protected BluetoothAdapter mBluetoothAdapter;
	protected String mBluetoothDeviceAddress;
	protected BluetoothGatt mBluetoothGatt;
	protected volatile int mConnectionState = STATE_DISCONNECTED;
	// characteristics whose notifications are enabled on the remote side (CCC descriptor written)
	private final Set<UUID> subscribed = new HashSet<UUID>();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	public BluetoothLeService() {
		this(PREFIX);
	}

	protected BluetoothLeService(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		close();
		super.onDestroy();
	}

	protected final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = STATE_CONNECTED;
				broadcastUpdate("ACTION_GATT_CONNECTED");
				Log.i(TAG, "Connected, discovering services: " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = STATE_DISCONNECTED;
				synchronized (subscribed) {
					subscribed.clear();
				}
				broadcastUpdate("ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED");
			} else {
				Log.w(TAG, "onServicesDiscovered status: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("ACTION_DATA_AVAILABLE", c, c.getValue());
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("ACTION_DATA_AVAILABLE", c, value);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			broadcastUpdate("ACTION_DATA_AVAILABLE", c, c.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
			broadcastUpdate("ACTION_DATA_AVAILABLE", c, value);
		}
	};

	private Intent newIntent(String action) {
		Intent intent = new Intent(prefix + action);
		intent.setPackage(getPackageName());
		return intent;
	}

	protected void broadcastUpdate(String action) {
		sendBroadcast(newIntent(action));
	}

	protected void broadcastUpdate(String action, BluetoothGattCharacteristic c, byte[] value) {
		Intent intent = newIntent(action);
		putData(intent, c, value == null ? new byte[0] : value);
		sendBroadcast(intent);
	}

	/** Puts the characteristic's value into the broadcast: heart rate as a decimal number, anything else as text. */
	protected void putData(Intent intent, BluetoothGattCharacteristic c, byte[] v) {
		String data;
		if (UUID_HEART_RATE_MEASUREMENT.equals(c.getUuid())) {
			// flags bit 0: heart rate value is UINT16 instead of UINT8
			boolean u16 = v.length > 0 && (v[0] & 0x01) != 0;
			data = v.length < (u16 ? 3 : 2) ? "" : String.valueOf(u16 ? uint(v, 1, 2) : uint(v, 1, 1));
		} else {
			// Unlike the sample, there is no hex dump here: the extra is only the bytes read as
			// ISO-8859-1 text.
			data = new String(v, StandardCharsets.ISO_8859_1);
		}
		intent.putExtra(prefix + "EXTRA_DATA", data);
	}

	/** Little-endian unsigned value of n bytes at off; 0 where the value is shorter. */
	protected static long uint(byte[] v, int off, int n) {
		long r = 0;
		for (int i = n - 1; i >= 0; i--) {
			r = (r << 8) | (off + i < v.length ? (v[off + i] & 0xff) : 0);
		}
		return r;
	}

	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			// The sample just calls mBluetoothGatt.connect() again in this case; this stub
			// rediscovers services on a live connection and treats a pending one as success.
			if (mConnectionState == STATE_CONNECTED) {
				// already connected: discover again so a newly registered listener hears about the services
				return mBluetoothGatt.discoverServices();
			}
			if (mConnectionState == STATE_CONNECTING) {
				return true;
			}
			if (mBluetoothGatt.connect()) {
				mConnectionState = STATE_CONNECTING;
				return true;
			}
			return false;
		}
		final BluetoothDevice device;
		try {
			device = mBluetoothAdapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Bad address: " + address);
			return false;
		}
		close();
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		if (mBluetoothGatt == null) {
			return false;
		}
		mBluetoothDeviceAddress = address;
		if (mConnectionState != STATE_CONNECTED) {
			mConnectionState = STATE_CONNECTING;
		}
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mBluetoothDeviceAddress = null;
		mConnectionState = STATE_DISCONNECTED;
		synchronized (subscribed) {
			subscribed.clear();
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}

	/**
	 * Turns local delivery on or off and, when enabling, writes the Client Characteristic Configuration descriptor
	 * once per connection (disabling writes it only if it was enabled).
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor d = characteristic.getDescriptor(UUID_CCC);
		if (d == null) {
			return;
		}
		synchronized (subscribed) {
			if (enabled == subscribed.contains(characteristic.getUuid())) {
				return;
			}
			// The sample writes the descriptor only for the heart rate measurement, always with
			// the notification value. Here any characteristic that has the descriptor is written
			// once per change of state, with the indication value when it has no notify property.
			byte[] value = !enabled ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
					: (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
					? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
			boolean ok;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				ok = mBluetoothGatt.writeDescriptor(d, value) == BluetoothStatusCodes.SUCCESS;
			} else {
				d.setValue(value);
				ok = mBluetoothGatt.writeDescriptor(d);
			}
			if (ok) {
				if (enabled) {
					subscribed.add(characteristic.getUuid());
				} else {
					subscribed.remove(characteristic.getUuid());
				}
			}
		}
	}

	/** Writes value to the characteristic with its own write type. */
	protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (mBluetoothGatt == null) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return mBluetoothGatt.writeCharacteristic(characteristic, value, characteristic.getWriteType()) == BluetoothStatusCodes.SUCCESS;
		}
		characteristic.setValue(value);
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}
}
