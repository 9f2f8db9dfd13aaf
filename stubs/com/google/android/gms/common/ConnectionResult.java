// Stand-in for Google Play services' ConnectionResult: Play services can't run here, and the stand-in
// GoogleApiClient never connects, so none is ever made; the app only names it.
package com.google.android.gms.common;

public final class ConnectionResult {
	private ConnectionResult() {
	}
}
