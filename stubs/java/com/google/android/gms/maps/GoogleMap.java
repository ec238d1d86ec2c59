// Stand-in for Google Play services' GoogleMap: a plain view with marker views, no tiles, so the app runs under Robolectric.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	final FrameLayout view;
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private float touchX = -1, touchY = -1;
	private OnMapClickListener mapListener;
	private OnMarkerClickListener markerListener;

	private final View.OnClickListener markerClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (markerListener != null)
				markerListener.onMarkerClick((Marker) v.getTag());
		}
	};

	GoogleMap(Context context) {
		view = new FrameLayout(context) {
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				super.onLayout(changed, l, t, r, b);
				placeMarkers();
			}
		};
		view.setBackgroundColor(0xFFDDE8D0);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchX = event.getX();
				touchY = event.getY();
				return false;
			}
		});
		// A tap off the markers gives the point under the finger (the centre before any touch).
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mapListener != null)
					mapListener.onMapClick(touchX < 0 ? target : fromScreen(touchX, touchY));
			}
		});
	}

	// No location dot is drawn.
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	/**
	 * The camera jumps at once to the new target and zoom, with no animation, and reads only those
	 * two values; Play services animates the move.
	 */
	public void animateCamera(CameraUpdate update) {
		target = update.position.target;
		zoom = update.position.zoom;
		placeMarkers();
	}

	/**
	 * Each marker is a clickable text label that shows its title, with the icon's resource above
	 * it, and is placed on the next layout; Play services draws a pin on the map instead.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), options.getTitle());
		TextView label = new TextView(view.getContext());
		label.setText(options.getTitle());
		label.setTextColor(Color.BLACK);
		label.setBackgroundColor(Color.WHITE);
		if (options.getIcon() != null)
			label.setCompoundDrawablesWithIntrinsicBounds(0, options.getIcon().resourceId, 0, 0);
		label.setTag(marker);
		label.setOnClickListener(markerClick);
		view.addView(label, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return marker;
	}

	public void clear() {
		view.removeAllViews();
	}

	// Web Mercator: at zoom z the world is 256 * 2^z pixels wide; the camera target is the view's centre.
	private double worldSize() {
		return 256 * Math.pow(2, zoom);
	}

	private double worldX(double longitude) {
		return (longitude + 180) / 360 * worldSize();
	}

	private double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	private LatLng fromScreen(float x, float y) {
		double size = worldSize();
		double wx = worldX(target.longitude) + x - view.getWidth() / 2.0;
		double wy = worldY(target.latitude) + y - view.getHeight() / 2.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new LatLng(latitude, wx / size * 360 - 180);
	}

	// Centres each marker view on the point its position projects to.
	private void placeMarkers() {
		for (int i = 0; i < view.getChildCount(); i++) {
			View label = view.getChildAt(i);
			LatLng p = ((Marker) label.getTag()).getPosition();
			double x = worldX(p.longitude) - worldX(target.longitude) + view.getWidth() / 2.0;
			double y = worldY(p.latitude) - worldY(target.latitude) + view.getHeight() / 2.0;
			label.setTranslationX((float) (x - label.getWidth() / 2.0));
			label.setTranslationY((float) (y - label.getHeight() / 2.0));
		}
	}
}
