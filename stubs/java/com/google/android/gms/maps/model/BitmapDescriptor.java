// Stand-in for Google Play services' BitmapDescriptor: a plain replacement so the app runs under Robolectric.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
