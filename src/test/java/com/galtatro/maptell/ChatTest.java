/*
 * Exercises ChatRoomNew: header, history, sending, sharing, picture preview, the emoji popup,
 * expiry and logout, plus push delivery to an open chat or to a notification. Each test places the
 * device in Paris through the geocoder shadow, creates events on the server as another owner, and
 * opens the chat with the extras ChatRoomNew reads. ChatRoomNew's message list, adapter and list
 * view are static, so row() can check rows without holding the activity.
 */
package com.galtatro.maptell;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import launcher.Launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppBase {

	@Before
	public void paris() {
		place("Paris", "France");
	}

	static String event(String title, String image) throws Exception {
		// The reply starts with one status character before the new id, and substring(1) drops it.
		return server("Create_Event.php?e_owner=other&title=" + title
				+ "&description=d&type=Fun&privacy=public&lat=48.86&long=2.29&location=Paris&image=" + image).substring(1);
	}

	static ActivityController<ChatRoomNew> chat(String id, String title) throws Exception {
		ActivityController<ChatRoomNew> c = open(ChatRoomNew.class, new Intent().putExtra("EventID", id)
				.putExtra("EventTitle", title).putExtra("lat", "48.86").putExtra("long", "2.29"));
		run(1500);
		return c;
	}

	static void row(int i, String message, int side) {
		LinearLayout v = (LinearLayout) ChatRoomNew.MessageAdapter.getView(i, null, ChatRoomNew.lvMessages);
		assertEquals(message, ((TextView) v.findViewById(R.id.txt_msg)).getText().toString());
		// The mask drops vertical gravity, so only LEFT or RIGHT is compared. Own messages sit
		// right and others left.
		assertEquals(side, v.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	static String text(ChatRoomNew a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// The event chat: header, history, send, share, preview, emoji grid, time's up, logout.
	@Test
	public void chatShowsEventHistoryAndSends() throws Exception {
		String reg = "r" + device;
		// Registering with regid reg lets gcm_poll later show which pushes this device would get.
		server("SignUP.php?name=a&email=" + device + "&pass=p&regid=" + reg);
		String id = event("Chess", upload());
		// Sent with the device as sender, this history row is the device's own, so it sits on the
		// right.
		server("MsgBroadcast.php?message=mine&SenderRegID=" + device + "&eventID=" + id);
		server("MsgBroadcast.php?message=theirs&SenderRegID=other&eventID=" + id);
		ActivityController<ChatRoomNew> c = chat(id, "Chess");
		ChatRoomNew a = c.get();
		assertEquals("Chess", text(a, R.id.txt_evName));
		assertEquals(", Paris, France", text(a, R.id.txt_evAddress));
		// The countdown starts just under 24 hours, so after 1.5 s of background work it reads
		// 23:59:5x.
		assertTrue(text(a, R.id.et_Timer), text(a, R.id.et_Timer).startsWith("23:59:5"));
		assertNotNull(((ImageView) a.findViewById(R.id.event_img)).getDrawable());
		assertEquals(2, ChatRoomNew.MessageList.size());
		row(0, "mine", Gravity.RIGHT);
		row(1, "theirs", Gravity.LEFT);
		assertTrue(server("gcm_poll?regid=" + reg).contains("[]"));

		EditText et = (EditText) a.findViewById(R.id.etMessage_new);
		et.setText("hello");
		a.findViewById(R.id.btSend_new).performClick();
		run(1500);
		// A sent message clears the input field and is added to the list as the device's own.
		assertEquals("", et.getText().toString());
		row(2, "hello", Gravity.RIGHT);
		assertTrue(server("get_posts.php?eventid=" + id).contains("\"hello\",\"post_from\":\"" + device));
		server("MsgBroadcast.php?message=later&SenderRegID=other&eventID=" + id);
		assertTrue(server("gcm_poll?regid=" + reg).contains("later"));
		a.findViewById(R.id.btSend_new).performClick();
		run(1000);
		assertEquals(3, ChatRoomNew.MessageList.size());
		// split gives one piece more than there are "event_post" keys, so 5 means four stored
		// posts: mine, theirs, hello and later. The tap with an empty field stored nothing, and
		// "later" only arrived by push, so the list stays at three.
		assertEquals(5, server("get_posts.php?eventid=" + id).split("event_post").length);

		a.findViewById(R.id.btn_share).performClick();
		Intent share = started();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		String t = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The shared text carries the title and the address with a map link built from the lat and
		// long extras.
		assertTrue(t, t.contains("(Chess)") && t.contains("(, Paris, France - http://maps.google.com/maps?q=48.86,2.29)"));

		View preview = a.findViewById(R.id.rlv_image_preview);
		a.findViewById(R.id.lin_Image).performClick();
		run(1000);
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertNotNull(((ImageView) a.findViewById(R.id.img_prev)).getDrawable());
		// Back first closes the open preview and does not finish the screen.
		a.onBackPressed();
		assertEquals(View.GONE, preview.getVisibility());
		assertFalse(a.isFinishing());

		a.findViewById(R.id.btn_smiley).performClick();
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		ViewGroup keys = (ViewGroup) p.getContentView();
		// The first key inserts its emoji, and the last key removes it again.
		keys.getChildAt(0).performClick();
		assertEquals(((TextView) keys.getChildAt(0)).getText().toString(), et.getText().toString());
		keys.getChildAt(keys.getChildCount() - 1).performClick();
		assertEquals("", et.getText().toString());

		// Moving the clock a day ahead and idling 3 s lets the countdown pass the end and raise
		// the time's up dialog.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 86400000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Event time's up", shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(0);
		// After the dialog is confirmed, the input is disabled, so no more messages can be
		// written.
		assertFalse(et.isEnabled());

		shadowOf(a).clickMenuItem(R.id.action_logout);
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
	}

	// An event the server does not know: no countdown, and a tap on the picture goes back.
	@Test
	public void unknownEventTapOnPictureGoesBack() throws Exception {
		// An id that no event has, so the chat loads no end time and the timer stays empty.
		ActivityController<ChatRoomNew> c = chat("999999", "Gone");
		ChatRoomNew a = c.get();
		assertEquals("", text(a, R.id.et_Timer));
		a.findViewById(R.id.lin_Image).performClick();
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
	}

	/**
	 * Lets the push be sent, runs the services the receiver queued, and returns the first
	 * notification, or null when the message went into the open chat.
	 */
	static Notification pushed(NotificationManager nm) throws Exception {
		run(1500);
		Launcher.runServices();
		run(100);
		return shadowOf(nm).getNotification(0);
	}

	// Receiving: B's message reaches A by push: into A's open chat, else as a notification.
	@Test
	public void pushesReachTheChatOrANotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String b = "b" + device, e = event("Chess", ""), f = event("Golf", "");
		// The id that GoogleCloudMessaging registers is the one pushes for this device are
		// addressed to.
		server("SignUP.php?name=a&email=" + device + "&pass=p&regid=" + GoogleCloudMessaging.getInstance(app).register("x"));
		server("SignUP.php?name=b&email=" + b + "&pass=p&regid=r" + b);
		// Both users join both events, so each message from b is pushed to this device.
		for (String ev : new String[] { e, f })
			for (String m : new String[] { device, b })
				server("RegisterInEvent.php?event_id=" + ev + "&android_id=" + m);
		ActivityController<ChatRoomNew> c = chat(e, "Chess");
		server("MsgBroadcast.php?message=m1&SenderRegID=" + b + "&eventID=" + e);
		// A message for the open chat's event goes into its list, and no notification is shown.
		assertNull(pushed(nm));
		assertEquals(1, ChatRoomNew.MessageList.size());
		row(0, "m1", Gravity.LEFT);

		server("MsgBroadcast.php?message=m2&SenderRegID=" + b + "&eventID=" + f);
		// A message for another event becomes a notification titled with that event, with sound.
		Notification n = pushed(nm);
		assertEquals("Golf", n.extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(n.sound);
		assertEquals(1, ChatRoomNew.MessageList.size());
		c.pause().stop().destroy();

		// Tapping tbn_note in Settings_map turns the notification sound off, as the null sound
		// below shows.
		open(Settings_map.class, null).get().findViewById(R.id.tbn_note).performClick();
		nm.cancelAll();
		server("MsgBroadcast.php?message=m3&SenderRegID=" + b + "&eventID=" + e);
		n = pushed(nm);
		assertEquals("Chess", n.extras.getString(Notification.EXTRA_TITLE));
		// The notification's intent carries the EventID, so tapping it opens that event's chat.
		assertEquals(e, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("EventID"));
		assertNull(n.sound);

		nm.cancelAll();
		// A push whose fromRegId is the device itself still starts the handler service but shows
		// no notification.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Chess").putExtra("message",
				"{\"Message\":\"m4\",\"fromRegId\":\"" + device + "\",\"eventTitle\":\"" + e + "\",\"EventTitle\":\"Chess\",\"msgTime\":\"1\"}"));
		run(0);
		assertNotNull(shadowOf(app).peekNextStartedService());
		assertNull(pushed(nm));
	}
}
