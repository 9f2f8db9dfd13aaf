// Stand-in for the BlueFlyVario device picker, written from its callers (PrefsFragment, MainActivity): lists bonded and
// newly discovered classic Bluetooth devices in a ListView built in code and returns the picked one's address as
// EXTRA_DEVICE_ADDRESS.
package com.bfv;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	private static final int REQUEST_PERMISSIONS = 1;

	private BluetoothAdapter mBtAdapter;
	private final ArrayList<String> addresses = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private Button scanButton;
	private boolean receiverRegistered = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null) {
					addDevice(device);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				scanButton.setEnabled(true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBtAdapter = manager == null ? null : manager.getAdapter();
		if (mBtAdapter == null) {
			finish();
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				cancelDiscovery();
				Intent data = new Intent();
				data.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		scanButton = new Button(this);
		scanButton.setText("Scan for devices");
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (mBtAdapter.isDiscovering()) {
						mBtAdapter.cancelDiscovery();
					}
					if (mBtAdapter.startDiscovery()) {
						scanButton.setEnabled(false);
					}
				} catch (SecurityException e) {
				}
			}
		});
		root.addView(scanButton);
		setContentView(root);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);
		receiverRegistered = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_PERMISSIONS);
		} else {
			listBonded();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (int r : grantResults) {
			if (r != PackageManager.PERMISSION_GRANTED) {
				finish();
				return;
			}
		}
		listBonded();
	}

	private void listBonded() {
		try {
			for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
				addDevice(device);
			}
		} catch (SecurityException e) {
		}
	}

	private void addDevice(BluetoothDevice device) {
		if (addresses.contains(device.getAddress())) {
			return;
		}
		addresses.add(device.getAddress());
		String name = device.getName();
		adapter.add((name == null ? "?" : name) + "\n" + device.getAddress());
	}

	private void cancelDiscovery() {
		try {
			mBtAdapter.cancelDiscovery();
		} catch (SecurityException e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			cancelDiscovery();
		}
		if (receiverRegistered) {
			unregisterReceiver(mReceiver);
		}
	}
}
