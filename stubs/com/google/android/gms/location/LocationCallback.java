// Stand-in for Google Play services' LocationCallback: Play services can't run here; receives the
// locations of Android's LocationManager from the stand-in FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {
	public void onLocationResult(LocationResult result) {
	}
}
