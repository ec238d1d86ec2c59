/*
 * Checks three helpers of the app against fixed inputs: the local SQLite store, the parsing of the
 * user list the server returns as JSON, and address text built from geocoder results. Each test
 * sets up its own data, and the JSON test first sends two SignUP.php requests through the
 * inherited server helper so that the fetched list holds known users.
 */
package com.galtatro.maptell;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import methods.Addressing;

import static org.junit.Assert.*;

public class LibraryTest extends AppBase {

	// SQLiteManager: messages come back by sender; user info is inserted, then updated by email
	@Test
	public void localStore() {
		SQLiteManager db = new SQLiteManager(RuntimeEnvironment.getApplication());
		db.NewMessage("hi", "ann", "bob");
		Cursor c = db.RetreiveMessages("ann");
		assertTrue(c.moveToFirst());
		// Column 0 holds the text and column 3 holds the third argument of NewMessage; the test
		// depends on these positions, so reordering the table's columns breaks it.
		assertEquals("hi", c.getString(0));
		assertEquals("bob", c.getString(3));
		db.Insert_Update_UserInfo("Ann", "a@x", "p1", "r1");
		// This call repeats the email a@x with a new name, password and reg id; the count of 1
		// below shows the row is replaced, not added.
		db.Insert_Update_UserInfo("Anne", "a@x", "p2", "r2");
		c = db.GetUser("a@x");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Anne", c.getString(0));
		assertEquals("r2", c.getString(3));
	}

	// Connections reads getusers.php's answer; broken JSON gives empty results
	@Test
	public void usersFromJson() throws Exception {
		// The device suffix on emails and reg ids lets the containsAll check find these two users
		// whatever else the server's list holds.
		server("SignUP.php?name=a&email=" + device + "a&pass=p&regid=ra" + device);
		server("SignUP.php?name=b&email=" + device + "b&pass=p&regid=rb" + device);
		String json = Connections.GetDataBody(Connections.GetUsersJsonURL);
		ArrayList<String> ids = Connections.GetUsersRegIDs_FromJson(json);
		assertTrue(ids.containsAll(Arrays.asList("ra" + device, "rb" + device)));
		HashMap<String, String> map = Connections.GetUsersHashMap_FromJson(json);
		// The map is keyed by email, so device + "b" gives that user's reg id.
		assertEquals("rb" + device, map.get(device + "b"));
		// A truncated array and a non-JSON string both give empty collections, not an exception.
		assertTrue(Connections.GetUsersRegIDs_FromJson("{\"users\":[").isEmpty());
		assertTrue(Connections.GetUsersHashMap_FromJson("oops").isEmpty());
	}

	// Addressing formats the geocoder's first address; no address gives ""
	@Test
	public void addresses() {
		Context app = RuntimeEnvironment.getApplication();
		Address a = new Address(Locale.US), b = new Address(Locale.US);
		a.setAddressLine(0, "1 Rue");
		a.setAddressLine(1, "75007 Paris");
		a.setLocality("Paris");
		a.setCountryName("France");
		b.setCountryName("Italy");
		Geo.found = Arrays.asList(a, b);
		assertEquals("1 Rue, Paris, France", Addressing.ResolveAddress(LAT, LON, app));
		assertEquals("France", Addressing.getCountry(LAT, LON, app));
		Geo.found = Arrays.asList(b);
		// b sets only its country, so the missing address line gives an empty first part and the
		// second part also comes out as "Italy".
		assertEquals(", Italy, Italy", Addressing.ResolveAddress(LAT, LON, app));
		Geo.found = new ArrayList<Address>();
		assertEquals("", Addressing.ResolveAddress(LAT, LON, app));
		assertEquals("", Addressing.getCountry(LAT, LON, app));
	}
}
