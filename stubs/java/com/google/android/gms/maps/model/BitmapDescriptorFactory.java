// Stand-in for Google Play services' BitmapDescriptorFactory: a plain replacement so the app runs under Robolectric.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
