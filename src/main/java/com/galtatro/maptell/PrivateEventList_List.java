/*
 * Lists password-protected events near the user and opens an event's chat only after the typed
 * password matches. Each onResume starts a getEvents task, which reads gmc.MyLocation, downloads
 * private events for those coordinates through GetDataBody, and on the main thread copies them
 * into tofill, the list backing the adapter. The Running flag, cleared in onPause and
 * onBackPressed, stops a late result from touching the screen. The bottom buttons switch to the
 * other event screens and finish this one.
 */
package com.galtatro.maptell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import org.apache.http.util.EntityUtils;

public class PrivateEventList_List extends Activity implements View.OnClickListener {
	Button btn_post_event, btn_list, btn_map, btn_recent,btn_private;
	ListView lsv_events;
	/**
	 * events holds the last download, and tofill is the adapter's own list. set_listview copies
	 * the first into the second so the adapter keeps the same list instance.
	 */
	ArrayList<Data_events> events = new ArrayList<Data_events>();
	CLV_event_list adapter;
	ProgressBar pb_loading;
	ArrayList<Data_events> tofill = new ArrayList<Data_events>();
	/**
	 * A new task is created on each resume, since an AsyncTask can run only once.
	 */
	getEvents GetEventsObject = null;
	SharedPreferences sp;
	/**
	 * This editor is created here but not used in the code shown.
	 */
	SharedPreferences.Editor SPE;
	
	Location location;
	/**
	 * Checked in onPostExecute so a download that finishes after the screen is paused or left does
	 * not update the list.
	 */
	boolean Running;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.private_list);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		btn_post_event = (Button) findViewById(R.id.btn_post_event);
		lsv_events = (ListView) findViewById(R.id.lsv_events);

		btn_list = (Button) findViewById(R.id.btn_list);
		btn_map = (Button) findViewById(R.id.btn_map);
		btn_recent = (Button) findViewById(R.id.btn_recnt);
		btn_private = (Button) findViewById(R.id.btn_private);
		
		
		sp = this.getSharedPreferences(Consts.SPName, MODE_PRIVATE);
		SPE=sp.edit();
		

		pb_loading.setVisibility(ProgressBar.GONE);
		adapter = new CLV_event_list(this, tofill);
		lsv_events.setAdapter(adapter);
		lsv_events.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			LinearLayout someLayout = (LinearLayout) LayoutInflater.from(PrivateEventList_List.this).inflate(R.layout.private_password, null);
			TextView label=new TextView(PrivateEventList_List.this);
			
			// The password field is added after the label inside the inflated layout, which
			// becomes the dialog's view.
			final EditText input = new EditText(PrivateEventList_List.this);
			
			label.setText("enter password");
			someLayout.addView(label);
			someLayout.addView(input);
			  
			  new AlertDialog.Builder(PrivateEventList_List.this).setTitle("").setMessage("")
				.setCancelable(false)
			  .setPositiveButton("Enter", new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
				   

				   // The event's privacy value serves as the password and is compared exactly,
				   // case-sensitive with no trimming. position is captured from the tap, so it
				   // indexes tofill as it was when the dialog was opened.
				   if(tofill.get(position).getPrivacy().equals(input.getText().toString()))
				   {
					    Intent goChat = new Intent(PrivateEventList_List.this,
								ChatRoomNew.class);
						goChat.putExtra("EventTitle", tofill.get(position).getTitle());
						goChat.putExtra("EventID", String.valueOf(tofill.get(position).getId()));
						// Resolved on the main thread as the dialog button is pressed, before the
						// chat screen starts.
						String Address= Addressing.ResolveAddress(tofill.get(position).getLat(), tofill.get(position).getLon(), PrivateEventList_List.this);
						goChat.putExtra("EventAddress",Address);
						goChat.putExtra("img",tofill.get(position).getLink());
						// Coordinates travel as strings under "lat" and "long".
						goChat.putExtra("lat",String.valueOf(tofill.get(position).getLat()));
						goChat.putExtra("long",String.valueOf(tofill.get(position).getLon()));
						startActivity(goChat);
						
					  
				   }else{
					   Toast.makeText(PrivateEventList_List.this,"Wrong Password", Toast.LENGTH_SHORT).show();
				   }
			   }})
			  .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
			   }
			  })
			  .setView(someLayout).show();
			}
		});

		btn_post_event.setOnClickListener(this);
		btn_list.setOnClickListener(this);
		btn_map.setOnClickListener(this);
		btn_recent.setOnClickListener(this);
		btn_private.setOnClickListener(this);

	}

	@Override
	protected void onResume() {

		// Set before starting the task so a quick result is shown.
		Running = true;
		
		GetEventsObject = new getEvents();
		GetEventsObject.execute();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Cleared before leaving so a pending result is ignored. This screen is replaced by
		// Event_Map instead of returning to the previous one.
		Running = false;
		Intent i = new Intent(this, Event_Map.class);
		startActivity(i);
		this.finish();
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		Running = false;

		super.onPause();
	}

	/**
	 * The in-flight request is held in a static field so stopHTTP can abort it from onCancelled. A
	 * later call overwrites it, so only the newest request can be aborted.
	 */
	static HttpGet HG=null;
	/**
	 * Returns the body decoded as UTF-8 only for status 200. Any other status or a network error
	 * yields null.
	 */
	public static String GetDataBody(String URL){
	
		String DataBody =null;
		HttpParams httpParameters = new BasicHttpParams();
		HttpClient HC = new DefaultHttpClient(httpParameters);
		
			HG=new HttpGet(URL);
			try {
				HttpResponse HR = HC.execute(HG);
				if(HR.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					DataBody = EntityUtils.toString(HR.getEntity(), "UTF-8");
				}else Log.v("null error", "PHP error");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.v("ClientProtocolException", "error "+ e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				Log.v("IOException", "error "+ e.getMessage());
			}
		
		return DataBody;
	}

public static void stopHTTP(){
		if(HG!=null)HG.abort();
}
	
	/**
	 * Loads private events on a worker thread and shows them on the main thread.
	 */
	class getEvents extends AsyncTask<Object, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb_loading.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected void onCancelled() {
			// Aborts the shared request so a cancelled task does not keep waiting on the network.
			stopHTTP();
			super.onCancelled();
		}
		
		@Override
		protected Integer doInBackground(Object... params) {

			// Without a network or a known location, events keep their previous contents and the
			// count of that old list is returned.
			if (gmc.isNetworkAvailable(PrivateEventList_List.this.getApplicationContext()))
				{
				// The location is stored in the activity's field, which onClick later needs to
				// open Post_Event.
				location=gmc.MyLocation;
			if (location != null) {
				Log.i("Location", "get event excuted");
				double long_e = location.getLongitude();
				double lat_e = location.getLatitude();
				// The request URL is built by plain string concatenation. For example, lat 31.5
				// and long 34.4 give the events URL plus "?my_lat=31.5&my_long=34.4".
				events = gmc.Json_to_events(location, GetDataBody(gmc.getPrivateEvents_url + "?my_lat="
						+ lat_e + "&my_long="
						+ long_e));
				}}
			return events.size();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The list, the progress bar and the toast are updated only while the screen is still
			// running.
			if(Running){
			Log.i("Events Retrieved", String.valueOf(result));
			// A count of 0 shows a toast and leaves the current list unchanged.
			if (result > 0)
				set_listview(events);
			else
				Toast.makeText(PrivateEventList_List.this, "No Events Found!", Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
			pb_loading.setVisibility(ProgressBar.GONE);
			}
		}
	}

	/**
	 * Clears and refills the adapter's own list, then asks the adapter to redraw.
	 */
	void set_listview(ArrayList<Data_events> list) {
		tofill.clear();
		tofill.addAll(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v == btn_post_event) {
			// location is set only by getEvents, so it stays null until a fetch runs with a known
			// location.
			if (location!= null){
		
				Log.i("long", String.valueOf(location.getLongitude()));

				Intent i1 = new Intent(PrivateEventList_List.this, Post_Event.class);

				i1.putExtra("lon", location.getLongitude());
				i1.putExtra("lat", location.getLatitude());
				startActivity(i1);
			} else {
				
				Log.e("Error","Location is null");
				Toast.makeText(this, "Unknown Location", Toast.LENGTH_SHORT).show();
			}
			
		}
		// The other buttons replace this screen and finish it, so Back does not return here.
		if (v == btn_recent) {
			Intent i = new Intent(this, Event_Recent.class);
			startActivity(i);
			this.finish();
		}
		if (v == btn_map) {
			Intent i = new Intent(this, Event_Map.class);
			startActivity(i);
			this.finish();
		}
		if (v == btn_list) {
			Intent i = new Intent(this, Event_List.class);
			startActivity(i);
			this.finish();
		}
	}
	     
}
