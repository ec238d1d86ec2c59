/*
 * Takes one position snapshot when it is built, and the getters only return the values read then.
 * canGetLocation is true when either provider is enabled, even if neither has a stored fix and the
 * coordinates stay at 0, 0. A caller that finds no provider can call showSettingsAlert, which
 * opens the system location settings from the Context given at construction.
 */
package com.galtatro.maptell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Reads the device's last known position from the GPS provider, else the network provider.
 * The position stays 0 when neither has a fix.
 */
public class GPSTrackerService {

	Context mContext;
	boolean canGetLocation = false;
	double latitude = 0, longitude = 0;

	public GPSTrackerService(Context context) {
		mContext = context;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (gps || network) {
			canGetLocation = true;
			Location loc = null;
			if (gps)
				loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// The network provider is asked only when GPS is off or has no stored fix, so a GPS
			// fix wins whenever one exists.
			if (loc == null && network)
				loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// With no fix from either provider, the fields keep their starting 0, 0 while
			// canGetLocation is still true.
			if (loc != null) {
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
			}
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void showSettingsAlert() {
		new AlertDialog.Builder(mContext).setTitle("Location settings")
				.setMessage("Location is not enabled. Do you want to go to the settings menu?")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton("Cancel", null).show();
	}
}
