/*
 * Groups static helpers and mutable static fields. The fields hold storage paths under external
 * storage and server endpoint strings. The helpers create the storage folders, check connectivity,
 * parse the server's event JSON into Data_events, download a picture once into spics, measure
 * distance and share text. Json_to_events relies on getDistance to fill each event's distance from
 * the caller's location. DownloadFromUrl writes only inside the folder that create_folders makes,
 * so that folder must exist first.
 */
package methods;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.EditText;

import com.galtatro.maptell.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gmc {
	public static Location MyLocation;
	public static boolean ChatRunning = false;
	public static String ChatEventID = "";
	public static final String root = Environment.getExternalStorageDirectory().getPath() + "/Brightleaf/";
	public static final String app_root = root + "GioChat/";
	public static final String spics = app_root + "spics/";
	
	
	public static String sp_first_time = "firsttime";
	/**
	 * Endpoints ending in '?' are built to have query parameters appended.
	 */
	public static String getPrivateEvents_url = "http://events-server.example/getprivateevents.php";
	public static String getEvents_url = "http://events-server.example/return_nearby.php?";
	public static String setEvents_url = "http://events-server.example/Create_Event.php?";
	public static String getSingleEvent = "http://events-server.example/get_event.php?";
	public static String upLoadServerUri = "http://events-server.example/UploadToServer.php";
	public static String getPhoto_url = "http://events-server.example/uploads/";
	public static String getRecentEvents_url = "http://events-server.example/getRecentEvents.php?";
	public static final int REQUIRED_SIZE = 200;
	
	public static boolean isRunning = false;
	
	// preferences
	public static String sp_Note_on_off = "noteonoff";
	
	
	public static void create_folders() { 
		 File ROOT_folder = new File(root);
		 File app_folder = new File(app_root);
		 File spics_folder = new File(spics);
		
		
		 // mkdir creates a single level, so each branch creates the first missing folder and every
		 // folder below it, parent first; when all three exist it only logs.
		 if (!ROOT_folder.exists()) {
			 ROOT_folder.mkdir();
			    Log.v("FOLDER CREATED",root+" has created");
			    app_folder.mkdir();
			    Log.v("FOLDER CREATED",app_root+" has created");
			    spics_folder.mkdir();
			    Log.v("FOLDER CREATED",spics+" has created");
			    
		 }else if (!app_folder.exists()) {
			 app_folder.mkdir();
			    Log.v("FOLDER CREATED",app_root+" has created");
			    spics_folder.mkdir();
			    Log.v("FOLDER CREATED",spics+" has created");
		 }else if (!spics_folder.exists()) {
			    spics_folder.mkdir();
			    Log.v("FOLDER CREATED",spics+" has created");
		 }else {
				Log.v("FOLDER exists",spics);
		} 
	 }
	
	public static boolean isNetworkAvailable(Context con) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // A network that is still connecting counts as available; no active network gives false.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Expects an object whose "events" array holds elements that all carry the keys read below;
	 * loc must be non-null because it is passed to getDistance.
	 */
	public static ArrayList<Data_events> Json_to_events(Location loc,String result) {
		Data_events mitems;
		ArrayList<Data_events> menlist = new ArrayList<Data_events>();
		try {
			// no body when the request failed
			if (result == null)
				throw new JSONException("No response");
			// Parse failures, including the null case above, are caught below and give an empty
			// list.
			JSONObject JsonOBJ = new JSONObject(result);

			if (!JsonOBJ.isNull("events")) {
				JSONArray JsonArrU = JsonOBJ.getJSONArray("events");
				JSONObject jsonOBJ2;
				
				// A missing or mistyped key in one element throws out of the loop, so the list
				// keeps only the elements parsed before it.
				for (int i = 0; i < JsonArrU.length(); i++) {
					jsonOBJ2 = JsonArrU.getJSONObject(i);
					mitems = new Data_events();
					
					mitems.setId(jsonOBJ2.getInt("event_id"));
					mitems.setTitle(jsonOBJ2.getString("event_title"));
					mitems.setDesc(jsonOBJ2.getString("event_description"));
					mitems.setLoc_name(jsonOBJ2.getString("event_location"));
					mitems.setLat(jsonOBJ2.getDouble("event_lat"));
					mitems.setLon(jsonOBJ2.getDouble("event_long"));
					
					// The provider string is only a label; this Location exists just to measure
					// metres from loc.
					Location eventLocation = new Location("Test");
					eventLocation.setLatitude(jsonOBJ2.getDouble("event_lat"));
					eventLocation.setLongitude(jsonOBJ2.getDouble("event_long"));
					mitems.setDistance(gmc.getDistance(loc, eventLocation));
					
					
					mitems.setDatetime(jsonOBJ2.getString("event_creation_time"));
					mitems.setPrivacy(jsonOBJ2.getString("event_privacy"));
					mitems.setNotification(jsonOBJ2.getString("event_notification"));
					mitems.setType(jsonOBJ2.getString("event_type"));
					mitems.setLink(jsonOBJ2.getString("event_image"));
					mitems.setNum_Posts(jsonOBJ2.getInt("event_posts"));
					
					menlist.add(mitems);
				}
			} else {
				Log.v("JsonArrU.isNull", "is null");
			}
		} catch (JSONException e) {
			Log.v("JSON Error", "Something Wrong");
			e.printStackTrace();
		}
		return menlist;
	}
	
	public static boolean isEmpty(EditText etText) {

		// Whitespace-only input counts as empty.
		return etText.getText().toString().trim().length() == 0;

	}
	
	/**
	 * fileName is resolved under spics, and the picture is fetched only if that file does not yet
	 * exist, so an existing file acts as a cache. size must be non-null and only affects logging.
	 */
	public static void DownloadFromUrl( String imageURL,String fileName,String size) { //this is the downloader method
		try {
			Log.v("download", "trying to download");
			URL url = new URL(imageURL);
			File f = new File(spics+fileName);
			String basePath = new File(spics).getCanonicalPath() + File.separator;
			// Canonical paths resolve "..", so a name such as "../x.jpg" lands outside spics and
			// is refused before any network access.
			if (!f.getCanonicalPath().startsWith(basePath)) {
				Log.d("Download Status","Error: invalid file name " + fileName);
				return;
			}
			if (size.equals("n")) {
				Log.v("its an n",imageURL);
			}
			if (!f.exists()) {
				URLConnection ucon = url.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				// 50 is only the starting capacity. The buffer grows as bytes are appended one at
				// a time and holds the whole picture in memory until it is written.
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				try {
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
				} finally {
					bis.close();
				}

				FileOutputStream fos = new FileOutputStream(f);
				try {
					fos.write(baf.toByteArray());
				} finally {
					fos.close();
				}
				Log.v("Download Status","DOWNLOADED Succeffully");
			} else {
				Log.v("Download Status","Already Exsits");
				Log.v("f", String.valueOf(f));
			}
		} catch (IOException e) {
			 // A malformed URL is an IOException too, so every failure here is logged rather than
			 // thrown.
			 Log.d("Download Status","Error: " + e);
		}
	}
	
	public static double getDistance(Location from, Location to){
		// Returns the approximate distance in metres, a float widened to double.
		return from.distanceTo(to);
	
	}
	
	public static void sharetext(Context context,String body){
    	// Sends plain text through the system chooser so the user picks the target app; the
    	// subject carries the app name.
    	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    	shareIntent.setType("text/plain");
    	shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
    	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
    	context.startActivity(Intent.createChooser(shareIntent, "Share On"));
       
    }
}
