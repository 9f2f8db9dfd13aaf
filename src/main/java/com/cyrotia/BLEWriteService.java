package com.cyrotia;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.example.android.bluetoothlegatt.BluetoothLeService;

/**
 * Сервис работы с Bluetooth Low Energy, записью данных о треке.
 */
public class BLEWriteService extends BluetoothLeService
{
    private static final String TAG = BLEWriteService.class.getSimpleName();
    private final IBinder mBinder = new LocalBinder();

    /**
     * Binder giving clients access to the service
     */
    public class LocalBinder extends Binder
    {
        /**
         * Same-process clients use this to call the service directly.
         */
        public BLEWriteService getService()
        {
            return BLEWriteService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "ble write: from  on bind");
        // Every bind returns the same binder instance.
        return mBinder;
    }
}
