// Stand-in for Google Play services' FusedLocationProviderClient: Play services can't run here; hands on to
// Android's LocationManager (GPS provider).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Play services, updates come from Android's LocationManager, using GPS for
 * PRIORITY_HIGH_ACCURACY and the network provider otherwise; fastestInterval is ignored, and every
 * Task returned is already complete.
 */
public class FusedLocationProviderClient {
	private final LocationManager locationManager;
	private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

	FusedLocationProviderClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		removeLocationUpdates(callback);
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
			}
		};
		String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		locationManager.requestLocationUpdates(provider, request.interval, 0f, listener,
				looper != null ? looper : Looper.getMainLooper());
		listeners.put(callback, listener);
		return new Task<>(null, null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		LocationListener listener = listeners.remove(callback);
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}
		return new Task<>(null, null);
	}

	public Task<Location> getLastLocation() {
		try {
			return new Task<>(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER), null);
		} catch (SecurityException e) {
			return new Task<>(null, e);
		}
	}
}
