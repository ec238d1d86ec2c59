/*
 * Covers the event screens: the map, the nearby list with its distance bar, the device's own
 * recent events, private events, the post form and the pin picker. Each test moves the device to
 * its own latitude band and posts events through Post_Event itself, so the screens show what the
 * form sent. show() sets gmc.MyLocation before opening a screen, so distances are measured from
 * the device's band.
 */
package com.galtatro.maptell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import launcher.Launcher;
import methods.gmc;

import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class EventsTest extends AppBase {
	/**
	 * Positions of the types in spn_type, used with setSelection.
	 */
	static final int SOCIAL = 0, SPORTS = 1, EDU = 2, FUN = 3;
	static int area;
	double lat, lon;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void area() {
		// area is static and grows with each test, so the latitude cycles through -60, -49, up to
		// 61 in 11-degree steps. That keeps the events of consecutive tests about 1200 km apart.
		lat = -60 + 11 * (area++ % 12);
		lon = -150;
		Launcher.device(device, lat, lon);
		// The placed address has only a country, which the map shows as the location text.
		place(null, "Oceania");
	}

	Post_Event form(String title, int type, double north, String pw) {
		// north is in degrees of latitude, and 0.001 is about 111 m.
		Post_Event p = open(Post_Event.class, new Intent().putExtra("lat", lat + north).putExtra("lon", lon)).get();
		p.edt_title.setText(title);
		p.edt_desc.setText("about " + title);
		p.edt_password.setText(pw);
		p.spn_type.setSelection(type);
		return p;
	}

	Post_Event post(Post_Event p) throws Exception {
		p.btn_post.performClick();
		run(1000);
		return p;
	}

	Post_Event post(String title, int type, double north, String pw) throws Exception {
		return post(form(title, type, north, pw));
	}

	JSONObject mine(int i) throws Exception {
		// Index 0 is the device's newest event, because the recent list is ordered newest first.
		return new JSONObject(server("getRecentEvents.php?e_owner=" + device)).getJSONArray("events").getJSONObject(i);
	}

	<T extends android.app.Activity> T show(Class<T> c) throws Exception {
		gmc.MyLocation = new Location("");
		gmc.MyLocation.setLatitude(lat);
		gmc.MyLocation.setLongitude(lon);
		T a = open(c, null).get();
		run(1500);
		return a;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static View row(ListView l, int i) {
		return l.getAdapter().getView(i, null, l);
	}

	static void chat(Object id) {
		Intent i = started();
		assertEquals(ChatRoomNew.class.getName(), i.getComponent().getClassName());
		assertEquals(String.valueOf(id), i.getStringExtra("EventID"));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test // Event_Map: nearby public events, markers, country, a marker's details and chat, a new fix
	public void mapShowsNearbyEventsAndOpensATappedOnesChat() throws Exception {
		// Far is 5 degrees, about 555 km, north and out of range, so only Picnic and Match count
		// as near.
		post("Far", FUN, 5, "");
		post("Picnic", SOCIAL, 0.001, "");
		post("Match", SPORTS, 0.02, "");
		Event_Map m = show(Event_Map.class);
		assertTrue(m.GPS_animation.isRunning());
		assertEquals("2 Events", m.txt_events_count.getText().toString());
		assertEquals("Oceania", m.txt_my_loc.getText().toString());
		ViewGroup map = (ViewGroup) m.getFragmentManager().findFragmentById(R.id.map).getView();
		assertEquals(2, map.getChildCount());
		// Child 1 is Match. Its pin shows the type name rather than the title.
		TextView pin = (TextView) map.getChildAt(1);
		assertEquals("Sports", pin.getText().toString());
		pin.performClick();
		assertEquals(View.VISIBLE, m.rlv_pin_details.getVisibility());
		assertEquals("Match", m.txt_elist.getText().toString());
		// 0.02 degrees is about 2.22 km, hence the 2.2x km pattern.
		assertTrue(m.txt_distance.getText().toString().matches("2\\.2\\d km"));
		m.rlv_pin_details.performClick();
		chat(mine(0).getInt("event_id"));
		// A new fix 5 degrees north lands on Far, so only it remains near.
		Launcher.device(device, lat + 5, lon);
		run(1500);
		assertEquals("1 Events", m.txt_events_count.getText().toString());
		assertEquals(1, map.getChildCount());
	}

	@Test // Event_Map: the buttons, "No Events", logout, and "Unknown Location" without a fix
	public void mapButtonsOpenTheScreensAndLogoutCloses() throws Exception {
		Event_Map m = show(Event_Map.class);
		assertEquals("No Events", m.txt_events_count.getText().toString());
		m.img_logout.performClick();
		assertTrue(m.isFinishing());
		// Each button is clicked in turn against the class it must start. Post_Event is last, so i
		// holds its intent afterwards.
		View[] b = { m.btn_list, m.btn_recent, m.btn_private, m.img_settings, m.btn_post_event };
		Class<?>[] to = { Event_List.class, Event_Recent.class, PrivateEventList_List.class, Settings_map.class,
				Post_Event.class };
		Intent i = null;
		for (int k = 0; k < b.length; k++) {
			b[k].performClick();
			i = started();
			assertEquals(to[k].getName(), i.getComponent().getClassName());
		}
		// The post form is started with the device's latitude.
		assertEquals(lat, i.getDoubleExtra("lat", 0), 1e-9);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off there is no fix, so posting is refused with a toast and nothing starts.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		m = open(Event_Map.class, null).get();
		run(500);
		m.btn_post_event.performClick();
		assertEquals("Unknown Location", toast());
		assertNull(started());
	}

	@Test // Event_List: rows, newest first, Hot by posts, a row opens its chat
	public void listShowsRowsNewestFirstHotByPostsAndOpensChat() throws Exception {
		post("Older", SOCIAL, 0.003, "");
		// The pause gives the two events different timestamps, so newest first has a defined
		// order.
		Thread.sleep(1000);
		post("Newer", EDU, 0.05, "");
		int older = mine(1).getInt("event_id");
		// One message makes Older the event with more posts, so Hot puts it first.
		server("MsgBroadcast.php?message=hi&SenderRegID=x&eventID=" + older);
		Event_List l = show(Event_List.class);
		View r = row(l.lsv_events, 0);
		assertEquals("Newer", text(r, R.id.txt_elist));
		// 0.05 degrees is about 5.56 km. Older's 0.003 degrees is about 333 m, matching the 33x m
		// pattern.
		assertTrue(text(r, R.id.txt_distance).matches("5\\.\\d+ km"));
		assertTrue(text(r, R.id.txt_timestamp).matches("\\w{3}-\\d\\d-\\d{4} \\d\\d:\\d\\d"));
		assertEquals(R.drawable.edu_icon,
				shadowOf(((ImageView) r.findViewById(R.id.img_cat)).getDrawable()).getCreatedFromResId());
		r = row(l.lsv_events, 1);
		assertTrue(text(r, R.id.txt_distance).matches("33\\d\\.\\d+ m"));
		l.btn_sort_hot.performClick();
		assertEquals("Older", text(row(l.lsv_events, 0), R.id.txt_elist));
		shadowOf(l.lsv_events).performItemClick(0);
		chat(older);
	}

	@Test // Event_List: the bar snaps to its steps and fetches with that distance; none found;
	// a move while a load is on its way: the newer load is not aborted by the one it cancelled
	public void barSnapsToStepsAndFetchesWithThatDistance() throws Exception {
		// 1.35 degrees is about 150 km away, beyond small radii.
		post("Festival", FUN, 1.35, "");
		Event_List l = show(Event_List.class);
		assertEquals("No Events Found!", toast());
		// Triples of bar value set, value it snaps to and expected row count. 20 snaps to 25 and
		// finds nothing, 40 snaps to 50 and finds Festival, and 10 snaps back to 0 with none.
		int[] to = { 20, 25, 0, 40, 50, 1, 70, 75, 1, 95, 100, 1, 10, 0, 0 };
		SeekBar.OnSeekBarChangeListener bar = shadowOf(l.DistanceBar).getOnSeekBarChangeListener();
		for (int k = 0; k < to.length; k += 3) {
			l.DistanceBar.setProgress(to[k]);
			bar.onStopTrackingTouch(l.DistanceBar);
			run(1000);
			assertEquals(to[k + 1], l.DistanceBar.getProgress());
			assertEquals(to[k + 2], l.lsv_events.getCount());
		}
		// a slow network: each answer comes 400 ms late
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request waits 400 ms and then is redirected to the normal server, so loads overlap.
		slow.createContext("/", x -> {
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
			}
			x.getResponseHeaders().add("Location", System.getProperty("maptell.server") + x.getRequestURI().toString().substring(1));
			x.sendResponseHeaders(302, -1);
			x.close();
		});
		slow.start();
		String keep = gmc.getEvents_url;
		// Only the events URL goes through the slow server, and it is restored in finally.
		gmc.getEvents_url = keep.replace(System.getProperty("maptell.server"), "http://127.0.0.1:" + slow.getAddress().getPort() + "/");
		try {
			l.DistanceBar.setProgress(50);
			bar.onStopTrackingTouch(l.DistanceBar);
			// The second stop starts a new load while the first is still on its way. That load
			// must finish with one row.
			bar.onStopTrackingTouch(l.DistanceBar);
			run(2000);
		} finally {
			gmc.getEvents_url = keep;
			slow.stop(0);
		}
		assertEquals(1, l.lsv_events.getCount());
	}

	@Test // Event_Recent: the device's own events, newest first; a row opens its chat;
	// a fetch that ends while the screen is paused is made again when it resumes
	public void recentShowsOwnEventsAndOpensChat() throws Exception {
		// An event owned by someone else must not appear among the device's own.
		server("Create_Event.php?e_owner=other&title=Theirs&type=Fun&lat=" + lat + "&long=" + lon);
		post("Mine", SOCIAL, 0.01, "");
		post("Secret", SPORTS, 0.02, "pw");
		Event_Recent r = show(Event_Recent.class);
		assertEquals(2, r.lsv_events.getCount());
		assertEquals("Secret", text(row(r.lsv_events, 0), R.id.txt_elist));
		shadowOf(r.lsv_events).performItemClick(1);
		chat(mine(1).getInt("event_id"));
		// The screen is created and started but not resumed, so the fetch ends while it is paused
		// and must run again on resume.
		ActivityController<Event_Recent> c = Robolectric.buildActivity(Event_Recent.class).create().start();
		run(1500);
		c.resume();
		run(1500);
		assertEquals(2, c.get().lsv_events.getCount());
	}

	@Test // PrivateEventList_List: a row asks the password; a wrong one is refused, the right one opens the chat
	public void privateEventOpensOnlyWithItsPassword() throws Exception {
		post("Club", SOCIAL, 0, "s3cret");
		int id = mine(0).getInt("event_id");
		PrivateEventList_List p = show(PrivateEventList_List.class);
		int pos = 0;
		// The private list holds events from other tests too, so the row holding this event's id
		// is searched for.
		while (p.tofill.get(pos).getId() != id)
			pos++;
		// The first password is wrong and the second right, so only one chat may start.
		for (String pw : new String[] { "guess", "s3cret" }) {
			shadowOf(p.lsv_events).performItemClick(pos);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(1)).setText(pw);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			run(100);
		}
		assertEquals("Wrong Password", toast());
		chat(id);
		// A second started activity would mean the wrong password also opened the chat.
		assertNull(started());
	}

	@Test // Post_Event: a picked picture is uploaded and shown in the event's row and its chat
	public void pickedPictureIsUploadedAndShownInRowAndChat() throws Exception {
		Post_Event p = form("Gallery", FUN, 0.01, "");
		p.btn_pic.performClick();
		File png = new File(tmp.getRoot(), "pic.png");
		// A real PNG from the app's drawables, so the upload has a decodable picture.
		Files.copy(Paths.get("src/main/res/drawable/pin.png"), png.toPath());
		// Delivers the file Uri as the picker's answer to the intent that btn_pic started.
		shadowOf(p).receiveResult(started(), RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		post(p);
		assertEquals("Event Posted", toast());
		assertTrue(p.isFinishing());
		Event_List l = show(Event_List.class);
		ImageView img = (ImageView) row(l.lsv_events, 0).findViewById(R.id.img_elist);
		// The row's picture loads in the background, so the check waits for it.
		run(1000);
		assertNotNull(img.getDrawable());
		shadowOf(l.lsv_events).performItemClick(0);
		ChatRoomNew c = open(ChatRoomNew.class, started()).get();
		run(1500);
		assertNotNull(c.evImage.getDrawable());
	}

	@Test // Post_Event: an empty title warns, a failed upload is told; neither posts
	public void emptyTitleOrFailedUploadPostsNothing() throws Exception {
		// A title of one space counts as empty, so the first tap only warns.
		Post_Event p = post(" ", SOCIAL, 0, "");
		assertEquals("Please enter a title", toast());
		p.edt_title.setText("Lost");
		p.btn_pic.performClick();
		// The file is never created, so opening it fails, the upload returns null and the post is
		// refused.
		shadowOf(p).receiveResult(started(), RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(tmp.getRoot(), "gone.png"))));
		post(p);
		assertEquals("Failed to post the event, try again", toast());
		assertFalse(p.isFinishing());
		// The server holds no event for the device after both attempts.
		assertEquals("{\"events\":[]}", server("getRecentEvents.php?e_owner=" + device));
	}

	@Test // Post_Event: the point picked on Pin_on_Map moves the event
	public void pinOnMapMovesTheEvent() throws Exception {
		Post_Event p = form("Moved", SPORTS, 0, "");
		p.btn_pin.performClick();
		Intent pin = started();
		assertEquals(Pin_on_Map.class.getName(), pin.getComponent().getClassName());
		shadowOf(p).receiveResult(pin, RESULT_OK,
				new Intent().putExtra("lat_pin", String.valueOf(lat + 1)).putExtra("lon_pin", "-151.5"));
		post(p);
		assertEquals(lat + 1, mine(0).getDouble("event_lat"), 1e-9);
		assertEquals(-151.5, mine(0).getDouble("event_long"), 1e-9);
	}

	@Test // Pin_on_Map: a tap puts the "New Event" marker and the button returns it; no point is told
	public void pinOnMapReturnsTheTappedPoint() throws Exception {
		Pin_on_Map p = open(Pin_on_Map.class, null).get();
		// Returning without a tapped point warns and closes the picker.
		p.btn_getloc.performClick();
		assertEquals("No Point Selected", toast());
		assertTrue(p.isFinishing());
		p = show(Pin_on_Map.class);
		ViewGroup map = (ViewGroup) p.getFragmentManager().findFragmentById(R.id.loc_map).getView();
		// The tap is 40 px right of the map's centre, so the marker's longitude is greater than
		// the device's.
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			map.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, map.getWidth() / 2f + 40, map.getHeight() / 2f, 0));
		// Idling the main looper lets the tap be handled and the marker added before it is read.
		shadowOf(getMainLooper()).idle();
		TextView marker = (TextView) map.getChildAt(0);
		assertEquals("New Event", marker.getText().toString());
		p.btn_getloc.performClick();
		assertEquals(RESULT_OK, shadowOf(p).getResultCode());
		Intent r = shadowOf(p).getResultIntent();
		assertEquals(lat, Double.parseDouble(r.getStringExtra("lat_pin")), 1e-6);
		assertTrue(Double.parseDouble(r.getStringExtra("lon_pin")) > lon);
	}
}
