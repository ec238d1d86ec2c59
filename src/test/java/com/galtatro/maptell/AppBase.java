/*
 * Base for the Robolectric tests. Before each test it calls Launcher.server(), registers a fresh
 * device name at a fixed fix, and resets the static app state that would otherwise carry over from
 * earlier tests. Its helpers call server URLs directly, upload a picture, let background work run,
 * read the next started activity and open activities through their full start-up. The Geo shadow
 * replaces Geocoder, so addresses come from place() rather than a lookup.
 */
package com.galtatro.maptell;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.imageio.ImageIO;

import launcher.Launcher;
import methods.gmc;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up: the server stand-in through the setting, and a new device with a GPS fix. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppBase.Geo.class)
public abstract class AppBase {
	/**
	 * Default coordinates given to Launcher.device for each new device.
	 */
	static final double LAT = 48.8584, LON = 2.2945;
	protected String device;

	/** The geocoder's answer: Addressing makes a new Geocoder on each call. */
	@Implements(Geocoder.class)
	public static class Geo {
		static List<Address> found;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			return found;
		}
	}

	static Address place(String locality, String country) {
		Address a = new Address(Locale.US);
		a.setLocality(locality);
		a.setCountryName(country);
		Geo.found = Arrays.asList(a);
		return a;
	}

	@Before
	public void newDevice() {
		Launcher.server();
		// nanoTime gives each test its own device name, so server data left by earlier tests does
		// not match it.
		device = "dev" + System.nanoTime();
		Launcher.device(device, LAT, LON);
		Consts.MyEmail = device;
		// Static fields keep their values across tests in one JVM, so the fix, the shared event
		// list and the running flag are cleared here.
		gmc.MyLocation = null;
		Event_Map.events.clear();
		gmc.isRunning = false;
		// null makes the geocoder find nothing until a test calls place().
		Geo.found = null;
	}

	/** Calls the server stand-in directly, as another user's phone would. */
	static String server(String pathAndQuery) throws Exception {
		InputStream in = new URL(System.getProperty("maptell.server") + pathAndQuery).openStream();
		// The \A delimiter makes next() return the whole body as one token.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	/** Uploads a 7x5 PNG as another phone would; gives its link. */
	static String upload() throws Exception {
		HttpURLConnection h = (HttpURLConnection) new URL(gmc.upLoadServerUri).openConnection();
		h.setDoOutput(true);
		h.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		OutputStream o = h.getOutputStream();
		o.write("--XyZ\r\nContent-Disposition: form-data; name=\"uploaded_file\"; filename=\"a.png\"\r\n\r\n".getBytes());
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", o);
		o.write("\r\n--XyZ--\r\n".getBytes());
		// The reply's first token is the stored name, and it is appended to the photo base URL as
		// Post_Event does.
		return gmc.getPhoto_url + new Scanner(h.getInputStream()).next();
	}

	static void run(long ms) throws InterruptedException {
		Launcher.run(ms);
	}

	/** The next activity the app started, or null. */
	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static <T extends Activity> ActivityController<T> open(Class<T> c, Intent i) {
		// setup() runs the activity through create, start, resume and visible in one call.
		return Robolectric.buildActivity(c, i).setup();
	}
}
