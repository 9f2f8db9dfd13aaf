// Stand-in for the BluetoothLeGatt sample's DeviceScanActivity, written from its callers (PrefsFragment, MainActivity):
// scans for LE devices with BluetoothAdapter.startLeScan, lists them in a ListView built in code and returns the picked
// one as "device.name" / "device.address" plus the "device.type" it was started with.
package com.example.android.bluetoothlegatt;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The sample is a ListActivity with its own list adapter and a Scan/Stop menu. This stub builds a
 * plain list and a button in code.
 */
public class DeviceScanActivity extends Activity {
	public static final String EXTRAS_DEVICE_NAME = "device.name";
	public static final String EXTRAS_DEVICE_ADDRESS = "device.address";
	public static final String EXTRAS_DEVICE_TYPE = "device.type";

	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_PERMISSIONS = 2;
	private static final long SCAN_PERIOD = 10000;

	private BluetoothAdapter mBluetoothAdapter;
	private final Handler mHandler = new Handler();
	private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> adapter;
	private Button scanButton;
	private boolean mScanning;

	private final Runnable stopScan = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(false);
		}
	};

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (BluetoothDevice d : devices) {
						if (d.getAddress().equals(device.getAddress())) {
							return;
						}
					}
					devices.add(device);
					String name = device.getName();
					adapter.add((name == null || name.length() == 0 ? "?" : name) + "\n" + device.getAddress());
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		if (mBluetoothAdapter == null || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "Bluetooth LE is not supported", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		scanButton = new Button(this);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mScanning) {
					scanLeDevice(false);
				} else {
					devices.clear();
					adapter.clear();
					scanLeDevice(true);
				}
			}
		});
		root.addView(scanButton);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a device returns it as the activity result and finishes, while the
				// sample starts its device control screen with the name and address.
				BluetoothDevice device = devices.get(position);
				scanLeDevice(false);
				Intent data = new Intent();
				data.putExtra(EXTRAS_DEVICE_NAME, device.getName());
				data.putExtra(EXTRAS_DEVICE_ADDRESS, device.getAddress());
				data.putExtra(EXTRAS_DEVICE_TYPE, getIntent().getStringExtra(EXTRAS_DEVICE_TYPE));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		updateButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mBluetoothAdapter == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_PERMISSIONS);
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
			return;
		}
		scanLeDevice(true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (int r : grantResults) {
			if (r != PackageManager.PERMISSION_GRANTED) {
				finish();
				return;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This only stops the scan and keeps the found devices, while the sample also clears its
		// list here.
		scanLeDevice(false);
	}

	private void scanLeDevice(boolean enable) {
		if (enable && !mScanning) {
			mHandler.postDelayed(stopScan, SCAN_PERIOD);
			mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else if (!enable && mScanning) {
			mHandler.removeCallbacks(stopScan);
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		updateButton();
	}

	private void updateButton() {
		if (scanButton != null) {
			scanButton.setText(mScanning ? "Stop" : "Scan");
		}
	}
}
