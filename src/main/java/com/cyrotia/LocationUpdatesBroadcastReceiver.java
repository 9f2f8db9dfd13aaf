/*
 * Receives location update broadcasts and only logs them: for an intent whose action equals
 * ACTION_PROCESS_UPDATES the LocationResult is extracted and the number of locations written to
 * the log. Null intents, other actions and intents carrying no result are ignored, and no location
 * is stored or passed on.
 */
package com.cyrotia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

import java.util.List;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "LUBroadcastReceiver";

    /**
     * The action of the delivering intent must equal this string, or onReceive drops it.
     */
    static final String ACTION_PROCESS_UPDATES = "com.google.android.gms.location.sample.locationupdatespendingintent.action.PROCESS_UPDATES";

    @Override
    public void onReceive(Context context, Intent intent){
        Log.d(TAG, "from on receive");
        if (intent != null){
            Log.d(TAG, "intent is not null");
            final String action = intent.getAction();
            if (ACTION_PROCESS_UPDATES.equals(action)){
                Log.d(TAG, "action");
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    List<Location> locations = result.getLocations();

                    Log.d(TAG,"l count:" + locations.size());
                }
            }
        }
    }
}
