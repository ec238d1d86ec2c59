// Stand-in for Google Play services' Marker: a plain replacement so the app runs under Robolectric.
package com.google.android.gms.maps.model;

public class Marker {
	private final LatLng position;
	private final String title;

	public Marker(LatLng position, String title) {
		this.position = position;
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}
}
