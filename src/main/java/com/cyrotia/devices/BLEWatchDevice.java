/*
 * Connects to a BLE watch by its address and runs a settings-sync handshake with it while
 * streaming live workout values. A repeating timer restarts a 10-second LE scan every 15 s. When
 * the configured address appears, the scan stops, the service is asked to connect, and a broadcast
 * receiver then tracks connection, service discovery and incoming data. Discovery keeps the watch
 * service's characteristics and subscribes to its measurement characteristic. A tick every 3 s
 * writes a data page of heart rate, speed, distance and trip time from LogService, and each
 * checksummed "<WAT>" frame from the watch moves i_CYC_send_step and iConnect_Status through the
 * target, time, display and finish phases. When the step reaches finished, the next tick closes
 * the device.
 */
package com.cyrotia.devices;

import ala_ble.BluetoothLeService_wat;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyrotia.LogService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All work is driven by the constructor's timers, so an instance starts scanning as soon as it is
 * built and stops only through close.
 */
public class BLEWatchDevice extends BLECommonDevice {
    private static final String TAG = "BLEWatchDevice";
	/**
	 * Length of each LE scan in milliseconds; a scan that finds nothing is stopped after 10 s.
	 */
	private static final long SCAN_PERIOD = 10000;
	/**
	 * Period in milliseconds of the scan restart timer, so scans cover 10 s out of every 15 s
	 * until close cancels the timer.
	 */
	private static final int TIMER_INTERVAL = 15000;
	private BluetoothLeService_wat mBluetoothLeService;
	private BluetoothAdapter mBluetoothAdapter;
	private Handler mHandler;	
	private BluetoothDevice mDevice = null;
	private Timer deviceConnectTimer = null;	
	private String address = null;
	private Activity ctx = null;
	private int curHeartRate = 0;

	private BluetoothGattCharacteristic hrCharacteristic = null;

	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
			new ArrayList<ArrayList<BluetoothGattCharacteristic>>();	
			
	private boolean mConnected = false;	
	
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private BluetoothGattCharacteristic mCYCNotifyCharacteristic;
	/**
	 * These are compared against UUID.toString(), which produces lowercase hex, so the strings
	 * must stay lowercase to match.
	 */
	private static final String WAT_SERVICE = "0000ff06-0000-1000-8000-00805f9b34fb";
	private static final String WAT_WRITE = "0000ff09-0000-1000-8000-00805f9b34fb";
	private static final String WAT_MEASUREMENT = "0000ff07-0000-1000-8000-00805f9b34fb";
	
	/**
	 * Holds one inner list per discovered service whose UUID equals WAT_SERVICE and is rebuilt on
	 * each discovery; reads and writes only look at index 0.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mWatGattCharacteristics = 
		new ArrayList<ArrayList<BluetoothGattCharacteristic>>();	
	
	/**
	 * Set while a frame is being parsed, and frames that arrive meanwhile are ignored; the parser
	 * resets it on success and the receiver resets it when parsing throws.
	 */
	private boolean mCYCLock=false;
	
    /**
     * Frames must start with exactly these five characters to be parsed.
     */
    private static final String DEF_WAT_HEAD="<WAT>";
	/**
	 * iConnect_Status uses one number space: 0 to 4 for connection phases and 5 to 9 for sync
	 * phases, so any sync phase no longer equals DEF_CONNECTED in Cyc_dataRespond.
	 */
	private static final int DEF_CONNECTED = 4;
	/**
	 * Multiplies tenths of a kilometre to get tenths of a mile when imperial units are in use.
	 */
	private static final float KM_TO_MILE = 0.621f;
	
    /**
     * These are the profile, target, time and display settings for the watch; makeSyncDataPage
     * copies a subset of them into public fields of the service.
     */
    private int int_gender = 0;
    private int int_birthday_year = 1900;
    private int int_birthday_month = 0;
    private int int_birthday_day = 1;
    private int int_height = 160;
    private int int_weight = 600;
    private int int_unit = 1;
    private int int_max_heart_rate = 190;
    private boolean b_heart_rate_alarm = false;
    private boolean b_heart_rate_sensor  = false;
    private boolean b_cycling_sensor = false;
    private int     i_wheel_size = 2070;
    private boolean b_auto_lap = false;
    private int     i_auto_lap_distance = 1;
    private int     i_target_mode_idx = 0;
    private int     i_target_heart_rate_zone_Max = 144;
    private int     i_target_heart_rate_zone_Min = 129;
    private int     i_target_distance = 0;
    private int     i_target_duration = 0;
    private int     i_target_calories = 0;
    private boolean b_time_sync = false;
    private int     i_time_display_mode = 0;
    private int     i_time_system = 0; 
    private boolean b_display_trip_time = true;;     
    private boolean b_display_trip_distance = true;
    private boolean b_display_calories = true;
    private boolean b_display_gradient = true;
    private boolean b_display_altitude = true;
    private String  str_sensorName = "";
    private String  str_sensorSn = "";
    private int i_age;

	private static final int DEF_UNCONNECT = 0;
	private static final int DEF_SCANNING = 1;
	private static final int DEF_SCANNED = 2;
	private static final int DEF_CONNECTING = 3;
	
	private int iConnect_Status = DEF_UNCONNECT;
	/**
	 * Slots 0 to 14 hold the comma-terminated values of a frame, and slot 15 holds the value
	 * before ';', which must equal the XOR of slots 1 to 14.
	 */
	private int[] i_arr_cycdataGET = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	private LogService logService=null;
	
	/**
	 * DEF_SEND_READY_SEND and DEF_SEND_READY_to_SEND_USER share the value 1; i_CYC_send_step takes
	 * these READY values and the OK values below.
	 */
	private static final int DEF_SEND_READY_SEND = 1;
	private static final int DEF_SEND_READY_to_SEND_USER = 1;
	private static final int DEF_SEND_READY_to_SEND_TARGET = 2;
	private static final int DEF_SEND_READY_to_SEND_TIME = 3;
	private static final int DEF_SEND_READY_to_SEND_DISPLAY = 4;
	private static final int DEF_SEND_READY_to_SEND_FINISH = 5;

	/**
	 * DEF_SEND_WAIT is also compared with the phase code in slot 2 of a frame, where 0 requests
	 * the finish step.
	 */
	private static final int DEF_SEND_WAIT = 0;
	private static final int DEF_SEND_USER_OK = 2;
	private static final int DEF_SEND_TARGET_OK = 3;
	private static final int DEF_SEND_TIME_OK = 4;
	private static final int DEF_SEND_DISPLAY_OK = 5;
	private static final int DEF_SEND_FINISH_OK = 6;
	
	private static final int DEF_SYNCING_USERSET = 5; 
	private static final int DEF_SYNCING_TARGET = 6;
	private static final int DEF_SYNCING_TIME = 7;
	private static final int DEF_SYNCING_DISPLAY = 8;
	private static final int DEF_SYNC_FINISH  = 9;
	
	
    private SharedPreferences para_cycling;
    private SharedPreferences para_profile;
	private int actionGattConnectedCounter = 0;
	/**
	 * Sync progress; reaching DEF_SEND_FINISH_OK makes the next tick close the device, and close
	 * also sets it.
	 */
	private int i_CYC_send_step = DEF_SEND_WAIT;
	/**
	 * True only when the last write happened while the step was DEF_SEND_READY_to_SEND_FINISH; a
	 * later valid frame then completes the sync.
	 */
	private boolean b_send_Finish = false;
	/**
	 * Set by close; it stops OneSecTimer from rescheduling, makes get_Characteristic_CYC return
	 * early and is sent as the stop flag in the data page.
	 */
	private boolean bExit = false;
	/**
	 * Created during field initialization, so the object must be constructed on a thread with a
	 * Looper, such as the main thread; new Handler() throws otherwise.
	 */
	private Handler handle_triggerTimer = new Handler();
	private int i_arrow_cnt = 0;
	/**
	 * With DEF_FITNESS at 0 and i_sport_idx at 1, the sport does not count as fitness, so int_unit
	 * alone decides whether miles are used.
	 */
	private int i_sport_idx = 1;
	private int DEF_FITNESS = 0;

	public BLEWatchDevice(Activity ctx, BluetoothLeService_wat mBluetoothLeService, String address, boolean connect) {
		super();

		this.ctx = ctx;
		this.mBluetoothLeService = mBluetoothLeService;
		this.address = address;
		

        
        
        // Initializes Bluetooth adapter.
		final BluetoothManager bluetoothManager =
				(BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Runs the delayed scan stops on the looper of the constructing thread.
		mHandler = new Handler();

		// Scanning starts at once because the first timer run has a delay of 0.
		callTimerTask();    

		// The first write tick comes after 1 s; later ticks are rescheduled every 3 s by
		// OneSecTimer itself.
		handle_triggerTimer.postDelayed(OneSecTimer, 1000);
		
		
	}	

	

	private void connectToDevice() {
		// The receiver is registered only when the service accepts the connect request; a rejected
		// request leaves the device to be found again by the next scan cycle.
		if (mBluetoothLeService != null && address != null) {
			boolean result = mBluetoothLeService.connect(address);
			if ( result) {
				Log.d(TAG, "Connect request result=" + result);
				ctx.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
				Log.d(TAG, "after register receiver");
			}
		}
	} 
	
	@Override
	public void close() {
		Log.d(TAG, "Close BLE device..");
	        bExit = true;
		
		if (deviceConnectTimer != null) {
			deviceConnectTimer.cancel();
		}
		// Marking the sync finished makes a tick that is still pending call close again instead of
		// writing.
		i_CYC_send_step = DEF_SEND_FINISH_OK; 

		
		if (ctx != null) {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is swallowed. This covers closing before any connection and a second close
			// from the tick.
			try {
				ctx.unregisterReceiver(mGattUpdateReceiver);
			} catch (IllegalArgumentException e) {
			    
			}
		}
		
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
		}
		
	}
	
	private void callTimerTask() {
		// Cancels an earlier timer so that only one scan schedule exists.
		if (deviceConnectTimer != null) {
			deviceConnectTimer.cancel();
		}
		//Schedule a job for the event-dispatch thread:
		deviceConnectTimer = new Timer();
		// Timer tasks run on the Timer's own thread, and posting through this Handler moves each
		// scan start onto the looper of the thread that built the device.
		final Handler handler = new Handler();     

		//create task 
		TimerTask doAsynchronousTask = new TimerTask() {       
			@Override
			public void run() {
				handler.post(new Runnable() {                	
					public void run() {                		
						scanLeDevice(true);
					}                      
				});    
			}
		}; 
	
		//schedule the task to run starting now
		deviceConnectTimer.schedule(doAsynchronousTask, 0, TIMER_INTERVAL);
	}

	/**
	 * Each start also queues a stop after SCAN_PERIOD on mHandler, so a start at t=0 is stopped at
	 * t=10 s even if the device is never found; enable=false stops the scan at once.
	 */
	private void scanLeDevice(final boolean enable) {
		Log.d(TAG, "from scan le device: " + address);
		if (enable) {
		    // Stops scanning after a pre-defined scan period.
		    mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
			    mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		    }, SCAN_PERIOD);
		    
		    mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
		    mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}   
	
	// Connects once the device with the configured address shows up in a scan.
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {
		

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			// Only the configured address is acted on; other advertisers are ignored.
			if (address != null && device.getAddress().equals(address)) {
				scanLeDevice(false);//stop scanning
				actionGattConnectedCounter = 0;
				// Connecting and registering the receiver are posted to the main looper rather
				// than run inside the scan callback.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
				                    @Override
				                    public void run() {
							    connectToDevice();
				                    }
				                    
				                });
			}
			
		}
	};	

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.  This can be a
	//                        result of read or notification operations.
	public final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// These action strings must match the ones the service broadcasts and the ones added
			// in makeGattUpdateIntentFilter.
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG, "from connected gatt: " + address);
				// Only this exact status lets valid frames copy the settings to the service in
				// Cyc_dataRespond.
				iConnect_Status = DEF_CONNECTED;
				actionGattConnectedCounter=0;
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				iConnect_Status = DEF_UNCONNECT; 
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".
					equals(action)) {                
				// Rebuilds the watch characteristic lists, which is what lets the periodic tick
				// start writing.
				displayGattServices(mBluetoothLeService.getSupportedGattServices());
				
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
				// Extras shorter than the 5-character header are ignored.
				if (data.length() >= 5) {
					Log.d(TAG, "data: " + data);
					try {
						getCyclingComputerData(data);
					} catch (IndexOutOfBoundsException | NumberFormatException e) {
						// A frame with a missing separator or a non-numeric field is dropped.
						mCYCLock = false;
					}
				}
				
				
			}
		}
	};   

	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
	
	/**
	 * Without a log service, makeCYCdataPage1 sets only the unit and the pause and stop flags,
	 * leaving the live-value fields of the service as they were.
	 */
	public void setLogService(LogService logService) {
		this.logService = logService;
	}
	
	public int getHeartRate() {
		return curHeartRate;
	}

	private final Runnable OneSecTimer = new Runnable() { 

		@Override 
		public void run() { 
			// After the finish frame, close runs, and returning here without rescheduling ends the
			// tick loop.
			if (i_CYC_send_step == DEF_SEND_FINISH_OK) {
				//close gatt & unregister
				close();				
				return;
			}
				
			writeToCyclaid();

			if (!bExit) {
				handle_triggerTimer.postDelayed(OneSecTimer, 3000); 
			}	
		} 
	}; 


	
	/**
	 * Does nothing until discovery has found the watch service; then it writes one data page to
	 * the first WAT_WRITE characteristic in the first matching service's list.
	 */
	private void writeToCyclaid() {
		int charaProp;
		int service_idx=0;


		String measurement="";

		if (mWatGattCharacteristics == null || mWatGattCharacteristics.size() < 1) {
			return;
		}

		measurement= WAT_WRITE;	

		 for(int iCnt=0;iCnt<mWatGattCharacteristics.get(service_idx).size();iCnt++){	
				if ( mWatGattCharacteristics.get(service_idx).get(iCnt).getUuid().toString().equals(measurement)) {					
					BluetoothGattCharacteristic characteristic = mWatGattCharacteristics.get(service_idx).get(iCnt);
					
					charaProp = characteristic.getProperties();
					if ((charaProp | characteristic.PROPERTY_WRITE) > 0) {
                                                makeCYCdataPage1();
						mBluetoothLeService.writeCharacteristicPage1(characteristic);
						// A write at the finish step asks the watch for its finish frame.
						b_send_Finish = i_CYC_send_step == DEF_SEND_READY_to_SEND_FINISH;
						return;
					}
				}
		}

	}
	// Collects the characteristics of the watch service and subscribes to its measurement.
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null) return;
		String uuid = null;
	

		// Loops through available GATT Services.

		mWatGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
		for (BluetoothGattService gattService : gattServices) {    
			uuid = gattService.getUuid().toString();

			List<BluetoothGattCharacteristic> gattCharacteristics =
					gattService.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas =
					new ArrayList<BluetoothGattCharacteristic>();
			
			// Loops through available Characteristics.
			Log.d(TAG, "service uuid: " + uuid);
			// Only the watch service is kept; if several services share the UUID, each gets its
			// own list, but later code uses only the first.
			if (uuid.equals(WAT_SERVICE)) {
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					
					charas.add(gattCharacteristic);

				}
				mWatGattCharacteristics.add(charas);
			}
		}

		// Subscribing right after discovery lets measurement frames start arriving as
		// ACTION_DATA_AVAILABLE broadcasts.
		get_Characteristic();
	}

	private void get_Characteristic() {
		int charaProp;
		int service_idx=0;


		String measurement="";

		// With no matching service, nothing is read or subscribed.
		if (mWatGattCharacteristics != null && mWatGattCharacteristics.size() > 0) {

		measurement= WAT_MEASUREMENT;	
		
		for(int iCnt=0;iCnt<mWatGattCharacteristics.get(service_idx).size();iCnt++){	
				if ( mWatGattCharacteristics.get(service_idx).get(iCnt).getUuid().toString().equals(measurement)) {					
					BluetoothGattCharacteristic characteristic = mWatGattCharacteristics.get(service_idx).get(iCnt);

					charaProp = characteristic.getProperties();

					// A readable measurement characteristic triggers one read, after any
					// subscription held in mNotifyCharacteristic is turned off.
					if ((charaProp & characteristic.PROPERTY_READ) > 0) {
						// If there is an active notification on a characteristic, clear it first.
						if (mNotifyCharacteristic != null) {
							mBluetoothLeService.setCharacteristicNotification(mNotifyCharacteristic, false);
							mNotifyCharacteristic = null;
						}

						mBluetoothLeService.readCharacteristic(characteristic);
					}

					// Notification is enabled only when the characteristic supports it, and the
					// characteristic is remembered so that the next discovery can turn it off
					// first.
					if ((charaProp & characteristic.PROPERTY_NOTIFY) > 0) {
						mNotifyCharacteristic = characteristic;
						mBluetoothLeService.setCharacteristicNotification(characteristic, true);						
					}
					
				// Stops at the first characteristic with the measurement UUID.
				return;	
				}
		}
		}
		
	}
	/**
	 * Reads and subscribes to the measurement characteristic of the watch service.
	 */
	private void get_Characteristic_CYC(){
		// Does nothing after close.
		if (bExit) return;
		int charaProp;
		int service_idx=0;


		String measurement="";

		if (mWatGattCharacteristics == null) {
			return;
		}

		measurement= WAT_MEASUREMENT;	

		if (mWatGattCharacteristics.size() < 1) {
			Log.v(TAG, "mWatGattCharacteristics ERROR");
			return;
		}
		
		// Same search as get_Characteristic, but the subscription is tracked in
		// mCYCNotifyCharacteristic, so it is cleared separately from mNotifyCharacteristic.
		for(int iCnt=0;iCnt<mWatGattCharacteristics.get(service_idx).size();iCnt++){	
				if ( mWatGattCharacteristics.get(service_idx).get(iCnt).getUuid().toString().equals(measurement)) {					
					BluetoothGattCharacteristic characteristic = mWatGattCharacteristics.get(service_idx).get(iCnt);
					
					charaProp = characteristic.getProperties();
					if ((charaProp | characteristic.PROPERTY_READ) > 0) {
						// If there is an active notification on a characteristic, clear it first.
						if (mCYCNotifyCharacteristic != null) {
							mBluetoothLeService.setCharacteristicNotification(mCYCNotifyCharacteristic, false);
							mCYCNotifyCharacteristic = null;
						}

						mBluetoothLeService.readCharacteristic(characteristic);
					}
					if ((charaProp | characteristic.PROPERTY_NOTIFY) > 0) {
						mCYCNotifyCharacteristic = characteristic;
						mBluetoothLeService.setCharacteristicNotification(characteristic, true);
					}
				return;	
				}
		}

	}





	private void getCyclingComputerData(String str_CyclingComputer){
		
		String strHead;
		String strBody,strTemp;
		String strData;
		int Dataidx;
		
		// The receiver only passes strings of at least five characters, so the header split cannot
		// throw.
		strHead = str_CyclingComputer.substring(0, 5);
		
		strBody = str_CyclingComputer.substring(5, str_CyclingComputer.length());
		
		strTemp=strBody;
		// Example: "<WAT>0,4,0,0,0,0,0,0,0,0,0,0,0,0,0,4;" passes the header check and fills slots
		// 0 to 14 with 0,4,0,...,0 and slot 15 with 4.
		if(strHead.equals(DEF_WAT_HEAD)&&mCYCLock==false){
		
			mCYCLock=true;
			
			// Each pass takes the text up to the next comma. A missing comma makes indexOf return
			// -1, and substring then throws; the receiver catches this and resets mCYCLock.
			for (int iCnt = 0; iCnt < 15; iCnt++) { 

				Dataidx = strTemp.indexOf(",");
				strData = strTemp.substring(0, Dataidx);
				i_arr_cycdataGET[iCnt] = Integer.valueOf(strData);
				strTemp = strTemp.substring(Dataidx + 1, strTemp.length());			
			}
			
			// The sixteenth value ends at ';', and anything after it is ignored.
			Dataidx = strTemp.indexOf(";");
			strData = strTemp.substring(0, Dataidx);
			i_arr_cycdataGET[15] = Integer.valueOf(strData);

			Cyc_dataRespond();
			mCYCLock=false;
		}
	}




	private void Cyc_dataRespond(){
		Log.d(TAG, "from cyc data respond");
		// Slot 0 is not part of the checksum. In the example frame, the XOR of slots 1 to 14 is 4,
		// which equals slot 15; a frame that fails this check changes nothing.
		if (i_arr_cycdataGET[15] == (i_arr_cycdataGET[1]^ i_arr_cycdataGET[2]^ i_arr_cycdataGET[3]^ i_arr_cycdataGET[4]^
						 i_arr_cycdataGET[5]^ i_arr_cycdataGET[6]^ i_arr_cycdataGET[7]^ i_arr_cycdataGET[8]^
						 i_arr_cycdataGET[9]^ i_arr_cycdataGET[10]^ i_arr_cycdataGET[11]^ i_arr_cycdataGET[12]^
						 i_arr_cycdataGET[13]^ i_arr_cycdataGET[14])) {
			
			// Settings are copied only while the status is exactly DEF_CONNECTED. Once a frame
			// moves the status to a sync phase, later frames do not copy them again until another
			// connect broadcast.
			if (iConnect_Status == DEF_CONNECTED) {
				makeSyncDataPage();				
			}
				
			// Slot 2 carries the phase code: 4, 5 and 6 select the target, time and display steps.
			if (i_arr_cycdataGET[2] == 4) {
				i_CYC_send_step = DEF_SEND_READY_to_SEND_TARGET;      
				iConnect_Status = DEF_SYNCING_TARGET;

			} else if (i_arr_cycdataGET[2] == 5) {
				i_CYC_send_step = DEF_SEND_READY_to_SEND_TIME;      //next step is ... ask Cyclaid to send packet.3.time
				iConnect_Status = DEF_SYNCING_TIME;

			} else if (i_arr_cycdataGET[2] == 6) {
				i_CYC_send_step = DEF_SEND_READY_to_SEND_DISPLAY;   //next step is ... ask Cyclaid to send packet.4.display .
				iConnect_Status = DEF_SYNCING_DISPLAY;              //synching display.

			} else if (i_CYC_send_step == DEF_SEND_READY_to_SEND_FINISH && b_send_Finish) {
				i_CYC_send_step = DEF_SEND_FINISH_OK;               //next step is ... just response Cyclaid the packet to finish sync.
				iConnect_Status = DEF_SYNC_FINISH;		
			} else if (i_arr_cycdataGET[2] == DEF_SEND_WAIT) {
				i_CYC_send_step = DEF_SEND_READY_to_SEND_FINISH;       //ask Cyclaid to send finish packet
			}
		}
	}

	/**
	 * Only copies values into public fields of the service; nothing is written to the device here.
	 */
	private void makeSyncDataPage() {
		Log.d(TAG,"from make sync data page.");
		if (mBluetoothLeService != null) {
		    mBluetoothLeService.int_gender = int_gender;
		    mBluetoothLeService.int_birthday_year = int_birthday_year;
		    mBluetoothLeService.int_birthday_month = int_birthday_month;
		    mBluetoothLeService.int_birthday_day = int_birthday_day;
		    mBluetoothLeService.int_height = int_height;
		    mBluetoothLeService.int_weight = int_weight;
		    mBluetoothLeService.int_unit = int_unit; 
		    mBluetoothLeService.int_max_heart_rate = int_max_heart_rate;
		    mBluetoothLeService.b_heart_rate_alarm = b_heart_rate_alarm;
		    mBluetoothLeService.b_heart_rate_sensor  = b_heart_rate_sensor ;

		    mBluetoothLeService.i_target_mode_idx = i_target_mode_idx;
		    mBluetoothLeService.i_target_heart_rate_zone_Max = i_target_heart_rate_zone_Max;
		    mBluetoothLeService.i_target_heart_rate_zone_Min = i_target_heart_rate_zone_Min;
		    mBluetoothLeService.i_target_distance = i_target_distance;
		    mBluetoothLeService.i_target_duration = i_target_duration;
		    mBluetoothLeService.i_target_calories = i_target_calories;
		    mBluetoothLeService.b_time_sync = b_time_sync;
		    mBluetoothLeService.i_time_display_mode = i_time_display_mode;
		    mBluetoothLeService.i_time_system = i_time_system; 

		    mBluetoothLeService.b_display_trip_time = b_display_trip_time;     
		    mBluetoothLeService.b_display_trip_distance = b_display_trip_distance;
		    mBluetoothLeService.b_display_calories = b_display_calories;

		    mBluetoothLeService.i_age = i_age;
		}
           
	}

	/**
	 * Fills the data-page fields of the service before each write; b_UNIT selects miles when
	 * int_unit is 0 and the sport is not fitness.
	 */
	private void makeCYCdataPage1() {
		if((int_unit == 0)&& (i_sport_idx != DEF_FITNESS)){
			mBluetoothLeService.b_UNIT= true; 
		}
		else{
			mBluetoothLeService.b_UNIT= false;
					}
		mBluetoothLeService.b_PauseFlg = false;
		mBluetoothLeService.b_StopFlg= bExit;
		if(logService!=null){
			Log.d(TAG, "hr: " + logService.getHR());
                        // The heart rate is narrowed to a byte, so 150 becomes -106, which has the
                        // same bit pattern as unsigned 150.
                        mBluetoothLeService.u8_BPM= (byte) logService.getHR();
	    
                        if((int_unit == 0)&& (i_sport_idx != DEF_FITNESS))
                        {
                                // Speed is sent in tenths: a speed of 25 gives 250, or 155 after
                                // the 0.621 mile factor, since 155.25 is truncated.
                                mBluetoothLeService.i32_Speed = (int) ((logService.getSpeed() * 10f)* KM_TO_MILE);
                                // Distance is divided by 1000, scaled to tenths and converted with
                                // the mile factor.
                                mBluetoothLeService.i32_Dist = (int) (((logService.getDistance()/1000)*10f)* KM_TO_MILE);
                                
                        }
                        else
                        {
                                mBluetoothLeService.i32_Speed= (int)(logService.getSpeed() * 10f);
                              	mBluetoothLeService.i32_Dist = (int)(logService.getDistance() /1000 * 10f);
                        }
	                // Calories are sent as zero on every page.
	                mBluetoothLeService.i32_KCAL = 0;

			long time = logService.getLTime();
			// The cast binds before %, so the time is narrowed to int before the seconds are
			// taken. Example: 3725 gives 5 s, then 62 leaves 2 min, then 1 h.
			int seconds = (int) time % 60;
			time /= 60;
			long minutes = time % 60;
			time /= 60;
			long hours = time;	

                        	
			mBluetoothLeService.u8_Trip_Hour= (byte)hours;
			mBluetoothLeService.u8_Trip_Min= (byte)minutes;
			mBluetoothLeService.u8_Trip_Sec= (byte)seconds;

		}

	}
}
