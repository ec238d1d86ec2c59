// Stand-in for Google Play services' LocationServices: hands on to Android's LocationManager so the app runs under Robolectric.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

	public static final Object API = new Object();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {

		public Location getLastLocation(GoogleApiClient client) {
			LocationManager lm = manager(client);
			Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return last != null ? last : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		/**
		 * The request is ignored: updates come from the device's GPS provider alone, at every
		 * change.
		 */
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
				final LocationListener listener) {
			android.location.LocationListener device = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
			};
			manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, device);
			client.keepLocationListener(device);
		}

		private static LocationManager manager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}
}
