/*
 * Connects to one cycling computer over Bluetooth LE by address, finds its service, subscribes to
 * its measurement characteristic and runs a sync handshake by writing a data page to it every
 * second. A repeating 15 s timer retries the connect while no services have been discovered, and
 * after more than four tries it runs a 10 s LE scan whose match reconnects. The broadcast receiver
 * turns service events into state: discovery sets dataAvailable and starts the sync, and each
 * "<CYC>" data string is split into 16 integers, checked against an XOR checksum and used to
 * advance i_CYC_send_step and iConnect_Status. Before each write, the shared service object's
 * fields are filled from LogService. close() stops both loops and disconnects.
 */
package com.cyrotia.devices;

import ala_ble.BluetoothLeService_cyc;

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
 * Its state is driven from two Handler loops, a java.util.Timer and the broadcast receiver below.
 */
public class BLECycDevice extends BLECommonDevice {
	
	private static final String TAG = "BLECycDevice";

	// define BLE service id & characteristic id
	private static final String CYC_SERVICE = "0000ff0b-0000-1000-8000-00805f9b34fb";
	/**
	 * Both characteristics are looked up only in the first list collected from the cycling
	 * computer service: the measurement one is read and subscribed to in get_Characteristic, and
	 * the write one receives each data page in writeToCyclaid.
	 */
	private static final String CYC_MEASUREMENT = "0000ff0c-0000-1000-8000-00805f9b34fb";
	private static final String CYC_WRITE = "0000ff0e-0000-1000-8000-00805f9b34fb";

	/**
	 * Matched against the first five characters of each data extra. The length check in the
	 * receiver uses the literal 5, so a header of another length needs both places changed.
	 */
	private static final String DEF_CYC_HEAD = "<CYC>";

	// kilometres to miles factor
    private static final float KM_TO_MILE = 0.621f;

	//time out for scan device
	private static final long SCAN_PERIOD = 10000;
	
	//timer interval for timer task
	private static final int TIMER_INTERVAL = 15000;
	
	//connection status
	private static final int DEF_UNCONNECT = 0;
	private static final int DEF_SCANNING  = 1;
	private static final int DEF_SCANNED   = 2;
	private static final int DEF_CONNECTING = 3;
	private static final int DEF_CONNECTED  = 4;
	private static final int DEF_SYNCING_USERSET = 5;
	private static final int DEF_SYNCING_TARGET  = 6;
	private static final int DEF_SYNCING_TIME    = 7;
	private static final int DEF_SYNCING_DISPLAY = 8;
	private static final int DEF_SYNC_FINISH     = 9;
	
	/**
	 * The send-step values overlap in pairs: the "OK" of one step has the same number as "ready to
	 * send" of the next. For example, 2 means both that the user settings were acknowledged and
	 * that the target page is due.
	 */
	private static final int DEF_SEND_WAIT             = 0;  // 0
	private static final int DEF_SEND_READY_SEND       = 1;  // 1
	private static final int DEF_SEND_READY_to_SEND_USER    = 1;  // 1
	private static final int DEF_SEND_USER_OK               = 2;  // 2
	private static final int DEF_SEND_READY_to_SEND_TARGET  = 2;  // 2
	private static final int DEF_SEND_TARGET_OK             = 3;  // 3
	private static final int DEF_SEND_READY_to_SEND_TIME    = 3;  // 3
	private static final int DEF_SEND_TIME_OK               = 4;  // 4
	private static final int DEF_SEND_READY_to_SEND_DISPLAY = 4;  // 4
	private static final int DEF_SEND_DISPLAY_OK            = 5;  // 5
	private static final int DEF_SEND_READY_to_SEND_FINISH  = 5;  // 5
	private static final int DEF_SEND_FINISH_OK             = 6;  // 6

	private int i_age;
	private BluetoothGattCharacteristic mCYCNotifyCharacteristic;
	private SharedPreferences para_cycling;
	private SharedPreferences para_profile;

	private boolean mConnected              = false;
	private BluetoothLeService_cyc mBluetoothLeService;
	private BluetoothDevice mDevice = null;


    private BluetoothGattCharacteristic mNotifyCharacteristic;

	// characteristics of the cycling computer service
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mCYCGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	/**
	 * Set while a payload is being parsed, so a second "<CYC>" payload is ignored until the first
	 * is handled. The receiver clears it when parsing throws; otherwise it would stay true and
	 * every later payload would be dropped.
	 */
	private boolean mCYCLock = false;

	//Gender
	private int int_gender = 0;
	
	//Birthday Year
	private int int_birthday_year = 1900;
	
	//Birthday Month
	private int int_birthday_month = 0;

	//Birthday Day
	private int int_birthday_day = 1;

	//Height
	private int int_height = 160;
	
	//Weight
	private int int_weight = 600;
	
	//Unit
	private int int_unit = 0;
	
	//maxHeart rate
	private int int_max_heart_rate = 190;
	
	//heart rate alarm
	private boolean b_heart_rate_alarm = false;
	
	//heart rate sensor
	private boolean b_heart_rate_sensor = false;
	
	//cycling sensor
	private boolean b_cycling_sensor = false;
	
	//wheel size
	private int i_wheel_size = 2070;
	
	//auto lap
	private boolean b_auto_lap = false;
	
	//auto lap distance
	private int i_auto_lap_distance = 1;
	
	//target mode index
	private int i_target_mode_idx = 0;
	
	//Target heart rate zone max
	private int i_target_heart_rate_zone_Max = 144;
	
	//Target heart rate zone min
	private int i_target_heart_rate_zone_Min = 129;
	
	//Target distance
	private int i_target_distance = 0;
	
	//Target duration
	private int i_target_duration = 0;
	
	//Target calories
	private int i_target_calories = 0;
	
	//Time sync
	private boolean b_time_sync = false;
	
	//Time display mode
	private int i_time_display_mode = 0;

	//Time System
	private int i_time_system = 0;

	//Display trip time
	private boolean b_display_trip_time = true;
	
	//Display trip distance
	private boolean b_display_trip_distance = true;
	
	//Display calories
	private boolean b_display_calories = true;
	
	//Display gradient
	private boolean b_display_gradient = true;
	
	//Display altitude
	private boolean b_display_altitude = true;
	
	//cycling computer name and sn
	private String str_sensorName = "";
	private String str_sensorSn = "";

	//data received from the cycling computer
	private int i_arr_cycdataGET[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	//the connection status of cycling computer
	//0: Unconnect, 
	//1: Scanning, 
	//2: Scanned, 
	//3: Connecting, 
	//4: Connected, 
	//5: Syncing UserSetting info, 
	//6: Syncing Target data,
	//7: Syncing Time data
	//8: Syncing display setting.
	//9: Sync data finish.
	private int iConnect_Status = DEF_UNCONNECT;
	
	/**
	 * The once-a-second write loop keeps running until this reaches DEF_SEND_FINISH_OK, which
	 * happens either through the handshake in Cyc_dataRespond or in close().
	 */
	private int i_CYC_send_step = DEF_SEND_WAIT;
	
	/**
	 * Set by writeToCyclaid only when a write went out at step 5. Cyc_dataRespond needs it
	 * together with DEF_SEND_DISPLAY_OK before it finishes the sync, so the device must have been
	 * sent at least one finish-step page.
	 */
	private boolean b_send_Finish = false;
	private boolean bExit = false;
	
	private Handler handle_triggerTimer = new Handler();
	private int i_arrow_cnt = 0;

	// writes to the cycling computer every second until sync is finished or the device is closed
	private final Runnable OneSecTimer = new Runnable() {
		@Override
		public void run() {
			// Before services are discovered writeToCyclaid finds no characteristics and does
			// nothing, so the loop only reposts itself. It stops reposting once the sync finishes
			// or bExit is set.
			if (i_CYC_send_step != DEF_SEND_FINISH_OK) {
				writeToCyclaid();
				if (!bExit) {
					handle_triggerTimer.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * With these values i_sport_idx never equals DEF_FITNESS, so the unit choice in
	 * makeCYCdataPage1 depends only on int_unit.
	 */
	private int i_sport_idx = 1;
	private int DEF_FITNESS = 0;
	
	private Timer deviceConnectTimer = null;
	private String address = null;
	private Activity ctx = null;
	private int curHeartRate = 0;
	/**
	 * True from service discovery until a disconnect or close(). While it is false, every
	 * retry-timer tick tries to reconnect or scan.
	 */
	private boolean dataAvailable = false;
    private BluetoothGattCharacteristic hrCharacteristic = null;
	private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    private LogService logService = null;

    /**
     * Counts retry ticks without data and is reset on a GATT connect or a scan match. Example:
     * with the timer ticking at 0, 15, 30 and 45 s the counter goes 1..4 and each tick reconnects;
     * the tick at 60 s makes it 5 and starts a scan instead.
     */
    private int actionGattConnectedCounter = 0;
    
	/**
	 * With connect true the first attempt is made at once, and the retry timer is started if
	 * services are not yet discovered. With connect false only the timer's first tick, which has
	 * no delay, starts the connect.
	 */
	public BLECycDevice(Activity ctx, BluetoothLeService_cyc mBluetoothLeService, String address, boolean connect) {
		this.ctx = ctx;
		this.mBluetoothLeService = mBluetoothLeService;
		this.address = address;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // new Handler() binds to the calling thread's Looper, as does the field-initialized
        // handle_triggerTimer, so the object must be built on a thread that has one. The scan stop
        // and the write loop then run on that thread.
        mHandler = new Handler();
		if (connect) {
			connectToDevice();
			if (!dataAvailable) {
				callTimerTask();
			}
		} else {
			callTimerTask();
		}
		
		//send data to cycling computer per sec.
		handle_triggerTimer.postDelayed(OneSecTimer, 1000);
	}
	
	/**
	 * The receiver is registered only when the service accepts the connect request, and that
	 * happens again on every accepted retry.
	 */
	private void connectToDevice() {

        if (mBluetoothLeService != null && address != null) {
            final boolean result = mBluetoothLeService.connect(address);
            Log.d(TAG, "Connect request result=" + result);
            if (result) {
            	ctx.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter() );
      			Log.d(TAG, "after register receiver");
            }
        }
	}
	
    @Override
	public void close() {
    	Log.d(TAG, "Close BLE device..");
        // Clearing dataAvailable and setting bExit and the finish step stop both the retry
        // decisions and the one-second write loop from posting again.
        dataAvailable = false;
        bExit = true;
        
        if (deviceConnectTimer != null) {
			deviceConnectTimer.cancel();
        }
        
        i_CYC_send_step = DEF_SEND_FINISH_OK;
        
        // The receiver is registered at every accepted connect request, also before any data came.
        if (ctx != null) {
            try {
            	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
            	// registered, for example after the disconnect branch has already removed it.
            	ctx.unregisterReceiver(mGattUpdateReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
	}
    
    
    /**
     * Cancelling the previous Timer keeps a single retry loop alive. The task runs on the Timer's
     * background thread and posts its work to a Handler on the calling thread, so connectToDevice
     * and scanLeDevice run there. It is scheduled with no initial delay and a period of
     * TIMER_INTERVAL.
     */
    private void callTimerTask() {
        if (deviceConnectTimer != null) {
			deviceConnectTimer.cancel();
        	
        }
    	deviceConnectTimer = new Timer();
    	final Handler handler = new Handler();
    	TimerTask doAsynchronousTask = new TimerTask() {       
    	        @Override
    	        public void run() {
    	            handler.post(new Runnable() {
    	                public void run() {       
    	    				if (!dataAvailable) {
    	    					actionGattConnectedCounter++;
    	    					Log.d(TAG, "actionGattConnectedCounter:" + actionGattConnectedCounter);
    	    					if (actionGattConnectedCounter > 4) {
    	    						scanLeDevice(true);	
    	    					} else {
    	    						connectToDevice();
    	    					}
    	    				}
    	                }
    	            });
    	        }
    	    };
    	 deviceConnectTimer.schedule(doAsynchronousTask, 0, TIMER_INTERVAL);    		
    }
    
    
    /**
     * Starting a scan also queues a stop after SCAN_PERIOD (10 s), so a scan that finds nothing
     * ends by itself. A match in mLeScanCallback stops it earlier. Each start queues its own
     * delayed stop.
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
    
 // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device. This can be a result of read
    //                        or notification operations.
    public final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            	Log.d(TAG, "from connected gatt: "+ address);
                // Resetting the counter gives the next four retry ticks a plain reconnect before a
                // scan. Ticks keep reconnecting until services are discovered, because only
                // discovery sets dataAvailable.
                iConnect_Status = DEF_CONNECTED;
                actionGattConnectedCounter = 0;
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            	iConnect_Status = DEF_UNCONNECT;
            	// The receiver is removed here only if data had been flowing; the retry timer then
            	// restarts, and its accepted connect registers the receiver again.
            	if (dataAvailable && ctx != null) {
                    try {
                    	ctx.unregisterReceiver(mGattUpdateReceiver);
                    } catch (IllegalArgumentException e) {
                    }
                }
                
                if (dataAvailable) {
        			dataAvailable = false;
    				callTimerTask();
        		}
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Show all the supported services and characteristics on the user interface.
                displayGattServices(mBluetoothLeService.getSupportedGattServices());
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            	String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            	
            	// Extras shorter than the 5-character header are ignored.
            	if (data.length() >= 5) {	
            		Log.d(TAG, "data: "+ data);
            		try {
            			// Parsing runs only when a data extra has at least the header's length;
            			// shorter extras fall through without any state change.
            			getCyclingComputerData(data);
            		} catch (IndexOutOfBoundsException | NumberFormatException e) {
            			// A payload with a missing separator or a non-numeric field is dropped.
            			mCYCLock = false;
            		}
            	}
            }
        }
    };
    
    
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only the device whose address this object was created with stops the scan and
            // triggers a reconnect; other advertisers are ignored.
            if (address != null && device.getAddress().equals(address)) {
            	scanLeDevice(false);
            	actionGattConnectedCounter = 0;
            	
            	// Posting to the main looper runs the reconnect, including registerReceiver, on
            	// the main thread instead of inside the scan callback.
            	new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						connectToDevice();
					}
            	});
            }
        }
    };
   
    /**
     * These action strings must match the ones compared in mGattUpdateReceiver, or the matching
     * events are never delivered to it.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
    
    public void setLogService(LogService logService) {
    	this.logService = logService;
    }
    
	public int getHeartRate() {
		return curHeartRate;
	}
	
	public boolean isDataAvailable() {
		return dataAvailable;
	}
	
	/**
	 * Scans only the first collected characteristic list and writes to the first CYC_WRITE
	 * characteristic found, then returns. The page fields are filled first because
	 * writeCharacteristicPage1 sends what the service currently holds.
	 */
	private void writeToCyclaid() {
		
		if ((mCYCGattCharacteristics != null)
				&& mCYCGattCharacteristics.size() >= 1) {
			
			for (int iCnt=0; iCnt < mCYCGattCharacteristics.get(0).size(); iCnt++) {
				
				if (mCYCGattCharacteristics.get(0).get(iCnt).getUuid().toString().equals(CYC_WRITE)) {
					final BluetoothGattCharacteristic characteristic =
							mCYCGattCharacteristics.get(0).get(iCnt);
					final int charaProp = characteristic.getProperties();
					if ((charaProp | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {

						makeCYCdataPage1();
						// write to cycling computer
						mBluetoothLeService.writeCharacteristicPage1(characteristic);
						// A write at the finish step asks the cycling computer for its finish reply.
						b_send_Finish = i_CYC_send_step == DEF_SEND_READY_to_SEND_FINISH;
						return;	
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the characteristic list on every discovery and keeps only lists from CYC_SERVICE.
	 * If that service is absent the list stays empty, so no read, subscription or write happens,
	 * yet dataAvailable is still set and the sync state still starts.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        ArrayList<BluetoothGattCharacteristic> charas = null;
        // Loops through available GATT Services.
        
        mCYCGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            
            charas = new ArrayList<BluetoothGattCharacteristic>();

            
            Log.d(TAG, "service uuid: " + uuid);
            
            //Collect characteristics of the cycling computer service
            if (uuid.equals(CYC_SERVICE)) {
            	  
            	 // Loops through available Characteristics.
                for (final BluetoothGattCharacteristic gattCharacteristic : 
                	gattCharacteristics) {
                	charas.add(gattCharacteristic);
                }
                
                mCYCGattCharacteristics.add(charas);
            }
            
        }
        
        // The read and subscription are set up before dataAvailable is set, and setting
        // dataAvailable stops the retry timer from reconnecting.
        get_Characteristic();
        
        dataAvailable = true;
        
        //sync data start
        i_CYC_send_step = DEF_SEND_READY_SEND;
        iConnect_Status = DEF_SYNCING_USERSET;
       
	}
	
	/**
	 * Only the first collected list (service_idx 0) is searched. A readable measurement
	 * characteristic is read once, after any earlier subscription is switched off, and a notifying
	 * one is subscribed to so that later updates arrive as ACTION_DATA_AVAILABLE.
	 */
	private void get_Characteristic() {
		
		if ((mCYCGattCharacteristics != null)
				&& mCYCGattCharacteristics.size() > 0) {
			
			int service_idx = 0;
			
			for (int iCnt=0; iCnt < mCYCGattCharacteristics.get(service_idx).size(); iCnt++) {
				
				if (mCYCGattCharacteristics.get(service_idx).get(iCnt).getUuid().toString().equals(CYC_MEASUREMENT)) {
					final BluetoothGattCharacteristic characteristic =
							mCYCGattCharacteristics.get(service_idx).get(iCnt);
					final int charaProp = characteristic.getProperties();
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
						// If there is an active notification on a characteristic, clear
			            // it first so it doesn't update the data field on the user interface.
						if (mNotifyCharacteristic != null) {
							mBluetoothLeService.setCharacteristicNotification(mNotifyCharacteristic, false);
							mNotifyCharacteristic = null;
						}
						mBluetoothLeService.readCharacteristic(characteristic);
					}
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						mNotifyCharacteristic = characteristic;
						mBluetoothLeService.setCharacteristicNotification(characteristic, true);
					}
					
					return;	
				}
			}
		}
	}
	
	/**
	 * Expects the header followed by 15 comma-terminated integers and one semicolon-terminated
	 * integer, for example "<CYC>a0,a1,...,a14,c;". Text after the semicolon is ignored. A missing
	 * separator makes substring throw StringIndexOutOfBoundsException, and a non-numeric field
	 * throws NumberFormatException; both are caught in the receiver. Values parsed before the
	 * failure stay in i_arr_cycdataGET.
	 */
	private void getCyclingComputerData(String str_CyclingComputer) {
		
		String strHead = str_CyclingComputer.substring(0, 5);
        String strBody = str_CyclingComputer.substring(5, str_CyclingComputer.length());
		String strTemp = strBody;
		int Dataidx = 0;
		String strData = "";
		int iCnt = 0;
		
		if ((strHead.equals(DEF_CYC_HEAD)) && (!mCYCLock)){
			
			mCYCLock = true;
			//Set data to array
			for (iCnt=0; iCnt < 15; iCnt++) {
				
				Dataidx = strTemp.indexOf(",");
				strData = strTemp.substring(0, Dataidx);
				i_arr_cycdataGET[iCnt] = Integer.valueOf(strData);
				strTemp = strTemp.substring(Dataidx+1, strTemp.length());
			}

			//Last one
			Dataidx = strTemp.indexOf(";");
			strData = strTemp.substring(0, Dataidx);
			i_arr_cycdataGET[15] = Integer.valueOf(strData);
			
			//Time to respond data
			Cyc_dataRespond();
			
			mCYCLock = false;
		}
	}
	
	/**
	 * Element 0 is not part of the checksum, and element 2 carries the reply code. On a mismatch
	 * nothing changes, so the same step is written again on the next tick.
	 */
	private void Cyc_dataRespond() {
		
		Log.d(TAG, "from cyc data respond");
		// last value is the XOR checksum of values 1..14
		if (i_arr_cycdataGET[15] == (i_arr_cycdataGET[1]
				^ i_arr_cycdataGET[2]
				^ i_arr_cycdataGET[3]
				^ i_arr_cycdataGET[4]
				^ i_arr_cycdataGET[5]
				^ i_arr_cycdataGET[6]
				^ i_arr_cycdataGET[7]
				^ i_arr_cycdataGET[8]
				^ i_arr_cycdataGET[9]
				^ i_arr_cycdataGET[10]
				^ i_arr_cycdataGET[11]
				^ i_arr_cycdataGET[12]
				^ i_arr_cycdataGET[13]
				^ i_arr_cycdataGET[14])) {
			
			// User settings are copied to the service while they are being synced, from service
			// discovery (DEF_SYNCING_USERSET) until the device moves on to the target.
			if (iConnect_Status == DEF_SYNCING_USERSET) {
				makeSyncDataPage();
			}
			
			//Check reply
			if (i_arr_cycdataGET[2] == 4) {
				
				i_CYC_send_step = DEF_SEND_READY_to_SEND_TARGET;
				iConnect_Status = DEF_SYNCING_TARGET; //6

			} else if (i_arr_cycdataGET[2] == 5) {
				
				i_CYC_send_step = DEF_SEND_READY_to_SEND_TIME;
				iConnect_Status = DEF_SYNCING_TIME; //7

			} else if (i_arr_cycdataGET[2] == 6) {
				
				i_CYC_send_step = DEF_SEND_READY_to_SEND_DISPLAY;
				iConnect_Status = DEF_SYNCING_DISPLAY; //8

			} else if ((i_CYC_send_step == DEF_SEND_DISPLAY_OK) && (b_send_Finish)) {  // 5
				
				i_CYC_send_step = DEF_SEND_FINISH_OK;
				iConnect_Status = DEF_SYNC_FINISH; //9

			} else if (i_arr_cycdataGET[2] == DEF_SEND_WAIT) {  // 0
				
				i_CYC_send_step = DEF_SEND_DISPLAY_OK;

			}
		}
		
	}
	
	/**
	 * Copies each profile and setting field into the same-named field on the service, so the pages
	 * written afterwards carry these values.
	 */
	private void makeSyncDataPage() {
		
		Log.d(TAG, "from make sync data page.");
		if (mBluetoothLeService != null) {
			//gender
			mBluetoothLeService.int_gender = int_gender;

			//birthday year
			mBluetoothLeService.int_birthday_year = int_birthday_year;

			//birthday month
			mBluetoothLeService.int_birthday_month = int_birthday_month;
			
			//birthday day
			mBluetoothLeService.int_birthday_day = int_birthday_day;
			
			//Height
			mBluetoothLeService.int_height = int_height;
			
			//Weight
			mBluetoothLeService.int_weight = int_weight;
			
			//Unit
			mBluetoothLeService.int_unit = int_unit;
			
			//heart rate max
			mBluetoothLeService.int_max_heart_rate = int_max_heart_rate;
			
			//heart rate alarm
			mBluetoothLeService.b_heart_rate_alarm = b_heart_rate_alarm;

			//heart rate sensor
			mBluetoothLeService.b_heart_rate_sensor = b_heart_rate_sensor;

			//cycling data
			mBluetoothLeService.b_cycling_sensor = b_cycling_sensor;

			//Wheel size
			mBluetoothLeService.i_wheel_size = i_wheel_size;
			
			//Auto lap
			mBluetoothLeService.b_auto_lap = b_auto_lap;
			
			//Auto lap distance
			mBluetoothLeService.i_auto_lap_distance = i_auto_lap_distance;

			//Target mode index
			mBluetoothLeService.i_target_mode_idx = i_target_mode_idx;
			
			//Target heart rate zone Max
			mBluetoothLeService.i_target_heart_rate_zone_Max = i_target_heart_rate_zone_Max;
			
			//Target heart rate zone Min
			mBluetoothLeService.i_target_heart_rate_zone_Min = i_target_heart_rate_zone_Min;
			
			//Target distance
			mBluetoothLeService.i_target_distance = i_target_distance;
			
			//Target duration
			mBluetoothLeService.i_target_duration = i_target_duration;
			
			//Target calories
			mBluetoothLeService.i_target_calories = i_target_calories;
			
			//Time sync
			mBluetoothLeService.b_time_sync = b_time_sync;
			
			//Time format
			mBluetoothLeService.i_time_display_mode = i_time_display_mode;

			//Time system
			mBluetoothLeService.i_time_system = i_time_system;

			//Display time
			mBluetoothLeService.b_display_trip_time = b_display_trip_time;
			
			//Display trip distance
			mBluetoothLeService.b_display_trip_distance = b_display_trip_distance;
			
			//Display calories
			mBluetoothLeService.b_display_calories = b_display_calories;

			//Display gradient
			mBluetoothLeService.b_display_gradient = b_display_gradient;

			//Display altitude
			mBluetoothLeService.b_display_altitude = b_display_altitude;
			
			//Age
			mBluetoothLeService.i_age = i_age;
		}
	}
	
    private void makeCYCdataPage1() {
    	// Speed and distance are converted to miles when int_unit is 0, and b_UNIT tells the
    	// device which unit the page uses.
    	if ((int_unit == 0) && (i_sport_idx != DEF_FITNESS)) {
		    mBluetoothLeService.b_UNIT = true;
    	} else {
    		mBluetoothLeService.b_UNIT = false;
    	}
    	
    	mBluetoothLeService.b_PauseFlg = false;
    	// b_StopFlg follows bExit, so a page written after close() began carries the stop flag.
    	mBluetoothLeService.b_StopFlg = bExit;

    	// Without a LogService only the flags change, and the service keeps whatever speed,
    	// distance, time and altitude it held before.
    	if (logService != null) {
            Log.d(TAG, "hr: "+ logService.getHR());
    		mBluetoothLeService.u8_BPM = (byte)logService.getHR();
    		Log.d(TAG, "speed: "+ logService.getSpeed());
    		if ((int_unit == 0) && (i_sport_idx != DEF_FITNESS)) {
    			// Example: a speed of 30 becomes 30 × 0.621 = 18.63, which the int cast truncates
    			// to 18.
    			mBluetoothLeService.i32_Speed = (int) (logService.getSpeed() * KM_TO_MILE);
    			mBluetoothLeService.i32_Dist = (int) (logService.getDistance() * KM_TO_MILE);
    		} else {
    			mBluetoothLeService.i32_Speed = (int) logService.getSpeed();
    			mBluetoothLeService.i32_Dist = (int) logService.getDistance();
    		}
    		mBluetoothLeService.i32_KCAL = 0; // not supported, always zero.
    		
    		// The value is split as seconds: 3725 gives 3725 % 60 = 5 s, 3725 / 60 = 62, 62 % 60 =
    		// 2 min and 62 / 60 = 1 h. Each part is then narrowed to a byte.
    		long time = logService.getLTime();
    		
    		int second = (int) time % 60;
    		time = time/60;
    		long min   = (time%60);
    		time = time/60;
    		long hour = time;
    		mBluetoothLeService.u8_Trip_Hour = (byte) hour;
    		mBluetoothLeService.u8_Trip_Min = (byte) min;
    		mBluetoothLeService.u8_Trip_Sec = (byte) second; 
    		   		
    		
    		// The altitude is narrowed to a short, so the fraction is dropped and only the 16-bit
    		// range is kept.
    		mBluetoothLeService.i16_Altitude = (short)logService.getAltitude();
    	}
    }
}
