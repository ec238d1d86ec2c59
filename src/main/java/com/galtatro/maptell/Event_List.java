/*
 * Shows nearby events in a list and lets the user filter them by distance, re-sort them, or open
 * one in a chat screen. Each onResume starts a getEvents task that reads the shared location from
 * gmc, fetches the server's event list through GetDataBody and parses it into events.
 * onPostExecute then copies the sorted events into tofill, the list the adapter displays. The seek
 * bar sets Distance and restarts the fetch, aborting any request still in flight through the
 * static HG. Running is cleared on pause and back, so a result that arrives late is dropped.
 */
package com.galtatro.maptell;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import imagehandler.CLV_event_list;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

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

public class Event_List extends Activity implements OnClickListener{
	Button btn_post_event, btn_sort_new , btn_sort_hot , btn_list , btn_map , btn_recent , btn_private;
	ListView lsv_events ;
	ProgressBar pb_loading;
	Location location;
	/**
	 * Static, so the request last built by GetDataBody can be aborted by stopHTTP from the UI
	 * thread while a worker thread is executing it.
	 */
	static HttpGet HG = null;
	/**
	 * The starting value of 50 matches seek bar step 0, and the value is sent to the server as the
	 * distance parameter.
	 */
	float Distance = 50;
	/**
	 * Set in onResume and cleared in onPause and onBackPressed, and onPostExecute updates views
	 * only while it is true.
	 */
	boolean Running;
	SharedPreferences sp;
	ArrayList<Data_events> events =new ArrayList<Data_events> ();
	/**
	 * Backs the adapter, so its contents are replaced in place and the field is never reassigned.
	 */
	ArrayList<Data_events> tofill = new ArrayList<Data_events> ();
	/**
	 * Holds the current task and stays null until onResume assigns it.
	 */
	getEvents GetEventsObject = null;
	Editor SPE;
	CLV_event_list adapter;
	SeekBar DistanceBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.event_list);
		pb_loading =(ProgressBar) findViewById(R.id.pb_loading);
		btn_post_event =(Button) findViewById(R.id.btn_post_event);
		lsv_events = (ListView) findViewById(R.id.lsv_events);
		btn_sort_new =(Button) findViewById(R.id.btn_sort_new);
		btn_sort_hot =(Button) findViewById(R.id.btn_sort_hot);
		DistanceBar = (SeekBar) findViewById(R.id.seekBar1);
		btn_sort_hot.setBackgroundResource(R.drawable.btn_circle_dis);
		btn_list = (Button) findViewById(R.id.btn_list);
		btn_map = (Button) findViewById(R.id.btn_map);
		btn_recent = (Button) findViewById(R.id.btn_recnt);
		btn_private =(Button) findViewById(R.id.btn_private);
		sp = getSharedPreferences(Consts.SPName, MODE_PRIVATE);
		SPE = sp.edit();
		
		// Hidden until a fetch starts, when onPreExecute shows it.
		pb_loading.setVisibility(ProgressBar.GONE);
		adapter = new CLV_event_list(this, tofill);
		lsv_events.setAdapter(adapter);
		lsv_events.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
				Intent goChat =new Intent(Event_List.this   , ChatRoomNew.class);
				goChat.putExtra("EventTitle", tofill.get(pos).getTitle());
				goChat.putExtra("EventID", String.valueOf(tofill.get(pos).getId()));
				// The address is resolved on the UI thread at click time, and the ID and
				// coordinates are sent as strings.
				String Address =Addressing.ResolveAddress(tofill.get(pos).getLat(), tofill.get(pos).getLon(), Event_List.this);
				goChat.putExtra("EventAddress", Address);
				goChat.putExtra("img", tofill.get(pos).getLink());
				goChat.putExtra("lat", String.valueOf(tofill.get(pos).getLat()));
				goChat.putExtra("long", String.valueOf(tofill.get(pos).getLon()));
				startActivity(goChat);
			}
		});
		btn_post_event.setOnClickListener(this);
		btn_sort_new.setOnClickListener(this);
		btn_sort_hot.setOnClickListener(this);
		btn_list.setOnClickListener(this);
		btn_map.setOnClickListener(this);
		btn_recent.setOnClickListener(this);
		btn_private.setOnClickListener(this);
		DistanceBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// snap the bar to the nearest step and pick the matching distance
				int SB = seekBar.getProgress();
				// Progress is an int compared with half-steps, so 12 snaps to 0 and 13 snaps to
				// 25. A drop at 40 falls in [37.5, 62.5), so the bar snaps to 50 and Distance
				// becomes 200.
				if(SB < 12.5){
					DistanceBar.setProgress(0);
					Distance = 50;
				}else if(SB >= 12.5 && SB < 37.5){
					DistanceBar.setProgress(25);
					Distance = 100;
				}else 
				if(SB >= 37.5 && SB < 62.5){
					DistanceBar.setProgress(50);
					Distance = 200;
				}else 
				if(SB >= 62.5 && SB < 87.5){
					DistanceBar.setProgress(75);
					Distance = 300;
				}else 
				if(SB >= 87.5){
					DistanceBar.setProgress(100);
					Distance = 400;
				}
				// A new task instance is made each time because an AsyncTask can run only once.
				if(GetEventsObject.getStatus() == AsyncTask.Status.FINISHED){
					GetEventsObject = new getEvents();
					GetEventsObject.execute();
				}else{
					// Cancelling aborts the request in flight, which is still the shared one here,
					// so a stale distance cannot overwrite the newer result.
					GetEventsObject.cancel(true);
					stopHTTP();
					GetEventsObject = new getEvents();
					GetEventsObject.execute();
				}
			}
		});
	}
	@Override
	protected void onResume() {
		Running = true;
		// A fresh fetch runs on every resume, and the buttons are reset to show "new", matching
		// the order that set_listview applies.
		GetEventsObject = new getEvents();
		GetEventsObject.execute();
		btn_sort_new.setBackgroundResource(R.drawable.btn_circle);
		btn_sort_new.setTextColor(getResources().getColor(R.color.green_1));
		btn_sort_hot.setBackgroundResource(R.drawable.btn_circle_dis);
		btn_sort_hot.setTextColor(getResources().getColor(R.color.white));
		super.onResume();
	}
	
		class getEvents extends AsyncTask<Object, Void, Integer>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb_loading.setVisibility(ProgressBar.VISIBLE);
		}
			@Override
			protected void onCancelled() {
				// Runs only after this task's own request has ended; the shared one may by then
				// belong to the newer task, so it is aborted only while this task is the current one.
				if(GetEventsObject == this) stopHTTP();
				super.onCancelled();
			}
		@Override
		protected Integer doInBackground(Object... params) {
			// With no network or no location, events keeps the previous result, so the count
			// returned is that of the old list.
			if(gmc.isNetworkAvailable(getApplicationContext())){
				location = gmc.MyLocation;
				if(location!=null){
					double lon = location.getLongitude();			//get longitude and latitude
					double lat = location.getLatitude();
					Log.i("Location", "get event excuted");
					// With lat 32.1, lon 34.8 and Distance 100, the text appended is
					// "my_lat=32.1&my_long=34.8&distance=100.0&My_ID=" followed by the email.
					// Distance is a float, so it prints with ".0".
					String ListOfEvents = GetDataBody(gmc.getEvents_url+
							"my_lat="+lat+
							"&my_long="+lon+
							"&distance="+Distance+
							"&My_ID="+Consts.MyEmail
							);		// get list of all events from server
					// ListOfEvents is null whenever GetDataBody got no 200 response.
					events =gmc.Json_to_events(location  , ListOfEvents);			// translate that list to ArrayList <Data_events> form
				}
			}
			return events.size();
		}
		@Override
		protected void onPostExecute(Integer result) {
			// After a pause or back press, the result is dropped without touching views.
			if(Running)
			{
				if(result>0){
					// Both branches refresh the list, so an empty result also clears what was
					// shown before the toast appears.
					set_listview(events);
				}else{
					set_listview(events);
					Toast.makeText(Event_List.this, "No Events Found!",
							Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
				pb_loading.setVisibility(ProgressBar.GONE);
			}
		}
	}	

	public class EventsNew implements Comparator<Data_events> {
		/**
		 * set_listview uses this order, so every fetched list first appears newest first. For "20"
		 * against "15", compare gives 1, and the sign flip returns -1, so "20" comes first.
		 */
		public int compare(Data_events left, Data_events right) {
			// Datetime strings must parse as numbers, or sorting throws; the minus sign puts the
			// largest value first.
			return Double.compare(Double.parseDouble(left.getDatetime()), Double.parseDouble(right.getDatetime()))*(-1);
		}
	}
	public class EventsHot implements Comparator<Data_events> {
		/**
		 * A row with 12 posts sorts ahead of a row with 3.
		 */
		public int compare(Data_events left, Data_events right) {
			return Float.compare(left.getNum_Posts(), right.getNum_Posts())*(-1);
		}
	}
		/**
		 * Builds a new client on each call and stores the request in HG before executing it, so
		 * stopHTTP can abort it. Returns the UTF-8 body only for a 200 response, and null for any
		 * other status or a logged exception.
		 */
		public static String GetDataBody(String URL){

			String DataBody=null;
			HttpParams httpParameters = new BasicHttpParams();
			HttpClient HC = new DefaultHttpClient(httpParameters);
			HG = new HttpGet(URL);
			try {
				// to execute get request
				HttpResponse HR = HC.execute(HG);
				if (HR.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {      
					DataBody = EntityUtils.toString(HR.getEntity(), HTTP.UTF_8);      

				}
				} catch (ClientProtocolException e) {  
					e.printStackTrace();
					Log.v("ClientProtocolException", "error "+e.getMessage());
				} catch (IOException e) {  
					e.printStackTrace();  
					Log.v("IOException", "error "+e.getMessage());
				}
			return DataBody;
		}
		public static void stopHTTP(){
			// Only the most recent request can be aborted, and nothing happens before the first
			// one is created.
			if(HG!=null){
				HG.abort();
			}
		}

		void set_listview(ArrayList<Data_events> list){
			// Sorts the passed list in place, so events itself is reordered before being copied
			// into tofill. The adapter must be notified on the UI thread.
			Collections.sort(list, new EventsNew());
			tofill.clear();
			tofill.addAll(list);
			adapter.notifyDataSetChanged(); 
		}
		
		void set_listview_HOT(ArrayList<Data_events> list){
			Collections.sort(list, new EventsHot());
			tofill.clear();
			tofill.addAll(list);
			adapter.notifyDataSetChanged(); 
		}
	
	@Override
	public void onClick(View v) {
		if(v == btn_post_event){
			if(location!=null){			// if can get location..
				Log.i("long", String.valueOf(location.getLongitude()));
				Intent i = new Intent(Event_List.this, Post_Event.class);
				i.putExtra("lon",location.getLongitude());			//send MY longitude
				i.putExtra("lat", location.getLatitude());			//send MY latitude
				startActivity(i);							// go to next activity
				}
			else
			{									//Can't get location!
				Log.e("Error", "Location is null");
				Toast.makeText(this, "Unknown Location", Toast.LENGTH_SHORT).show();
			}
		}
		
		if(v== btn_sort_hot ){
			// Re-sorts the last fetched list without a new request, then swaps the button
			// highlight.
			set_listview_HOT(events);
			btn_sort_hot.setBackgroundResource(R.drawable.btn_circle);
			btn_sort_hot.setTextColor(getResources().getColor(R.color.green_1));
			btn_sort_new.setBackgroundResource(R.drawable.btn_circle_dis);
			btn_sort_new.setTextColor(getResources().getColor(R.color.white));
		}
		
		if(v== btn_sort_new ){
			set_listview(events);
			btn_sort_new.setBackgroundResource(R.drawable.btn_circle);
			btn_sort_new.setTextColor(getResources().getColor(R.color.green_1));
			btn_sort_hot.setBackgroundResource(R.drawable.btn_circle_dis);
			btn_sort_hot.setTextColor(getResources().getColor(R.color.white));

		}
		
		if(v == btn_private){
			Intent i = new Intent(Event_List.this , PrivateEventList_List.class);
			startActivity(i);
			// Finishing this activity keeps it out of the back stack, so switching views never
			// stacks screens.
			finish();
		}
		
		if(v == btn_map){
			Intent i = new Intent(Event_List.this , Event_Map.class);
			startActivity(i);
			finish();
		}
		
		if(v == btn_recent){
			Intent i = new Intent(Event_List.this , Event_Recent.class);
			startActivity(i);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Stops a pending result from touching views before the activity leaves for the map view.
		Running = false;
		Intent i = new Intent(Event_List.this , Event_Map.class);
		startActivity(i);
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// A task that is still running keeps going, but its result is ignored, and onResume starts
		// a new fetch.
		Running = false;
		super.onPause();
	}
}
