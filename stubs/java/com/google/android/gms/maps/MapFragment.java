// Stand-in for Google Play services' MapFragment: shows the plain map view so the app runs under Robolectric.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getMap().view;
	}

	public GoogleMap getMap() {
		if (map == null)
			map = new GoogleMap(getActivity());
		return map;
	}
}
