// Stand-in for Google Play services' Api: Play services can't run here; names an API added to GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O> {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
