/*
 * Drives Settings_map and Image_Preview through the inherited open, started and run helpers, and
 * checks the intents these screens fire and the state they keep.
 */
package com.galtatro.maptell;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ToggleButton;

import org.junit.Test;

import static org.junit.Assert.*;

public class SettingsTest extends AppBase {

	// Settings_map: the toggle is kept across restarts; About, share chooser and developer link open
	@Test
	public void settings() {
		Settings_map s = open(Settings_map.class, null).get();
		ToggleButton t = (ToggleButton) s.findViewById(R.id.tbn_note);
		assertTrue(t.isChecked());
		t.performClick();
		// The click writes noteonoff=false to APP_PREF at once, before any reopen.
		assertFalse(s.getSharedPreferences("APP_PREF", 0).getBoolean("noteonoff", true));
		// A fresh Settings_map is opened so the toggle's state must come from the stored
		// preference, not from the old activity.
		s = open(Settings_map.class, null).get();
		assertFalse(((ToggleButton) s.findViewById(R.id.tbn_note)).isChecked());
		s.findViewById(R.id.btn_about).performClick();
		Intent about = started();
		assertEquals(About.class.getName(), about.getComponent().getClassName());
		// Opening About from the captured intent checks that the screen starts without error.
		open(About.class, about);
		s.findViewById(R.id.img_gplay).performClick();
		Intent c = started();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		// The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT, and that intent carries
		// the share text.
		Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("MAPTELL"));
		s.findViewById(R.id.llv_psd).performClick();
		c = started();
		assertEquals(Intent.ACTION_VIEW, c.getAction());
		assertEquals("http://developer.example/", c.getDataString());
	}

	// Image_Preview shows the picture of its imgLink, served from the server's uploads/
	@Test
	public void imagePreview() throws Exception {
		ImageView v = (ImageView) open(Image_Preview.class,
				new Intent().putExtra("imgLink", upload())).get().findViewById(R.id.imagprev);
		// The picture loads in the background, so the main looper runs for 1.5 s before the check;
		// 7 is the width of the picture that upload() serves.
		run(1500);
		assertEquals(7, ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth());
	}
}
