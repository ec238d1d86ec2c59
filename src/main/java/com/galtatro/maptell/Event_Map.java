/*
 * Shows events near the user as pins on a Google map and lets the user open an event's chat or
 * switch to other screens. When the Google API client connects, and on each later location update,
 * the position goes to centerMapOnMyLocation. That method moves the camera and starts a getEvents
 * task, which fetches events through GetDataBody into the static events list. The task's
 * onPostExecute then draws markers from that list, and showDetails and goto_chat read the same
 * list. The Running flag, set in onResume and cleared in onPause, decides whether a finished fetch
 * may touch the UI.
 */
package com.galtatro.maptell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import imagehandler.ImageLoader;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import methods.Addressing;
import methods.Data_events;
import methods.gmc;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Event_Map extends Activity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	/**
	 * Static and shared: every getEvents run replaces it with a new list rather than appending.
	 * showDetails finds entries by coordinates and goto_chat finds them by id.
	 */
	public static ArrayList<Data_events> events = new ArrayList<Data_events>();

	private GoogleMap googleMap;
	Button btn_list, btn_map, btn_recent, btn_private, btn_post_event;
	ImageView img_elist, img_settings, img_logout, img_gps;
	TextView txt_events_count, txt_elist, txt_my_loc;
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	SharedPreferences sp;
	SharedPreferences.Editor SPE;
	TextView txt_distance;
	RelativeLayout rlv_pin_details;
	boolean Running;
	Location location, NewLocation;
	ProgressBar pb_events;
	/**
	 * The request most recently built by GetDataBody. It is static so stopHTTP can abort it
	 * without an instance, and each new call overwrites it.
	 */
	static HttpGet HG = null;
	/**
	 * Id of the event whose details panel was last filled by showDetails; a tap on that panel
	 * opens its chat.
	 */
	int eventID;
	public ImageLoader imageLoader;
	AnimationDrawable GPS_animation;
	/**
	 * Keeps at most two decimals, e.g. 1.2345 prints as "1.23" and 2.5 as "2.5".
	 */
	DecimalFormat decf = new DecimalFormat("##.##");
	String gTitle = "";
	/**
	 * Sent as the distance query parameter of every fetch; as a float it prints as "400.0" in the
	 * URL.
	 */
	float Distance = 400;
	float zoom_d = 15;
	private final String TAG = "MyAwesomeApp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.event_map);
		// - - - - - - - - - - Getting View Objects - - - - - - - - - - - - - -
		// - - - - - - - //
		rlv_pin_details = (RelativeLayout) findViewById(R.id.rlv_pin_details);
		pb_events = (ProgressBar) findViewById(R.id.pb_events);
		// - - - - Buttons - - - - \\
		btn_list = (Button) findViewById(R.id.btn_list);
		btn_map = (Button) findViewById(R.id.btn_map);
		btn_recent = (Button) findViewById(R.id.btn_recnt);
		btn_private = (Button) findViewById(R.id.btn_private);
		// - - - - Textviews - - - - \\
		txt_events_count = (TextView) findViewById(R.id.txt_events_count);
		btn_post_event = (Button) findViewById(R.id.btn_post_event);
		// - - - - ImageViews - - - - \\
		img_elist = (ImageView) findViewById(R.id.img_elist);
		txt_distance = (TextView) findViewById(R.id.txt_distance);
		txt_elist = (TextView) findViewById(R.id.txt_elist);
		img_logout = (ImageView) findViewById(R.id.img_logout);
		txt_my_loc = (TextView) findViewById(R.id.txt_my_country);
		img_gps = (ImageView) findViewById(R.id.img_gps);
		img_settings = (ImageView) findViewById(R.id.img_settings);

		img_gps.setBackgroundResource(R.drawable.gps_loading);

		// The cast works only because the background was just set to gps_loading, which must be an
		// animation drawable. The animation is started in onConnected.
		GPS_animation = (AnimationDrawable) img_gps.getBackground();

		// - - - - - - - - - - Shared Preference - - - - - - - - - - - - - - -
		// - - - - - - -//
		sp = getSharedPreferences(Consts.SPName, MODE_PRIVATE);
		SPE = sp.edit();
		// - - - - - - - - - - Initial State - - - - - - - - - - - - - - - - -
		// - - - - - //
		rlv_pin_details.setVisibility(View.GONE);
		pb_events.setVisibility(View.GONE);
		// - - - - - - - - - - Setting OnClickListeners
		// - - - - - - - - - - - - //
		btn_post_event.setOnClickListener(this);
		btn_list.setOnClickListener(this);
		btn_map.setOnClickListener(this);
		btn_recent.setOnClickListener(this);
		btn_private.setOnClickListener(this);
		rlv_pin_details.setOnClickListener(this);
		img_logout.setOnClickListener(this);
		btn_private.setOnClickListener(this);
		img_settings.setOnClickListener(this);
		// - - - - - - - - - - Handle Google Maps - - - - - - - - - - - - - -
		// - - - - //
		try {
			// Any exception while building the client or the map lands in the catch, including the
			// listener call below when initilizeMap left googleMap null. The catch shows a
			// non-cancelable dialog whose button closes the activity.
			mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
					.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
			initilizeMap();
			// Tapping the map hides the pin details
			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng arg0) {
					rlv_pin_details.setVisibility(View.GONE);

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			new AlertDialog.Builder(this).setMessage("We are sorry the service can't run on your phone, but try again please.")
					.setTitle("MapTell").setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setCancelable(false).create().show();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i("Last Location Location", "Request Last Location");
		LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		// A request with default settings; updates arrive in onLocationChanged for as long as the
		// client stays connected (onPause disconnects it).
		mLocationRequest = LocationRequest.create();
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

		// Start GPS Anim
		GPS_animation.start();
		// The blockers fade in and rel_blocker1 takes clicks while a fetch runs;
		// getEvents.onPostExecute fades them out and releases clicks.
		YoYo.with(Techniques.FadeIn).duration(750).playOn(findViewById(R.id.rel_blocker1));
		YoYo.with(Techniques.FadeIn).duration(750).playOn(findViewById(R.id.rel_blocker2));
		findViewById(R.id.rel_blocker1).setClickable(true);

		// GetLocation
		GPSTrackerService mGPS = new GPSTrackerService(Event_Map.this);
		// Check if GPS is enabled
		if (mGPS.canGetLocation()) {
			double currentLong = mGPS.getLongitude(); // return longitude
			double currentLat = mGPS.getLatitude(); // return latitude
			location = new Location("");
			location.setLatitude(currentLat);
			location.setLongitude(currentLong);
			gmc.MyLocation = location;

		} else {
			mGPS.showSettingsAlert();
		}

		centerMapOnMyLocation(location);

	}

	@Override
	public void onConnectionSuspended(int cause) {
		// The connection to Google Play services was lost for some reason.
		Log.i(TAG, "GoogleApiClient connection has been suspend");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Called when a connection to Google Play services cannot be
		// established.
		Log.i(TAG, "GoogleApiClient connection has failed");

	}

	@Override
	public void onLocationChanged(Location loc) {
		Log.v("Location received: ", loc.toString());
		// The shared gmc.MyLocation is what Event_Recent reads. Every update here also starts a
		// new fetch through centerMapOnMyLocation.
		gmc.MyLocation = loc;
		location = loc;
		centerMapOnMyLocation(loc);
	}

	/**
	 * function to load map. If map is not created it will create it for you
	 */
	private void initilizeMap() {
		// The map is fetched from the fragment only when the field is null, and onResume nulls it
		// every time. In both branches the client connects only if it is neither connected nor
		// connecting, and a successful connect leads to onConnected.
		if (googleMap == null) {
			Log.v("googleMap", "null");
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

			// check if map is created successfully or not
			if (googleMap == null) {
				Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
			} else {
				Log.v("MAP", "MAP Fragment created");

				// Now that the map has loaded, we can now query and display the
				// user's current location.
				googleMap.setMyLocationEnabled(true);

				if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
					mGoogleApiClient.connect();
				}
			}
		} else {
			Log.v("googleMap", "not null");
			if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Running = true;
		Log.v("onresume", "called");
		// A fresh loader is made on each resume; showDetails uses it for the event image.
		imageLoader = new ImageLoader(this);
		// Clearing the field makes initilizeMap fetch the map again from the fragment.
		googleMap = null;
		try {
			initilizeMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// With Running false, getEvents results that finish while paused are ignored.
		// Disconnecting stops location updates until onResume reconnects.
		Running = false;
		Log.v("onPause", "called");
		try {
			mGoogleApiClient.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	/**
	 * Each non-null location starts its own task, so fetches can overlap; whichever writes events
	 * last decides the list. A null location only logs.
	 */
	private void centerMapOnMyLocation(Location loc) {
		if (loc != null) {
			Log.i("Location", "Not Null");
			new getEvents().execute(loc);
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(loc.getLatitude(), loc.getLongitude())).zoom(zoom_d).tilt(30).build();
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		} else {
			Log.e("Location", "Null Location");
		}
	}

	/**
	 * Adds one pin per event, titled with its type. The click handler fills the details panel from
	 * the tapped pin's position and returns false, so the map's default marker behaviour still
	 * runs.
	 */
	private void setMarkers(ArrayList<Data_events> markers) {
		int img_resource = R.drawable.pin;
		MarkerOptions[] m = new MarkerOptions[markers.size()];
		for (int i = 0; i < markers.size(); i++) {
			m[i] = new MarkerOptions().position(new LatLng(markers.get(i).getLat(), markers.get(i).getLon()))
					.title(markers.get(i).getType()).icon(BitmapDescriptorFactory.fromResource(img_resource));
			googleMap.addMarker(m[i]);
			// Tapping a marker shows its event details
			googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker m) {
					gTitle = m.getTitle();
					showDetails(gTitle, m.getPosition().latitude, m.getPosition().longitude);
					rlv_pin_details.setVisibility(View.VISIBLE);
					return false;
				}
			});
		}
	}

	/**
	 * The list, recent and private buttons open their screen and finish this one. Settings opens
	 * on top. Post sends the current coordinates as doubles under "lon" and "lat", or shows a
	 * toast when no location is known yet.
	 */
	@Override
	public void onClick(View v) {
		if (v == btn_private) {
			Intent i = new Intent(Event_Map.this, PrivateEventList_List.class);
			startActivity(i);
			finish();
		}
		if (v == btn_recent) {
			Intent i = new Intent(Event_Map.this, Event_Recent.class);
			startActivity(i);
			finish();
		}
		if (v == btn_list) {
			Intent i = new Intent(Event_Map.this, Event_List.class);
			startActivity(i);
			finish();
		}
		if (v == btn_post_event) {
			if (location != null) {
				Log.i("long", String.valueOf(location.getLongitude()));
				Intent i = new Intent(this, Post_Event.class);
				i.putExtra("lon", location.getLongitude());
				i.putExtra("lat", location.getLatitude());
				startActivity(i);
			} else {
				Log.e("Error", "Location is null");
				Toast.makeText(this, "Unknown Location", Toast.LENGTH_SHORT).show();
			}
		}
		if (img_logout == v) {
			finish();
		}
		if (v == img_settings) {
			Intent i = new Intent(this, Settings_map.class);
			startActivity(i);
		}
		if (v == rlv_pin_details) {
			goto_chat(eventID);
		}
	}

	/**
	 * Matches the first event whose lat and lon are exactly equal to the pin position; this works
	 * because the pins were built from those same values. Distances above 1000 are divided by 1000
	 * and shown as km, e.g. 2500 gives "2.5 km" and 850 gives "850 m". With no match, the panel
	 * keeps its earlier content.
	 */
	void showDetails(String gTitle, double lat, double lon) {
		ArrayList<Data_events> events = Event_Map.events;
		for (int i = 0; i < events.size(); i++) {
			if (events.get(i).getLat() == lat) {
				if (events.get(i).getLon() == lon) {
					double km = events.get(i).getDistance();
					if (km > 1000) {
						km = km / 1000;
						txt_distance.setText(decf.format(km) + " km");
					} else {
						txt_distance.setText(decf.format(km) + " m");
					}
					eventID = events.get(i).getId();
					txt_elist.setText(events.get(i).getTitle());
					imageLoader.DisplayImage(events.get(i).getLink(), img_elist, 1);
					break;
				}
			}
		}

	}

	/**
	 * Looks the event up by id. If none matches, the title and link stay empty and the coordinates
	 * stay 0 when the address is resolved. The id and coordinates are passed as strings, under the
	 * keys "lat" and "long".
	 */
	void goto_chat(int eid) {
		Intent goChat = new Intent(Event_Map.this, ChatRoomNew.class);
		String title = "";
		String link = "";
		double lon = 0;
		double lat = 0;
		ArrayList<Data_events> events = Event_Map.events;

		for (int i = 0; i < events.size(); i++) {
			if (events.get(i).getId() == eid) {
				title = events.get(i).getTitle();
				lon = events.get(i).getLon();
				lat = events.get(i).getLat();
				link = events.get(i).getLink();
				break;
			}
		}

		String address = Addressing.ResolveAddress(lat, lon, this);
		goChat.putExtra("EventID", String.valueOf(eid));
		goChat.putExtra("EventTitle", title);
		goChat.putExtra("EventAddress", address);
		goChat.putExtra("img", link);
		goChat.putExtra("lat", String.valueOf(lat));
		goChat.putExtra("long", String.valueOf(lon));

		startActivity(goChat);
	}

	/**
	 * A blocking GET, called here from doInBackground. It returns the body decoded as UTF-8 only
	 * for status 200. Any other status, or a protocol or IO exception, gives null.
	 */
	public static String GetDataBody(String URL) {
		String DataBody = null;

		HttpParams httpParameters = new BasicHttpParams();
		HttpClient HC = new DefaultHttpClient(httpParameters);
		HG = new HttpGet(URL);

		try {
			HttpResponse HR = HC.execute(HG);

			if (HR.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				DataBody = EntityUtils.toString(HR.getEntity(), HTTP.UTF_8);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.v("ClientProtocolException", "error " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.v("IOException", "error " + e.getMessage());
		}
		return DataBody;
	}

	/**
	 * Aborts only the latest request; before any request exists it does nothing.
	 */
	public static void stopHTTP() {
		if (HG != null) {
			HG.abort();
		}
	}

	/**
	 * Takes the location to search around and returns "count,lat,lon" as one string for
	 * onPostExecute to split.
	 */
	class getEvents extends AsyncTask<Location, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb_events.setVisibility(View.VISIBLE);
			Log.i("Call Server", "Get Events");
		}

		@Override
		protected String doInBackground(Location... locs) {
			// These stay 0 when there is no network or no location. In that case events is not
			// replaced, so the count sent on is the previous list's size.
			double latitude = 0;
			double longitude = 0;
			if (gmc.isNetworkAvailable(getApplicationContext())) {
				if (locs[0] != null) {
					longitude = locs[0].getLongitude();
					latitude = locs[0].getLatitude();
					// - - - - - - - - - - GET EVENTS FROM SERVER
					// - - - - - - - - - - - //
					Log.i("Location", "get event excuted");
					// For lat 51.5 and lon -0.12 the query reads
					// "my_lat=51.5&my_long=-0.12&distance=400.0&My_ID=" followed by
					// Consts.MyEmail.
					events = gmc.Json_to_events(locs[0],
							GetDataBody(gmc.getEvents_url + "my_lat=" + latitude + "&my_long="
									+ longitude + "&distance=" + Distance + "&My_ID="
									+ Consts.MyEmail));
				}
			}
			// e.g. 3 events at 51.5, -0.12 give "3,51.5,-0.12".
			return String.format("%s,%s,%s", events.size(), latitude, longitude);
		}

		@Override
		protected void onPostExecute(String result) {
			if (Running) {
				String[] res = result.split(",");

				// Markers are added only when the count is above zero; an empty list just shows
				// "No Events". The previous fetch's markers are removed first.
				googleMap.clear();
				if (Integer.parseInt(res[0]) > 0) {
					txt_events_count.setText(res[0] + " Events");
					setMarkers(events);
				} else {
					txt_events_count.setText("No Events");
				}

				// A latitude of 0 means no location was used, so the country lookup is skipped; a
				// real latitude of exactly 0 is skipped too.
				if (Double.parseDouble(res[1]) != 0f) {
					txt_my_loc.setText(Addressing.getCountry(Double.parseDouble(res[1]), Double.parseDouble(res[2]),
							Event_Map.this));
				}
				super.onPostExecute(result);

				// Undoes the fade-in and click blocking from onConnected. The spinner also stays
				// up whenever the result arrives while paused.
				YoYo.with(Techniques.FadeOut).duration(750).playOn(findViewById(R.id.rel_blocker1));
				YoYo.with(Techniques.FadeOut).duration(750).playOn(findViewById(R.id.rel_blocker2));
				findViewById(R.id.rel_blocker1).setClickable(false);

				pb_events.setVisibility(View.GONE);
			}
		}
	}

}
