/*
 * Bound service that adds to BluetoothLeService only a local binder, so clients in the same
 * process can cast the returned IBinder and call getService to reach this instance directly.
 */
package com.cyrotia;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.example.android.bluetoothlegatt.BluetoothLeService;

/**
 * Сервис работы с Bluetooth Low Energy, показание шагов.
 */
public class BLEPedometerService extends BluetoothLeService
{
    private static final String TAG = BLEPedometerService.class.getSimpleName();
    private final IBinder mBinder = new LocalBinder();

    /**
     * Binder giving clients access to the service
     */
    public class LocalBinder extends Binder
    {
        public BLEPedometerService getService()
        {
            return BLEPedometerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "ble pedometer: from  on bind");
        // Every bind returns the same binder instance.
        return mBinder;
    }
}
