/*
 * Drives sign-up, sign-in, the welcome tour and MainActivity's GPS check under Robolectric, with
 * each test using the new device set up by AppBase. Tests prepare the server or shared preferences
 * directly, open a screen, let background work run with run(ms), and then check the next started
 * activity, a dialog or a toast.
 */
package com.galtatro.maptell;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppBase {

	@Test
	public void newDeviceSignsUpAndOpensWelcome() throws Exception {
		open(SignUp.class, null);
		run(1500);
		assertEquals(Welcome.class.getName(), started().getComponent().getClassName());
		// SignIn.php answers "s" only for a registered device, which proves SignUp registered this
		// one.
		assertEquals("s", server("SignIn.php?email=" + device));
	}

	// SignUp: a step that ends while the screen is paused goes on when it resumes
	@Test
	public void pausedSignUpGoesOnAtResume() throws Exception {
		// create().start() without resume leaves the screen paused, so the finished step must not
		// start Welcome until resume.
		ActivityController<SignUp> c = Robolectric.buildActivity(SignUp.class).create().start();
		run(1500);
		assertNull(started());
		c.resume();
		run(1500);
		assertEquals(Welcome.class.getName(), next());
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static String next() {
		return started().getComponent().getClassName();
	}

	// SignUp: a known device opens Welcome until the tour is skipped, then MainActivity
	@Test
	public void knownDeviceSignsIn() throws Exception {
		// Registering the device beforehand makes it known, so SignUp takes the sign-in path.
		server("SignUP.php?name=a&email=" + device + "&pass=p&regid=r");
		open(SignUp.class, null);
		run(1500);
		assertEquals(Welcome.class.getName(), next());
		// firsttime=false in the app's preferences marks the tour as done, so the second open must
		// go straight to MainActivity.
		app().getSharedPreferences(Consts.SPName, 0).edit().putBoolean("firsttime", false).commit();
		open(SignUp.class, null);
		run(1500);
		assertEquals(MainActivity.class.getName(), next());
	}

	// SignUp without network: the dialog offers Try Again and Exit
	@Test
	public void noNetworkAsksToTryAgain() throws Exception {
		// A null active network makes the app see no connection before any request is made.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SignUp a = open(SignUp.class, null).get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No internet connection", shadowOf(d).getMessage().toString());
		assertEquals("Try Again", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The negative button is Exit, and it must finish the screen.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		run(0);
		assertTrue(a.isFinishing());
	}

	// SignUp and SignIn with the server down: a Toast each
	@Test
	public void serverDownToasts() throws Exception {
		// The URL is pointed at port 1, where nothing answers, and restored in finally so later
		// tests reach the server. The two toasts asserted below show that both screens fail with
		// this URL.
		String keep = Connections.SignInUser;
		Connections.SignInUser = "http://127.0.0.1:1/SignIn.php?";
		try {
			open(SignUp.class, null);
			open(SignIn.class, null);
			run(1500);
		} finally {
			Connections.SignInUser = keep;
		}
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Connection Error, Check your internet", ShadowToast.getTextOfLatestToast());
	}

	// SignIn: an unknown device stays, a known one opens MainActivity
	@Test
	public void signIn() throws Exception {
		SignIn a = open(SignIn.class, null).get();
		run(1000);
		assertNull(started());
		assertFalse(a.isFinishing());
		server("SignUP.php?name=a&email=" + device + "&pass=p&regid=r");
		open(SignIn.class, null);
		run(1000);
		assertEquals(MainActivity.class.getName(), next());
	}

	/**
	 * Gives the drawable resource a dot was set from, for comparison with circle and
	 * circle_active.
	 */
	static int dot(Welcome w, int id) {
		return shadowOf(((ImageView) w.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	// Welcome: four pages, the dots follow; Skip stores firsttime=false and opens MainActivity
	@Test
	public void welcomeTour() {
		Welcome w = open(Welcome.class, null).get();
		ViewPager p = (ViewPager) w.findViewById(R.id.pager);
		assertEquals(4, p.getAdapter().getCount());
		// Index 2 is the third page, so the third dot is active and the first is plain. Moving to
		// index 3 turns the third dot back to plain.
		p.setCurrentItem(2);
		assertEquals(R.drawable.circle, dot(w, R.id.img_cir_one));
		assertEquals(R.drawable.circle_active, dot(w, R.id.img_cir_three));
		p.setCurrentItem(3);
		assertEquals(R.drawable.circle, dot(w, R.id.img_cir_three));
		w.findViewById(R.id.llv_skip).performClick();
		assertFalse(app().getSharedPreferences(Consts.SPName, 0).getBoolean("firsttime", true));
		assertEquals(MainActivity.class.getName(), next());
	}

	// MainActivity: GPS off shows btn_gps opening the location settings; GPS on opens Event_Map
	@Test
	public void mainChecksGps() {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, MainActivity stays and shows btn_gps instead of moving on.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		View b = open(MainActivity.class, null).get().findViewById(R.id.btn_gps);
		assertEquals(View.VISIBLE, b.getVisibility());
		b.performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Reopening with GPS on starts Event_Map at once, without a click.
		open(MainActivity.class, null);
		assertEquals(Event_Map.class.getName(), next());
	}
}
