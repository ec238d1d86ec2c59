/*
 * Launcher gate that creates the app folders, then forwards to Event_Map once GPS is enabled.
 * Until then it shows a button that opens the system location settings.
 */
package com.galtatro.maptell;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import methods.gmc;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {

	ImageView IM;
	RelativeLayout LAY;

	Button btn_gps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);
		// Folder creation runs on every onCreate, before any screen that may need the folders.
		gmc.create_folders();
		LAY = (RelativeLayout) findViewById(R.id.rel_main_act);
		btn_gps = (Button) findViewById(R.id.btn_gps);
		// The button starts hidden and is shown by onResume only when GPS is off.
		btn_gps.setVisibility(Button.GONE);

		btn_gps.setOnClickListener(this);

	}

	@Override
	protected void onResume() {

		super.onResume();

		// Checked on each resume, so returning from the settings screen with GPS now on forwards
		// straight to Event_Map. finish() removes this activity from the back stack.
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			btn_gps.setVisibility(Button.VISIBLE);
		else {
			btn_gps.setVisibility(Button.GONE);
			Intent i = new Intent(this, Event_Map.class);
			startActivity(i);
			finish();
		}

	}

	void enableGPS() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v == btn_gps)
			enableGPS();
	}

}
