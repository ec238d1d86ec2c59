/*
 * Shows a single image full screen, without a title bar, loaded from the link passed in the
 * "imgLink" extra.
 */
package com.galtatro.maptell;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import imagehandler.ImageLoader;

public class Image_Preview extends Activity {

	ImageView imagprev;
	String imgLink;
	ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_preview);

		imagprev = (ImageView) findViewById(R.id.imagprev);

		// The activity must be started with extras that include "imgLink", since getExtras() is
		// dereferenced directly.
		imgLink = this.getIntent().getExtras().getString("imgLink");
		imageLoader = new ImageLoader(this);
		imageLoader.DisplayImage(imgLink, imagprev, 1);

	}
}
