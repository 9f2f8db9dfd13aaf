// Stand-in for the BlueFlyVario connection service, written from its callers (MainActivity): connects to the vario over
// RFCOMM SPP, reads its text lines ("PRS <pressure in Pa, hex>") into a KalmanFilteredAltitude and reports its state to
// the given handler as MESSAGE_SERVICE_STATE_CHANGE (arg1: 0 none, 2 connecting, 3 connected, 4 connected with pressure).
package com.bfv;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bfv.model.KalmanFilteredAltitude;
import com.cyrotia.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BFVService {
	private static final String TAG = "BFVService";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_CONNECTEDANDPRESSURE = 4;

	private final Context context;
	private final Handler handler;
	private final KalmanFilteredAltitude alt;
	private BFVLocationManager bfvLocationManager;
	private Worker worker;
	private volatile int state = STATE_NONE;

	public BFVService(Context context, Handler handler, KalmanFilteredAltitude alt) {
		this.context = context;
		this.handler = handler;
		this.alt = alt;
	}

	public synchronized void connect(BluetoothDevice device) {
		stop();
		worker = new Worker(device);
		setState(STATE_CONNECTING);
		worker.start();
	}

	public synchronized void stop() {
		if (worker != null) {
			worker.cancel();
			worker = null;
		}
		if (state != STATE_NONE) {
			setState(STATE_NONE);
		}
	}

	public boolean hasPressure() {
		return state == STATE_CONNECTEDANDPRESSURE;
	}

	public BFVLocationManager getBfvLocationManager() {
		return bfvLocationManager;
	}

	public void setUpLocationManager() {
		if (bfvLocationManager == null) {
			bfvLocationManager = new BFVLocationManager(context, alt);
			bfvLocationManager.start();
		}
	}

	private void setState(int newState) {
		state = newState;
		if (handler != null) {
			handler.obtainMessage(MainActivity.MESSAGE_SERVICE_STATE_CHANGE, newState, -1).sendToTarget();
		}
	}

	private void send(int what, String key, String text) {
		if (handler != null) {
			Message msg = handler.obtainMessage(what);
			Bundle b = new Bundle();
			b.putString(key, text);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	private class Worker extends Thread {
		private final BluetoothDevice device;
		private volatile BluetoothSocket socket;
		private volatile boolean cancelled = false;

		Worker(BluetoothDevice device) {
			this.device = device;
		}

		void cancel() {
			cancelled = true;
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			try {
				socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
			} catch (IOException | SecurityException e) {
				Log.w(TAG, "connect failed: " + e);
				finish("Unable to connect device");
				return;
			}
			if (cancelled) {
				return;
			}
			send(MainActivity.MESSAGE_DEVICE_NAME, MainActivity.DEVICE_NAME, device.getName());
			setState(STATE_CONNECTED);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				String line;
				while (!cancelled && (line = reader.readLine()) != null) {
					readLine(line.trim());
				}
				finish("Device connection was lost");
			} catch (IOException e) {
				finish("Device connection was lost");
			}
		}

		private void readLine(String line) {
			if (!line.startsWith("PRS ")) {
				return;
			}
			try {
				int pa = Integer.parseInt(line.substring(4).trim(), 16);
				alt.addPressure(pa, System.nanoTime() / 1e9);
				if (state != STATE_CONNECTEDANDPRESSURE && alt.hasPressure()) {
					setState(STATE_CONNECTEDANDPRESSURE);
				}
			} catch (NumberFormatException e) {
			}
		}

		private void finish(String message) {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			}
			if (!cancelled) {
				send(MainActivity.MESSAGE_TOAST, MainActivity.TOAST, message);
				setState(STATE_NONE);
			}
		}
	}
}
