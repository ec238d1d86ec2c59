/*
 * Lists the events returned by the recent-events endpoint for Consts.MyEmail and opens an event's
 * chat when a row is tapped. onCreate binds the list view to tofill and starts a getEvents task.
 * That task reads the shared location gmc.MyLocation and fills events in the background. If the
 * activity is still running, set_listview then copies events into tofill. A result that arrives
 * while paused is dropped, and onResume starts a new fetch.
 */
package com.galtatro.maptell;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import imagehandler.CLV_event_list;

import java.io.IOException;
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

public class Event_Recent extends Activity implements View.OnClickListener {

	ListView lsv_events;
	ProgressBar pb_loading;
	/**
	 * Result of the latest fetch; it is replaced only when there is network and a known location.
	 */
	ArrayList<Data_events> events = new ArrayList<Data_events>();
	/**
	 * The list given to the adapter; set_listview refills this same object and then notifies the
	 * adapter.
	 */
	ArrayList<Data_events> tofill = new ArrayList<Data_events>();

	CLV_event_list adapter;

	Button btn_list, btn_map, btn_recent, btn_private, btn_post_event;
	SharedPreferences sp;
	SharedPreferences.Editor SPE;
	boolean Running;
	Location location;
	static HttpGet HG = null;
	/**
	 * The current fetch task; onResume checks its status to decide whether to fetch again.
	 */
	getEvents GetEventsObject = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.event_recent);
		// - - - - - - - - - - Getting View Objects - - - - - - - - - - - - - - -
		// - - - //
		// - - - - pb_loading - - - - //
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		// - - - - Buttons - - - - //
		btn_list = (Button) findViewById(R.id.btn_list);
		btn_map = (Button) findViewById(R.id.btn_map);
		btn_recent = (Button) findViewById(R.id.btn_recnt);
		btn_private = (Button) findViewById(R.id.btn_private);
		btn_post_event = (Button) findViewById(R.id.btn_post_event);
		// - - - - Listview - - - - //
		lsv_events = (ListView) findViewById(R.id.lsv_events);
		// - - - - - - - - - - Shared Preference - - - - - - - - - - - - - - -
		// - - - - - - - //
		sp = getSharedPreferences(Consts.SPName, MODE_PRIVATE);
		SPE = sp.edit();
		// - - - - - - - - - - Init - - - - - - - - - - - - - - - - - - - - -
		// - - - - - - //
		pb_loading.setVisibility(View.GONE);
		adapter = new CLV_event_list(this, tofill);
		lsv_events.setAdapter(adapter);
		// - - - - - - - - - - OnClick Listeners
		// - - - - - - - - - - - - - - - - - - - - - //
		lsv_events.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
									long id) {
				// Sends the same extras, under the same keys, as Event_Map.goto_chat. The id and
				// coordinates go as strings, and the address is resolved before the chat starts.
				Intent goChat = new Intent(Event_Recent.this, ChatRoomNew.class);
				goChat.putExtra("EventTitle", tofill.get(position).getTitle());
				goChat.putExtra("EventID", String.valueOf(tofill.get(position).getId()));
				String Address = Addressing.ResolveAddress(tofill.get(position).getLat(),
						tofill.get(position).getLon(), Event_Recent.this);
				goChat.putExtra("EventAddress", Address);
				goChat.putExtra("img", tofill.get(position).getLink());
				goChat.putExtra("lat", String.valueOf(tofill.get(position).getLat()));
				goChat.putExtra("long", String.valueOf(tofill.get(position).getLon()));

				startActivity(goChat);
			}

		});
		// - - - - - - - - - - Events Listining
		// - - - - - - - - - - - - - - - - - - - - - //
		GetEventsObject = new getEvents();
		// Fetched in onCreate; onResume fetches again only when this result was dropped.
		GetEventsObject.execute();

		btn_post_event.setOnClickListener(this);
		btn_list.setOnClickListener(this);
		btn_map.setOnClickListener(this);
		btn_recent.setOnClickListener(this);
		btn_private.setOnClickListener(this);

	}

	@Override
	public void onBackPressed() {
		// Clears Running so a pending result is dropped, then goes back to the map screen and
		// finishes.
		Running = false;
		Intent i = new Intent(Event_Recent.this, Event_Map.class);
		startActivity(i);
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		Running = true;
		// A fetch that finished while paused left the spinner on and its result dropped.
		if (GetEventsObject.getStatus() == AsyncTask.Status.FINISHED && pb_loading.getVisibility() == View.VISIBLE) {
			// e.g. a fetch that finished while paused returned early in onPostExecute, so the
			// spinner is still visible: a new task runs. A task that is still running, or one that
			// already cleared the spinner, is left alone.
			GetEventsObject = new getEvents();
			GetEventsObject.execute();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		Running = false;
		super.onPause();
	}

	/**
	 * Same GET as in Event_Map, but it stores its request in this class's own static HG. It
	 * returns the body only on status 200 and null otherwise.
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

	public static void stopHTTP() {
		if (HG != null) {
			HG.abort();
		}
	}

	void set_listview(ArrayList<Data_events> list) {
		tofill.clear();
		tofill.addAll(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v == btn_post_event) {
			// location is set only in doInBackground, from gmc.MyLocation, so it stays null until
			// a fetch has run with network and a known position.
			if (location != null) {
				Log.i("long", String.valueOf(location.getLongitude()));
				Intent i = new Intent(this, Post_Event.class);
				i.putExtra("lon", location.getLongitude());
				i.putExtra("lat", location.getLatitude());
				startActivity(i);
			} else {
				Log.e("Error", "Location is null");
				Toast.makeText(this, "Unknown Location", Toast.LENGTH_SHORT)
						.show();
			}
		}
		if (v == btn_private) {
			Intent i = new Intent(Event_Recent.this, PrivateEventList_List.class);
			startActivity(i);
			finish();
		}
		if (v == btn_map) {
			Intent i = new Intent(Event_Recent.this, Event_Map.class);
			startActivity(i);
			finish();
		}
		if (v == btn_list) {
			Intent i = new Intent(Event_Recent.this, Event_List.class);
			startActivity(i);
			finish();
		}
	}

	class getEvents extends AsyncTask<Object, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb_loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onCancelled() {
			// Aborts the request in flight so the background call stops waiting on the network.
			Event_Recent.stopHTTP();
			super.onCancelled();
		}

		@Override
		protected Integer doInBackground(Object... OBJ) {
			if (gmc.isNetworkAvailable(Event_Recent.this.getApplicationContext())) {
				// Reads the position that Event_Map stores. With no network or no position, events
				// stays as it was, and the returned size is the previous count (0 at first), which
				// leads to the "No Events Found!" toast.
				location = gmc.MyLocation;
				if (location != null) {
					// - - - - - - - - - - GET EVENTS FROM SERVER
					// - - - - - - - - - - - //
					Log.i("Location", "get event excuted");
					// The query carries only e_owner; the location goes only to Json_to_events.
					events = gmc
							.Json_to_events(location,
									GetDataBody(gmc.getRecentEvents_url
											 + "e_owner=" + Consts.MyEmail));
				}
			}
			return events.size();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Results that arrive after onPause are dropped, which also leaves the progress bar
			// visible until onResume fetches again.
			if (Running) {
				Log.i("Events Retrieved", String.valueOf(result));
				// With zero results the list keeps its earlier rows and only a toast is shown.
				if (result > 0) {
					set_listview(events);
				} else {
					Toast.makeText(Event_Recent.this, "No Events Found!",
							Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);

				pb_loading.setVisibility(View.GONE);
			}
		}
	}

}
