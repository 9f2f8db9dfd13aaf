// Stand-in for Google Play services' LocationResult: Play services can't run here; wraps locations
// that come from Android's LocationManager (also from its PendingIntent broadcasts).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;
import java.util.List;

public final class LocationResult {
	private final List<Location> locations;

	LocationResult(List<Location> locations) {
		this.locations = Collections.unmodifiableList(locations);
	}

	public Location getLastLocation() {
		return locations.isEmpty() ? null : locations.get(locations.size() - 1);
	}

	public List<Location> getLocations() {
		return locations;
	}

	/** The result a LocationManager update broadcast carries, or null. */
	public static LocationResult extractResult(Intent intent) {
		Location location = intent == null ? null : (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
		return location == null ? null : new LocationResult(Collections.singletonList(location));
	}
}
