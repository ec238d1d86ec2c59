// Stand-in for Google Play services' LocationRequest: a plain replacement so the app runs under Robolectric.
package com.google.android.gms.location;

public class LocationRequest {

	public static LocationRequest create() {
		return new LocationRequest();
	}
}
