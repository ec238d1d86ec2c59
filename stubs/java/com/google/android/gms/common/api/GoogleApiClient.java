// Stand-in for Google Play services' GoogleApiClient: a plain replacement so the app runs under Robolectric.
package com.google.android.gms.common.api;

import java.util.ArrayList;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient client;

		public Builder(Context context) {
			client = new GoogleApiClient(context);
		}

		/**
		 * The api argument is ignored; Play services' build() rejects a client with no API added,
		 * and this stub makes no such check.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.callbacks = callbacks;
			return this;
		}

		// Nothing here fails to connect, so the listener is never called.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<LocationListener> listeners = new ArrayList<LocationListener>();
	private ConnectionCallbacks callbacks;
	private boolean connecting, connected;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			connecting = false;
			connected = true;
			if (callbacks != null)
				callbacks.onConnected(null);
		}
	};

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The connection always succeeds on the main looper's next turn, with a null hint passed to
	 * onConnected.
	 */
	public void connect() {
		connecting = true;
		handler.post(report);
	}

	public void disconnect() {
		handler.removeCallbacks(report);
		connecting = false;
		connected = false;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (LocationListener l : listeners)
			lm.removeUpdates(l);
		listeners.clear();
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	// Keeps the device listener that FusedLocationApi handed on, so disconnect() removes it.
	public void keepLocationListener(LocationListener listener) {
		listeners.add(listener);
	}
}
