/*
 * Fills a form and posts the event from a background task. The position starts from the intent
 * extras and can be replaced by a point from Pin_on_Map. A picture picked from the gallery is only
 * remembered as a Uri until posting. PostEvent uploads that picture, resolves an address, builds
 * the create request and closes the screen only on success, so a failed post leaves the form
 * filled in for another try.
 */
package com.galtatro.maptell;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import methods.Addressing;
import methods.gmc;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The form that posts an event at the position it is started with ("lat", "lon"), or at the
 * point picked on Pin_on_Map. A picked picture is uploaded first and its link posted with the
 * event.
 */
public class Post_Event extends Activity implements View.OnClickListener {

	/**
	 * Request codes that let onActivityResult tell the picture picker's answer from Pin_on_Map's.
	 */
	static final int PICK_IMAGE = 1, PIN_ON_MAP = 2;
	EditText edt_title, edt_desc, edt_password;
	Spinner spn_type;
	Button btn_pic, btn_pin, btn_post;
	double lat, lon;
	Uri imageUri;
	/**
	 * Kept as a field so that onPreExecute and onPostExecute of the inner task share the same
	 * dialog.
	 */
	ProgressDialog PD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.post_event);

		edt_title = (EditText) findViewById(R.id.edt_title);
		edt_desc = (EditText) findViewById(R.id.edt_desc);
		edt_password = (EditText) findViewById(R.id.edt_password);
		spn_type = (Spinner) findViewById(R.id.spn_type);
		btn_pic = (Button) findViewById(R.id.btn_pic);
		btn_pin = (Button) findViewById(R.id.btn_pin);
		btn_post = (Button) findViewById(R.id.btn_post);

		// Missing extras give 0, 0, and that position is posted unless a pin is picked later.
		lat = getIntent().getDoubleExtra("lat", 0);
		lon = getIntent().getDoubleExtra("lon", 0);

		btn_pic.setOnClickListener(this);
		btn_pin.setOnClickListener(this);
		btn_post.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btn_pic) {
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");
			startActivityForResult(i, PICK_IMAGE);
		}
		if (v == btn_pin) {
			startActivityForResult(new Intent(this, Pin_on_Map.class), PIN_ON_MAP);
		}
		if (v == btn_post) {
			if (gmc.isEmpty(edt_title)) {
				Toast.makeText(this, "Please enter a title", Toast.LENGTH_SHORT).show();
			} else {
				// An empty password field makes the event public. Otherwise the password text
				// itself is sent as the privacy value.
				String privacy = gmc.isEmpty(edt_password) ? "public" : edt_password.getText().toString();
				// doInBackground reads the parameters by index, so this order (title, description,
				// type, privacy) must match params[0] to params[3].
				new PostEvent().execute(edt_title.getText().toString(), edt_desc.getText().toString(),
						spn_type.getSelectedItem().toString(), privacy);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or pin screen returns early and keeps the earlier picture and
		// position.
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == PICK_IMAGE) {
			imageUri = data.getData();
		}
		if (requestCode == PIN_ON_MAP) {
			// Pin_on_Map returns the coordinates as strings, so they are parsed back into doubles
			// here.
			lat = Double.parseDouble(data.getStringExtra("lat_pin"));
			lon = Double.parseDouble(data.getStringExtra("lon_pin"));
		}
	}

	/**
	 * Posts the picture as multipart form data (file part "uploaded_file") and returns the name
	 * the server stored it under, or null on failure.
	 */
	String UploadImage(Uri uri) {
		// One boundary string opens the part, closes the body with a trailing "--" and is named in
		// the Content-Type header. All three must match for the server to find the file.
		String boundary = "*****" + System.currentTimeMillis();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploaded_file\"; filename=\""
					+ uri.getLastPathSegment() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
			// The whole file is buffered in memory before sending. A Uri that cannot be opened
			// throws IOException, and the method then returns null.
			InputStream is = getContentResolver().openInputStream(uri);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1)
				bos.write(buffer, 0, n);
			is.close();
			bos.write(("\r\n--" + boundary + "--\r\n").getBytes());

			HttpPost HP = new HttpPost(gmc.upLoadServerUri);
			ByteArrayEntity entity = new ByteArrayEntity(bos.toByteArray());
			entity.setContentType("multipart/form-data; boundary=" + boundary);
			HP.setEntity(entity);
			HttpResponse HR = new DefaultHttpClient().execute(HP);
			// Only a 200 reply counts, and its trimmed body is the stored name. Any other status
			// falls through to null.
			if (HR.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return EntityUtils.toString(HR.getEntity(), "UTF-8").trim();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	class PostEvent extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			PD = new ProgressDialog(Post_Event.this);
			PD.setMessage("Posting the event");
			PD.setCancelable(false);
			PD.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String link = "";
			if (imageUri != null) {
				String name = UploadImage(imageUri);
				// A picture that could not be uploaded fails the whole post.
				if (name == null || name.length() == 0)
					return null;
				// The posted image link is the photo base URL followed by the stored name. With no
				// picture picked, an empty link is sent.
				link = gmc.getPhoto_url + name;
			}
			// The address is resolved here on the worker thread because the geocoder call blocks.
			String location = Addressing.ResolveAddress(lat, lon, Post_Event.this);
			// Each value is encoded once here; GetDataBody leaves the '%' escapes alone.
			return Connections.GetDataBody(gmc.setEvents_url + "e_owner=" + Consts.MyEmail + "&title="
					+ Uri.encode(params[0]) + "&description=" + Uri.encode(params[1]) + "&type="
					+ Uri.encode(params[2]) + "&privacy=" + Uri.encode(params[3]) + "&lat=" + lat + "&long=" + lon
					+ "&location=" + Uri.encode(location) + "&image=" + Uri.encode(link));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			PD.dismiss();
			// Success means a reply that starts with "s". A null reply, including a failed upload,
			// keeps the screen open.
			if (result != null && result.startsWith("s")) {
				Toast.makeText(Post_Event.this, "Event Posted", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(Post_Event.this, "Failed to post the event, try again", Toast.LENGTH_LONG).show();
			}
		}
	}
}
