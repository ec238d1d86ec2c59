/*
 * Runs the chat screen for one event. On each resume it loads the event's details and its full
 * message history from the server, and it starts a countdown to the event's end. It lets the user
 * type with an emoji keyboard. A sent message is added to the list at once and posted to the
 * server on a background task. Incoming messages arrive as local broadcasts and are added through
 * the static SetReceivedMessages. The message list, adapter and list view are static so the static
 * append methods can reach them, which means onCreate must have run before either append method is
 * called. The flags ChatRunning, ChatEventID and isRunning in gmc are set in onResume or by the
 * timer, and cleared in onPause. The background tasks only touch the views while ChatRunning is
 * true.
 */
package com.galtatro.maptell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import imagehandler.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import methods.Addressing;
import methods.gmc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomNew extends Activity implements View.OnClickListener{


	LinearLayout lin_Image;
	Button btSend, btshare;
	EmojiconEditText etMessage;
	ProgressBar PB;
	/**
	 * Set from the event's event_image once GetEventData succeeds. While it is null, tapping the
	 * header image area acts as back instead of opening the preview.
	 */
	String imgLink = null;
	TextView et_Timer;
	static ListView lvMessages;

	ArrayList<String> UsersArray;

	/**
	 * Static so SetReceivedMessages and SetReceivedMessagesLocal can reach them without an
	 * instance. Each onCreate replaces them with this instance's list, adapter and view.
	 */
	static ArrayList<MessagesHolder> MessageList;
	static CustomMessagesAdapter MessageAdapter;
	static String ReceiverEmail = "";
	static String EventID = "";
	/**
	 * Seconds since the epoch, taken from event_creation_time. It is used only when EndTime is 0.
	 */
	long CreationTime = 0;
	String BackUP_Title;
	CounterClass timer;
	/**
	 * Event end in seconds since the epoch. A value of 0 means the event has no end time, and the
	 * countdown then runs to one day after creation.
	 */
	long EndTime;
	ImageView evImage;
	TextView EvName, EvAddress;

	SharedPreferences sp;
	ImageLoader ImgLoader;
	RelativeLayout rlv_image_preview;
	ImageView img_prev;
	/**
	 * Makes the first send register the device in the event. RegInEvent sets it true before its
	 * request and back to false when no response comes, so a later send retries.
	 */
	boolean RegisteredInEvent = false;
	String lon,lat;

	ViewFlipper flipper ;
	View rootView;
	Button btn_smiley;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so messages keep arriving as long as
	 * this activity instance exists.
	 */
	BroadcastReceiver upit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.chat_room_new);

		lin_Image = (LinearLayout)findViewById(R.id.lin_Image);
		btSend = (Button)findViewById(R.id.btSend_new);
		etMessage = (EmojiconEditText)findViewById(R.id.etMessage_new);
		lvMessages = (ListView)findViewById(R.id.lvMessages_new);
		PB=(ProgressBar)findViewById(R.id.progressBar_New);
		EvName = (TextView)findViewById(R.id.txt_evName);
		EvAddress = (TextView)findViewById(R.id.txt_evAddress);
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		evImage = (ImageView)findViewById(R.id.event_img);
		btshare = (Button)findViewById(R.id.btn_share);
		et_Timer = (TextView)findViewById(R.id.et_Timer);
		rlv_image_preview = (RelativeLayout)findViewById(R.id.rlv_image_preview);
		img_prev = (ImageView)findViewById(R.id.img_prev);
		rootView =findViewById( R.id.chat_main_root_view);
		btn_smiley = (Button)findViewById(R.id.btn_smiley);
		btSend.setOnClickListener(this);
		btshare.setOnClickListener(this);
		
		UsersArray = new ArrayList<String>();
		MessageList = new ArrayList<MessagesHolder>();

		MessageAdapter = new CustomMessagesAdapter(this,android.R.id.text1,MessageList);
		lvMessages.setAdapter(MessageAdapter);
		Intent i = getIntent();
		EventID = i.getStringExtra("EventID");
		BackUP_Title = i.getStringExtra("EventTitle");
		EvName.setText(BackUP_Title);
		
		lon = i.getStringExtra("long");
		lat = i.getStringExtra("lat");
		
		// Replaces the stored sender id with the device's ANDROID_ID. That value is then sent as
		// SenderRegID, regid and android_id in every request on this screen.
		Consts.MyEmail = Settings.Secure.getString(getBaseContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);	
		
		
		upit = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e("Dddd", intent.getStringExtra("msg")+"-- done");
			// Passes the broadcast's msg and time extras straight through. A missing or empty msg
			// is ignored by SetReceivedMessages, and the title argument is not read there.
			SetReceivedMessages(getApplicationContext(), "HHH", intent.getStringExtra("msg"), intent.getStringExtra("time"));
				
			}
		};
		// The action string must match the one the broadcasting code uses, or no messages reach
		// this screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(upit, new IntentFilter("com.galtatro.maptell.updatedata"));
		lin_Image.setOnClickListener(this);

		// Must come after rootView, btn_smiley and etMessage are looked up, because the popup and
		// its listeners use them.
		SetEmojiSetings();
		

	}



	private void changeEmojiKeyboardIcon(Button iconToBeChanged, int drawableResourceId){
		iconToBeChanged.setBackgroundResource(drawableResourceId);
	}	

	   private void SetEmojiSetings(){
	 final EmojiconsPopup  popup = new EmojiconsPopup(rootView, this);
	        popup.setSizeForSoftKeyboard();
		//If the emoji popup is dismissed, change emojiButton to smiley icon
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				changeEmojiKeyboardIcon(btn_smiley, R.drawable.smiley_gray);
			}
		});

		//If the text keyboard closes, also dismiss the emojicon
		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
			
			@Override
			public void onKeyboardOpen(int keyBoardHeight) {

			}

			@Override
			public void onKeyboardClose() {
				if(popup.isShowing())
					popup.dismiss();
			}
		});

		//On emoji clicked, add it to edittext
		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
			
			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				etMessage.append(emojicon.getEmoji());
			}
		});

		//On backspace clicked, emulate the KEYCODE_DEL key event
		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
			
			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// Builds a synthetic DEL key press so the edit text deletes the character before
				// the cursor through its normal key handling, the same as a hardware backspace.
				KeyEvent event = new KeyEvent(
						0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				etMessage.dispatchKeyEvent(event);
			}
		});

		// To toggle between text keyboard and emoji keyboard keyboard(Popup)
		btn_smiley.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//If popup is not showing => emoji keyboard is not visible, we need to show it
				if(!popup.isShowing()){

					//If keyboard is visible, simply show the emoji popup
					if(popup.isKeyBoardOpen()){
						popup.showAtBottom();
						changeEmojiKeyboardIcon(btn_smiley, R.drawable.ic_action_keyboard);
					}

					//else, open the text keyboard first and immediately after that show the emoji popup
					else{
						etMessage.setFocusableInTouchMode(true);
						etMessage.requestFocus();
						popup.showAtBottomPending();
						final InputMethodManager inputMethodManager = (InputMethodManager)
								getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(etMessage, InputMethodManager.SHOW_IMPLICIT);
						changeEmojiKeyboardIcon(btn_smiley, R.drawable.ic_action_keyboard);
					}
				}

				//If popup is showing, simply dismiss it to show the undelying text keyboard
				else{
					popup.dismiss();
				}

			}
		});

	}

	@Override
	protected void onResume() {
		// Both loads run on every resume. The history task clears the list before fetching, so the
		// server's copy replaces any rows added locally earlier.
		new GetEventData().execute();
		// Setting the flag after execute() is fine, because onPostExecute runs on the main thread
		// and only after onResume has returned.
		gmc.ChatRunning=true;
		gmc.ChatEventID=EventID;
		new setupChatHistoryMySQL().execute(EventID,Consts.MyEmail);
		sp = getSharedPreferences("APP_PREF", MODE_PRIVATE);
		// The open event's id is kept in APP_PREF only while the screen is in the foreground.
		// onPause removes it.
		sp.edit().putString("event_id", EventID).commit();
		super.onResume();
	}

	@Override
	protected void onPause() {
		gmc.ChatRunning=false;
		gmc.ChatEventID="";
		// Clearing isRunning lets the next GetEventData start a fresh countdown, since onTick sets
		// it back to true.
		gmc.isRunning=false;
		// timer stays null until GetEventData has started it, so the cancel sits inside a
		// catch-all.
		try {
			timer.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// sp is assigned in onResume, which always runs before onPause.
		sp.edit().remove("event_id").commit();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Finishing on stop means the activity never sits in the background. Coming back needs a
		// new launch with the EventID and EventTitle extras.
		finish();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(upit);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// finish() falls through to the default break, and the item is still passed to the
		// superclass.
		case R.id.action_logout:
			finish();
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}


	@Override
	public void onClick(View v) {

		// The local append and the server post happen inside SendMessage. Registration is
		// attempted on every send until a RegInEvent request gets a response.
		if(v == btSend){
			SendMessage();
			if(!RegisteredInEvent){
				new RegInEvent().execute();
			}


		}
		if(v == btshare){
			// Builds a map search link from the lat and long intent extras. These may be null if
			// the launching intent did not supply them.
			final String url=("http://maps.google.com/maps?q=" + lat + "," + lon);
			final Uri uri = Uri.parse(url);
			String Msg="Check out ("+EvName.getText().toString() +") on MapTell in (" + EvAddress.getText().toString() + " - "+ uri +"), Start using the app now from http://download.example/androidapp.php";
			gmc.sharetext(ChatRoomNew.this, Msg);
		}
		// The tap shows the full-size preview only when an image link is known and the preview is
		// hidden. Without a link it calls Activity's own back handling, skipping this class's
		// preview check.
		if(lin_Image == v){
			if(imgLink != null){
				if(rlv_image_preview.getVisibility() == View.GONE){
					rlv_image_preview.setVisibility(View.VISIBLE);

					ImgLoader.DisplayImage(imgLink, img_prev , 1);
				}
			}
			else
			{
				super.onBackPressed();
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Back closes an open image preview first. Only a second back press leaves the screen.
		if(rlv_image_preview.getVisibility() == View.VISIBLE){
			rlv_image_preview.setVisibility(View.GONE);

		}else
		{
			super.onBackPressed();
		}

	}

	/**
	 * Formats a millisecond epoch string as day-month-year hours:minutes in the default time zone.
	 * A non-numeric string throws NumberFormatException.
	 */
	String Convert_time(String millis){
		long long_mill = Long.parseLong(millis);
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		Date resultdate = new Date(long_mill);
		return sdf.format(resultdate);
	}

	/**
	 * Server message times are in seconds, hence the times 1000. For example, "86400" becomes
	 * "02-01-1970 00:00" in UTC.
	 */
	String Convert_time_seconds(String seconds){
		long long_mill = Long.parseLong(seconds);
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		Date resultdate = new Date(long_mill*1000);
		return sdf.format(resultdate);
	}

	/**
	 * The local append rejects empty text. Empty text is therefore neither sent nor cleared from
	 * the field.
	 */
	private void SendMessage(){
		final String Message = etMessage.getText().toString();
		final String time = Convert_time(String.valueOf(System.currentTimeMillis()));
		if(SetReceivedMessagesLocal(Message,time)){
			etMessage.setText("");

			Log.i("ready to send", "Ready to send");
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					Log.i("ready to send", "Data Sent");
					Log.i("msg,regid", params[0]+" , " + params[1]);
					// The message is percent-encoded here, and GetDataBody encodes the whole URL
					// again. ALLOWED_URI_CHARS includes '%', so the escapes made here pass through
					// the second encoding unchanged. The server's reply is ignored.
					String res = Connections.GetDataBody(Connections.SendMessageURL 
							+ "message=" + Uri.encode(params[0])
									+"&SenderRegID=" + params[1] 
											+"&eventID=" + params[2]);
					return res;
				}					

			}.execute(Message ,Consts.MyEmail, EventID);

		}
	}


	// new message received
	public static boolean SetReceivedMessages(Context con,String Title_From ,String RMessage, final String time){

		
		if(RMessage!=null && !RMessage.equals(""))
		{
			MessagesHolder MH;
			try{
				MH = new MessagesHolder(RMessage,"tome", time );
				MessageList.add(MH);
				MessageAdapter.notifyDataSetChanged();
				lvMessages.setSelection(MessageAdapter.getCount() - 1);
			}
			catch(Exception ee){ Log.e("error", "errooooooooor"); ee.printStackTrace();}
			
			return true;
		}
		
				return false;
	}


	// message sent by this user
	public static boolean SetReceivedMessagesLocal(String RMessage, final String time){

		if(RMessage!=null && !RMessage.equals(""))
		{

			MessagesHolder MH;
			try{
				MH = new MessagesHolder(RMessage,"tohim", time );
				MessageList.add(MH);
				MessageAdapter.notifyDataSetChanged();
				lvMessages.setSelection(MessageAdapter.getCount() - 1);
				
			}
			catch(Exception ee){ Log.e("eroor", "erooooooooor"); ee.printStackTrace();}
			
			return true;
		}
		
		return false;
	}



	/**
	 * Current local time on a 12-hour clock with an English AM/PM marker. For example, 14:05 gives
	 * "02:05 PM".
	 */
	public static String gettime(){
		// get current time

		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a",Locale.ENGLISH);
		String strDate = sdf.format(c.getTime());
		return strDate ;
	}


	/**
	 * Its parameters are the event id and the device id, in that order. It replaces the whole list
	 * with the server's posts for the event.
	 */
	class setupChatHistoryMySQL extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			// Clearing on the main thread before the fetch means repeated resumes never duplicate
			// rows.
			MessageList.clear();
			MessageAdapter.notifyDataSetChanged();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String res = Connections.GetDataBody(Connections.GetPosts 
					+ "eventid=" + params[0] 
							+ "&regid=" + params[1]);
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			// If the screen was paused during the fetch, the result is dropped and the progress
			// bar is left as it was.
			if(gmc.ChatRunning){
				try {
					// no response when the request failed
					if(result == null){
						// Turning a missing response into a JSONException lets one catch handle
						// both network failure and malformed JSON.
						throw new JSONException("No response");
					}
					JSONArray posts = new JSONObject(result).getJSONArray("posts");

					for (int i = 0; i < posts.length(); i++) {
						JSONObject post = posts.getJSONObject(i);
						MessageList.add(new MessagesHolder(
								post.getString("event_post"), 
								post.getString("post_from"), 
								Convert_time_seconds(post.getString("msgTime"))));
						// Because each row is added and shown one at a time, a parse error partway
						// through keeps the rows already added.
						MessageAdapter.notifyDataSetChanged();
						lvMessages.setSelection(MessageAdapter.getCount() - 1);
					}


				} catch (JSONException e) {
					e.printStackTrace();
				}
				PB.setVisibility(ProgressBar.GONE);
				super.onPostExecute(result);
			}
		}


	}


	class GetEventData extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			// appendQueryParameter percent-encodes the event id, unlike the hand-built query
			// strings elsewhere in this class.
			String URL = Uri.parse(gmc.getSingleEvent).buildUpon()
					.appendQueryParameter("event_id", EventID)
					.build().toString();

			String res = Connections.GetDataBody(URL);

			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			if(gmc.ChatRunning){
				try {


					Log.v("start parsing", result);
					// Only the first element of the events array is used. An empty array throws
					// and skips the rest of the setup.
					JSONObject JsonEvent = new JSONObject(result).getJSONArray("events").getJSONObject(0);	
					Log.v("start getting strings", "strings");

					EvName.setText(JsonEvent.getString("event_title"));
					Log.v("first string", JsonEvent.getString("event_title"));

					double event_lat=Double.parseDouble(JsonEvent.getString("event_lat"));
					double event_long=Double.parseDouble(JsonEvent.getString("event_long"));
					String Address = Addressing.ResolveAddress(event_lat, event_long, ChatRoomNew.this);
					EvAddress.setText(Address);
					Log.v("Second string", Address);


					ImgLoader = new ImageLoader(ChatRoomNew.this);
					// A missing event_image throws before imgLink is assigned, so imgLink keeps
					// its previous value.
					try{
						imgLink=JsonEvent.getString("event_image");
						ImgLoader.DisplayImage(imgLink, evImage, 1);
					}
					catch(Exception e){

						e.printStackTrace();
					}
					CreationTime = Long.parseLong(JsonEvent.getString("event_creation_time"));
					Log.i("EndTime json", JsonEvent.getString("event_creation_time"));
					EndTime=Long.parseLong(JsonEvent.getString("event_end_time"));		
					Log.i("EndTime","" + EndTime);
					// isRunning is true while a countdown from an earlier load is still ticking.
					// In that case no second timer is started.
					if(gmc.isRunning){

					}else{
						long mini;
						// events without an end time last one day from creation
						if(EndTime==0){
							// Example: CreationTime 1000 s and a current time of 50,000,000 ms
							// give 87,400,000 − 50,000,000 = 37,400,000 ms, or 10:23:20. If the
							// event is already over, the value is zero or negative and
							// CountDownTimer finishes at once, showing the time's-up dialog.
							mini=(CreationTime+86400L)*1000-System.currentTimeMillis();
						}else
						{
							mini=(EndTime*1000)-System.currentTimeMillis();
						}

						timer = new CounterClass(mini,
								1000L);
						timer.start();
					}
				}
				catch (Exception e) {
					Log.i("OnPost Get event data", e.getMessage());
				}
				super.onPostExecute(result);
			}
		}		
	}
	/**
	 * Ticks once a second. Each tick shows the time left, and the finish disables the message box
	 * whether the dialog is confirmed or cancelled.
	 */
	class CounterClass extends CountDownTimer {		
		public CounterClass(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);		
		}		
		@Override
		public void onFinish() {
			gmc.isRunning=false;
			new AlertDialog.Builder(ChatRoomNew.this)
			.setTitle("Event time's up")
			.setMessage("The Event is no longer active but you still can read the event's history")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					etMessage.setEnabled(false);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					etMessage.setEnabled(false);				

				}
			})		
			.show();
		}		
		@Override
		public void onTick(long millis) {	
			gmc.isRunning=true;
			// Hours are not wrapped at 24. For example, 3,725,000 ms gives 01:02:05 (1 h, then 62
			// − 60 = 2 min, then 3725 − 3720 = 5 s), and 90,000,000 ms gives 25:00:00.
			String hms = String.format("%02d:%02d:%02d", 
					TimeUnit.MILLISECONDS.toHours(millis),
					TimeUnit.MILLISECONDS.toMinutes(millis) -
					TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
					TimeUnit.MILLISECONDS.toSeconds(millis) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
			et_Timer.setText(hms);	
		}
	}

	class RegInEvent extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			// Set before the request so that sends during the request do not start another
			// registration. It is reset only when no response came, so any reply counts as
			// registered.
			RegisteredInEvent = true;
			String res = Connections.GetDataBody(Connections.RegisterInEvent
					+ "event_id=" + EventID
					+ "&android_id=" + Consts.MyEmail);
			if(res == null) RegisteredInEvent = false;

			return res;
		}

	}
}
