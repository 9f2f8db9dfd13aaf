/*
 * Drives the settings tab and the Bluetooth sensor features end to end under Robolectric, tapping
 * preference rows as a user would and answering the dialogs and scan screens they open. BLE
 * sensors are played by Peripheral objects: they answer the scan callbacks the app registers,
 * accept its GATT connection with one discoverable service, and push notifications into the app's
 * GATT callback. Serial sensors are fed through the RFCOMM socket's input stream. setUp makes
 * Bluetooth present, permitted and on before every test. Results are read back from on-screen
 * texts, the local database, the shadow queues of started and stopped services, and the local
 * server's per-user state.
 */
package com.cyrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotia.fragments.PrefsFragment;
import com.example.android.bluetoothlegatt.BluetoothLeService;
import com.example.android.bluetoothlegatt.DeviceScanActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Settings tab and the sensors switched on there, the devices played through the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
	@After
	public void finish() {
		Host.finish();
	}

	/**
	 * Descriptor added to every Peripheral characteristic; subscribed() treats a nonzero first
	 * byte of its value as the app having switched notifications on.
	 */
	static final String CCC = "00002902-0000-1000-8000-00805f9b34fb";

	private SharedPreferences prefs;
	private BluetoothAdapter adapter;

	/**
	 * Runs before each test, so every Peripheral and every pairing sees BLE reported as a system
	 * feature, scan and connect granted, and the adapter enabled.
	 */
	@Before
	public void setUp() {
		shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(Host.app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		adapter = ((BluetoothManager) Host.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// The same default store the settings fragment writes to, as the gps.timeout check reads
		// the tapped value back from it.
		prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	@Test
	public void settingsShowAndSendChanges() throws Exception {
		// The user id keys the server-side state read later to see which settings arrived.
		String userId = Host.login().getUserId();
		MainActivity main = Host.startMain();
		PrefsFragment settings = openSettings(main);
		assertEquals(prefs.getString("profile.info.login", null), settings.findPreference("profile.info.login").getSummary());
		assertEquals(main.getResources().getStringArray(R.array.pref_parameters_align_entries)[0],
				settings.findPreference("parameters.align").getSummary());

		// "let the screen turn off" off and on again: the full wake lock taken for off is released
		tap(settings, "screen");
		// Kept from the first tap, so after the second tap the check can tell that this lock was
		// released and that a lock is held again.
		android.os.PowerManager.WakeLock full = main.wl;
		tap(settings, "screen");
		assertTrue(main.wl.isHeld() && !full.isHeld());

		// A value with units is refused: the summary keeps showing 10 and an error dialog with the
		// seconds message is the latest one.
		enterText(settings, "send.time.interval", "25 s");
		assertEquals("10", settings.findPreference("send.time.interval").getSummary());
		assertEquals(main.getString(R.string.message_error_seconds_error),
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		enterText(settings, "send.time.interval", "25");
		tap(settings, "speed.measure");
		ListView list = ((AlertDialog) dialog(settings).getDialog()).getListView();
		// Position 1 is the second entry in the list, which the summary check below shows as
		// knots.
		list.performItemClick(list.getChildAt(1), 1, 1);
		tap(settings, "autopause.enabled");
		Host.idle(100);

		assertEquals("25", settings.findPreference("send.time.interval").getSummary());
		assertEquals(main.getString(R.string.knot), settings.findPreference("speed.measure").getSummary());
		assertTrue(settings.findPreference("autopause.value").isEnabled());
		// The settings reach the server asynchronously, so this polls until all three changed
		// values are in the user's stored settings.
		Host.waitFor(() -> {
			JSONObject s = CyrotiaServerState.settings(userId);
			return "25".equals(s.optString("send.time.interval")) && "knot".equals(s.optString("speed.measure"))
					&& "true".equals(s.optString("autopause.enabled"));
		});

		// the log service's process ends: a new GPS interval is still taken and kept for its restart
		Host.logServiceGone();
		tap(settings, "gps.timeout");
		list = ((AlertDialog) dialog(settings).getDialog()).getListView();
		// Position 2 is the third entry; it is asserted below to store "5" and show "5 s" even
		// though the log service is gone.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Host.idle(50);
		assertEquals("5", prefs.getString("gps.timeout", null));
		assertEquals("5 s", settings.findPreference("gps.timeout").getSummary());
	}

	@Test
	public void heartRateSensorFeedsTiles() {
		Host.login();
		// The walk screen's tiles start with the heart-rate ones. Training is on, with zone 2
		// chosen, so the beep checks further down have a zone to compare the pulse with.
		prefs.edit().putString("main.screen.indexes.walk", "HR_ZEPHYR,HR_MAX,HR_AVG,CAL,NONE,TRACK_TIME,TIME")
				.putString("cardio.zones", "190,170,150,130,110").putBoolean(Host.app().getString(R.string.key_training), true)
				.putBoolean(Host.app().getString(R.string.key_training_beep), true)
				.putString(Host.app().getString(R.string.key_training_sp_time), "2")
				.putString(Host.app().getString(R.string.key_training_hr_zone), "training_zone2").commit(); // 130-150
		MainActivity main = Host.startMain();
		// Its address and name are what the pairing assertions read back from prefs and from the
		// switch summary.
		Peripheral hr = new Peripheral("00:11:22:33:44:55", "Polar H7", "0000180d-0000-1000-8000-00805f9b34fb",
				"00002a37-0000-1000-8000-00805f9b34fb");
		PrefsFragment settings = openSettings(main);

		tap(settings, "sensors.ble.hr");
		pair(main, hr);
		assertEquals("00:11:22:33:44:55", prefs.getString("sensors.ble.hr.device.address", null));
		assertEquals("Polar H7", settings.findPreference("sensors.ble.hr").getSummary());
		// at the first pairing no address was known when the switch went on: switched off and on again
		tap(settings, "sensors.ble.hr");
		// Takes the scan screen started by this tap off the queue, so it is not mistaken for a
		// later pairing request.
		shadowOf(main).getNextStartedActivity();
		Host.bind(com.example.android.bluetoothlegatt.BluetoothLeService.class);
		tap(settings, "sensors.ble.hr");
		assertStarted(com.example.android.bluetoothlegatt.BluetoothLeService.class);

		// notify() asserts a live subscription, so this waits until the app has enabled
		// notifications on the measurement characteristic.
		hr.waitSubscribed("00002a37-0000-1000-8000-00805f9b34fb");
		// The tile is then expected to show 142, and the same value is looked for in the log table
		// once recording runs.
		hr.notify("00002a37-0000-1000-8000-00805f9b34fb", new byte[] {0, (byte) 142});
		main.findViewById(R.id.tab_indexes).performClick();
		Host.idle(1500);
		assertTrue(texts(main.getCurrentFragment().getView()).contains("142"));

		// Starts recording, so fixes from here on write point rows that can carry the heart rate.
		main.getCurrentFragment().getStartStopBtn().performClick();
		Host.idle(200);
		android.database.sqlite.SQLiteDatabase db = new DatabaseHelper(main).getReadableDatabase();
		// Feeds at most ten fixes, one simulated second apart, stopping as soon as a log row holds
		// hr 142; the assertion after the loop fails if ten were not enough.
		for (int i = 0; i < 10 && !hasRow(db, "select hr from log where hr = 142"); i++) {
			feedLocation(main, i);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		}
		assertTrue(hasRow(db, "select hr from log where hr = 142"));
		db.close();
		// training: no beep inside the heart-rate zone, the "too fast" beep above it
		SoundPool sounds = (SoundPool) org.robolectric.util.ReflectionHelpers.getField(main.getLogService(), "soundPool");
		for (int i = 10; i < 20; i++) {
			// At the halfway point, five fixes at 142 inside zone 2 (130-150) must have played
			// neither beep; the zone then moves to 110-130, so the last five fixes are above it.
			if (i == 15) {
				assertTrue(shadowOf(sounds).getResourcePlaybacks(R.raw.beep_01a).isEmpty());
				assertTrue(shadowOf(sounds).getResourcePlaybacks(R.raw.beep_02).isEmpty());
				prefs.edit().putString(Host.app().getString(R.string.key_training_hr_zone), "training_zone1").commit(); // 110-130
			}
			feedLocation(main, i);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		}
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.beep_01a));

		// switched off: the device is let go and the service stopped
		openSettings(main);
		// Looked up by the same tag openSettings uses, since its return value was not kept.
		tap((PrefsFragment) main.getSupportFragmentManager().findFragmentByTag(PrefsFragment.class.getName()), "sensors.ble.hr");
		// Switching off must stop the BLE service first in the stopped-service queue and leave the
		// peripheral's GATT disconnected.
		assertEquals(com.example.android.bluetoothlegatt.BluetoothLeService.class.getName(),
				shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(!shadowOf(hr.gatt).isConnected());
	}

	@Test
	public void bikeComputerAndWatchGetLiveData() {
		Host.login();
		MainActivity main = Host.startMain();
		// This fix sets the altitude to 321 m, the value checked later in the bike computer's
		// page.
		feedLocation(main, 0);
		PrefsFragment settings = openSettings(main);
		Peripheral cyc = new Peripheral("00:11:22:33:44:66", "Cyclaid", "0000ff0b-0000-1000-8000-00805f9b34fb",
				"0000ff0c-0000-1000-8000-00805f9b34fb", "0000ff0e-0000-1000-8000-00805f9b34fb");
		Peripheral watch = new Peripheral("00:11:22:33:44:77", "Watch", "0000ff06-0000-1000-8000-00805f9b34fb",
				"0000ff07-0000-1000-8000-00805f9b34fb", "0000ff09-0000-1000-8000-00805f9b34fb");

		// The bound instance is kept so the height field can be read after the payloads are sent.
		ala_ble.BluetoothLeService_cyc cycService = Host.bind(ala_ble.BluetoothLeService_cyc.class);
		tap(settings, "sensors.ble.cyclaid");
		assertStarted(ala_ble.BluetoothLeService_cyc.class);
		pair(main, cyc);
		assertEquals("Cyclaid", settings.findPreference("sensors.ble.cyclaid").getSummary());
		cyc.waitSubscribed("0000ff0c-0000-1000-8000-00805f9b34fb");
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// page 1 of the bike computer carries the altitude the log service got (321 m) in bytes 14-15
		byte[] page = cyc.written("0000ff0e-0000-1000-8000-00805f9b34fb");
		assertEquals(1, page[0]);
		// Little-endian 16-bit value: 321 is 0x141, so byte 14 holds 0x41 (65) and byte 15 holds
		// 1, giving 65 | 256 = 321.
		assertEquals(321, (page[14] & 0xff) | (page[15] << 8));
		// a short or broken payload is dropped; a whole one hands the user settings to the service for their sync
		for (String data : new String[] {"<CYC", "<CYC>0,4,0;", "<CYC>0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0;"}) {
			cyc.notify("0000ff0c-0000-1000-8000-00805f9b34fb", data.getBytes());
		}
		assertEquals(160, cycService.int_height);

		Host.bind(ala_ble.BluetoothLeService_wat.class);
		tap(settings, "sensors.ble.watch");
		assertStarted(ala_ble.BluetoothLeService_wat.class);
		pair(main, watch);
		// the watch connects only when found by its scan, which starts with the device at the next switch-on
		tap(settings, "sensors.ble.watch");
		shadowOf(main).getNextStartedActivity();
		tap(settings, "sensors.ble.watch");
		shadowOf(main).getNextStartedActivity();
		// The watch is found only by a scan, so the peripheral answers the scan callbacks the last
		// switch-on registered.
		watch.advertise(adapter);
		watch.waitSubscribed("0000ff07-0000-1000-8000-00805f9b34fb");
		// A second fix, moving at 2 m/s, is what the watch page below carries.
		feedLocation(main, 1);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// the watch gets the speed (2 m/s = 7.2 km/h, in tenths) but no altitude
		page = watch.written("0000ff09-0000-1000-8000-00805f9b34fb");
		assertEquals(1, page[0]);
		// 7.2 km/h in tenths is 72, so byte 3 holds 72 and byte 4 holds 0.
		assertEquals(72, page[3] + (page[4] << 8));

		// short and broken frames are dropped; after its finish frame, which the app asked for, the watch is let go
		for (String data : new String[] {"<WAT", "<WAT>0,4;", "<WAT>0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0;",
				"<WAT>0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0;"}) {
			watch.notify("0000ff07-0000-1000-8000-00805f9b34fb", data.getBytes());
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		}
		assertTrue(!shadowOf(watch.gatt).isConnected());
		// the bike computer switched off: its device no longer listens to the Bluetooth service
		BroadcastReceiver cycReceiver = main.getBLECycDevice().mGattUpdateReceiver;
		tap(settings, "sensors.ble.cyclaid");
		assertTrue(!shadowOf(Host.app()).getReceiversForIntent(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE))
				.contains(cycReceiver));
	}

	@Test
	public void sputnikGivesClimbAndHeightGained() throws Exception {
		// The only bonded device, named so the sensor object can find it among the bonded ones.
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:CC");
		shadowOf(device).setName("Cyrotia");
		shadowOf(adapter).setBondedDevices(new java.util.HashSet<BluetoothDevice>(java.util.Collections.singleton(device)));
		com.cyrotia.devices.CyrotiaSputnik sputnik = new com.cyrotia.devices.CyrotiaSputnik();
		// Waits until the sensor reports data available before any line is written to its link.
		Host.waitFor(sputnik::isDataAvailable);
		// Bytes written here arrive on the socket's input stream, which is what the app reads as
		// incoming serial data.
		java.io.OutputStream link = shadowOf(device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
		// serial number, pressure (Pa), temperature (K), voltage: 12 Pa less, about 1 m higher, every 1.5 s
		long[] at = new long[3];
		for (int i = 0; i < 3; i++) {
			// Each write is timed, so the expected climb uses the real time between the first and
			// the third line.
			at[i] = System.currentTimeMillis();
			link.write(("S1," + (95000 - 12 * i) + ",290,3.7\n").getBytes());
			link.flush();
			Host.idle(1500);
		}
		float climb = sputnik.getVario();
		float gained = sputnik.getRelAlt();
		sputnik.closeBT();
		// Expected gain from the barometric height formula between the first and last pressures,
		// 95000 and 94976 Pa; that is about 2.1 m.
		double rise = 44330 * (Math.pow(95000 / 101325.0, 0.190295) - Math.pow(94976 / 101325.0, 0.190295));
		assertEquals(rise, gained, 0.5);
		// Metres over milliseconds times 1000 gives m/s: about 2.1 m over about 3000 ms (two 1.5 s
		// idles) is about 0.7 m/s.
		assertEquals(rise * 1000 / (at[2] - at[0]), climb, 0.2);
	}

	@Test
	public void motoSensorFeedsTilesAndMotoLog() throws Exception {
		String userId = Host.login().getUserId();
		// The walk screen shows the engine tiles, so the packet's values can be found as text.
		prefs.edit().putString("main.screen.indexes.walk", "CHT,EGT,RPM,VLT,NONE,TRACK_TIME,TIME").commit();
		MainActivity main = Host.startMain();
		PrefsFragment settings = openSettings(main);
		String measurement = "3550b8d2-d38a-11e4-b9d6-1681e6b88ec1";
		Peripheral moto = new Peripheral("00:11:22:33:44:88", "Moto", "00001800-0000-1000-8000-00805f9b34fb", measurement);

		tap(settings, "sensors.ble.cyrotia.moto");
		pair(main, moto);
		// paired: the next taps ask first whether to search for another device (no), off and on again
		Host.bind(com.cyrotia.devices.BLECyrotiaMotoService.class);
		tap(settings, "sensors.ble.cyrotia.moto");
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		tap(settings, "sensors.ble.cyrotia.moto");
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		assertStarted(com.cyrotia.devices.BLECyrotiaMotoService.class);

		moto.waitSubscribed(measurement);
		// packet 1: 95000 Pa, 25.3 C, CHT 150.0, EGT 600.0, 5000 rpm, 40 %, 2.5 V
		moto.notify(measurement, new byte[] {1, 0, 0x18, 0x73, 0x01, 0, (byte) 253, 0, (byte) 0xdc, 0x05, 0x70, 0x17,
				(byte) 0x88, 0x13, 40, 25});
		main.findViewById(R.id.tab_indexes).performClick();
		Host.idle(1500);
		// Texts are gathered from the whole fragment view, so the check does not depend on which
		// tile shows which value.
		assertTrue(texts(main.getCurrentFragment().getView()).containsAll(java.util.Arrays.asList("150", "600", "5000", "70", "%")));
		// The server's moto log for the user must get a line with the packet's values, in the
		// order listed in the packet comment above.
		Host.waitFor(() -> server.CyrotiaServer.userState(userId).getJSONArray("moto_log").toString()
				.contains("1. 95000.0;25.3;150.0;600.0;5000;40"));
	}

	@Test
	public void cadenceAndPedometerSwitchesStartTheirServices() {
		Host.login();
		MainActivity main = Host.startMain();
		PrefsFragment settings = openSettings(main);
		String csc = "00002a5b-0000-1000-8000-00805f9b34fb";
		Peripheral cadence = new Peripheral("00:11:22:33:44:99", "Cadence", "00001816-0000-1000-8000-00805f9b34fb", csc);
		Peripheral pedometer = new Peripheral("00:11:22:33:44:AA", "Pedometer", "0000180d-0000-1000-8000-00805f9b34fb",
				"00002a37-0000-1000-8000-00805f9b34fb");

		// Both services are bound before their switches go on.
		Host.bind(ala_ble.BluetoothLeService_csc.class);
		Host.bind(BLEPedometerService.class);
		// The same tap, pair, off and on sequence for each sensor; the key's suffix picks which
		// peripheral answers the scan.
		for (String key : new String[] {"sensors.ble.cadence", "sensors.ble.pedometer"}) {
			tap(settings, key);
			pair(main, key.endsWith("cadence") ? cadence : pedometer);
			// at the first pairing no device was known when the switch went on: switched off and on again
			tap(settings, key);
			shadowOf(main).getNextStartedActivity();
			tap(settings, key);
			shadowOf(main).getNextStartedActivity();
		}
		// assertStarted drains the started-service queue up to its match, so cadence, started
		// first, must be checked before the pedometer.
		assertStarted(ala_ble.BluetoothLeService_csc.class);
		assertStarted(BLEPedometerService.class);
		cadence.waitSubscribed(csc);
		pedometer.waitSubscribed("00002a37-0000-1000-8000-00805f9b34fb");
	}

	@Test
	public void varioScreenShowsBluetoothVario() throws Exception {
		Host.login();
		// The paragliding activity selects the vario screen, and its tile list includes the
		// Bluetooth vario tiles.
		prefs.edit().putString("last.activity", "paragliding").putString("variometr.screen.indexes.", "ALT,SPEED,VAR,VAR_BFV").commit();
		BluetoothDevice vario = adapter.getRemoteDevice("00:11:22:33:44:BB");
		// The bonded vario is the first row of the device list picked below.
		shadowOf(adapter).setBondedDevices(new java.util.HashSet<BluetoothDevice>(java.util.Collections.singleton(vario)));
		MainActivity main = Host.startMain();
		PrefsFragment settings = openSettings(main);

		tap(settings, "variometr.screen");
		tap(settings, "audio_enabled");
		tap(settings, "sensors.bfv");
		// Peeked before Host.next is called, so the result can be delivered to main against the
		// same request.
		Intent request = shadowOf(main).peekNextStartedActivity();
		com.bfv.DeviceListActivity list = Host.next(main, com.bfv.DeviceListActivity.class);
		ListView devices = findList(list.getWindow().getDecorView());
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("00:11:22:33:44:BB", prefs.getString("sensors.bfv.address", null));

		main.findViewById(R.id.tab_indexes).performClick();
		Host.idle(1200);
		assertTrue(main.getCurrentFragment() instanceof com.cyrotia.fragments.Fragment_Variometr);
		// Before any data arrives, the vario screen shows dashes.
		assertTrue(texts(main.getCurrentFragment().getView()).contains("--"));
		// the vario sends its pressure lines over the serial link
		java.io.OutputStream link = shadowOf(vario.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
		// Five pressure lines, 95000 down to 94960 Pa in 10 Pa steps, written as hex and spaced
		// 100 ms apart.
		for (int pa = 95000; pa > 94950; pa -= 10) {
			link.write(("PRS " + Integer.toHexString(pa) + "\n").getBytes());
			link.flush();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		Host.idle(1200);
		assertTrue(!texts(main.getCurrentFragment().getView()).contains("--"));
		// switched off, the vario's connection ends and no new one starts
		int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
		tap(openSettings(main), "sensors.bfv");
		Host.idle(1000);
		assertEquals(toasts, org.robolectric.shadows.ShadowToast.shownToastCount());
	}

	/**
	 * Fix i lies i steps of 0.0001 degree north, with a fixed 321 m altitude and 2 m/s speed, and
	 * a timestamp i seconds ahead. It idles only 50 ms, so callers that need time to pass advance
	 * the looper themselves.
	 */
	private static void feedLocation(MainActivity main, int i) {
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.75 + i * 1e-4);
		fix.setLongitude(37.62);
		fix.setAltitude(321);
		fix.setAccuracy(5);
		fix.setSpeed(2);
		fix.setTime(System.currentTimeMillis() + i * 1000);
		shadowOf((android.location.LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Host.idle(50);
	}

	/**
	 * True when the query returns at least one row; the cursor is closed even if moving to the
	 * first row throws.
	 */
	private static boolean hasRow(android.database.sqlite.SQLiteDatabase db, String sql) {
		android.database.Cursor c = db.rawQuery(sql, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	// ------------------------------------------------------------------ host side

	static class CyrotiaServerState {
		/**
		 * The settings object of the user's state on the local server, which the settings test
		 * polls.
		 */
		static JSONObject settings(String userId) throws Exception {
			return server.CyrotiaServer.userState(userId).getJSONObject("settings");
		}
	}

	/**
	 * Waits for the tab's fragment transaction, then finds the fragment by its class-name tag;
	 * returns null if it is not there.
	 */
	private PrefsFragment openSettings(MainActivity main) {
		main.findViewById(R.id.tab_settings).performClick();
		Host.idle(100);
		return (PrefsFragment) main.getSupportFragmentManager().findFragmentByTag(PrefsFragment.class.getName());
	}

	/** Scrolls the settings list to the preference and clicks its row. */
	private static void tap(PrefsFragment settings, String key) {
		// Scrolling first makes the row exist as a child view, since the list only holds views for
		// rows near the visible area. The first visible row whose texts include the title is
		// clicked, so two rows with one title would give the first.
		Preference p = settings.findPreference(key);
		settings.scrollToPreference(p);
		Host.idle(50);
		ViewGroup list = settings.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (texts(row).contains(p.getTitle().toString())) {
				row.performClick();
				Host.idle(50);
				return;
			}
		}
		throw new AssertionError("no row for " + key);
	}

	private static void enterText(PrefsFragment settings, String key, String text) {
		tap(settings, key);
		// The preference dialog's text field uses the platform edit id; the positive button
		// commits the text.
		AlertDialog dialog = (AlertDialog) dialog(settings).getDialog();
		((TextView) dialog.findViewById(android.R.id.edit)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(50);
	}

	/**
	 * Idles first so a dialog opened by the last tap is attached, then finds it by the preference
	 * library's dialog tag; null if no dialog is open.
	 */
	private static DialogFragment dialog(PrefsFragment settings) {
		Host.idle(50);
		return (DialogFragment) settings.getFragmentManager()
				.findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
	}

	/**
	 * Depth-first list of every TextView's text under v, in child order; other leaf views add
	 * nothing.
	 */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/** Runs the scan screen the switch started: the peripheral advertises, the user picks it, the result goes back. */
	private void pair(MainActivity main, Peripheral p) {
		// Peeked, not taken, so Host.next can still start the scan screen from the queue and the
		// result goes back against this request.
		Intent request = shadowOf(main).peekNextStartedActivity();
		DeviceScanActivity scan = Host.next(main, DeviceScanActivity.class);
		p.advertise(adapter);
		Host.idle(50);
		ListView list = findList(scan.getWindow().getDecorView());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Picking the device must finish the scan screen; its result code and intent are then
		// delivered to main by hand.
		assertTrue(scan.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		Host.idle(50);
	}

	/**
	 * Depth-first search returning the first ListView under v, or null if there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = findList(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	/**
	 * Takes started services off the queue until one matches, so entries before the match are used
	 * up and not seen by later checks.
	 */
	private static void assertStarted(Class<? extends Service> service) {
		Intent started;
		while ((started = shadowOf(Host.app()).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(service.getName())) {
				return;
			}
		}
		throw new AssertionError(service.getSimpleName() + " not started");
	}

	/** A BLE peripheral with one GATT service: it connects when asked and notifies its characteristics. */
	static class Peripheral {
		final BluetoothDevice device;
		final BluetoothGattService service;
		/**
		 * Set by the connection interceptor when the app connects, and null until then.
		 */
		BluetoothGatt gatt;

		/**
		 * Every characteristic can notify and be written, and carries the subscription descriptor
		 * that subscribed() reads.
		 */
		Peripheral(String address, String name, String serviceUuid, String... characteristics) {
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			shadowOf(device).setName(name);
			service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			for (String c : characteristics) {
				BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(c),
						BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
						BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
				ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CCC),
						BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
				service.addCharacteristic(ch);
			}
			// Runs when the app connects to this device: it keeps the GATT, offers the service for
			// discovery, and posts the connection event to the main looper, so it arrives after
			// the connect call returns.
			shadowOf(device).setGattConnectionInterceptor(g -> {
				gatt = g;
				shadowOf(g).addDiscoverableService(service);
				new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(address));
			});
		}

		void advertise(BluetoothAdapter adapter) {
			// Iterates over a copy, so a callback that stops the scan cannot change the list being
			// walked.
			for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
				cb.onLeScan(device, -50, new byte[0]);
			}
		}

		BluetoothGattCharacteristic characteristic(String uuid) {
			return service.getCharacteristic(UUID.fromString(uuid));
		}

		boolean subscribed(String uuid) {
			byte[] v = characteristic(uuid).getDescriptor(UUID.fromString(CCC)).getValue();
			// A null gatt means the app never connected; a null descriptor value means it never
			// subscribed.
			return gatt != null && v != null && v[0] != 0;
		}

		void waitSubscribed(String uuid) {
			Host.waitFor(() -> subscribed(uuid));
		}

		/** The last value the app wrote to the characteristic. */
		byte[] written(String uuid) {
			byte[] v = characteristic(uuid).getValue();
			assertNotNull(v);
			return v;
		}

		/** A notification, sent only while the client keeps the characteristic subscribed. */
		void notify(String uuid, byte[] value) {
			// Fails the test if the app has not subscribed or has let the subscription go.
			assertTrue(subscribed(uuid));
			BluetoothGattCharacteristic c = characteristic(uuid);
			c.setValue(value);
			((ShadowBluetoothGatt) org.robolectric.shadow.api.Shadow.extract(gatt)).getGattCallback()
					.onCharacteristicChanged(gatt, c, value);
			Host.idle(50);
		}
	}
}
