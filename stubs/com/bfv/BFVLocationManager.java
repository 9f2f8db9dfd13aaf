// Stand-in for the BlueFlyVario location manager, written from its callers (MainActivity via BFVService): listens to GPS
// fixes; while the GPS-altitude flag is set, the next fix with an altitude sets the altitude filter's QNH from it.
package com.bfv;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.bfv.model.KalmanFilteredAltitude;

public class BFVLocationManager implements LocationListener {
	private static final String TAG = "BFVLocationManager";
	private final LocationManager locationManager;
	private final KalmanFilteredAltitude alt;
	private volatile boolean gpsAltUpdateFlag = false;

	public BFVLocationManager(Context context, KalmanFilteredAltitude alt) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.alt = alt;
	}

	public void setGpsAltUpdateFlag(boolean flag) {
		gpsAltUpdateFlag = flag;
	}

	public void start() {
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		} catch (SecurityException | IllegalArgumentException e) {
			Log.w(TAG, "GPS updates unavailable: " + e);
		}
	}

	public void stop() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (gpsAltUpdateFlag && alt != null && location.hasAltitude() && alt.hasPressure()) {
			alt.setAltitude((int) Math.round(location.getAltitude()));
			gpsAltUpdateFlag = false;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
