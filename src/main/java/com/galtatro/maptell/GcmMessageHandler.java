/*
 * Handles each incoming cloud message on the IntentService worker thread. It parses the JSON in
 * the "message" extra, sends its body as a local "updatedata" broadcast when it belongs to the
 * event stored in preferences, and posts a system notification that opens ChatRoomNew for that
 * event. onCreate must run first, because it builds the main-thread Handler and the two preference
 * stores that onHandleIntent reads. The parsed body is kept in the messageBody field and copied
 * before it is handed to the main thread. Every path ends by releasing the wake lock held for the
 * intent by GcmBroadcastReceiver.
 */
package com.galtatro.maptell;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;

import methods.Addressing;
import methods.Data_events;
import methods.gmc;

import org.json.JSONObject;

public class GcmMessageHandler extends IntentService{
	
	private Handler handler;
	String mes;
	public GcmMessageHandler() {
		super("GcmMessageHandler");
		Log.i("GCM Service", "GCM Service Constructor");
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// onCreate runs on the main thread, so Runnables posted through this Handler run there,
		// not on the worker thread that calls onHandleIntent.
		handler = new Handler();
		// These are two different stores. "APP_PREF" holds event_id and the notification sound
		// switch, and Consts.SPName holds the signed-in user's email.
		sp=this.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
		SP= this.getSharedPreferences(Consts.SPName, Context.MODE_PRIVATE);
		Log.i("GCM Service", "GCM Service onCreate");

	}
	private SharedPreferences SP;
	SharedPreferences sp;
	String messageBody;

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("GCM Service", "GCM Service onHandleIntent");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		mes=extras.getString("message");
		try
		{
			// A parse error or any missing key below throws and lands in the catch. That skips
			// both the broadcast and the notification for this message.
			JSONObject jm = new JSONObject(mes);
			messageBody=jm.getString("Message");
			Log.e("mmm-msg", mes);
			title=extras.getString("title");
			if(mes !=null)
			{
				// Broadcasts only when the message's event matches the stored event_id, compared
				// trimmed and case-insensitively, and the sender differs from the stored user
				// email. This keeps the user's own messages from being echoed back.
				if(jm.getString("eventTitle").trim().equalsIgnoreCase(sp.getString("event_id", "").trim()))
					if(!SP.getString(Consts.SP_userEmail, "").trim().equalsIgnoreCase(jm.getString("fromRegId").trim())){
						ShowMessage(jm.getString("fromRegId"), jm.getString("eventTitle"), jm.getString("msgTime"));
						Log.i("GCM", "Received : (" + messageType + ")  "+ extras.getString("message"));
					}
				// Re-read on every message, so a change to the switch applies to the next
				// notification. The default is true.
				Note=sp.getBoolean(gmc.sp_Note_on_off, true);
				// Notifies only when no chat is open, or the open chat is for a different event,
				// and the sender is not Consts.MyEmail. The event id comes from key "eventTitle"
				// and the title from key "EventTitle".
				if(!gmc.ChatRunning||!jm.getString("eventTitle").trim().equalsIgnoreCase(gmc.ChatEventID))
					if(!Consts.MyEmail.equals(jm.getString("fromRegId").trim()))
						notifyme3(this.getApplicationContext(), jm.getString("eventTitle").trim(), jm.getString("Message"),jm.getString("EventTitle"));
			}
		}
		catch (Exception e)
		{
			Log.e("error", e.getMessage());
		}
		finally
		{
			// Runs in finally so the wake lock is released even when parsing or notifying throws.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
	public void ShowMessage(final String regid,final String eid,final String time) {
		// Copied into a final local because the field is overwritten by the next intent before the
		// posted Runnable may run.
		final String messageBody = this.messageBody;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent("com.galtatro.maptell.updatedata");
				i.putExtra("msg", messageBody);
				i.putExtra("eid", eid);
				i.putExtra("senderid", regid);
				String timeD=Convert_time(time);
				i.putExtra("time", timeD);
				Log.e("mmm-eeeee",mes);
				LocalBroadcastManager.getInstance(GcmMessageHandler.this).sendBroadcast(i);
			}
		});
	}

	/**
	 * msgTime is treated as seconds. For example, "90" becomes 90000 ms after the epoch and is
	 * formatted as day-month-year hour:minute in the device's default time zone.
	 */
	String Convert_time(String millis){
		long long_mill=Long.parseLong(millis);
		SimpleDateFormat gmtDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		Date resultdate = new Date(long_mill*1000);
		return gmtDateFormat.format(resultdate);
	}
	
	String title;
	
	 boolean Note=true;
	
	@SuppressLint("NewApi") @TargetApi(Build.VERSION_CODES.JELLY_BEAN) void notifyme3(Context c,String Event_ID, String Message,
	 String Title) {
	    String Address="";
	    String imgLink = "";
		// Scans the shared event list held on Event_Map, and the last matching id wins. With no
		// match, the address and image link stay empty. A non-numeric Event_ID throws here and is
		// caught in onHandleIntent.
		for(Data_events ev :Event_Map.events)
			if(ev.getId()==Integer.parseInt(Event_ID))
			{
				imgLink=ev.getLink();
				Address=Addressing.ResolveAddress(ev.getLat(), ev.getLon(),getApplicationContext());
			}
		Intent notificationIntent = new Intent(c, ChatRoomNew.class);
		notificationIntent.putExtra("EventID", Event_ID).putExtra("EventTitle", Title)
      .putExtra("EventAddress",Address).putExtra("img",imgLink);
		 // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so tapping
		 // the notification opens the chat with the newest extras.
		 PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent,
			    PendingIntent.FLAG_CANCEL_CURRENT);
			    final NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

			    Notification.Builder builder = new Notification.Builder(c);
			    Bitmap image=null;
			    
			    Uri SoundUri = null;
				// When the user has switched notifications off, SoundUri stays null and the
				// notification is posted without sound.
				if(Note)
				SoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

				builder.setContentIntent(contentIntent)
				            .setSmallIcon(R.drawable.pin)
				            .setLargeIcon(image).setSound(SoundUri)
				            .setVibrate(new long[] { -1, 100, 1000 }).setTicker(Title).setWhen(System.currentTimeMillis())
							.setAutoCancel(true).setContentTitle(Title)
							.setContentText(Message).setStyle(new Notification.BigTextStyle()
									            .bigText(Message));
				Notification n = builder.getNotification();

				 // The fixed id 0 makes each new notification replace the previous one instead of
				 // stacking.
				 nm.notify(0, n);
	}

}
