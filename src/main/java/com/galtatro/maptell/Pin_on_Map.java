/*
 * Lets the user pick a point on a map and returns it to the calling activity as "lat_pin" and
 * "lon_pin" string extras. Map setup centres the camera on gmc.MyLocation when it is known. Each
 * map tap replaces the single marker and stores the coordinates in lat and lon, and the button
 * either returns them with RESULT_OK or finishes without a result.
 */
package com.galtatro.maptell;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import methods.gmc;

public class Pin_on_Map extends Activity implements GoogleMap.OnMapClickListener,View.OnClickListener {

	private GoogleMap googleMap;
	Button btn_getloc;
	/**
	 * 0.0 in both fields means no point has been picked yet. onClick relies on this value.
	 */
	double lat = 0.0, lon = 0.0;
	Location location;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.pin_on_map);
		btn_getloc = (Button) findViewById(R.id.btn_getloc);
		
		// Any exception during map setup is only printed, and the activity stays open without a
		// working map.
		try {
			// Loading map
			initilizeMap();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		btn_getloc.setOnClickListener(this);
	}

	private void initilizeMap() {
		// Setup runs only once, while googleMap is still null.
		if (googleMap == null) {
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(
					R.id.loc_map)).getMap();

			// check if map is created successfully or not
			if (googleMap == null) {
				Toast.makeText(getApplicationContext(),
						"Sorry! unable to create maps", Toast.LENGTH_SHORT)
						.show();
			} else {
				
				// The tap listener is registered only when getMap() returned a map, so onMapClick
				// always sees a non-null googleMap.
				googleMap.setMyLocationEnabled(true);
				googleMap.setOnMapClickListener(this);
					centerMapOnMyLocation();
			}
		}
	}
	
	private void centerMapOnMyLocation() {

		// When no location is known yet, the camera keeps its default position.
		if (gmc.MyLocation!=null){

			
			CameraPosition cameraPosition = new CameraPosition.Builder()
			   .target(new LatLng(gmc.MyLocation.getLatitude(),gmc.MyLocation.getLongitude())) 
			   .zoom(15)
			   .tilt(30)
			   .build();
			// Creates a CameraUpdate object for use in modifying a map's camera      
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));        
		}
	}

	
	@Override
	public void onMapClick(LatLng p) {
		
		Log.v("p lat",String.valueOf(p.latitude));
		Log.v("p lon",String.valueOf(p.longitude));
		
		// Clearing first keeps exactly one marker on the map, the latest pick.
		googleMap.clear();
		googleMap.addMarker(new MarkerOptions()
		.position(p)
		.title("New Event"));


		lat = p.latitude;
		lon = p.longitude;

	}

	@Override
	public void onClick(View v) {

		if(v==btn_getloc)
			if(lat != 0.0 && lon != 0.0){
				Intent returnIntent = new Intent();
				returnIntent.putExtra("lat_pin",String.valueOf(lat));
				returnIntent.putExtra("lon_pin",String.valueOf(lon));
				
				this.setResult(RESULT_OK,returnIntent);
				finish();

			}	else {
				Toast.makeText(this, "No Point Selected",Toast.LENGTH_SHORT).show();
				// Finishing without setResult leaves the caller with RESULT_CANCELED and no
				// extras.
				this.finish();
			}
				
	}

}
