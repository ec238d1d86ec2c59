// Stand-in for Google Play services' GoogleCloudMessaging: gets pushes from the server stand-in so the app runs under Robolectric.
package com.google.android.gms.gcm;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	// One delivery thread, for the newest registration.
	private static Thread poller;
	private static Context app;
	private static String regid;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * senderId is ignored and the id is made locally at random; Play services gets it from
	 * Google's servers and can throw IOException when they are unreachable.
	 */
	public String register(String senderId) throws IOException {
		String id = "reg-" + UUID.randomUUID();
		synchronized (GoogleCloudMessaging.class) {
			app = context.getApplicationContext();
			regid = id;
			if (poller == null) {
				poller = new Thread(new Runnable() {
					@Override
					public void run() {
						poll();
					}
				});
				poller.setDaemon(true);
				poller.start();
			}
		}
		return id;
	}

	/**
	 * Returns "gcm" for every intent, whereas Play services reads the type from the intent's
	 * message_type extra and returns null for other actions.
	 */
	public String getMessageType(Intent intent) {
		return MESSAGE_TYPE_MESSAGE;
	}

	private static void poll() {
		while (true) {
			try {
				Thread.sleep(300);
				String base = System.getProperty("maptell.server");
				if (base == null)
					continue;
				final Context to;
				String id;
				synchronized (GoogleCloudMessaging.class) {
					to = app;
					id = regid;
				}
				HttpURLConnection c = (HttpURLConnection) new URL(base + "gcm_poll?regid=" + id).openConnection();
				InputStream in = c.getInputStream();
				String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				in.close();
				JSONArray pushes = new JSONObject(answer).getJSONArray("pushes");
				for (int i = 0; i < pushes.length(); i++) {
					JSONObject push = pushes.getJSONObject(i);
					final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
					intent.putExtra("message", push.getString("message"));
					intent.putExtra("title", push.getString("title"));
					intent.setPackage(to.getPackageName());
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							to.sendBroadcast(intent);
						}
					});
				}
			} catch (Exception e) {
				// The server is not there yet or answered nothing: ask again on the next round.
			}
		}
	}
}
