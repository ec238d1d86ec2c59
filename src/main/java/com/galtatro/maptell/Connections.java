/*
 * Holds the server endpoints, which callers extend with their own query strings. It also provides
 * a blocking GET that returns the response body or null, a connectivity check, and two parsers for
 * a users JSON document. Every request on the chat screen goes through GetDataBody from a
 * background task.
 */
package com.galtatro.maptell;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connections {


	/**
	 * Most endpoints end in '?' so callers can append name=value pairs directly. CheckEmailExsists
	 * already ends with its parameter name.
	 */
	public static String SendMessageURL = "http://api.example/MsgBroadcast.php?";
	public static  String GetUsersJsonURL = "http://api.example/getusers.php";
	
	public static String SignUpUser = "http://api.example/SignUP.php?";
	public static String SignInUser = "http://api.example/SignIn.php?";

	public static String CheckEmailExsists = "http://api.example/CheckUser.php?email=";
	public static String GetPosts = "http://api.example/get_posts.php?";
	public static String RegisterInEvent = "http://api.example/RegisterInEvent.php?";

	
	/**
	 * Blocks until the request finishes, so it must not run on the main thread. It returns null
	 * for any status other than 200 and for protocol or IO failures.
	 */
	public static String GetDataBody(String URL){
		String DataBody=null;

		// Re-encodes the whole URL while leaving the characters in ALLOWED_URI_CHARS as they are.
		// Separators and existing %XX escapes survive, while other characters become escapes; for
		// example, "a b" becomes "a%20b".
		URL = Uri.encode(URL, Consts.ALLOWED_URI_CHARS);
		HttpClient HC = new DefaultHttpClient();

		HttpGet HG = new HttpGet(URL);
		HG.addHeader("accept", "application/json");

		try {
			HttpResponse HR =  HC.execute(HG);
			if(HR.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				DataBody = EntityUtils.toString(HR.getEntity(), "UTF-8");
				Log.i("users json", "Body fetched successfuly");
				HC.getConnectionManager().shutdown();
			}else{
				Log.i("users json", "Body fetch failed");
			}			
		} catch (ClientProtocolException e) {			
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
		}		
		return DataBody;
	}
	/**
	 * Reports true while a network is connected or still connecting, and false when there is no
	 * active network.
	 */
	public static boolean isNetworkAvailable(Context con) {
		ConnectivityManager connectivityManager 
		= (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();		
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Collects each entry's gcm_regid in array order. A missing or null "users" key, or invalid
	 * JSON, yields an empty list; entries read before a parse error are kept.
	 */
	public static ArrayList<String> GetUsersRegIDs_FromJson(String JsonBody){

		ArrayList<String> users = new ArrayList<String>();
		try {
			JSONObject JsonOBJ= new JSONObject(JsonBody);

			if(!JsonOBJ.isNull("users")){
				JSONArray JsonArrU = JsonOBJ.getJSONArray("users");
				for (int i = 0; i < JsonArrU.length(); i++) {
					JSONObject jsonOBJ2 =JsonArrU.getJSONObject(i);

					users.add(jsonOBJ2.getString("gcm_regid"));
					Log.i("user", jsonOBJ2.getString("gcm_regid"));
				}
			}else{
				Log.v("JsonArrU.isNull", "is null");
			}
		} catch (JSONException e) {
			Log.v("JSON Error", "Something Wrong");			
			e.printStackTrace();
		}
		return users;
	}

	/**
	 * Maps each user's email to their gcm_regid, so a repeated email keeps the last entry's value.
	 * Failures are handled the same way as in GetUsersRegIDs_FromJson.
	 */
	public static HashMap<String, String> GetUsersHashMap_FromJson(String JsonBody){

		HashMap<String, String> RegID_to_Email = new HashMap<String, String>();
		try {
			JSONObject JsonOBJ= new JSONObject(JsonBody);

			if(!JsonOBJ.isNull("users")){
				JSONArray JsonArrU = JsonOBJ.getJSONArray("users");
				for (int i = 0; i < JsonArrU.length(); i++) {
					JSONObject jsonOBJ2 =JsonArrU.getJSONObject(i);

					RegID_to_Email.put(jsonOBJ2.getString("email")
							,jsonOBJ2.getString("gcm_regid"));
					Log.i("user", "RegID:" + jsonOBJ2.getString("gcm_regid") 
							+ " ," + "Email:" +jsonOBJ2.getString("email"));
				}
			}else{
				Log.v("JsonArrU.isNull", "is null");
			}
		} catch (JSONException e) {
			Log.v("JSON Error", "Something Wrong");
			e.printStackTrace();
		}
		return RegID_to_Email;
	}
}
