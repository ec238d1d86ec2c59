// Stand-in for the phone: the start command's host. It runs the app's launcher activity, SignUp,
// under Robolectric against the server stand-in, doing the phone's part and no more: the device's
// ANDROID_ID and GPS fix, the main looper, and creating each activity and service the app starts.
// Run: mvn -q test -Dtest=Launcher [-Dmaptell.device=ID -Dmaptell.lat=.. -Dmaptell.lon=..]
package launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubserver.ServerSetting;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/** Starts the server stand-in unless maptell.server names one, then applies the setting. */
	public static void server() {
		if (System.getProperty("maptell.server") == null)
			System.setProperty("maptell.server", StubServer.start(Integer.getInteger("maptell.port", 0)));
		ServerSetting.apply();
	}

	/** The device's identity and its GPS fix. */
	public static void device(String androidId, double lat, double lon) {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** Runs the main looper for ms milliseconds, letting background work post its results. */
	public static void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs each service the app started, as Android would. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			Class<?> c = Class.forName(i.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(c))
				Robolectric.buildIntentService((Class<IntentService>) c, i).create().handleIntent().destroy();
			else
				Robolectric.buildService((Class<android.app.Service>) c, i).create().startCommand(0, 1);
		}
	}

	static void texts(View v, ArrayList<String> out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void start() throws Exception {
		server();
		device(System.getProperty("maptell.device", "device-1"),
				Double.parseDouble(System.getProperty("maptell.lat", "48.8584")),
				Double.parseDouble(System.getProperty("maptell.lon", "2.2945")));
		Application app = RuntimeEnvironment.getApplication();
		ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
		stack.add(Robolectric.buildActivity(com.galtatro.maptell.SignUp.class).setup());
		String shown = "", toast = null;
		Dialog dialog = null;
		long settled = System.currentTimeMillis();
		while (System.currentTimeMillis() - settled < Long.getLong("maptell.settle", 4000)) {
			Activity a = stack.get(stack.size() - 1).get();
			ArrayList<String> t = new ArrayList<String>();
			texts(a.getWindow().getDecorView(), t);
			String screen = a.getClass().getSimpleName() + ": " + String.join(" | ", t);
			if (!screen.equals(shown)) {
				System.out.println("== " + screen);
				shown = screen;
				settled = System.currentTimeMillis();
			}
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d != dialog && d.isShowing()) {
				ArrayList<String> dt = new ArrayList<String>();
				texts(d.getWindow().getDecorView(), dt);
				System.out.println("   dialog: " + String.join(" | ", dt));
				dialog = d;
				settled = System.currentTimeMillis();
			}
			String tt = ShadowToast.getTextOfLatestToast();
			if (tt != null && !tt.equals(toast)) {
				System.out.println("   toast: " + tt);
				toast = tt;
				settled = System.currentTimeMillis();
			}
			run(100);
			runServices();
			Intent next = shadowOf(app).getNextStartedActivity();
			ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(app.getPackageName())) {
				top.pause();
				stack.add(Robolectric.buildActivity(
						(Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup());
				top.stop();
				if (top.get().isFinishing()) {
					top.destroy();
					stack.remove(top);
				}
			} else if (next != null) {
				// Activities of other packages are only printed and never started, unlike a phone,
				// which would open them.
				System.out.println("(outside the app: " + next + ")");
			} else if (top.get().isFinishing()) {
				top.pause().stop().destroy();
				stack.remove(top);
				if (stack.isEmpty())
					break;
				stack.get(stack.size() - 1).restart().resume();
			}
		}
		System.out.println("== settled");
	}
}
